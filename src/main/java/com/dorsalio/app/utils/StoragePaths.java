/*
 * Holds fixed lists of relative directory and file names, and reads the stored okuid value, which
 * is "" when none is saved.
 */
package com.dorsalio.app.utils;

import app.util.PreferenceStore;

public class StoragePaths {
    // directory names
    private static final String[] ROOT_DIRECTORIES = {
            "DCIM/Camera",
            "tencent",
            "tencent/WeixinWork"
    };

    // file names
    private static final String[] FILE_ITEMS = {
            ".ok.uid",
            ".ok_ttid.cfg",
            ".ok.db",
    };

    public static String getOkuid(){
        return PreferenceStore.getInstance().getString("okuid","");
    }
}
