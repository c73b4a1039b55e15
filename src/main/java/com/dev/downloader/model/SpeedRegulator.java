/*
 * Throttles one item task by sleeping the calling thread. Each regulate call passes the task's
 * cumulative byte count; the bytes added since the previous call are compared with the elapsed
 * time, and when the rate exceeds GlobalOptions.netlimit the thread sleeps. timeMark and bytes
 * hold the previous sample, and the first call only records it.
 */
package com.dev.downloader.model;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;

/**
 * Speed Regulator(using Thread.sleep())
 * Limits download speed by sleeping the calling thread.
 */
public class SpeedRegulator {
	private static final String TAG = "SpeedRegulator";
	private final ItemTask ref;
	public long timeMark;
	public long bytes;

	public SpeedRegulator(ItemTask task) {
		ref = task;
	}

	/**
	 * Skips tasks in state 12 or cancelled, a non-positive global limit, and list-type files.
	 */
	public void regulate(final long totalBytes) {
		if (12 == ref.state || ErrorState.Cancel == ref.finishState) {
			return;
		}
		if (0 >= GlobalOptions.netlimit) {
			return;
		}
		if (ref.downFile.isListType()) {
			return;
		}
		// Stores the tighter of the task's and global limits on the task's base; the rate check
		// below uses the global limit.
		ref.downFile.base.netlimit = 0 >= ref.downFile.base.netlimit ? GlobalOptions.netlimit : Math.min(ref.downFile.base.netlimit, GlobalOptions.netlimit);
		final long markTime = System.currentTimeMillis();
		if (0 >= timeMark || 0 >= bytes) {
			timeMark = markTime;
			bytes = totalBytes;
			return;
		}
		final long deltaBytes = totalBytes - bytes;
		final long deltaTime = markTime - timeMark;
		if (0 >= deltaBytes || 0 >= deltaTime) {
			return;
		}
		final double curNetSpeed = 1000D * deltaBytes / deltaTime;
		if (curNetSpeed > GlobalOptions.netlimit) {
			// Delay is the time the bytes should take at the limit minus the time taken, at least
			// 1 ms, times the running call count; e.g. 200000 bytes in 100 ms at 1000000 B/s gives
			// 100 ms, times 3 calls = 300 ms.
			long delayMs = Math.max(1L, (long) Math.ceil(1000D * deltaBytes / GlobalOptions.netlimit - deltaTime)) * getRunningThreadCnt();
			if (delayMs > 0) {
				LogUtil.i(TAG, "speed limit, delay: " + delayMs + "ms");
				try {
					Thread.sleep(delayMs);
				} catch (Throwable t) {
					LogUtil.e(TAG, t + "");
				}
			}
		}
		// The sample is taken after any sleep, so the next interval does not include the sleep.
		timeMark = System.currentTimeMillis();
		bytes = totalBytes;
	}

	/**
	 * Falls back to 1 when the client's dispatcher cannot be queried.
	 */
	static int getRunningThreadCnt() {
		int runSize = 1;
		try {
			runSize = DownloadClient.getClient(null).dispatcher().runningCallsCount();
		} catch (Throwable t) {
			LogUtil.w(TAG, t + "");
		}
		return runSize;
	}

}
