/*
 * Tallies HTTP status codes and task return codes across item tasks and writes them into a report
 * JSON. append is called once per item and updates two maps keyed by code: occurrence counts in
 * cntMap, and up to FILES_MAX_CNT descriptive strings per code in filesMap. appendResult then
 * splits the keys at 100, treating 100 and above as HTTP codes and lower values as return codes.
 */
package com.dev.downloader.model;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.SplitItemTask;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RtHttpCodeRecordInfo {

	/**
	 * Per-code cap on listed file strings; items beyond it are still counted in cntMap.
	 */
	private static final int FILES_MAX_CNT = 10;
	public final HashMap<Integer, Integer> cntMap = new HashMap<>();
	public final HashMap<Integer, List<String>> filesMap = new HashMap<>();

	/**
	 * For a split item, each subtask's HTTP code is counted, but the file string is filed under
	 * the item's own code. Cancel is reported as JobCancel and Ready as Success, and items in
	 * state -100 or -1 add no return code.
	 */
	public void append(ItemTask itemTask) {
		final short httpCode = itemTask.httpCode;
		// INVALID_HTTP_CODE marks a task without an http request
		if (ItemTask.INVALID_HTTP_CODE != httpCode) {
			if (itemTask.tasks != null && itemTask.tasks.length > 0) {
				for (final SplitItemTask splitItemTask : itemTask.tasks) {
					appendCnt(splitItemTask.httpCode);
				}
			} else {
				appendCnt(httpCode);
			}
			appendFileRecord(httpCode, getHttpCodeContent(itemTask));
		}
		short errorCode = itemTask.finishState.code;
		if (ErrorState.Cancel == itemTask.finishState) {
			errorCode = ErrorState.JobCancel.code;
		}
		if (ErrorState.Ready.code == errorCode) {
			errorCode = ErrorState.Success.code;
		}
		if (-100 != itemTask.state && -1 != itemTask.state) {
			appendCnt(errorCode);
			appendFileRecord(errorCode, getRtCodeContent(itemTask));
		}
	}

	/**
	 * File lists are written only for HTTP codes of 300 and above and for non-zero return codes,
	 * e.g. key 404 gives "httpcode_404_files" while 200 and 0 give none. Exceptions are swallowed,
	 * so the report may hold only part of the keys.
	 */
	public void appendResult(JSONObject reportJson) {
		try {
			final JSONObject rtJson = new JSONObject();
			final JSONObject httpJson = new JSONObject();
			for(Map.Entry<Integer, Integer> entry : cntMap.entrySet()){
				final int key = entry.getKey();
				final int value = entry.getValue();
				if (key >= 100) {
					httpJson.putOpt("" + key, value);
				} else {
					rtJson.putOpt("" + key, value);
				}
			}
			reportJson.putOpt("retcode_num", rtJson);
			reportJson.putOpt("httpcode_num", httpJson);

			for(Map.Entry<Integer, List<String>> entry : filesMap.entrySet()){
				final JSONArray rtArray = new JSONArray();
				final int key = entry.getKey();
				final List<String> list = entry.getValue();
				for (final String item : list) {
					rtArray.put(item);
				}
				if (key >= 100) {
					if (key >= 300) {
						reportJson.putOpt("httpcode_" + key + "_files", rtArray);
					}
				} else {
					if (0 != key) {
						reportJson.putOpt("retcode_" + key + "_files", rtArray);
					}
				}
			}
		} catch (Exception e) {}
	}

	private void appendCnt(final int key) {
		final Integer count = cntMap.get(key);
		if (null == count) {
			cntMap.put(key, 1);
		} else {
			cntMap.put(key, count + 1);
		}
	}

	/**
	 * Produces "[url#first#last#size#hash#localHash#localSize" followed directly by exMsg and "]".
	 * first appears only when non-negative and last only when positive and greater than first. The
	 * downloaded-file hash pairs with the temp length, cached if positive; otherwise the original
	 * hash pairs with fmFileLength; with neither hash, both fields are empty.
	 */
	private String getRtCodeContent(final ItemTask itemTask) {
		final DownFile downFile = itemTask.downFile;
		final StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append(downFile.targeturl);
		builder.append("#");
		if (downFile.first >= 0) {
			builder.append(downFile.first);
		}
		builder.append("#");
		if (downFile.last > 0 && downFile.last > downFile.first) {
			builder.append(downFile.last);
		}
		builder.append("#");
		builder.append(downFile.size());
		builder.append("#");
		builder.append(downFile.hash);
		builder.append("#");
		String localMd5 = downFile.cachedLocalDlHash;
		long localSize;
		if (null == localMd5) {
			localMd5 = downFile.cachedLocalOgHash;
			localSize = -1;
		} else {
			if (downFile.cachedTmpLength > 0) {
				localSize = downFile.cachedTmpLength;
			} else {
				localSize = downFile.tmpFileLength();
			}
		}
		if (null != localMd5) {
			if (localSize < 0) {
				localSize = downFile.fmFileLength();
			}
			builder.append(localMd5);
		}
		builder.append("#");
		builder.append(localSize >= 0 ? localSize : "");
		builder.append(itemTask.exMsg.toString());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * range must be non-null and bracketed; "[0-1023]" becomes "0#1023", giving "[url#ip#0#1023]",
	 * while "[]" gives "[url#ip##]".
	 */
	private String getHttpCodeContent(final ItemTask itemTask) {
		final DownFile downFile = itemTask.downFile;
		final StringBuilder builder = new StringBuilder();
		final String ip = itemTask.pickIp;
		builder.append("[");
		builder.append(downFile.targeturl);
		builder.append("#");
		builder.append(ip);
		builder.append("#");
		final String range = itemTask.range;
		if ("[]".equals(range)) {
			builder.append("#");
		} else {
			builder.append(range.substring(1, range.length() - 1).replace("-", "#"));
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * The list is created on the first record for a key and stops growing at FILES_MAX_CNT.
	 */
	private void appendFileRecord(final int key, final String fileitem) {
		List<String> list = filesMap.get(key);
		if (null == list) {
			list = new LinkedList<>();
			filesMap.put(key, list);
		}
		if (list.size() < FILES_MAX_CNT) {
			list.add(fileitem);
		}
	}

}
