/*
 * Combines small patch downloads from the same host into single "edgecombo" requests. process
 * keeps eligible items, buckets them by a host prefix and sorts each bucket by simpleHashCode. It
 * then packs consecutive items greedily into groups limited by total size, item count and URL
 * length. Each group of two or more becomes an EdgeComboItemTask, which replaces the group's first
 * item in the GroupTask's itemTasks array. Static counters collect per-run statistics that are
 * logged at the end.
 */
package com.dev.downloader.utils;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.EdgeComboItemTask;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class EdgeComboMerger {
    private static final String TAG = EdgeComboMerger.class.getSimpleName();
    private static final String STUPID_PATTERN = "://";
    private static final int MAX_URL_LENGTH = 4096;
    /**
     * 4194304 bytes is 4 MiB; the configured merge maximum is capped at this value.
     */
    private static final int MAX_SIZE_LIMIT = 4194304;
    /**
     * Reset at the start of each run and updated by markGroup: cnt counts groups, and totals adds
     * their used sizes.
     */
    private static int cnt = 0;
    private static long totals = 0;

    private static int getSizeLimit(GroupTask task) {
        return Math.min(task.base.mergemax, MAX_SIZE_LIMIT);
    }

    private static int getCntLimit(GroupTask task) {
        return task.base.mergefile;
    }

    public static void process(GroupTask groupTask) {
        BaseModel base = groupTask.base;
        // Runs only for patch-type tasks that are not in RAM mode, have merge mode on and allow a
        // positive file count per group.
        if (base.isPatchType() && !base.rammode && base.mergemode && 0 < base.mergefile) {
            cnt = 0;
            totals = 0;
            final int sizeLimit = getSizeLimit(groupTask);
            final int cntLimit = getCntLimit(groupTask);
            ItemTask[] origins = groupTask.itemTasks;
            final List<ItemTask> itemTaskList = new LinkedList<>();
            for (ItemTask itemTask : origins) {
                long size = itemTask.downFile.size();
                // Keeps items that are not of the first-last type, are renewed or have no existing
                // file length, and whose size is strictly between 0 and the size limit.
                if (!itemTask.downFile.isFirstLastType() && (itemTask.downFile.isRenew() || 0 >= itemTask.downFile.fmFileLength()) && size < sizeLimit && 0 < size) {
                    itemTaskList.add(itemTask);
                }
            }
            if (itemTaskList.isEmpty()) {
                LogUtil.w(TAG, "no valid item for edge combo mode");
                return;
            }
            Map<String, List<ItemTask>> map = new HashMap<>();
            Comparator<ItemTask> comparator = new Comparator<ItemTask>() {
                @Override
                public int compare(ItemTask leftItemTask, ItemTask rightItemTask) {
                    int l = leftItemTask.downFile.simpleHashCode();
                    int r = rightItemTask.downFile.simpleHashCode();
                    // Compares with explicit branches instead of subtraction, so large hash values
                    // cannot overflow the result.
                    return l < r ? -1 : l == r ? 0 : 1;
                }
            };
            for (ItemTask itemTask : itemTaskList) {
                String k = stupidGetHost(itemTask.downFile.targeturl);
                List<ItemTask> tmpItems = map.get(k);
                if (null == tmpItems) {
                    tmpItems = new LinkedList<>();
                    map.put(k, tmpItems);
                }
                tmpItems.add(itemTask);
            }
            for (List<ItemTask> items : map.values()) {
                if (1 >= items.size()) {
                    continue;
                }
                Collections.sort(items, comparator);
            }
            HashMap<ItemTask, EdgeComboItemTask> edgeComboItemTaskHashMap = new HashMap<>();
            for (Map.Entry<String, List<ItemTask>> entry : map.entrySet()) {
                String k = entry.getKey();
                List<ItemTask> items = entry.getValue();
                if (1 >= items.size()) {
                    continue;
                }
                List<ItemTask> combItems = null;
                long tmpSizeLimit = 0;
                StringBuilder tmpUrl = null;
                int tmpCntLimit = 0;
                for (ItemTask item : items) {
                    long size = item.downFile.size();
                    // The remaining part of the URL after the bucket's host prefix; it is appended
                    // to the combined URL.
                    String u = item.downFile.targeturl.replace(k, "");
                    int tmpGroup;
                    // An item joins the open group only if it is strictly smaller than the
                    // remaining budget, the count budget is positive and the URL stays within 4096
                    // characters. Both budgets start at 0, so the first item always opens a group.
                    // Example with a size limit of 1000 and sizes 300, 400, 350: 300 opens a group
                    // with 700 left, 400 joins with 300 left, and 350 is not under 300, so it
                    // opens a new group.
                    if (size < tmpSizeLimit && 0 < tmpCntLimit && tmpUrl.length() + u.length() <= MAX_URL_LENGTH) {
                        tmpGroup = 0;
                    } else {
                        if (null != combItems) {
                            // A closed group of one is not combined, and its item goes back to the
                            // None state.
                            if (1 == combItems.size()) {
                                combItems.get(0).multiRangeState = MultiRangeState.None;
                            } else {
                                // The size passed on is the bytes used, which is the limit minus
                                // the remaining budget.
                                markGroup(combItems, tmpUrl.toString(), sizeLimit - tmpSizeLimit, edgeComboItemTaskHashMap);
                            }
                        }
                        combItems = new LinkedList<>();
                        tmpGroup = 1;
                        tmpSizeLimit = sizeLimit;
                        tmpUrl = new StringBuilder();
                        // The combined URL is the host prefix, then "edgecombo?", then each
                        // member's path joined by "&".
                        tmpUrl.append(k).append("edgecombo?");
                        tmpCntLimit = cntLimit;
                    }
                    // A group opener is marked Parent and a joiner Child; markGroup later turns
                    // the opener into Child too.
                    item.multiRangeState = (0 == tmpGroup ? MultiRangeState.Child : MultiRangeState.Parent);
                    tmpSizeLimit -= size;
                    tmpCntLimit--;
                    tmpUrl.append(0 != tmpGroup ? "" : "&").append(u);
                    combItems.add(item);
                }
                // Closes the last open group of the bucket by the same rule used inside the loop.
                if (1 == combItems.size()) {
                    combItems.get(0).multiRangeState = MultiRangeState.None;
                } else {
                    markGroup(combItems, tmpUrl.toString(), sizeLimit - tmpSizeLimit, edgeComboItemTaskHashMap);
                }
            }
            // Only the slot of each group's first item is replaced; the other members stay in the
            // array unchanged.
            for (int i = 0; i != origins.length; ++i) {
                EdgeComboItemTask edgeComboItemTask = edgeComboItemTaskHashMap.get(origins[i]);
                if (null != edgeComboItemTask) {
                    origins[i] = edgeComboItemTask;
                }
            }
            LogUtil.e(TAG, "" + cnt + ", " + totals + ", " + (0 == cnt ? 0 : totals / cnt));
        }
    }

    private static void markGroup(List<ItemTask> items, String url, long size, HashMap<ItemTask, EdgeComboItemTask> edgeComboItemTaskHashMap) {
        // A group of fewer than two items is not combined.
        if (null == items || 2 > items.size()) {
            return;
        }
        ++cnt;
        totals += size;
        ItemTask parent = items.get(0);
        parent.multiRangeState = MultiRangeState.Child;
        DownFile downFile = parent.downFile;
        File dir = new File(downFile.filepath).getParentFile();
        // The combined file sits in the first item's directory and is named by the URL's hash code
        // in hex.
        String localFilePath = new File(dir, Integer.toHexString(url.hashCode())).getPath();
        downFile = DownFile.newInstance(parent.downFile.base, new String[]{url, "-1", "-1", "" + size, "NotMD5", localFilePath});
        downFile.targeturl = url;
        // The wrapper keeps the first item and the whole member array and is keyed by that first
        // item for the replacement step.
        EdgeComboItemTask edgeComboItemTask = new EdgeComboItemTask(parent, downFile, items.toArray(new ItemTask[0]));
        edgeComboItemTaskHashMap.put(parent, edgeComboItemTask);
    }

    private static String stupidGetHost(String url) {
        int e = url.indexOf(STUPID_PATTERN);
        if (0 > e) {
            return url;
        }
        e = e + 3;
        e = url.indexOf("/", e + 1);
        if (0 > e) {
            return url;
        }
        return url.substring(0, e + 1);
    }

    // Reorders the list by alternately taking items from the front and the back
    private static void process(List<ItemTask> items) {
        // For [a, b, c, d, e], the result is a, e, b, d, c. The loop stops once every item is
        // placed, so the two iterators never cross.
        List<ItemTask> tmpItems = new LinkedList<>(items);
        items.clear();
        ListIterator<ItemTask> leftIter = tmpItems.listIterator();
        ListIterator<ItemTask> rightIter = tmpItems.listIterator(tmpItems.size());
        while (items.size() < tmpItems.size()) {
            items.add(0 == (items.size() & 1) ? leftIter.next() : rightIter.previous());
        }
        tmpItems.clear();
    }
}
