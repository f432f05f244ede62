// Stand-in for the LangTao GSDK class com.langtao.gsdk.utils.RC4_Base64_encode_decode (only what the app calls):
// decodes the RC4 + Base64 fields of the firmware version answer and of the camera's version info.
package com.langtao.gsdk.utils;

import stubs.cloud.Rc4Base64;

public class RC4_Base64_encode_decode {
    public RC4_Base64_encode_decode() {}

    public String decode3(String coded) {
        return Rc4Base64.decode(coded);
    }
}
