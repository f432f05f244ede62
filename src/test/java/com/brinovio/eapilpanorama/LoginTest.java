/*
 * Logs a user in through the login screen against CloudServer and checks what the app keeps
 * afterwards: the server's token, the typed user name, a database row and the camera list. With a
 * wrong password the app shows a toast, keeps the login screen, and the server issues no token.
 */
package com.brinovio.eapilpanorama;

import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.UserInfoDao;
import com.brinovio.eapilpanorama.ui.EPLoginActivity;
import com.brinovio.eapilpanorama.ui.EPMainActivity;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginStoresTheSessionAndShowsTheUsersCameras() {
        AppDriver driver = new AppDriver();
        CloudServer.addUser("alice", "secret123");
        CloudServer.addCamera("alice", "uuid-1", "gid-1", "Garden", "EPNC1");
        driver.launch();
        // "Log in" on the launch screen opens EPLoginActivity.
        driver.tap("Log in");
        assertEquals(EPLoginActivity.class, driver.current().getClass());
        driver.type("ep_edit_login_user", "alice");
        driver.type("ep_edit_login_password", "secret123");
        driver.tap("ep_btn_login");
        // Login is done once the main screen lists the user's camera.
        driver.waitFor(() -> driver.current() instanceof EPMainActivity && driver.texts().contains("Garden"), 10000);

        // The stored token must be the one the server issued to this user.
        assertEquals(CloudServer.tokenOf("alice"), EPUtilsClass.getToken());
        assertEquals("alice", EPUtilsClass.getInputSession());
        List<UserInfoDao> users = EPUtilsClass.getDb().findAll(UserInfoDao.class);
        assertEquals("alice", users.get(0).getUsername());
        // The first camera in the app's global list is the one added on the server.
        assertEquals("gid-1", EPApplication.getInstance().getGlobalInfoList().get(0).getGid());
    }

    @Test
    public void wrongPasswordStaysOnLoginWithItsMessage() {
        AppDriver driver = new AppDriver();
        CloudServer.addUser("alice", "secret123");
        driver.launch();
        driver.tap("Log in");
        driver.type("ep_edit_login_user", "alice");
        driver.type("ep_edit_login_password", "wrong");
        driver.tap("ep_btn_login");
        driver.waitFor(() -> driver.texts().contains("toast: Wrong account or password"), 10000);
        assertTrue(driver.current() instanceof EPLoginActivity);
        // A failed login leaves the server without a token for the user.
        assertEquals(null, CloudServer.tokenOf("alice"));
    }
}
