/*
 * Tests how PluginFile loads a skin package, checks it against a SkinCheckInfo policy and serves
 * its resources through PluginResources. Before each test, setUp signs the aapt-built skin with a
 * fresh RSA key and stores the uppercase hex SHA-256 of that certificate as the allowed signature.
 * The load helper turns the asynchronous init callback into a blocking call that returns the ok
 * flag and the PluginInfo as a two-element array. The tests check acceptance, refusal, the
 * in-memory answer for a path already loaded, and how strings and drawables resolve between the
 * app, the skin and the dynamic text cache.
 */
package com.netease.ntunisdk.ngplugin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Bundle;

import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.dynamic.TextCache;

import jdk.security.jarsigner.JarSigner;

import okhttp3.tls.HeldCertificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/** The skin is target/test-skin.apk, made by the build with aapt from src/test/skin, signed here. */
@RunWith(RobolectricTestRunner.class)
public class PluginFileTest {
    /**
     * This relative path resolves against the working directory. The file is the input to signing
     * and is also loaded as it is, to show that an unsigned package is refused.
     */
    private static final File UNSIGNED = new File("target/test-skin.apk");
    private Application app;
    private File signed;
    private String digest;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new key is made for every test, so no test depends on a fixed fingerprint, only on the
        // digest computed from this key.
        HeldCertificate key = new HeldCertificate.Builder().rsa2048().build();
        signed = new File(app.getCacheDir(), "skin.apk");
        // JarSigner reads the entries of the unsigned zip and writes a signed copy into the app
        // cache. The try block closes both streams even if signing fails.
        try (ZipFile in = new ZipFile(UNSIGNED); FileOutputStream out = new FileOutputStream(signed)) {
            new JarSigner.Builder(key.keyPair().getPrivate(), CertificateFactory.getInstance("X.509")
                    .generateCertPath(Collections.singletonList(key.certificate()))).build().sign(in, out);
        }
        StringBuilder hex = new StringBuilder();
        // The digest covers the DER encoding of the certificate. The %02X format gives two
        // uppercase digits per byte, so a byte 0x0a becomes "0A" and the 32-byte hash becomes 64
        // characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(key.certificate().getEncoded())) {
            hex.append(String.format("%02X", b));
        }
        digest = hex.toString();
    }

    /**
     * The timed get throws TimeoutException if the callback never runs, so a lost callback fails
     * the test instead of hanging it. Index 0 holds the Boolean ok flag and index 1 holds the info
     * object, which is null on refusal.
     */
    private static Object[] load(PluginFile file, Context context, String path, SkinCheckInfo check) throws Exception {
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        file.init(context, path, new PluginLanguage("en"), check, (ok, info) -> result.complete(new Object[]{ok, info}));
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * The single signature is wrapped in a one-element list. In these tests the signed skin passes
     * with the third argument at 3 and is refused at 4.
     */
    private SkinCheckInfo check(boolean strict, String version, int min, String signature) {
        return new SkinCheckInfo(strict, version, min, List.of(signature));
    }

    @Test
    public void loadsAFileAndAnswersTheSamePathFromMemory() throws Exception {
        PluginFile file = new PluginFile("k");
        Object[] result = load(file, app, signed.getPath(), check(false, null, 3, digest));
        assertEquals(true, result[0]);
        PluginInfo info = (PluginInfo) result[1];
        assertEquals("1.2", info.mPackageInfo.versionName);
        // The allow list was given in uppercase, but the info is expected to report the signature
        // in lowercase.
        assertEquals(List.of(digest.toLowerCase()), info.mSignatures);
        Thread.sleep(300); // the loader thread records the path just after its callback
        Object[] again = new Object[1];
        // This call passes a null language and a null check, and reads again[0] right after init
        // returns. So for a path already loaded, the callback must run synchronously and hand back
        // the very same PluginInfo object, which the identity comparison checks.
        file.init(app, signed.getPath(), null, null, (ok, i) -> again[0] = i);
        assertTrue(again[0] == info);
    }

    @Test
    public void loadsFromTheAppsAssetsByName() throws Exception {
        // AssetManager has no public constructor or addAssetPath, so both are reached by
        // reflection. The assets come from the packaged .ap_ file.
        AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, "target/test-skin-assets.ap_");
        // Only getAssets is overridden, so PluginFile has to read the bare name given below from
        // these assets rather than from the file system.
        Context context = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        Object[] result = load(new PluginFile("a"), context, "demo_skin.apk", null);
        assertEquals(true, result[0]);
        assertEquals("com.netease.skin.demo", ((PluginInfo) result[1]).mPackageInfo.packageName);
    }

    @Test
    public void refusesWhatThePolicyOrTheAppDoesNotAllow() throws Exception {
        // Each policy here refuses the signed skin for one reason: a strict version of 9.9 against
        // the skin's 1.2, a minimum of 4, or an allowed signature that does not match.
        SkinCheckInfo[] refused = {
                check(true, "9.9", 0, digest), check(false, null, 4, digest), check(false, null, 1, "00ff"),
        };
        for (SkinCheckInfo check : refused) {
            Object[] result = load(new PluginFile("r"), app, signed.getPath(), check);
            assertEquals(false, result[0]);
            assertNull(result[1]);
        }
        // The same strict policy passes once its version is 1.2, which shows that the first
        // refusal came only from the version mismatch.
        assertEquals(true, load(new PluginFile("r"), app, signed.getPath(), check(true, "1.2", 0, digest))[0]);
        assertEquals(false, load(new PluginFile("r"), app, UNSIGNED.getAbsolutePath(), check(false, null, 1, digest))[0]);
        assertEquals(false, load(new PluginFile("r"), app, "/no/such/skin.apk", check(false, null, 1, digest))[0]);
        // Without a Context, loading fails even when no check policy is given.
        assertEquals(false, load(new PluginFile("r"), null, signed.getPath(), null)[0]);

        Bundle meta = new Bundle();
        meta.putBoolean("ngplugin_force_shutdown_skin", true);
        // The meta-data is set on the app's own package info through the Robolectric shadow. With
        // this flag set, a skin that otherwise loads is refused.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        assertEquals(false, load(new PluginFile("r"), app, signed.getPath(), null)[0]);
    }

    @Test
    public void skinAwareResources() throws Exception {
        PluginResources res = ((PluginInfo) load(new PluginFile("s"), app, signed.getPath(), null)[1]).mResources;
        // Ids are looked up in the app's resources, and PluginResources is expected to answer the
        // same ids with the skin's values.
        int appName = app.getResources().getIdentifier("app_name", "string", app.getPackageName());
        int popup = app.getResources().getIdentifier("netease_permissionkit_sdk__permission_popup_bg", "drawable",
                app.getPackageName());
        assertEquals("Game SDK", app.getString(appName));
        assertEquals("Skinned Game", res.getString(appName));
        assertNotEquals(app.getResources().getDrawable(popup, null).getIntrinsicWidth(),
                res.getDrawable(popup).getIntrinsicWidth());
        // The overload that takes a theme gives the same drawable size as the one without a theme.
        assertEquals(res.getDrawable(popup).getIntrinsicWidth(), res.getDrawable(popup, app.getTheme()).getIntrinsicWidth());
        // An entry that only the skin defines still resolves under the app's package name.
        assertNotEquals(0, res.getIdentifier("skin_only", "string", app.getPackageName()));
        // A framework string that the skin does not override falls back to the app's value.
        assertEquals(app.getString(android.R.string.ok), res.getString(android.R.string.ok));

        // The dynamic text is keyed by the entry name, not by the id. Its HTML tags are expected
        // to be stripped, so "<b>Dynamic</b> name" reads as "Dynamic name". TextCache is a shared
        // singleton, so the finally block clears it for later tests.
        TextCache.getInstance().textHashMap.put("app_name", "<b>Dynamic</b> name");
        try {
            assertEquals("Dynamic name", res.getString(appName));
            assertEquals("Dynamic name", res.getText(appName).toString());
            res.setEnableDynamicText(false);
            assertEquals("Skinned Game", res.getString(appName));
            // getHandleString, in both overloads, returns the app's own value rather than the
            // skin's.
            assertEquals("Game SDK", res.getHandleString(appName));
            assertEquals("Game SDK", res.getHandleString(appName, 1));
        } finally {
            TextCache.getInstance().textHashMap.clear();
        }
        // For a framework id, getHandleString gives an empty string.
        assertFalse(res.getHandleString(android.R.string.ok).length() > 0);
    }
}
