/*
 * Runs the command file as a JUnit test under Robolectric. It prepares the device and builds
 * GameActivity, then reads the file at the host.commands property line by line, skipping blank and
 * # lines. Each ${...} placeholder starts its stub server the first time it appears and reuses
 * that address afterwards. Each command goes through User.step, settle waits for its callbacks,
 * and User.openStarted builds any activities it started, settling again after each.
 */
package example.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.server.AccountServer;
import stubs.server.EchoServer;
import stubs.server.FileServer;
import stubs.server.LogServer;
import stubs.server.ProtocolServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the example host under Robolectric and runs the command file named by the system
 * property host.commands (one JSON object a line). After each command it waits, at most
 * "wait" ms (default 5000), until no callback has come for a quiet spell.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {
    @Test
    public void run() throws Exception {
        // Android Log output goes to stdout, interleaved with the "> " and "< " lines.
        ShadowLog.stream = System.out;
        String logServer = null;
        String protocolServer = null;
        String echoPort = null;
        String fileServer = null;
        String configServer = null;
        String accountServer = null;
        // One temporary directory per run, substituted for ${tmp}.
        Path tmp = Files.createTempDirectory("host-run");
        // Device must be prepared before the activity is built, because onCreate already starts
        // the SDK, which can read the signature and camera setup.
        Device.prepare();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.commands")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            if (line.contains("${logServer}")) {
                logServer = logServer == null ? LogServer.start() : logServer;
                line = line.replace("${logServer}", logServer);
            }
            if (line.contains("${protocolServer}")) {
                protocolServer = protocolServer == null ? ProtocolServer.start("examples/protocol") : protocolServer;
                line = line.replace("${protocolServer}", protocolServer);
            }
            if (line.contains("${echoPort}")) {
                echoPort = echoPort == null ? String.valueOf(EchoServer.start()) : echoPort;
                line = line.replace("${echoPort}", echoPort);
            }
            if (line.contains("${fileServer}")) {
                fileServer = fileServer == null ? new FileServer(new File("examples/files")).start() : fileServer;
                line = line.replace("${fileServer}", fileServer);
            }
            if (line.contains("${configServer}")) {
                if (configServer == null) {
                    FileServer server = new FileServer(new File("examples/files"));
                    server.replace.put("${fileServer}", fileServer);
                    server.replace.put("${fileServerPort}", fileServer.replaceFirst(".*:", ""));
                    configServer = server.startHttps();
                    com.dev.downloader.DownloadClient.destroy(); // clients made from now on trust the server's certificate
                }
                line = line.replace("${configServer}", configServer);
            }
            if (line.contains("${accountServer}")) {
                accountServer = accountServer == null ? new AccountServer().start() : accountServer;
                // The account server's address is written into the account config each time the
                // placeholder appears.
                com.netease.mpay.oversea.core.Core.config().serverUrl = accountServer;
                line = line.replace("${accountServer}", accountServer);
            }
            line = line.replace("${tmp}", tmp.toString()).replace("${fileServerPort}", fileServer == null ? "" : fileServer.replaceFirst(".*:", ""));
            JSONObject cmd = new JSONObject(line);
            User.step(game, cmd);
            settle(cmd.optLong("wait", 5000));
            // A command can start activities, and those can start more; each one settles with the
            // command's own "wait".
            User.openStarted(game, () -> settle(cmd.optLong("wait", 5000)));
        }
        game.finish();
    }

    /**
     * Returns once the callback counter has stayed the same for over 300 ms, or after maxMs. seen
     * starts at -1, so the first reading always counts as a change and starts the quiet period.
     * With a counter fixed at 4, the loop ends about 300 ms later. Between polls, User.pause
     * sleeps 20 ms and advances the device clock, so delayed messages come due.
     */
    static void settle(long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        int seen = -1;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            int now = GameActivity.callbacks.get();
            if (now != seen) {
                seen = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                return;
            }
            User.pause(20);
        }
    }
}
