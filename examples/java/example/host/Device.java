/*
 * Sets up the simulated device before the game's activity is built. It registers the media store
 * provider stub under the MediaStore authority and gives the app's package info a signature read
 * from examples/device/app.cer. It also declares a camera feature and makes the image and video
 * capture intents resolve to an activity of the "device.camera" package.
 */
package example.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.device.MediaStoreProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The device the host runs on: its media store, a camera with a camera app, and the app signed with examples/device/app.cer. */
public final class Device {
    public static void prepare() throws IOException {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // the app is installed signed with the example certificate
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures =
                new Signature[]{new Signature(Files.readAllBytes(Paths.get("examples/device/app.cer")))};
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Both capture actions resolve to the same activity, so code that asks the package manager
        // whether any app handles one of them finds a camera app.
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "device.camera";
            camera.activityInfo.name = "device.camera.Capture";
            shadowOf(pm).addResolveInfoForIntent(new Intent(action), camera);
        }
    }
}
