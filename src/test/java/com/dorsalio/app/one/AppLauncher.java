package com.dorsalio.app.one;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;
import com.dorsalio.app.utils.WechatLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stub.server.StubServer;

/**
 * The start: starts the server stand-in and points the app at it, then runs the app under Robolectric as Android would
 * start it from the launcher, prints the screens it shows and writes a screenshot to target/launch.png. With
 * -Dlaunch=agree it taps the agreement's agree button and goes on to the home page.
 * Run with: mvn -q test -Dtest=AppLauncher [-Dlaunch=agree]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StubServer server = StubServer.start();
        // The API and the login's OAuth host both point at the stub server before the app makes
        // any request.
        ApiConfig.apiBaseUrl = server.url();
        WechatLogin.oauthHost = server.url();
        System.out.println("server stand-in: " + server.url());
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first launcher screen of this package is taken.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, PackageManager.MATCH_ALL);
        String name = found.get(0).activityInfo.name;
        System.out.println("launcher activity: " + name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // The class is set on the launcher's intent, so the screen gets the intent the launcher
        // would send.
        Robolectric.buildActivity(cls, new Intent(main).setClassName(app, name)).setup();
        // The screens the launcher asked for, such as the next one it starts, are started in turn.
        AppHost.startRequested();
        // 2000 ms passes as 40 steps of 50 ms.
        AppHost.settle(2000);
        show();
        if ("agree".equals(System.getProperty("launch"))) {
            System.out.println("tap: agree");
            AppHost.dialog().findViewById(R.id.agreeTV).performClick();
            AppHost.settle(3000);
            // The home page may not have built its WebView in time; then the page is neither
            // loaded nor printed.
            DWebView page = AppHost.page(BaseActivity.currentActivity.getWindow().getDecorView());
            if (page != null) {
                System.out.println("home page: " + page.getUrl());
                AppHost.loadPage(page);
                AppHost.settle(3000);
                System.out.println("bridge ready: " + page.bridgeReady);
            }
            show();
        }
        View root = BaseActivity.currentActivity.getWindow().getDecorView().getRootView();
        // createBitmap rejects a width or height of 0, so a screen not yet laid out still gives a
        // 1x1 picture.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        Dialog dialog = AppHost.dialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bmp);
            // The dialog is drawn centred: at 360dp xhdpi the screen is 720 px wide, so a 600 px
            // dialog starts at 60 px.
            canvas.translate((bmp.getWidth() - top.getWidth()) / 2f, (bmp.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // The path is relative to the working directory, target under Maven.
        File out = new File("target/launch.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getPath());
        server.stop();
    }

    /** The screen in front and the dialog over it. */
    private static void show() {
        StringBuilder out = new StringBuilder("screen: " + BaseActivity.currentActivity.getClass().getName() + "\n");
        AppHost.print(BaseActivity.currentActivity.getWindow().getDecorView(), "  ", out);
        Dialog dialog = AppHost.dialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            AppHost.print(dialog.getWindow().getDecorView(), "  ", out);
        }
        System.out.print(out);
    }
}
