package com.netease.ntunisdk.external.protocol.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The provider's saved state, in SharedPreferences: the local version of each protocol id, the
 * accepted "id-version" entries of each uid, the launch acceptance, the ETag and modify time of
 * each URL hash, and the class-upload tag.
 */
public class Store {
    /**
     * Prefix of each uid's key. hasUserAcceptProtocol finds all uids by scanning for it.
     */
    private static final String ACCEPTED = "accepted_";
    private final SharedPreferences sp;

    public Store(Context context) {
        sp = context.getSharedPreferences("unisdk_protocol", Context.MODE_PRIVATE);
    }

    public int getLocalVersion(int id) {
        // 0 when no version was saved for this id.
        return sp.getInt("version_" + id, 0);
    }

    public void updateLocalVersion(int id, int version) {
        sp.edit().putInt("version_" + id, version).apply();
    }

    public List<String> getAcceptedProtocolsByUid(String uid) {
        String saved = sp.getString(ACCEPTED + uid, "");
        // Always a new mutable list, so callers may add and remove entries. With nothing saved it
        // is empty, not the [""] that splitting "" would give.
        return TextUtils.isEmpty(saved) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(saved.split(",")));
    }

    public void acceptProtocol(List<String> list, String uid) {
        // One comma-joined string, e.g. ["3-2", "5-1"] is stored as "3-2,5-1". An empty list
        // stores "", which reads back as an empty list.
        sp.edit().putString(ACCEPTED + uid, TextUtils.join(",", list)).apply();
    }

    /** Records "id-version" for the uid, in place of an earlier version of the same id. */
    public void acceptProtocol(ProtocolInfo info, String uid) {
        List<String> list = getAcceptedProtocolsByUid(uid);
        // The trailing "-" keeps id 1 from removing an entry of id 12 such as "12-4".
        list.removeIf(s -> s.startsWith(info.id + "-"));
        list.add(info.id + "-" + info.version);
        acceptProtocol(list, uid);
    }

    /** The version of an "id-version" entry. */
    public int getAcceptedProtocolVersion(String idVersion) {
        try {
            // Parses the text after the first '-', so "3-7" gives 7. With no '-', indexOf gives -1
            // and the whole string is parsed. Null or unparsable input gives 0.
            return Integer.parseInt(idVersion.substring(idVersion.indexOf('-') + 1));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Whether any user of this device accepted a version of this protocol. */
    public boolean hasUserAcceptProtocol(int id) {
        // Reads every stored key, so the cost grows with the number of uids saved.
        for (String key : sp.getAll().keySet()) {
            if (key.startsWith(ACCEPTED)) {
                for (String entry : getAcceptedProtocolsByUid(key.substring(ACCEPTED.length()))) {
                    // The trailing "-" keeps id 1 from matching "12-4".
                    if (entry.startsWith(id + "-")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasAcceptLaunchProtocol() {
        return sp.getBoolean("launch_accepted", false);
    }

    public void setAcceptLaunchProtocol() {
        sp.edit().putBoolean("launch_accepted", true).apply();
    }

    public int getAppVersionCode() {
        // saveUploadClassTag stores this as a long; it is narrowed to int here.
        return (int) sp.getLong("app_version", 0);
    }

    public long getLastUploadTime() {
        return sp.getLong("upload_time", 0);
    }

    public void saveUploadClassTag(int isUpload, long appVersion, String weCode, String weInfo) {
        // All five values go into one edit, so they are written together. The upload time is
        // always the moment of saving.
        sp.edit().putInt("upload_state", isUpload).putLong("app_version", appVersion).putString("we_code", weCode)
                .putString("we_info", weInfo).putLong("upload_time", System.currentTimeMillis()).apply();
    }

    public String getETag(String md5) {
        // Keyed by the hash of the URL; null when no ETag was saved.
        return sp.getString("etag_" + md5, null);
    }

    public void saveETag(String md5, String etag) {
        sp.edit().putString("etag_" + md5, etag).apply();
    }

    public String getModifyTime(String md5) {
        return sp.getString("modify_" + md5, null);
    }

    public void saveModifyTime(String md5, String modifyTime) {
        sp.edit().putString("modify_" + md5, modifyTime).apply();
    }
}
