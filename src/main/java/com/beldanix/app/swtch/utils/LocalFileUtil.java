/*
 * Keeps app data as files in named subfolders of the app's private files directory. Cache and
 * request file names come from getFilename, an HMAC-SHA256 hex digest, so a given user and API
 * path always map to the same cache file. Each request file gets a unique digest with the user id
 * in front. Marking a request file sent adds the "---" prefix, which drops it from the per-user
 * listing, and marking it for retry strips the prefix again.
 */
package com.beldanix.app.swtch.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class LocalFileUtil {

    /**
     * API_CACHE_FILES is the folder used by the cache-file methods, and API_REQUEST_FILES the
     * folder used by the request-file methods.
     */
    public static final String API_CACHE_FILES = "api";
    public static final String API_REQUEST_FILES = "api_request";

    /**
     * This is the HMAC key used by getFilename. Changing it changes every derived name, so
     * existing cache files would no longer be found.
     */
    private static final String FILE_HASH = "FILE_HASH_KEY_PLACEHOLDER";

    static final String TAG="LocalFileUtil";

    /**
     * Name prefix that marks a request file as sent. getApiRequestFilesForUser skips such files
     * because their names no longer start with the user id.
     */
    private static final String sentPrefix = "---";

    /**
     * Copies in to out and overwrites out. If opening or copying throws, it returns false and
     * deletes whatever part of out was written.
     */
    public static boolean copy(File in, File out) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean success = true;
        try {
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);
            FileChannel inChannel = fis.getChannel();
            FileChannel outChannel = fos.getChannel();
            long position = 0;
            // transferTo may move fewer bytes than asked, so position advances by each returned
            // count until it reaches the source size. An empty source copies nothing and returns
            // true.
            while (position < inChannel.size()) {
                position += inChannel.transferTo(
                        position,
                        inChannel.size(),
                        outChannel
                );
            }
        } catch (FileNotFoundException e) {
            success = false;
            e.printStackTrace();
        } catch (IOException e) {
            success = false;
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success && out.exists()) {
            out.delete();
        }
        return success;
    }

    public static File createApiRequestFileForUser(Context context,
                                                   String userId) {
        // The digest input mixes nanoTime with a random UUID, so each call yields a new
        // 64-character hex name. The user id in front is what getApiRequestFilesForUser matches.
        String fileName = userId + "_" + getFilename(
                System.nanoTime() +
                        UUID.randomUUID().toString());
        File filesPath = context.getFilesDir();
        File dir = new File(filesPath, API_REQUEST_FILES);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // mkdir can fail, or a plain file may already hold the folder name. Either way no file can
        // be placed there, so null is returned.
        if (!dir.isDirectory()) {
            return null;
        }
        return new File(dir, fileName);
    }

    public static void deleteApiRequestFile(File file) {
        // Deleted now, so getApiRequestFilesForUser no longer lists it.
        file.delete();
    }

    /**
     * Returns null when the request folder is missing. Otherwise it returns the files whose names
     * start with userId, which leaves out files already marked sent.
     */
    public static List<File> getApiRequestFilesForUser(
            Context context,
            String userId) {
        File filesPath = context.getFilesDir();
        File dir = new File(filesPath, API_REQUEST_FILES);
        if (!dir.exists()) {
            return null;
        }
        if (!dir.isDirectory()) {
            return null;
        }
        List<File> ret = new ArrayList<>();
        File[] files = dir.listFiles();
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith(userId)) {
                ret.add(file);
            }
        }
        return ret;
    }

    /**
     * The same userId and apiPath give the same name, because the digest of "userId;apiPath" is
     * fixed. The file itself is not created here.
     */
    public static File getCacheFileForUser(Context context,
                                           String userId,
                                           String apiPath) {
        String fileName = getFilename(userId + ";" + apiPath);
        File filesPath = context.getFilesDir();
        File dir = new File(filesPath, API_CACHE_FILES);
        if (!dir.exists()) {
            dir.mkdir();
        }
        if (!dir.isDirectory()) {
            return null;
        }
        return new File(dir, fileName);
    }

    /**
     * Unlike getCacheFileForUser, this does not create the folder and returns null if it is
     * missing. The returned file may not exist yet.
     */
    public static File getFile(
            Context context,
            String category,
            String key) {
        File filesPath = context.getFilesDir();
        File dir = new File(filesPath, category);
        if (!dir.exists()) {
            return null;
        }
        if (!dir.isDirectory()) {
            return null;
        }
        return new File(dir, key);
    }

    /**
     * Hex-encodes the HMAC-SHA256 of input, which gives 64 lowercase characters from a 32-byte
     * digest. Strings become bytes in the platform default charset, and algorithm or key errors
     * become a SecurityException.
     */
    private static String getFilename(String input) {
        try {
            Mac sha256 = Mac.getInstance("HmacSHA256");
            sha256.init(
                    new SecretKeySpec(
                            FILE_HASH.getBytes(),
                            "HmacSHA256"));
            return new String(
                    Hex.encodeHex(
                            sha256.doFinal(
                                    input.getBytes())));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new SecurityException("Hash method failed");
        }

    }

    /**
     * Creates nothing. It returns null when the cache folder or the cache file is absent.
     */
    public static File getReadCacheFileForUser(Context context,
                                               String userId,
                                               String apiPath) {
        String fileName = getFilename(userId + ";" + apiPath);
        File filesPath = context.getFilesDir();
        File dir = new File(filesPath, API_CACHE_FILES);
        if (!dir.exists()) {
            return null;
        }
        if (!dir.isDirectory()) {
            return null;
        }
        File ret = new File(dir, fileName);
        if (!ret.exists()) {
            ret = null;
        }
        return ret;
    }

    /**
     * Returns null for a null key, a missing folder or a missing file, so any non-null result
     * existed on disk when it was checked.
     */
    public static File getReadFile(Context context,
                                   String category,
                                   String key) {
        if (key == null) {
            return null;
        }
        File filesPath = context.getFilesDir();
        File dir = new File(filesPath, category);
        if (!dir.exists()) {
            return null;
        }
        if (!dir.isDirectory()) {
            return null;
        }
        File file = new File(dir, key);
        if (file.exists()) {
            return file;
        } else {
            return null;
        }
    }

    /**
     * Returns the text after the last dot: "a.tar.gz" gives "gz", ".hidden" gives "hidden", and a
     * name without a dot gives null.
     */
    public static String getSuffix(String filename) {
        if (filename == null) {
            return null;
        }
        int index = filename.lastIndexOf(".");
        if (index != -1) {
            return filename.substring(index + 1);
        } else {
            return null;
        }
    }

    /**
     * Strips the sent prefix so the file is listed again: "---u1_ab" becomes "u1_ab". A name
     * without the prefix comes back unchanged.
     */
    public static File markApiRequestFileToRetry(File inputFile) {
        String inputFileName = inputFile.getName();
        if (inputFileName.startsWith(sentPrefix)) {
            String fileName = inputFileName.substring(sentPrefix.length());
            File outputFile = new File(inputFile.getParentFile(), fileName);
            inputFile.renameTo(outputFile);
            return outputFile;
        } else {
            return inputFile;
        }
    }

    /**
     * Renames within the same folder, so the file stays put but drops out of
     * getApiRequestFilesForUser.
     */
    public static File markApiRequestFileToSent(File inputFile) {
        String inputFileName = inputFile.getName();
        String fileName = sentPrefix + inputFileName;
        File outputFile = new File(inputFile.getParentFile(), fileName);
        inputFile.renameTo(outputFile);
        return outputFile;
    }

    /**
     * Appends the system line separator after every line, including the last one. Any read error
     * yields null.
     */
    public static String readAsString(File file) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line = br.readLine();
            while (line != null) {
                sb.append(line + System.getProperty("line.separator"));
                line = br.readLine();
            }
        } catch (Exception e) {
            return null;
        }
        return sb.toString();
    }

    /**
     * Returns false when the category folder is missing or is not a folder; otherwise it returns
     * what File.delete reports.
     */
    public static boolean remove(Context context,
                                 String category,
                                 String key) {
        File dir = new File(context.getFilesDir(), category);
        if (!dir.exists()) {
            return false;
        }
        if (!dir.isDirectory()) {
            return false;
        }
        File file = new File(dir, key);
        return file.delete();
    }

    /**
     * Copies file under a fresh digest name that keeps the source suffix, so "photo.jpg" becomes
     * 64 hex characters plus ".jpg". It returns that name as the key for getReadFile or remove, or
     * null if the folder or the copy fails.
     */
    public static String saveFile(Context context,
                                  String category,
                                  File file) {
        String uid = getFilename(
                System.nanoTime() +
                        UUID.randomUUID().toString());
        String suffix = getSuffix(file.getName());
        String filename = uid + "." + suffix;

        File dir = new File(context.getFilesDir(), category);
        if (!dir.exists()) {
            dir.mkdir();
        }

        if (!dir.isDirectory()) {
            return null;
        }
        File out = new File(dir, filename);
        boolean result = copy(file, out);
        Log.d(TAG, "copy from " + file.getAbsolutePath());
        Log.d(TAG, "copy to " + out.getAbsolutePath());
        Log.d(TAG, "copy result " + result);
        if (result) {
            Log.d(TAG, "saveFile return:" + filename);
            return filename;
        } else {
            return null;
        }
    }

    /**
     * Uses the caller's targetFileName and replaces any file of that name. It returns that name,
     * or null on failure.
     */
    public static String saveFile(Context context,
                                  String category,
                                  File file, String targetFileName) {

        File dir = new File(context.getFilesDir(), category);
        if (!dir.exists()) {
            dir.mkdir();
        }

        if (!dir.isDirectory()) {
            return null;
        }
        File out = new File(dir, targetFileName);
        boolean result = copy(file, out);
        Log.d(TAG, "copy from " + file.getAbsolutePath());
        Log.d(TAG, "copy to " + out.getAbsolutePath());
        Log.d(TAG, "copy result " + result);
        if (result) {
            Log.d(TAG, "saveFile return:" + targetFileName);
            return targetFileName;
        } else {
            return null;
        }
    }

    /**
     * More folder names that callers can pass as category to the save, read and remove helpers.
     */
    public static final String BABY_FILES = "baby";
    public static final String GROWTH_FILES = "growth";
    public static final String GALLERY_FILES = "gallery";
}
