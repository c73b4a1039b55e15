/*
 * Sends a single job-type finish callback for an ErrorState without needing a task, with
 * placeholder -1 counts and finished set to false. Entries from an optional job object override
 * these defaults, and an orbitid is generated from a new session when none is supplied.
 */
package com.dev.downloader.adapter;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.OrbitId;
import com.dev.downloader.model.SessionId;

import java.util.Iterator;

import org.json.JSONObject;

public class CancelCallbackAdapter {

	public static void callbackState(DownloadJobCallback callback, ErrorState errorState){
		callbackState(null, callback, errorState);
	}

	public static void callbackState(JSONObject job, DownloadJobCallback callback, ErrorState errorState){
		// A missing callback or state sends nothing.
		if (callback == null || errorState == null) {return;}
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.putOpt("code", (int)errorState.code);
			jsonObject.putOpt("size", -1L);
			jsonObject.putOpt("count", -1);
			jsonObject.putOpt("failed", -1);
			jsonObject.putOpt("filename", errorState.fn);
			jsonObject.putOpt("filepath", errorState.fn);
			jsonObject.putOpt("finished", false);
			jsonObject.putOpt("type", "job");
			jsonObject.putOpt("error", errorState.desc);
			if (job != null) {
				// Job entries are copied last, so they can replace defaults such as code or error.
				for (Iterator<String> it = job.keys(); it.hasNext();) {
					String k = it.next();
					jsonObject.putOpt(k, job.opt(k));
				}
			}
			// Ensures every callback carries an orbitid even when the caller supplied none.
			if (!jsonObject.has("orbitid")) {
				jsonObject.putOpt("orbitid", OrbitId.newInstance(SessionId.newInstance()).value());
			}

			callback.onFinish(jsonObject);
		} catch (Exception e) {e.printStackTrace();}
	}
}
