/*
 * Runs DetectProxy diagnoses against a local listening socket and checks the records it uploads.
 * Properties come from a PropertyData, and a log hook and an upload callback collect output into
 * lists. detectInit runs before diagnose, so each record carries the uid. The connect-failure
 * scene adds a measure result, while the sign-in scene sends a record without one.
 */
package com.netease.ngdetect.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.ngdetect.jni.bean.DTConstants;
import com.netease.ngdetect.jni.bean.PropertyData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetectProxyTest {
    @Test
    public void diagnosisMeasuresTheSceneAndUploadsTheRecord() throws Exception {
        // Port 0 picks a free loopback port. With a backlog of 5, connections complete even though
        // accept is never called, and try-with-resources closes the socket.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            DetectProxy proxy = new DetectProxy(RuntimeEnvironment.getApplication());
            // Before any properties are set, cache_file_path already holds the app's files
            // directory.
            assertEquals(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath(),
                    proxy.getPropStr("cache_file_path"));
            PropertyData data = new PropertyData();
            data.serverIp = "127.0.0.1";
            data.serverPort = String.valueOf(server.getLocalPort());
            data.deviceId = "dev-1";
            data.fill2Detect(proxy);
            assertEquals("dev-1", proxy.getPropStr("device_id"));
            // A property that PropertyData did not fill reads back as null.
            assertNull(proxy.getPropStr("patch_url"));

            List<String> records = new ArrayList<>();
            List<String> log = new ArrayList<>();
            proxy.setLogHook(log::add);
            proxy.setUploadCallback(records::add);
            proxy.detectInit("u1", "s1", true);
            proxy.diagnose(DTConstants.DetectSceneConnectToServerFailed, "timeout");
            assertEquals(1, records.size());
            JSONObject record = new JSONObject(records.get(0));
            // DetectSceneConnectToServerFailed is sent as scene 4. The argument, the uid from
            // detectInit and the filled properties travel with it.
            assertEquals(4, record.getInt("scene"));
            assertEquals("timeout", record.getString("arg"));
            assertEquals("u1", record.getString("uid"));
            assertEquals("dev-1", record.getJSONObject("props").getString("device_id"));
            assertEquals("ok", record.getJSONObject("measure").getString("result"));
            assertTrue(log.get(0).startsWith("detectInit uid=u1"));

            proxy.diagnose(DTConstants.DetectSceneSiginFailed, null);
            assertTrue(!new JSONObject(records.get(1)).has("measure"));
        }
    }
}
