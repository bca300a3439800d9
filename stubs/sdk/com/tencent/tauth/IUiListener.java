/*
 * Stand-in for the QQ open SDK (com.tencent.tauth), which no registry serves: only the members the app calls.
 */
package com.tencent.tauth;

/** A share's outcome. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
