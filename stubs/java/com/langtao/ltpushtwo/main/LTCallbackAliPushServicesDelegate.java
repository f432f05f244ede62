// Stand-in for com.langtao.ltpushtwo.main.LTCallbackAliPushServicesDelegate of the LangTao push SDK: the
// result of LTAliPushServices.initLTPush.
package com.langtao.ltpushtwo.main;

public interface LTCallbackAliPushServicesDelegate {
    void callbackExcute_failed(String code, String msg);

    void callbackExcute_succeed(String code, String result);
}
