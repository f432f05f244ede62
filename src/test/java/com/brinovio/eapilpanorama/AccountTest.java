/*
 * Robolectric tests of the account screens. AppDriver drives the app by tapping labels or view id
 * names, typing into fields and waiting on conditions, while CloudServer holds the users, mailed
 * codes and tokens that each test seeds and then checks. Tests assert on the visible texts (where
 * toasts appear with a "toast: " prefix), on the current activity, and on what the app stored
 * locally through EPUtilsClass. The helpers sign in from the Me tab, reach the profile and wait
 * for a toast, and every wait passes a 10000 ms limit.
 */
package com.brinovio.eapilpanorama;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.brinovio.eapilpanorama.dao.UserInfoDao;
import com.brinovio.eapilpanorama.ui.EPBindMailActivity;
import com.brinovio.eapilpanorama.ui.EPChangeBindEmailActivity;
import com.brinovio.eapilpanorama.ui.EPEditPasswordActivity;
import com.brinovio.eapilpanorama.ui.EPHelpQuestActivity;
import com.brinovio.eapilpanorama.ui.EPLoginActivity;
import com.brinovio.eapilpanorama.ui.EPMainActivity;
import com.brinovio.eapilpanorama.ui.EPUserInfoSetActivity;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * There is one driver per test, since JUnit builds a new instance for each test method.
     */
    private final AppDriver driver = new AppDriver();

    private void logIn(String user, String password) {
        driver.launch();
        driver.tap("Me");
        driver.tap("Log in");
        driver.type("ep_edit_login_user", user);
        driver.type("ep_edit_login_password", password);
        driver.tap("ep_btn_login");
        // Sign-in is complete once the main screen shows Log out, which replaces Log in on the Me
        // tab.
        driver.waitFor(() -> driver.current() instanceof EPMainActivity && driver.texts().contains("Log out"), 10000);
    }

    /** The profile, as the user reaches it: each tap first asks for one storage permission, which the user allows. */
    private void openProfile() {
        // Keeps tapping until the profile opens, so it works however many permission prompts come
        // first.
        while (!(driver.current() instanceof EPUserInfoSetActivity)) {
            driver.tap("Personal information");
        }
    }

    private void waitToast(String text) {
        driver.waitFor(() -> driver.texts().contains("toast: " + text), 10000);
    }

    @Test
    public void accountTabShowsTheSignedInUserAvatarAndVersion() {
        CloudServer.addUser("alice", "secret123");
        driver.launch();
        driver.tap("Me");
        assertTrue(driver.texts().containsAll(Arrays.asList("Log in", "1.0.0")));
        assertFalse(driver.texts().contains("Log out"));
        driver.tap("Log in");
        driver.type("ep_edit_login_user", "alice");
        driver.type("ep_edit_login_password", "secret123");
        driver.tap("ep_btn_login");
        driver.waitFor(() -> driver.current() instanceof EPMainActivity && driver.texts().contains("Log out"), 10000);
        assertTrue(driver.texts().containsAll(Arrays.asList("alice", "Personal information", "1.0.0")));
        ImageView avatar = (ImageView) driver.find("ep_img_user_photo");
        // the picture downloaded from the user's picUrl replaces the default one
        Bitmap placeholder = ((BitmapDrawable) AppDriver.app().getDrawable(R.drawable.ep_img_default)).getBitmap();
        // Compares bitmap objects, so the wait ends once the avatar no longer shows the default
        // picture's bitmap.
        driver.waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap() != placeholder, 10000);
    }

    @Test
    public void bindEmailWithTheMailedCodeAfterAWrongOne() {
        CloudServer.addUser("alice", "secret123");
        logIn("alice", "secret123");
        openProfile();
        assertTrue(driver.texts().contains("Not bound"));
        driver.tap("ep_tx_user_info_email");
        assertTrue(driver.current() instanceof EPBindMailActivity);
        driver.type("ep_edit_bind_mail", "alice@example.com");
        driver.tap("Send code");
        waitToast("Verification code sent");
        // A sent code starts a 60-second resend countdown on the button.
        assertTrue(driver.texts().contains("Resend in 60s"));
        driver.type("ep_mail_vertify_code", "000000");
        driver.tap("Bind");
        waitToast("Wrong verification code");
        // outbox gives the code mailed to that address.
        driver.type("ep_mail_vertify_code", CloudServer.outbox("alice@example.com"));
        driver.tap("Bind");
        driver.waitFor(() -> driver.current() instanceof EPUserInfoSetActivity, 10000);
        assertTrue(driver.texts().contains("alice@example.com"));
        assertEquals("alice@example.com", CloudServer.emailOf("alice"));
        // The new address reaches the server, the stored UserInfoDao row and the value
        // getInputSession returns.
        assertEquals("alice@example.com", EPUtilsClass.getDb().findAll(UserInfoDao.class).get(0).getEmail());
        assertEquals("alice@example.com", EPUtilsClass.getInputSession());
    }

    @Test
    public void sendCodeCountdownEndsAndTakenEmailOrLostSessionAreRefused() {
        CloudServer.addUser("alice", "secret123");
        CloudServer.addUser("bob", "secret456", "bob@example.com");
        logIn("alice", "secret123");
        openProfile();
        driver.tap("ep_tx_user_info_email");
        // Upper-case BOB still matches bob's address, so the taken check is expected to ignore
        // letter case.
        driver.type("ep_edit_bind_mail", "BOB@example.com");
        driver.tap("Send code");
        waitToast("This e-mail is already registered");
        // No code may be mailed for a refused address.
        assertNull(CloudServer.outbox("bob@example.com"));
        driver.type("ep_edit_bind_mail", "alice@example.com");
        driver.tap("Send code");
        waitToast("Verification code sent");
        // Moves time on by the full 60 seconds, after which the button reads Send code again.
        driver.pass(60000);
        assertTrue(driver.texts().contains("Send code"));
        // the account is signed in on another device: this one's token is no longer valid
        CloudServer.login("alice", "other-phone");
        driver.tap("Send code");
        // The refused request leads to a Log in again prompt; following it opens the login screen
        // and empties the local user table.
        driver.waitFor(() -> driver.texts().contains("Log in again"), 10000);
        driver.tap("Log in again");
        assertTrue(driver.current() instanceof EPLoginActivity);
        assertTrue(EPUtilsClass.getDb().findAll(UserInfoDao.class).isEmpty());
    }

    @Test
    public void changeBoundEmailChecksTheCurrentOneAndKeepsTheSession() {
        CloudServer.addUser("alice", "secret123", "alice@example.com");
        CloudServer.addUser("bob", "secret456", "bob@example.com");
        // Signs in with the e-mail address in place of the user name.
        logIn("alice@example.com", "secret123");
        openProfile();
        driver.tap("ep_tx_user_info_email");
        assertTrue(driver.current() instanceof EPChangeBindEmailActivity);
        driver.type("ep_edit_first_mail", "old@example.com");
        driver.type("ep_edit_new_mail", "alice.new@example.com");
        driver.tap("Send code");
        waitToast("This is not your current e-mail");
        driver.type("ep_edit_first_mail", "alice@example.com");
        driver.type("ep_edit_new_mail", "bob@example.com");
        driver.tap("Send code");
        waitToast("This e-mail is already registered");
        driver.type("ep_edit_new_mail", "alice.new@example.com");
        driver.tap("Send code");
        // No toast is awaited here; the countdown label shows that the code went out.
        driver.waitFor(() -> driver.texts().contains("Resend in 60s"), 10000);
        driver.type("ep_new_mail_vertify_code", CloudServer.outbox("alice.new@example.com"));
        driver.tap("Confirm");
        driver.waitFor(() -> driver.current() instanceof EPUserInfoSetActivity, 10000);
        assertTrue(driver.texts().contains("alice.new@example.com"));
        assertEquals("alice.new@example.com", CloudServer.emailOf("alice"));
        // Exactly one row means the change updated the stored user instead of adding one.
        assertEquals(1, EPUtilsClass.getDb().findAll(UserInfoDao.class).size());
        assertEquals("alice.new@example.com", EPUtilsClass.getDb().findAll(UserInfoDao.class).get(0).getEmail());
        // the old e-mail no longer signs requests; the app's next ones (camera list, log out) are still accepted
        driver.back();
        driver.tap("Log out");
        driver.tap("Yes");
        // The server dropping alice's token shows that the log-out request went through.
        driver.waitFor(() -> CloudServer.tokenOf("alice") == null, 10000);
        assertFalse(driver.texts().contains("Log in again"));
    }

    @Test
    public void resetPasswordByEmailCodeChecksThePasswordRules() {
        CloudServer.addUser("alice", "secret123", "alice@example.com");
        driver.launch();
        driver.tap("Me");
        driver.tap("Log in");
        driver.tap("Forgot password?");
        driver.type("ep_edit_restore_email", "nobody@example.com");
        driver.tap("Send code");
        waitToast("No account with this e-mail");
        driver.type("ep_edit_restore_email", "alice@example.com");
        driver.tap("Send code");
        waitToast("Verification code sent");
        driver.type("ep_edit_restore_code", "000000");
        driver.tap("Next");
        waitToast("Wrong verification code");
        driver.type("ep_edit_restore_code", CloudServer.outbox("alice@example.com"));
        driver.tap("Next");
        driver.waitFor(() -> driver.current() instanceof EPEditPasswordActivity, 10000);
        // Each row holds a password, its confirmation and the toast expected for it, covering
        // length 8 to 16, both entries equal, not only digits, not only letters, and no characters
        // such as é.
        String[][] broken = {
                {"short12", "short12", "The password must have 8 to 16 characters"},
                {"abcd12345", "abcd12346", "The two passwords differ"},
                {"12345678", "12345678", "The password cannot be only digits"},
                {"abcdefgh", "abcdefgh", "The password cannot be only letters"},
                {"abcd1234é", "abcd1234é", "The password has characters that are not allowed"}};
        for (String[] pw : broken) {
            driver.type("ep_edit_password_number", pw[0]);
            driver.type("ep_edit_password_number_again", pw[1]);
            driver.tap("ep_btn_reset_account");
            // Reads the last text right after the tap without waiting, so each refusal is expected
            // to show before tap returns.
            assertEquals("toast: " + pw[2], driver.texts().get(driver.texts().size() - 1));
        }
        // None of the refused passwords reached the server.
        assertTrue(CloudServer.passwordIs("alice", "secret123"));
        driver.type("ep_edit_password_number", "newpass123");
        driver.type("ep_edit_password_number_again", "newpass123");
        driver.tap("ep_btn_reset_account");
        driver.waitFor(() -> driver.current() instanceof EPLoginActivity, 10000);
        driver.type("ep_edit_login_user", "alice");
        driver.type("ep_edit_login_password", "newpass123");
        driver.tap("ep_btn_login");
        driver.waitFor(() -> driver.current() instanceof EPMainActivity && driver.texts().contains("Log out"), 10000);
    }

    @Test
    public void logOutAsksThenDropsTheSessionAndOpensLogIn() {
        CloudServer.addUser("alice", "secret123");
        logIn("alice", "secret123");
        driver.tap("Log out");
        driver.tap("Cancel");
        assertTrue(driver.current() instanceof EPMainActivity);
        driver.tap("Log out");
        driver.tap("Yes");
        // The login screen is checked at once, while the server's token is only waited for.
        assertTrue(driver.current() instanceof EPLoginActivity);
        driver.waitFor(() -> CloudServer.tokenOf("alice") == null, 10000);
        assertTrue(EPUtilsClass.getDb().findAll(UserInfoDao.class).isEmpty());
        // The stored token becomes the empty string, not null.
        assertEquals("", EPUtilsClass.getToken());
        // Going back shows the Me tab in its signed-out state.
        driver.back();
        assertTrue(driver.texts().contains("Log in"));
        assertFalse(driver.texts().contains("Log out"));
    }

    @Test
    public void helpLeadsToTheAnswersOfAQuestionGroup() {
        driver.launch();
        driver.tap("Me");
        driver.tap("Help");
        driver.tap("Panoramic camera");
        assertTrue(driver.texts().containsAll(Arrays.asList(
                "Connecting the camera", "Camera functions", "TF card", "Sharing a camera")));
        driver.tap("Sharing a camera");
        assertTrue(driver.current() instanceof EPHelpQuestActivity);
        // Joins all texts into one string, so the question may be part of a longer text.
        assertTrue(driver.texts().toString().contains("How do I share my camera?"));
    }
}
