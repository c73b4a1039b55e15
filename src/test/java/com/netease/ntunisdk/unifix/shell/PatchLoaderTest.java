/*
 * Tests whether PatchLoader accepts a patched package kept in a unifix folder under the app's
 * files directory. setUp gives the app a fresh signing certificate, makes a folder named abc123
 * that holds one native library for the first supported ABI and a copy of the app's own package as
 * patched.apk, and builds a config whose fields all match the app. The load helper writes config
 * and other to their .info files before every call, so a change to either object takes effect at
 * the next load. The tests read back result files the loader writes, such as
 * application_match_failed and base_apk_path.
 */
package com.netease.ntunisdk.unifix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Build;

import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

/** The patched package is the app's own package file, in a unifix folder made by the test. */
@RunWith(RobolectricTestRunner.class)
public class PatchLoaderTest {
    private Application app;
    private File dir;
    private File apkDir;
    private JSONObject config;
    private JSONObject other;

    /**
     * Gives two lowercase hex digits per byte of the digest, for example 32 characters for MD5.
     */
    private static String hex(String algorithm, byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        byte[] cert = new HeldCertificate.Builder().build().certificate().getEncoded();
        // The app's signature is replaced through the shadow package manager, so that sign_md5 and
        // sign_sha1 below can match it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(cert)};
        dir = new File(app.getFilesDir(), "unifix");
        // The folder name is the same as new_apk_md5 in the config.
        apkDir = new File(dir, "abc123");
        // One library sits under the first supported ABI, which agrees with split_apk_lib_sum 1 in
        // other.
        new File(apkDir, "lib/" + Build.SUPPORTED_ABIS[0]).mkdirs();
        Files.write(new File(apkDir, "lib/" + Build.SUPPORTED_ABIS[0] + "/libgame.so").toPath(), new byte[]{1});
        Files.copy(Paths.get(app.getApplicationInfo().sourceDir), new File(apkDir, "patched.apk").toPath());
        // sign_md5 is given in lowercase hex and sign_sha1 in uppercase hex.
        config = new JSONObject().put("allow_unifix", 1).put("online_status", 1).put("new_apk_name", "patched.apk")
                .put("new_apk_md5", "abc123").put("old_apk_version_code", 1).put("old_apk_version_name", "1.0")
                .put("bundle_identifier", app.getPackageName()).put("sign_md5", hex("MD5", cert))
                .put("sign_sha1", hex("SHA1", cert).toUpperCase());
        other = new JSONObject().put("unifix_status", 1).put("split_apk_lib_sum", 1);
    }

    private boolean load() throws Exception {
        // Both files are rewritten on every call, so each case starts from the current contents of
        // the two objects.
        Files.write(new File(dir, "unifixApkConfig.info").toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "unifixOther.info").toPath(), other.toString().getBytes(StandardCharsets.UTF_8));
        return PatchLoader.getInstance().load(app);
    }

    private String info(String key) throws Exception {
        return new String(Files.readAllBytes(new File(dir, key).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void matchingPatchIsLoaded() throws Exception {
        assertTrue(load());
        // base_apk_path records the app's original package path, and "0" in
        // application_match_failed marks a match.
        assertEquals(app.getApplicationInfo().sourceDir, info("base_apk_path"));
        assertEquals("0", info("application_match_failed"));
        assertEquals(new File(apkDir, "patched.apk").getPath(), PatchLoader.getInstance().getApkPath(app));
        // The app name still reads "Game SDK" because the patched package is a copy of the app's
        // own.
        assertEquals("Game SDK", app.getString(app.getResources().getIdentifier("app_name", "string", app.getPackageName())));
    }

    @Test
    public void eachFailedCheckRefusesThePatch() throws Exception {
        // Each row gives a key, a bad value and the expected application_match_failed value. "0"
        // goes with the patch's own settings and files, and "1" goes with mismatches against the
        // installed app, such as version, bundle identifier or signature.
        Object[][] configCases = {
                {"is_base_version_code", 1, "0"}, {"allow_unifix", 0, "0"}, {"online_status", 0, "0"},
                {"new_apk_name", "", "0"}, {"new_apk_md5", "", "0"}, {"new_apk_md5", "nope", "0"},
                {"old_apk_version_code", 2, "1"}, {"old_apk_version_name", "0.9", "1"},
                {"bundle_identifier", "other.app", "1"}, {"sign_md5", "", "1"}, {"sign_md5", "00", "1"},
                {"sign_sha1", "00", "1"}, {"new_apk_name", "missing.apk", "0"},
        };
        JSONObject good = new JSONObject(config.toString());
        for (Object[] c : configCases) {
            // Each case starts from a fresh copy of the good config, so only one field differs at
            // a time.
            config = new JSONObject(good.toString()).put((String) c[0], c[1]);
            assertFalse(c[0] + "=" + c[1], load());
            assertEquals(c[0] + "=" + c[1], c[2], info("application_match_failed"));
        }
        config = good;
        other.put("unifix_status", 2);
        assertFalse(load());
        // A library count of 3 does not match the single library present.
        other.put("unifix_status", 1).put("split_apk_lib_sum", 3);
        assertFalse(load());
        other.put("split_apk_lib_sum", -1);
        new File(apkDir, "lib/" + Build.SUPPORTED_ABIS[0] + "/libgame.so").delete();
        // With the count at -1 and the only ABI folder renamed to mips with no library in it, the
        // patch is still refused.
        new File(apkDir, "lib/" + Build.SUPPORTED_ABIS[0]).renameTo(new File(apkDir, "lib/mips"));
        Object assets = app.getResources().getAssets();
        assertFalse(load());
        // A refused load leaves the app's resources on the same AssetManager object.
        assertSame(assets, app.getResources().getAssets());
        new File(dir, "unifixOther.info").delete();
        // The load helper would rewrite unifixOther.info, so PatchLoader is called directly here.
        // With that file missing, the load fails and getApkPath gives an empty string.
        assertFalse(PatchLoader.getInstance().load(app));
        assertEquals("", PatchLoader.getInstance().getApkPath(app));
    }
}
