/*
 * Runs a media picker that lets the caller pick images or videos from the album, or capture them
 * with the camera, and returns the chosen items as the activity result. Options are read from a
 * JSON intent extra. They live with locale and UI state in a shared view model, whose LiveData
 * fields let fragments ask this activity to open pages, send or cancel, and show a loading cover.
 * Permission checks gate both entry paths, and the flow resumes asynchronously in the permission
 * and activity-result callbacks. On send, large images are compressed on background tasks, and the
 * result goes out once every selected item is ready; back presses unwind loading, compression,
 * editing, fragments and the bucket list in that order.
 */
package com.netease.ntunisdk.piclib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.view.Alerter;
import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.fragment.ShowMediaFragment;
import com.netease.ntunisdk.piclib.loader.LoadMediaFromOtherTask;
import com.netease.ntunisdk.piclib.loader.PhotographTask;
import com.netease.ntunisdk.piclib.loader.ScaleImageLoadTask;
import com.netease.ntunisdk.piclib.thread.TaskExecutor;
import com.netease.ntunisdk.piclib.utils.BitmapCache;
import com.netease.ntunisdk.piclib.utils.FragmentControl;
import com.netease.ntunisdk.piclib.utils.FragmentSysStatusMap;
import com.netease.ntunisdk.piclib.utils.HandlerUtils;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.utils.ScreenAdaptation;
import com.netease.ntunisdk.piclib.utils.SysStatusController;
import com.netease.ntunisdk.piclib.utils.ThreadUtils;
import com.netease.ntunisdk.piclib.view.ChooseDialog;
import com.netease.ntunisdk.piclib.view.LoadingCover;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 主 activity
 */
public class PicLibActivity extends FragmentActivity {

    /**
     * Layout name that ResUtil resolves to a resource id at runtime, in onCreate.
     */
    private final String theLayout = "activity_us_pic_lib";
    /**
     * Static, so a value passed to setLanguage before the activity starts is seen by
     * attachBaseContext and recordArab; null or empty means the system locale is followed.
     */
    private static String language;
    /**
     * Masking with 0xffff keeps each code within 0..65535, the lower 16 bits that FragmentActivity
     * allows for request codes. RES_CODE is the result code of every setResult here, and the
     * outcome travels in the "code" extra: 1 for sent media, -1 for denied permissions, -2 for a
     * declined pre-dialog.
     */
    public static final int RES_CODE = Math.abs(2048371574) & 0xffff;
    /**
     * handlePermission and onRequestPermissionsResult compare against these three codes to pick
     * the permission set and the tip texts.
     */
    public static final int REQUEST_STORAGE = Math.abs(1430575697) & 0xffff;
    public static final int REQUEST_CAMERA = Math.abs(-290989937) & 0xffff;
    public static final int REQUEST_CAMERA_STORAGE = Math.abs(63554251) & 0xffff;
    /**
     * Request code for the camera capture intent; onActivityResult matches it to tell capture
     * results from external-picker results.
     */
    private final int REQ_CODE = Math.abs(740093162) & 0xffff;

    private static final String TAG = "PicLibActivity";

    private ViewModelPicLib viewModelPicLib;
    private FragmentManager fragmentManager;
    private int picLibContainerId;
    private ChooseDialog chooseDialog;  // 图片、视频选择对话框
    /**
     * Set by takeMedia before the camera starts; onActivityResult only starts the photo task when
     * it is non-null and non-empty.
     */
    private Uri uriFromCamera;
    private Activity mContext;
    private Alerter permTipAlerter;     // 权限预弹窗控件
    private Alerter permAlerter;        // 权限弹窗控件
    /**
     * Set in onStop and cleared in onResume, so onResume can tell a return from the background
     * apart from the first start.
     */
    private boolean hasStopped;         // 是否已执行 onStop

    /**
     * Filled by processMedia with cache-dir paths of compression outputs; a copy goes into the
     * delayed handler message when compression is canceled.
     */
    private final List<String> compressedImageFilePaths = new LinkedList<>();    // 压缩后的图片路径

    /**
     * Timestamp of the current compression round; reset to 0 on cancel so results from the
     * canceled round fail the tag check in the scale callback.
     */
    private long scaleImageLoadTasksTag;    // scaleImageLoadTasks 的标记值
    /**
     * Non-empty only while a compression round runs; cancelImageCompressionTask uses its size to
     * decide whether a back press should cancel compression.
     */
    private final List<ScaleImageLoadTask> scaleImageLoadTasks = new LinkedList<>();  // 压缩媒体任务集合
    private ScaleImageLoadTask.OnScaleCallbackListener onScaleCallbackListener;     // ScaleImageLoadTask 的回调监听器

    private FragmentControl fragmentControl;

    private LoadingCover loadingCover;  // 加载框

    /**
     * 设置语言
     *
     * @param language 语言
     */
    public static void setLanguage(String language) {
        PicLibActivity.language = language;
    }

    public static String getLanguage() {
        return language;
    }

