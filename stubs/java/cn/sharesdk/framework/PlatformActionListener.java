// Stand-in for ShareSDK's share result callback (cn.sharesdk.framework.PlatformActionListener), called on
// the platform's thread.
package cn.sharesdk.framework;

public interface PlatformActionListener {
    void onComplete(Platform platform);

    void onError(Platform platform, Throwable throwable);
}
