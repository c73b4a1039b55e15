package com.dev.downloader.model;

import android.text.TextUtils;

import com.dev.downloader.hash.HashBytesFactory;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.TimeRecordUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * One file of a job: where it comes from (the bytes [first, last) of targeturl when a range is
 * given, -1 when not), where it goes (filepath, absolute; filepathOrigin as the caller gave it),
 * its size and hash. It is written to filepath + ".tmp" and moved to filepath once verified.
 */
public class DownFile {
    private static final String TAG = "DownFile";
    public final BaseModel base;
    public String targeturl;
    public long first = -1;
    public long last = -1;
    public String filepath;
    public String filepathOrigin;
    public String hash;
    public final MirrorBit mirrorBit = new MirrorBit();
    public String lastHost;
    public String cachedLocalDlHash;
    public String cachedLocalOgHash;
    public long cachedTmpLength;
    private volatile long size;
    private volatile short mirrorIndex = -1;

    private DownFile(BaseModel base) {
        this.base = base;
    }

    /**
     * The job's files: the list under "downfile" (objects with targeturl, first, last, size, hash,
     * filepath), or count lines from offset of the list file downlist.filelist, one file a line with
     * those six fields separated by tabs. Never null.
     */
    public static List<DownFile> newInstances(BaseModel base, JSONObject job) {
        List<DownFile> list = new ArrayList<>();
        JSONArray files = job.optJSONArray("downfile");
        if (files != null) {
            for (int i = 0; i < files.length(); i++) {
                JSONObject f = files.optJSONObject(i);
                if (f != null) {
                    list.add(newInstance(base, new String[]{f.optString("targeturl"), f.optString("first", "-1"),
                            f.optString("last", "-1"), f.optString("size", "0"), f.optString("hash"), f.optString("filepath")}));
                }
            }
        } else if (!TextUtils.isEmpty(base.dltFilelist)) {
            try {
                List<String> lines = Files.readAllLines(new File(base.dltFilelist).toPath(), StandardCharsets.UTF_8);
                // The window [dltOffset, dltOffset + dltCount) must lie inside the file; for
                // example, 10 lines with offset 8 and count 3 fail because 11 > 10. A bad window
                // marks the job invalid and gives an empty list.
                if (base.dltOffset < 0 || base.dltCount <= 0 || base.dltOffset + base.dltCount > lines.size()) {
                    base.dltValid = false;
                    return list;
                }
                for (String line : lines.subList(base.dltOffset, base.dltOffset + base.dltCount)) {
                    // The limit -1 keeps trailing empty fields, so a line ending in tabs still
                    // yields its empty hash or path; fewer fields read as "".
                    list.add(newInstance(base, line.split("\t", -1)));
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "list file " + base.dltFilelist + ": " + e);
                base.dltValid = false;
                // A read or parse error gives no partial list: the job gets either every file or
                // none.
                list.clear();
            }
        }
        return list;
    }

    /** {url, first, last, size, hash, filepath}; a relative url or path is taken under rooturl or rootpath. */
    public static DownFile newInstance(BaseModel base, String[] fields) {
        DownFile f = new DownFile(base);
        String url = field(fields, 0);
        if (base.rooturi != null && !url.contains("://")) {
            String root = base.rooturi.toString();
            url = root + (root.endsWith("/") || url.startsWith("/") ? "" : "/") + url;
        }
        f.targeturl = url;
        f.first = number(field(fields, 1), -1);
        f.last = number(field(fields, 2), -1);
        f.size = number(field(fields, 3), 0);
        f.hash = field(fields, 4);
        f.filepathOrigin = field(fields, 5);
        // An empty path stays empty, and check() rejects it unless the job is rammode.
        f.filepath = f.filepathOrigin.isEmpty() || new File(f.filepathOrigin).isAbsolute() || TextUtils.isEmpty(base.rootpath)
                ? f.filepathOrigin : new File(base.rootpath, f.filepathOrigin).getPath();
        return f;
    }

    private static String field(String[] fields, int i) {
        // Missing or null fields read as "", and every field is trimmed.
        return fields.length > i && fields[i] != null ? fields[i].trim() : "";
    }

