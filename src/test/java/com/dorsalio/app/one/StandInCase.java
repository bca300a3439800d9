package com.dorsalio.app.one;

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
        ApiConfig.apiBaseUrl = server.url();
    }

    @After
    public void stopStandIn() {
        server.stop();
    }
}
