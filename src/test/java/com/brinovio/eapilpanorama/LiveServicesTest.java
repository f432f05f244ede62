package com.brinovio.eapilpanorama;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brinovio.eapilpanorama.core.CGI;
import com.brinovio.eapilpanorama.dao.LangTaoDeviceInfoAll;
import com.brinovio.eapilpanorama.services.EPRemoteAlarmService;
import com.brinovio.eapilpanorama.services.EPRemoteDeviceInfoService;
import com.google.gson.Gson;
import com.langtao.gsdk.entry.FirmwareVersionBean;
import com.langtao.gsdk.entry.PushAlarmFile;
import com.langtao.gsdk.protocol._TLV_V_VersionProgressResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.camera.Camera;
import stubs.camera.Cameras;
import stubs.camera.ClipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The camera services and the camera LAN interface as their screens use them: a client bound to
 * each service, the camera stand-in behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveServicesTest {

    private final AppDriver driver = new AppDriver();
    private final List<Object> got = new CopyOnWriteArrayList<>();

    private IBinder bind(Class<?> service) {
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
        driver.waitFor(() -> binder[0] != null, 5000);
        return binder[0];
    }

    private <T> T next(Class<T> type) {
        driver.waitFor(() -> got.stream().anyMatch(type::isInstance), 10000);
        for (Object o : got) {
            if (type.isInstance(o)) {
                got.remove(o);
                return type.cast(o);
            }
        }
        throw new AssertionError();
    }

    private EPRemoteDeviceInfoService deviceInfoService() {
        EPRemoteDeviceInfoService service = ((EPRemoteDeviceInfoService.EPRemoteDeviceInfoBinder)
                bind(EPRemoteDeviceInfoService.class)).getService();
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
    public void deviceInfoServiceReadsAndChangesTheCameraSettings() {
        Camera camera = Cameras.add("svc-info");
        EPRemoteDeviceInfoService service = deviceInfoService();
        service.start("svc-info", "admin", "admin", 0);
        assertEquals(17242, (int) next(Integer.class));

        service.getDeviceInfoAll("svc-info", "admin", "admin", 0);
        LangTaoDeviceInfoAll info = new Gson().fromJson(next(String.class), LangTaoDeviceInfoAll.class);
        assertEquals(0, info.getCODE());
        assertEquals("wake_up", info.getDESC().getCamera_status());
        assertEquals("00:00:00-23:59:59", info.getDESC().getDetecting_period().getThur());

        service.setTalkingNotice(false, "svc-info", "admin", "admin", 0);
        assertEquals("{\"CODE\":0}", next(String.class));
        LangTaoDeviceInfoAll.EPDetectPerid period = info.getDESC().getDetecting_period();
        period.setFri("08:00:00-18:00:00");
        service.setMotionDetection(false, "3", period, "0,0,4,4", "svc-info", "admin", "admin", 0);
        assertEquals("{\"CODE\":0}", next(String.class));
        service.setCameraStatus(false, "svc-info", "admin", "admin", 0);
        assertEquals("{\"CODE\":0}", next(String.class));
        String desc = camera.trans("{\"CMD\":\"get_all\"}");
        assertTrue(desc, desc.contains("\"talking_notice\":\"off\"") && desc.contains("\"sensitivity\":\"3\"")
                && desc.contains("\"fri\":\"08:00:00-18:00:00\"") && desc.contains("\"push_alarm\":\"false\""));
        assertTrue(!camera.isAwake());

        service.loadDeviceInfo();
        assertNotNull(next(FirmwareVersionBean.class).getHDVersion());
        // a bad value: the camera refuses it, the screen gets its error code
        service.setMotionDetection(true, "11", null, null, "svc-info", "admin", "admin", 0);
        assertTrue(next(String.class).contains("\"CODE\":-1"));
    }

    @Test
    public void deviceInfoServiceAnswersEmptyForAnUnknownCamera() {
        EPRemoteDeviceInfoService service = deviceInfoService();
        service.start("no-such-gid", "admin", "admin", 0);
        service.getDeviceInfoAll("no-such-gid", "admin", "admin", 0);
        assertEquals("", next(String.class));
        service.upgradeDevice();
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
                if (percent == 100) {
                    got.add(percent);
                }
            }
        });
        return service;
    }

    @Test
    public void alarmServiceListsAlarmsAndDownloadsThumbnailAndVideo() throws Exception {
        Camera camera = Cameras.add("svc-alarm");
        long when = System.currentTimeMillis() - 90_000;
        String alarmId = camera.motion(when);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        EPRemoteAlarmService service = alarmService();

        service.startLoadingAlarmHistory("svc-alarm", df.format(new Date(when - 3600_000)), df.format(new Date()), 25);
        @SuppressWarnings("unchecked")
        List<PushAlarmFile> files = next(ArrayList.class);
        assertEquals(alarmId, files.get(0).getAlarmId());
        String thumb = files.get(0).getFile().split("\"fileName\":\"")[1].split("\"")[0];

        service.downloadImage("svc-alarm");
        assertEquals("connected", next(String.class));
        service.downLoadWithFileName(thumb);
        ByteBuffer jpeg = next(ByteBuffer.class);
        assertEquals((byte) 0xFF, jpeg.array()[0]);
        assertEquals((byte) 0xD8, jpeg.array()[1]);
        service.downLoadWithFileName("/mnt/sd/alarm/none.jpg");
        assertEquals("download failed -3", next(String.class));

        Cameras.setSpeed(50);
        File video = new File(AppDriver.app().getCacheDir(), "alarm.mp4");
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(when - 30_000);
        service.startDownload("svc-alarm", start, "tpl", video.getPath());
        assertEquals(100, (int) next(Integer.class));
        ClipFile.Clip clip = ClipFile.read(video);
        assertTrue(clip.duration() >= 59_000);
    }

    @Test
    public void alarmServiceReportsAnUnknownCamera() {
        EPRemoteAlarmService service = alarmService();
        service.startLoadingAlarmHistory("no-such-gid", "2020-01-01 00:00:00", "2020-01-02 00:00:00", 25);
        assertEquals("alarms failed -1", next(String.class));
        service.downloadImage("no-such-gid");
        assertEquals("connect failed -1", next(String.class));
        service.startDownload("no-such-gid", Calendar.getInstance(), "tpl", new File(AppDriver.app().getCacheDir(), "x.mp4").getPath());
        assertEquals("video failed", next(String.class));
    }

    @Test
    public void cgiReadsAndSetsTheCameraAndUploadsTheTemplate() {
        Camera camera = Cameras.add("svc-cgi");
        Cameras.connected(camera);
        String ip = Cameras.lanIp();
        CGI.ImageInfo image = new CGI.ImageInfo();
        image.Brightness = 70;
        CGI.setImageInfo(AppDriver.app(), ip, image, ok -> got.add(ok));
        assertTrue(next(Boolean.class));
        CGI.getImageInfo(AppDriver.app(), ip, info -> got.add(info == null ? "null" : info));
        assertEquals(70, next(CGI.ImageInfo.class).Brightness);
        CGI.getExposureInfo(AppDriver.app(), ip, info -> got.add(info == null ? "null" : info));
        assertEquals(0, next(CGI.ExposureInfo.class).ICREnable);
        CGI.ExposureInfo bad = new CGI.ExposureInfo();
        bad.ExposureMode = 9;
        CGI.setExposureInfo(AppDriver.app(), ip, bad, ok -> got.add(ok));
        assertTrue(!next(Boolean.class));

        CGI.setDevTemplate(AppDriver.app(), ip, "0a1b2c3d", ok -> got.add(ok));
        assertTrue(next(Boolean.class));
        assertEquals("0a1b2c3d", camera.getTemplate());
        CGI.getDevTemplate(AppDriver.app(), ip, t -> got.add(t == null ? "null" : t));
        assertEquals("0a1b2c3d", next(String.class));
        // nobody listens there: the template cannot be read
        CGI.getDevTemplate(AppDriver.app(), "127.0.9.9", t -> got.add(t == null ? "none" : t));
        assertEquals("none", next(String.class));
    }
}
