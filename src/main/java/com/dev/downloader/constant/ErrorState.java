/*
 * Lists the outcomes and progress events the downloader reports, each pairing a numeric code with
 * an optional marker string and a readable description. Codes are not unique: 0 is shared by
 * JobSucDone, JobQueueClear, Success, Cancel and several progress events, so the constant itself,
 * not its code, identifies the case.
 */
package com.dev.downloader.constant;

public enum ErrorState {

    /**
     * Job-level end states share the "__DOWNLOAD_END__" marker and are told apart by code, for
     * example 0 for success and 12 for cancel.
     */
    JobSucDone(0, "__DOWNLOAD_END__", "successfully finished"),
    JobFailDone(1, "__DOWNLOAD_END__", "finished with failure"),
    JobCancel(12, "__DOWNLOAD_END__", "download cancel"),
    JobFailDoneForStorage(5, "__DOWNLOAD_END__", "failure for invalid storage"),
    JobFailDoneForNetwork(15, "__DOWNLOAD_END__", "failure for network exception"),
    JobQueueClear(0, "__DOWNLOAD_QUEUE_CLEAR__", "download queue cleared"),
    JobStart(-1, "__DOWNLOAD_START__", "download start"),

    /**
     * Per-file results with a null marker carry only a code and a description.
     */
    Success(0, null, "download suc"),
    LinkError(1, null, "link error"),
    SizeError(2, null, "size error"),
    HashError(3, null, "md5 or hash error"),
    WriteFileError(4, null, "write file error"),
    SpaceNotEnough(5, null, "storage not enough"),
    InternalMemoryNotEnough(9, null, "internal memory not enough"),
    SingleFileTooLargeForInternalMemory(9, null, "file too large for memory"),
    UnknownError(11, null, "unknown error"),
    Cancel(0, "__DOWNLOAD_CANCEL__", "download cancel"),
    Cancel_But_No_Downloading(1001, "__DOWNLOAD_CANCEL__", "no downloading jobs"),
    Cancel_But_No_Waiting(1002, "__DOWNLOAD_QUEUE_CLEAR__", "no queuing jobs"),
    ReadContentTimeout(1, null, "read timeout"),

    InvalidParams(14, "__DOWNLOAD_PARAMS_ERROR__", "invalid download param"),
    CfgFileDownloadFailed(0, "__DOWNLOAD_CONFIG_ERROR__", "get config file error"),
    InvalidDomain(1, "__DOWNLOAD_DNS_RESOLVE_FAIL__", "invalid domain or dns fail"),

    DnsTimeout(1, null, "dns timeout"),
    CertificateError(1, null, "certificate error"),
    DownloadRetry(0, "__DOWNLOAD_RETRY__", "download retry"),
    InternalMemoryNotEnoughForJob(14, "__DOWNLOAD_PARAMS_ERROR__", "memory limit exceed"),
    NetworkLost(0, "__DOWNLOAD_NETWORK_LOST__", "network lost or link reset"),
    SpaceNotEnoughForJob(0, "__DOWNLOAD_STORAGE_ERROR__", "storage not enough"),
    LocalCheck(0, "__DOWNLOAD_LOCAL_CHECK__", "checking local files"),
    JobRequestStart(0, "__DOWNLOAD_REQUEST_START__", "download request start"),
    /**
     * internal use
     */
    Ready(-99, null, null),
    /**
     * Like Ready above, these internal states use codes of -99 and lower and have neither a marker
     * nor a description.
     */
    WriteRetry(-100, null, null),
    MultiRangeError(-101, null, null);

    public short code;
    public String fn;
    public String desc;

    ErrorState(int code, String fn, String desc) {
        // Narrowed to short; every code listed here lies between -101 and 1002, so the cast keeps
        // its value.
        this.code = (short) code;
        this.fn = fn;
        this.desc = desc;
    }
}
