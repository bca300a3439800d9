package com.dorsalio.app.one;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.ui.TestActivity;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays, under Robolectric, the parts of Android and of the web page that the host doesn't: starts the activities the app
 * asks for, lets time pass, and acts as the page in the X5 WebView (its load finishing, its bridge script calling
 * {@code window._dsbridge}), since no page runs here.
 */
public final class AppHost {

    /** The screens started through this host, the one in front first. */
    private static final Deque<ActivityController<?>> screens = new ArrayDeque<>();

    /**
     * A new process: what the app keeps in statics (singletons, listeners, the downloader's table, the screens, the login)
     * is dropped, since Robolectric keeps them from test to test; the app then starts as a newly installed app does.
     */
    public static void newProcess() throws Exception {
        // the earlier process's counting threads end first: a last tick would store its task in this process's settings
        for (String[] counter : new String[][]{{"com.dorsalio.app.dotask.TaskMonitor", "thread"},
                {"com.dorsalio.app.upload.PicMonitorManager", "worker"}}) {
            // The instance is null when the earlier process never created it.
            Object instance = get(counter[0], null, "instance");
            if (instance == null) continue;
            instance.getClass().getMethod("stop").invoke(instance);
            Thread thread = (Thread) get(null, instance, counter[1]);
            // The join is bounded so that a thread that does not end cannot hang the whole run.
            if (thread != null) thread.join(5000);
        }
        // With instance null, the next getInstance builds the singleton anew against this
        // process's application.
        for (String singleton : new String[]{"app.util.PreferenceStore", "c.b.a.message.MessageDispatcher",
                "com.dorsalio.app.dotask.TaskMonitor", "com.dorsalio.app.dotask.TaskNotifier",
                "com.dorsalio.app.upload.PicMonitorManager", "com.dorsalio.app.utils.UpdateManager",
                "com.dorsalio.app.ui.toast.ToastManager"}) {
            set(singleton, null, "instance", null);
        }
        // The navigator's instance stays; only its fields are emptied in place.
        Object navigator = com.dorsalio.app.ui.webview.TaskNavigator.getInstance();
        for (String field : new String[]{"activity", "resultPending", "resultCode", "toastMessage", "callback"}) {
            set(null, navigator, field, null);
        }
        // The login singleton sits in its holder's INSTANCE, so its fields are emptied on that
        // object.
        Object wechat = get("com.dorsalio.app.utils.WechatLogin$SingletonHolder", null, "INSTANCE");
        for (String field : new String[]{"authorizing", "callback", "result"}) set(null, wechat, field, null);
        ((Map<?, ?>) get("com.fc.tjlib.apploader.DownloadManager", null, "tasks")).clear();
        ((Collection<?>) get("com.fc.tjlib.apploader.DownloadManager", null, "listeners")).clear();
        set("com.fc.tjlib.apploader.DownloadManager", null, "context", null);
        set("com.fc.tjlib.apploader.DownloadManager", null, "wifiOnly", null);
        ((Map<?, ?>) get("androidx.core.content.FileProvider", null, "sCache")).clear();
        ((Collection<?>) get("com.dorsalio.app.base.BaseActivity", null, "activities")).clear();
        set("com.dorsalio.app.base.BaseActivity", null, "currentActivity", null);
        set("app.network.HttpRequest", null, "sessionCookie", null);
        set("app.network.HttpRequest", null, "cookieList", null);
        set("com.dorsalio.app.ui.helper.PermissionHelper", null, "callback", null);
        set("com.dorsalio.app.utils.AppUtils", null, "lastClickTime", null);
        set("com.dorsalio.app.utils.WelcomeUtils", null, "shownAtMillis", null);
        set("com.dorsalio.app.utils.WelcomeUtils", null, "displayMillis", null);
        // the image engine keeps its first config (its cache folder): start it again as the Application does
        set("app.image.engine.ImageManager", null, "instance", null);
        // The engine is started again from the current application, so it does not keep the
        // earlier process's config.
        app.image.ImageApi.init(new app.image.engine.ImageConfig.Builder(RuntimeEnvironment.getApplication()).build());
        GlobalState.loginInfo = null;
        GlobalState.wechatAuthState = null;
        GlobalState.statusBarColor = null;
        GlobalState.screenshotDirs = null;
        GlobalState.screenshotTimeLimit = 0;
        GlobalState.homeRunning = false;
        GlobalState.isListedDevice = false;
        // controller() and back() must not see the earlier process's screens.
        screens.clear();
    }

