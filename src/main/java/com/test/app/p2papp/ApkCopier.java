package com.test.app.p2papp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Copies installed APKs into a subdirectory of the app's external Documents files directory on a
 * background pool, reporting each package through a callback.
 */
public class ApkCopier {

    /**
     * Callback interface to report the status of the copy.
     */
    public interface ApkCopierCallback {

        @WorkerThread
        void onCopyApkSuccess(String message);

        @WorkerThread
        void onExceptionThrown(String message);
    }

    // Buffer used for each read from the original APK.
    private static final int BUFFER_SIZE = 32 * 1000;

    private final Context applicationContext;
    private final ThreadPoolExecutor executorService;

    ApkCopier(Context applicationContext) {
        this.applicationContext = applicationContext;
        // Allow for 1-N threads, where N = # processors. Extra threads are only spawned if the LinkedBlockingQueue is full,
        // which should not be the case since the queue is unbounded.
        int numProcessors = Runtime.getRuntime().availableProcessors();
        // With an unbounded queue the pool never grows past its core size of one, so copy requests
        // run one at a time in submission order and the maximum is never reached.
        this.executorService = new ThreadPoolExecutor(1, Math.max(1, numProcessors), 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Copy requested APKs, named {@code <packageName>.apk}, to the {@code copyDirectoryName} directory under the
     * app's external Documents files directory.
     *
     * @param packageNames      array of packages to copy
     * @param copyDirectoryName directory name to copy the files to
     */
    void copyApks(final String[] packageNames, final String copyDirectoryName, final ApkCopierCallback callback) {
        // Returns at once; the callback methods run on a pool thread, not the caller's thread.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                copyApksInternal(packageNames, copyDirectoryName, callback);
            }
        });
    }

    @WorkerThread
    private void copyApksInternal(String[] packageNames, String copyDirectoryName, ApkCopierCallback callback) {
        PackageManager packageManager = applicationContext.getPackageManager();
        // getExternalFilesDir can return null when external storage is unavailable; the File is
        // then resolved against the current working directory.
        File externalFilesDir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);

        File copyDirectory = new File(externalFilesDir, copyDirectoryName);
        // The result is ignored: an existing directory is fine, and a failed creation shows up
        // later as an IOException per package.
        copyDirectory.mkdir();

        // Each package is copied and reported on its own, so one failure does not stop the rest;
        // an empty array produces no callbacks.
        for (String packageName : packageNames) {
            try {
                String apkFilePath = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA).applicationInfo.sourceDir;
                File apkFile = new File(apkFilePath);
                // An existing copy with the same name is overwritten.
                File copiedApkFile = new File(copyDirectory, packageName + TestAppFileConstants.APK_EXTENSION);
                copyApkToCopyDirectory(apkFile, copiedApkFile);
            } catch (PackageManager.NameNotFoundException | IOException e) {
                callback.onExceptionThrown("Exception thrown copying APK: " + packageName + ", Exception: " + e.getMessage());
                // Skips the success report so each package yields exactly one callback.
                continue;
            }

            callback.onCopyApkSuccess("Successfully copied APK: " + packageName);
        }
    }

    /**
     * Streams the source to the target in BUFFER_SIZE chunks; the target is truncated if it
     * already exists.
     */
    private static void copyApkToCopyDirectory(File originalApk, File copiedApkFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(originalApk);
            out = new FileOutputStream(copiedApkFile);

            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // read returns -1 at end of stream; a zero-length read also ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Both streams are closed even if the other's open or copy failed; an exception from
            // in.close() skips out.close().
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }
}
