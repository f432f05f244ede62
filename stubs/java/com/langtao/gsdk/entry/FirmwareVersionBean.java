// Stand-in for com.langtao.gsdk.entry.FirmwareVersionBean of the LangTao SDK: the camera's firmware as it
// reports it (each field RC4/Base64-encoded, decoded by RC4_Base64_encode_decode.decode3).
package com.langtao.gsdk.entry;

public class FirmwareVersionBean {
    private final String hdVersion, releaseTime, appCom, solCom;

    public FirmwareVersionBean(String hdVersion, String releaseTime, String appCom, String solCom) {
        this.hdVersion = hdVersion; this.releaseTime = releaseTime; this.appCom = appCom; this.solCom = solCom;
    }

    public String getHDVersion() { return hdVersion; }
    public String getReleaseTime() { return releaseTime; }
    public String getAppCom() { return appCom; }
    public String getSolCom() { return solCom; }
}
