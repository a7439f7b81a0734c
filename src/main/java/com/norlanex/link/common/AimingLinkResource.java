/*
 * Reads string settings from the application's manifest meta-data and caches each one per key in a
 * static map shared by all callers. The public getters each pass a fixed key to
 * readConfigWithCache, which calls readMetaData only the first time that key is requested.
 * readMetaData turns every failure into an empty string, so callers get "" rather than null or an
 * exception.
 */
package com.norlanex.link.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;

import junit.framework.Assert;

public class AimingLinkResource {

    /**
     * Holds every key looked up so far, including keys that resolved to "", so a missing entry is
     * not read from the manifest again while the process lives.
     */
    private static HashMap<String, String> configCache = new HashMap<>();

    /**
     * get meta data
     *
     * @param context
     */
    private static String readMetaData(Context context, String key) {

        String value = "";
        try {
            // Get MetaData
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;

            value = bundle.getString(key);

            // Check null
            if (TextUtils.isEmpty(value)) {
                // getString gives null for an absent key, which makes this assertion throw; the
                // catch below then logs its message naming the key. A value that is present but
                // empty passes the assertion and is reset to "".
                Assert.assertNotNull("Set " + key + " value in AndroidManifest.xml", value);
                value = "";
            }

        } catch (Exception | AssertionError e) {
            AimingLinkLogger.error("LinkLib", e.getMessage(), e);
            value = "";
        }
        return value;
    }

    /**
     * アイテム表示名を取得します
     * @param context
     * @return
     */
    public static String getItemDisplayName(Context context) {
        String itemDisplayName = readConfigWithCache(context, "com.norlanex.link.purchase.ItemDisplayName");
        // A value of only spaces also falls back to the fixed label.
        if(itemDisplayName.trim().isEmpty()){
            return "[課金アイテム]";
        }else return itemDisplayName;
    }

    /**
     * LinkAccessTokenを取得します。(AndroidManifest.xmlの設定値)
     * @param context
     * @return
     */
    public static String getLinkAccessToken(Context context) {
        return readConfigWithCache(context, "com.norlanex.link.LinkAccessToken");
    }

    /**
     * LinkUrlBaseを取得します。(AndroidManifest.xmlの設定値)
     * @param context
     * @return
     */
    public static String getLinkUrlBase(Context context) {
        return readConfigWithCache(context, "com.norlanex.link.LinkUrlBase");
    }

    /**
     * Link接続情報をキャッシュつきで取得します(AndroidManifest.xmlの設定値)
     * @param context
     * @param key
     * @return
     */
    public static String readConfigWithCache(Context context, String key){
        if(!configCache.containsKey(key)){
            String value = readMetaData(context, key);
            configCache.put(key, value);
        }
        return configCache.get(key);
    }
}
