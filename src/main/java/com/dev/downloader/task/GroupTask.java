package com.dev.downloader.task;

import android.text.TextUtils;

import com.dev.downloader.adapter.CallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.HeadDoneCallback;
import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.callback.TaskDoneCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.interceptor.OrbitClientDns;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.HttpDnsModel;
import com.dev.downloader.model.OrbitId;
import com.dev.downloader.model.RamLimitCount;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.model.SessionId;
import com.dev.downloader.model.SpeedStatistics;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.EdgeComboMerger;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.MultiRangeClientMerger;
import com.dev.downloader.utils.OrderGenerator;
import com.dev.downloader.utils.PlMirrorDistribution;
import com.dev.downloader.utils.TimeRecordUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * One download job built from a JSON description and split into ItemTask children. The constructor
 * builds the children, check validates them, and start issues head requests. When the last head
 * request is done, taskContinue and taskContinueAfterCheck start the items. Each item reports back
 * through taskDone(ErrorState), and the last one triggers the final job callback.
 */
public class GroupTask {

    private static final String TAG = "GroupTask";

    public ItemTask[] itemTasks;
    /**
     * Only taskDone(ErrorState) increments this, and only for non-Cancel states; it is compared
     * with itemTasks.length to detect the last finished item.
     */
    public final AtomicInteger finishCnt;//多少子任务完成,不管成功或失败
    public final AtomicInteger sucCnt;
    /**
     * Incremented per failed item in taskDone, but cancelForException overwrites it with
     * itemTasks.length minus sucCnt.
     */
    public final AtomicInteger failCnt;
    /**
     * Written by doOnEnd as bytes per second over timeConsumed; stays 0 when nothing was
     * transferred.
     */
    public float speed;
    /**
     * Starts at -100, becomes -1 on the first onJobStart, and is set to 12 under the object lock
     * by cancelForException; taskDone(Cancel) reads it to choose between JobCancel and
     * JobQueueClear.
     */
    public int state;//Build Down queue error,Job Finish error
    public String error;//job info error
    public BaseModel base;
    public SessionId sessionId;
    public OrbitId orbitId;
    public ReportInfo reportInfo;
    /**
     * Milliseconds, accumulated in taskDone() from the timer mark set on this object in start.
     */
    public long timeConsumed;
    /**
     * Taken from OrderGenerator.incrementAndGet at construction, so each GroupTask gets the next
     * value.
     */
    public int order;

    private final LocalFileCheckTask fileCheckTask;
    private final DownloadJobCallback jobCallback;
    private final StatePlusCallback stateCallback;
    /**
     * Set in taskContinue and nulled once taskContinueAfterCheck has started the items, so cancel
     * interrupts only a local check that is still pending or running.
     */
    private Future<?> localCheckFuture;//本地检查

    /**
     * Invoked last in taskDone(), after the end report has been sent.
     */
    private TaskDoneCallback taskDoneCallback;

    /**
     * 做一些初始化动作,downfile的初始化一定要在用户回调之前，用户回调可能要使用downfile的内容
     * @param downfile
     * @param cbFinish
     */
    public GroupTask(final JSONObject downfile, DownloadJobCallback cbFinish) {
        finishCnt=new AtomicInteger(0);
        sucCnt=new AtomicInteger(0);
        failCnt=new AtomicInteger(0);
        state=-100;
        error="";
        timeConsumed=0;
        order=OrderGenerator.incrementAndGet();
        sessionId=SessionId.newInstance();
        orbitId = OrbitId.newInstance(sessionId);
        // base must exist before DownFile.newInstances, which receives it and attaches it to every
        // DownFile.
        base=BaseModel.newInstance(downfile);
        jobCallback=cbFinish;
        fileCheckTask=new LocalFileCheckTask();
        List<DownFile> list=DownFile.newInstances(base,downfile);
        // Created after jobCallback is assigned because the StatePlusCallback constructor passes
        // jobCallback to its CallbackAdapter; all items share this one instance.
        stateCallback=newCallback();
        // With an empty list itemTasks stays null, and check then fails with "invalid downfile or
        // downlist".
        if(!list.isEmpty()){
            itemTasks=new ItemTask[list.size()];
            int i=0;
            for (DownFile downFile : list) {
                final ItemTask task=new ItemTask(downFile,this);
                task.setCallback(stateCallback);
                itemTasks[i]=task;
                i++;
            }
        }
        // Built after itemTasks is filled, since it is handed this GroupTask.
        reportInfo =ReportInfo.newInstance(this,downfile);
        if(base.logopen){
            LogUtil.setLFOpen();
        }


    }

