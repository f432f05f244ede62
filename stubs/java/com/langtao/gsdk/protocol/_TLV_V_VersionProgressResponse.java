// Stand-in for com.langtao.gsdk.protocol._TLV_V_VersionProgressResponse of the LangTao SDK: progress of a
// firmware upgrade (bytes the camera has received of the package, and its size).
package com.langtao.gsdk.protocol;

public class _TLV_V_VersionProgressResponse {
    public int currentLength;
    public int totalSize;

    public _TLV_V_VersionProgressResponse(int currentLength, int totalSize) {
        this.currentLength = currentLength;
        this.totalSize = totalSize;
    }
}
