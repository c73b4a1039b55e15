/*
 * Plays the game for a host run. onCreate replays the Application hooks, then initialises the SDK
 * manager, the download manager and the modules manager, wiring their listeners to callback, which
 * prints a "< " line and bumps a counter. run prints a command with "> " and dispatches it by its
 * "call" field to one SDK, protocol, network, skin, patch, diagnosis, download or account entry
 * point. Most answers come later through listeners on the main looper, so the runner watches the
 * counter to know when they have stopped. Activity and permission results go on to both the SDK
 * manager and the modules manager.
 */
package example.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.thread.Worker;
import com.netease.android.protect.UnisecLoader;
import com.netease.mpay.oversea.LoginEntry;
import com.netease.mpay.oversea.core.Core;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.ntunisdk.ApplicationNeteaseGlobal;
import com.netease.ngdetect.jni.DetectProxy;
import com.netease.ngdetect.jni.bean.PropertyData;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.unifix.shell.PatchLoader;
import com.netease.ntunisdk.unifix.shell.UnifixFileHelper;
import com.netease.ntunisdk.external.protocol.data.ProtocolInfo;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.core.PluginFile;
import com.netease.ntunisdk.ngplugin.core.PluginLanguage;
import com.netease.ntunisdk.external.protocol.data.ProtocolProp;
import com.netease.ntunisdk.external.protocol.data.ProtocolProvider;
import com.netease.ntunisdk.external.protocol.utils.FetchProtocolException;
import com.netease.pharos.network.NetUtil;
import com.netease.pharos.protocolCheck.ProtocolCheck;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivityEx3;
import com.netease.unisdk.gmbridge5.data.I18nInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The example host: an Activity playing the game. It creates the SDK framework, registers its
 * listeners, forwards activity and permission results, and runs commands (one JSON object each),
 * printing each command and every callback it receives, one line each.
 */
public class GameActivity extends Activity {
    /**
     * Not final: every printed line, from run and from callback, goes through this one stream, so
     * pointing it elsewhere moves all of them.
     */
    static PrintStream out = System.out;
    /** Counts the callbacks printed, so that the runner can wait until they stop coming. */
    static final AtomicInteger callbacks = new AtomicInteger();

    /**
     * Every listener ends here. The counter is bumped after the line is printed and is never
     * reset; the runner only compares successive readings.
     */
    static void callback(String line) {
        out.println("< " + line);
        callbacks.incrementAndGet();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the pages and opened activities User kept, so a newly built activity starts with
        // nothing left open by an earlier one.
        User.reset();
        // the game's Application hooks
        ApplicationNeteaseGlobal global = new ApplicationNeteaseGlobal(getApplication());
        // The Application hooks run before SdkMgr.init, in platform order: attachBaseContext, then
        // onCreate. The activity's Application is passed as both arguments.
        global.handleOnApplicationAttachBaseContext(getApplication(), getApplication());
        global.handleOnApplicationOnCreate(getApplication(), getApplication());
        SdkMgr.init(this);
        // The listeners are set here, before any command runs, so answers to the first ntInit or
        // ntLogin are already printed.
        SdkMgr.getInst().setExtendFuncListener(json -> callback("extendFuncCall " + json));
        SdkMgr.getInst().setLoginListener((channel, code) -> callback("loginDone(" + code + ") " + channel));
        DownloadManager.init(this);
        // The callback prints only the module and its data; callType and source are dropped.
        ModulesManager.getInst().init(this, (callType, source, module, data) -> callback("module " + module + " " + data));
    }