    private static Field field(String cls, Object target, String name) throws Exception {
        // With cls null the field is looked up on the target's runtime class; getDeclaredField
        // does not search superclasses.
        Field field = (cls != null ? Class.forName(cls) : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object get(String cls, Object target, String name) throws Exception {
        return field(cls, target, name).get(target);
    }

    /** Sets a field; null stands for the type's default value. */
    private static void set(String cls, Object target, String name, Object value) throws Exception {
        Field field = field(cls, target, name);
        Class<?> type = field.getType();
        // Field.set widens the boxed 0 when the field is long, float or double.
        field.set(target, value != null || !type.isPrimitive() ? value : type == boolean.class ? (Object) false : (Object) 0);
    }

    /** From the launcher through the agreement ("agree") and the login to the home, its page in view but not loaded yet. */
    public static Activity agree() throws Exception {
        // The launcher screen only asks for the next one; startRequested starts it.
        Robolectric.buildActivity(TestActivity.class).setup();
        Activity home = startRequested();
        // The agreement dialog shows after the home screen starts, not during it.
        Await.until(() -> dialog() != null && dialog().isShowing());
        dialog().findViewById(com.dorsalio.app.one.R.id.agreeTV).performClick();
        // The page's WebView is added only after the agreement and the login.
        Await.until(() -> page(home.getWindow().getDecorView()) != null);
        return home;
    }

    /** agree(), then the home page loads and its bridge is ready. */
    public static Activity startHome() throws Exception {
        Activity home = agree();
        loadPage(page(home.getWindow().getDecorView()));
        settle(500);
        return home;
    }

    /**
     * The page opens a task's screen (natJumpAppTaskDetail with {IDTask, ForAppTaskType}, natJumpPicTaskDetail with
     * {IDTask, IDJT, JTType}), its answer going to callback cb1; returns the screen once its view {@code shownId} shows.
     */
    public static Activity openTask(DWebView page, String method, String data, int shownId) throws Exception {
        // The bridge receives the arguments as data plus _dscbstub, the page callback that gets
        // the answer; answer() reads cb1 back out.
        call(page, method, "{\"data\":" + data + ",\"_dscbstub\":\"cb1\"}");
        // The app asks for the screen after the call returns, so time must pass before
        // startRequested finds the request.
        settle(100);
        Activity task = startRequested();
        // The screen fills in after its data arrives, so the test waits until the view shows.
        Await.until(() -> task.findViewById(shownId).getVisibility() == View.VISIBLE);
        return task;
    }

    /** The controller of a screen started through this host, to move it through its lifecycle as Android would. */
    public static ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> screen : screens) {
            // Screens are matched by identity, not by equals.
            if (screen.get() == activity) return screen;
        }
        throw new AssertionError(activity + " was not started through AppHost");
    }

