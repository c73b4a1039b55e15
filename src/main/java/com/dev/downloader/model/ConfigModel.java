/*
 * Holds one project's downloaded configuration and the mirror-selection logic built on it. copy
 * parses a JSON config into optional sections, sorts each mirror list by descending score and then
 * strips schemes from the addresses. append stores the instance in a static map keyed by
 * projectid, which getInstance and getAll read. createAndFetch builds an instance and hands it to
 * a ConfigTask with the request parameters. Mirror lookups pick a list by whether the URL contains
 * ".gph.", ".gdl.", ".gsf." or ".update.", checked in that order, and share that list's items and
 * valid counter.
 */
package com.dev.downloader.model;

import android.text.TextUtils;

import com.dev.downloader.task.ConfigTask;
import com.dev.downloader.utils.LogUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigModel {

    /**
     * Four mirror lists, one per URL marker, each sorted by copy with the highest score first;
     * each ...ValidCnt starts at its list's length, and fail lowers it once per cleared item.
     */
    public static final class Mirror {

        /**
         * One mirror, parsed from a two-element JSON array [address, score]; fail marks it dead by
         * setting address to null and score to 0.
         */
        public static final class Item {
            public String address;
            public int score;
        }

        public Item[] gph;
        public Item[] gdl;
        public Item[] gsf;
        public Item[] update;
        public short gphValidCnt = 0;
        public short gdlValidCnt = 0;
        public short gsfValidCnt = 0;
        public short updateValidCnt = 0;
    }

    public static final class Removable {
        public boolean enable;
        public float SlowCDNPercent;
        public int SlowCDNSpeed;
        public int SlowCDNTime;
    }

    public static final class FileSplit {
        public long threshold;
    }

    public static final class Resolve {
        public String[] update;
        public String[] httpdns;
    }

    public static final class Report {
        public boolean enable;
        public String url;
    }

    public static final class MultiRange {
        public boolean enable;
    }

    public String projectid;
    public short oversea;
    public String etag;
    public String md5;
    /**
     * In this document only BaseModel.fetchConfig reads it, to choose its log message; this class
     * never sets it.
     */
    public boolean useDefault = false;
    public boolean didStateCallback = false;

    public Mirror mirror;
    public Removable removable;
    public FileSplit fileSplit;
    public Resolve resolve;
    public Report report;
    public MultiRange multiRange;

    /**
     * Created lazily by append; until then getInstance and getAll return null. There is one entry
     * per projectid, so a later append for the same id replaces the earlier one.
     */
    private static HashMap<String, ConfigModel> configs;

    /**
     * Private, so instances come only from createAndFetch.
     */
    private ConfigModel(String projectId) {
        this.projectid = projectId;
    }

    /**
     * Each section is replaced only when it is present in data; an absent section leaves its field
     * as it was, so a second copy merges into the first rather than resetting it.
     */
    public void copy(JSONObject data) {
        JSONObject fileSplit = data.optJSONObject("FileSplit");
        if (fileSplit != null){
            this.fileSplit = new FileSplit();
            this.fileSplit.threshold = fileSplit.optLong("threshold");
        }

        // Sorts by descending score, so scores 3, 10, 7 become 10, 7, 3. Index 0 is then the best
        // mirror, and changeIndex's scan from 0 finds the best usable one.
        Comparator<Mirror.Item> mcomparator = new Comparator<Mirror.Item>() {
            // higher score first
            public int compare(Mirror.Item o1, Mirror.Item o2) {
                return o2.score - o1.score;
            }
        };
        JSONObject mirror = data.optJSONObject("Mirror");
        if (mirror != null) {
            this.mirror = new Mirror();
            JSONArray gph = mirror.optJSONArray("gph");
            if (gph != null) {
                this.mirror.gph = new Mirror.Item[gph.length()];
                for (int i = 0; i != gph.length(); ++i) {
                    // An element that is not itself an array leaves that slot of the array null.
                    JSONArray item = gph.optJSONArray(i);
                    if (item != null) {
                        this.mirror.gph[i] = new Mirror.Item();
                        this.mirror.gph[i].address = item.optString(0);
                        this.mirror.gph[i].score = item.optInt(1);
                    }
                }
                // An empty JSON array leaves the counter at 0, so mirrorLeft reports no mirror for
                // that list.
                if (this.mirror.gph.length > 0) {
                    this.mirror.gphValidCnt = (short)this.mirror.gph.length;
                    Arrays.sort(this.mirror.gph, mcomparator);
                }
            }
            JSONArray gdl = mirror.optJSONArray("gdl");
            if (gdl != null) {
                this.mirror.gdl = new Mirror.Item[gdl.length()];
                for (int i = 0; i != gdl.length(); ++i) {
                    JSONArray item = gdl.optJSONArray(i);
                    if (item != null) {
                        this.mirror.gdl[i] = new Mirror.Item();
                        this.mirror.gdl[i].address = item.optString(0);
                        this.mirror.gdl[i].score = item.optInt(1);
                    }
                }
                if (this.mirror.gdl.length > 0) {
                    this.mirror.gdlValidCnt = (short)this.mirror.gdl.length;
                    Arrays.sort(this.mirror.gdl, mcomparator);
                }
            }
            JSONArray gsf = mirror.optJSONArray("gsf");
            if (gsf != null) {
                this.mirror.gsf = new Mirror.Item[gsf.length()];
                for (int i = 0; i != gsf.length(); ++i) {
                    JSONArray item = gsf.optJSONArray(i);
                    if (item != null) {
                        this.mirror.gsf[i] = new Mirror.Item();
                        this.mirror.gsf[i].address = item.optString(0);
                        this.mirror.gsf[i].score = item.optInt(1);
                    }
                }
                if (this.mirror.gsf.length > 0) {
                    this.mirror.gsfValidCnt = (short)this.mirror.gsf.length;
                    Arrays.sort(this.mirror.gsf, mcomparator);
                }
            }
            JSONArray update = mirror.optJSONArray("update");
            if (update != null) {
                this.mirror.update = new Mirror.Item[update.length()];
                for (int i = 0; i != update.length(); ++i) {
                    JSONArray item = update.optJSONArray(i);
                    if (item != null) {
                        this.mirror.update[i] = new Mirror.Item();
                        this.mirror.update[i].address = item.optString(0);
                        this.mirror.update[i].score = item.optInt(1);
                    }
                }
                if (this.mirror.update.length > 0) {
                    this.mirror.updateValidCnt = (short)this.mirror.update.length;
                    Arrays.sort(this.mirror.update, mcomparator);
                }
            }
        }

        JSONObject removable = data.optJSONObject("Removable");
        if (removable != null) {
            this.removable = new Removable();
            // A missing key falls back to false, NaN or 0 respectively.
            this.removable.enable = removable.optBoolean("enable");
            this.removable.SlowCDNPercent = (float)removable.optDouble("SlowCDNPercent");
            this.removable.SlowCDNSpeed = removable.optInt("SlowCDNSpeed");
            this.removable.SlowCDNTime = removable.optInt("SlowCDNTime");
        }

        JSONObject resolve = data.optJSONObject("Resolve");
        if (resolve != null) {
            this.resolve = new Resolve();
            JSONArray update = resolve.optJSONArray("update");
            if (update != null) {
                this.resolve.update = new String[update.length()];
                for (int i = 0; i != update.length(); ++i) {
                    this.resolve.update[i] = update.optString(i);
                }
            }
            JSONArray httpdns = resolve.optJSONArray("httpdns");
            if (httpdns != null) {
                this.resolve.httpdns = new String[httpdns.length()];
                for (int i = 0; i != httpdns.length(); ++i) {
                    this.resolve.httpdns[i] = httpdns.optString(i);
                }
                // The parsed httpdns list is passed on with this instance's oversea value, which
                // copy itself never sets.
                HttpDnsServiceModel.update(this.oversea, this.resolve.httpdns);
            }
        }

        JSONObject report = data.optJSONObject("Report");
        if (report != null) {
            this.report = new Report();
            // Unlike MultiRange, reporting defaults to enabled when the enable key is absent.
            this.report.enable = report.optBoolean("enable", true);
            this.report.url = report.optString("url");
        }

        JSONObject mrang = data.optJSONObject("MultiRange");
        if (mrang != null) {
            this.multiRange = new MultiRange();
            this.multiRange.enable = mrang.optBoolean("enable");
        }

        // Runs after the sorting, so stripping schemes cannot change the order.
        this.construct();
    }

    // strips the scheme from every mirror address
    private void construct(){
        if (mirror != null){
            if (mirror.gdl != null){
                for (Mirror.Item item : mirror.gdl){
                    if (!TextUtils.isEmpty(item.address)){
                        item.address = item.address.replace("https://", "").replace("http://", "");
                    }
                }
            }
            if (mirror.gph != null){
                for (Mirror.Item item : mirror.gph){
                    if (!TextUtils.isEmpty(item.address)){
                        item.address = item.address.replace("https://", "").replace("http://", "");
                    }
                }
            }
            if (mirror.gsf != null){
                for (Mirror.Item item : mirror.gsf){
                    if (!TextUtils.isEmpty(item.address)){
                        item.address = item.address.replace("https://", "").replace("http://", "");
                    }
                }
            }
            if (mirror.update != null){
                for (Mirror.Item item : mirror.update){
                    if (!TextUtils.isEmpty(item.address)){
                        item.address = item.address.replace("https://", "").replace("http://", "");
                    }
                }
            }
        }
    }

    /**
     * Returns null when nothing has been appended yet, when projectId is empty, or when no config
     * is stored for that id.
     */
    public static ConfigModel getInstance(String projectId) {
        return configs == null || TextUtils.isEmpty(projectId) ? null : configs.get(projectId);
    }

    /**
     * A live view of the map's values, or null before the first append.
     */
    public static Collection<ConfigModel> getAll() {
        return configs == null ? null : configs.values();
    }

    /**
     * Registration is separate from construction, and neither createAndFetch overload calls this.
     */
    public void append() {
        if (configs == null) {
            configs = new HashMap<>();
        }
        configs.put(projectid, this);
    }

    /**
     * Clears the mirror at index in the list chosen by url. A second call for the same index finds
     * address null and leaves the counter alone. With three gdl mirrors, fail("a.gdl.b", 2)
     * empties gdl[2] and lowers gdlValidCnt from 3 to 2. If a marker's list is missing or the
     * index is out of its range, the next marker is tried. An unmatched url does nothing.
     */
    public void fail(String url, int index) {
        if (TextUtils.isEmpty(url) || mirror == null) {
            return;
        }
        if (url.contains(".gph.") && mirror.gph != null && index >= 0 && index < mirror.gph.length) {
            if (mirror.gph[index].address != null) {
                mirror.gph[index].address = null;
                mirror.gph[index].score = 0;
                mirror.gphValidCnt -= 1;
            }
        } else if (url.contains(".gdl.") && mirror.gdl != null && index >= 0 && index < mirror.gdl.length) {
            if (mirror.gdl[index].address != null) {
                mirror.gdl[index].address = null;
                mirror.gdl[index].score = 0;
                mirror.gdlValidCnt -= 1;
            }
        } else if (url.contains(".gsf.") && mirror.gsf != null && index >= 0 && index < mirror.gsf.length) {
            if (mirror.gsf[index].address != null) {
                mirror.gsf[index].address = null;
                mirror.gsf[index].score = 0;
                mirror.gsfValidCnt -= 1;
            }
        } else if (url.contains(".update.") && mirror.update != null && index >= 0 && index < mirror.update.length) {
            if (mirror.update[index].address != null) {
                mirror.update[index].address = null;
                mirror.update[index].score = 0;
                mirror.updateValidCnt -= 1;
            }
        }
    }

    public boolean hasMirrorLeft(String url) {
        return mirrorLeft(url) > 0;
    }

    /**
     * Returns the valid counter of the list chosen by url, or 0 for an empty url, no Mirror
     * section, no matching marker or a missing list.
     */
    public int mirrorLeft(String url) {
        if (TextUtils.isEmpty(url) || mirror == null) {
            return 0;
        }
        if (url.contains(".gph.") && mirror.gph != null) {
            return mirror.gphValidCnt;
        } else if (url.contains(".gdl.") && mirror.gdl != null) {
            return mirror.gdlValidCnt;
        } else if (url.contains(".gsf.") && mirror.gsf != null) {
            return mirror.gsfValidCnt;
        } else if (url.contains(".update.") && mirror.update != null) {
            return mirror.updateValidCnt;
        }
        return 0;
    }

    /**
     * The ConfigTask receives both this new instance and the request; the instance is returned
     * once start returns.
     */
    public static ConfigModel createAndFetch(BaseModel bmodel) {
        ConfigModel config = new ConfigModel(bmodel.projectid);
        config.fetch(bmodel);
        return config;
    }

    /**
     * Reads the same keys as BaseModel, with oversea again defaulting to -1. Any exception is
     * logged. If the constructor threw, the result is null; if fetch threw, the instance already
     * built is still returned.
     */
    public static ConfigModel createAndFetch(JSONObject json) {
        ConfigModel config = null;
        try {
            String projectId = json.optString("projectid");
            short oversea = (short) json.optInt("oversea", -1);
            String configurl = json.optString("configurl");
            String env = json.optString("env");
            config = new ConfigModel(projectId);
            config.fetch(projectId, oversea, configurl, env);
        } catch (Exception e) {
            LogUtil.e("ConfigModel", "createAndFetch error: " + e);
        }
        return config;
    }

    private void fetch(BaseModel model) {
        new ConfigTask(this, model).start();
    }

    private void fetch(String projectid, short oversea, String configurl, String env) {
        new ConfigTask(this, projectid, oversea, configurl, env).start();
    }

    /**
     * Returns -1 when url matches no list or when index lies outside the matched list; otherwise
     * the private pickIndex decides, with that list's valid counter as length.
     */
    public short pickIndex(String url, short index, MirrorBit dict) {
        if (TextUtils.isEmpty(url) || mirror == null) {
            return -1;
        }
        if (url.contains(".gph.") && mirror.gph != null && index >= 0 && index < mirror.gph.length) {
            return pickIndex(mirror.gph, index, mirror.gphValidCnt, dict);
        } else if (url.contains(".gdl.") && mirror.gdl != null && index >= 0 && index < mirror.gdl.length) {
            return pickIndex(mirror.gdl, index, mirror.gdlValidCnt, dict);
        } else if (url.contains(".gsf.") && mirror.gsf != null && index >= 0 && index < mirror.gsf.length) {
            return pickIndex(mirror.gsf, index, mirror.gsfValidCnt, dict);
        } else if (url.contains(".update.") && mirror.update != null && index >= 0 && index < mirror.update.length) {
            return pickIndex(mirror.update, index, mirror.updateValidCnt, dict);
        }
        return -1;
    }

    /**
     * Unlike pickIndex, there is no range check on index here; the private changeIndex only
     * rejects negative values.
     */
    public short changeIndex(String url, int index, MirrorBit dict) {
        if (TextUtils.isEmpty(url) || mirror == null) {
            return -1;
        }
        if (url.contains(".gph.") && mirror.gph != null) {
            return changeIndex(mirror.gph, index, mirror.gphValidCnt, dict);
        } else if (url.contains(".gdl.") && mirror.gdl != null) {
            return changeIndex(mirror.gdl, index, mirror.gdlValidCnt, dict);
        } else if (url.contains(".gsf.") && mirror.gsf != null) {
            return changeIndex(mirror.gsf, index, mirror.gsfValidCnt, dict);
        } else if (url.contains(".update.") && mirror.update != null) {
            return changeIndex(mirror.update, index, mirror.updateValidCnt, dict);
        }
        return -1;
    }

    /**
     * Returns the stored address, already without scheme; that is null for a mirror cleared by
     * fail. It is also null when url matches no list or index is out of range.
     */
    public String pickHost(String url, int index) {
        if (TextUtils.isEmpty(url) || mirror == null) {
            return null;
        }
        if (url.contains(".gph.") && mirror.gph != null && index >= 0 && index < mirror.gph.length) {
            return mirror.gph[index].address;
        } else if (url.contains(".gdl.") && mirror.gdl != null && index >= 0 && index < mirror.gdl.length) {
            return mirror.gdl[index].address;
        } else if (url.contains(".gsf.") && mirror.gsf != null && index >= 0 && index < mirror.gsf.length) {
            return mirror.gsf[index].address;
        } else if (url.contains(".update.") && mirror.update != null && index >= 0 && index < mirror.update.length) {
            return mirror.update[index].address;
        }
        return null;
    }

    /**
     * length is the list's valid counter, so once fail has cleared every mirror this returns -1
     * without looking at items. dict is ignored while the requested item is usable. Example: gph
     * sorted to [A:10, B:5]; index 0 returns 0 while A is usable. After fail clears A, the result
     * is 1 unless dict marks 1.
     */
    private static short pickIndex(Mirror.Item[] items, short index, int length, MirrorBit dict) {
        if (items == null) {
            LogUtil.e("Mirror", "invalid mirror item");
            return -1;
        }
        if (length <= 0) {
            return -1;
        }
        if (index >= items.length || index < 0) {
            return -1;
        }
        return !(TextUtils.isEmpty(items[index].address) || items[index].score <= 0) ? index :
                changeIndex(items, index, length, dict);
    }

    // first usable item not yet marked in dict
    private static short changeIndex(Mirror.Item[] items, int index, int length, MirrorBit dict) {
        if (items == null) {
            LogUtil.e("Mirror", "invalid mirror item");
            return -1;
        }
        if (length <= 0) {
            return -1;
        }
        if (index < 0) {
            return -1;
        }
        short i = 0;
        for (; i < items.length; ++i) {
            if ((dict != null) && dict.get(i)) {
                continue;
            }
            if (TextUtils.isEmpty(items[i].address) || items[i].score <= 0) {
                continue;
            }
            break;
        }
        // i reaches items.length only when every entry was skipped.
        return i >= items.length ? (short) -1 : i;
    }

    /**
     * True when there is no Resolve section, no httpdns array in it, or an empty one.
     */
    public boolean isHttpDnsResolveEmpty(){
        return this.resolve == null || this.resolve.httpdns == null || this.resolve.httpdns.length <= 0;
    }
}
