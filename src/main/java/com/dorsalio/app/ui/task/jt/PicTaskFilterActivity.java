/*
 * Lets the user pick a recent screenshot from the media store and returns its path and rotation to
 * the activity that opened it. On start, a progress indicator and an optional tip dialog appear
 * while ScanThread runs scanScreenshots off the main thread. The scan fills pictures with the rows
 * that pass the directory, age, size, suffix and timestamp checks. The thread then posts 1 or 0 to
 * the handler, and handleMessage fills the grid or shows an empty view, plus an error dialog on 0.
 * Choosing a picture or pressing back goes through handleBack to exitPage, which sets the result
 * from GlobalState-filtered entries and finishes.
 */
package com.dorsalio.app.ui.task.jt;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.listener.ImageScrollListener;
import app.util.Logger;
import app.util.PreferenceStore;

import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.model.tagPicInfor;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.picfilter.PicFilterAdapter;
import com.dorsalio.app.ui.view.ViewTitle;
import com.dorsalio.app.utils.ActivityUtils;
import com.dorsalio.app.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PicTaskFilterActivity extends BaseActivity implements Handler.Callback {
    private RecyclerView recyclerView;
    private PicFilterAdapter adapter;
    /**
     * Upper-case suffixes compared with the upper-cased extension of each display name, so only
     * JPEG, JPG and PNG files are kept.
     */
    private LinkedList<String> imageSuffixes;
    /**
     * Filled by the scan thread and read on the main thread only after the handler message
     * arrives; selectedIndex indexes into it.
     */
    private List<tagPicInfor> pictures;
    private Handler handler;
    /**
     * -1 means nothing was chosen, in which case exitPage returns an empty path and rotation 0.
     */
    private int selectedIndex = -1;

    @Override
    public void exitPage() {
        String path = "";
        int rotate = 0;
        if (selectedIndex != -1) {
            path = pictures.get(selectedIndex).path;
            rotate = pictures.get(selectedIndex).rotate;
        }
        // The result is RESULT_OK even with no selection; the gallery screen does nothing with it
        // because the path is empty.
        Intent intent = new Intent();
        intent.putExtra("path", path);
        intent.putExtra("rotate", rotate);
        setResult(Activity.RESULT_OK, intent);
        ActivityUtils.finish(this);
    }


    /**
     * Records the chosen grid position and leaves at once, so exitPage returns that entry; the
     * position must be a valid index into pictures.
     */
    public void selectPicture(int position) {
        selectedIndex = position;
        handleBack();
    }

    @Override
    protected boolean needsInit() {
        // Created here so it exists before ScanThread posts to it; it is bound to the looper of
        // the thread calling needsInit, and handleMessage runs on that thread.
        handler = new Handler(this);
        return true;
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.activity_picfilter);

        ViewTitle viewTitle = findViewById(R.id.viewTitle);
        viewTitle.setup(this, "", "选择截图");

        recyclerView = findViewById(R.id.recyclerView);
        // Three-column grid; handleMessage drops it to one column when the scan yields nothing.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PicFilterAdapter(this);

        imageSuffixes = new LinkedList<>();
        imageSuffixes.add("JPEG");
        imageSuffixes.add("JPG");
        imageSuffixes.add("PNG");
        pictures = new ArrayList<>();

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new ImageScrollListener(true, true));
    }

    @Override
    protected void initContent() {
        startScan();
    }

    private void showScreenshotError() {
        DialogHelper dialogHelper = new DialogHelper(this);
        dialogHelper.showDialog(1, new DialogCallback() {
            @Override
            public void onBackKey() {
                dialogHelper.dismiss();
            }

            @Override
            public void onButtonClick() {
                dialogHelper.dismiss();
            }
        });
        dialogHelper.showScreenshotError();
        dialogHelper.show();
    }

    private void startScan() {
        // The tip dialog is shown right after the thread starts, so it can appear over the
        // progress indicator while the scan runs.
        startProgress("", 2);
        new ScanThread().start();
        showScreenshotTip();
    }

    private class ScanThread extends Thread {
        @Override
        public void run() {
            // Message 1 means at least one media row lay in a screenshot directory, 0 means none
            // did; either way handleMessage hides the progress.
            if (scanScreenshots()) {
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        hideProgress();
        // An empty list can come with either message, since rows in a screenshot directory may
        // still fail the age, size, suffix or timestamp checks.
        if (pictures.size() > 0) {
            adapter.setNewData(pictures);
        } else {
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(1);
            View emptyView = View.inflate(getApplicationContext(), R.layout.view_empty_picfilter, null);
            adapter.setEmptyView(emptyView);
        }
        // The error dialog is shown only when no row at all lived in a screenshot directory.
        if (msg.what == 0) {
            showScreenshotError();
        }
        return true;
    }

    /**
     * Walks the media store newest-modified first and appends matching entries to pictures;
     * returns true as soon as any row's parent directory is in GlobalState.screenshotDirs, even if
     * that row is dropped by a later check.
     */
    public boolean scanScreenshots() {
        boolean hasTaskPhoto = false;
        String[] projection = new String[]{
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED
        };
        ContentResolver contentResolver = getContentResolver();
        // This query runs on ScanThread; a null cursor leaves pictures empty and returns false.
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        tagPicInfor picInfor;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int nameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                int pathColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int dateColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
                int modifiColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
                picInfor = new tagPicInfor();
                String fName = cursor.getString(nameColumnIndex);
                String path = cursor.getString(pathColumnIndex);
                long addtime = cursor.getLong(dateColumnIndex);
                long modifiTime = cursor.getLong(modifiColumnIndex);

                boolean isFileStoreCurrentListTag = false;
                //目录过滤
                try {
                    File file = new File(path);
                    File parentFile = file.getParentFile();
                    // The parent directory name is lower-cased with the default locale before
                    // matching against GlobalState.screenshotDirs, so the list entries must be lower case
                    // too.
                    String dirName = parentFile.getName().toLowerCase(Locale.getDefault());
                    // A null screenshotDirs matches nothing. Only matching rows get a path, and
                    // the size check below requires this flag, so every added entry has a path.
                    if (GlobalState.screenshotDirs != null && GlobalState.screenshotDirs.contains(dirName)) {
                        picInfor.path = path;
                        isFileStoreCurrentListTag = true;
                        hasTaskPhoto = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Age is in seconds: with a limit of 3600 and a row added 7200 seconds ago, 7200 >
                // 3600 skips it. A DATE_ADDED of 0 bypasses the check.
                if (addtime != 0 && (System.currentTimeMillis() / 1000 - addtime) > GlobalState.screenshotTimeLimit) {
                    Logger.info("tag", ">3600");
                    continue;
                }

                boolean sizeMatched = false;

                if (isFileStoreCurrentListTag) {
                    try {
                        // read only the image bounds and compare them with the screen size
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // With inJustDecodeBounds only outWidth and outHeight are filled, so no
                        // pixel data is loaded.
                        BitmapFactory.decodeFile(path, options);
                        int picW = options.outWidth;
                        int picH = options.outHeight;
                        // With screenWidth 1080 and screenHeight 1920, an image 1920 wide and 1080
                        // tall gets rotate 90, while 1080 wide and 1920 tall gets rotate 0.
                        if (picH == GlobalState.screenWidth && picW == GlobalState.screenHeight) {
                            sizeMatched = true;
                            picInfor.rotate = 90;
                        }
                        if (!sizeMatched && picH == GlobalState.screenHeight && picW == GlobalState.screenWidth) {
                            sizeMatched = true;
                            picInfor.rotate = 0;
                        }
                        // looser match: one side equal, the other at least as long
                        if (!sizeMatched && GlobalState.isListedDevice && picH == GlobalState.screenWidth && picW >= GlobalState.screenHeight) {
                            sizeMatched = true;
                            picInfor.rotate = 90;
                        }
                        // With the same screen, a listed device also accepts 1080 tall by 2000
                        // wide as rotate 90, or 2400 tall by 1080 wide as rotate 0.
                        if (!sizeMatched && GlobalState.isListedDevice && picH >= GlobalState.screenHeight && picW == GlobalState.screenWidth) {
                            sizeMatched = true;
                            picInfor.rotate = 0;
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                // Needs a size match and a display name containing a dot: "Shot.png" yields "PNG"
                // and passes, "shot.webp" yields "WEBP" and does not.
                if (sizeMatched && !TextUtils.isEmpty(fName) && fName.contains(".")) {
                    String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toUpperCase();
                    if (imageSuffixes.contains(end)) {
                        Logger.debug("tag", "add====" + cursor.getLong(dateColumnIndex) + "--------modfi=====" + cursor.getLong(modifiColumnIndex));
                        logPickedTime(1, fName, cursor.getLong(dateColumnIndex));
                        logPickedTime(2, fName, cursor.getLong(modifiColumnIndex));

                        // With added 1000 and modified 1003 the difference is 3 and the entry is
                        // kept; a modified time of 1010 gives 10 and drops it.
                        long sub = Math.abs(cursor.getLong(dateColumnIndex) - cursor.getLong(modifiColumnIndex));
                        Logger.debug("tag", "sc time==" + sub);

                        // keep only pictures not modified after being added
                        if (sub <= 5) {
                            pictures.add(picInfor);
                        }
                    }
                }
            }
            cursor.close();
        }
        return hasTaskPhoto;
    }

    /**
     * Debug logging only; type 1 labels the time as added, any other value as modified.
     */
    private void logPickedTime(int type, String fName, long time) {
        if (type == 1) {
            Logger.debug("tag", "fName==" + fName + " addtime=" + TimeUtils.formatTime(time, "yyyy-MM-dd HH:mm:ss"));
        } else {
            Logger.debug("tag", "fName==" + fName + " modifiedTime=" + TimeUtils.formatTime(time, "yyyy-MM-dd HH:mm:ss"));
        }
    }

    public void showScreenshotTip() {
        // Once the user ticks the dialog's checkbox and closes it by button or back key, this flag
        // is stored and the tip is skipped on later visits.
        boolean neverShowAgain = PreferenceStore.getInstance().getBoolean("galleryScreenshotTip", false);
        if (neverShowAgain) {
            return;
        }
        final DialogHelper dialogHelper = new DialogHelper(this);
        dialogHelper.showDialog(8, new DialogCallback() {
            @Override
            public void onBackKey() {
                if (dialogHelper.isChecked()) {
                    PreferenceStore.getInstance().putBoolean("galleryScreenshotTip", true);
                }
                dialogHelper.dismiss();
            }

            @Override
            public void onButtonClick() {
                if (dialogHelper.isChecked()) {
                    PreferenceStore.getInstance().putBoolean("galleryScreenshotTip", true);
                }
                dialogHelper.dismiss();
            }
        });
        dialogHelper.showGarreryScreenshotError();
        dialogHelper.show();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Back and selection both end here, so a result is set before the page finishes.
     */
    @Override
    public void handleBack() {
        exitPage();
    }
}
