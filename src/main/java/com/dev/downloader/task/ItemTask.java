/*
 * Downloads one file over HTTP with OkHttp: an optional HEAD request fills in an unknown size, and
 * large patch files may be split into SplitItemTask pieces. Callers run startHead, then startTask,
 * which checks the RAM budget, may split, and calls start. start either finalizes a temp file that
 * is already complete, starts each split piece, or enqueues a GET. The GET callback hands the body
 * to IoFactory and routes the outcome to Worker's onFinish, onError, retry or modeRetry.
 * modeRestart switches mirrors and, once they run out, falls back to resolve mode with a backup
 * client; the shared int state blocks later changes once cancel sets it to 12.
 */
package com.dev.downloader.task;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.callback.HeadDoneCallback;
import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.exception.NoNetworkException;
import com.dev.downloader.io.IoFactory;
import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.HttpDnsModel;
import com.dev.downloader.model.RamLimitCount;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.model.RetryModel;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.ErrorStateUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.RealConIpUtil;
import com.dev.downloader.utils.StorageUtil;
import com.dev.downloader.utils.TimeRecordUtil;
import com.dev.downloader.utils.Utilities;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.util.concurrent.atomic.AtomicInteger;

public class ItemTask
{
    private static final String TAG = "ItemTask";

    /**
     * Sentinel kept in httpCode until a GET response arrives; it is not a real HTTP status.
     */
    public static final short INVALID_HTTP_CODE = 999;

    public final DownFile downFile;
    /**
     * Weak so the task does not keep its group alive; the code checks get() for null before using
     * it.
     */
    public final WeakReference<GroupTask> groupRef;
    protected StateCallback callback;
    /**
     * bytesTotal comes from the known file size or from response headers; bytesRead is set to
     * bytesTotal on a local completion or a 416 reply.
     */
    public long bytesRead = 0L, bytesTransfer = 0L, bytesTotal = 0L;
    /**
     * onProgress sets -1, onFinish 0, onError 100 and cancel 12; once it is 12, none of those
     * methods change it again.
     */
    public int state = -100;           // 任务状态
    public ErrorState finishState = ErrorState.Ready;              // 错误码码
    public short httpCode = INVALID_HTTP_CODE;          // http错误码
    /**
     * Set only by onFinish, and only when the task was not cancelled.
     */
    public boolean checkSuc = false;

    public long timeConsumed = 0L;
    public RetryModel retry;
    public String range = "[]";            // 当前断点 - like [1-1024,512]
    public String pickIp = "";  //当前连接的ip
    public StringBuilder exMsg  = new StringBuilder();

    /**
     * Non-null only after split, and then start runs these pieces instead of issuing its own GET.
     */
    public SplitItemTask[] tasks;
    public MultiRangeState multiRangeState = MultiRangeState.None;
    /**
     * Created by split only for a non-empty piece array; start resets it to 0 before each run.
     */
    protected AtomicInteger tasksCnt;
    public ItemTask[] multiChildTasks;
    private Call getCall;  //ItemTask的get请求
    private Call headCall;   //ItemTask的head 请求
    public ReportInfo groupReport;
    public byte[] bytes = null;
    public String multiRange;

    /**
     * prepareTask copies a size that is already known into bytesTotal, so bytesTotal can be set
     * before any HEAD request.
     */
    public ItemTask(DownFile downFile, GroupTask groupTask)
    {
        this.downFile = downFile;
        this.retry = new RetryModel();
        groupRef = new WeakReference<>(groupTask);
        prepareTask();
    }

    public void setCallback(StateCallback callback)
    {
        this.callback = callback;
    }


    //在下载之前设置bytestotal
    public void prepareTask()
    {
        setBytesTotal();
    }

    /**
     * outCallback must be non-null, because the wrapper calls it directly; head invokes the
     * wrapper once, whether the HEAD is skipped, fails or succeeds.
     */
    public void startHead(HeadDoneCallback outCallback){
        head(new HeadDoneCallback() {
            @Override
            public void onDone() {
                outCallback.onDone();
            }
        });
    }

