package stubs.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * Stand-in account server on loopback, in memory. Form POSTs answered {"code":n,"message":m,"data":{}}:
 * /account/login (type: a new account, bound to that platform unless guest), /account/detail (its
 * bindings), /account/bind (type, name), /account/unbind (type). An unknown uid answers 1002
 * (account invalid), a wrong token 1001 (login expired); answerNext(uid, code) makes the account's
 * next request answer that code (1003: switch account, others: failure).
 */
public class AccountServer {
    public final MockWebServer server = new MockWebServer();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> bindings = new ConcurrentHashMap<>();
    private final Map<String, Integer> next = new ConcurrentHashMap<>();
    private int accounts;

    public AccountServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return new MockResponse().setBody(answer(request.getPath(), form(request.getBody().readUtf8())).toString());
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
    }

    public String start() throws Exception {
        server.start();
        return "http://localhost:" + server.getPort();
    }

    public void answerNext(String uid, int code) {
        next.put(uid, code);
    }

    public Map<String, String> bindingsOf(String uid) {
        return bindings.get(uid);
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8.name()));
            }
        }
        return form;
    }

    private static JSONObject reply(int code, String message, JSONObject data) throws Exception {
        return new JSONObject().put("code", code).put("message", message).put("data", data == null ? new JSONObject() : data);
    }

    private synchronized JSONObject answer(String path, Map<String, String> form) throws Exception {
        if ("/account/login".equals(path)) {
            String uid = "u" + (++accounts);
            String token = UUID.randomUUID().toString();
            tokens.put(uid, token);
            Map<String, String> bound = new LinkedHashMap<>();
            if (!"guest".equals(form.get("type"))) {
                bound.put(form.get("type"), form.get("type") + " user");
            }
            bindings.put(uid, bound);
            return reply(0, "", new JSONObject().put("uid", uid).put("token", token).put("ticket", "t-" + uid));
        }
        String uid = form.get("uid");
        if (uid == null || !tokens.containsKey(uid)) {
            return reply(1002, "account invalid", null);
        }
        if (!tokens.get(uid).equals(form.get("token"))) {
            return reply(1001, "login expired", null);
        }
        Integer forced = next.remove(uid);
        if (forced != null) {
            JSONObject data = forced == 1003 ? new JSONObject().put("server_time", "1700000000").put("uid", uid + "-other")
                    .put("token", "other").put("type", "guest") : null;
            return reply(forced, forced == 1003 ? "switch account" : "server error", data);
        }
        Map<String, String> bound = bindings.get(uid);
        switch (path) {
            case "/account/detail":
                return reply(0, "", new JSONObject().put("bindings", new JSONObject(bound)));
            case "/account/bind":
                bound.put(form.get("type"), form.get("name"));
                return reply(0, "", null);
            case "/account/unbind":
                bound.remove(form.get("type"));
                return reply(0, "", new JSONObject().put("bind_state", bound.size()));
            default:
                return reply(404, "no such request", null);
        }
    }
}
