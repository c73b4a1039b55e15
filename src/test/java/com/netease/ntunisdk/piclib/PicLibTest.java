/*
 * Drives the picture library end to end as the game would, through a host GameActivity and
 * scripted User steps, and records every JSON reply sent to SdkMgr's extend-function listener.
 * step sends one scripted action and then calls User.openStarted, and reply repeats 50 ms sleep
 * steps until a new reply arrives or five seconds pass. call wraps an ntExtendFunc request, and
 * save sends a pic_edit saveAlbum request for one file into the folder "Shots". The tests cover
 * saving to the media store, picking from the album with scaling, cropping, camera capture
 * including a recreated page, a refused permission, the language setting and picking through
 * another app.
 */
package com.netease.ntunisdk.piclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.netease.ntunisdk.base.SdkMgr;

import example.host.Device;
import example.host.GameActivity;
import example.host.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The picture library as the game calls it (SdkPicEdit through the framework), on its screens. */
@RunWith(RobolectricTestRunner.class)
public class PicLibTest {
    /**
     * Replies are kept in arrival order. reply and several tests read the last element as the
     * answer to the latest request.
     */
    private final List<JSONObject> replies = new ArrayList<>();
    private GameActivity game;

    @Before
    public void setUp() throws Exception {
        // Device.prepare runs before the game activity is built and before the listener is set.
        Device.prepare();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Each reply is parsed as JSON. A malformed reply becomes an AssertionError, which fails
        // the test that caused it.
        SdkMgr.getInst().setExtendFuncListener(json -> {
            try {
                replies.add(new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Sends the action without waiting for any reply. Use it for steps that only move the screens
     * along.
     */
    private void step(String json) throws Exception {
        User.step(game, new JSONObject(json));
        User.openStarted(game, () -> { });
    }

    /** A step that the game gets a reply for. */
    private JSONObject reply(String json) throws Exception {
        // The count is taken before the step, so a reply produced during the step itself also ends
        // the wait.
        int before = replies.size();
        step(json);
        // The loop stops at the first new reply or at the deadline. At 50 ms per sleep step, that
        // is about 100 rounds at most.
        for (long end = System.currentTimeMillis() + 5000; replies.size() == before && System.currentTimeMillis() < end; ) {
            User.step(game, new JSONObject("{\"call\":\"sleep\",\"ms\":50}"));
            User.openStarted(game, () -> { });
        }
        // Returns the newest reply, not the first new one, and returns null on timeout. A caller
        // that then calls getInt on the result fails with NullPointerException.
        return replies.size() > before ? replies.get(replies.size() - 1) : null;
    }

    private JSONObject call(String json) throws Exception {
        // The argument is put into the outer JSON without quoting, so it must already be JSON
        // object text.
        return reply("{\"call\":\"ntExtendFunc\",\"json\":" + json + "}");
    }

    /**
     * path and type are put into the JSON unescaped, so they must not contain quotes.
     */
    private JSONObject save(String path, String type) throws Exception {
        return call("{\"channel\":\"pic_edit\",\"methodId\":\"saveAlbum\",\"path\":\"" + path + "\",\"type\":\"" + type
                + "\",\"folder\":\"Shots\"}");
    }

    @Test
    public void saveToAlbumPutsTheFileInTheMediaStoreAndRefusesBadInput() throws Exception {
        JSONObject reply = save("examples/files/shot.png", "image");
        assertEquals(1, reply.getInt("result"));
        JSONObject item = reply.getJSONArray("data").getJSONObject(0);
        // The reported path keeps the original file name under Pictures/Shots, the folder that
        // save always passes.
        assertTrue(item.getString("path").endsWith("Pictures/Shots/shot.png"));
        try (Cursor c = game.getContentResolver().query(Uri.parse(item.getString("uri")),
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("shot.png", c.getString(0));
            // An IS_PENDING value of 0 shows the item was published, not left pending.
            assertEquals(0, c.getInt(1));
        }
        // A missing file is answered with data code 5, and an unknown type such as "sticker" with
        // code 99.
        assertEquals(5, save("examples/files/missing.png", "image").getJSONObject("data").getInt("code"));
        assertEquals(99, save("examples/files/shot.png", "sticker").getJSONObject("data").getInt("code"));
        // the system refuses the storage permission (asked on devices before API 29)
        SdkMgr.getInst().handleOnRequestPermissionsResult(PicLibActivity.REQUEST_STORAGE,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        // The permission refusal goes straight to SdkMgr with grant result -1, which is
        // PERMISSION_DENIED, so its answer is read as the newest reply, code 8, rather than
        // through reply.
        assertEquals(8, replies.get(replies.size() - 1).getJSONObject("data").getInt("code"));
    }

    @Test
    public void pickTwoFromTheAlbumScalingLargeOnesAndBackCancels() throws Exception {
        // Both files are saved first so that the album screen lists them by name.
        save("examples/files/shot.png", "image");
        save("examples/files/big.png", "image");
        step("{\"call\":\"ntExtendFunc\",\"json\":{\"channel\":\"pic_edit\",\"methodId\":\"openAlbum\",\"type\":\"image\",\"maxNum\":2,\"quality\":1}}");
        step("{\"call\":\"tap\",\"text\":\"shot.png\"}");
        step("{\"call\":\"tap\",\"text\":\"big.png\"}");
        // The send button shows the selected count over maxNum, here "Send (2/2)".
        JSONObject reply = reply("{\"call\":\"tap\",\"text\":\"Send (2/2)\"}");
        assertEquals(1, reply.getInt("result"));
        assertEquals(2, reply.getInt("imageNum"));
        JSONArray data = reply.getJSONArray("data");
        // Indexes in the reply start at 1, in the order the pictures were tapped.
        assertEquals(1, data.getJSONObject(0).getInt("index"));
        assertTrue(data.getJSONObject(0).getString("path").endsWith("shot.png"));
        // With quality 1, the large picture is answered as a scaled copy whose name contains
        // big_uni_sdk_thumb_.
        String scaled = data.getJSONObject(1).getString("path");
        assertTrue(scaled, scaled.contains("big_uni_sdk_thumb_"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the size is decoded, which is enough to check the bound.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(scaled, o);
        assertTrue(o.outWidth <= 1280 && o.outHeight <= 1280);

        // Without maxNum, the album opens and the back step closes it with result 0.
        step("{\"call\":\"ntExtendFunc\",\"json\":{\"channel\":\"pic_edit\",\"methodId\":\"openAlbum\",\"type\":\"image\"}}");
        assertEquals(0, reply("{\"call\":\"back\"}").getInt("result"));
    }

    @Test
    public void editPageCropsToTheRatio() throws Exception {
        save("examples/files/big.png", "image");
        // Quality 0 is used here, and the edit page crops to a 1:1 ratio.
        step("{\"call\":\"ntExtendFunc\",\"json\":{\"channel\":\"pic_edit\",\"methodId\":\"openAlbum\",\"type\":\"image\","
                + "\"maxNum\":1,\"quality\":0,\"supportImageEdit\":true,\"clipRatio\":\"1:1\"}}");
        step("{\"call\":\"tap\",\"text\":\"big.png\"}");
        JSONObject reply = reply("{\"call\":\"tap\",\"text\":\"Done\"}");
        assertEquals(1, reply.getInt("result"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(reply.getJSONArray("data").getJSONObject(0).getString("path"), o);
        // Unlike the quality 1 case above, the square crop is 2000 pixels on each side, beyond the
        // 1280 bound.
        assertEquals(2000, o.outWidth);
        assertEquals(2000, o.outHeight);
    }

    @Test
    public void cameraTakesAPhotoAndChoosesTheKindWhenNoneIsGiven() throws Exception {
        step("{\"call\":\"ntExtendFunc\",\"json\":{\"channel\":\"pic_edit\",\"methodId\":\"openCamera\",\"type\":\"image\"}}");
        step("{\"call\":\"answerPermissions\",\"grant\":true}");
        // cameraShoots provides the given file as the photo the camera took.
        JSONObject reply = reply("{\"call\":\"cameraShoots\",\"file\":\"examples/files/shot.png\"}");
        assertEquals(1, reply.getInt("result"));
        assertEquals("image", reply.getJSONArray("data").getJSONObject(0).getString("type"));

        // With no type given, a choice is shown. Tapping Video makes the capture be reported as a
        // video with videoNum 1.
        step("{\"call\":\"ntExtendFunc\",\"json\":{\"channel\":\"pic_edit\",\"methodId\":\"openCamera\"}}");
        step("{\"call\":\"tap\",\"text\":\"Video\"}");
        reply = reply("{\"call\":\"cameraShoots\",\"file\":\"examples/files/shot.png\"}");
        assertEquals(1, reply.getInt("videoNum"));
        assertEquals("video", reply.getJSONArray("data").getJSONObject(0).getString("type"));

        // the page is made again while the camera is open (the app's process was ended meanwhile)
        User.step(game, new JSONObject("{\"call\":\"ntExtendFunc\",\"json\":{\"channel\":\"pic_edit\",\"methodId\":\"openCamera\",\"type\":\"image\"}}"));
        // The page start is taken from the for-result record and also popped from the plain
        // started list, so the next lookups see the camera launch instead.
        Intent start = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(game).getNextStartedActivity();
        // The page is built by hand from that intent. Setting it up starts the camera, whose
        // intent is then read from the game's shadow.
        Activity page = Robolectric.buildActivity(PicLibActivity.class, start).setup().get();
        Intent camera = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(game).getNextStartedActivity();
        Bundle state = new Bundle();
        // Saving the state and building a fresh instance from it stands in for the page being
        // recreated while the camera is open.
        new Instrumentation().callActivityOnSaveInstanceState(page, state);
        Activity again = Robolectric.buildActivity(PicLibActivity.class, page.getIntent()).setup(state).get();
        // The photo bytes are written to the EXTRA_OUTPUT uri carried by the camera intent, as a
        // camera would write them.
        try (OutputStream out = game.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(Paths.get("examples/files/shot.png")));
        }
        // The camera result goes only to the recreated instance, so that instance must rebuild its
        // pending request from the saved state.
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
        for (long end = System.currentTimeMillis() + 5000; !again.isFinishing() && System.currentTimeMillis() < end; ) {
            User.step(game, new JSONObject("{\"call\":\"sleep\",\"ms\":50}"));
        }
        // The page's result code and intent are handed to the game as the result for the original
        // start.
        shadowOf(game).receiveResult(start, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        assertEquals(1, replies.get(replies.size() - 1).getInt("result"));
        // Two replies came from the earlier captures, so a third means the recreated page answered
        // exactly once.
        assertEquals(3, replies.size());
    }

    @Test
    public void refusedCameraPermissionAnswersFailure() throws Exception {
        step("{\"call\":\"ntExtendFunc\",\"json\":{\"channel\":\"pic_edit\",\"methodId\":\"openCamera\",\"type\":\"image\"}}");
        // Refusing the camera permission is answered with result 2.
        JSONObject reply = reply("{\"call\":\"answerPermissions\",\"grant\":false}");
        assertEquals(2, reply.getInt("result"));
    }

    @Test
    public void setLanguageChangesTheScreensOpenedAfterIt() throws Exception {
        step("{\"call\":\"ntExtendFunc\",\"json\":{\"channel\":\"pic_edit\",\"methodId\":\"setLanguage\",\"language\":\"ZH_CN\"}}");
        step("{\"call\":\"ntExtendFunc\",\"json\":{\"channel\":\"pic_edit\",\"methodId\":\"openAlbum\",\"type\":\"image\",\"maxNum\":3}}");
        android.app.Activity album = User.top(game);
        // ResUtil.getIdId finds the view id by its name on the album screen.
        android.widget.TextView send = album.findViewById(com.netease.ntunisdk.piclib.utils.ResUtil.getIdId(album, "tv_pic_send"));
        // After setLanguage with ZH_CN, the send label on a screen opened later is in Chinese,
        // with 0 selected out of maxNum 3.
        assertEquals("发送 (0/3)", send.getText().toString());
        assertEquals(0, reply("{\"call\":\"back\"}").getInt("result"));
    }


    @Test
    public void pickingInAnotherAppTakesItsItemOver() throws Exception {
        // The uri of the saved item is what the other app is made to return.
        JSONObject saved = save("examples/files/shot.png", "image");
        String uri = saved.getJSONArray("data").getJSONObject(0).getString("uri");
        step("{\"call\":\"ntExtendFunc\",\"json\":{\"channel\":\"pic_edit\",\"methodId\":\"openAlbum\",\"type\":\"image\"}}");
        step("{\"call\":\"tap\",\"text\":\"Other app\"}");
        JSONObject reply = reply("{\"call\":\"otherAppPicks\",\"uri\":\"" + uri + "\"}");
        assertEquals(1, reply.getInt("result"));
        String copy = reply.getJSONArray("data").getJSONObject(0).getString("path");
        // The library answers with its own copy, whose name contains "other_", not with the uri it
        // was given.
        assertTrue(copy, copy.contains("other_"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(copy, o);
        assertEquals(400, o.outWidth);
        assertEquals(300, o.outHeight);
    }
}
