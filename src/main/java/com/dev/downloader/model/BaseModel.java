/*
 * Turns one download request's JSON into a parameter holder. newInstance reads every key with a
 * fallback and derives dependent defaults: the thread count comes from GlobalOptions.mode, and the
 * grouped-callback settings come from mergemode. It also flags an unusable type and drops a
 * non-HTTPS configurl. The type predicates classify the request for later code. fetchConfig
 * attaches a per-project ConfigModel, reusing the one cached under projectid unless none exists or
 * needrefresh is set. All parameters are public and mutable, so later code can still overwrite
 * what newInstance parsed.
 */
package com.dev.downloader.model;

import android.net.Uri;
import android.text.TextUtils;

import com.dev.downloader.constant.DownloadType;
import com.dev.downloader.constant.ThreadMode;
import com.dev.downloader.utils.CpuCoreUtil;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Utilities;

import java.util.Locale;

import org.json.JSONObject;

public class BaseModel {

    private static final String TAG = "BaseModel";

    /**
     * The dlt fields are filled only from the optional "downlist" object in newInstance; when that
     * object is absent they keep these initial values.
     */
    public String dltFilelist = null;
    public long dltSize = 0;
    public int dltCount = 0;
    public int dltOffset = 0;
    public boolean dltValid = true;

    /**
     * Set at the end of newInstance: true when type is empty or DownloadTypeUtil rejects it as a
     * base type.
     */
    public boolean invalidInitType = false;
    public int netlimit = 0;

    /**
     * Null until fetchConfig runs and DownloadTypeUtil.shouldDoConfig accepts this model.
     */
    public ConfigModel config = null;

    //-----公参------
    public String projectid;
    public boolean wifionly;
    public boolean logopen;
    /**
     * Read with -1 when absent, so isOversea, which needs a positive value, is false both for a
     * missing key and for 0.
     */
    public short oversea;
    public int networkTimeout;
    public int connectTimeout;
    public int readTimeout;
    public int dnsTimeout;
    public Uri rooturi;
    public String rootpath;
    public String chf;
    /**
     * Never below 1 after newInstance, because of the clamp applied there.
     */
    public short retry;
    public short failover; // 0:关闭，1:开启
    public short priority;
    public int callbackInterval;

    //-----个参------
    public String downloadid;
    public short threadnum;
    public boolean notusecdn;
    public boolean isrenew;
    /**
     * Protected with a getter, unlike the other parameters; the is...Type predicates compare it
     * case-insensitively against DownloadType values.
     */
    protected String type;
    public String configurl;
    /**
     * -1 when the request omits available_space_left.
     */
    public long availableSpaceLeft;

    //-----内存文件夹------
    public boolean rammode;
    public int ramlimit;

    //-----内核环境------
    public String env;
    public boolean needrefresh;

    //-----merge合并------
    public boolean mergemode;
    public int mergespace;
    public int mergemax;
    /**
     * newInstance caps this at 100 but sets no lower bound.
     */
    public int mergefile;

    /**
     * When either callbackFinishInterval or callbackFinishCount is positive, useGroupCallback
     * reports true; both default to positive values only when mergemode is on.
     */
    public boolean callbackFinishFilter;
    public int callbackFinishInterval;
    public int callbackFinishCount;

    /**
     * Private so that newInstance is the only way to build a model.
     */
    private BaseModel() {
    }

