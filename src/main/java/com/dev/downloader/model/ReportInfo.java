/*
 * Builds the start and end report payloads for one group download as JSON strings. newInstance
 * copies group and configuration details into a new instance, sums the planned file sizes, links
 * each item task back to it and passes it to UniBaseUtil.setOnStart. getStartJson serializes the
 * download parameters and the device and environment fields. getEndJson starts from the same JSON
 * and adds the final status, per-host DNS results, counters, file, size, time and speed totals,
 * the completion rate and per-code tallies from RtHttpCodeRecordInfo. The counters such as
 * network_lost, dl_retry and localCheckTime are read only when the end report is built.
 */
package com.dev.downloader.model;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.UniBaseUtil;
import com.dev.downloader.utils.Utilities;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportInfo {
	private static final String TAG = ReportInfo.class.getSimpleName();

	public String transid;
	public String udid;
	public String project;
	public String orbit_id;
	public String url;
	public String network = "";
	public String network_isp = "";
	public String areazone;
	public String timezone;
	public String os_name;
	public String os_ver;
	public String mobile_type;
	public String unisdk_ver = "";
	public String app_channel = "";
	public String udt_ver;
	public String dl_params_type;
	public int dl_files;
	public long dl_sizes;
	public String dl_type;
	/**
	 * -1 means no result has been recorded yet; getEndJsonObj turns -1 into 0 (success) and writes
	 * that back into this field.
	 */
	public short status = -1;
	public short network_lost = 0;
	public short network_switch = 0;
	public short app_switch = 0;
	public short dl_retry = 0;
	public short testlog;

	/**
	 * Time and file count spent on local checks; the end report subtracts them from the totals to
	 * get transfer figures, e.g. 8 successful files with localCheckCnt 3 report 5 transferred.
	 */
	public int localCheckTime = 0;
	public int localCheckCnt = 0;

	/**
	 * getStartJsonObj tolerates a null groupTask, but getEndJsonObj reads its counters directly,
	 * so there a null ends in the catch block with a partly filled JSON.
	 */
	public GroupTask groupTask;

	/**
	 * Instances are created only through newInstance.
	 */
	private ReportInfo() {
	}

	/**
	 * groupTask and its base must be non-null because both are dereferenced; a missing "type" in
	 * paramsObj yields an empty string from optString. Two items of sizes 100 and 250 give
	 * dl_files 2 and dl_sizes 350, and each item's groupReport points back to this object.
	 */
	public static ReportInfo newInstance(GroupTask groupTask, JSONObject paramsObj) {
		final ReportInfo object = new ReportInfo();
		final BaseModel baseModel = groupTask.base;
		object.groupTask = groupTask;
		object.orbit_id = groupTask.orbitId.value();
		object.project = baseModel.projectid;
		object.dl_params_type = paramsObj.optString("type");
		object.dl_type = baseModel.type;
		object.dl_sizes = 0;
		if (groupTask.itemTasks != null) {
			object.dl_files = groupTask.itemTasks.length;
			for (ItemTask itemTask : groupTask.itemTasks) {
				object.dl_sizes += itemTask.downFile.size();
				itemTask.groupReport = object;
			}
		} else {
			object.dl_files = 0;
		}
		object.testlog = DownloadManager.debugOpen() ? (short) 1 : (short) 0;

		// Called only after every field above is set, so it receives the fully populated object.
		UniBaseUtil.setOnStart(object);
		return object;
	}

	/**
	 * Numeric and boolean parameters are concatenated with "" so they are sent as strings, while
	 * dl_files and dl_sizes stay numeric. putOpt skips null values, so unset fields such as
	 * transid are left out rather than written as null. An exception stops filling, is logged, and
	 * the partial object is returned.
	 */
	private JSONObject getStartJsonObj() {
		final JSONObject reportTaskJson = new JSONObject();
		try {
			if (groupTask != null && groupTask.base != null) {
				final BaseModel baseModel = groupTask.base;
				reportTaskJson.putOpt("dl_params_threadnum", baseModel.threadnum + "");
				reportTaskJson.putOpt("dl_params_downloadid", baseModel.downloadid + "");
				reportTaskJson.putOpt("dl_params_wifionly", baseModel.wifionly + "");
				reportTaskJson.putOpt("dl_params_oversea", baseModel.oversea + "");
				reportTaskJson.putOpt("dl_params_isrenew", baseModel.isrenew + "");
				reportTaskJson.putOpt("dl_params_type", dl_params_type);
				reportTaskJson.putOpt("dl_params_logopen", baseModel.logopen + "");
				reportTaskJson.putOpt("dl_params_configurl", baseModel.configurl);
				reportTaskJson.putOpt("dl_params_network_timeout", baseModel.networkTimeout + "");
				reportTaskJson.putOpt("dl_params_connect_timeout", baseModel.connectTimeout + "");
				reportTaskJson.putOpt("dl_params_read_timeout", baseModel.readTimeout + "");
				reportTaskJson.putOpt("dl_params_dns_timeout", baseModel.dnsTimeout + "");
				reportTaskJson.putOpt("dl_params_priority", baseModel.priority + "");
				reportTaskJson.putOpt("dl_params_rootpath", baseModel.rootpath);
				// A null rooturi becomes an empty string rather than the text "null" that
				// concatenation would produce.
				reportTaskJson.putOpt("dl_params_rooturl", baseModel.rooturi == null ? "" : baseModel.rooturi+"");
				reportTaskJson.putOpt("dl_params_callback_interval", baseModel.callbackInterval + "");
				reportTaskJson.putOpt("dl_params_retry", baseModel.retry + "");
				reportTaskJson.putOpt("dl_params_rammode", baseModel.rammode+"");
				reportTaskJson.putOpt("dl_params_ramlimit", baseModel.ramlimit+"");
				reportTaskJson.putOpt("dl_params_env", baseModel.env);

				reportTaskJson.putOpt("dl_params_needrefresh", baseModel.needrefresh+"");
				reportTaskJson.putOpt("dl_params_callback_finish_filter", baseModel.callbackFinishFilter+"");
				reportTaskJson.putOpt("dl_params_callback_finish_interval", baseModel.callbackFinishInterval+"");
				reportTaskJson.putOpt("dl_params_callback_finish_count", baseModel.callbackFinishCount+"");
				reportTaskJson.putOpt("dl_params_mergemode", baseModel.mergemode+"");
				reportTaskJson.putOpt("dl_params_mergespace", baseModel.mergespace+"");
				reportTaskJson.putOpt("dl_params_mergemax", baseModel.mergemax+"");
				reportTaskJson.putOpt("dl_params_mergefile", baseModel.mergefile+"");

				reportTaskJson.putOpt("dl_options_netlimit", baseModel.netlimit+"");
				reportTaskJson.putOpt("dl_options_mode", GlobalOptions.mode.value);
			}
			reportTaskJson.putOpt("transid", transid);
			reportTaskJson.putOpt("udid", udid);
			reportTaskJson.putOpt("orbit_id", orbit_id);
			reportTaskJson.putOpt("os_name", os_name);
			reportTaskJson.putOpt("os_ver", os_ver);
			reportTaskJson.putOpt("mobile_type", mobile_type);
			reportTaskJson.putOpt("timezone", timezone);
			reportTaskJson.putOpt("areazone", areazone);
			reportTaskJson.putOpt("network", network);
			reportTaskJson.putOpt("network_isp", network_isp);
			reportTaskJson.putOpt("unisdk_ver", unisdk_ver);
			reportTaskJson.putOpt("app_channel", app_channel);
			reportTaskJson.putOpt("udt_ver", udt_ver);
			reportTaskJson.putOpt("project", project);
			reportTaskJson.putOpt("dl_files", dl_files);
			reportTaskJson.putOpt("dl_sizes", dl_sizes);
			reportTaskJson.putOpt("dl_type", dl_type);
			// The start report always carries -1 whatever the field holds; getEndJsonObj
			// overwrites this key with the real status.
			reportTaskJson.putOpt("status", -1);
			reportTaskJson.putOpt("testlog", testlog);
		} catch (Exception e) {
			LogUtil.e(TAG, "getStartJsonObj exception: " + e);
		}
		return reportTaskJson;
	}

	/**
	 * Reuses the start JSON so both reports share the same base keys. It also changes the status
	 * field from -1 to 0, which is visible to any later caller.
	 */
	private JSONObject getEndJsonObj() {
		final JSONObject reportTaskJson = getStartJsonObj();
		try {
			/*
			 * status: 0:success or  other:failed
			 */
			if (-1 == status) {
				status = 0;
			}
			reportTaskJson.putOpt("status", status);

			// For each known host, local DNS and HTTP DNS results go under the host key as an IP
			// array and a cost. A host lacking one kind of record is absent from that kind's maps
			// only.
			final Set<String> hosts = DnsRecords.getAllHosts();
			final JSONObject lcIps = new JSONObject();
			final JSONObject lcTime = new JSONObject();
			final JSONObject rsIps = new JSONObject();
			final JSONObject rsTime = new JSONObject();
			JSONArray values;
			DnsRecords.DnsRecordInfo rsLocal;
			DnsRecords.DnsRecordInfo rsHttp;
			for (final String host : hosts) {
				rsLocal = DnsRecords.getLocal(host);
				if (rsLocal != null) {
					values = new JSONArray();
					for (final String ip : rsLocal.ips) {
						values.put(ip);
					}
					lcIps.putOpt(host, values);
					lcTime.putOpt(host, rsLocal.time);
				}
				rsHttp = DnsRecords.getHttpDns(host);
				if (rsHttp != null) {
					values = new JSONArray();
					for (final String ip : rsHttp.ips) {
						values.put(ip);
					}
					rsIps.putOpt(host, values);
					rsTime.putOpt(host, rsHttp.time);
				}
			}
			reportTaskJson.putOpt("localdns_ips", lcIps);
			reportTaskJson.putOpt("localdns_cost", lcTime);
			reportTaskJson.putOpt("resolve_ips", rsIps);
			reportTaskJson.putOpt("resolve_cost", rsTime);
			hosts.clear();

			reportTaskJson.putOpt("network_lost", network_lost);
			reportTaskJson.putOpt("network_switch", network_switch);
			reportTaskJson.putOpt("app_switch", app_switch);
			reportTaskJson.putOpt("dl_retry", dl_retry);

			// Filled inside the item loop below and written into the report at the end.
			final RtHttpCodeRecordInfo codeRecord = new RtHttpCodeRecordInfo();

			final JSONObject jfileJson = new JSONObject();
			// Finished minus failed counts as successful, e.g. finishCnt 10 and failCnt 2 give
			// total 8.
			final int successFiles = groupTask.finishCnt.get() - groupTask.failCnt.get();
			jfileJson.putOpt("total", successFiles);
			jfileJson.putOpt("transfer", successFiles - localCheckCnt);
			reportTaskJson.putOpt("dl_job_files", jfileJson);

			final JSONObject jsizeJson = new JSONObject();
			long transferSizes = 0, totalSizes = 0;
			// A null itemTasks array is treated as empty, so sizes stay 0 and no codes are
			// recorded. bytesTransfer is summed for every item.
			for (final ItemTask itemTask : null == groupTask.itemTasks ? new ItemTask[0] : groupTask.itemTasks) {
				transferSizes += itemTask.bytesTransfer;
				// only tasks in state 0 count towards the total size
				if (0 == itemTask.state) {
					totalSizes += itemTask.bytesRead;
				}
				codeRecord.append(itemTask);
			}
			jsizeJson.putOpt("transfer", transferSizes);
			jsizeJson.putOpt("total", totalSizes);
			reportTaskJson.putOpt("dl_job_sizes", jsizeJson);

			final JSONObject jtimeJson = new JSONObject();
			// Negative times are clamped to 0. When no local check time was recorded, the transfer
			// cost is 0 rather than the total; e.g. total 5000 ms with check 1000 ms gives
			// transfer 4000 ms.
			long totalCostTime = groupTask.timeConsumed;
			totalCostTime = Math.max(0, totalCostTime);
			int checkCostTime = localCheckTime;
			checkCostTime = Math.max(0, checkCostTime);
			long downloadTime = 0L == checkCostTime ? 0L : (totalCostTime - checkCostTime);
			jtimeJson.putOpt("total", Math.max(0, totalCostTime));
			jtimeJson.putOpt("transfer", Math.max(0, downloadTime));
			reportTaskJson.putOpt("dl_job_cost", jtimeJson);

			final JSONObject jspeedJson = new JSONObject();
			// Speeds are bytes per second from milliseconds, e.g. 2,000,000 bytes over 4000 ms
			// gives 500000. A zero time gives 0 and avoids dividing by zero.
			final long downloadSpeed = 0 >= downloadTime ? 0 : (1000L * transferSizes / downloadTime);
			final long totalSpeed = 0 >= totalCostTime ? 0 : (1000L * totalSizes / totalCostTime);
			jspeedJson.putOpt("transfer", Math.max(0, downloadSpeed));
			jspeedJson.putOpt("total", Math.max(0, totalSpeed));
			reportTaskJson.putOpt("dl_job_speed", jspeedJson);

			// Completion rate is the share of successful files among dl_files, e.g. 10 finished
			// with 2 failed out of 10 gives 0.8. With dl_files at 0 the rate is 0.
			reportTaskJson.put("complete_rate", 0 == dl_files ? 0 : Utilities.get2(((float)(groupTask.finishCnt.get()-groupTask.failCnt.get())/dl_files)));

			// Adds the return-code and HTTP-code counts and file lists last, after all items have
			// been appended.
			codeRecord.appendResult(reportTaskJson);
		} catch (Exception e) {
			LogUtil.e(TAG, "getEndJsonObj exception: " + e);
		}
		return reportTaskJson;
	}

	public String getStartJson() {
		return getStartJsonObj().toString();
	}

	/**
	 * Each call recomputes everything from current task state; after the first call status is no
	 * longer -1.
	 */
	public String getEndJson() {
		return getEndJsonObj().toString();
	}

}
