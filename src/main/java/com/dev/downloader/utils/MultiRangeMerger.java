/*
 * Tags small, uncached FirstLast item tasks that share a target url into Parent/Child groups, each
 * sent as one multi-range request. It then swaps every Parent in task.itemTasks for a
 * MultiRangeItemTask. Ranges need not be adjacent. A group is limited only by its summed length
 * against mergemax and by CNT_LIMIT items. getRange builds the request's range list from a parent
 * and its children. Nothing is done for other-type tasks, in RAM mode, when merge mode is off, or
 * unless config.multiRange.enable is true.
 */
package com.dev.downloader.utils;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.MultiRangeItemTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 服务器端的多区间合并：把同一url下的小FirstLast区间合并为一个多区间请求。
 */
public class MultiRangeMerger {

    /**
     * Largest number of items in one group, counting the parent; cnt counts down from it.
     */
    final private static short CNT_LIMIT = 1000;

    private static int getSizeLimit(GroupTask task) {
        BaseModel base = task.base;
        return base.mergemax;
    }

    public static void process(GroupTask task) {
        BaseModel base = task.base;
        if (base.isOtherType()) {  // 其他类型不合并
            return;
        }

        if (base.rammode) {    // 内存模式禁用
            return;
        }

        if (!base.mergemode) {   // 合并模式禁用
            return;
        }

        ConfigModel config = base.config;
        if (null == config || null == config.multiRange || !config.multiRange.enable) {
            LogUtil.i("MultiRangeMerger", "config multi-range disabled");
            return;     // 多区间配置禁用
        }

        // mergemax is used as is here, with no clamp against the split threshold.
        int sizeLimit = getSizeLimit(task);

        ItemTask[] tasks = task.itemTasks;
        List<ItemTask> l = new LinkedList<>();
        for (ItemTask one : tasks) {
            boolean flst = one.downFile.isFirstLastType();                            // firstLast下载模式
            // A candidate needs no cache (or a renew) and a size under sizeLimit. Finished state
            // and existing subtasks are not checked here.
            boolean unfinished = one.downFile.fmFileLength() <= 0 || one.downFile.isRenew();
            boolean small = one.downFile.size() < sizeLimit;                            // 文件小
            if (flst && unfinished && small) {
                l.add(one);
            }
        }

        // 按url分组
        Map<String, List<ItemTask>> map = new HashMap<>();
        final Comparator<ItemTask> cmp = new Comparator<ItemTask>() {
            @Override
            public int compare(ItemTask id1, ItemTask id2) {
                return Long.compare(id1.downFile.first, id2.downFile.first);
            }
        };
        for (ItemTask one : l) {
            String u = one.downFile.targeturl;
            List<ItemTask> fl = map.get(u);
            if (null == fl) {
                fl = new LinkedList<>();
                map.put(u, fl);
            }
            fl.add(one);
        }
        for (List<ItemTask> fl : map.values()) {
            Collections.sort(fl, cmp);
        }

        // 合并并创建父ItemTask
        for (List<ItemTask> fl : map.values()) {
            if (1 >= fl.size()) {
                continue;
            }

            final MultiRangeState Parent = MultiRangeState.Parent;
            final MultiRangeState Child = MultiRangeState.Child;
            // left and cnt start at 0, so the first valid item always opens a group.
            int left = 0;
            short cnt = 0;
            ItemTask pre = null;

            for (ItemTask one : fl) {
                DownFile f = one.downFile;
                // A range with negative last is skipped. It keeps its previous state, takes no
                // budget, and does not become pre.
                if (f.last < 0) {
                    continue; // error, skip this task
                }
                long size = f.last - f.first;
                // Trace with sizeLimit 1000 and lengths 600, 300, 200: Parent (left 400), then
                // Child (left 100), then Parent. That last Parent is demoted to None after the
                // loop. A new group also opens once 1000 items have been counted.
                boolean parent = (size > left) || (cnt <= 0);

                if (parent) {
                    if (null != pre) {
                        if (Parent == pre.multiRangeState) {
                            pre.multiRangeState = MultiRangeState.None;
                        }
                    }

                    left = sizeLimit;
                    cnt = CNT_LIMIT;
                }

                one.multiRangeState = parent ? Parent : Child;

                left -= size;
                pre = one;
                --cnt;
            }
            if (null != pre) {
                if (Parent == pre.multiRangeState) {
                    pre.multiRangeState = MultiRangeState.None;
                }
            }

            // 提取出父子
            List<ItemTask> children = new LinkedList<>();
            ItemTask parent = null;
            for (ItemTask one : fl) {
                if (Parent == one.multiRangeState) {
                    // A Parent that collected no children is reset to None so the wrapping loop
                    // leaves it alone.
                    if (null != parent) {
                        if (children.size() > 0) {
                            parent.multiChildTasks = children.toArray(new ItemTask[0]);
                            parent.multiRange = getRange(parent);
                        } else {
                            parent.multiRangeState = MultiRangeState.None;   // 无子则存为None
                        }
                    }

                    children.clear();
                    children = new LinkedList<>();
                    parent = one;
                } else if (Child == one.multiRangeState) {
                    children.add(one);
                }
            }
            if (null != parent) {
                if (children.size() > 0) {
                    parent.multiChildTasks = children.toArray(new ItemTask[0]);
                    parent.multiRange = getRange(parent);
                } else {
                    parent.multiRangeState = MultiRangeState.None;  // 无子则存为None
                }
            }
        }

        // 重新生成任务
        for (int i = 0; i != tasks.length; i++) {
            ItemTask one = tasks[i];
            if (MultiRangeState.Parent == one.multiRangeState) {
                tasks[i] = new MultiRangeItemTask(one);
            }
        }
    }

    /**
     * Writes inclusive ranges, treating last as exclusive: the parent first, then each child,
     * separated by ", ". For example, parent 0..500 and child 1000..1200 give "0-499, 1000-1199".
     * It requires multiChildTasks to be set already.
     */
    private static String getRange(ItemTask parent) {
        StringBuilder sb = new StringBuilder();
        DownFile f = parent.downFile;
        sb.append(f.first).append("-").append(f.last - 1);
        for (ItemTask c : parent.multiChildTasks) {
            f = c.downFile;
            sb.append(", ").append(f.first).append("-").append(f.last - 1);
        }
        return sb.toString();
    }

}