    public static BaseModel newInstance(JSONObject json) {
        BaseModel model = new BaseModel();
        model.projectid = json.optString("projectid");
        // Boolean flags are read as strings and compared to "true" ignoring case, so a JSON true
        // or "TRUE" counts, while "1" or "yes" do not.
        model.wifionly = json.optString("wifionly").equalsIgnoreCase("true");
        model.logopen = json.optString("logopen").equalsIgnoreCase("true");
        model.oversea = (short) json.optInt("oversea", -1);
        model.downloadid = json.optString("downloadid");
        // The fallback from getGlobalThreadNum is computed on every call, even when threadnum is
        // present in the JSON.
        model.threadnum = (short) json.optInt("threadnum", getGlobalThreadNum());
        model.notusecdn = json.optString("notusecdn").equalsIgnoreCase("true");
        model.isrenew = json.optString("isrenew").equalsIgnoreCase("true");
        model.type = json.optString("type");
        model.configurl = json.optString("configurl");
        // Lower-cased with Locale.US, so "MD5" becomes "md5" whatever the device locale is.
        model.chf = json.optString("chf", "md5").toLowerCase(Locale.US);
        model.networkTimeout = json.optInt("network_timeout", 30000);
        model.connectTimeout = json.optInt("connect_timeout", 30000);
        model.readTimeout = json.optInt("read_timeout", 30000);
        model.dnsTimeout = json.optInt("dns_timeout", 5000);
        model.priority = (short) json.optInt("priority", getDefaultPriority());
        model.rootpath = json.optString("rootpath");
        String rooturl = json.optString("rooturl");
        if (!TextUtils.isEmpty(rooturl)) {
            model.rooturi = Uri.parse(rooturl);
        }
        model.callbackInterval = json.optInt("callback_interval", 500);
        // The parsed value is cast to short and then floored at 1: retry 0 or -3 becomes 1, and a
        // missing key gives 2.
        model.retry = (short) Math.max(1, (short) json.optInt("retry", 2));
        model.failover = (short) json.optInt("failover", 1);
        model.rammode = json.optString("rammode").equalsIgnoreCase("true");
        model.ramlimit = json.optInt("ramlimit", 33554432);
        model.env = json.optString("env");
        model.needrefresh = json.optString("needrefresh").equalsIgnoreCase("true");
        model.mergemode = json.optString("mergemode").equalsIgnoreCase("true");
        model.mergespace = json.optInt("mergespace", 0);
        model.mergemax = json.optInt("mergemax", 512000);
        model.mergefile = Math.min(json.optInt("mergefile", 0), 100);//限制文件数100
        model.callbackFinishFilter = json.optString("callback_finish_filter").equalsIgnoreCase("true");
        // Depends on mergemode, which must already be read above: with mergemode true and neither
        // key given, the interval becomes 1000 and the count 20, so useGroupCallback is true.
        model.callbackFinishInterval = json.optInt("callback_finish_interval", model.mergemode ? 1000 : 0);
        model.callbackFinishCount = json.optInt("callback_finish_count", model.mergemode ? 20 : 0);

        JSONObject downlist = json.optJSONObject("downlist");
        if (downlist != null) {
            model.dltFilelist = downlist.optString("filelist");
            model.dltSize = downlist.optLong("size");
            model.dltCount = downlist.optInt("count");
            model.dltOffset = downlist.optInt("offset");
        }
        model.availableSpaceLeft = json.optLong("available_space_left", -1);
        // Runs after type is read; an empty or unrecognised type sets the flag but does not stop
        // construction.
        model.invalidInitType = TextUtils.isEmpty(model.type) || !DownloadTypeUtil.isValidBaseType(model.type);
        // A configurl that is not HTTPS is logged and replaced by null; an empty configurl stays
        // the empty string because the check skips it.
        checkUrl(model);
        return model;
    }

    /**
     * Maps GlobalOptions.mode to a ThreadMode (Low to Low, High to Good, Extreme to Performance,
     * anything else to Balance) and lets CpuCoreUtil turn that mode into a count.
     */
    private static int getGlobalThreadNum() {
        switch (GlobalOptions.mode) {
            case Low:
                return CpuCoreUtil.getThreadNum(ThreadMode.Low);
            case High:
                return CpuCoreUtil.getThreadNum(ThreadMode.Good);
            case Extreme:
                return CpuCoreUtil.getThreadNum(ThreadMode.Performance);
            default:
                return CpuCoreUtil.getThreadNum(ThreadMode.Balance);
        }
    }

