package com.belvarel.markettrends;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers shared across the application
 */
final class Utils {

    private Utils() {}

    /**
     * Read a whole text file
     * @param path file path
     * @return the file contents
     */
    static String readStringFromFile(String path) throws IOException {
        try (InputStream input = new FileInputStream(path)) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                content.write(buffer, 0, read);
            }
            return content.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Replace a file with the given text
     * @param path file path
     * @param text text to write
     */
    static void saveToFile(String path, String text) throws IOException {
        try (OutputStream output = new FileOutputStream(path)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * SHA-1 of a text as lower case hex
     * @param text text to hash
     * @return hex digest
     */
    static String calculateSHA1(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Check if the device has a connected network
     */
    @SuppressWarnings("deprecation")
    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Run an action on the main thread after a delay
     * @param ms delay in milliseconds
     * @param runnable action to run
     */
    static void runWithDelay(long ms, Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, ms);
    }
}
