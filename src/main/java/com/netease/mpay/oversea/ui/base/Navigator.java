package com.netease.mpay.oversea.ui.base;

import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.ui.ResultHandler;

/** Ends an account flow with its result to the game, and reads the results of the pages it started. */
public interface Navigator {
    /**
     * Ends the flow with the result. The activity sends null extras as an empty Bundle.
     */
    void finish(ResultHandler.Result result, Bundle extras);

    ResultHandler.Result parseResult(Intent data);
}
