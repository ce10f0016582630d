/*
 * Turns spinner entries into APK file paths and builds the list those entries come from.
 * getDownloadApks and getInstalledApks each append a title entry and then their names: APK file
 * names from the external Download folder, or package names of installed apps. getApkFilePath maps
 * an entry back to a path, using the file extension to tell a downloaded file from a package name.
 * isTitleItem matches entries against the same string resources the list builders add, so titles
 * never resolve to a path.
 */
package com.test.app.p2papp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.List;

/**
 * Help the app in Apk file path related operations.
 */
public class ApkFileHelper {
    private static final String DOWNLOAD_FOLDER = "/Download";
    /**
     * Computed once when the class loads, from the external storage root plus "/Download"; both
     * path building and directory listing use it.
     */
    private static final String BASE_PATH = Environment.getExternalStorageDirectory().toString() + DOWNLOAD_FOLDER;

    private final Context context;
    private final PackageManager packageManager;

    public ApkFileHelper(Context context, PackageManager packageManager) {
        this.context = context;
        this.packageManager = packageManager;
    }

    /**
     * Based on given file item from spinner selection,
     * return the real Apk file path with package or null if the file cannot be found.
     */
    @Nullable
    public String getApkFilePath(@Nullable String fileItem) {
        // Title entries are section headers in the list, not files, so they resolve to null like
        // an unknown entry.
        if (fileItem == null || isTitleItem(fileItem)) {
            return null;
        }
        // Only getDownloadApks adds names with the APK extension, so such an entry is joined to
        // the Download folder, e.g. "demo.apk" becomes BASE_PATH + "/demo.apk".
        if (fileItem.endsWith(TestAppFileConstants.APK_EXTENSION)) {
            return BASE_PATH + "/" + fileItem;
        }
        // Any other entry is treated as a package name; if no such package is installed the
        // exception is swallowed and the method returns null.
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(fileItem, PackageManager.GET_META_DATA);
            return applicationInfo.publicSourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            // ignored.
        }
        return null;
    }

    /**
     * The title is added even when listing fails; a null from listFiles (folder missing or not
     * readable) makes this return false.
     */
    public boolean getDownloadApks(List<String> fileList) {
        fileList.add(context.getString(R.string.downloaded_apk_item));
        File downloadDirectory = new File(BASE_PATH);
        File[] files = downloadDirectory.listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.endsWith(TestAppFileConstants.APK_EXTENSION)) {
                fileList.add(fileName);
            }
        }
        return true;
    }

    public void getInstalledApks(List<String> fileList) {
        fileList.add(context.getString(R.string.installed_apk_item));
        List<ApplicationInfo> appInfos = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        // Sorting by package name gives the installed section an alphabetical order.
        Collections.sort(appInfos, (o1, o2) -> o1.packageName.compareTo(o2.packageName));
        for (ApplicationInfo app : appInfos) {
            fileList.add(app.packageName);
        }
    }

    public File[] getApkFilePathsFromDocumentsSubdirectory(String directory) {
        File documentsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File subdirectory = new File(documentsDir, directory);

        // A missing subdirectory gives an empty array; an existing path goes through listFiles
        // with an extension filter, which yields null if the path is not a readable directory.
        if (!subdirectory.exists()) {
            return new File[0];
        }

        return subdirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(TestAppFileConstants.APK_EXTENSION);
            }
        });
    }

    public boolean isTitleItem(String item) {
        return context.getString(R.string.installed_apk_item).equals(item)
                || context.getString(R.string.downloaded_apk_item).equals(item);
    }
}