    /**
     * Starts every activity of this app that the app has asked for, in order, as Android does: the screen in front pauses,
     * the new one starts and resumes, the one behind stops (or goes, when it has finished). Returns the last one (or null).
     */
    public static Activity startRequested() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity last = null;
        // getNextStartedActivity takes each intent off the queue, and setup of a new screen can
        // queue more, so a chain of requests is followed to its end.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Intents for other apps are dropped without being started.
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) continue;
            String name = next.getComponent().getClassName();
            // An activity-alias has no class of its own: its targetActivity is started instead.
            name = app.getPackageManager().getActivityInfo(next.getComponent(), 0).targetActivity != null
                    ? app.getPackageManager().getActivityInfo(next.getComponent(), 0).targetActivity : name;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            // This order follows Android: the screen behind pauses before the new one starts and
            // stops only after the new one resumes.
            ActivityController<?> behind = screens.peek();
            if (behind != null) behind.pause();
            ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, next).setup();
            if (behind != null) {
                behind.stop();
                // A screen that finished goes, so back() never returns to it.
                if (behind.get().isFinishing()) {
                    behind.destroy();
                    screens.remove(behind);
                }
            }
            screens.push(started);
            last = started.get();
        }
        return last;
    }

    /**
     * Android's part when the screen in front has finished: it goes, its result goes to the screen behind when that one
     * started it for a result, and the screen behind comes to the front again. Returns that screen (or null).
     */
    public static Activity back() {
        // pop throws NoSuchElementException when no screen was started through this host.
        ActivityController<?> gone = screens.pop();
        Activity finished = gone.get();
        gone.pause().stop().destroy();
        ActivityController<?> behind = screens.peek();
        if (behind == null) return null;
        try {
            shadowOf(behind.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        } catch (RuntimeException notStartedForResult) {
            // started without a request code: no result goes back
        }
        // A stopped screen restarts before it resumes, as Android does.
        behind.restart().resume();
        return behind.get();
    }

    /**
     * The system destroys the screen and makes it anew from the same intent, as on a configuration change; returns the
     * new screen once its view {@code shownId} shows.
     */
    public static Activity recreate(Activity screen, int shownId) {
        ActivityController<?> controller = controller(screen);
        // recreate replaces the activity; the old reference stays destroyed, and only get()
        // returns the new one.
        controller.recreate();
        Activity again = controller.get();
        Await.until(() -> again.findViewById(shownId).getVisibility() == View.VISIBLE);
        return again;
    }

    /** How many installers, each for an APK, the app has started once it starts a screen (a download done); forgets the screens. */
    public static int installersStartedOnceDownloaded() {
        // The first started screen shows the downloads are done; settle lets the rest queue. The
        // loop drains the queue, so none of them is started.
        Await.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        settle(100);
        int count = 0;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if ("application/vnd.android.package-archive".equals(next.getType())) count++;
        }
        return count;
    }

    /** The user installs an app: it becomes known to the package manager, with a launcher screen, then PACKAGE_ADDED. */
    public static void install(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Both times are set to the same value.
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        // A launcher screen lets the app resolve a launch intent for the package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        // Receivers of PACKAGE_ADDED run on the main looper, so they have run before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets this much of the app's time pass, in steps, while its worker threads and the server stand-in run. */
    public static void settle(long millis) {
        // Time passes in whole 50 ms steps: 100 gives 2 steps, 120 gives 3, or 150 ms. Each step
        // also sleeps 10 ms of real time so other threads can run.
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
        // Depth first: the first DWebView found is returned.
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
        // DWebView wraps a view; the shadow belongs to the Android WebView that getView returns.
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
        // invoke would fail with IllegalAccessException when the bridge's class is not public;
        // setAccessible allows it.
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
        // Views without an id or with a generated id are skipped; ids not from resources throw on
        // lookup, and the name is left out.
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

    /**
     * The user took a screenshot {@code age} seconds ago: a PNG of that size in Pictures/{@code folder} of the device's
     * storage, with the row MediaStore (Robolectric's media provider) keeps for it; the user lets the app read the
     * storage. Returns its path.
     */
    public static String screenshot(String folder, int width, int height, long age) throws Exception {
        // The app is let read the storage before the row and the file exist.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContentResolver media = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues row = new ContentValues();
        // nanoTime keeps the names of several screenshots apart.
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_" + System.nanoTime() + ".png");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        row.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folder + "/");
        row.put(MediaStore.Images.Media.WIDTH, width);
        row.put(MediaStore.Images.Media.HEIGHT, height);
        Uri uri = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = media.openOutputStream(uri)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The dates are set after the PNG is written. They are in seconds: an age of 60 gives
        // now/1000 - 60.
        row.clear();
        row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000 - age);
        row.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000 - age);
        media.update(uri, row, null, null);
        try (Cursor cursor = media.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            // The DATA column holds the file's path.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** The screenshot picker the app asked for starts; the user taps the picture at that position and it goes back. */
    public static void pickScreenshot(int position) throws Exception {
        Activity picker = startRequested();
        ViewGroup grid = picker.findViewById(com.dorsalio.app.one.R.id.recyclerView);
        // Each check lets 50 ms pass so the grid can fill; position 0 needs at least one cell.
        Await.until(() -> {
            settle(50);
            return grid.getChildCount() > position;
        });
        grid.getChildAt(position).findViewById(com.dorsalio.app.one.R.id.gridPic).performClick();
        // back() ends the picker and hands its result to the screen that asked for it.
        back();
    }

    /** The device's network is connected, of this type: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE. */
    public static void network(int type) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        type, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /**
     * A task's download is done and its screen shows the hold-install tip: its button opens the installer, the user installs
     * the package, and a second later the screen's tip brings it back in front (singleTop and on top: the same screen).
     * Returns the installer's intent.
     */
    public static Intent installFromTip(Activity screen, String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        // The tip is the dialog that has the picture view.
        Await.until(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.dialog_pic) != null);
        dialog().findViewById(R.id.dialog_btn).performClick();
        // The installer's intent is taken off the queue, so startRequested never starts it.
        Intent installer = shadowOf(app).getNextStartedActivity();
        // The installer covers the screen, so it stops.
        controller(screen).pause().stop();
        install(packageName);
        Await.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent front = shadowOf(app).getNextStartedActivity();
        // The screen brought back must be the same one, as singleTop asks.
        if (!screen.getComponentName().equals(front.getComponent())) throw new AssertionError(front);
        controller(screen).restart().resume();
        return installer;
    }

    /** The answer in a script that completed a page's callback: cb1({"code":0,"data":"<answer>"}.data);... gives <answer>. */
    public static String answer(String script) throws org.json.JSONException {
        // For cb1({"code":0,"data":"ok"}.data); this gives "ok"; the first '(' and the last
        // ".data);" bound the JSON.
        return new org.json.JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(".data);"))).getString("data");
    }

    /** Every script native code ran in a page, in order; for tests run with @Config(shadows = AppHost.Scripts.class). */
    public static List<String> scripts(DWebView web) {
        return ((Scripts) shadow(web)).run;
    }

    @Implements(android.webkit.WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * Every script is kept, since ShadowWebView keeps only the last one.
         */
        final List<String> run = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            run.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