    public void setTaskDoneCallback(TaskDoneCallback callback){
        taskDoneCallback=callback;
    }

    /**
     * Validates in stages, each guarded by valid, and returns Ready if all pass. Otherwise it
     * returns InvalidParams, or InternalMemoryNotEnoughForJob when only the RAM check fails. With
     * finishOnError it also reports cbFinish and runs taskDone so taskDoneCallback still fires.
     */
    public ErrorState check(boolean finishOnError) {
        boolean valid=true;
        ErrorState errorState= ErrorState.InvalidParams;
        //---------------------------------------------------------------------------------
        //1 字段完整性检查
        if(null!=itemTasks&&itemTasks.length>0){
            valid=true;
        }else{
            valid=false;
            error="invalid downfile or downlist";
            LogUtil.e(TAG,error);
        }
        long size=0;
        // Starts at Long.MAX_VALUE so the first item's size always replaces it; the three totals
        // are used only for the log line.
        long minSize=Long.MAX_VALUE;
        long maxSize=0;
        //---------------------------------------------------------------------------------
        //2 Get bytes
        if(valid){
            //add downfile
            Set<String> set=new HashSet<>();
            base.print();
            if(itemTasks!=null&&itemTasks.length>0){
                for (ItemTask task:itemTasks) {
                    DownFile downFile=task.downFile;
                    // error is overwritten per item, and the loop breaks at the first non-empty
                    // message, so that message is the one kept.
                    error=downFile.check();
                    String hash=downFile.simpleHash();
                    // A repeated simpleHash only logs a warning; duplicates do not fail the check.
                    if(set.contains(hash)){
                        LogUtil.w(TAG,"It may contain identical tasks: "+downFile);
                    }
                    valid=TextUtils.isEmpty(error);
                    if(!valid){
                        break;
                    }
                    set.add(hash);
                    long len=downFile.size();
                    size+=len;
                    minSize=Math.min(minSize,len);
                    maxSize=Math.max(maxSize,len);
                }
            }
            set.clear();
        }
        //---------------------------------------------------------------------------------
        //3 Zone
        if(valid){
            // Each failing test below overwrites error, so when several fail only the last message
            // survives. Example: dltCount 5, dltOffset 0 and 3 items gives 5-0>3, which is a count
            // error.
            if(!TextUtils.isEmpty(base.dltFilelist)){
                if(base.dltCount<=0||base.dltCount-base.dltOffset>itemTasks.length){
                    error="invalid [count] in downlist";
                    LogUtil.e(TAG,error);
                }
                if(base.dltOffset<0){
                    error="invalid [offset] in downlist";
                    LogUtil.e(TAG,error);
                }
                if(!base.dltValid){
                    error="invalid [count] or [offset] in downlist";
                    LogUtil.e(TAG,error);
                }
            }
            if(TextUtils.isEmpty(base.projectid)){
                error="invalid param [projectid], [projectid] is required";
                LogUtil.e(TAG,error);
            }
            if(TextUtils.isEmpty(base.downloadid)){
                error="invalid param [downloadid], [downloadid] is required";
                LogUtil.e(TAG,error);
            }

            // Inclusive range: priority 0 fails, 1 and 9 pass.
            if(base.priority < 1 || base.priority > 9){
                error="invalid param [priority]: "+(int)base.priority+", "+"which should be [1,9]";
                LogUtil.e(TAG,error);
            }

            if (TextUtils.isEmpty(base.getType())
                || base.invalidInitType) {
                error="invalid param [type], [type] is required and [type] must be one of patch/list/other";
                LogUtil.e(TAG,error);
            }


            //---------------------------------------------------------------------------------
            if(base.rammode){
                // rammode is exclusive with the finish-callback options; when it passes, ramLimit
                // is created here and later passed to every startTask.
                if(base.callbackFinishFilter||base.callbackFinishCount>0||base.callbackFinishInterval>0){
                    error="invalid param, [rammode] cannot be used with [callback_finish_filter] or [callback_finish_count] or [callback_finish_interval]";
                    LogUtil.e(TAG,error);
                }else{
                    ramLimit=new RamLimitCount(this);
                    boolean ramMore=ramLimit.check();
                    if(!ramMore){
                        errorState=ErrorState.InternalMemoryNotEnoughForJob;
                        error="ram limit ["+base.ramlimit+"] exceed";
                        LogUtil.e(TAG,error);
                    }
                }
            }
            //---------------------------------------------------------------------------------
            valid=TextUtils.isEmpty(error);
        }
        //---------------------------------------------------------------------------------
        if(!valid){
            // Without finishOnError nothing is reported; the caller only gets the returned state
            // and can use checkFail.
            if(finishOnError){
                //<--- 回调完成到业务层
                if(null!=stateCallback){
                    stateCallback.callbackAdapter.cbFinish(null,errorState);
                }
                taskDone();
                //>-----------\
            }
        }else{
            // The division cannot hit zero, because valid is true only when itemTasks has at
            // least one entry.
            LogUtil.i(TAG,"Downfile Count="+itemTasks.length+" Bytes="+size+" MinBytes="+minSize+" MaxBytes="+maxSize+" AvgBytes="+(size/itemTasks.length));
        }
        if(valid){
            errorState=ErrorState.Ready;
        }
        return errorState;
    }

