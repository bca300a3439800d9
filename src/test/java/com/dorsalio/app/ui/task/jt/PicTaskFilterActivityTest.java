package com.dorsalio.app.ui.task.jt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.one.StandInCase;
import com.dorsalio.app.ui.webview.dsbridge.DWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PicTaskFilterActivityTest extends StandInCase {
    @Test
    public void onlyRecentScreenSizedPicturesOfTheTaskFoldersAreOffered() throws Exception {
        Activity home = AppHost.startHome();
        DWebView page = AppHost.page(home.getWindow().getDecorView());
        int width = GlobalState.screenWidth;
        int height = GlobalState.screenHeight;
        // Qualifies: task folder, screen size and recent.
        AppHost.screenshot("Screenshots", width, height, 60);
        // Width and height swapped still qualifies, as a landscape shot.
        String landscape = AppHost.screenshot("screenshot", height, width, 120);
        AppHost.screenshot("Screenshots", width - 20, height, 30); // not the screen's size
        AppHost.screenshot("Camera", width, height, 30); // not a task folder
        AppHost.screenshot("Screenshots", width, height, 3700); // older than the task's TimeLimit
        Activity task = AppHost.openTask(page, "natJumpPicTaskDetail", "{\"IDTask\":\"2002\",\"IDJT\":\"4002\",\"JTType\":2}", R.id.rootContainer);

        task.findViewById(R.id.choosePic).performClick();
        Activity picker = AppHost.startRequested();
        ViewGroup grid = picker.findViewById(R.id.recyclerView);
        // The grid fills asynchronously, so each try lets pending work run before counting.
        Await.until(() -> {
            AppHost.settle(50);
            return grid.getChildCount() > 0;
        });
        // Only the two qualifying shots are offered; the other three are filtered out.
        assertEquals(2, grid.getChildCount());
        // The landscape shot is the older of the two, so it sits at index 1.
        grid.getChildAt(1).findViewById(R.id.gridPic).performClick(); // newest first
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(landscape, picked.getStringExtra("path"));
        // The landscape shot comes back with a rotation of 90; the default of -1 would show a
        // missing extra.
        assertEquals(90, picked.getIntExtra("rotate", -1));
    }
}
