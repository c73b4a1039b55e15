package com.dev.downloader.model;

import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Slow mirrors, by the config's Removable settings. While a job runs, each mirror's speed is the
 * bytes its items received in the last SlowCDNTime ms; a mirror slower than SlowCDNSpeed (bytes a
 * second) for that long is removable, unless removing it would leave fewer than SlowCDNPercent of
 * the group's mirrors (its items then keep it): a removable mirror is failed in the config, so
 * later requests go to the others.
 */
public class SpeedStatistics {
    private static final Map<GroupTask, Timer> TIMERS = new ConcurrentHashMap<>();

    public static void start(final GroupTask task) {
        final ConfigModel config = task.base.config;
        // Nothing is scheduled without an enabled rule, mirrors and a positive period; stop() then
        // finds no timer.
        if (config == null || config.removable == null || !config.removable.enable || config.mirror == null
                || config.removable.SlowCDNTime <= 0) {
            return;
        }
        final ConfigModel.Removable rule = config.removable;
        final Map<String, Long> lastBytes = new ConcurrentHashMap<>();
        // A daemon timer, so it never keeps the process alive on its own.
        Timer timer = new Timer("speed-statistics", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Map<String, Long> bytes = new HashMap<>();
                Map<String, ItemTask> sample = new HashMap<>();
                for (ItemTask item : task.itemTasks) {
                    // Items with no mirror yet, or with a url outside the four groups, are not
                    // measured.
                    int index = item.downFile.getMirrorIndex();
                    String group = group(item.downFile.targeturl);
                    if (index < 0 || group == null) {
                        continue;
                    }
                    // The key joins group and index, for example ".gdl.2", so the same index in
                    // two groups counts as two mirrors.
                    String key = group + index;
                    bytes.merge(key, item.bytesTransfer, Long::sum);
                    // Any one item of a mirror stands for it, for its url and state.
                    sample.put(key, item);
                }
                for (Map.Entry<String, Long> e : bytes.entrySet()) {
                    Long before = lastBytes.put(e.getKey(), e.getValue());
                    ItemTask item = sample.get(e.getKey());
                    // A mirror's first sample only sets its baseline. A mirror is not judged while
                    // its sampled item has state 0.
                    if (before == null || item.state == 0) {
                        continue;
                    }
                    // This assumes runs come SlowCDNTime apart; for example, 50,000 more bytes
                    // over 5,000 ms gives 10,000 B/s.
                    long speed = (e.getValue() - before) * 1000 / rule.SlowCDNTime;
                    String url = item.downFile.targeturl;
                    // After removal at least ceil(SlowCDNPercent × group size) mirrors must
                    // remain. For example, 5 mirrors at 0.5 need 3, so a mirror is removed only
                    // while 4 or more are left.
                    boolean enoughLeft = config.mirrorLeft(url) - 1 >= Math.ceil(rule.SlowCDNPercent * total(config, url));
                    if (speed < rule.SlowCDNSpeed && enoughLeft) {
                        LogUtil.i("SpeedStatistics", "slow mirror " + e.getKey() + ": " + speed + " B/s");
                        config.fail(url, item.downFile.getMirrorIndex());
                    }
                }
            }
        }, rule.SlowCDNTime, rule.SlowCDNTime);
        TIMERS.put(task, timer);
    }

    private static String group(String url) {
        // When a url contains several markers, the first in this order wins, the same order
        // total() uses.
        for (String group : new String[]{".gph.", ".gdl.", ".gsf.", ".update."}) {
            if (url.contains(group)) {
                return group;
            }
        }
        return null;
    }

    private static int total(ConfigModel config, String url) {
        ConfigModel.Mirror m = config.mirror;
        ConfigModel.Mirror.Item[] items = url.contains(".gph.") ? m.gph : url.contains(".gdl.") ? m.gdl
                : url.contains(".gsf.") ? m.gsf : url.contains(".update.") ? m.update : null;
        // A url outside the groups gives 0, which sets no minimum.
        return items == null ? 0 : items.length;
    }

    public static void stop(GroupTask task) {
        // The timer is removed first, so a second stop finds nothing to cancel.
        Timer timer = TIMERS.remove(task);
        if (timer != null) {
            timer.cancel();
        }
    }
}
