/*
 * Handles extendFunc requests to save one image or video file into the device album, or to open
 * the camera or album picker, and answers each by sending the caller's own request JSON back
 * through extendFuncCall with result fields added. Saving runs through saveMedia2Album, which
 * checks the input and stores the request in the saved* fields; handleSaving then runs at once or
 * after a storage permission grant, which arrives in sdkOnRequestPermissionsResult. Picking caches
 * the request in jsonCache and starts PicLibActivity, and sdkOnActivityResult turns the returned
 * media list into per-item results. Both flows take their language from a setLanguage call or the
 * LANGUAGE_CODE property, mapped by transformLanguage. Login, payment and user-info methods do
 * nothing, and init reports success at once.
 */
package com.netease.ntunisdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.view.Alerter;
import com.netease.ntunisdk.piclib.PicLibActivity;
import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkPicEdit extends SdkBase {
    private static final String TAG = "SdkPicEdit";
    private static final String CHANNEL = "pic_edit";
    private static final String VERSION = "1.3.0";
    private static final String UNI_VERSION = "1.3.0";

    /**
     * Album subfolder for the pending save. It is set to null when blank or starting with "/", and
     * handleSaving passes it to insertMedia2Album on a background thread.
     */
    private String folder;
    /**
     * Request JSON of the latest openCamera or openAlbum call, reused as the response object in
     * sdkOnActivityResult. A second picker request made before a result arrives replaces it.
     */
    private JSONObject jsonCache;
    /**
     * Context whose configuration carries the resolved locale, used only to look up tip and button
     * strings. It is built only in saveMedia2Album when a language resolves, so it can remain from
     * an earlier call; code falls back to myCtx while it is null.
     */
    private Context picEditContext;
    /**
     * Raw code from the latest setLanguage call. It is checked after the LANGUAGE_CODE property,
     * so when set it overrides that property.
     */
    private String languageFromUniExtendFunc;

    /**
     * State of the pending save, kept so the flow can resume after the permission dialog. Each
     * saveAlbum call overwrites all three fields.
     */
    private ConstLegacy.MediaType savedMediaType;
    private JSONObject savedJsonInput;
    private String savedPath;

    /**
     * The mask keeps the request code in the lower 16 bits, range 0 to 65535.
     */
    private static final int REQ_CODE = Math.abs(-899931846) & 0xffff;

    public SdkPicEdit(Context ct) {
        super(ct);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature(CHANNEL, true);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        // Nothing is set up, so code 0 is reported straight away. A null listener is allowed.
        if (null != listener) {
            listener.finishInit(0);
        }
    }

    @Override
    public void openManager() {

    }

    @Override
    public void login() {

    }

    @Override
    public void logout() {

    }

    @Override
    protected String getUniSDKVersion() {
        return UNI_VERSION;
    }

    @Override
    public String getSDKVersion() {
        return VERSION;
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public void extendFunc(String json) {
        UniSdkUtils.d(TAG, "extendFunc json content: " + json);

        try {
            final JSONObject object = new JSONObject(json);

            // optString gives an empty string when methodId is missing, so the switch never sees
            // null. Missing or unknown methods fall through and no reply is sent.
            String methodId = object.optString("methodId");

            if ("setLanguage".equals(methodId)) {
                // Stored untranslated and mapped by transformLanguage at each later request.
                // Nothing is sent back for this method.
                languageFromUniExtendFunc = object.optString("language");
                return;
            }

            switch (methodId) {
                case "saveAlbum":
                    saveMedia2Album(object);
                    break;
                case "openCamera":
                case "openAlbum":
                    toPicLibActivity(object);
                    break;
            }
        } catch (JSONException e) {
            // Malformed JSON is only printed, and the caller gets no callback.
            e.printStackTrace();
        }
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {}

    @Override
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.sdkOnRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the storage request code from PicLibActivity is handled here. A grant resumes the
        // save that saveMedia2Album stored in the saved* fields.
        if (requestCode == PicLibActivity.REQUEST_STORAGE) {
            if (!OtherUtils.isPermissionsGranted(grantResults)) {
                boolean permanentlyDenied = false;

                for (String permission : permissions) {
                    // After a denial, a false result from shouldShowRequestPermissionRationale
                    // means the system will not show the prompt again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) myCtx, permission)) {
                        // 被永久拒绝授权
                        permanentlyDenied = true;
                        break;
                    }
                }

                // Mode 1 shows a dialog when the denial is permanent and reports failure once its
                // button is pressed. Mode 0 shows a toast in that case. Any other mode, or a
                // non-permanent denial, reports failure with no UI. Every denial ends in
                // noWritePermission2Save(2).
                int regmod = SdkMgr.getInst().getPropInt("ENABLE_UNISDK_PERMISSION_TIPS", 0);

                Context context = picEditContext != null ? picEditContext : myCtx;
                String tips = ResUtil.getString(context,"picedit_reject_permission_of_storage_write_tip");

                // A configured property text replaces the localized default tip.
                String tipsTxt = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_REJECT_W_PERMISSION_TIPS", tips);
                if (regmod == 1 && permanentlyDenied) {
                    String btntxt = ResUtil.getString(context,"picedit_got_it");

                    new Alerter(myCtx).showDialog(null,
                            tipsTxt, btntxt, (dialog, which) -> {
                                noWritePermission2Save(2);
                            }, null, null, null);
                } else {
                    if (regmod == 0 && permanentlyDenied) {
                        ((Activity) myCtx).runOnUiThread(() -> Toast.makeText(myCtx, tipsTxt, Toast.LENGTH_LONG).show());
                    }
                    noWritePermission2Save(2);
                }
                return;
            }

            handleSaving();
        }
    }

    /**
     * Reports a code 8 failure into savedJsonInput, with data as a single object and all counts
     * zero except allNum 1. It needs saveMedia2Album to have set savedJsonInput first. If building
     * the reply throws, only result is set to 2 before the callback.
     */
    private void noWritePermission2Save(int resultType) {
        try {
            final JSONObject singleResult = new JSONObject();
            singleResult.put("code", 8);
            singleResult.put("complete", true);
            singleResult.put("index", 1);
            singleResult.put("error", "无写入权限");
            singleResult.put("success", false);

            savedJsonInput.put("data", singleResult);
            savedJsonInput.put("result", resultType);
            savedJsonInput.put("platform", "android");
            savedJsonInput.put("allNum", 1);
            savedJsonInput.put("imageNum", 0);
            savedJsonInput.put("videoNum", 0);
        } catch (Exception e) {
            try {
                savedJsonInput.put("result", 2);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        callback(savedJsonInput.toString());
    }

    /**
     * Checks the path and type, resolves the language context, then saves or asks for storage
     * permission. Failures found here reply on the caller's own JSON with result 2.
     */
    private void saveMedia2Album(final JSONObject jsonInput) {
        UniSdkUtils.d(TAG, "saveMedia2Album");

        final String path = jsonInput.optString("path");
        final String strMediaType = jsonInput.optString("type");
        folder = jsonInput.optString("folder");
        // For example, "  " and "/DCIM" both become null, while "Game" is kept.
        if ("".equals(folder.trim()) || folder.startsWith("/")) {
            folder = null;
        }
        final ConstLegacy.MediaType mediaType;

        // Only the exact strings "image" and "video" are recognised, and any other type leaves
        // mediaType null.
        if (strMediaType.equals("image")) {
            mediaType = ConstLegacy.MediaType.SINGLE_FRAME_IMAGE;
        } else if (strMediaType.equals("video")) {
            mediaType = ConstLegacy.MediaType.VIDEO;
        } else {
            mediaType = null;
        }

        final File file = new File(path);

        // The LANGUAGE_CODE property is checked first and a setLanguage value then overrides it.
        // For example, property "ZH_CN" with setLanguage "JA" gives "ja". An unknown code maps to
        // "", which is not null, so a locale context is still created.
        String lc = null;
        String sdkLanguage = SdkMgr.getInst().getPropStr("LANGUAGE_CODE", "");

        if (!TextUtils.isEmpty(sdkLanguage)) {
            lc = transformLanguage(sdkLanguage);
        }
        if (!TextUtils.isEmpty(languageFromUniExtendFunc)) {
            lc = transformLanguage(languageFromUniExtendFunc);
        }
        if (null != lc) {
            final Locale locale = OtherUtils.createLocale(lc);

            Configuration config = new Configuration(myCtx.getResources().getConfiguration());
            config.setLocale(locale);
            picEditContext = myCtx.createConfigurationContext(config);
        }

        try {
            final JSONObject singleResult = new JSONObject();

            // There are three outcomes. An existing file with an unknown type gets code 99. A
            // missing file gets code 5, with the counts taken from the type, so a missing "video"
            // gives imageNum 0 and videoNum 1. An existing file with a known type continues on to
            // the permission check.
            if (!file.exists() || mediaType == null) {
                if (file.exists()) {
                    if (mediaType == null) {
                        singleResult.put("code", 99);
                        singleResult.put("complete", true);
                        singleResult.put("index", 1);
                        singleResult.put("error", "检查输入");
                        singleResult.put("success", false);

                        jsonInput.put("data", singleResult);
                        jsonInput.put("result", 2);
                        jsonInput.put("platform", "android");
                        jsonInput.put("allNum", 1);
                        jsonInput.put("imageNum", 0);
                        jsonInput.put("videoNum", 0);

                        callback(jsonInput.toString());
                    }

                    return;
                } else {
                    singleResult.put("code", 5);
                    singleResult.put("complete", true);
                    singleResult.put("index", 1);
                    singleResult.put("error", OtherUtils.parseErrorByCode(5));
                    singleResult.put("success", false);

                    jsonInput.put("data", singleResult);
                    jsonInput.put("result", 2);
                    jsonInput.put("platform", "android");
                    jsonInput.put("allNum", 1);
                    jsonInput.put("imageNum", mediaType == ConstLegacy.MediaType.SINGLE_FRAME_IMAGE ? 1 : 0);
                    jsonInput.put("videoNum", mediaType == ConstLegacy.MediaType.VIDEO ? 1 : 0);

                    callback(jsonInput.toString());
                    return;
                }
            }

            // check storage write permission
            savedMediaType = mediaType;
            // The state is saved before the permission check because the permission result
            // callback and handleSaving both read it later.
            savedJsonInput = jsonInput;
            savedPath = path;

            // Without write permission, mode 1 first shows an explanation dialog: confirm requests
            // the permission and cancel reports failure. Any other mode requests the permission
            // directly. The result arrives in sdkOnRequestPermissionsResult.
            if (!OtherUtils.checkPermission(myCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                UniSdkUtils.d(TAG, "saveMedia2Album -> no permission");

                int regmod = SdkMgr.getInst().getPropInt("ENABLE_UNISDK_PERMISSION_TIPS", 0);
                if (regmod == 1) {
                    Context context = picEditContext != null ? picEditContext : myCtx;
                    String tips = ResUtil.getString(context,"picedit_need_permission_of_storage_write");

                    String tipsTxt = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_W_PERMISSION_TIPS", tips);
                    String strConfirm = ResUtil.getString(context,"picedit_got_it");
                    String strCancel = ResUtil.getString(context,"picedit_cancel");

                    new Alerter(myCtx).showDialog(null,
                            tipsTxt, strConfirm, (dialog, which) -> ActivityCompat.requestPermissions((Activity) myCtx, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PicLibActivity.REQUEST_STORAGE), strCancel, (dialog, which) -> {
                                noWritePermission2Save(2);
                            }, null);
                } else {
                    ActivityCompat.requestPermissions((Activity) myCtx, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PicLibActivity.REQUEST_STORAGE);
                }
                return;
            } else {
                handleSaving();
            }
        } catch (Exception e) {
            try {
                // Any error while building the reply sends back the caller's JSON with result 2,
                // possibly with some fields already filled.
                jsonInput.put("result", 2);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            callback(jsonInput.toString());
        }
    }

    /**
     * Inserts the saved file into the album on a new thread. A null entity means failure code 6
     * and result 2, while a returned entity gives code 0, result 1 and its path and uri. Here data
     * is an array holding one entry. The callback is posted to the UI thread, so extendFuncCall
     * runs on the main thread.
     */
    private void handleSaving() {
        UniSdkUtils.d(TAG, "handleSaving ->");

        new Thread(() -> {
            try {
                JSONObject singleResult = new JSONObject();
                final MediaInfoEntity mediaInfoEntity = new ThreadUtils.MediaRelative().insertMedia2Album(
                        myCtx, savedPath, savedMediaType, folder);
                String path = null;
                Uri uri = null;
                // Starts as the failure code and is cleared only when insertMedia2Album returns an
                // entity.
                int code = 6;
                if (mediaInfoEntity != null) {
                    path = mediaInfoEntity.absolutePath;
                    uri = mediaInfoEntity.uri;
                    code = 0;
                }

                singleResult.put("code", code);
                singleResult.put("complete", true);
                singleResult.put("index", 1);
                singleResult.put("path", path);
                singleResult.put("uri", uri);

                if (code == 0) {
                    singleResult.put("success", true);
                } else {
                    singleResult.put("success", false);
                    singleResult.put("error", OtherUtils.parseErrorByCode(code));
                }

                JSONArray ja = new JSONArray();
                ja.put(singleResult);

                savedJsonInput.put("data", ja);
                savedJsonInput.put("result", code == 0 ? 1 : 2);
                savedJsonInput.put("platform", "android");
                savedJsonInput.put("allNum", 1);
                savedJsonInput.put("imageNum", savedMediaType == ConstLegacy.MediaType.SINGLE_FRAME_IMAGE ? 1 : 0);
                savedJsonInput.put("videoNum", savedMediaType == ConstLegacy.MediaType.VIDEO ? 1 : 0);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // After an exception, result 2 is forced while fields already written stay in
                    // the reply.
                    savedJsonInput.put("result", 2);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            ((Activity) myCtx).runOnUiThread(() -> callback(savedJsonInput.toString()));
        }).start();
    }

    /**
     * The language order is: the request's own "language", then setLanguage, then the
     * LANGUAGE_CODE property. The request value is passed to PicLibActivity as given, without
     * transformLanguage. The full request JSON goes in the intent, and REQ_CODE lets
     * sdkOnActivityResult match the result.
     */
    private void toPicLibActivity(final JSONObject jsonInput) {
        UniSdkUtils.d(TAG, "toPicLibActivity");
        jsonCache = jsonInput;

        String sdkLc = null;
        String sdkLanguage = SdkMgr.getInst().getPropStr("LANGUAGE_CODE", "");

        if (!TextUtils.isEmpty(sdkLanguage)) {
            sdkLc = transformLanguage(sdkLanguage);
        }
        if (!TextUtils.isEmpty(languageFromUniExtendFunc)) {
            sdkLc = transformLanguage(languageFromUniExtendFunc);
        }

        String interfaceLc = jsonInput.optString("language");
        if (TextUtils.isEmpty(interfaceLc)) {
            interfaceLc = sdkLc;
        }

        // A static setter, so the language holds for the next PicLibActivity launch.
        PicLibActivity.setLanguage(interfaceLc);
        final Intent intent = new Intent(myCtx, PicLibActivity.class);
        intent.putExtra("json", jsonInput.toString());
        ((Activity) myCtx).startActivityForResult(intent, REQ_CODE);
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.d(TAG, "sdkOnActivityResult " + requestCode + " " + resultCode);

        try {
            // Only results for REQ_CODE with PicLibActivity.RES_CODE are processed, and only when
            // a cached request exists. A negative code from the activity is reported as failure
            // with zero counts.
            if (REQ_CODE == requestCode && PicLibActivity.RES_CODE == resultCode && jsonCache != null) {
                int code = data.getIntExtra("code", 0);

                if (code < 0) {
                    jsonCache.put("result", 2);
                    jsonCache.put("allNum", 0);
                    jsonCache.put("imageNum", 0);
                    jsonCache.put("videoNum", 0);
                    jsonCache.put("platform", "android");

                    callback(jsonCache.toString());
                    return;
                }

                final ArrayList<MediaInfoEntity> result = data.getParcelableArrayListExtra("result");
                int imgNum = 0;
                int videoNum = 0;

                if (result != null) {
                    int allNum = result.size();
                    JSONArray ja = new JSONArray();
                    for (final MediaInfoEntity mediaInfo : result) {
                        JSONObject singleJsonInfo = new JSONObject();
                        // Only the item whose selectedIndex equals the list size is marked
                        // complete. With three items, index 3 is complete.
                        singleJsonInfo.put("complete", mediaInfo.selectedIndex == result.size());
                        singleJsonInfo.put("index", mediaInfo.selectedIndex);

                        // An item without a uri gets code 4 but still counts in allNum. Since
                        // imageNum is allNum minus videoNum, it is counted as an image. For
                        // example, three items with one video and one missing uri give allNum 3,
                        // videoNum 1 and imageNum 2.
                        if (mediaInfo.uri == null) {
                            singleJsonInfo.put("code", 4);
                            singleJsonInfo.put("error", OtherUtils.parseErrorByCode(4));
                            singleJsonInfo.put("success", false);
                        } else {
                            singleJsonInfo.put("code", 0);
                            singleJsonInfo.put("success", true);

                            singleJsonInfo.put("uri", mediaInfo.uri);// actually Uri.toString()
                            singleJsonInfo.put("path", mediaInfo.absolutePath);

                            if (mediaInfo.mediaTypeString.equals("video")) {
                                videoNum++;
                                singleJsonInfo.put("type", "video");
                            } else {
                                singleJsonInfo.put("type", "image");
                            }
                        }

                        ja.put(singleJsonInfo);
                    }

                    // Result is 1 for any non-null list, even when some items failed.
                    jsonCache.put("result", 1);
                    jsonCache.put("data", ja);
                    jsonCache.put("allNum", allNum);
                    imgNum = allNum - videoNum;
                    jsonCache.put("imageNum", imgNum);
                    jsonCache.put("videoNum", videoNum);
                } else {
                    jsonCache.put("result", 2);
                    jsonCache.put("allNum", 0);
                    jsonCache.put("imageNum", 0);
                    jsonCache.put("videoNum", 0);
                }

                jsonCache.put("platform", "android");

                callback(jsonCache.toString());
            } else if (REQ_CODE == requestCode && resultCode == Activity.RESULT_CANCELED) {
                if (jsonCache != null) {
                    jsonCache.put("result", 0);
                    jsonCache.put("platform", "android");
                    jsonCache.put("allNum", 0);
                    jsonCache.put("imageNum", 0);
                    jsonCache.put("videoNum", 0);

                    callback(jsonCache.toString());
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
            UniSdkUtils.d(TAG, "pic edit call back e: " + e.getMessage());

            try {
                // A JSON error while building the reply still sends the cached request with result
                // 2.
                jsonCache.put("result", 2);
                callback(jsonCache.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
                UniSdkUtils.e(TAG, "pic edit call back e2: " + e1.getMessage());
            }
        }
    }

    /**
     * Every reply in this class passes through here to extendFuncCall.
     */
    private void callback(String s) {
        UniSdkUtils.d(TAG, "extendFuncCall s: " + s);
        extendFuncCall(s);
    }

    /**
     * Maps SDK upper-case codes to locale tags. For example, "ZH_HK" gives "zh-Hant" and "IN"
     * gives "id". Matching is case-sensitive, so "en" or any unlisted code gives "". Callers pass
     * only non-empty strings, so the switch never receives null.
     */
    private String transformLanguage(String originLanguage) {
        UniSdkUtils.d(TAG, "transformLanguage -> language: " + originLanguage);

        String languageCode;
        switch (originLanguage) {
            case "ZH_TW":
            case "ZH_HANT":
            case "ZH_HK":
                originLanguage = "zh-Hant";
                break;
            case "ZH_CN":
            case "ZH_HANS":
                originLanguage = "zh-Hans";
                break;
            case "EN":
                originLanguage = "en";
                break;
            case "JA":
                originLanguage = "ja";
                break;
            case "KO":
                originLanguage = "ko";
                break;
            case "FR":
                originLanguage = "fr";
                break;
            case "DE":
                originLanguage = "de";
                break;
            case "ES":
            case "ES_EUR":
                originLanguage = "es";
                break;
            case "PT":
            case "PT_EUR":
                originLanguage = "pt";
                break;
            case "TH":
                originLanguage = "th";
                break;
            case "AR":
                originLanguage = "ar";
                break;
            case "IN":
                originLanguage = "id";
                break;
            case "RU":
                originLanguage = "ru";
                break;
            case "TR":
                originLanguage = "tr";
                break;
            default:
                originLanguage = "";
                break;
        }

        languageCode = originLanguage;
        return languageCode;
    }
}