    /** Runs one command: {"call": entry, ...input}. */
    public void run(JSONObject cmd) throws Exception {
        out.println("> " + cmd);
        SdkMgr mgr = SdkMgr.getInst();
        // getString throws when "call" is absent, so run fails instead of reaching default, which
        // only handles an unknown name that is present.
        switch (cmd.getString("call")) {
            case "ntInit":
                // The init result comes back through this lambda; a code of 0 prints "<
                // finishInit(0)".
                mgr.ntInit(code -> callback("finishInit(" + code + ")"));
                break;
            case "ntLogin":
                mgr.ntLogin();
                break;
            case "ntExtendFunc":
                // The "json" object is passed as its string form; any answer comes through the
                // extendFuncListener set in onCreate.
                mgr.ntExtendFunc(cmd.getJSONObject("json").toString());
                break;
            case "ntTrackCustomEvent":
                mgr.ntTrackCustomEvent(cmd.getString("event"), cmd.getJSONObject("json").toString());
                break;
            case "setPropStr":
                mgr.setPropStr(cmd.getString("key"), cmd.getString("value"));
                break;
            case "startActivity":
                // The intent is only recorded by Robolectric here; User.openStarted builds the
                // activity once the command has settled.
                startActivity(intentOf(cmd));
                break;
            case "protocol":
                protocol(cmd);
                break;
            case "startUp":
                // Files.walk lists a directory before its contents, so each folder exists before
                // its files are copied. relativize and resolve mirror the tree: patch/a/b.bin
                // becomes <unifix dir>/a/b.bin. REPLACE_EXISTING lets a later startUp overwrite
                // earlier copies.
                if (cmd.has("patch")) { // the hot-fix download's files, in the app's unifix folder
                    Path from = Paths.get(cmd.getString("patch"));
                    Path to = Paths.get(UnifixFileHelper.getUnifixDir(getApplication()));
                    try (Stream<Path> files = Files.walk(from)) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            if (Files.isDirectory(file)) {
                                Files.createDirectories(to.resolve(from.relativize(file).toString()));
                            } else {
                                Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                }
                // what the app's start-up does: the shell loader, which consults the hot-fix patch
                UnisecLoader loader = new UnisecLoader(this, getApplication(), getApplicationInfo().sourceDir);
                StringBuilder config = new StringBuilder();
                // Reflection lists every declared field of LoaderConfig as name=value, including
                // private ones, which is why setAccessible is needed.
                for (Field field : UnisecLoader.LoaderConfig.class.getDeclaredFields()) {
                    field.setAccessible(true);
                    config.append(field.getName()).append('=').append(field.get(loader.getConfig())).append(' ');
                }
                callback("shell config " + config);
                // The path is quoted so that an empty one shows as ''.
                callback("patch apk path '" + PatchLoader.getInstance().getApkPath(getApplication()) + "'");
                break;
            case "modules":
                // extendFunc returns its answer at once, so it is printed directly and counted as
                // a callback.
                callback("answer " + ModulesManager.getInst().extendFunc("game", cmd.getString("module"),
                        cmd.getJSONObject("json").toString()));
                break;
            case "loadSkin":
                // Without "check" the skin is loaded with a null check. Inside it, a missing
                // "signers" gives an empty list, "strict" defaults to false, "version" to null and
                // "minVersion" to 0.
                JSONObject c = cmd.optJSONObject("check");
                SkinCheckInfo skinCheck = null;
                if (c != null) {
                    List<String> signers = new ArrayList<>();
                    JSONArray listed = c.optJSONArray("signers");
                    for (int i = 0; listed != null && i < listed.length(); i++) {
                        signers.add(listed.getString(i));
                    }
                    skinCheck = new SkinCheckInfo(c.optBoolean("strict"), c.optString("version", null), c.optInt("minVersion"), signers);
                }
                new PluginFile("host").init(this, cmd.getString("path"), new PluginLanguage("en"), skinCheck, (ok, info) -> {
                    String shown = "";
                    if (info != null) {
                        // The same numeric id of app_name is read from the host's resources and
                        // from the skin's, so the line shows whether the skin changes that string.
                        int appName = getResources().getIdentifier("app_name", "string", getPackageName());
                        shown = " version=" + info.mPackageInfo.versionName + " signatures=" + info.mSignatures
                                + " app_name: '" + getString(appName) + "' in the skin: '" + info.mResources.getString(appName) + "'";
                    }
                    callback("skin loaded=" + ok + shown);
                });
                break;
            case "linkCheck":
                // All three listeners are set before check runs so that no result is missed.
                // Defaults are port 0, count 1, time 2, size 64 and interval 0.
                ProtocolCheck check = new ProtocolCheck();
                check.setmListener(result -> callback("link check " + result));
                check.setmCheckOverNotifyListener(extra -> callback("link check run over " + extra));
                check.setmCycleTaskStopListener(extra -> callback("link check cycle stopped " + extra));
                check.setmExtra(cmd.optString("extra", null));
                check.setInterval(cmd.optInt("interval"));
                // check's own return value is printed at once; the results of the checks arrive
                // later through the listeners.
                callback("link check returned " + check.check(cmd.getInt("type"), cmd.getString("ip"), cmd.optInt("port"),
                        cmd.optInt("count", 1), cmd.optInt("time", 2), cmd.optInt("size", 64)));
                break;
            case "httpReq":
                Map<String, Object> params = new HashMap<>();
                JSONObject p = cmd.optJSONObject("params");
                // A missing "params" gives an empty iterator and so an empty map; values keep the
                // types org.json parsed them into.
                for (Iterator<String> it = p == null ? Collections.emptyIterator() : p.keys(); it.hasNext(); ) {
                    String key = it.next();
                    params.put(key, p.get(key));
                }
                try {
                    // The handler formats the status and the body read as UTF-8, so status 200
                    // with body ok gives "200 ok". An IOException is printed as a callback too, so
                    // settle sees it.
                    callback("http request returned " + NetUtil.doHttpReq(cmd.getString("url"), params, "UTF-8", new HashMap<>(),
                            (status, headers, body) -> status + " " + new String(body.readAllBytes(), "UTF-8")));
                } catch (IOException e) {
                    callback("http request failed: " + e);
                }
                break;
            case "diagnose":
                DetectProxy proxy = new DetectProxy(this);
                PropertyData data = new PropertyData();
                // optString with a null fallback leaves an absent key null rather than an empty
                // string.
                data.serverIp = cmd.optString("serverIp", null);
                data.serverPort = cmd.optString("serverPort", null);
                data.url = cmd.optString("url", null);
                data.patchListUrl = cmd.optString("patchListUrl", null);
                data.serverListUrl = cmd.optString("serverListUrl", null);
                data.patchUrl = cmd.optString("patchUrl", null);
                data.fill2Detect(proxy);
                // Log lines are printed without callback, so they do not reset settle's quiet
                // period.
                proxy.setLogHook(line -> out.println("ngdetect log: " + line));
                proxy.setUploadCallback(record -> callback("diagnosis " + record));
                // uid and sid default to "u1" and "s1".
                proxy.detectInit(cmd.optString("uid", "u1"), cmd.optString("sid", "s1"), true);
                // getInt makes "scene" required; "arg" defaults to an empty string.
                proxy.diagnose(cmd.getInt("scene"), cmd.optString("arg"));
                break;
            case "download":
                // This listener is shared with cancelDownload and clearDownloadQueue, so their
                // progress and finish lines look alike.
                DownloadManager.download(cmd.getJSONObject("job"), downloadListener);
                break;
            case "downloadOptions":
                // Each option falls back to its current value, so omitted keys keep the earlier
                // setting. Mode.valueOf throws for a name that is not a constant.
                GlobalOptions.netlimit = cmd.optInt("netlimit", GlobalOptions.netlimit);
                GlobalOptions.mode = GlobalOptions.Mode.valueOf(cmd.optString("mode", GlobalOptions.mode.name()));
                if (cmd.has("lowThreads")) {
                    Worker.changeMode(cmd.getBoolean("lowThreads"));
                }
                break;
            case "cancelDownload":
                // optJSONObject passes null when "job" is absent.
                DownloadManager.cancel(cmd.optJSONObject("job"), downloadListener);
                break;
            case "clearDownloadQueue":
                DownloadManager.clearQueue(cmd.optJSONObject("job"), downloadListener);
                break;
            case "accountLogin":
                // The platform defaults to "guest". After sign-in the current user is read from
                // storage under the config's product code.
                LoginEntry.login(this, cmd.optString("platform", "guest"), () -> callback("signed in "
                        + new Storage(this, Core.config().getProductCode()).users().getCurrent().uid));
                break;
            case "exit":
                mgr.exit();
                break;
            default:
                // An unknown call is printed with out.println, not callback, so it does not move
                // the counter.
                out.println("unknown call " + cmd.optString("call"));
        }
    }

    /**
     * One listener per activity, used by every download command.
     */
    private final DownloadJobCallback downloadListener = new DownloadJobCallback() {
        @Override
        public void onProgress(JSONObject progress) {
            callback("download progress " + progress);
        }

        @Override
        public void onFinish(JSONObject result) {
            callback("download finish " + result);
        }
    };

    /**
     * Created on the first protocol command and kept, so later methods act on the same provider
     * state.
     */
    private ProtocolProvider protocolProvider;

    /** Calls the user-agreement provider: {"method": name, "uid": ..., or "prop": {url, gameId, issuer, gameName}}. */
    private void protocol(JSONObject cmd) throws Exception {
        if (protocolProvider == null) {
            protocolProvider = new ProtocolProvider();
            protocolProvider.init(this);
        }
        // uid is "" when absent.
        String uid = cmd.optString("uid");
        Object result = null;
        switch (cmd.getString("method")) {
            case "setProp":
                JSONObject p = cmd.getJSONObject("prop");
                ProtocolProp prop = new ProtocolProp();
                prop.setUrl(p.optString("url"));
                prop.setGameId(p.optString("gameId"));
                prop.setIssuer(p.optString("issuer"));
                prop.setGameName(p.optString("gameName"));
                protocolProvider.setProp(prop);
                break;
            case "checkLatestProtocol":
                // A fetch failure is printed and returns early, skipping the base-protocol line
                // printed for every other method.
                try {
                    protocolProvider.checkLatestProtocol();
                } catch (FetchProtocolException e) {
                    callback("protocol checkLatestProtocol failed: " + e.getMessage());
                    return;
                }
                break;
            case "loadLocalProtocol":
                protocolProvider.loadLocalProtocol();
                break;
            case "loadLocalProtocolFromFiles":
                protocolProvider.loadLocalProtocolFromFiles();
                break;
            case "checkNeedShowProtocolByUid":
                result = protocolProvider.checkNeedShowProtocolByUid(uid);
                break;
            case "saveConfirmByUid":
                protocolProvider.saveConfirmByUid(uid);
                break;
            case "checkNeedShowProtocolWhenLaunch":
                result = protocolProvider.checkNeedShowProtocolWhenLaunch();
                break;
            case "hasAcceptLaunchProtocol":
                result = protocolProvider.hasAcceptLaunchProtocol();
                break;
            case "setAcceptLaunchProtocol":
                protocolProvider.setAcceptLaunchProtocol();
                break;
            default:
                out.println("unknown method " + cmd.optString("method"));
        }
        // result is shown only when not null, and newlines in the text become " | " so the
        // callback stays on one line: "a\nb" prints "text=a | b".
        ProtocolInfo info = protocolProvider.getBaseProtocol();
        callback("protocol " + cmd.getString("method") + (result == null ? "" : " = " + result) + " " + info
                + (info == null || info.text == null ? "" : " text=" + info.text.replace("\n", " | ")));
    }

    /** An Intent for {"class": name, "extras": {key: string, int or boolean}}. */
    private Intent intentOf(JSONObject cmd) throws Exception {
        // setClassName with this context uses the host's package, so only classes of this app can
        // be named.
        Intent intent = new Intent().setClassName(this, cmd.getString("class"));
        JSONObject extras = cmd.optJSONObject("extras");
        for (Iterator<String> it = extras == null ? Collections.emptyIterator() : extras.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = extras.get(key);
            // The i18n key is checked before the value's type, so its value is always wrapped in
            // I18nInfo from its string form. Integer and Boolean values keep their types; any
            // other value, such as a Double or a nested object, is put as its string.
            if (GMWebviewActivityEx3.GM_I18N_INFO.equals(key)) {
                intent.putExtra(key, new I18nInfo(value.toString()));
            } else if (value instanceof Integer) {
                intent.putExtra(key, (int) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (boolean) value);
            } else {
                intent.putExtra(key, value.toString());
            }
        }
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A "result_code" extra is printed before the result is forwarded, so the printed line
        // comes before anything either manager does with it.
        if (data != null && data.hasExtra("result_code")) {
            callback("account result " + data.getStringExtra("result_code") + " " + data.getExtras());
        }
        // Both managers see every result; the request code is not filtered here.
        SdkMgr.getInst().handleOnActivityResult(requestCode, resultCode, data);
        ModulesManager.getInst().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // As with activity results, the same permission answer goes to both managers.
        SdkMgr.getInst().handleOnRequestPermissionsResult(requestCode, permissions, grantResults);
        ModulesManager.getInst().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
