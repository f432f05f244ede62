// Stand-in helper: the RC4 + Base64 text encoding of the firmware version check (LangTao SDK's
// RC4_Base64_encode_decode.decode3 undoes it). Our own key; used by the cloud server stand-in and the camera stand-in.
package stubs.cloud;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Rc4Base64 {
    public static final String KEY = "panocam-stand-in-rc4";

    private Rc4Base64() {}

    public static String encode(String plain) {
        return plain == null ? null : Base64.getEncoder().encodeToString(rc4(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** Null for null or undecodable input. */
    public static String decode(String coded) {
        if (coded == null) return null;
        try {
            return new String(rc4(Base64.getDecoder().decode(coded.trim())), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] rc4(byte[] in) {
        byte[] k = KEY.getBytes(StandardCharsets.UTF_8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) s[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[in.length];
        for (int n = 0, i = 0, j = 0; n < in.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[n] = (byte) (in[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
