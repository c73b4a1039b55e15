/*
 * Robolectric tests for ProtocolProvider against a MockWebServer whose contents come from the
 * in-memory files map, keyed by path. The dispatcher records every request and answers 404 for
 * unknown paths. It also imitates ETag caching: the ETag is the quoted MD5 of the body, and a
 * matching If-None-Match gets a 304 with no body. document() rewrites /protocol.json so a test can
 * publish a new version partway through. provider() builds a fresh provider whose game name and
 * issuer fill the {game_name} and {issuer} placeholders. The tests cover fetching, MD5 checks,
 * saving and reloading, the local asset, and the rules for when the agreement must be shown again.
 */
package com.netease.ntunisdk.external.protocol.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.netease.ntunisdk.external.protocol.utils.FetchProtocolException;
import com.netease.ntunisdk.external.protocol.utils.TextCompat;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class ProtocolProviderTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Maps a URL path to the body served for it. Removing an entry makes that path answer 404.
     */
    private final Map<String, String> files = new HashMap<>();
    /**
     * Every request is queued here, so tests can take() a request and inspect its query and
     * headers.
     */
    private final BlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // Lookup uses only the encoded path, so query parameters such as gameid do not
                // change which file is served.
                String body = files.get(request.getRequestUrl().encodedPath());
                if (body == null) {
                    return new MockResponse().setResponseCode(404);
                }
                // The ETag depends only on the body, so an unchanged file keeps its tag, and a
                // client that sends it back gets 304.
                String etag = "\"" + TextCompat.md5(body) + "\"";
                return etag.equals(request.getHeader("If-None-Match")) ? new MockResponse().setResponseCode(304)
                        : new MockResponse().setHeader("ETag", etag).setBody(body);
            }
        });
        server.start();
        // The starting document is version 3, a major change.
        document(3, false, 0, "Terms of {game_name} by {issuer}");
        files.put("/update.b64", base64("Changed by {issuer}"));
        // The sub-protocol document's Hash is the MD5 of the decoded text "Privacy", not of its
        // base64 form. The same holds for the main text and the update text.
        files.put("/sub.json", new JSONObject().put("VersionId", new JSONObject().put("Id", 8)).put("Id", 1)
                .put("FullTextBase64HttpsUrl", url("/sub.b64")).put("Hash", TextCompat.md5("Privacy")).toString());
        files.put("/sub.b64", base64("Privacy"));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private static String base64(String text) {
        // NO_WRAP keeps the encoded body on one line with no line breaks.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * version becomes the top-level Id and names the text file /full<version>.b64. minor and
     * prevMajor become IsMinorChange and PrevMajorChangeId. VersionId stays 7 for every version.
     * The Hash is taken over the raw template, before any placeholders are filled.
     */
    private void document(int version, boolean minor, int prevMajor, String text) throws Exception {
        files.put("/full" + version + ".b64", base64(text));
        files.put("/protocol.json", new JSONObject().put("VersionId", new JSONObject().put("Id", 7)).put("Id", version)
                .put("IsMinorChange", minor).put("PrevMajorChangeId", prevMajor)
                .put("FullTextBase64HttpsUrl", url("/full" + version + ".b64")).put("Hash", TextCompat.md5(text))
                .put("FullTextUpdateBase64HttpsUrl", url("/update.b64")).put("HashUpdate", TextCompat.md5("Changed by {issuer}"))
                .put("i18n", new JSONObject().put("unisdk_protocol_title", "Agreement"))
                .put("SubProtocol", new JSONArray().put(new JSONObject().put("ProtocolUrl", url("/sub.json")))).toString());
    }

    /**
     * A new provider each time, so any state a test sees through it must have been saved by an
     * earlier provider.
     */
    private ProtocolProvider provider() {
        ProtocolProvider provider = new ProtocolProvider();
        provider.init(RuntimeEnvironment.getApplication());
        ProtocolProp prop = new ProtocolProp();
        prop.setUrl(url("/protocol.json"));
        prop.setGameId("g1");
        prop.setIssuer("Acme");
        prop.setGameName("Quest");
        provider.setProp(prop);
        return provider;
    }

    @Test
    public void latestProtocolIsFetchedCheckedFilledAndSaved() throws Exception {
        ProtocolProvider provider = provider();
        provider.checkLatestProtocol();
        ProtocolInfo info = provider.getBaseProtocol();
        // info.id comes from VersionId.Id (7) and info.version from the top-level Id (3).
        assertEquals(7, info.id);
        assertEquals(3, info.version);
        // The placeholders are filled from the provider's settings: {game_name} becomes Quest and
        // {issuer} becomes Acme, for the update text too.
        assertEquals("Terms of Quest by Acme", info.text);
        assertEquals("Changed by Acme", info.updateText);
        assertEquals("Agreement", info.globalInfo.title);
        assertEquals(1, info.subProtocol.size());
        assertEquals("Privacy", info.subProtocol.get(0).text);
        // The first request, the one for the document, carries the game id as the gameid query
        // parameter.
        assertEquals("g1", requests.take().getRequestUrl().queryParameter("gameid"));

        // This provider never fetches. It only reads what the first provider saved, including the
        // sub-protocol.
        ProtocolProvider fromFiles = provider();
        fromFiles.loadLocalProtocolFromFiles();
        assertEquals("Terms of Quest by Acme", fromFiles.getBaseProtocol().text);
        assertEquals(1, fromFiles.getBaseProtocol().subProtocol.size());
    }

    @Test
    public void unchangedDocumentGivesTheSavedCopyAndNoCopyThrows() throws Exception {
        ProtocolProvider none = provider();
        // With /protocol.json answering 404 and nothing saved yet, checkLatestProtocol throws
        // FetchProtocolException.
        String doc = files.remove("/protocol.json");
        try {
            none.checkLatestProtocol();
            fail("no protocol, no exception");
        } catch (FetchProtocolException expected) {
        }
        files.put("/protocol.json", doc);
        // One fetch saves a copy and its ETag. Clearing the queue makes the next take() return the
        // request from the following provider.
        provider().checkLatestProtocol();
        requests.clear();
        ProtocolProvider again = provider();
        again.checkLatestProtocol();
        RecordedRequest request = requests.take();
        // A header longer than two characters is more than an empty pair of quotes. The server
        // answers 304, and the provider falls back to its saved text.
        assertTrue(request.getHeader("If-None-Match").length() > 2);
        assertEquals("Terms of Quest by Acme", again.getBaseProtocol().text);
    }

    @Test
    public void localProtocolComesFromTheAsset() {
        ProtocolProvider provider = provider();
        provider.loadLocalProtocol();
        // The protocol bundled as an asset has id 0.
        assertEquals(0, provider.getBaseProtocol().id);
        assertTrue(provider.getBaseProtocol().text.startsWith("User Agreement"));
    }

    @Test
    public void textWhoseMd5DoesNotMatchIsRefused() throws Exception {
        // The served text changes, but the document still holds the MD5 of the original, so the
        // text is refused and stays null.
        files.put("/full3.b64", base64("Tampered"));
        ProtocolProvider provider = provider();
        provider.checkLatestProtocol();
        assertNull(provider.getBaseProtocol().text);
    }

    @Test
    public void textThatCouldNotBeFetchedIsFetchedNextTime() throws Exception {
        // A 404 for the text leaves it null without saving that failure, so a later fresh provider
        // fetches the text again once it is served.
        String text = files.remove("/full3.b64");
        ProtocolProvider provider = provider();
        provider.checkLatestProtocol();
        assertNull(provider.getBaseProtocol().text);
        files.put("/full3.b64", text);
        provider = provider();
        provider.checkLatestProtocol();
        assertEquals("Terms of Quest by Acme", provider.getBaseProtocol().text);
    }

    @Test
    public void acceptanceFollowsVersionsAndTheMinorChangeRule() throws Exception {
        ProtocolProvider provider = provider();
        provider.checkLatestProtocol();
        // A provider that was never initialised or loaded reports HAS_ACCEPT for any uid.
        assertEquals(ProtocolProvider.HAS_ACCEPT, new ProtocolProvider().checkNeedShowProtocolByUid("u1"));
        // After a fetch, a uid that has not confirmed gets NO_ACCEPT, and the launch check asks
        // for the protocol to be shown.
        assertEquals(ProtocolProvider.NO_ACCEPT, provider.checkNeedShowProtocolByUid("u1"));
        assertTrue(provider.checkNeedShowProtocolWhenLaunch());
        // Confirming records that u1 has accepted version 3.
        provider.saveConfirmByUid("u1");
        assertEquals(ProtocolProvider.HAS_ACCEPT, provider.checkNeedShowProtocolByUid("u1"));
        assertFalse(provider.checkNeedShowProtocolWhenLaunch());

        // Version 4 is minor, and its PrevMajorChangeId of 3 matches the version u1 accepted, so
        // acceptance carries over.
        document(4, true, 3, "Terms v4");
        ProtocolProvider minor = provider();
        minor.checkLatestProtocol();
        assertEquals(ProtocolProvider.HAS_ACCEPT, minor.checkNeedShowProtocolByUid("u1"));

        // Version 5 is flagged minor, but its PrevMajorChangeId of 5 differs from the accepted 3,
        // so u1 has to accept again.
        document(5, true, 5, "Terms v5");
        ProtocolProvider skipped = provider();
        skipped.checkLatestProtocol();
        assertEquals(ProtocolProvider.HAS_UPDATE, skipped.checkNeedShowProtocolByUid("u1"));

        // A major change always asks u1 to accept again.
        document(6, false, 0, "Terms v6");
        ProtocolProvider major = provider();
        major.checkLatestProtocol();
        assertEquals(ProtocolProvider.HAS_UPDATE, major.checkNeedShowProtocolByUid("u1"));

        // Launch acceptance is stored apart from the per-uid acceptance. Setting it on one
        // provider is seen by a brand-new one, so it is saved.
        assertFalse(major.hasAcceptLaunchProtocol());
        major.setAcceptLaunchProtocol();
        assertTrue(provider().hasAcceptLaunchProtocol());
    }
}
