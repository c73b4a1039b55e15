/*
 * Turns the state events of one group task into JSON objects for a DownloadJobCallback. Progress
 * is throttled to an interval of at least 500 ms and reports a progress fraction that never goes
 * down, plus bytes, speed and elapsed seconds. An item's finish or error goes straight to the
 * callback unless group callbacks are on and the item is not in RAM mode; then it is queued in a
 * FinishedTaskMerger, which calls back into getCallbackBytes, newTaskJson and the batch cbFinish.
 * Job-level events pass a null item to cbFinish, which flushes that queue first. The total size is
 * summed lazily and cached once every item reports a positive total.
 */
package com.dev.downloader.adapter;

import android.text.TextUtils;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.plugin.NotificationProgress;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.TimeRecordUtil;
import com.dev.downloader.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallbackAdapter implements StateCallback {
	private static final String TAG = CallbackAdapter.class.getSimpleName();
	/**
	 * Floor for the progress interval in milliseconds; the constructor raises a smaller configured
	 * interval to this value.
	 */
	private static final long DEFAULT_PROGRESS_INTERVAL = 500;
	private static final long DEFAULT_NL_INTERVAL = 5000;
	/**
	 * Static, so the network-lost throttle is shared by every adapter instance. Because it starts
	 * at 0, the first loss is always reported.
	 */
	private static long preNlTime = 0;
	private long prePgTime = 0;
	/**
	 * Elapsed milliseconds used for speed and cost; cbProgress only lets it grow.
	 */
	private long tms = 0;
	/**
	 * Last reported progress, kept so a later, smaller ratio is never sent.
	 */
	private double preProgress = 0;

	public GroupTask task;
	public DownloadJobCallback callback;
	private boolean didRetryCallback = false;
	private boolean didSneCallback = false;


	private final boolean callbackFinishFilter;
	public final int callbackFinishInterval;
	public final int callbackFinishCount;
	private final boolean useGroupCallback;
	private final long progressInterval;

	private FinishedTaskMerger finishedTaskMerger;
	private final JSONObject pgObject;
	private final boolean pluginReady;
	private final NotificationProgress npPlugin;

	private long calculatedSize = 0;
	private boolean shouldCalculatedSize = true; //may not ready when init

	public CallbackAdapter(GroupTask task, DownloadJobCallback callback) {
		this.callback = callback;
		this.task = task;
		this.pgObject = new JSONObject();

		// Example: a callbackInterval of 200 gives 500 here and is written back as 500. An
		// interval of 0 also gives 500 but is not written back; a negative one is kept, which
		// disables onProgress.
		this.progressInterval = Math.max(task.base.callbackInterval, DEFAULT_PROGRESS_INTERVAL);
		if(0 < task.base.callbackInterval && progressInterval != task.base.callbackInterval) {
			task.base.callbackInterval = (int) progressInterval;
		}
		this.callbackFinishFilter = task.base.callbackFinishFilter;
		this.callbackFinishInterval = task.base.callbackFinishInterval;
		this.callbackFinishCount = task.base.callbackFinishCount;
		useGroupCallback = task.base.useGroupCallback();
		if(this.useGroupCallback) {
			this.finishedTaskMerger = new FinishedTaskMerger(this);
		}
		// Notification updates and finish happen only if ready() was true at construction time.
		npPlugin = new NotificationProgress(task.orbitId.value(), progressInterval);
		pluginReady = npPlugin.ready();
	}

	@Override
	public void onProgress() {
		// A negative interval turns off progress callbacks entirely, including the ones triggered
		// from onFinish and onError.
		if (this.task.base.callbackInterval < 0) {
			return;
		}
		long curTime = System.currentTimeMillis();
		// The first call only records the time, so the first progress callback comes after one
		// full interval, strictly longer than progressInterval.
		if (0 == prePgTime) {
			prePgTime = curTime;
		}
		if (curTime - prePgTime > this.progressInterval) {
			cbProgress();
			prePgTime = curTime;
		}
	}

	@Override
	public void onFinish(ItemTask taskResult) {
		// Gives a throttled progress update the chance to go out before the item result, and only
		// then tells the task the item is done.
		onProgress();
		cbFinish(taskResult, ErrorState.Success);
		task.taskDone(ErrorState.Success);
	}

	@Override
	public void onError(ItemTask taskResult, ErrorState errorState) {
		onProgress();
		cbFinish(taskResult, errorState);
		task.taskDone(errorState);
	}

    /**
     * 下面的启动，局检，请求并发等都需要回调信息
     */
	@Override
	public void onJobStart() {
		if (callback != null) {
			this.cbFinish(null, ErrorState.JobStart);
		}
	}

	@Override
	public void onLocalCheck() {
		if (callback != null) {
			this.cbFinish(null, ErrorState.LocalCheck);
		}
	}

	@Override
	public void onRequestStart() {
		if (callback != null) {
			this.cbFinish(null, ErrorState.JobRequestStart);
		}
	}

	@Override
	public void onNetworkLost() {
		if (callback != null) {
			long curTime = System.currentTimeMillis();
			if((curTime-preNlTime) > DEFAULT_NL_INTERVAL) {
				this.cbFinish(null, ErrorState.NetworkLost);
				preNlTime = curTime;
			}
		}
		// Recorded for the report even when there is no callback or the event was throttled.
		this.task.reportInfo.network_lost = 1;
	}

	@Override
	public void onSpaceNotEnough() {
		// Reported at most once per adapter; the retry callback below follows the same once-only
		// rule.
		if (callback != null && ! this.didSneCallback) {
			this.cbFinish(null, ErrorState.SpaceNotEnoughForJob);
			this.didSneCallback = true;
		}
	}

	@Override
	public void onDownloadRetry(short times) {
		if (callback != null && !this.didRetryCallback) {
			this.cbFinish(null, ErrorState.DownloadRetry);
			this.didRetryCallback = true;
		}
	}

    /**
     * 计算用于回调的字节数（未校验的任务按95%计）
     */
	public long getCallbackBytes() {
		long total = 0;
		for (ItemTask singleTask: this.task.itemTasks) {
			// Items without a known total are skipped even if they already have bytesRead.
			if (0 == singleTask.bytesTotal) { //haven't downloaded
				continue;
			}
			// Unchecked items count at 95% with integer division; e.g. 1000 bytes read count as
			// 950.
			total += singleTask.checkSuc ? singleTask.bytesRead : singleTask.bytesRead * 95 / 100;
		}
		return total;
	}
    /**
     * 计算状态为0的任务已读取的字节数
     */
	public long getNormalizedBytes() {
		long total = 0;
		for (ItemTask t: this.task.itemTasks) {
			// Unlike getCallbackBytes, this ignores bytesTotal and check status and sums only
			// items whose state field is 0.
			if (t.state == 0) {
				total += t.bytesRead;
			}
		}
		return total;
	}

    /**
     * 计算总共大小
     * 有时间开销
     */
	private void toCalculateSize () {
		// Recomputes while any item lacked a total on the last pass, or while the cached sum is
		// still 0.
		if (0 != this.calculatedSize && !this.shouldCalculatedSize) {
			return;
		}

		if (null != this.task.itemTasks && 0 < this.task.itemTasks.length) {
			long sum = 0;
			boolean deficiency = false;
			for(ItemTask t : this.task.itemTasks) {
				// Items without a positive total are left out of the sum and mark it incomplete,
				// so the next call sums again.
				if (0 >= t.bytesTotal) {
					deficiency = true;
					continue;
				}
				sum += t.bytesTotal;
			}
			this.shouldCalculatedSize = deficiency;
			this.calculatedSize = sum;
		}
	}

	/**
	 * 三种回调：1，进度；2，单个任务；3，任务组
	 */
	public void cbProgress() {
		if(this.callback != null) {
			this.toCalculateSize();
			long readSize = this.getCallbackBytes();
			double progress = 0, writeProgress;
			long speed;

			this.tms = Math.max(this.tms, TimeRecordUtil.getConsumedMilSec(this.task.base, false));
			if (0 < readSize && 0 < this.calculatedSize) {
				// Example: 950 bytes of a 2000-byte total gives 0.475, which is then passed
				// through Utilities.get4 and held to at least the previous value.
				writeProgress = readSize / (double)this.calculatedSize;
				progress = Math.max(this.preProgress, Utilities.get4(writeProgress));
				this.preProgress = progress;
			}
			// Bytes per second; 950 bytes over 2000 ms gives 475. It is 0 before any time or bytes
			// have been recorded.
			speed = (0 < readSize && 0 != this.tms) ? readSize * 1000 / this.tms : 0;
			// The same pgObject is reused and its keys are overwritten, so the callback receives
			// the same instance on every call.
			append(this.pgObject, "downloadid", this.task.base.downloadid,
					"orbitid", this.task.orbitId.value(), "progress", progress,
					"size", calculatedSize,
					"bytes", readSize,
					"speed", speed,
					"cost", Utilities.get2(this.tms/1000f)
			);

			LogUtil.i(TAG, "onProgress - " + this.pgObject);
			this.callback.onProgress(this.pgObject);
			if(this.pluginReady){
				this.npPlugin.update(readSize, calculatedSize);
			}
		}
	}

	/**
	 * Batch form used by FinishedTaskMerger, with values it has already aggregated. File fields
	 * and error are left empty, and the callback gets a copy rebuilt from the JSON text.
	 */
	public void cbFinish(JSONArray subTasks, short code, long bytes, boolean finished,
						 int count, int failed) {
		JSONObject ret = new JSONObject();
		append(ret, "downloadid", task.base.downloadid,
                "orbitid", task.orbitId.value(), "code", (int) code,
		"size", calculatedSize, "bytes", bytes,
				"finished", finished, "type", "task",
				"filename", "", "filepath", "", "error", "",
                "count", count, "failed", failed,
						"tasks", subTasks
		);
		try {
			LogUtil.i(TAG, "onFinish - " + ret);
			this.callback.onFinish(new JSONObject(ret.toString()));
		} catch (JSONException e) {}
	}

	public void cbFinish(ItemTask taskResult, ErrorState errorState) {
		if(this.callback != null) {
			this.toCalculateSize();
			if(null != taskResult) {
				boolean isSuccess = ErrorState.Success == errorState;
				// With the filter on, successful items are not reported individually, but errors
				// still are.
				if(isSuccess && callbackFinishFilter) {
					return;
				}

				long bytes = getCallbackBytes();
				boolean isRamMode = taskResult.downFile.base.rammode;
				// In group mode, non-RAM items are queued and reported later in batches with an
				// item list.
				if (!isRamMode && useGroupCallback) {
					finishedTaskMerger.append(taskResult);
					return;
				}

				JSONObject ret = new JSONObject();
				// Error text is the state's desc, falling back to the enum name, and is empty on
				// success.
				String error = ErrorState.Success != errorState ? (TextUtils.isEmpty(
						errorState.desc) ? errorState.name() : errorState.desc) : "";
				append(ret, "downloadid", this.task.base.downloadid,
						"orbitid", this.task.orbitId.value(), "code", (int) errorState.code,
						"size", calculatedSize, "bytes", bytes,
						"filename", taskResult.downFile.filepath,
						"filepath", taskResult.downFile.filepathOrigin,
						"finished", isSuccess, "type", "task", "error",
						error, "count", -1, "failed", -1
						);
				try {
					// In RAM mode the downloaded bytes go into the result directly and the item
					// drops its reference. This object is passed as is, without the text round
					// trip the other branch uses.
					if(isRamMode) {
						ret.putOpt("filebytes", taskResult.bytes);
						taskResult.bytes = null;
						LogUtil.i(TAG, "onFinish - " + ret);
						this.callback.onFinish(ret);
					} else {
						LogUtil.i(TAG, "onFinish - " + ret);
						this.callback.onFinish(new JSONObject(ret.toString()));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// A job-level event first flushes queued item results, so they reach the callback
				// before the job result.
				if(null != finishedTaskMerger) {
					finishedTaskMerger.conclude();
				}
				JSONObject jsonObject = new JSONObject();
				// Only JobSucDone reports real size, bytes, count and failures; every other job
				// event sends -1 placeholders.
				if (ErrorState.JobSucDone.fn.equalsIgnoreCase(errorState.fn)) {
					long bytes = getNormalizedBytes();
					append(jsonObject, "size", calculatedSize, "bytes", bytes,
							"count", this.task.itemTasks.length, "failed", this.task.failCnt.get());
					if(pluginReady){npPlugin.finish();}
				} else {
					append(jsonObject, "size", -1L, "bytes", -1L, "count", -1, "failed", -1);
				}
				append(jsonObject, "downloadid", this.task.base.downloadid,
						"orbitid", this.task.orbitId.value(), "code", (int) errorState.code,
						"filename", errorState.fn, "filepath", errorState.fn,
						"finished", ErrorState.JobSucDone == errorState,
								"type", "job", "error", TextUtils.isEmpty(this.task.error)?errorState.desc : this.task.error
				);
				// The report keeps the code of the most recent job-level event.
				this.task.reportInfo.status = errorState.code;
				try {
					LogUtil.i(TAG, "onFinish - " + jsonObject);
					this.callback.onFinish(new JSONObject(jsonObject.toString()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
    * task 返回信息的回调封装
    */
    public JSONObject newTaskJson(ItemTask t){
        // Per-item entry for the merger's batch list; error text follows the same desc-then-name
        // rule as cbFinish.
        JSONObject jsonObject = new JSONObject();
        try {
            ErrorState er = t.finishState;
            boolean finished = ErrorState.Success == er;
            String error = ErrorState.Success != er ? (TextUtils.isEmpty(er.desc) ? er.name() : er.desc) : "";
            append(jsonObject, "code", (int)er.code,
                    "filename", t.downFile.filepath,
                    "filepath", t.downFile.filepathOrigin,
                    "finished", finished,
                    "error", error
                    );
        } catch (Exception e) {}
        return jsonObject;
    }

	/**
	 * Takes alternating key and value arguments; a trailing unpaired argument is ignored. An
	 * exception stops the remaining pairs and is swallowed. In org.json, a null value removes the
	 * key instead of storing it.
	 */
	private void append(JSONObject jo, Object... args) {
		try {
    		for (int i = 0, len = args.length; i < len - 1; i += 2) {
    			jo.put(String.valueOf(args[i]), args[i + 1]);
    		}
		} catch (Exception e) {}
	}
}
