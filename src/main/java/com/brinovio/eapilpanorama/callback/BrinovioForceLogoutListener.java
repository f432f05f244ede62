/*
 * Handles the two buttons of a forced-logout notice dialog, and both do the same work apart from
 * where they land. Each click dismisses the dialog if it is showing. Only when stored user rows
 * exist and the session reports a login, it deletes those rows, clears the token, removes all push
 * gids and sends the local "EP_MESSAGE_LOGOUT" broadcast. It then clears the activity stack and
 * starts a new task: the first button opens the login screen and the second opens the main screen.
 */
package com.brinovio.eapilpanorama.callback;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brinovio.alarmpush.BrinovioAlarmPushTools;
import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.UserInfoDao;
import com.brinovio.eapilpanorama.ui.EPLoginActivity;
import com.brinovio.eapilpanorama.ui.EPMainActivity;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.brinovio.eapilpanorama.utility.dialog.EPNotifyCommonDialog;

import java.util.List;

import org.brinovio.master.BrinovioDb;
import org.brinovio.master.core.EPActivityManager;

public class BrinovioForceLogoutListener implements EPNotifyCommonDialog.ClickListenerInterface {

    private LocalBroadcastManager localBroadcastManager;
    private Dialog dialog;

    /**
     * The dialog may be null. The broadcast manager comes from the application singleton, so this
     * must not be built before EPApplication.onCreate has set its instance.
     */
    public BrinovioForceLogoutListener(Dialog dialog){
        this.dialog = dialog;
        localBroadcastManager = LocalBroadcastManager.getInstance(EPApplication.getInstance());
    }

    @Override
    public void doFirst() {
        //取消dialog
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        //注销用户登陆

        BrinovioDb db = EPUtilsClass.getDb();
        List<UserInfoDao> infoDaos =  db.findAll(UserInfoDao.class);
        boolean isLoggedIn = EPUtilsClass.isLogin();
        // All three conditions must hold, otherwise the click only closes the dialog. A second
        // click after a logout finds no user rows and does nothing more.
        if (infoDaos != null && infoDaos.size() > 0 && isLoggedIn) {
            db.deleteAll(UserInfoDao.class);
            EPUtilsClass.setToken("");
            //取消推送
            BrinovioAlarmPushTools.getInstance().removeAllGid();
            //发送登出广播
            Intent intent = new Intent();
            intent.setAction("EP_MESSAGE_LOGOUT");
            // The broadcast is local, so it reaches only receivers registered through
            // LocalBroadcastManager in this process.
            localBroadcastManager.sendBroadcast(intent);

            //回收所有的activity,登出到登陆界面
            EPActivityManager.getActivityManager().popAllActivity();
            final Intent loginIntent = new Intent(EPApplication.getInstance().getApplicationContext(), EPLoginActivity.class);
            // NEW_TASK is needed because the start comes from the application context, not an
            // activity, and the stack was just emptied.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            EPApplication.getInstance().startActivity(loginIntent);
        }
    }

    @Override
    public void doSecond() {
        // Same steps as doFirst. Only the screen started at the end differs.
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        //注销用户登陆

        BrinovioDb db = EPUtilsClass.getDb();
        List<UserInfoDao> infoDaos =  db.findAll(UserInfoDao.class);
        boolean isLoggedIn = EPUtilsClass.isLogin();
        if (infoDaos != null && infoDaos.size() > 0 && isLoggedIn) {
            db.deleteAll(UserInfoDao.class);
            EPUtilsClass.setToken("");
            //取消推送
            BrinovioAlarmPushTools.getInstance().removeAllGid();
            //发送登出广播
            Intent intent = new Intent();
            intent.setAction("EP_MESSAGE_LOGOUT");
            localBroadcastManager.sendBroadcast(intent);

            //回收所有的activity,返回主界面
            EPActivityManager.getActivityManager().popAllActivity();
            final Intent mainIntent = new Intent(EPApplication.getInstance().getApplicationContext(), EPMainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            EPApplication.getInstance().startActivity(mainIntent);
        }
    }
}