    /**
     * 使用自定义语言环境
     *
     * @param newBase Base context for the {@link android.content.ContextWrapper}.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // The string cache is emptied before the localized context is attached, so later ResUtil
        // lookups run against the new context.
        ResUtil.clearStringCache();
        super.attachBaseContext(switchLanguage(newBase));
    }

    /**
     * 切换本 activity 语言环境
     *
     * @param context 环境
     * @return 切换后上下文，如果任何不可预料错误则返回原始环境
     */
    private Context switchLanguage(Context context) {
        // Only a language accepted by OtherUtils.checkLanguage is applied; a copy of the current
        // configuration carrying the new locale produces a derived context, and any exception
        // falls back to the unchanged context.
        if (OtherUtils.checkLanguage(language)) {
            try {
                Locale locale = OtherUtils.createLocale(language);
                Configuration config = new Configuration(context.getResources().getConfiguration());
                config.setLocale(locale);
                return context.createConfigurationContext(config);
            } catch (Exception e) {
                UniSdkUtils.e(TAG, "switchLanguage -> e: " + e.getMessage());
            }
        }
        return context;
    }

    /**
     * 记录阿语语言标志
     */
    private void recordArab() {
        // Reset first so the flag reflects only the current language. With no explicit language,
        // the first system locale is used (LocaleList on API 24 and later, the older locale field
        // before). An explicit language must equal "ar" exactly, so "ar" sets true and "ar-SA"
        // leaves false.
        viewModelPicLib.arabFlag = false;
        if (TextUtils.isEmpty(language)) {
            Locale locale = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList locales = getResources().getConfiguration().getLocales();
                if (null != locales && locales.size() > 0) {
                    locale = locales.get(0);
                }
            } else {
                locale = getResources().getConfiguration().locale;
            }
            if (null != locale) {
                // Uses substring containment, so the system language counts as Arabic when "ar"
                // contains its code: "ar" matches, "en" does not.
                viewModelPicLib.arabFlag = "ar".contains(locale.getLanguage());
            }
        } else {
            viewModelPicLib.arabFlag = "ar".equals(language);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Writes the new orientation into the activity's own resource configuration, so later
        // getResources().getConfiguration() reads see it at once; the status controller then
        // reapplies its current state.
        getResources().getConfiguration().orientation = newConfig.orientation;
        viewModelPicLib.sysStatusController.refreshCurrentState();
        // Landscape and portrait both clear the ThreadUtils.ScreenRelative cache and publish the
        // new configuration to observing fragments; any other orientation value does neither.
        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
            UniSdkUtils.d(TAG, "onConfigurationChanged -> landscape");
            ThreadUtils.ScreenRelative.resetCache();
            if (viewModelPicLib!=null) viewModelPicLib.configuration.setValue(newConfig);
        } else if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
            UniSdkUtils.d(TAG, "onConfigurationChanged -> portrait");
            ThreadUtils.ScreenRelative.resetCache();
            if (viewModelPicLib!=null) viewModelPicLib.configuration.setValue(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring the camera URI lets a capture result that arrives after recreation still be
        // processed.
        if (savedInstanceState != null) {
            uriFromCamera = savedInstanceState.getParcelable("uriFromCamera");
        }
        setContentView(ResUtil.getLayoutId(this, theLayout));
        UniSdkUtils.d(TAG, "onCreate");
        ScreenAdaptation.reset();
        mContext = this;
        // The cover is attached to the decor view, so it overlays the whole window, not just the
        // fragment container.
        loadingCover = new LoadingCover(this, ((ViewGroup) getWindow().getDecorView()));
        picLibContainerId = ResUtil.getIdId(this, "fl_pic_lib_container");
        // 初始化 ViewModelPicLib，保存状态数据
        viewModelPicLib = new ViewModelProvider(this, ConstLegacy.VMPFactory).get(ViewModelPicLib.class);
        // Records which activity instance currently owns the shared view model.
        viewModelPicLib.currentActivity = this.hashCode();
        // 初始化 LiveData
        initLiveData();
        // 初始化请求选项
        initRequestOptions();
        // 记录阿拉伯语标志
        recordArab();
        // 状态栏相关
        viewModelPicLib.sysStatusController = new SysStatusController(this);
        // Applies the white status styling for the starting orientation; an undefined orientation
        // skips both calls.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewModelPicLib.sysStatusController.setLandscapeStatusWhite(getWindow());
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            viewModelPicLib.sysStatusController.setPortraitStatusWhite(getWindow());
        }
        // ViewModelPicLib 其他配置
        viewModelPicLib.selectedHolder.setMaxSize(viewModelPicLib.mediaRequestOptions.maxNum);
        viewModelPicLib.density = getResources().getDisplayMetrics().density;
        // 管理 fragment
        fragmentManager = getSupportFragmentManager();
        // fragmentControl lives in the view model and outlives the activity, so each create
        // rebinds it to the new fragment manager and container.
        fragmentControl = viewModelPicLib.fragmentControl;
        fragmentControl.setManager(getSupportFragmentManager());
        fragmentControl.setContainer(picLibContainerId);
        // Requests are dispatched by simple class name, e.g. "x.y.EditMediaFragment" becomes
        // "EditMediaFragment"; mistake starts as the generic error text.
        viewModelPicLib.newFragment.observe(this, (className) -> {
            UniSdkUtils.d(TAG, "observe " + className);
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            String mistake = ResUtil.getString(mContext, "picedit_unknown_mistake");
            // The first three cases fall through into the shared add-fragment code. Each guarded
            // if replaces the error text only for its own name, so PreviewMediaFragment keeps its
            // preview message while passing through the later cases.
            switch (simpleName) {
                case "PreviewMediaFragment":
                    mistake = ResUtil.getString(mContext, "picedit_preview_page_error");
                case "EditMediaFragment":
                    if ("EditMediaFragment".equals(simpleName)) {
                        mistake = ResUtil.getString(mContext, "picedit_edit_page_error");
                    }
                case "ShowMediaFragment":
                    if ("ShowMediaFragment".equals(simpleName)) {
                        mistake = ResUtil.getString(mContext, "picedit_display_page_error");
                    }
                    if (!fragmentControl.addFragment(className)) {
                        Toast.makeText(getApplicationContext(), mistake, Toast.LENGTH_SHORT).show();
                    } else {
                        // On success, the new page's status-bar style from FragmentSysStatusMap is
                        // recorded in the controller.
                        viewModelPicLib.sysStatusController.updateState(className, FragmentSysStatusMap.oriIsWhite(className));
                    }
                    break;
                // These two names trigger actions rather than pages: FinishCurrentFragment acts as
                // a back press, and TakeMediaFragment opens the camera after the capability check
                // and a camera-only permission check whose denial keeps the page open.
                case "FinishCurrentFragment":
                    onBackPressed();
                    break;
                case "TakeMediaFragment":
                    if (checkCameraAgain()) {
                        if (handlePermission(REQUEST_CAMERA, false)) {
                            // If the permission is missing, toCamera runs later from
                            // onRequestPermissionsResult once it is granted.
                            toCamera();
                        }
                    }
                    break;
                default:
                    // Any other class name is added like the pages above and, on failure, shows
                    // the generic error text.
                    if (!fragmentControl.addFragment(className)) {
                        Toast.makeText(getApplicationContext(), mistake, Toast.LENGTH_SHORT).show();
                    } else {
                        viewModelPicLib.sysStatusController.updateState(className, FragmentSysStatusMap.oriIsWhite(className));
                    }
                    break;
            }
        });
        // 发送上传动作
        viewModelPicLib.sendSelected.observe(this, (isSend) -> {
            // True starts compressing and sending the selection; false behaves like a back press.
            if (isSend) {
                processMedia();
            } else {
                onBackPressed();
            }
        });
        // 显示或隐藏加载框
        viewModelPicLib.loadingCover.observe(this, aBoolean -> {
            if (aBoolean) {
                loadingCover.show();
            } else {
                loadingCover.dismiss();
            }
        });
        // 选相册查看媒体
        if ("openAlbum".equals(viewModelPicLib.mediaRequestOptions.methodType)) {
            if (handlePermission(REQUEST_STORAGE, true)) {
                // 没保存状态且有权限才初始化 fragment
                if (savedInstanceState == null) {
                    viewModelPicLib.newFragment.setValue(ShowMediaFragment.class.getName());
                }
            }
        } else {
            if (checkCameraAgain()) {
                if (handlePermission(REQUEST_CAMERA_STORAGE, true)) {
                    // 没保存状态且有权限才初始化 fragment
                    if (savedInstanceState == null) {
                        toCamera();
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera writes here; a recreated activity reads its result from it.
        outState.putParcelable("uriFromCamera", uriFromCamera);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on first start, and hasStopped limits the refresh to returns after
        // onStop.
        if (hasStopped) {
            hasStopped = false;
            // 仅在 API 30 以下从后台返回时刷新状态栏
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                viewModelPicLib.sysStatusController.refreshCurrentState();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        hasStopped = true;
    }

    /**
     * 处理权限请求
     *
     * @param code   请求码
     * @param finish 用户拒绝后是否结束当前页
     * @return 是否有权限
     */
    private boolean handlePermission(int code, boolean finish) {
        UniSdkUtils.i(TAG, "handlePermission");
        // A property value of 1 shows an explanatory pre-dialog before the system request; any
        // other value requests directly.
        boolean uniSdkPermissionEnabled = SdkMgr.getInst().getPropInt("ENABLE_UNISDK_PERMISSION_TIPS", 0) == 1;
        String[] permissions;
        if (code == REQUEST_STORAGE) {  // 读取权限 + 储存权限的情况
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else if (code == REQUEST_CAMERA_STORAGE) {    // 相机权限 + 读取权限 + 储存权限的情况
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {    // 仅相机权限情况
            permissions = new String[]{Manifest.permission.CAMERA};
        }
        // Returns true only when every listed permission is already held. Otherwise a request
        // starts asynchronously and false is returned, and the caller's next step then runs from
        // onRequestPermissionsResult.
        if (OtherUtils.checkPermission(this, permissions)) {
            UniSdkUtils.i(TAG, "checkPermission result: true");
            return true;    // 授权直接通过
        } else {    // 权限申请未通过，检测是否开启 uniSDK 预弹窗功能
            if (uniSdkPermissionEnabled) {
                showPermissionAlerter(code, permissions, finish);
            } else {
                ActivityCompat.requestPermissions(this, permissions, code);
            }
        }
        UniSdkUtils.i(TAG, "checkPermission result: false");
        return false;
    }

    /**
     * 权限预弹窗
     *
     * @param code        请求码
     * @param permissions 权限数组
     * @param finish      用户拒绝后是否结束当前页
     */
    private void showPermissionAlerter(int code, String[] permissions, boolean finish) {
        // Each message defaults to a string resource but can be overridden per permission set by
        // an SDK property.
        String positiveTxt = ResUtil.getString(this, "picedit_got_it");
        String negativeTxt = ResUtil.getString(this, "picedit_cancel");
        String msg;
        if (code == REQUEST_STORAGE) {
            msg = ResUtil.getString(this, "picedit_need_permission_of_storage");
            msg = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_RW_PERMISSION_TIPS", msg);
        } else if (code == REQUEST_CAMERA_STORAGE) {
            msg = ResUtil.getString(this, "picedit_need_permission_of_storage_camera");
            msg = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_RWC_PERMISSION_TIPS", msg);
        } else {
            msg = ResUtil.getString(this, "picedit_need_permission_of_camera");
            msg = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_C_PERMISSION_TIPS", msg);
        }
        // An earlier pre-dialog is dismissed first so only one shows at a time.
        if (permTipAlerter != null) {
            permTipAlerter.dismiss();
        }
        permTipAlerter = new Alerter(this);
        permTipAlerter.showDialog(null, msg, positiveTxt, (dialog, which) -> {
            // Confirming issues the real system request with the same code, so the outcome arrives
            // in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(mContext, permissions, code);
        }, negativeTxt, (dialog, which) -> {
            // With finish false (the camera-only request from inside the album), cancel just
            // closes the dialog and the page stays.
            if (finish) {
                // code 为 -2，表示用户主动拒绝授权，查看后点击拒绝
                Intent showIntent = new Intent();
                showIntent.putExtra("code", -2);
                setResult(RES_CODE, showIntent);
                finish();
            }
        }, null);
    }

    @Override
    protected void onDestroy() {
        UniSdkUtils.d(TAG, "onDestroy");
        // Background tasks are canceled, the bitmap cache is released, both dialogs are dismissed
        // and fragment records are cleared before the superclass teardown.
        TaskExecutor.cancel();
        // 释放所有 BitmapCache 资源
        BitmapCache.getBitmapCache(this).release();
        // 释放 permTipAlerter 和 permAlerter 资源
        if (permTipAlerter != null) {
            permTipAlerter.dismiss();
        }
        if (permAlerter != null) {
            permAlerter.dismiss();
        }
        onScaleCallbackListener = null;
        fragmentControl.clear();
        super.onDestroy();
    }

    /**
     * 初始一些 {@link MutableLiveData} 对象
     */
    private void initLiveData() {
        // Each call replaces all eight LiveData objects with empty ones, dropping earlier values,
        // which is why onCreate calls it before registering observers.
        viewModelPicLib.newFragment = new MutableLiveData<>();
        viewModelPicLib.notifyShowingDataUpdate = new MutableLiveData<>();
        viewModelPicLib.showBucket = new MutableLiveData<>();
        viewModelPicLib.sendSelected = new MutableLiveData<>();
        viewModelPicLib.processing = new MutableLiveData<>();
        viewModelPicLib.loadingCover = new MutableLiveData<>();
        viewModelPicLib.configuration = new MutableLiveData<>();
        viewModelPicLib.editState = new MutableLiveData<>();
    }

    /**
     * 拍照或拍摄视频
     *
     * @param type 要拍摄的类型
     */
    public void takeMedia(ConstLegacy.MediaType type) {
        UniSdkUtils.d(TAG, "takeMedia, type: " + type);
        Intent intent = new Intent();
        String realName;
        if (type == ConstLegacy.MediaType.VIDEO) {
            intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
            // File names carry the current time in milliseconds, e.g. IMG_<millis>.jpg, so
            // successive captures get distinct names.
            realName = "VID_" + System.currentTimeMillis() + ".mp4";
        } else {
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            realName = "IMG_" + System.currentTimeMillis() + ".jpg";
        }   // 根据不同类型设置相关参数
        String eName = "jpg";
        // The target URI is built from the name, type and requested folder; a null or empty URI
        // means the camera cannot be launched, and a toast is shown instead.
        uriFromCamera = OtherUtils.createMediaUri(this, realName, type, false, eName, viewModelPicLib.mediaRequestOptions.folder);
        UniSdkUtils.d(TAG, "uriFromCamera: " + uriFromCamera);
        if (uriFromCamera != null && !TextUtils.isEmpty(uriFromCamera.toString())) {
            // The write grant lets the camera app write its output to the URI passed in
            // EXTRA_OUTPUT.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriFromCamera);
            startActivityForResult(intent, REQ_CODE);
        } else {
            Toast.makeText(getApplicationContext(), ResUtil.getString(this, "picedit_failed2open_camera"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // The loading cover is shown before the photo task starts, and that task owns the rest of
        // the flow.
        if (requestCode == REQ_CODE && Activity.RESULT_OK == resultCode && uriFromCamera != null && !TextUtils.isEmpty(uriFromCamera.toString())) {
            viewModelPicLib.loadingCover.setValue(true);
            TaskExecutor.execute(new PhotographTask(mContext, uriFromCamera.toString(), viewModelPicLib));
        } else if (requestCode == REQ_CODE && resultCode == Activity.RESULT_CANCELED) {
            if ("openCamera".equals(viewModelPicLib.mediaRequestOptions.methodType)) finish();
        } else if (requestCode == ShowMediaFragment.TO_OTHER && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                viewModelPicLib.loadingCover.setValue(true);
                TaskExecutor.execute(new LoadMediaFromOtherTask(data, mContext, viewModelPicLib, loadingCover));
            } else {
                Toast.makeText(this, ResUtil.getString(mContext, "picedit_add_failed"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 初始化请求选项
     */
    public void initRequestOptions() {
        // Defaults apply when parsing fails, and an exception leaves every field read after it at
        // these values. Note that optInt gives 0 for an absent maxNum, which the later > 0 check
        // ignores, so mediaRequestOptions keeps its own maxNum.
        String methodId = null, type = null;
        int maxNum = 9, quality = 3;
        boolean supportCamera = false, supportGif = false, selectTogether = false, singleSelected = false, supportImageEdit = false, singleJumpClip = false;
        String folder = null, clipRatio = null;
        try {
            JSONObject jo = new JSONObject(getIntent().getStringExtra("json"));
            methodId = jo.optString("methodId");
            type = jo.optString("type");
            // 请求 type：image-指定只能拍摄图片或者选择图片，video-指定只能拍摄视频或者选择视频
            type = (type.equals("video") || type.equals("image")) ? type : null;
            // 是否支持图片视频混选
            selectTogether = jo.optBoolean("selectTogether");
            // 最大选择数目
            maxNum = jo.optInt("maxNum");
            // 用户选相册时是否支持拍照
            supportCamera = jo.optBoolean("supportCamera");
            // 保存媒体的文件夹，不以 / 开头即可
            folder = jo.optString("folder");
            // 图片品质，取值 0~3，0 表示不压缩
            quality = jo.optInt("quality", 3);
            // 相册是否支持 gif 图
            supportGif = jo.optBoolean("supportGif");
            // 是否支持编辑图片
            supportImageEdit = jo.optBoolean("supportImageEdit");
            // 是否为单图编辑更改图片
            singleSelected = jo.optBoolean("singleSelected");
            clipRatio = jo.optString("clipRatio");
            // 单图编辑模式下是否直接跳转裁剪界面，true 直接跳裁剪界面，false 进入裁剪模式需要点底部按钮进入
            singleJumpClip = jo.optBoolean("singleJumpClip", true);
        } catch (Exception e) {
            if (UniSdkUtils.isDebug) {
                e.printStackTrace();
            }
            UniSdkUtils.e(TAG, "initRequestOptions -> e: " + e.getMessage());
        }

        // When type is null, mediaRequestOptions.type keeps whatever value it already had.
        if ("image".equals(type)) {
            viewModelPicLib.mediaRequestOptions.type = ConstLegacy.MediaType.SINGLE_FRAME_IMAGE;
        } else if ("video".equals(type)) {
            viewModelPicLib.mediaRequestOptions.type = ConstLegacy.MediaType.VIDEO;
        }
        viewModelPicLib.mediaRequestOptions.quality = quality;
        // 超出范围的值都转成 3
        if (viewModelPicLib.mediaRequestOptions.quality > 3 || viewModelPicLib.mediaRequestOptions.quality < 0) {
            viewModelPicLib.mediaRequestOptions.quality = 3;
        }
        // The hardware result is taken first, and only album mode lets the request narrow it, so a
        // JSON supportCamera of true cannot enable a camera the device lacks; in camera mode the
        // value reflects hardware alone.
        viewModelPicLib.mediaRequestOptions.supportCamera = checkCameraHardware();
        viewModelPicLib.mediaRequestOptions.methodType = methodId;
        // init request options
        if ("openAlbum".equals(methodId)) {
            if (maxNum > 0) {
                viewModelPicLib.mediaRequestOptions.maxNum = maxNum;
            }
            // 是否支持同时选择图片和视频，true：图片视频混选，false：图片、视频必须选择一种
            if (selectTogether) {
                viewModelPicLib.mediaRequestOptions.type = null;
            }
            // 是否为单图编辑更改图片，强制执行一张图片的编辑
            if (singleSelected) {
                viewModelPicLib.mediaRequestOptions.maxNum = 1;
            }
            // 用户选相册时是否支持拍照，仅在硬件支持时生效
            if (viewModelPicLib.mediaRequestOptions.supportCamera) {
                viewModelPicLib.mediaRequestOptions.supportCamera = supportCamera;
            }

            viewModelPicLib.mediaRequestOptions.supportGif = supportGif;
        }
        // The folder is accepted only when non-blank and relative: "MyApp/pics" is kept, while
        // "/sdcard/x" and "   " are ignored.
        if (folder != null && !"".equals(folder.trim()) && !folder.startsWith("/")) {
            viewModelPicLib.mediaRequestOptions.folder = folder;
        }
        // 是否可以编辑
        viewModelPicLib.supportImageEdit = supportImageEdit;

        if (!TextUtils.isEmpty(clipRatio)) {
            // "16:9" gives scaleX 16 and scaleY 9; a value that does not split into exactly two
            // parts leaves the view model unchanged.
            String[] result = clipRatio.split(":");
            if (result.length == 2) {
                int scaleX = 0, scaleY = 0;
                try {
                    scaleX = Integer.parseInt(result[0]);
                    scaleY = Integer.parseInt(result[1]);
                } catch (Exception e) {
                    // Either number failing leaves both at 0: with "16:x", scaleX is parsed as 16,
                    // the second parse throws, scaleX is reset, and scaleY was never assigned.
                    scaleX = 0;
                }
                viewModelPicLib.scaleX = scaleX;
                viewModelPicLib.scaleY = scaleY;
            }
        }

        // 是否现在单图编辑模式下直接跳转裁剪界面
        viewModelPicLib.singleJumpClip = viewModelPicLib.mediaRequestOptions.type == ConstLegacy.MediaType.SINGLE_FRAME_IMAGE &&
                viewModelPicLib.mediaRequestOptions.maxNum == 1 && viewModelPicLib.supportImageEdit && singleJumpClip;
    }

    /**
     * 检查拍摄相关硬件
     *
     * @return 是否有相关硬件
     */
    protected boolean checkCameraHardware() {
        // Both an image-capture and a video-capture handler must exist, since takeMedia may launch
        // either.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // 设备有相机才有资格进行取出图片、视频的操作
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list == null || list.size() == 0) return false;
            intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
            list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list != null && list.size() != 0;
        }
        UniSdkUtils.d(TAG, "has no camera");
        return false;
    }

    /**
     * 再次检查 supportCamera 字段
     *
     * @return 是否支持
     */
    private boolean checkCameraAgain() {
        // In camera mode, missing support shows a toast and ends the activity; in album mode it
        // just returns false so the album keeps working.
        if (!viewModelPicLib.mediaRequestOptions.supportCamera) {
            if ("openCamera".equals(viewModelPicLib.mediaRequestOptions.methodType)) {
                String notSupported = ResUtil.getString(mContext, "picedit_not_support_camera");
                Toast.makeText(getApplicationContext(), notSupported, Toast.LENGTH_SHORT).show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * 执行拍照动作
     */
    private void toCamera() {
        // A null type leaves the choice to the user, and the dialog is created once and reused on
        // later calls.
        if (viewModelPicLib.mediaRequestOptions.type == null) { // 表明未指定拍摄类型，需要用户选择拍摄什么
            if (chooseDialog == null) {
                chooseDialog = new ChooseDialog(this, true, type -> {
                    if (type == ChooseDialog.ChooseClickListener.ClickType.IMAGE) {
                        takeMedia(ConstLegacy.MediaType.SINGLE_FRAME_IMAGE);
                    } else if (type == ChooseDialog.ChooseClickListener.ClickType.VIDEO) {
                        takeMedia(ConstLegacy.MediaType.VIDEO);
                    }
                });
            }
            chooseDialog.show();
        } else {
            takeMedia(viewModelPicLib.mediaRequestOptions.type);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // showTip becomes true when any requested permission no longer shows a rationale, which
        // after a denial means the system will not prompt again.
        if (!OtherUtils.isPermissionsGranted(grantResults)) {
            boolean showTip = false;
            for (String s : permissions) {  // 判断用户是否勾选了不再提示，勾选时才提醒用户
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, s)) {
                    showTip = true;
                    break;
                }
            }
            // A property value of 1 shows the alerter when showTip holds, 0 shows a toast when
            // showTip holds, and other values show neither. Storage-containing requests always end
            // with code -1; for example, with value 1 and showTip false, the second branch runs
            // and the activity finishes at once without a toast.
            int propInt = SdkMgr.getInst().getPropInt("ENABLE_UNISDK_PERMISSION_TIPS", 0);
            boolean uniSdkPermissionEnabled = propInt == 1;
            String tip;
            String positiveTxt = ResUtil.getString(this, "picedit_got_it");
            if (requestCode == REQUEST_CAMERA_STORAGE) {
                tip = ResUtil.getString(this, "picedit_reject_permission_of_storage_camera_tip");
                tip = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_REJECT_RWC_PERMISSION_TIPS", tip);
            } else if (requestCode == REQUEST_CAMERA) {
                tip = ResUtil.getString(this, "picedit_reject_permission_of_camera_tip");
                tip = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_REJECT_C_PERMISSION_TIPS", tip);
            } else {
                tip = ResUtil.getString(this, "picedit_reject_permission_of_storage_tip");
                tip = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_REJECT_RW_PERMISSION_TIPS", tip);
            }
            if (uniSdkPermissionEnabled && showTip) {
                if (permAlerter != null) {
                    permAlerter.dismiss();
                }
                permAlerter = new Alerter(this);
                permAlerter.showDialog(null, tip, positiveTxt, (dialog, which) -> {
                    // Only storage-containing requests finish after the dialog; a camera-only
                    // denial leaves the album open.
                    if (requestCode == REQUEST_CAMERA_STORAGE || requestCode == REQUEST_STORAGE) {
                        // code 为 -1，表示没有权限导致的拒绝授权
                        Intent intent = new Intent();
                        intent.putExtra("code", -1);
                        setResult(RES_CODE, intent);
                        finish();
                    }
                }, null, null, null);
            } else if (requestCode == REQUEST_CAMERA_STORAGE || requestCode == REQUEST_STORAGE) {
                if (propInt == 0 && showTip) {
                    Toast.makeText(mContext.getApplicationContext(), tip, Toast.LENGTH_LONG).show();
                }
                Intent intent = new Intent();
                intent.putExtra("code", -1);
                setResult(RES_CODE, intent);
                finish();
            } else {
                if (propInt == 0 && showTip) {
                    Toast.makeText(mContext.getApplicationContext(), tip, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            UniSdkUtils.d(TAG, "onRequestPermissionsResult");
            // After a grant, the camera capability is checked again before opening; a storage
            // grant adds the first album page that onCreate deferred.
            if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_CAMERA_STORAGE) {
                if (checkCameraAgain()) toCamera(); // 获得相机权限，有必要进入相机
            } else if (requestCode == REQUEST_STORAGE) {  // 启动浏览相册界面
                viewModelPicLib.newFragment.setValue(ShowMediaFragment.class.getName());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Short-circuit order makes one press do one thing: each step that handles the press
        // returns false and stops the rest. The sequence is cancel the external load, cancel
        // compression, leave the edit state, pop a fragment, close the bucket list, and only then
        // run the default back.
        if (cancelLoadMediaFromOtherTask() && cancelImageCompressionTask() && handleEditState() &&
                quitFragment() && hideBucket()) {
            super.onBackPressed();
        }
    }

    /**
     * 处理当前编辑状态
     *
     * @return true-表示当前状态通过，false-表示当前状态需要另做处理
     */
    private boolean handleEditState() {
        // In direct-clip mode, the edit state never holds back the press.
        if (viewModelPicLib.singleJumpClip) {
            return true;
        }
        Integer currentStatus = viewModelPicLib.editState.getValue();
        // Null or 0 means not editing; any other value is reset to 0 and the press is consumed.
        if (null == currentStatus || currentStatus == 0) {
            return true;
        } else {
            viewModelPicLib.editState.setValue(0);
        }
        return false;
    }

    /**
     * 取消加载媒体任务
     *
     * @return true-表示可以继续执行返回动作，false-表示需要进一步处理
     */
    private boolean cancelLoadMediaFromOtherTask() {
        // A non-null static instance means an external load is running; it is canceled and the
        // press is consumed.
        if (LoadMediaFromOtherTask.loadMediaFromOtherTask != null) {
            LoadMediaFromOtherTask.loadMediaFromOtherTask.cancel();
            return false;
        }
        return true;
    }

    /**
     * 取消图片压缩工作
     * <p>
     * 没有压缩任务时返回 true；否则取消所有压缩任务，发送延时消息处理已压缩的图片文件，并返回 false
     *
     * @return 返回是否可以继续执行
     */
    private boolean cancelImageCompressionTask() {
        if (scaleImageLoadTasks.size() > 0) {   // 上传照片未完成则取消所有压缩任务
            onScaleCallbackListener = null;
            // Zeroing the tag makes results from this canceled round fail the tag check in the
            // scale callback.
            scaleImageLoadTasksTag = 0;
            viewModelPicLib.loadingCover.setValue(false);
            viewModelPicLib.processing.setValue(false);
            for (ScaleImageLoadTask scaleImageLoadTask : scaleImageLoadTasks) {
                scaleImageLoadTask.cancel();
            }
            scaleImageLoadTasks.clear();
            // 发送延时消息，处理已压缩的图片文件
            Message message = Message.obtain();
            // The message carries a copy, so a later clear of compressedImageFilePaths by a new
            // round cannot change the queued list; it is handled after 4000 ms.
            message.obj = new LinkedList<>(compressedImageFilePaths);
            message.what = 1;
            HandlerUtils.PicHandler.getInstance().sendMessageDelayed(message, 4000);
            return false;
        }
        return true;
    }

    private boolean quitFragment() {
        // A fragment is popped only when more than one is stacked; the last page is left for the
        // default back, which ends the activity.
        if (fragmentControl.getSize() > 1) {
            String[] previousClassName = fragmentControl.removeFragment();
            // 调整状态栏和底部栏颜色
            if (previousClassName != null) {
                // 移除已出栈 fragment 的状态
                viewModelPicLib.sysStatusController.removeState(previousClassName[0]);
                // 更新状态栏颜色，使适应到上一个 fragment 的情况
                viewModelPicLib.sysStatusController.refreshState(previousClassName[1]);
            }
            return false;
        }
        return true;
    }

    /**
     * 隐藏桶，仅在 onBackPressed 使用
     *
     * @return 如果返回 true，可继续执行 super.onBackPressed
     */
    private boolean hideBucket() {
        // An open bucket list is closed first, and that consumes the press.
        if (viewModelPicLib.showBucket.getValue() != null &&
                viewModelPicLib.showBucket.getValue()) {
            viewModelPicLib.showBucket.setValue(false);
            return false;
        }
        return true;
    }

    private void processMedia() {
        viewModelPicLib.loadingCover.setValue(true);
        // Both arrays are indexed by selectedIndex - 1, so results follow selection order. For
        // example, with three items where only item 2 needs compression, slots 0 and 2 are filled
        // in the loop and slot 1 by the callback, which then sends.
        MediaInfoEntity[] mediaInfoEntities = new MediaInfoEntity[viewModelPicLib.selectedHolder.selectedList.size()];   // 处理后的媒体数组
        boolean[] completed = new boolean[viewModelPicLib.selectedHolder.selectedList.size()];
        Arrays.fill(completed, false);
        // showSize holds the largest width and height allowed for the chosen quality.
        int[] showSize = OtherUtils.getShowSize(this, viewModelPicLib.mediaRequestOptions.quality);
        UniSdkUtils.d(TAG, "showSize: " + showSize[0] + " " + showSize[1]);
        onScaleCallbackListener = (me, tag) -> {
            // Callbacks from any round other than the current one are ignored.
            if (tag != scaleImageLoadTasksTag) return;
            mediaInfoEntities[me.selectedIndex - 1] = me;
            completed[me.selectedIndex - 1] = true;
            if (processCompleted(completed)) {
                sendMedia(mediaInfoEntities);
            }
        };
        compressedImageFilePaths.clear();
        scaleImageLoadTasksTag = System.currentTimeMillis();
        for (MediaInfoEntity mediaInfoEntity : viewModelPicLib.selectedHolder.selectedList) {
            // The index is read from the original entity before swapping to its edited version,
            // since the slot must match the user's selection.
            int selectedIndex = mediaInfoEntity.selectedIndex - 1;
            if (mediaInfoEntity.editedEntity != null) { // 编辑过
                mediaInfoEntity = mediaInfoEntity.editedEntity;
            }
            // 品质为 0、非图片，或者宽高已知且不超过展示尺寸时不压缩；宽或高为 0 时仍需压缩
            if (viewModelPicLib.mediaRequestOptions.quality == 0 || mediaInfoEntity.mediaType != ConstLegacy.MediaType.SINGLE_FRAME_IMAGE ||
                    mediaInfoEntity.width != 0 && mediaInfoEntity.height != 0 && mediaInfoEntity.width <= showSize[0] && mediaInfoEntity.height <= showSize[1]) {
                // 此时不用对图片进行压缩了
                UniSdkUtils.d(TAG, "no process width: " + mediaInfoEntity.width + " height: " + mediaInfoEntity.height);
                // Items stay as they are when quality is 0, when they are not still images, or
                // when the size is known and fits. For example, with showSize 1080x1920, an
                // 800x600 image is kept, while 3000x2000 or an unknown 0x600 goes to compression.
                mediaInfoEntities[selectedIndex] = mediaInfoEntity;
                completed[selectedIndex] = true;
            } else {    // 交给 ScaleImageLoadTask 压缩
                String[] fileNames = OtherUtils.getPreSufFix(mediaInfoEntity.name, ".");
                // The output name keeps the base name and extension and inserts a marker plus
                // time, e.g. "a.jpg" becomes "a_uni_sdk_thumb_<millis>.jpg", under the external
                // cache dir.
                String compressedFileName = fileNames[0] + "_uni_sdk_thumb_" + System.currentTimeMillis() + "." + fileNames[1];
                compressedImageFilePaths.add(getExternalCacheDir() + File.separator + compressedFileName);
                ScaleImageLoadTask scaleImageLoadTask = new ScaleImageLoadTask(this, mediaInfoEntity, onScaleCallbackListener, showSize, compressedFileName, scaleImageLoadTasksTag);
                TaskExecutor.execute(scaleImageLoadTask);
                // A non-empty task list marks a running round for cancelImageCompressionTask.
                scaleImageLoadTasks.add(scaleImageLoadTask);
            }
        }
        // 所有图片都无需压缩时直接回调
        if (processCompleted(completed)) {
            sendMedia(mediaInfoEntities);
        }
    }

    /**
     * 判断是否处理完成
     *
     * @param completed 状态数组
     */
    private boolean processCompleted(boolean[] completed) {
        for (boolean b : completed) {
            if (!b) {
                return false;
            }
        }
        // Runs only once everything is done: it clears the task list so back no longer cancels,
        // and it hides the loading cover.
        scaleImageLoadTasks.clear();
        viewModelPicLib.loadingCover.setValue(false);
        return true;
    }

    /**
     * 向调用方发送媒体
     *
     * @param mediaInfoEntities 要发送的媒体 mediaInfoEntity 数组
     */
    private void sendMedia(MediaInfoEntity[] mediaInfoEntities) {
        Intent data = new Intent();
        ArrayList<MediaInfoEntity> resultList = new ArrayList<>(mediaInfoEntities.length);
        // The list keeps the array's selection order and is returned with code 1 before the
        // activity finishes.
        Collections.addAll(resultList, mediaInfoEntities);
        data.putParcelableArrayListExtra("result", resultList);
        data.putExtra("code", 1);
        setResult(RES_CODE, data);
        finish();
    }

}
