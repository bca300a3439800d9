package com.dorsalio.app.ui.webview.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The native half of the page's bridge (the dsBridge protocol) on the X5 WebView. The page calls
 * {@code window._dsbridge.call(name, '{"data":arg,"_dscbstub":cb}')}; a method of a registered object answers with its
 * return value, or through a {@link JsCallback} when it takes one. {@link #callHandler} calls a handler the page
 * registered, once the page's bridge script has said it is ready ({@code _dsb.dsinit}).
 */
public class DWebView extends WebView {

    /** The page's bridge script is ready for calls from native code. */
    public boolean bridgeReady;
    private final Map<String, Object> namespaces = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Calls wait in this list until the page sends dsinit; null means calls go straight to the
     * page. Each page load starts a new list.
     */
    private List<String> pendingCalls = new ArrayList<>();
    private int callId;

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        // super's method adds the raw channel the page script calls; namespaced objects go through
        // addJavascriptObject instead.
        super.addJavascriptInterface(new Bridge(), "_dsbridge");
        // The "_dsb" namespace holds the bridge's own methods that the page script calls.
        addJavascriptObject(new Object() {
            @JavascriptInterface
            public boolean hasNativeMethod(Object args) throws Exception {
                JSONObject json = (JSONObject) args;
                String[] name = splitNamespace(json.getString("name").trim());
                Object target = namespaces.get(name[0]);
                return target != null && findMethod(target, name[1]) != null;
            }

            @JavascriptInterface
            public void dsinit(Object args) {
                // JavascriptInterface methods run off the main thread, so the flush is sent to the
                // main thread.
                runOnMain(DWebView.this::flushPendingCalls);
            }
        }, "_dsb");
    }

    public void addJavascriptObject(Object object, String namespace) {
        // A null namespace is the default one, where a name without a dot is looked up;
        // registering a namespace again replaces its object.
        namespaces.put(namespace == null ? "" : namespace, object);
    }

    /** Calls the page's handler with these arguments; kept until the page is ready. */
    public synchronized void callHandler(String method, Object[] args) {
        JSONObject info = new JSONObject();
        try {
            // callbackId counts up per call. data is the arguments as a JSON array string, e.g.
            // ["a",1].
            info.put("method", method).put("callbackId", ++callId).put("data", new JSONArray(args).toString());
        } catch (Exception e) {
            // A call whose arguments can't be put in JSON is not made.
            return;
        }
        // Synchronized with the flush, so no call is added between the flush and pendingCalls
        // becoming null.
        if (pendingCalls != null) {
            pendingCalls.add(info.toString());
        } else {
            evaluate("window._handleMessageFromNative(" + info + ")");
        }
    }

    private synchronized void flushPendingCalls() {
        bridgeReady = true;
        if (pendingCalls != null) {
            for (String info : pendingCalls) {
                evaluate("window._handleMessageFromNative(" + info + ")");
            }
            pendingCalls = null;
        }
    }

    @Override
    public void loadUrl(String url) {
        // A javascript: URL runs in the current page, whose bridge stays ready; any other load
        // starts a page that must send dsinit again.
        if (url != null && !url.startsWith("javascript:")) {
            resetBridge();
        }
        super.loadUrl(url);
    }

    @Override
    public void reload() {
        resetBridge();
        super.reload();
    }

    private synchronized void resetBridge() {
        bridgeReady = false;
        pendingCalls = new ArrayList<>();
    }

    private void evaluate(final String script) {
        runOnMain(() -> evaluateJavascript(script, null));
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread it runs at once, which keeps the calls in order; from other threads
        // it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Splits at the last dot: "a.b.c" gives namespace "a.b" and method "c", and "c" gives "" and
     * "c".
     */
    private static String[] splitNamespace(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? new String[]{"", name} : new String[]{name.substring(0, dot), name.substring(dot + 1)};
    }

    /** The page-callable method: async (Object, JsCallback) first, then sync (Object). */
    private static Method findMethod(Object target, String name) {
        Method method = null;
        try {
            // When both forms exist, the async one is used.
            method = target.getClass().getMethod(name, Object.class, JsCallback.class);
        } catch (NoSuchMethodException e) {
            // no async form
        }
        if (method == null) {
            try {
                method = target.getClass().getMethod(name, Object.class);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
        // Only methods annotated @JavascriptInterface can be called from the page; other public
        // methods can't.
        return method.getAnnotation(JavascriptInterface.class) == null ? null : method;
    }

    private class Bridge {

        @JavascriptInterface
        public String call(String methodName, String argJson) {
            JSONObject ret = new JSONObject();
            try {
                // Code -1 is the answer for an unknown method and for any failure, including bad
                // JSON.
                ret.put("code", -1);
                String[] name = splitNamespace(methodName.trim());
                Object target = namespaces.get(name[0]);
                JSONObject args = new JSONObject(argJson);
                // _dscbstub names the page's global function that receives async answers.
                final String callback = args.has("_dscbstub") ? args.getString("_dscbstub") : null;
                Object arg = args.has("data") ? args.get("data") : null;
                Method method = target == null ? null : findMethod(target, name[1]);
                if (method == null) {
                    return ret.toString();
                }
                // Needed to invoke methods of non-public classes, such as the anonymous "_dsb"
                // object.
                method.setAccessible(true);
                if (method.getParameterTypes().length == 2) {
                    // The answer comes later through Answer; the value returned now carries no
                    // data.
                    method.invoke(target, arg, new Answer(callback));
                } else {
                    // A sync method's return value is sent back as data with code 0.
                    ret.put("code", 0).put("data", method.invoke(target, arg));
                }
                return ret.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return ret.toString();
            }
        }
    }

    private class Answer implements JsCallback<Object> {
        private final String callback;

        Answer(String callback) {
            this.callback = callback;
        }

        @Override
        public void complete(Object value) {
            answer(value, true);
        }

        @Override
        public void complete() {
            answer(null, true);
        }

        @Override
        public void setProgressData(Object value) {
            answer(value, false);
        }

        /**
         * With last set, the page's function is deleted after it is called; setProgressData can
         * call it any number of times before that.
         */
        private void answer(Object value, boolean last) {
            // A call without _dscbstub gets no answer.
            if (callback == null) {
                return;
            }
            try {
                String data = new JSONObject().put("code", 0).put("data", value == null ? JSONObject.NULL : value).toString();
                // For callback "cb1" and value 5 this runs cb1({"code":0,"data":5}.data);delete
                // window.cb1.
                evaluate(callback + "(" + data + ".data);" + (last ? "delete window." + callback : ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
