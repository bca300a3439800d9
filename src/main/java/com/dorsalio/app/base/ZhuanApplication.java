package com.dorsalio.app.base;

import android.app.Application;

import app.image.ImageApi;
import app.image.engine.ImageConfig;
import app.network.ClientConfig;
import app.util.DeviceUtils;
import app.util.Logger;
import app.util.PreferenceStore;
import c.b.a.http.HttpApi;
import c.b.a.message.MessageDispatcher;

import com.dorsalio.app.config.GlobalState;
import com.fc.tjlib.base.AppContext;

/**
 * Sets up, on the main thread, what every screen uses: the app context, preferences, the message bus, the network and
 * image engines and the screen size. What the app starts only after the user agrees (X5, push, OAID) is not started here.
 */
public class ZhuanApplication extends Application {

    private static ZhuanApplication instance;

    public static ZhuanApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set before the set-up below, so anything it starts can already reach
        // getInstance(); before onCreate it is null.
        instance = this;
        AppContext.init(this);
        Logger.setEnabled(GlobalState.isDebug);
        PreferenceStore.getInstance();
        MessageDispatcher.getInstance();
        HttpApi.init(new ClientConfig.ClientConfigBuilder(this).build());
        ImageApi.init(new ImageConfig.Builder(this).build());
        // The width and height are kept in these two fields, as DeviceInfoCollector does.
        int[] screen = DeviceUtils.getScreenResolution(this);
        // Index 0 of the returned array is the width and index 1 the height.
        GlobalState.screenWidth = screen[0];
        GlobalState.screenHeight = screen[1];
    }
}
