/*
 * Groups small, unfinished FirstLast item tasks of a patch-type GroupTask by target url and sorts
 * each group by start offset. It then tags runs of nearby ranges as one Parent followed by Child
 * entries. process reads its limits through getSizeLimit and getDistance and sets multiRangeState
 * on each candidate. It then attaches the child array and a combined range string to each parent.
 * Finally it replaces each Parent inside task.itemTasks, in place, with a ClientMergeItemTask. A
 * Parent followed directly by another Parent or by the end of its group is reset to None, so it
 * stays a plain task.
 */
package com.dev.downloader.utils;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.task.ClientMergeItemTask;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 客户端的多区间合并：把同一url下相邻的小FirstLast区间合并，
 * 合并后的父任务由ClientMergeItemTask下载。
 */
public class MultiRangeClientMerger {

    /**
     * Caps mergemax below config.fileSplit.threshold when that threshold is positive, so the
     * summed sizes of a merged group stay below the split threshold. For example, mergemax 8000
     * with threshold 5000 gives 4999, and a warning is logged.
     */
    private static int getSizeLimit(GroupTask task) {
        BaseModel base = task.base;
        ConfigModel config = base.config;

        int mergemax = base.mergemax;
        if (null != config) {
            if (null != config.fileSplit) {
                long threshold = config.fileSplit.threshold;
                if (0 < threshold) {
                    if (mergemax >= threshold) {
                        LogUtil.w("MultiRangeClientMerger", "mergemax(" + mergemax
                            + ") should not larger than file split threshold");
                        mergemax = (int) (threshold - 1);
                    }
                }
            }
        }

        return mergemax;
    }

    /**
     * Largest gap allowed between the end of one range and the start of the next for both to join
     * one group.
     */
    private static int getDistance(GroupTask task) {
        return task.base.mergespace;
    }

    public static void process(GroupTask task) {
        BaseModel base = task.base;
        if (!base.isPatchType()) {
            return;
        }

        if (base.rammode) {    // 内存模式禁用
            return;
        }

        if (!base.mergemode) {
            return;
        }

        int sizeLimit = getSizeLimit(task);
        int distance = getDistance(task);

        ItemTask[] tasks = task.itemTasks;
        List<ItemTask> l = new LinkedList<>();
        for (ItemTask one : tasks) {
            boolean flst = one.downFile.isFirstLastType();                            // firstLast下载模式

            // The operators apply in order: (renew OR cache length ≤ 0), AND smaller than
            // sizeLimit, AND not finished, AND not already split into subtasks. The OR therefore
            // covers only the first two checks.
            boolean unfinished = one.downFile.isRenew();                              // 未建立缓存
            unfinished |= one.downFile.fmFileLength() <= 0;                           // 缓存为0
            unfinished &= one.downFile.size() < sizeLimit;                            // 文件小
            unfinished &= !one.downFile.dlFinished();                                 // 文件未下完
            unfinished &= one.tasks == null;                                          // 任务未分区

            if (flst && unfinished) {
                l.add(one);
            }
        }

        // 按url分组
        Map<String, List<ItemTask>> map = new HashMap<String, List<ItemTask>>();
        // Sorting by range start makes neighbouring ranges adjacent, which the gap test below
        // relies on.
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
            if (1 >= fl.size()) {
                continue;
            }
            Collections.sort(fl, cmp);
        }

        // 开始合并
        for (List<ItemTask> fl : map.values()) {
            if (1 >= fl.size()) {
                continue;
            }

            final MultiRangeState Parent = MultiRangeState.Parent;
            final MultiRangeState Child = MultiRangeState.Child;
            // left is the size budget still free in the current group and last is the end offset
            // of the previous range. Both start at 0, so the first item always opens a group.
            long left = 0;
            long last = 0;
            ItemTask pre = null;

            for (ItemTask one : fl) {
                long size = one.downFile.size();
                boolean tooLarge = (size > left) || (0 >= left);

                boolean notIncr = false;
                if (!tooLarge) {
                    // A range starts a new group when its gap is larger than distance or when it
                    // starts before the previous end. With distance 100 and previous last 1000,
                    // first 1150 (gap 150) opens a group, and so does first 990.
                    long inc = one.downFile.first - last;
                    if ((inc > distance) || (one.downFile.first < last)) {
                        notIncr = true;
                    }
                }

                boolean parent = tooLarge || notIncr;
                if (parent) {
                    // The previous Parent got no child, so it is demoted to None.
                    if (null != pre) {
                        if (Parent == pre.multiRangeState) {
                            pre.multiRangeState = MultiRangeState.None;
                        }
                    }

                    left = sizeLimit;
                }

                // Trace with sizeLimit 1000 and contiguous sizes 400, 500, 300: Parent (left 600),
                // then Child (left 100), then Parent (left 700). That last Parent is demoted to
                // None after the loop.
                one.multiRangeState = parent ? Parent : Child;

                left -= size;
                last = one.downFile.last;
                pre = one;
            }
            // A Parent in the final position cannot have children.
            if (null != pre) {
                if (Parent == pre.multiRangeState) {
                    pre.multiRangeState = MultiRangeState.None;
                }
            }

            // 提取出父子
            List<ItemTask> children = new LinkedList<>();
            ItemTask parent = null;
            ItemTask lastChild = null;
            // Each Parent collects the Child items after it. When the next Parent or the end of
            // the list arrives, the previous parent receives the children and the range
            // "first-(lastChild.last-1)". For example, parent first 0 and last child last 2048
            // give "0-2047".
            for (ItemTask one : fl) {
                if (Parent == one.multiRangeState) {
                    if (null != parent) {
                        if (children.size() > 0) {
                            parent.multiChildTasks = children.toArray(new ItemTask[0]);
                            parent.multiRange = parent.downFile.first + "-" + (lastChild.downFile.last - 1);
                        }
                    }

                    // Consistency check on the tagging pass. Once any child has been seen,
                    // reaching a new Parent with an empty list raises IllegalStateException.
                    if (null != lastChild) {
                        if (children.isEmpty()) {
                            throw new IllegalStateException("children is empty");
                        }
                    }

                    children.clear();
                    children = new LinkedList<>();
                    parent = one;
                } else if (Child == one.multiRangeState) {
                    children.add(one);
                    lastChild = one;
                }
            }
            if (null != parent) {
                if (children.size() > 0) {
                    parent.multiChildTasks = children.toArray(new ItemTask[0]);
                    parent.multiRange = parent.downFile.first + "-" + (lastChild.downFile.last - 1);
                }
            }
        }

        // 重新生成任务
        for (int i = 0; i != tasks.length; i++) {
            ItemTask one = tasks[i];
            if (MultiRangeState.Parent == one.multiRangeState) {
                tasks[i] = new ClientMergeItemTask(one);
            }
        }
    }

}