    //未通过检测
    public void checkFail(String error,ErrorState errorState){
        this.error=error;
        if(null!=stateCallback){
            stateCallback.callbackAdapter.cbFinish(null,errorState);
        }
    }

    public void checkFail(String error){
        checkFail(error, ErrorState.InvalidParams);
    }

    public void start(){
        // The marks keyed by TAG, this and reportInfo are read later by taskDone() and
        // taskContinueAfterCheck to measure elapsed time.
        TimeRecordUtil.mark(TAG);
        TimeRecordUtil.mark(this);
        TimeRecordUtil.mark(reportInfo);
        Worker.getLoggerInstance().reportOnStart(reportInfo);
        //----------------------------------------------------------------------------------- 无网络检测
        if(null!=stateCallback){
            // Forwards only on the first call, while state is still -100.
            stateCallback.onJobStart();

            // No network, or wifionly without Wi-Fi, ends the job with JobFailDoneForNetwork
            // before any head request is sent.
            if(!ConnectivityUtil.isNetworkAvailableFrequently()
                    ||(base.wifionly&&!ConnectivityUtil.isWifiAvailableFrequently())
                    ){
                //<--- 回调无网络
                stateCallback.onNetworkLost();
                stateCallback.callbackAdapter.cbFinish(null, ErrorState.JobFailDoneForNetwork);
                taskDone();
                //>-----------\
                return;
            }
        }
        //-----------------------------------------------------------------------------------
        OrbitClientDns.instance.setTimeout(base.dnsTimeout);
        TimeRecordUtil.mark(base);
        final ItemTask[] downSet=itemTasks;
        if(downSet!=null&&downSet.length>0){
            // The config comes from the first item's base. CfgFileDownloadFailed is reported at
            // most once per config because of didStateCallback, and the job continues.
            ConfigModel config = downSet[0].downFile.base.fetchConfig();
            //无配置文件超时回调在这里回调接口
            if(config!=null
                    && config.useDefault
                    && !config.didStateCallback
                    && stateCallback != null){
                config.didStateCallback = true;
                stateCallback.callbackAdapter.cbFinish(null, ErrorState.CfgFileDownloadFailed);
            }
        }

        if(null!=stateCallback){
            stateCallback.onLocalCheck();
        }
        if(null!=downSet&&downSet.length>0){
            // One callback shared by every item. Each onDone bumps the counter, and only the call
            // that reaches itemTasks.length continues the job. Example: with 3 items, the third
            // onDone runs taskContinue. An item that never calls onDone leaves the job waiting
            // here.
            HeadDoneCallback callback = new HeadDoneCallback() {
                private final AtomicInteger cnt = new AtomicInteger(0);
                @Override
                public void onDone() {
                    int index = cnt.incrementAndGet();
                    if(index == itemTasks.length){
                        taskContinue();
                    }
                }
            };
            for (ItemTask task : downSet) {
                task.startHead(callback);
            }
        }
    }

