/*
 * Loads protocol documents described by JSON, caches them on disk and in memory, and tracks which
 * protocol version each user has accepted. checkLatestProtocol fetches the JSON for the URL in
 * mProp, sending saved ETag and Last-Modified values, and falls back to the cached file when the
 * body is empty; loadLocalProtocolFromFiles reads only the cached files. Both hand the JSON to
 * parseProtocolJson, which builds a ProtocolInfo, loads its Base64 texts, recurses into
 * sub-protocols and records results in mProtocolPools. The acceptance checks compare
 * mCurrentProtocol with "id-version" records kept by Store. init must run before anything that
 * touches mStore or the files directory, and setProp before anything that reads mProp.
 */
package com.netease.ntunisdk.external.protocol.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.netease.ntunisdk.external.protocol.Const;
import com.netease.ntunisdk.external.protocol.utils.FetchProtocolException;
import com.netease.ntunisdk.external.protocol.utils.FileUtil;
import com.netease.ntunisdk.external.protocol.utils.L;
import com.netease.ntunisdk.external.protocol.utils.Response;
import com.netease.ntunisdk.external.protocol.utils.TextCompat;
import com.netease.ntunisdk.external.protocol.utils.UrlConnectImpl;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolProvider {

    private static final String TAG = "P";
    
    /**
     * Result codes of checkNeedShowProtocolByUid and isAcceptProtocol: NO_ACCEPT when the user has
     * no record for the current protocol id, HAS_ACCEPT when the record is current or no protocol
     * is loaded, HAS_UPDATE when the record is older than what must be shown again.
     */
    public static final int HAS_ACCEPT = 1;
    public static final int HAS_UPDATE = 2;
    public static final int NO_ACCEPT = 0;
    private Context mContext;
    /**
     * Every text loaded or downloaded passes through handle with the issuer and game name from
     * mProp before it is stored on a ProtocolInfo.
     */
    private ProtocolTextHandler mTextHandler = new ProtocolTextHandler();
    private Store mStore;
    /**
     * URL that mCurrentProtocol was loaded for; when mProp's URL no longer matches it, the current
     * protocol is dropped and the new URL recorded.
     */
    private String mCurCompactUrl;
    private ProtocolInfo mCurrentProtocol;
    /**
     * Caches only a true answer from Store; while false, each hasAcceptLaunchProtocol call asks
     * Store again.
     */
    private boolean hasAcceptLaunchProtocol = false;
    private ProtocolProp mProp;
    /**
     * Parsed protocols keyed by their URL, top-level and sub-protocols alike; an entry is put only
     * when its text is non-empty, so parseProtocolJson can return a pooled result instead of
     * loading again.
     */
    private HashMap<String,ProtocolInfo> mProtocolPools = new HashMap<>();

    /**
     * Appends one URL-encoded k=v pair, choosing "&" when the host already has a query. Example:
     * ("h?x=1", "a", "b c") gives "h?x=1&a=b+c", and ("h", "a", "b") gives "h?a=b". An empty k or
     * v, or an encoding failure, returns host unchanged with no separator added.
     */
    static String encodeQs(String host, String k, String v){
        if(TextUtils.isEmpty(k) || TextUtils.isEmpty(v)) return host;
        StringBuilder sb = new StringBuilder(host);
        
        if(host.contains("?")){
            sb.append("&");
        }else{
            sb.append("?");
        }

        try {
        	sb.append(URLEncoder.encode(k, "utf-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(v, "utf-8"));
            return sb.toString();
        } catch (Exception e1) {
        }
        return host;
    }
    
    /**
     * 初始化 ProtocolProvider
     * @param context
     */
    public void init(Context context){
        // Only the first call counts; later calls with another context are ignored and the Store
        // is not recreated.
        if(mContext!=null) return;
        L.d(TAG, "init ProtocolProvider");
        mContext = context;
        initStore(mContext);
    }
    
    /**
     * 设置上下至 ntunisdk中调用 @see init
     * @param context
     */
    @Deprecated
    public void setContext(Context context){
        // Kept as an alias that simply forwards to init.
        init(context);
    }

    public ProtocolInfo getBaseProtocol(){
        // Null before any load, right after the request URL changes, or when loadLocalProtocol
        // finds no bundled asset.
        return mCurrentProtocol;
    }
    
    public void setProp(ProtocolProp prop){
        mProp = prop;
    }
    
    /**
     * 获得线上最新的协议
     * @throws FetchProtocolException
     */
    public void checkLatestProtocol() throws FetchProtocolException{
        String url = getRequestUrl();
        // The first call records the URL; a different URL clears mCurrentProtocol so the protocol
        // for the new URL is parsed from scratch.
        if(TextUtils.isEmpty(mCurCompactUrl)){
            mCurCompactUrl = url;
        }else{
            if(!mCurCompactUrl.equals(url)){
                mCurrentProtocol = null;
                mCurCompactUrl = url;
            }
        }
        L.d(TAG, "start checkLatestProtocol !! ");
        
        // The network fetch is skipped whenever ProtocolInfo.isNeedUpdate reports true for the
        // current protocol, which is then left as it is.
        if(ProtocolInfo.isNeedUpdate(mCurrentProtocol)){
            L.d(TAG, "start checkLatestProtocol [isNeedUpdate = true]!! ");
            return;
        }
        
        JSONObject json = getProtocolFromServer(url);
        // Null covers an empty body with no cached copy and a body that is not a JSON object;
        // mCurrentProtocol is then left unchanged.
        if(json == null){
            throw new FetchProtocolException();
        }
        // Passing true lets parseProtocolJson compare against the stored local version and
        // download texts when the server's version is newer.
        mCurrentProtocol = parseProtocolJson(url, json, true);
    }
    
    private String getRequestUrl() {
        // Requires setProp first; a null or whitespace-only URL becomes "", while a non-blank URL
        // is returned untrimmed.
        String url = mProp.getUrl();
        if(url == null || (TextUtils.isEmpty(url.trim()))){
            url = "";
        }
        return url;
    }
    
    /**
     * Builds conditional-request headers from the validators saved under this URL digest; values
     * that are empty are left out, so the first fetch of a URL sends no such headers.
     */
    private HashMap<String,String> prepareHeader(String md5){
        HashMap<String,String> headers = new HashMap<String,String>();
        String etag = getLocalETag(md5);
        L.d("ETag:"+etag);
        if(!TextUtils.isEmpty(etag)){
            headers.put(Const.IF_NONE_MATCH, etag);
        }
        String modifyTime = getModifyTime(md5);
        L.d("lastModifyTime:"+modifyTime);
        if(!TextUtils.isEmpty(modifyTime)){
            headers.put(Const.IF_MODIFIED_SINCE, modifyTime);
        }
        return headers;
    }

    /**
     * 从服务器获取协议文本
     * @param url
     * @return
     */
    private JSONObject getProtocolFromServer(String url){
        // The game id is added only to the request; the digest used for the cache file and the
        // saved validators is taken from the bare URL.
        String requestUrl = encodeQs(url, Const.GAMEID, mProp.getGameId());
        L.d(TAG, "requestUrl :" + requestUrl);
        String md5 = TextCompat.md5(url);
        Response res = UrlConnectImpl.fetch(requestUrl, prepareHeader(md5));
        String resp = res.getContentStr();
        L.d(TAG, "getProtocolFromServer : \n" + resp + ", response code:" + res.getStatus());

        // An empty body falls back to the copy saved by an earlier successful fetch; without one
        // the method returns null.
        if(TextUtils.isEmpty(resp)){
            resp = getProtocolText(url);
            if(TextUtils.isEmpty(resp)){
                return null;
            }
        } else {
            String path = getProtocolTextSavePath(url);
            L.d(TAG, "save protocol path = " + path + ", origin:" + url);
            // ETag and Last-Modified are saved only after the body is written, so later
            // conditional headers always refer to content that is on disk.
            boolean ret = FileUtil.writeFile(path, resp);
            if(ret){
                saveETag(md5, res.getHeaderProperty(Const.ETAG));
                saveModifyTime(md5, res.getHeaderProperty(Const.LAST_MODIFIED));
                L.e(TAG, "save Protocol success");
            }else{
                L.e(TAG, "save Protocol error");
            }
        }
        
        JSONObject json = null;
        // A body that is not a JSON object yields null here after it has already been written to
        // the cache file.
        try {
            json = new JSONObject(resp);
        } catch (JSONException e) {
            L.e(TAG, "jsonException >> " + e.getMessage());
        }
        return json;
    }
    
    /**
     * 解析json
     * @param url
     * @param json
     * @param needNoticeUpdateProtocol
     */
    private ProtocolInfo parseProtocolJson(String url, JSONObject json,
            boolean needNoticeUpdateProtocol) {
        if(json == null){
            return null;
        }
        // Without the version object the JSON is not treated as a protocol and null is returned;
        // callers treat that as a failed load.
        JSONObject jsonVersionId = json.optJSONObject(Const.VERSION_ID);
        if(jsonVersionId == null){
            // 没有协议版本号，不进行处理
            return null;
        }
        // The id comes from the nested version object and the version from the top-level object
        // under the same key; optInt gives 0 when either is missing.
        int id = jsonVersionId.optInt(Const.ID);
        L.d(TAG, "id = " + id);
        int version = json.optInt(Const.ID);
        L.d(TAG, "version = " + version);
        int localVersion = mStore.getLocalVersion(id);
        L.d(TAG, "localVersion = " + localVersion);
        // Texts are downloaded only in online mode and when the stored version is unset or older.
        // Example: local 3 and version 4 gives true, local 4 and version 4 gives false, and local
        // 0 always gives true.
        boolean needUpdate = needNoticeUpdateProtocol && (localVersion <= 0 || version > localVersion);

        // A pooled entry is returned as is unless a sub-protocol URL is not pooled yet or the
        // pooled version is below the JSON's version (pooled 3, JSON 5 forces a reload).
        if(mProtocolPools.containsKey(url)){
            ProtocolInfo info = mProtocolPools.get(url);
            boolean needload = false;
            if(info != null){
                JSONArray jsonSubProtocols = json.optJSONArray(Const.SUB_PROTOCOL);
                if(jsonSubProtocols != null){
                    int size = jsonSubProtocols.length();
                    for(int i=0; i<size; i++){
                        JSONObject item = jsonSubProtocols.optJSONObject(i);
                        String childUrl = item.optString(Const.PROTOCOL_URL);
                        if(!mProtocolPools.containsKey(childUrl)){
                            // 子协议不完整
                            needload = true;
                            // A missing child forces downloads only in online mode; offline it
                            // just causes the cached files to be parsed again.
                            if(needNoticeUpdateProtocol){
                                needUpdate = true;
                            }
                            break;
                        }
                    }
                }
                if(!needload){
                    if(info.version < version){
                        needload = true;
                    }
                }
                L.d(TAG, "[parseProtocolJson] need load:" + needload);
            }
            if(needload == false){
                L.d(TAG, "[parseProtocolJson] no need load:" + url);
                return info;
            }
        }

        L.d(TAG, "needUpdateProtocol = " + needUpdate);
        // textAlign defaults to 1, isMinorChange to false and prevMajorChangeId to 0 when the JSON
        // lacks them.
        ProtocolInfo protocolInfo = new ProtocolInfo(id, url);
        protocolInfo.version = version;

        /*-load i18n-*/
        L.d(TAG, "Url : " + url);
        JSONObject jsonI18n = json.optJSONObject(Const.I18N);
        if (jsonI18n != null) {
            GlobalInfo globalInfo = new GlobalInfo();
            globalInfo.title = jsonI18n.optString(Const.UNISDK_PROTOCOL_TITLE);
            globalInfo.confirm = jsonI18n.optString(Const.UNISDK_PROTOCOL_CONFIRM);
            globalInfo.accept = jsonI18n.optString(Const.UNISDK_PROTOCOL_ACCEPT);
            globalInfo.reject = jsonI18n.optString(Const.UNISDK_PROTOCOL_REJECT);
            globalInfo.alertMsg = jsonI18n.optString(Const.UNISDK_PROTOCOL_REJECT_CONFIRM_MSG);
            globalInfo.alertCancel = jsonI18n.optString(Const.UNISDK_PROTOCOL_REJECT_CONFIRM_BACK);
            // The reject-confirmation dialog reuses the confirm label for its confirm button.
            globalInfo.alertConfirm = globalInfo.confirm;
            protocolInfo.globalInfo = globalInfo;
        }
        protocolInfo.textAlign = json.optInt(Const.TEXT_ALIGN, 1);
        protocolInfo.isMinorChange = json.optBoolean(Const.IS_MINOR_CHANGE, false);
        protocolInfo.prevMajorChangeId = json.optInt(Const.PREV_MAJOR_CHANGE_ID, 0);

        // Online mode downloads and checks the texts; otherwise they are read from the cached
        // files named in the JSON.
        if (needUpdate) {
            /* 需要更新协议 */
            downloadProtocolText(protocolInfo, json);
            // A failed download keeps the old version, so the next parse tries again.
            if (!TextUtils.isEmpty(protocolInfo.text)) {
                mStore.updateLocalVersion(protocolInfo.id, protocolInfo.version);
            }
        } else {
            /* 不需要更新协议 */
            loadLocalProtocolText(json, protocolInfo);
        }
        
        // Only a protocol with text is pooled, so a failed load is retried on the next parse
        // instead of being served from the pool.
        if(!TextUtils.isEmpty(protocolInfo.text)){
            // 验证内容有效化
            mProtocolPools.put(url, protocolInfo);
        }
        // 解析子协议,子协议顶层协议保持一致。
        JSONArray jsonSubProtocols = json.optJSONArray(Const.SUB_PROTOCOL);

        L.d(TAG, "start check sub protocol:" + jsonSubProtocols);
        // Each child is fetched from the server in update mode or read from its cached file
        // otherwise, then parsed recursively with the same flag. Children with an empty URL, a
        // failed parse or empty text are left out. subProtocol is replaced only when the array has
        // entries.
        if (jsonSubProtocols != null && jsonSubProtocols.length() > 0) {
            int subProtocolCount = jsonSubProtocols.length();
            protocolInfo.subProtocol = new ArrayList<>(subProtocolCount);
            for (int i = 0; i < subProtocolCount; i++) {
                JSONObject item = jsonSubProtocols.optJSONObject(i);
                String childUrl = item.optString(Const.PROTOCOL_URL);
                if(!TextUtils.isEmpty(childUrl)){
                    ProtocolInfo childInfo = null;
                    if(needUpdate){
                        L.d(TAG, "Url[subProtocol] : " + childUrl);
                        JSONObject childJSON = getProtocolFromServer(childUrl);
                        if(childJSON!=null){
                            childInfo = parseProtocolJson(childUrl, childJSON, needNoticeUpdateProtocol);
                        }
                    }else{
                        L.d(TAG, "local[subProtocol] : " + childUrl);
                        // Any failure reading or parsing the cached child JSON, including a
                        // missing file, is swallowed and the child is skipped.
                        try {
                            String childText = getProtocolText(childUrl);
                            JSONObject childJSON = new JSONObject(childText);
                            childInfo = parseProtocolJson(childUrl, childJSON, needNoticeUpdateProtocol);
                        } catch (Exception e) {
                        }
                    }
                    if(childInfo != null && !TextUtils.isEmpty(childInfo.text)){
                        protocolInfo.subProtocol.add(childInfo);
                        mProtocolPools.put(childUrl, childInfo);
                    }
                }
            }
        }
        return protocolInfo;
    }
    
    
    /**
     * Decodes the cached Base64 full text and, if present, the update text, then stores the local
     * version. reviewText is the same handled text as text. If an exception occurs after text is
     * set, such as while decoding the update text, text stays set but the version is not stored
     * and false is returned.
     */
    private boolean loadLocalProtocolText(JSONObject json, ProtocolInfo protocolInfo){
        try {
            // 无更新时 更新协议使用 full的text
            String fullText = getProtocolText(json.optString(Const.FULL_TEXT_BASE64_HTTPS_URL));//review
            String text = new String(Base64.decode(fullText, Base64.DEFAULT), "UTF-8");
            if(!TextUtils.isEmpty(text)){
                String original = mTextHandler.handle(text, mProp.getIssuer(), mProp.getGameName());
                protocolInfo.text = original;
                // 更新协议
                String updateText = getProtocolText(json.optString(Const.FULL_TEXT_UPDATE_BASE64_HTTPS_URL));
                if(!TextUtils.isEmpty(updateText)){
                    updateText = new String(Base64.decode(updateText, Base64.DEFAULT), "UTF-8");
                    protocolInfo.updateText = mTextHandler.handle(updateText, mProp.getIssuer(), mProp.getGameName());
                }

                protocolInfo.reviewText = original;
                // 更新保存的protocol version
                mStore.updateLocalVersion(protocolInfo.id, protocolInfo.version);
                return true;
            }
        } catch (Exception e1) {
        }
        return false;
    }
    
    /**
     * Both texts come from download, each checked against its own hash. reviewText takes the
     * handled full text, or the unhandled empty or null result when the download failed.
     */
    private void downloadProtocolText(ProtocolInfo protocolInfo, JSONObject json){
        // 保存review full text
        String fullText = download(json.optString(Const.FULL_TEXT_BASE64_HTTPS_URL), json.optString(Const.HASH));
        if(!TextUtils.isEmpty(fullText)){
            fullText = mTextHandler.handle(fullText, mProp.getIssuer(), mProp.getGameName());
            protocolInfo.text = fullText;
        }
        // 保存 update full text
        String updateText = download(json.optString(Const.FULL_TEXT_UPDATE_BASE64_HTTPS_URL), json.optString(Const.HASH_UPDATE));
        if(!TextUtils.isEmpty(updateText)){
            String original = mTextHandler.handle(updateText, mProp.getIssuer(), mProp.getGameName());
            protocolInfo.updateText = original;
        }
        // review text
        protocolInfo.reviewText = fullText;
    }

    /**
     * Hash 为Base64编码之前的MD5
     * @param reviewUrl
     * @param hash
     */
    private String download(String reviewUrl, String hash) {
        // A cached copy that decodes to non-empty text is returned at once, with no hash check and
        // no network request. Otherwise the body is fetched with conditional headers and cached
        // like getProtocolFromServer does, falling back to the cached body when the response is
        // empty.
        if(TextUtils.isEmpty(reviewUrl)) return null;
        String fullTextBase64 = getProtocolText(reviewUrl);
        if(!TextUtils.isEmpty(fullTextBase64)){
            String text = null;
            try {
                text = new String(Base64.decode(fullTextBase64, Base64.DEFAULT), "UTF-8");
            } catch (Exception e) {
            }
            if(!TextUtils.isEmpty(text)){
                return text;
            }
        }
        
        String md5 = TextCompat.md5(reviewUrl);
        Response res = UrlConnectImpl.fetch(encodeQs(reviewUrl, Const.GAMEID, mProp.getGameId()), prepareHeader(md5));
        String resp = res.getContentStr();
        if(TextUtils.isEmpty(resp)){
            resp = getProtocolText(reviewUrl);
            if(TextUtils.isEmpty(resp)){
                return null;
            }
        } else {
            String path = getProtocolTextSavePath(reviewUrl);
            L.d(TAG, "save protocol path = " + path + ", origin:" + reviewUrl);
            boolean ret = FileUtil.writeFile(path, resp);
            if(ret){
                saveETag(md5, res.getHeaderProperty(Const.ETAG));
                saveModifyTime(md5, res.getHeaderProperty(Const.LAST_MODIFIED));
                L.e(TAG, "save Protocol success");
            }else{
                L.e(TAG, "save Protocol error");
            }
        }
        // An empty hash returns the body exactly as received; only with a hash is it
        // Base64-decoded and checked.
        if(TextUtils.isEmpty(hash)){
            return resp;
        }
        String text = null;
        try {
            text = new String(Base64.decode(resp, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            return null;
        }
        // The digest of the decoded text must equal hash ignoring case; on a mismatch or a decode
        // failure null is returned.
        String newMD5 = TextCompat.md5(text);
        L.d(TAG, "textMd5 = " + newMD5);
        if(hash.equalsIgnoreCase(newMD5)){
            L.d(TAG, "MD5 match");
            return text;
        }
        return null;
    }

    public boolean checkNeedShowProtocolWhenLaunch(){
        // True only when a protocol is loaded and Store has no acceptance recorded for its id.
        if(mCurrentProtocol == null) return false;
        boolean hasAccept = mStore.hasUserAcceptProtocol(mCurrentProtocol.id);
        return !hasAccept;
    }
    
    /**
     * 检查是否是最后一个确认的协议。
     */
    public int checkNeedShowProtocolByUid(String uid) {
    	
        // No loaded protocol means nothing to show, so HAS_ACCEPT; a user with no records at all
        // gets NO_ACCEPT before any version comparison.
        if(mCurrentProtocol == null) {
        	return HAS_ACCEPT;
        }
        
        List<String> list = mStore.getAcceptedProtocolsByUid(uid); 
        
        if (list == null || list.size() == 0) {
            return NO_ACCEPT;
        }
        
        boolean isAccept;
        
        int acceptState = isAcceptProtocol(uid, mCurrentProtocol, list);
        
		// Only NO_ACCEPT and HAS_ACCEPT mean accepted or not. Any other value, such as HAS_UPDATE,
		// is logged as needing an update and returned unchanged.
		if (acceptState == NO_ACCEPT || acceptState == HAS_ACCEPT) {
			isAccept = acceptState != NO_ACCEPT;
			L.d(TAG, "%s isAccept = %b", uid, isAccept);
		} else {
			L.d(TAG, "%s is need Update", uid);
		}     
        
        return acceptState;
    }

	/**
	 * Finds the first record whose prefix is the id plus "-": for id 12, "12-5" matches and
	 * "120-3" does not. For a major change the record must equal the current "id-version" exactly;
	 * otherwise HAS_UPDATE.
	 */
	private int isAcceptProtocol(String uid, ProtocolInfo curProtocol, List<String> list) {

		if (curProtocol == null) {
			return HAS_ACCEPT;
		}
		L.d(TAG, "isAcceptProtocol : " + curProtocol.toString());
		// 修订版的版本号不影响账号；
		String curIdVersion = null;
		for (String s : list) {
			if (s.startsWith(curProtocol.id + "-")) {
				curIdVersion = s;
				break;
			}
		}
		L.d(TAG, "curIdVersion = " + curIdVersion);
		if (curIdVersion == null) {
			return NO_ACCEPT;
		}
		if (curProtocol.isMinorChange) {
			// If Store reports 5 for "12-5" and prevMajorChangeId is 6, a major version was
			// skipped and HAS_UPDATE results; with prevMajorChangeId 4 or 0 the record is moved to
			// the current version and HAS_ACCEPT results.
			int curVersion = mStore.getAcceptedProtocolVersion(curIdVersion);
			if (curProtocol.prevMajorChangeId > 0 && curVersion < curProtocol.prevMajorChangeId) {
				return HAS_UPDATE; //需要捕获所有跳版本；需要重新获取最新协议
			} else {
				// 修订版本，不需要重新弹协议
				if (!curIdVersion.equals(curProtocol.id + "-" + curProtocol.version)) {
					// Edits the list obtained from Store in place and saves the whole list for
					// uid, so the user is not asked again for a minor revision.
					list.remove(curIdVersion);
					list.add(curProtocol.id + "-" + curProtocol.version);
					mStore.acceptProtocol(list, uid);
				}
			}
		} else {
			String protocolV = curProtocol.id + "-" + curProtocol.version;
			L.d(TAG, "protocolV : " + protocolV);
			if (!curIdVersion.equals(protocolV)) {
				return HAS_UPDATE;
			}
		}

		return HAS_ACCEPT;

	}

    /**
     * 用户确定协议后保存协议记录
     */
    public void saveConfirmByUid(String uid){
    	// Ignored for an empty uid or when no protocol is loaded; acceptStatus is set only on the
    	// in-memory info before Store records the acceptance.
    	if(TextUtils.isEmpty(uid)) return;
        if(mCurrentProtocol == null) return;
        mCurrentProtocol.acceptStatus = 1;
        mStore.acceptProtocol(mCurrentProtocol, uid);
    }

    /**
     * 根据网络地址获得协议text信息
     * @param url
     * @return
     */
    public String getProtocolText(String url){
        // Returns the cached body for url from the protocol directory, or null when url is null or
        // nothing has been saved for it.
        if(url == null) return null;
        String path = getProtocolTextSavePath(url);
        if(new File(path).exists()){
            return FileUtil.readFile(path,"UTF-8");
        }
        return null;
    }
    
    public boolean hasAcceptLaunchProtocol(){
        // A missing Store leaves the answer false without caching anything.
        if(!hasAcceptLaunchProtocol){
            if(mStore != null){
                hasAcceptLaunchProtocol = mStore.hasAcceptLaunchProtocol();
            }
        }
        return hasAcceptLaunchProtocol;
    }
    
    public void setAcceptLaunchProtocol() {
		// Writes to Store only while the cached flag is false; the flag itself is not set here, so
		// the next hasAcceptLaunchProtocol call reads it back from Store. Needs init to have run.
		if(!hasAcceptLaunchProtocol){
			mStore.setAcceptLaunchProtocol();
		}
	}

    /**
     * 获取协议文本的保存路径
     * @param url
     * @return
     */
    private String getProtocolTextSavePath(String url){
        // Cache files live in the app's files directory under "protocol", created on demand; each
        // URL maps to one file named by its digest, which every successful fetch overwrites.
        File dir = new File(mContext.getFilesDir(), "protocol");
        if(!dir.exists()){
            dir.mkdirs();
        }
        String md5 = TextCompat.md5(url);
        String name = File.separator + md5; // cache txt file
        File file = new File(dir, name);
        return file.getAbsolutePath();
    }
    
    /**
     * Replaces any existing Store; init calls this once.
     */
    public void initStore(Context context){
        mStore = new Store(context);
    }
    
    public boolean isProtocolUrlChanged(){
        // True only when a URL has been recorded and mProp now holds a different raw URL.
        return ((mProp != null) && !TextUtils.isEmpty(mCurCompactUrl) && !mCurCompactUrl.equals(mProp.getUrl()));
    }

    /**
     * Fallback to the bundled asset with id 0 and version 0, without JSON or sub-protocols;
     * mCurrentProtocol becomes null when the asset is missing. mCurCompactUrl is not touched.
     */
    public void loadLocalProtocol(){
        L.d(TAG, "loadLocalProtocol");
        mCurrentProtocol = new ProtocolInfo(0, null);
        mCurrentProtocol.version = 0;
        if(FileUtil.isAssetsFileExist(mContext, Const.PROTOCOL_DEFAULT_FILE_NAME)){
        	mCurrentProtocol.text = FileUtil.readAssetsFileAsString(mContext, Const.PROTOCOL_DEFAULT_FILE_NAME);
        } else {
            mCurrentProtocol = null;
        }
    }
    
    /**
     * Offline load: with the same URL and a protocol already loaded it returns at once; otherwise
     * it parses the cached JSON with the flag false, so no network request is made. A missing or
     * unparsable cache, or a null result, throws.
     */
    public void loadLocalProtocolFromFiles() throws Exception{
        String url = getRequestUrl();
        L.d(TAG, "load local protocol : requestUrl = " + url);
        if(TextUtils.isEmpty(mCurCompactUrl)){
            mCurCompactUrl = url;
        }else{
            if(mCurCompactUrl.equals(url)){
                if(mCurrentProtocol != null){
                    return;
                }
            }else{
                mCurrentProtocol = null;
                mCurCompactUrl = url;
            }
        }
        try {
            L.d(TAG, "start load local protocol !! ");

            // mCurCompactUrl equals url at this point, so the cached file and the pool key match.
            String content = getProtocolText(mCurCompactUrl);
            JSONObject json = new JSONObject(content);

            mCurrentProtocol = parseProtocolJson(url, json, false);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("load local protocol error!");
        }

        if(mCurrentProtocol == null){
            throw new Exception("load local protocol error!");
        }
    }
    
	public int getAppVersionCode() {
		return mStore.getAppVersionCode();
	}
	
	public long getLastUploadTime(){
		return mStore.getLastUploadTime();
	}

	/**
	 * Validators are stored per URL digest; getProtocolFromServer and download save them after a
	 * successful write, and prepareHeader reads them back.
	 */
	public String getLocalETag(String md5){
        return mStore.getETag(md5);
    }

    public void saveETag(String md5, String etag){
        mStore.saveETag(md5, etag);
    }

    public String getModifyTime(String md5){
        return mStore.getModifyTime(md5);
    }

    public void saveModifyTime(String md5, String modifyTime){
        mStore.saveModifyTime(md5, modifyTime);
    }

    public void saveUploadClassTag(int isUpload, long appVersion, String weCode, String weInfo) {
    	mStore.saveUploadClassTag(isUpload, appVersion, weCode, weInfo);
	}

    /**
     * Zero means unset: the getters copy the current protocol's id or version on the first read
     * that finds zero and keep it, even if mCurrentProtocol later changes, until a setter
     * overwrites it. With the asset fallback, whose id and version are 0, every read looks again.
     */
    private int launchProtocolId;
    private int launchProtocolVersion;
    public int getLaunchProtocolId() {
    	if(launchProtocolId == 0){
    		launchProtocolId = mCurrentProtocol != null ? mCurrentProtocol.id : 0;
        }
    	return launchProtocolId;
    }
    public synchronized void setLaunchProtocolId(int launchProtocolId) {
    	this.launchProtocolId = launchProtocolId;
    }
	public int getLaunchProtocolVersion() {
		if(launchProtocolVersion == 0){
			launchProtocolVersion = mCurrentProtocol != null ? mCurrentProtocol.version : 0;
        }
        return launchProtocolVersion;
    }
    public synchronized void setLaunchProtocolVersion(int launchProtocolVersion) {
    	L.d(TAG, "setLaunchProtocolVersion [Manager]: " + launchProtocolVersion);
        this.launchProtocolVersion = launchProtocolVersion;
    }
}
