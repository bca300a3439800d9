/*
 * Hands an OAID lookup result to XSSDK.show together with the owner's web view activity and the
 * page router fixed at construction.
 */
package com.dorsalio.app.ui.webview.bridge;

import android.text.TextUtils;

import com.lingku.xuanshang.XSSDK;
import com.dorsalio.app.utils.OaidFetcher;

/**
 * 拿到 OAID 后调用 XSSDK.show：OAID 中含 "|||" 时只取第一段，获取失败时传空串。
 */
class XssdkOaidCallback implements OaidFetcher.OaidCallback {
    final WebBridge owner;
    final String pageRouter;

    XssdkOaidCallback(WebBridge owner, String pageRouter) {
        this.owner = owner;
        this.pageRouter = pageRouter;
    }

    @Override
    public void onSuccess(String oaid, String advertTracking, String oaidException) {
        if (!TextUtils.isEmpty(oaid) && oaid.contains("|||")) {
            // The pipes are escaped because split takes a regular expression, so for example
            // "abc|||def" yields parts[0] "abc".
            String[] parts = oaid.split("\\|\\|\\|");
            XSSDK.show(owner.webView.getActivity(), parts[0], pageRouter);
        } else {
            XSSDK.show(owner.webView.getActivity(), oaid, pageRouter);
        }
    }

    @Override
    public void onError(int code, String msg) {
        XSSDK.show(owner.webView.getActivity(), "", pageRouter);
    }
}
