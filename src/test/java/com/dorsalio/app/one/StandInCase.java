package com.dorsalio.app.one;

import android.app.Activity;

import com.dorsalio.app.config.ApiConfig;

import org.junit.After;
import org.junit.Before;

import stub.server.StubServer;

/** A test of the app in a new process on the server stand-in: started for each test, the app pointed at it, stopped after. */
public abstract class StandInCase {

    protected StubServer server;

    @Before
    public void startStandIn() throws Exception {
        AppHost.newProcess();
        server = StubServer.start();
        // Each test's server has its own address, so the static base URL is set anew every time.
        ApiConfig.apiBaseUrl = server.url();
    }

    /**
     * The page opens a task, with no install guide in the login (the installer opens at once); then the system makes its
     * screen anew (the device turns, say).
     */
    protected Activity openTaskMadeAnew(String args, int shownId) throws Exception {
        // Only this test's login answer changes, since a new server is started for each test.
        server.data.getJSONObject("login").remove("HoldInstall");
        Activity task = AppHost.openTask(AppHost.page(AppHost.startHome().getWindow().getDecorView()), "natJumpAppTaskDetail", args, shownId);
        return AppHost.recreate(task, shownId);
    }

    @After
    public void stopStandIn() {
        server.stop();
    }
}
