/*
 * Drives the add-camera flow through the app's screens with an AppDriver while the Pairing,
 * Cameras and CloudServer stubs play the camera and the cloud. Most tests share a path:
 * toWifiScreen logs alice in and reaches the Wi-Fi screen, toQrScreen types the Wi-Fi password and
 * shows the QR code, and toWaiting ticks the notice box and moves on to the waiting screen. A test
 * then has the camera read the shown QR code or hear the played sound. It checks the screen the
 * app lands on, and where pairing succeeds it checks the camera's record on the server.
 */
package com.brinovio.eapilpanorama;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.brinovio.eapilpanorama.ui.EPActivityAddDevSound;
import com.brinovio.eapilpanorama.ui.EPActivityHelpContent;
import com.brinovio.eapilpanorama.ui.EPAddDevQRActivity;
import com.brinovio.eapilpanorama.ui.EPChooseDeviceActivity;
import com.brinovio.eapilpanorama.ui.EPConWiInputSerialActivity;
import com.brinovio.eapilpanorama.ui.EPConWiWattingActivity;
import com.brinovio.eapilpanorama.ui.EPMainActivity;
import com.brinovio.eapilpanorama.ui.EPNamedCUActivity;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.camera.Cameras;
import stubs.camera.Pairing;
import stubs.cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a camera from the main screen's entry, with the camera stand-in reading the QR code or hearing the sound. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {

    /** alice, logged in on Wi-Fi "Home", at the Wi-Fi screen of the add-camera flow for this type. */
    private static AppDriver toWifiScreen(String typeButton) {
        AppDriver d = new AppDriver();
        CloudServer.addUser("alice", "secret123");
        d.logIn("alice", "secret123");
        // The phone joins "Home" before the type is chosen, so the Wi-Fi screen can show that
        // name; withoutWifiTheEmptySsidIsRefused skips this step to get the refusal.
        CameraSide.phoneOnWifi("Home");
        d.tap("ep_btn_main_add");
        assertTrue(d.current() instanceof EPChooseDeviceActivity);
        d.tap(typeButton);
        // Waits for both the serial-input screen and the "Home" text, since reaching the screen
        // alone does not mean the SSID is filled in yet.
        d.waitFor(() -> d.current() instanceof EPConWiInputSerialActivity && d.texts().contains("Home"), 5000);
        return d;
    }

    private static AppDriver toQrScreen() {
        // Every QR-code test uses type EPNC2, which is the type that
        // unknownCameraWhileWaitingShowsUnknownThenChoosingAgain swaps for EPNC9.
        AppDriver d = toWifiScreen("Panoramic camera EPNC2");
        d.type("ep_input_wifi_password", "wifipass1");
        d.tap("Make the QR code");
        d.waitFor(() -> d.current() instanceof EPAddDevQRActivity, 5000);
        return d;
    }

    private static void toWaiting(AppDriver d) {
        // The notice box has to be ticked before Next leaves the QR screen, as the first test
        // checks by tapping Next without it.
        d.tap("ep_chk_notice");
        d.tap("Next");
        d.waitFor(() -> d.current() instanceof EPConWiWattingActivity, 5000);
    }

    /**
     * Parses the cloud stub's JSON for one camera so that tests can read fields such as owner,
     * name and template.
     */
    private static JsonObject serverCamera(String uuid) {
        return JsonParser.parseString(CloudServer.camera(uuid)).getAsJsonObject();
    }

    @Test
    public void newUserAddsCameraByQrCodeNamesItAndSeesItInTheList() {
        AppDriver d = toQrScreen();
        // The bitmap is taken before leaving the QR screen, because the camera reads it later from
        // the waiting screen.
        Bitmap qr = CameraSide.shownQr(d);
        d.tap("Next");
        assertTrue("Next waits for the voice prompt box", d.current() instanceof EPAddDevQRActivity);
        toWaiting(d);
        d.pass(2000);
        // Two seconds into the wait the countdown reads 87s, which pins its starting point and its
        // once-a-second updates.
        assertTrue(d.texts().toString(), d.texts().contains("Waiting for the camera to connect(87s)"));

        // A return of 0 is the successful read; the gid, uuid and type given here are the ones the
        // server record is checked against below.
        assertEquals(0, Pairing.readQrCode(qr, "gid-7", "uuid-7", "EPNC2"));
        // the camera joined the Wi-Fi that the QR code named
        assertTrue(Cameras.get("gid-7").trans("{\"CMD\":\"get_all\"}").contains("\"ssid\":\"Home\""));
        d.waitFor(() -> d.current() instanceof EPNamedCUActivity, 5000);
        // A name of a single space must be refused, so blank input counts as empty.
        d.type("ep_edit_named_name", " ");
        d.tap("Save");
        d.waitFor(() -> d.texts().contains("toast: Enter a name"), 5000);
        d.type("ep_edit_named_name", "Porch");
        d.tap("Save");
        d.waitFor(() -> d.current() instanceof EPMainActivity && d.texts().contains("Porch"), 5000);
        assertTrue(d.texts().contains("EPNC2"));
        assertEquals("alice", serverCamera("uuid-7").get("owner").getAsString());
        assertEquals("Porch", serverCamera("uuid-7").get("name").getAsString());
        // The template saved on the server has to match the one the camera reports.
        assertEquals(Cameras.get("gid-7").getTemplate(), serverCamera("uuid-7").get("template").getAsString());
    }

    @Test
    public void cameraOfAnotherUserReadingTheCodeShowsAlreadyBoundThenChoosingAgain() {
        AppDriver d = toQrScreen();
        CloudServer.addUser("bob", "bobpass1");
        CloudServer.addCamera("bob", "uuid-7", "gid-7", "Bob's", "EPNC2");
        // The code is read while the QR screen is still showing, so the already-bound result
        // reaches the app before the waiting screen.
        assertEquals(101005, Pairing.readQrCode(CameraSide.shownQr(d), "gid-7", "uuid-7", "EPNC2"));
        d.waitFor(() -> d.texts().contains("This camera is already bound to another account. The owner must delete it first."), 5000);
        d.tap("Got it");
        assertTrue(d.current() instanceof EPChooseDeviceActivity);
        d.back();
        assertTrue(d.current() instanceof EPMainActivity);
        // The refused pairing leaves bob as the owner.
        assertEquals("bob", serverCamera("uuid-7").get("owner").getAsString());
    }

    @Test
    public void unknownCameraWhileWaitingShowsUnknownThenChoosingAgain() {
        AppDriver d = toQrScreen();
        Bitmap qr = CameraSide.shownQr(d);
        toWaiting(d);
        assertEquals(101006, Pairing.readQrCode(qr, "gid-7", "uuid-7", "EPNC9"));
        d.waitFor(() -> d.texts().contains("This camera is not known. Check that you chose the right camera type."), 5000);
        d.tap("Got it");
        assertTrue(d.current() instanceof EPChooseDeviceActivity);
        // Checks that the dialog is gone after "Got it", and not only covered by the next screen.
        assertTrue(d.texts().toString(), !d.texts().contains("Got it"));
    }

    @Test
    public void timeoutShowsFailureWithHelpAndRetryKeepsTypeAndPassword() {
        AppDriver d = toQrScreen();
        toWaiting(d);
        // 91000 ms runs past the countdown that read 87s at two seconds in.
        d.pass(91000);
        assertTrue(d.texts().contains("The camera did not connect"));
        d.tap("Why did it fail?");
        assertTrue(d.current() instanceof EPActivityHelpContent);
        assertTrue(d.texts().toString().contains("could not join the Wi-Fi"));
        d.back();
        d.tap("Try again");
        d.waitFor(() -> d.current() instanceof EPConWiInputSerialActivity, 5000);
        // The Wi-Fi password typed in toQrScreen is still in the field after "Try again".
        assertEquals("wifipass1", ((TextView) d.find("ep_input_wifi_password")).getText().toString());
        d.tap("Make the QR code");
        d.waitFor(() -> d.current() instanceof EPAddDevQRActivity, 5000);
        Bitmap qr = CameraSide.shownQr(d);
        toWaiting(d);
        // The second QR code, made after the retry, pairs normally.
        assertEquals(0, Pairing.readQrCode(qr, "gid-7", "uuid-7", "EPNC2"));
        d.waitFor(() -> d.current() instanceof EPNamedCUActivity, 5000);
    }

    @Test
    public void backWhileWaitingAsksFirstAndTheQrHelpExplainsTheVoicePrompt() {
        AppDriver d = toQrScreen();
        d.tap("Didn't hear the prompt?");
        assertTrue(d.current() instanceof EPActivityHelpContent);
        assertTrue(d.texts().toString().contains("The camera speaks when it has read the QR code"));
        d.back();
        toWaiting(d);
        // The left button of the waiting screen's title bar asks before leaving; Cancel keeps the
        // wait and Quit goes back to the QR screen.
        d.tap("ep_lr_qr_left");
        assertTrue(d.texts().contains("Stop adding the camera?"));
        d.tap("Cancel");
        assertTrue(d.current() instanceof EPConWiWattingActivity);
        d.tap("ep_lr_qr_left");
        d.tap("Quit");
        assertTrue(d.current() instanceof EPAddDevQRActivity);
    }

    @Test
    public void withoutWifiTheEmptySsidIsRefused() {
        AppDriver d = new AppDriver();
        CloudServer.addUser("alice", "secret123");
        d.logIn("alice", "secret123");
        d.tap("ep_btn_main_add");
        d.tap("Panoramic camera EPNC1");
        assertTrue(d.texts().contains("Connect the phone to the Wi-Fi that the camera should use first."));
        d.tap("Got it");
        d.tap("Make the QR code");
        // With no Wi-Fi the SSID is empty, so making the QR code is refused with a toast.
        assertTrue(d.texts().contains("toast: Connect the phone to a Wi-Fi first"));
        d.pass(2000);
        // Two seconds later the app is still on the input screen, so the refusal did not move on.
        assertTrue(d.current() instanceof EPConWiInputSerialActivity);
    }

    @Test
    public void withNoNetworkAtAllThePhoneAddressIsStillRead() {
        new AppDriver();
        // The Robolectric shadow clears the active network, and getLocalHostIp must still return a
        // value.
        shadowOf(AppDriver.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNotNull(EPUtilsClass.getLocalHostIp());
    }

    @Test
    public void soundWavePairingCarriesOnToTheWaitAndNaming() {
        // The speaker is created before the flow starts, so it can record the sound the app plays.
        CameraSide speaker = new CameraSide();
        AppDriver d = toWifiScreen("Panoramic camera EPNC1");
        d.tap("Pair by sound wave instead");
        assertTrue(d.current() instanceof EPActivityAddDevSound);
        assertTrue(d.texts().contains("Home"));
        d.type("ep_edit_sound_wifi_password", "wifipass1");
        d.tap("Send by sound");
        d.waitFor(() -> d.current() instanceof EPConWiWattingActivity, 5000);
        // played() returns what the app sent by sound, and hearing it pairs the camera as uuid-8
        // under alice.
        assertEquals(0, Pairing.hearSound(speaker.played(), "gid-8", "uuid-8", "EPNC1"));
        d.waitFor(() -> d.current() instanceof EPNamedCUActivity, 5000);
        assertEquals("alice", serverCamera("uuid-8").get("owner").getAsString());
    }
}
