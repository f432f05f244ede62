/*
 * Checks how the app reacts to server pushes. A user is logged in through the driver, then the
 * server is made to push, either directly or as a result of calls another phone makes through
 * call(), and the test watches local broadcasts, toasts, dialogs and stored login data. A login of
 * the same user elsewhere must raise a dialog that back cannot dismiss, and both of its choices
 * clear the token and the stored users; a push for a different token or an empty push changes
 * nothing. Share events reach the sharee as toasts and as broadcasts carrying the camera uuid and,
 * for a removal, the share code.
 */
package com.brinovio.eapilpanorama;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.brinovio.eapilpanorama.dao.UserInfoDao;
import com.brinovio.eapilpanorama.ui.EPLoginActivity;
import com.brinovio.eapilpanorama.ui.EPMainActivity;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import stubs.cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Push messages from the server stand-in, through the JPush stand-in and the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** What another phone of this user sends to the server (auth from the user's current token); also the start's "phone" step. */
    static JsonObject call(String user, String path, String body) throws Exception {
        // Seconds since the epoch, used in both the hash and the header.
        long s = System.currentTimeMillis() / 1000;
        StringBuilder md5 = new StringBuilder();
        // MD5 over "token:seconds"; the token comes from the server, so the user must already be
        // logged in there.
        for (byte b : MessageDigest.getInstance("MD5").digest((CloudServer.tokenOf(user) + ":" + s).getBytes(StandardCharsets.UTF_8))) {
            // Two lowercase hex digits per byte, so a 0x0a byte becomes "0a" and the digest
            // becomes 32 characters.
            md5.append(String.format("%02x", b));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.panocam.example:8800" + path).openConnection();
        // The header is Base64 of "user:seconds:hash".
        c.setRequestProperty("Authorization", Base64.getEncoder().encodeToString((user + ":" + s + ":" + md5).getBytes(StandardCharsets.UTF_8)));
        // Enabling output makes HttpURLConnection send the body as a POST.
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // The reply body is parsed as one JSON object.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Local broadcasts of this action that the app sends, as "action uuid" lines. */
    private static List<String> listen(String action) {
        // Filled by the receiver as broadcasts arrive; callers read it after waiting.
        List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(AppDriver.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing "uuid" extra shows as "null".
                got.add(intent.getAction() + " " + intent.getStringExtra("uuid"));
            }
        }, new IntentFilter(action));
        return got;
    }

    private static AppDriver loggedInAlice() {
        AppDriver d = new AppDriver();
        CloudServer.addUser("alice", "secret123");
        CloudServer.addCamera("alice", "uuid-1", "gid-1", "Garden", "EPNC1");
        d.logIn("alice", "secret123");
        // Login is done once the camera list shows the camera.
        d.waitFor(() -> d.texts().contains("Garden"), 10000);
        return d;
    }

    private static void waitForLogoutDialog(AppDriver d) {
        // A second login of the same user on another phone triggers the logout push.
        CloudServer.login("alice", "other-phone");
        d.waitFor(() -> d.texts().stream().anyMatch(t -> t.startsWith("Your account was signed in on another device at ")), 10000);
        // The dialog offers exactly these two choices.
        assertTrue(d.texts().containsAll(List.of("Log in again", "Cancel")));
    }

    @Test
    public void loginElsewhereAsksToLogInAgainAndRelogin() {
        AppDriver d = loggedInAlice();
        List<String> logouts = listen("EP_MESSAGE_LOGOUT");
        waitForLogoutDialog(d);
        // Back leaves the dialog in place.
        d.back();
        assertTrue("the dialog cannot be dismissed", d.texts().contains("Log in again"));

        d.tap("Log in again");
        d.waitFor(() -> d.current() instanceof EPLoginActivity, 5000);
        // Exactly one logout broadcast, with no uuid.
        assertEquals(List.of("EP_MESSAGE_LOGOUT null"), logouts);
        // The token is emptied and the stored users are deleted.
        assertEquals("", EPUtilsClass.getToken());
        assertTrue(EPUtilsClass.getDb().findAll(UserInfoDao.class).isEmpty());
    }

    @Test
    public void loginElsewhereCancelClearsTheLoginAndShowsTheMainScreen() {
        AppDriver d = loggedInAlice();
        waitForLogoutDialog(d);
        d.tap("Cancel");
        // Cancel keeps the main screen but logged out, shown by "Log in".
        d.waitFor(() -> d.current() instanceof EPMainActivity && d.texts().contains("Log in"), 5000);
        assertFalse(d.texts().contains("Garden"));
        assertEquals("", EPUtilsClass.getToken());
        assertTrue(EPUtilsClass.getDb().findAll(UserInfoDao.class).isEmpty());
    }

    @Test
    public void logoutOfAnotherTokenAndAnEmptyMessageChangeNothing() {
        AppDriver d = loggedInAlice();
        String token = EPUtilsClass.getToken();
        // A logout push naming another token must be ignored.
        CloudServer.push("alice", 1, "{\"token\":\"0123456789abcdef0123456789abcdef\"}");
        // An empty push of another type must be ignored as well.
        CloudServer.push("alice", 5, "");
        // Waits until the server's queue for the user's alias is empty, so both pushes were
        // delivered before anything is checked.
        d.waitFor(() -> CloudServer.queued(CloudServer.aliasOf("alice")).equals("[]"), 5000);
        d.pass(1000);
        assertTrue(d.current() instanceof EPMainActivity);
        assertTrue(d.texts().contains("Garden"));
        assertFalse(d.texts().contains("Log in again"));
        // The session token is unchanged.
        assertEquals(token, EPUtilsClass.getToken());
    }

    @Test
    public void shareCodeUsedByAnotherUserShowsWhoUsedIt() throws Exception {
        AppDriver d = loggedInAlice();
        CloudServer.addUser("bob", "bobpass1");
        // The second user is logged in on the server so call() can sign requests for them.
        CloudServer.login("bob", "bob-phone");
        List<String> used = listen("EP_SHARE_CODE_HAS_USED");
        // The owner creates a share code for the camera through the server.
        String code = call("alice", "/camera/share/create", "{\"cameraid\":\"uuid-1\"}").get("sharecode").getAsString();
        // Using the code returns code 0.
        assertEquals(0, call("bob", "/camera/share/use", "{\"sharecode\":\"" + code + "\"}").get("code").getAsInt());
        // The owner's app names the code and who used it.
        d.waitFor(() -> d.texts().contains("toast: Share code " + code + " was used by bob"), 5000);
        assertEquals(List.of("EP_SHARE_CODE_HAS_USED null"), used);
    }

    @Test
    public void sharingStoppedAndRemovedFromShareReachTheSharee() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer.addUser("alice", "secret123");
        CloudServer.addUser("bob", "bobpass1");
        CloudServer.addCamera("bob", "uuid-9", "gid-9", "Bob's own", "EPNC2");
        CloudServer.addCamera("alice", "uuid-1", "gid-1", "Garden", "EPNC1");
        CloudServer.addCamera("alice", "uuid-2", "gid-2", "Hall", "EPNC1");
        CloudServer.shareCamera("alice", "uuid-1", "bob");
        CloudServer.shareCamera("alice", "uuid-2", "bob");
        // The owner is logged in on the server only, so call() can act for them while the app runs
        // as the second user.
        CloudServer.login("alice", "alice-phone");
        d.logIn("bob", "bobpass1");
        d.waitFor(() -> d.texts().containsAll(List.of("Bob's own", "Garden", "Hall")), 10000);
        List<String> got = listen("EP_MESSAGE_STOP_SHARE");
        // A second receiver adds to the same list and also records the share code, which a removal
        // broadcast carries.
        LocalBroadcastManager.getInstance(AppDriver.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction() + " " + intent.getStringExtra("uuid") + " " + intent.getStringExtra("sharecode"));
            }
        }, new IntentFilter("EP_MESSAGE_REMOVE_FROM_SHARE"));
        // Garden's share code, read from the server's record of the camera, is what the removal
        // broadcast must carry.
        String gardenCode = JsonParser.parseString(CloudServer.camera("uuid-1")).getAsJsonObject()
                .getAsJsonArray("shares").get(0).getAsJsonObject().get("sharecode").getAsString();

        // Removing the named user from one camera's share tells them with a toast.
        call("alice", "/camera/share/remove", "{\"cameraid\":\"uuid-1\",\"name\":\"bob\"}");
        d.waitFor(() -> d.texts().contains("toast: You were removed from the share of camera Garden"), 5000);
        // Removing the share without a name stops sharing the second camera.
        call("alice", "/camera/share/remove", "{\"cameraid\":\"uuid-2\"}");
        d.waitFor(() -> got.size() == 2, 5000);
        // The removal comes first, with uuid and code; the stop-share broadcast carries only the
        // uuid.
        assertEquals(List.of("EP_MESSAGE_REMOVE_FROM_SHARE uuid-1 " + gardenCode, "EP_MESSAGE_STOP_SHARE uuid-2"), got);
        // the main screen reloads the list: both shared cameras are gone, bob's own stays
        d.waitFor(() -> !d.texts().contains("Garden") && !d.texts().contains("Hall") && d.texts().contains("Bob's own"), 5000);
    }
}
