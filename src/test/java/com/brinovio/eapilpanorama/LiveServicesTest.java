/*
 * Binds the app's device-info and alarm services through Robolectric and sets their callbacks to
 * put every result into one shared list. The service tests then call the services with a camera id
 * that no camera answers to and check the reported error codes. Results are taken with next(type),
 * which waits for the oldest result of that type and removes it, so each assertion consumes
 * exactly one callback. The CGI test talks to a camera added to Cameras over its LAN address, sets
 * values, reads them back, and checks a read from an address where nothing listens.
 */
package com.brinovio.eapilpanorama;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brinovio.eapilpanorama.core.CGI;
import com.brinovio.eapilpanorama.services.EPRemoteAlarmService;
import com.brinovio.eapilpanorama.services.EPRemoteDeviceInfoService;
import com.langtao.gsdk.entry.FirmwareVersionBean;
import com.langtao.gsdk.entry.PushAlarmFile;
import com.langtao.gsdk.protocol._TLV_V_VersionProgressResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.camera.Camera;
import stubs.camera.Cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The camera services and the camera LAN interface as their screens use them: a client bound to
 * each service, the camera stand-in behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveServicesTest {

    private final AppDriver driver = new AppDriver();
    /**
     * Service callbacks may add from other threads while next() iterates; a copy-on-write list
     * iterates over a snapshot, so removing inside that loop throws no
     * ConcurrentModificationException.
     */
    private final List<Object> got = new CopyOnWriteArrayList<>();

    private IBinder bind(Class<?> service) {
        // A one-element array, because the anonymous connection cannot assign a local variable;
        // the test thread polls it below.
        final IBinder[] binder = new IBinder[1];
        AppDriver.app().bindService(new Intent(AppDriver.app(), service), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder b) {
                binder[0] = b;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Binding completes asynchronously, so this waits (limit 5000) until onServiceConnected
        // has stored the binder; the callers cast it to the binder class of the service they asked
        // for.
        driver.waitFor(() -> binder[0] != null, 5000);
        return binder[0];
    }

    /**
     * Two calls in a row with String.class return two different messages, in the order they
     * arrived.
     */
    private <T> T next(Class<T> type) {
        driver.waitFor(() -> got.stream().anyMatch(type::isInstance), 10000);
        for (Object o : got) {
            if (type.isInstance(o)) {
                // Removing consumes the item; without it a later next() of the same type would
                // return the same message again.
                got.remove(o);
                return type.cast(o);
            }
        }
        // Reached only if the wait ended with no item of the type in the list.
        throw new AssertionError();
    }

    private EPRemoteDeviceInfoService deviceInfoService() {
        EPRemoteDeviceInfoService service = ((EPRemoteDeviceInfoService.EPRemoteDeviceInfoBinder)
                bind(EPRemoteDeviceInfoService.class)).getService();
        // Each event becomes a value next() can tell apart by type: statuses as Integer, failures
        // as "failed <code>" strings, device and progress data as their own objects.
        service.setDeviceInfoCallback(new EPRemoteDeviceInfoService.EPDeviceInfoCallback() {
            @Override
            public void onUpgradeStatus(int status) {
                got.add(status);
            }

            @Override
            public void onUpgradeFailed(int errCode) {
                got.add("failed " + errCode);
            }

            @Override
            public void onDeviceInfo(FirmwareVersionBean sender) {
                got.add(sender);
            }

            @Override
            public void onUpgradeProgress(_TLV_V_VersionProgressResponse sender) {
                got.add(sender);
            }

            @Override
            public void onDeviceResult(String transResult) {
                got.add(transResult);
            }
        });
        return service;
    }

    @Test
    public void deviceInfoServiceReportsAFailedUpgradeForAnUnknownCamera() {
        EPRemoteDeviceInfoService service = deviceInfoService();
        // The trailing 0 is passed as given.
        service.start("no-such-gid", "admin", "admin", 0);
        service.upgradeDevice();
        // upgradeDevice on a session that never reached a camera reports onUpgradeFailed with code
        // -5, recorded as this string.
        assertEquals("failed -5", next(String.class));
    }

    private EPRemoteAlarmService alarmService() {
        EPRemoteAlarmService service = ((EPRemoteAlarmService.EPRemoteAlarmBinder) bind(EPRemoteAlarmService.class)).getService();
        service.setAlarmCallback(new EPRemoteAlarmService.EPRemoteAlarmCallback() {
            @Override
            public void onGetAlarmFileFailed(int code) {
                got.add("alarms failed " + code);
            }

            @Override
            public void onGetAlarmFileSucceed(ArrayList<PushAlarmFile> files) {
                got.add(files);
            }

            @Override
            public void onConnectDeviceSucceed() {
                got.add("connected");
            }

            @Override
            public void onConnectDeviceFailed(int errorcode) {
                got.add("connect failed " + errorcode);
            }

            @Override
            public void onDownloadFinish(ByteBuffer buffer) {
                got.add(buffer);
            }

            @Override
            public void onDownloadFailed(int errcode) {
                got.add("download failed " + errcode);
            }

            @Override
            public void onDownloadVideoFailed() {
                got.add("video failed");
            }

            @Override
            public void onDownloadVideoRate(int percent) {
                // Only the final 100 percent is recorded, so intermediate progress steps never
                // fill the list.
                if (percent == 100) {
                    got.add(percent);
                }
            }
        });
        return service;
    }

    @Test
    public void alarmServiceReportsAnUnknownCamera() {
        EPRemoteAlarmService service = alarmService();
        service.startLoadingAlarmHistory("no-such-gid", "2020-01-01 00:00:00", "2020-01-02 00:00:00", 25);
        // Loading history for an unknown gid fails with -1; next() consumes that string, so the
        // following assertion sees the download's own message.
        assertEquals("alarms failed -1", next(String.class));
        service.downloadImage("no-such-gid");
        assertEquals("connect failed -1", next(String.class));
    }

    @Test
    public void cgiReadsAndSetsTheCameraAndUploadsTheTemplate() {
        Camera camera = Cameras.add("svc-cgi");
        Cameras.connected(camera);
        // The address the test camera answers on; every CGI call below goes to it.
        String ip = Cameras.lanIp();
        CGI.ImageInfo image = new CGI.ImageInfo();
        image.Brightness = 70;
        // The callback adds its Boolean result, which next(Boolean.class) then takes.
        CGI.setImageInfo(AppDriver.app(), ip, image, ok -> got.add(ok));
        assertTrue(next(Boolean.class));
        // A null reply is stored as the string "null", so next(CGI.ImageInfo.class) keeps waiting
        // and fails instead of throwing on null.
        CGI.getImageInfo(AppDriver.app(), ip, info -> got.add(info == null ? "null" : info));
        assertEquals(70, next(CGI.ImageInfo.class).Brightness);
        CGI.getExposureInfo(AppDriver.app(), ip, info -> got.add(info == null ? "null" : info));
        // ICREnable reads back as 0; this test never sets it.
        assertEquals(0, next(CGI.ExposureInfo.class).ICREnable);
        CGI.ExposureInfo bad = new CGI.ExposureInfo();
        bad.ExposureMode = 9;
        // An exposure mode of 9 is rejected, so the callback reports false.
        CGI.setExposureInfo(AppDriver.app(), ip, bad, ok -> got.add(ok));
        assertTrue(!next(Boolean.class));

        CGI.setDevTemplate(AppDriver.app(), ip, "0a1b2c3d", ok -> got.add(ok));
        assertTrue(next(Boolean.class));
        // The camera itself now holds the uploaded template, not only the app.
        assertEquals("0a1b2c3d", camera.getTemplate());
        CGI.getDevTemplate(AppDriver.app(), ip, t -> got.add(t == null ? "null" : t));
        assertEquals("0a1b2c3d", next(String.class));
        // nobody listens there: the template cannot be read
        CGI.getDevTemplate(AppDriver.app(), "127.0.9.9", t -> got.add(t == null ? "none" : t));
        // The read from the address with no listener calls back with null, recorded here as
        // "none".
        assertEquals("none", next(String.class));
    }
}
