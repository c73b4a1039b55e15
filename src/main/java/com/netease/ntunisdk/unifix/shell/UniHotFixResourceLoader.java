/*
 * Swaps the AssetManager behind the application's Resources for a new one that reads the given
 * package, by reflection on framework-internal fields, and returns whether the swap took place.
 */
package com.netease.ntunisdk.unifix.shell;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Field;

/** Makes the app's resources come from the patched package. */
public class UniHotFixResourceLoader {
    public static boolean loadResources(Application application, String apkPath) {
        try {
            AssetManager assets = AssetManager.class.newInstance();
            // addAssetPath returns a cookie; 0 means the path could not be added, and then the
            // app's resources are left untouched.
            int cookie = (int) AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apkPath);
            if (cookie == 0) {
                return false;
            }
            Resources resources = application.getResources();
            Field implField = Resources.class.getDeclaredField("mResourcesImpl");
            implField.setAccessible(true);
            Object impl = implField.get(resources);
            Field assetsField = impl.getClass().getDeclaredField("mAssets");
            assetsField.setAccessible(true);
            assetsField.set(impl, assets);
            return true;
        } catch (Throwable e) {
            Log.w("UnifixToShell", "loadResources: " + e);
            return false;
        }
    }
}
