package com.dorsalio.app.ui.webview.dsbridge;

/**
 * The page's callback of an asynchronous bridge call; may be answered from any thread.
 */
public interface JsCallback<T> {

    /** The last answer: the page's callback is removed after it. */
    void complete(T value);

    /**
     * The last answer, without a value; the page's callback is removed after it.
     */
    void complete();

    /** An answer that may be followed by more. */
    void setProgressData(T value);
}
