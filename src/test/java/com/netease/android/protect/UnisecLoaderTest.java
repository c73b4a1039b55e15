/*
 * Checks the configuration UnisecLoader works out when it is constructed for the running app, and
 * when it copies its data file again. The first construction fills the config and writes .ntp.dex
 * under the ntp0 app directory. A second construction on an unchanged system leaves an edited copy
 * alone, while a changed Build.VERSION.INCREMENTAL makes it copy the file again. A last case fakes
 * an x86 device whose native library directory is the ARM one and expects the ABI to follow the
 * installed library.
 */
package com.netease.android.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UnisecLoaderTest {
    @Test
    public void loaderCopiesConfigDataOnlyWhenItOrTheSystemChanged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String apk = app.getApplicationInfo().sourceDir;
        // getConfig returns the values the constructor worked out. The assertions below fix them
        // for the default Robolectric device.
        UnisecLoader.LoaderConfig config = new UnisecLoader(app, app, apk).getConfig();
        File root = app.getDir("ntp0", 0);
        assertEquals("g1_guard", config.guardName);
        assertEquals("1.0.0", config.version);
        assertFalse(config.isOversea);
        assertEquals(root.getAbsolutePath(), config.rootDir);
        assertEquals("armeabi-v7a", config.cpuAbi);
        assertTrue(new File(config.unzipDir).isDirectory());
        assertTrue(new File(config.oatDir).isDirectory());
        File dex = new File(root, ".ntp.dex");
        assertEquals("ntcfg stand-in data v1\n", new String(Files.readAllBytes(dex.toPath()), StandardCharsets.UTF_8));

        // The copy is overwritten with different content, which shows whether the next
        // construction writes it again.
        Files.write(dex.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        new UnisecLoader(app, app, apk);
        assertEquals("kept", new String(Files.readAllBytes(dex.toPath()), StandardCharsets.UTF_8));

        // Changing the incremental build string simulates a system update, and the next
        // construction then rewrites the file with the packaged content.
        ShadowBuild.setVersionIncremental("eng.2");
        new UnisecLoader(app, app, apk);
        assertEquals("ntcfg stand-in data v1\n", new String(Files.readAllBytes(dex.toPath()), StandardCharsets.UTF_8));

        // an x86 device running the ARM build, with no x86 library in the package, loads the installed one
        String[] abis = Build.SUPPORTED_ABIS;
        app.getApplicationInfo().nativeLibraryDir = "/data/app/game/lib/arm";
        // SUPPORTED_ABIS is a static final field, so it is replaced by reflection and put back in
        // finally, which keeps other tests on the real list.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"x86", "armeabi-v7a"});
        try {
            assertEquals("armeabi-v7a", new UnisecLoader(app, app, apk).getConfig().cpuAbi);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        }
    }
}
