package stubs.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in protocol server for runs of the example host: serves the files of a folder on
 * loopback, with "${server}" in them replaced by its own address, an ETag (the MD5 of the body),
 * and 304 to a request whose If-None-Match names the current ETag.
 */
public class ProtocolServer {
    public static String start(String folder) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    Path file = Paths.get(folder, request.getRequestUrl().encodedPath()).normalize();
                    if (!file.startsWith(Paths.get(folder).normalize()) || !Files.isRegularFile(file)) {
                        return new MockResponse().setResponseCode(404);
                    }
                    String body = new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                            .replace("${server}", "http://localhost:" + server.getPort());
                    StringBuilder etag = new StringBuilder("\"");
                    for (byte b : MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8))) {
                        etag.append(String.format("%02x", b));
                    }
                    etag.append('"');
                    // Only one exact tag matches here; HTTP servers also match a listed tag, a W/
                    // weak tag or "*".
                    boolean same = etag.toString().equals(request.getHeader("If-None-Match"));
                    System.out.println("< protocol server " + request.getPath() + (same ? " 304" : " 200"));
                    return same ? new MockResponse().setResponseCode(304)
                            : new MockResponse().setHeader("ETag", etag).setBody(body);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start();
        return "http://localhost:" + server.getPort();
    }
}
