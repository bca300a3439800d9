package com.dorsalio.app.one;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays, under Robolectric, the parts of Android and of the web page that the host doesn't: starts the activities the app
 * asks for, lets time pass, and acts as the page in the X5 WebView (its load finishing, its bridge script calling
 * {@code window._dsbridge}), since no page runs here.
 */
public final class AppHost {

    /**
     * A new process: the preference store opened by an earlier test's application is dropped, so that the app reads
     * this test's (empty) preferences, as a newly installed app does.
     */
    public static void newProcess() throws Exception {
        java.lang.reflect.Field instance = app.util.PreferenceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts every activity the app has asked for, in order; returns the last one (or null). */
    public static Activity startRequested() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity last = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            String name = next.getComponent().getClassName();
            name = app.getPackageManager().getActivityInfo(next.getComponent(), 0).targetActivity != null
                    ? app.getPackageManager().getActivityInfo(next.getComponent(), 0).targetActivity : name;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            last = Robolectric.buildActivity(cls, next).setup().get();
        }
        return last;
    }

    /** Lets this much of the app's time pass, in steps, while its worker threads and the server stand-in run. */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The page's WebView in this view tree, or null. */
    public static DWebView page(View view) {
        if (view instanceof DWebView) return (DWebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DWebView found = page(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ShadowWebView shadow(DWebView web) {
        return Shadow.extract(web.getView());
    }

    /** The page loads: its bridge script says it is ready, then the load finishes. */
    public static void loadPage(DWebView web) throws Exception {
        call(web, "_dsb.dsinit", "{}");
        android.webkit.WebView view = (android.webkit.WebView) web.getView();
        shadow(web).getWebViewClient().onPageStarted(view, web.getUrl(), null);
        shadow(web).getWebViewClient().onPageFinished(view, web.getUrl());
    }

    /** What the page's {@code window._dsbridge.call(name, argJson)} returns. */
    public static String call(DWebView web, String name, String argJson) throws Exception {
        Object bridge = shadow(web).getJavascriptInterface("_dsbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        return (String) call.invoke(bridge, name, argJson);
    }

    /** The last script native code ran in the page (answers to async calls, calls of the page's handlers). */
    public static String lastScript(DWebView web) {
        return shadow(web).getLastEvaluatedJavascript();
    }

    /** The visible view tree: class, id, text and size, one view a line. */
    public static void print(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.append(indent).append(view.getClass().getName());
        if (view.getId() > 0) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append(' ').append(view.getWidth()).append('x').append(view.getHeight()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ", out);
        }
    }
}