    /*
     * 所有头请求完成后继续
     */
    private void taskContinue(){
        // Moves the local file check onto LocalFileCheckExecutor; a true result from
        // fileCheckTask.check ends this path without starting any item.
        localCheckFuture = LocalFileCheckTask.LocalFileCheckExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if(fileCheckTask.check(GroupTask.this)){
                    return;
                }
                taskContinueAfterCheck();
            }
        });
    }

    private void taskContinueAfterCheck(){
        // These preprocessing steps all complete before any item is started, and SpeedStatistics
        // begins only after them.
        PlMirrorDistribution.distribute(this);
        MultiRangeClientMerger.process(this);
        EdgeComboMerger.process(GroupTask.this);//边缘组合拆分
        SpeedStatistics.start(this);
        // Time since the reportInfo mark in start, so it covers both the head requests and the
        // local check.
        reportInfo.localCheckTime=(int)TimeRecordUtil.getConsumedMilSec(reportInfo);

        GlobalOptions.print();
        if(null!=stateCallback){
            //<--- 回调校验完成
            stateCallback.onRequestStart();
            //-----------\
        }
        final ItemTask[] downSet=itemTasks;
        if(null!=downSet&&downSet.length>0){
            for (ItemTask task:downSet) {
                // Items whose state is already 12 are not started.
                if(12 !=task.state){
                    task.startTask(ramLimit);
                }
            }
        }
        localCheckFuture = null;
    }

    /**
     * Stops the file check, interrupts a pending local check, and cancels every item. It then
     * reports onError with Cancel and marks the report as JobCancel. It does not call taskDone()
     * itself.
     */
    public void cancel(){
        if(null != fileCheckTask){
            fileCheckTask.cancel();
        }
        if(null != localCheckFuture){
            localCheckFuture.cancel(true);
        }
        ItemTask[] list= itemTasks;
        if(null!=list&&list.length>0){
            //-----------------------------------------------------------------------------------
            for (ItemTask task : list) {
                task.cancel();
            }
            //<--- 回调用户取消任务
            if(null!=stateCallback){
                stateCallback.onError(null, ErrorState.Cancel);
            }
            //-----------\
            reportInfo.status= ErrorState.JobCancel.code;
        }
    }

    public void cancelForNotEnoughSpace(){
        cancelForException(ErrorState.JobFailDoneForStorage, ErrorState.SpaceNotEnough);
    }

    public void cancelForNetworkBreak(){
        cancelForException(ErrorState.JobFailDoneForNetwork, ErrorState.LinkError);
    }
    /**
     * 异常会导致任务取消
     */
    private void cancelForException(ErrorState errorState, ErrorState err){
        ItemTask[] itemTasks= this.itemTasks;
        if(null!=itemTasks&&itemTasks.length >0){
            // The check and set of state 12 under the lock lets only the first of concurrent space
            // or network failures proceed; later calls return without reporting.
            synchronized (this) {
                if(12 == this.state){
                    return;
                }
                this.state = 12;
            }
            //-----------------------------------------------------------------------------------
            for (ItemTask task : itemTasks) {
                task.cancel();
                // Every item gets the same error, which may be overwritten.
                task.finishState=err;//存储错误,可能被覆盖
            }
            // Example: 5 items with 2 successes gives failCnt 3.
            failCnt.set(this.itemTasks.length -sucCnt.get());
            //<--- 回调给到用户,指定错误
            if(null!=stateCallback){
                stateCallback.callbackAdapter.cbFinish(null,errorState);
                // taskDone() runs only when a stateCallback exists.
                taskDone();
                //>----------|
            }
            //-----------\
        }
    }

    /**
     * Assigned only by check when rammode passes validation; otherwise it stays null and null is
     * passed to startTask.
     */
    public RamLimitCount ramLimit;

    private StatePlusCallback newCallback(){
        return new StatePlusCallback();
    }

    public StatePlusCallback getCallback(){
        return stateCallback;
    }

    //子任务完成会直接通知这里
    public void taskDone(ErrorState finishState) {
        //1 首先统计完成个数,包含了成功和失败
        if(ErrorState.Cancel == finishState){
            LogUtil.i(TAG,"Cancel");
        }else{
            if(ErrorState.Success != finishState){
                failCnt.incrementAndGet();
            }else{
                sucCnt.incrementAndGet();
            }
            if(finishCnt.incrementAndGet()<itemTasks.length){
                return;
            }
        }
        //2 只有一个线程经过这个分支,确保任务唯一性
        if(null!=stateCallback){
            //<--- 回调给到用户
            stateCallback.callbackAdapter.cbProgress();

            //-----------------------------------------------------------------------------------
            if(failCnt.get()<=0&&ErrorState.Cancel!=finishState){
                stateCallback.callbackAdapter.cbFinish(null, ErrorState.JobSucDone);
            }else{
                if(ErrorState.Cancel==finishState){
                    ErrorState came_from = -100 != this.state ? ErrorState.JobCancel : ErrorState.JobQueueClear;
                    stateCallback.callbackAdapter.cbFinish(null,came_from);
                }else{
                    stateCallback.callbackAdapter.cbFinish(null, ErrorState.JobFailDone);
                }
            }
            //>----------| 回调结束 ----------------------------------------------------------------
        }
        taskDone();
    }


    /**
     * Adds the time since the mark on this object; if the result is not positive, it falls back to
     * the mark stored under TAG. doOnEnd runs before the end report and before taskDoneCallback.
     */
    private void taskDone(){
        timeConsumed += TimeRecordUtil.getConsumedMilSec(this);
        if(0 >= timeConsumed){
            timeConsumed = TimeRecordUtil.getConsumedMilSec(TAG);
        }
        TimeRecordUtil.print(base);
        doOnEnd();
        Worker.getLoggerInstance().reportOnEnd(reportInfo);
        if(taskDoneCallback!=null){
            taskDoneCallback.onDone();
        }
    }

    /**
     * Sums bytes over all items and computes bytes per second. Example: 2,000,000 bytes in 4000 ms
     * gives 2,000,000/4000*1000 = 500,000. The guard keeps the speed at 0 when there are no bytes
     * or no time.
     */
    private void doOnEnd(){
        ItemTask[] list= itemTasks;
        if(null!=list&&list.length>0){
            long total=0;
            long bytes=0;
            for (ItemTask task : list) {
                total+=task.bytesTotal;
                bytes += task.bytesTransfer;
            }
            float speed = 0;
            if(0L!= bytes &&0 < this.timeConsumed){
                speed=(float)((double)bytes/(double) this.timeConsumed *1000);
            }
            this.speed = speed;
            LogUtil.i(TAG,"Finish"+" Count="+itemTasks.length+" Bytes="+total+" Success="+sucCnt.get()
                    +" DownBytes="+bytes+" DownCost="+(double)timeConsumed /1000+" DownSpeed="+this.speed);
            SpeedStatistics.stop(this);
            HttpDnsModel.resetFlag();
        }

    }

    /**
     * Only flags the report; the download itself is unaffected.
     */
    public void appSwitch(){
        if(reportInfo != null) {
            reportInfo.app_switch = 1;
        }
    }


    //---------------------------------------------------------------------------------------------
    class StatePlusCallback implements StateCallback{

        final CallbackAdapter callbackAdapter;

        public StatePlusCallback() {
            callbackAdapter=new CallbackAdapter(GroupTask.this,jobCallback);
        }

        @Override
        public void onProgress() {
            callbackAdapter.onProgress();
        }

        @Override
        public void onFinish(ItemTask task) {
            callbackAdapter.onFinish(task);
        }

        @Override
        public void onError(ItemTask itemTask, ErrorState errorState) {
            callbackAdapter.onError(itemTask,errorState);
        }

        @Override
        public void onJobStart() {
            if(-100==state){
                callbackAdapter.onJobStart();
                // Moving off -100 makes a later taskDone(Cancel) report JobCancel rather than
                // JobQueueClear, and blocks repeat onJobStart forwarding.
                state=-1;
            }
        }

        @Override
        public void onLocalCheck() {
            callbackAdapter.onLocalCheck();
        }

        @Override
        public void onRequestStart() {
            callbackAdapter.onRequestStart();
        }

        @Override
        public void onNetworkLost() {
            callbackAdapter.onNetworkLost();
        }

        @Override
        public void onDownloadRetry(short reconn) {
            callbackAdapter.onDownloadRetry(reconn);
            // Capped at 2: reconn 5 records 2, and reconn 1 records 1.
            reportInfo.dl_retry = (short) Math.min(2, reconn);
        }

        @Override
        public void onSpaceNotEnough() {
            callbackAdapter.onSpaceNotEnough();
        }
    }

}
