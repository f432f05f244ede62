/*
 * Screen brightness helpers: setBrightness changes only the current window, while the other two
 * read and write the system-wide automatic-brightness mode through Settings.System.
 */
package com.brinovio.eapilpanorama.utility;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * 屏幕亮度: 显示二维码时调到最亮, 便于摄像机扫描
 */
public class EPChangeLightHelper {

    /**
     * 只改当前窗口的亮度 (0..255), 不需要系统设置的权限
     */
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Maps 0..255 onto the window's 0..1 range, so 255 gives 1.0 and 128 about 0.5. Values
        // outside that range are not clamped, and the attributes must be set back for the change
        // to apply.
        params.screenBrightness = brightness / 255f;
        activity.getWindow().setAttributes(params);
    }

    public static boolean isAutoBrightness(ContentResolver resolver) {
        // When the setting is absent it defaults to manual, so a missing value reads as not
        // automatic.
        return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    /**
     * 关闭系统的自动亮度 (需要 WRITE_SETTINGS)
     */
    public static void stopAutoBrightness(Activity activity) {
        // Nothing here restores automatic mode, so the system stays on manual brightness after
        // this call.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }
}