    /**
     * Empty or non-numeric text gives the default, so first and last become -1 and size becomes 0.
     */
    private static long number(String text, long def) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The expected size: as given, else the range's length; 0 while unknown. */
    public long size() {
        // For example, no size with first 100 and last 300 gives 200.
        if (size > 0) {
            return size;
        }
        return isFirstLastType() ? last - first : 0;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public File tmpFile() {
        return new File(filepath + ".tmp");
    }

    public long tmpFileLength() {
        // A rammode job always reports 0 here, whatever is on disk.
        return base.rammode || TextUtils.isEmpty(filepath) ? 0 : tmpFile().length();
    }

    public long fmFileLength() {
        return TextUtils.isEmpty(filepath) ? 0 : new File(filepath).length();
    }

    public void tryDeleteTmp() {
        if (!TextUtils.isEmpty(filepath)) {
            tmpFile().delete();
        }
    }

    public short getMirrorIndex() {
        return mirrorIndex;
    }

    public void setMirrorIndex(short index) {
        // This also marks the mirror as tried; an index of -1 is stored but not marked.
        mirrorIndex = index;
        mirrorBit.set(index);
    }

    public boolean isPatchType() {
        return base.isPatchType();
    }

    public boolean isListType() {
        return base.isListType();
    }

    public boolean isRenew() {
        return base.isrenew;
    }

    public boolean isFirstLastType() {
        // last is exclusive and a range needs at least one byte, so first 5 with last 5 is no
        // range.
        return first >= 0 && last > first;
    }

    /** The job's hash (base.chf) of a file's bytes. */
    public String hashOf(byte[] bytes) {
        return HashBytesFactory.createImpl(base.chf).getResult(bytes);
    }

    /** The final file is there with the expected size, and hash when one is given. */
    public boolean dlFinished() {
        // Renew, list and rammode jobs never count as finished, so their files are always fetched
        // again.
        if (base.isrenew || isListType() || base.rammode || TextUtils.isEmpty(filepath)) {
            return false;
        }
        File file = new File(filepath);
        long expected = size();
        if (!file.isFile() || (expected > 0 && file.length() != expected)) {
            return false;
        }
        if (!TextUtils.isEmpty(hash)) {
            try {
                // The whole file is read into memory to hash it. The result is kept for later use.
                cachedLocalOgHash = hashOf(Files.readAllBytes(file.toPath()));
            } catch (Exception e) {
                return false;
            }
            return hash.equalsIgnoreCase(cachedLocalOgHash);
        }
        // Without a hash, an unknown size (0) never counts as finished, even when the file exists.
        return expected > 0;
    }

    /** "" when the file can be downloaded, else why not. */
    public String check() {
        if (TextUtils.isEmpty(targeturl) || !(targeturl.startsWith("http://") || targeturl.startsWith("https://"))) {
            return "invalid [targeturl] in downfile: " + targeturl;
        }
        if (!base.rammode && TextUtils.isEmpty(filepath)) {
            return "invalid [filepath] in downfile: " + targeturl;
        }
        // first and last are either both negative, or both set with first < last.
        if ((first >= 0 || last >= 0) && !isFirstLastType()) {
            return "invalid [first] or [last] in downfile: " + targeturl;
        }
        return "";
    }

    public String simpleHash() {
        // The key of a file is its source, range and destination. Its size and hash are not part
        // of it.
        return targeturl + "|" + first + "|" + last + "|" + filepath;
    }

    public int simpleHashCode() {
        return simpleHash().hashCode();
    }

    /** n parts of the file (or of its range) of fileSize bytes, each with its own part file and range. */
    public DownFile[] split(int n, long fileSize) {
        long start = first >= 0 ? first : 0;
        // The chunk is rounded up so n chunks cover the file. For example, 10 bytes in 3 parts
        // gives a chunk of 4 and the parts [0,4), [4,8) and [8,10). The min clamps trailing parts,
        // so 2 bytes in 3 parts ends with the empty part [2,2). Every range is shifted by first.
        long chunk = (fileSize + n - 1) / n;
        DownFile[] parts = new DownFile[n];
        for (int i = 0; i < n; i++) {
            DownFile part = new DownFile(base);
            part.targeturl = targeturl;
            part.first = start + Math.min(fileSize, i * chunk);
            part.last = start + Math.min(fileSize, (i + 1) * chunk);
            part.size = part.last - part.first;
            // A part has no hash of its own, so it is checked by size only.
            part.hash = "";
            part.filepath = filepath + ".part" + i;
            part.filepathOrigin = filepathOrigin;
            // Each part starts on the whole file's mirror and marks it as tried in its own
            // MirrorBit.
            part.setMirrorIndex(mirrorIndex);
            parts[i] = part;
        }
        return parts;
    }

    public void onDlStart() {
        TimeRecordUtil.mark(this);
    }

    public void onDlFinish() {
        LogUtil.i(TAG, "finished " + this);
    }

    public void onDlError() {
        LogUtil.w(TAG, "failed " + this);
    }

    @Override
    public String toString() {
        return "DownFile{" + targeturl + " [" + first + "," + last + ") size=" + size() + " -> " + filepath
                + " mirror=" + mirrorIndex + "}";
    }
}
