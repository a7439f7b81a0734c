/*
 * Keeps a small string map, here only the auth token, in a file under the app's files directory,
 * encrypted with DES using a key built from the device's ANDROID_ID. Each read loads, decrypts and
 * parses the whole file into a HashMap, and nothing is held in memory between calls. Each write
 * does the same load, changes one entry, then re-encrypts and rewrites the file. Encryption and
 * decryption failures are swallowed and pass the text through unchanged, and read failures end as
 * an empty map.
 */
package com.norlanex.link.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptedConfigStore {

    private final Activity activity;
    private String logTag = "LinkLib";


    public EncryptedConfigStore(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call rewrites the whole file from a fresh load, so among overlapping calls the last
     * save decides the file's content.
     */
    private void putValue(String key, String val) throws IOException {
        HashMap<String, String> map = loadValues();
        map.put(key, val);
        saveValues(map);
    }

    private void saveValues(HashMap<String, String> map) throws IOException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> e : map.entrySet()) {
            try {
                json.put(e.getKey(), e.getValue());
            } catch (JSONException e1) {
                // A failed entry is printed and skipped, and the remaining entries are still
                // saved.
                e1.printStackTrace();
            }
        }
        String data = encrypt(json.toString());

        try {
            File file = new File(getFilePath());
            //Create directory if it does not exist.
            file.getParentFile().mkdirs();
            FileOutputStream fileOutStream = new FileOutputStream(file, false);
            OutputStreamWriter fileWriter   =   new OutputStreamWriter(fileOutStream);
            BufferedWriter out = new BufferedWriter(fileWriter);
            try {
                out.write(data);
                out.flush();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } catch (Exception e) {
            // Any failure, including opening the file, is rethrown as an IOException carrying only
            // the message, without the original exception attached as cause.
            throw new IOException(e.getMessage());
        }
    }

    private String getAndroidId() {
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null) {
            return id;
        }
        // This fixed fallback text is used when ANDROID_ID is unavailable and is passed to
        // createDesKey like a real id.
        return "kf6YC3gb";
    }

    @SuppressLint("TrulyRandom")
    private String encrypt(String text) {
        try {
            SecretKey key = createDesKey();
            byte[] instr = text.getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] outstr = cipher.doFinal(instr);
            // Base64.DEFAULT inserts line breaks into the output; loadValues rejoins the lines
            // with readLine before decoding.
            return new String(Base64.encode(outstr, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) { /* EMPTY */ }
        // If any step throws, the plain JSON text is returned and saved as it is.
        return text;
    }

    private String getValue(String key, String defaultVal) {
        HashMap<String, String> map = loadValues();
        if (map.containsKey(key)) {
            return map.get(key);
        } else {
            return defaultVal;
        }
    }

    private String decrypt(String text) {
        try {
            SecretKey key = createDesKey();
            byte[] instr = Base64.decode(text, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] outstr = cipher.doFinal(instr);
            return new String(outstr, "UTF-8");
        } catch (Exception e) { /* EMPTY */ }
        // On failure the input comes back unchanged, so a file holding plain JSON (as encrypt
        // writes when it falls back) still parses.
        return text;
    }

    private SecretKey createDesKey() throws Exception {
        String id = getAndroidId();
        // DESKeySpec uses the first 8 bytes of the id and throws if there are fewer. In that case
        // encrypt and decrypt both fall back to passing the text through.
        DESKeySpec keySpec = new DESKeySpec(id.getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        return keyFactory.generateSecret(keySpec);
    }

    private String getFilePath() {
        // The path is filesDir/<package name>/link.dat. The key depends on ANDROID_ID, so the file
        // decrypts only where the same id is reported.
        String dirName = activity.getApplicationContext().getPackageName();
        // Storage directory, private to the app
        String baseDir = activity.getFilesDir().getPath();
        return baseDir + '/' + dirName + "/link.dat";
    }

    private HashMap<String, String> loadValues() {

        String data = "";
        try {
            File file = new File(getFilePath());
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader in = new BufferedReader(isr);
            String str;
            data = "";
            try {
                while ((str = in.readLine()) != null) {
                    data += str;
                }
            }
            finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (Exception e) {
            // A missing file ends up here and leaves data empty; decrypt then yields empty text,
            // and the JSON parse below fails, giving an empty map.
            AimingLinkLogger.error(logTag, e.getMessage(), e);
        }

        data = decrypt(data);

        HashMap<String, String> result = new HashMap<>();
        try {
            JSONObject json = new JSONObject(data);
            Iterator<String> i = json.keys();
            while (i.hasNext()) {
                String k = i.next();
                result.put(k, json.getString(k));
            }
        } catch (Exception e) {
            AimingLinkLogger.error(logTag, e.getMessage(), e);
        }
        return result;
    }

    /**
     * 認証開始用トークンを取得します
     * @return
     */
    public String getAuthToken() {
        // Returns "" when no token has been stored, or when the file cannot be read or decrypted.
        return getValue("linkAuthToken", "");
    }

    /**
     * 認証開始用トークンを保存します
     * @param authToken
     * @throws IOException
     */
    public void setAuthToken(String authToken) throws IOException {
        putValue("linkAuthToken", authToken);
    }
}
