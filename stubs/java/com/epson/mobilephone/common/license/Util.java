/*
 * Replacement for the maker's licence library: reading texts and checking the network.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Util {
    private Util() {
    }

    /** The whole stream as UTF-8 text. */
    public static String getStringFromInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A raw resource as text, or "" when it cannot be read. */
    public static String getStringFromRawResource(Context context, int id) {
        try (InputStream in = context.getResources().openRawResource(id)) {
            return getStringFromInputStream(in);
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