    private static void checkUrl(BaseModel model) {
        if (!TextUtils.isEmpty(model.configurl) && !Utilities.isHttpsUrl(model.configurl)) {
            LogUtil.e(TAG, "invalid configurl: " + model.configurl);
            model.configurl = null;
        }
    }

    /**
     * Returns the config field. When shouldDoConfig is false nothing is looked up, so the result
     * stays null unless it was set earlier. Otherwise the instance cached under projectid is
     * reused. ConfigModel.createAndFetch builds a new one if nothing is cached or needrefresh is
     * true.
     */
    public ConfigModel fetchConfig() {
        if (DownloadTypeUtil.shouldDoConfig(this)) {
            config = ConfigModel.getInstance(this.projectid);
            if (config == null || needrefresh) {
                config = ConfigModel.createAndFetch(this);
            } else {
                LogUtil.i(TAG, config.useDefault ? "user default config" : "user local config");
            }
        }
        return config;
    }

    /**
     * True for an explicit Other type, for any request with notusecdn set, or when projectid is
     * empty, whatever the type is.
     */
    public boolean isOtherType() {
        return (!TextUtils.isEmpty(type) && DownloadType.Other.value.equalsIgnoreCase(type)) ||
                notusecdn ||
                TextUtils.isEmpty(projectid);
    }

    public boolean isListType() {
        return !TextUtils.isEmpty(type) &&
                (DownloadType.Update.value.equalsIgnoreCase(type) || DownloadType.List.value.equalsIgnoreCase(type));
    }

    /**
     * Matches Gdl, Gph, Gsf and Patch ignoring case; an empty type is never a patch type.
     */
    public boolean isPatchType() {
        return !TextUtils.isEmpty(type) &&
                (DownloadType.Gdl.value.equalsIgnoreCase(type) ||
                        DownloadType.Gph.value.equalsIgnoreCase(type) ||
                        DownloadType.Gsf.value.equalsIgnoreCase(type) ||
                        DownloadType.Patch.value.equalsIgnoreCase(type));
    }

    public boolean isOversea() {
        return oversea > 0;
    }

    public boolean useGroupCallback() {
        return callbackFinishCount > 0 || callbackFinishInterval > 0;
    }

    public String getType() {
        return type;
    }

    public void print() {
        LogUtil.i(TAG,
                "Params projectid=" + projectid + ", wifionly=" + wifionly +
                        ", logopen=" + logopen + ", oversea=" + oversea + ", downloadid=" + downloadid +
                        ", threadnum=" + threadnum + ", isrenew=" + isrenew + ", type=" + type +
                        ", configurl=" + configurl + ", chf=" + chf + ", networkTimeout=" + networkTimeout +
                        ", connectTimeout=" + connectTimeout + ", readTimeout=" + readTimeout +
                        ", dnsTimeout=" + dnsTimeout + ", priority=" + priority + ", rootpath=" + rootpath +
                        ", rooturi=" + rooturi + ", callbackInterval=" + callbackInterval + ", retry=" + retry +
                        ", failover=" + failover + ", rammode=" + rammode + ", ramlimit=" + ramlimit + ", env=" + env +
                        ", needrefresh=" + needrefresh + ", callbackFinishFilter=" + callbackFinishFilter +
                        ", callbackFinishInterval=" + callbackFinishInterval + ", callbackFinishCount=" + callbackFinishCount +
                        ", mergemode=" + mergemode + ", mergespace=" + mergespace + ", mergemax=" + mergemax +
                        ", mergefile=" + mergefile + ", dltFilelist=" + dltFilelist + ", dltSize=" + dltSize +
                        ", dltCount=" + dltCount + ", dltOffset=" + dltOffset
        );
    }

    /**
     * Package-private; supplies the priority used when the request has no priority key.
     */
    static short getDefaultPriority() {
        return 5;
    }
}
