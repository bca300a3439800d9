/*
 * Stand-in for the XG push SDK (com.tencent.android.tpush), which no registry serves: only the members the app calls.
 * Registration gives a device token made on this machine (once, then kept); accounts and tags are kept with it in the
 * SDK's own preference file "tpush" ("token", "accounts", "tags"). No push ever arrives.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class XGPushManager {

    public enum AccountType {
        UNKNOWN(0);

        private final int value;

        AccountType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class AccountInfo {
        final int type;
        final String account;

        public AccountInfo(int type, String account) {
            this.type = type;
            this.account = account;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tpush", Context.MODE_PRIVATE);
    }

    public static void registerPush(Context context, XGIOperateCallback callback) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        if (callback != null) {
            callback.onSuccess(token, 0);
        }
    }

    /**
     * Accounts are only added here; the XG SDK replaces an account of the same type instead of
     * keeping both.
     */
    public static void upsertAccounts(Context context, List<AccountInfo> accounts, XGIOperateCallback callback) {
        Set<String> kept = new HashSet<>(prefs(context).getStringSet("accounts", new HashSet<>()));
        for (AccountInfo info : accounts) {
            kept.add(info.type + ":" + info.account);
        }
        prefs(context).edit().putStringSet("accounts", kept).apply();
        if (callback != null) {
            callback.onSuccess(null, 0);
        }
    }

    public static void clearAndAppendTags(Context context, String operateName, Set<String> tags, XGIOperateCallback callback) {
        prefs(context).edit().putStringSet("tags", new HashSet<>(tags)).apply();
        if (callback != null) {
            callback.onSuccess(null, 0);
        }
    }
}