    /**
     * Fails fast with InternalMemoryNotEnough when the RAM budget rejects the size, passing a null
     * ramLimit skips that check, and split pieces (Child state) are not started here.
     */
    public void startTask(RamLimitCount ramLimit){
        long fileSize = downFile.size();
        if (ramLimit != null && !ramLimit.update(fileSize).check()) {
            finishState = ErrorState.InternalMemoryNotEnough;
            onError();
            return;
        }

        // Splits at most once and only patch files above the configured threshold, e.g. a 30 MB
        // file with a 10 MB threshold; split may still decline for threadnum or RAM mode.
        if (this.tasks == null &&
                this.downFile.isPatchType() &&
                downFile.base.config != null &&
                downFile.base.config.fileSplit != null &&
                fileSize > downFile.base.config.fileSplit.threshold) {

            LogUtil.i(TAG, "split after head: " + this);
            this.split(fileSize);
        }

        if (MultiRangeState.Child != multiRangeState) { //分段请求
            start();
        }
    }

    /**
     * Issues a HEAD only when the size is unknown and the type allows it. A success passes
     * resumeable=false, so no temp length is added to Content-Length. A failure only logs, and the
     * done callback still fires so the caller goes on to the GET.
     */
    private void head(final HeadDoneCallback headDoneCallback) {
        //获取不到文件大小,敬话尝试获取一次
        if (!setBytesTotal() && DownloadTypeUtil.shouldDoHead(downFile)) {

            Request request = build(false);
            headCall = getClient().newCall(request);
            headCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // State 12 means a cancel was requested, so the failure is expected and logged
                    // at info level.
                    if(state == 12){
                        LogUtil.i(TAG, "head - onFailure on cancel: " + call + ", " + e);
                    }else{
                        LogUtil.e(TAG, "head - onFailure: " + call + ", " + e);
                    }

                    if (headDoneCallback != null) {
                        headDoneCallback.onDone();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    LogUtil.i(TAG, "head - onResponse: " + call + ", " + response);

                    if (response.isSuccessful()) {
                        setBytesTotal(response, false);
                    }
                    // The HEAD body is never read; closing releases the connection before the
                    // callback runs.
                    response.close();
                    if (headDoneCallback != null) {
                        headDoneCallback.onDone();
                    }
                }
            });
        } else {
            if (headDoneCallback != null) {
                headDoneCallback.onDone();
            }
        }
    }

    /**
     * Marks the whole file as read and successful, then reports through Worker instead of calling
     * onFinish directly.
     */
    public void taskAlreadyDone()
    {
        this.bytesRead = bytesTotal;
        finishState = ErrorState.Success;
        Worker.getWorkerInstance().onFinish(this);
    }

    protected void start()
    {

        if (downFile.dlFinished())
        {
            return;
        }

        // A non-empty temp file whose length equals the known size, e.g. 1024 of 1024, is
        // finalized without network; if processing does not return Success, the code falls through
        // and downloads again.
        if (0 != downFile.tmpFileLength() && downFile.tmpFileLength() == downFile.size()) {
            LogUtil.i(TAG, "tmpFileLength == size");
            finishState = IoFactory.newDownFileIo(this).process();
            if (ErrorState.Success == finishState) {
                taskAlreadyDone();
                return;
            }
        }

        // Checked only after the temp-file shortcut, so a cancel stops the split starts and the
        // GET below.
        if (state == 12) { // 用户中断
            return;
        }

        if (this.tasks != null) {
            if (this.tasks.length > 0)
            {
                this.tasksCnt.set(0);  // 重置分片完成计数
            }

            for (SplitItemTask task : this.tasks) {
                // Each piece inherits the parent's current mirror index, so a mirror switch in
                // modeRestart applies to all pieces on restart.
                task.downFile.setMirrorIndex(downFile.getMirrorIndex());

                //任务有子任务的情况
                if(task.downFile.dlFinished()){
                    task.taskAlreadyDone();
                }
                else{
                    task.start();
                }
            }
        }
        else
        {

            // getClient returns the backup client when the retry model is in resolve mode.
            Request request = build(true);

            getCall = getClient().newCall(request);
            getCall.enqueue(newGetCallback());
        }
    }

    /**
     * Resetting finishState keeps the previous attempt's outcome from leaking into the new one.
     */
    public void restart()
    {
        if (state == 12)
        { // 用户中断
            return;
        }

        finishState = ErrorState.Ready;
        start();
    }

    /**
     * Retries the download on another source. When the mirror index is negative or the mirror
     * retries are used up, it enters resolve mode. For patch files the first entry makes a
     * synchronous HttpDns request and for list files it updates the host entry; later entries
     * rotate addresses or give up with onError. It then marks the retry, picks the next mirror
     * index and restarts.
     */
    public void modeRestart(boolean switchMirror){
        DownFile target = downFile;
        ConfigModel config = target.base.config;  //现在只有patch和list才有重试逻辑，所以直接用 base config就可以
        if(config == null || !(target.isListType() || target.isPatchType())){
            LogUtil.e(TAG, "null config or not target type");
            onError();
            return;
        }

        // E.g. base.retry 3 with retryState 3 gives true, which later sets the mirror index to -1.
        boolean mirrorFinish = retry.inRetryState() && retry.retryState() >= target.base.retry;

        if(target.getMirrorIndex() < 0 || mirrorFinish){

            // Ends resolve mode when there are no resolved addresses or the resolve retries
            // reached base.failover, e.g. 2 of 2.
            boolean shouldMirrorFinish = config.isHttpDnsResolveEmpty() ||
                                         retry.resolveModeRetry() >= target.base.failover;
            if(!retry.isResolveMode() && !shouldMirrorFinish){

                if(target.isPatchType()){
                    retry.markResolveMode();

                    // Temp data from the previous source is discarded before retrying through
                    // resolved addresses.
                    target.tryDeleteTmp();
                    // A false result from the HttpDns request ends the task with onError and no
                    // restart.
                    boolean callbackOnError = !(new HttpDnsTask(this.downFile.base, this.downFile.targeturl).syncReqIfNecessary());  //获取的地址条目原来就是空的?
                    if (callbackOnError) {
                        onError();
                        return;
                    }
                }else if(target.isListType()){
                    retry.markResolveMode();

                    target.tryDeleteTmp();

                    HttpDnsModel.updateWhenNone(HttpUrl.get(target.targeturl).host(), config.resolve.update);
                }
            }else {
                if(shouldMirrorFinish){
                    retry.markRetryFailState();
                    onError();
                    return;
                }else{
                    retry.markResolveMode();
                    target.tryDeleteTmp();
                    // The resolve retry count is passed to rotate to choose the next resolved
                    // address.
                    HttpDnsModel.rotate(retry.resolveModeRetry());
                }
            }
        }

        // True for InvalidDomain failures from the GET callback; the current mirror is marked
        // failed before the next one is chosen.
        if(switchMirror){
            config.fail(target.targeturl, target.getMirrorIndex());
        }
        target.setMirrorIndex(mirrorFinish ? (short)-1 :
                config.changeIndex(target.targeturl, target.getMirrorIndex(), target.mirrorBit)
        );
        // Marked before restart so that onResponse sees inRetryState and notifies the callback of
        // the retry.
        retry.markRetryState();

        restart();
    }

    /**
     * Shared routing for GET outcomes. A failure from lost network waits for the network, then
     * asks Worker to retry; other failures use modeRetry when the network is up and the type
     * supports it. Anything not retried ends in Worker.onError. A response is written through
     * IoFactory and mapped from finishState to finish, retry or error.
     */
    protected Callback newGetCallback(){
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                if(state == 12 ){
                    LogUtil.i(TAG, "onFailure for cancel: " + downFile + ", " +e);
                }else{
                    LogUtil.e(TAG, "onFailure: " + downFile + ", " + e + ", "  + call.request().headers());
                    exMsg.append("#").append(e.getClass().getSimpleName()).append(":").append(e.getMessage());
                }


                // Set before branching because the InvalidDomain test below reads the finishState
                // this produces.
                ErrorStateUtil.setErrorCode(ItemTask.this, e);

                boolean retryAvailable = false;
                if( (e instanceof NoNetworkException) ||( e instanceof ConnectException) ){ //timeoutException normal
                    NetworkTimeoutRetryUtil.onDelayNetworkCheckAndCallback(ItemTask.this); //延时网络检查
                    // Blocks while polling for the network; false means it did not return and the
                    // group was cancelled.
                    retryAvailable = blockWithNetworkLost();
                    if( retryAvailable){
                        Worker.getWorkerInstance().retry(ItemTask.this);
                    }
                }else {
                    // A cancelled task returns without reporting an error.
                    if(finishState == ErrorState.Cancel || state == 12){
                        return;
                    }

                    if(ConnectivityUtil.isNetworkAvailableFrequently()){

                        retryAvailable = DownloadTypeUtil.hasRetryMode(downFile);
                        if(retryAvailable){
                            Worker.getWorkerInstance().modeRetry(ItemTask.this,
                                    ErrorState.InvalidDomain == finishState);
                        }
                    }
                }

                if(!retryAvailable){
                    Worker.getWorkerInstance().onError(ItemTask.this);
                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.i(TAG, "onResponse: " + downFile +", " + response);

                if(retry.inRetryState()){
                    onDownloadRetry();
                }

                ItemTask.this.httpCode = (short)response.code();

                // 416 counts as usable: the requested range starts past the end, so setBytesTotal
                // treats the temp file as the whole file.
                if (!response.isSuccessful() && 416 != response.code())
                {
                    finishState = ErrorState.LinkError;
                    if (DownloadTypeUtil.hasRetryMode(downFile))
                    {
                        Worker.getWorkerInstance().modeRetry(ItemTask.this, false);
                    }
                    else
                    {
                        Worker.getWorkerInstance().onError(ItemTask.this);
                    }
                    response.close();
                    return;
                }

                // resumeable=true adds the temp length when the size is unknown, e.g. 400 bytes on
                // disk plus Content-Length 600 gives 1000.
                setBytesTotal(response, true);

                // The full size, not just the remaining bytes, is compared with free internal
                // storage.
                if (bytesTotal > StorageUtil.getAvailableInternalMemorySize(downFile.base)) {
                    finishState = ErrorState.SpaceNotEnough;

                    LogUtil.i(TAG, "Downfile not space");
                    Worker.getWorkerInstance().onError(ItemTask.this);
                    cancelForSpaceNotEnough();
                    response.close();
                    return;
                }


                downFile.onDlStart();
                // DownFileIo.process runs only when the response writer returns true; otherwise
                // finishState keeps whatever the writer set.
                if(IoFactory.newResponseIo(ItemTask.this).onResponse(call, response)){
                    finishState = IoFactory.newDownFileIo(ItemTask.this).process();
                }

                // Accumulates across attempts, so the logged cost covers every retry.
                timeConsumed += TimeRecordUtil.getConsumedMilSec(downFile);
                // If the network does not come back, the group has already been cancelled, so
                // nothing is reported.
                if(ErrorState.WriteRetry == finishState && !blockWithNetworkLost()){
                    response.close();
                    return;
                }
                if(ErrorState.Success == finishState){}
                else{
                    // The connected IP is recorded only for failed attempts.
                    pickIp = RealConIpUtil.get(call);
                }

                // Cancelled tasks report no outcome; only the response is closed.
                if (finishState != ErrorState.Cancel && state != 12)
                {
                    if(ErrorState.MultiRangeError == finishState){
                        Worker.getWorkerInstance().onError(ItemTask.this);
                    }
                    else if (ErrorState.Success == finishState)
                    {
                        Worker.getWorkerInstance().onFinish(ItemTask.this);
                    }
                    else if (ErrorState.WriteRetry == finishState)
                    {
                        Worker.getWorkerInstance().retry(ItemTask.this);
                    }
                    else if (ErrorState.WriteFileError != finishState &&
                            ErrorState.SingleFileTooLargeForInternalMemory != finishState &&
                            ErrorState.InternalMemoryNotEnough != finishState)
                    {
                        if (DownloadTypeUtil.hasRetryMode(downFile))
                        {
                            Worker.getWorkerInstance().modeRetry(ItemTask.this, false);
                        }
                        else
                        {
                            Worker.getWorkerInstance().onError(ItemTask.this);
                        }
                    }
                    else
                    {
                        Worker.getWorkerInstance().onError(ItemTask.this);
                    }
                }
                // Closed here on every path that gets this far; early returns close it themselves.
                response.close();
            }
        };
    }


    /**
     * Polls for the network for this file's base. With a live group, a lost network cancels the
     * whole group and returns false, and a regained one sets network_switch in groupReport. With
     * no group it returns true whatever the poll result.
     */
    private boolean blockWithNetworkLost() {
        boolean getNet = NetworkTimeoutRetryUtil.getInstance().poll(downFile.base);
        GroupTask groupTask = groupRef.get();
        if (groupTask != null)
        {
            if(!getNet){
                groupTask.cancelForNetworkBreak();
                return false;
            }
            else{
                groupReport.network_switch = 1;
            }
        }
        return true;
    }

    private void cancelForSpaceNotEnough() {
        Worker.getWorkerInstance().onSpaceNotEnough(ItemTask.this);
    }

    private void setBytesTotal(Response response, boolean resumeable) {
        if (416 == response.code()) {
            // The temp file length becomes both bytes read and total, which the size branch below
            // reuses.
            this.bytesRead = this.bytesTotal = downFile.tmpFileLength();
        }

        long newSize = downFile.size();
        long realSize;
        // A known size wins over any response header.
        if (0 < newSize) { // 已知文件大小
            realSize = newSize;
        } else { // 只有200的时候需要取大小，206下只需要返回的大小即可
            // The computed size is stored in downFile, so later calls take the known-size branch.
            realSize = 416 == response.code() ? this.bytesTotal
                    : Utilities.getContentLength(response) + (resumeable ? downFile.tmpFileLength() : 0L);
            downFile.setSize(realSize);
        }

        this.bytesTotal =  realSize;
    }

    /**
     * Returns false and leaves bytesTotal unchanged when the size is not yet known.
     */
    private boolean setBytesTotal() {
        long newSize = downFile.size();
        if (0 < newSize) { // 已知文件大小
            this.bytesTotal = newSize;
            return true;
        }else{
            return false;
        }
    }

    /**
     * The callback is skipped after a cancel, but the group is still asked to cancel for lack of
     * space.
     */
    public void onSpaceNotEnough()
    {
        if(callback !=null && state != 12){
            callback.onSpaceNotEnough();
        }

        if (groupRef.get() != null)
        {
            groupRef.get().cancelForNotEnoughSpace();
        }
    }

    public void onNetworkLost()
    {
        if(callback !=null && state != 12){
            callback.onNetworkLost();
        }
    }

    public void onDownloadRetry()
    {
        if(callback !=null && state != 12){
            // Mode 2 once any resolve-mode retry has happened, otherwise 1.
            short mode = (short)((retry.resolveModeRetry() > 0) ? 2 : 1);
            callback.onDownloadRetry(mode);
        }
    }

    /**
     * Unlike the other notifications, the progress callback fires even after a cancel.
     */
    public void onProgress()
    {
        if(state != 12){
            this.state = -1;
        }

        if(this.callback !=null ){
            this.callback.onProgress();
        }
    }

    /**
     * The finish hook and callback run only when the task was not cancelled; the log line is
     * always written.
     */
    public void onFinish()
    {
        if(state != 12){
            this.state = 0;
            checkSuc = true;
        }
        if(this.state==0){
            downFile.onDlFinish();
            if(this.callback !=null ){
                this.callback.onFinish(this);
            }
        }
        // Cost is in seconds, e.g. 2500 ms logs as 2.5.
        LogUtil.i(TAG, "onFinish (" + android.os.Process.myPid() + ")"
                + " Download Params=\"" + downFile.targeturl + "\""
                + " Filepath=\"" + downFile.filepath + "\""
                + " Range=" + range
                + " Bytes=" + bytesRead
                + " Cost=" + (1F * timeConsumed / 1000));
    }

    /**
     * Mirrors onFinish: error hooks run only for a task that was not cancelled, with finishState
     * passed to the callback.
     */
    public void onError()
    {
        if(state != 12) {
            this.state = 100;
        }

        if(this.state==100){
            downFile.onDlError();
            if(this.callback !=null ){
                this.callback.onError(this, finishState);
            }
        }

        LogUtil.w(TAG, "onError (" + android.os.Process.myPid() + ")"
                + " Download Params=\"" + downFile.targeturl + "\""
                + " Filepath=\"" + downFile.filepath + "\""
                + " Range=" + range
                + " Bytes=" + bytesRead
                + " Cost=" + (1F * timeConsumed / 1000));
    }

    /**
     * A finished task (state 0) keeps its state and finishState, but pending calls and all split
     * pieces are still cancelled.
     */
    public void cancel()
    {
        if (state != 0)
        {
            state = 12;
            finishState = ErrorState.Cancel;
        }
        if(headCall !=null){
            headCall.cancel();
        }
        if(getCall != null){
            getCall.cancel();
        }

        if(tasks != null){
            for (SplitItemTask task : tasks)
            {
                task.cancel();
            }
        }
    }

    /**
     * tagIt true builds a GET, otherwise a HEAD; the DownFile and this task are attached as typed
     * tags that can be read back from the request.
     */
    private Request build(boolean tagIt) {
        Request.Builder b = new Request.Builder().url(downFile.targeturl)
                .tag(DownFile.class, downFile)
                .tag(ItemTask.class, this);
        short priority = downFile.base.priority;

        if(tagIt){
            b.get();
        }else{
            b.head();
        }
        return b.build();
    }

    /**
     * Resolve mode uses the backup client chosen by the resolve retry count; otherwise the client
     * for this file's base.
     */
    private OkHttpClient getClient(){
        OkHttpClient result;
        if(retry.isResolveMode()){
            LogUtil.i(TAG, "backup client");
            result = DownloadClient.getBackupClient(downFile.base,retry.resolveModeRetry());
        }else{
            result = DownloadClient.getClient(downFile.base);
        }
        return result;

    }
    

    /**
     * Skipped when threadnum is 1 or less or in RAM mode; otherwise SplitItemTask.split divides
     * fileSize into threadnum pieces, e.g. 4.
     */
    public void split(long fileSize)
    {
        short threadnum = this.downFile.base.threadnum;
        if(1 >= threadnum)
        {
            LogUtil.w(TAG, "no split perform cause threadnum=" + threadnum);
            return;
        }
        if(this.downFile.base.rammode){
            LogUtil.w(TAG, "no split perform cause in rammode");
            return;
        }
        this.tasks = SplitItemTask.split(this, threadnum, fileSize);
        if(this.tasks.length > 0){
            this.tasksCnt = new AtomicInteger(0);
        }
    }
}
