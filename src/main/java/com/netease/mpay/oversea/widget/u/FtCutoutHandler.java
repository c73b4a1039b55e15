/*
 * Uses reflection to ask the device whether it supports a particular display feature, and
 * describes its screen cutout as one inset the height of the notch, on a side chosen by
 * orientation. Each padding call rebuilds the cutoutInfos array inherited from CutoutHandler, and
 * adjust hands the given rules to the base class's applyRules.
 */
package com.netease.mpay.oversea.widget.u;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Window;

import com.netease.mpay.oversea.widget.ScreenUtils;

import java.lang.reflect.Method;

/**
 * FTOS 屏幕刘海处理
 */
public class FtCutoutHandler extends CutoutHandler {

    @Override
    protected boolean hasFtFeature(Context context) {
        Class<?> ftFeature;
        try {
            ClassLoader classLoader = context.getClassLoader();
            ftFeature = classLoader.loadClass("android.util.FtFeature");
            Method[] methods = ftFeature.getMethods();
            if (methods != null) {
                for (Method method : methods) {
                    // Each public method named isFeatureSupport, matched case-insensitively, is
                    // called with 0x20, and the first one that answers true ends the search. A
                    // missing class, a signature that does not match, or a null result unboxed to
                    // boolean all fall into the catch and give false.
                    if (method != null && method.getName().equalsIgnoreCase("isFeatureSupport")) {
                        boolean supported = (boolean) method.invoke(ftFeature, 0x00000020);
                        if (supported) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            //找不到时直接忽略
            return false;
        }
        return false;
    }

    @Override
    protected int applyCutoutPadding(Context context, Window window) {
        int notchHeight = ScreenUtils.getNotchHeight(context, 0);
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            CutoutInfo cutoutInfo = new CutoutInfo();
            // Portrait puts the info in slot 1 and uses the notch height as the rect's bottom, so
            // a notch of 80 gives Rect(0, 0, 0, 80).
            cutoutInfo.set(notchHeight, 2, new Rect(0, 0, 0, notchHeight));

            cutoutInfos = new CutoutInfo[]{null, cutoutInfo, null, null};
        } else {    //ORIENTATION_LANDSCAPE
            CutoutInfo cutoutInfo = new CutoutInfo();
            // Landscape uses slot 0 and puts the height in the rect's right edge instead, for
            // example Rect(0, 0, 80, 0).
            cutoutInfo.set(notchHeight, 2, new Rect(0, 0, notchHeight, 0));
            cutoutInfos = new CutoutInfo[]{cutoutInfo, null, null, null};
        }
        return notchHeight;
    }

    /**
     * 调整CutoutHandler
     */
    @Override
    public void adjust(Context context, Window window, final CutoutRule[] cutoutRules) {
        applyRules(context, window, cutoutRules);
    }
}
