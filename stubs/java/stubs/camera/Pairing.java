// Stand-in for the camera's side of pairing: a camera that reads the Wi-Fi QR code that the app shows, or
// hears the sound wave that it plays, takes the {ssid, password, token} inside, joins that Wi-Fi and
// registers itself with the cloud server stand-in under that user token (CloudServer.registerCamera, as
// POST /camera/register). The server then pushes the result to that user (code 2, 5 or 6).
package stubs.camera;

import android.graphics.Bitmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import stubs.cloud.CloudServer;

public final class Pairing {
    /** The sound wave: 16 kHz mono PCM 16-bit little endian; each 50 ms tone of 1000 + 200 * n Hz is a nibble n, high nibble first. */
    private static final int SAMPLE_RATE = 16000, TONE_SAMPLES = 800;

    private Pairing() {}

    /** The camera gid (made known if new) reads the QR code; returns the server's reply code, or -1 if it reads none. */
    public static int readQrCode(Bitmap qr, String gid, String uuid, String type) {
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
            // the camera sees the picture whole, as it was drawn: read as a pure code (a search for finder
            // patterns misses about one code in 150)
            return register(new QRCodeReader().decode(image, java.util.Collections.singletonMap(
                    com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText(), gid, uuid, type);
        } catch (com.google.zxing.ReaderException | RuntimeException e) {
            return -1;
        }
    }

    /** The camera gid (made known if new) hears the sound wave (PCM bytes); the reply code, or -1 if it makes out nothing. */
    public static int hearSound(byte[] pcm, String gid, String uuid, String type) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int high = -1;
        for (int block = 0; (block + 1) * TONE_SAMPLES * 2 <= pcm.length; block++) {
            int nibble = 0;
            double best = -1;
            for (int n = 0; n < 16; n++) {                        // Goertzel: power of each tone in the block
                double coeff = 2 * Math.cos(2 * Math.PI * (1000 + 200 * n) / SAMPLE_RATE), s1 = 0, s2 = 0;
                for (int i = 0; i < TONE_SAMPLES; i++) {
                    int at = (block * TONE_SAMPLES + i) * 2;
                    double s = (short) ((pcm[at] & 0xff) | (pcm[at + 1] << 8)) + coeff * s1 - s2;
                    s2 = s1;
                    s1 = s;
                }
                double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
                if (power > best) {
                    best = power;
                    nibble = n;
                }
            }
            if (high < 0) {
                high = nibble;
            } else {
                text.write(high << 4 | nibble);
                high = -1;
            }
        }
        try {
            return register(new String(text.toByteArray(), StandardCharsets.UTF_8), gid, uuid, type);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static int register(String content, String gid, String uuid, String type) {
        JsonObject wifi = JsonParser.parseString(content).getAsJsonObject();
        JsonElement token = wifi.get("token");
        Camera camera = Cameras.add(gid);
        JsonElement ssid = wifi.get("ssid");
        if (ssid != null) camera.joinWifi(ssid.getAsString());
        return CloudServer.registerCamera(token == null ? null : token.getAsString(), uuid, gid, type, camera.getTemplate());
    }
}
