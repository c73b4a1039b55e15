/*
 * Gives a mirror index to each download file whose target url matches a mirror category, spreading
 * the files over the configured mirror items by score. distribute chooses by task type. List tasks
 * use mirror.update. Patch tasks use the gdl, gph and gsf lists and then split files above
 * config.fileSplit.threshold. process selects unassigned files, computes a quota for each item,
 * gives the largest files out first, and sends the rest to the last item.
 */
package com.dev.downloader.utils;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

public class PlMirrorDistribution {

    public static void distribute(final GroupTask task) {
        final BaseModel base = task.base;
        if (base.isPatchType()) {
            PlMirrorDistribution.distributePatch(task);
        } else if (base.isListType()) {
            PlMirrorDistribution.distributeList(task);
        }
    }

    private static void distributeList(final GroupTask task) {

        final ConfigModel config = task.base.config;
        if (null == config) return;

        final ConfigModel.Mirror mirror = config.mirror;
        if (null == mirror) return;

        final ItemTask[] itemTasks = task.itemTasks;
        process(itemTasks, mirror.update, ".update.", config.projectid);
    }

    private static void distributePatch(final GroupTask task) {

        final ConfigModel config = task.base.config;
        if (null == config) return;

        final ConfigModel.Mirror mirror = config.mirror;
        if (null == mirror) return;

        final ItemTask[] itemTasks = task.itemTasks;

        process(itemTasks, mirror.gdl, ".gdl.", config.projectid);

        process(itemTasks, mirror.gph, ".gph.", config.projectid);

        process(itemTasks, mirror.gsf, ".gsf.", config.projectid);

        // 超过分割阈值的文件进行分片
        for (final ItemTask one : itemTasks) {
            final long size = one.downFile.size();
            // The split runs after mirror assignment for every item task larger than the
            // threshold, with the full size passed to split.
            if (size > config.fileSplit.threshold) {
                one.split(size);
            }
        }
    }

    private static void process(final ItemTask[] itemTasks,
                                final ConfigModel.Mirror.Item[] items,
                                final String... any) {

        if (null == items || 0 == items.length) return;

        final LinkedList<DownFile> toAssign = new LinkedList<>();
        for (final ItemTask task : itemTasks) {
            // A file qualifies only if its url contains every marker (the category marker and the
            // project id) and its mirror index is still negative.
            if (!contains(task.downFile.targeturl, any)) {
                continue;
            }
            if (task.downFile.getMirrorIndex() >= 0)
                continue;
            toAssign.add(task.downFile);
        }
        if (toAssign.isEmpty()) return;

        int sumScore = 0;
        for (final ConfigModel.Mirror.Item entry : items) {
            sumScore += entry.score;
        }
        if (sumScore <= 0) return;

        // 按score定配额表
        final int[] quotas = new int[items.length];
        for (int i = 0, toAssignSize = toAssign.size(); i != quotas.length; ++i) {
            // Integer division rounds down. With scores 3, 3, 4 (sum 10), 10 files give quotas 3,
            // 3, 4 and 7 files give 2, 2, 2.
            quotas[i] = toAssignSize * items[i].score / sumScore;
        }

        // 对toAssign按size降序排序
        final Comparator<DownFile> cmp = new Comparator<DownFile>() {
            @Override
            public int compare(DownFile o1, DownFile o2) {
                return Long.compare(o2.size(), o1.size());
            }
        };
        // Largest first, so the bigger files fill the earlier quotas.
        Collections.sort(toAssign, cmp);

        // 按照quotas分配(不包含最后一项)
        for (int i = quotas[0] > 0 ? 0 : 1; i < quotas.length - 1; i++) {
            for (final Iterator<DownFile> iter = toAssign.iterator(); iter.hasNext() && quotas[i] > 0; ) {
                final DownFile file = iter.next();
                file.setMirrorIndex((short) i);
                --quotas[i];
                iter.remove();
                if (quotas[i] <= 0) break;
            }
        }

        // 最后一项, 包括未分配的
        final boolean onlyOne = (1 == toAssign.size());
        final int index = quotas.length - 1;
        for (final DownFile f : toAssign) {
            if (f.getMirrorIndex() >= 0) continue;
            f.setMirrorIndex((short) (onlyOne ? 0 : index));
        }

        toAssign.clear();

    }

    /**
     * True only if target contains every marker; with no markers it is true. target must not be
     * null.
     */
    private static boolean contains(final String target, final String... any) {
        for (final String one : any) {
            if (!target.contains(one)) {
                return false;
            }
        }
        return true;
    }

}
