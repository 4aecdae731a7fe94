/*
 * Deletes the app's stored data by emptying four directories: cache, databases, shared preferences
 * and files. clearAppData runs the steps in that order and hands each directory to clearDirectory.
 * clearDirectory deletes only the direct entries of a directory with File.delete, so a non-empty
 * subdirectory stays in place.
 */
package com.evrinex.homestyler.util;

import android.content.Context;

import java.io.File;

public class AppDataCleaner {

    private static void clearDatabases(Context context) {

        String packageName = context.getPackageName();
        // The database and shared-prefs paths are built from the fixed "/data/data/" prefix plus
        // the package name, while cache and files come from Context getters.
        File databaseDir = new File("/data/data/" + packageName + "/databases");

        clearDirectory(databaseDir);
    }

    private void clearCache(Context context) {

        File cache = context.getCacheDir();

        clearDirectory(cache);
    }

    private void clearSharedPrefs(Context context){

        String packageName = context.getPackageName();
        File shared = new File("/data/data/" + packageName + "/shared_prefs");
        clearDirectory(shared);
    }

    private void clearFiles(Context context){

        try {

            File files = context.getFilesDir();
            clearDirectory(files);

        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    public void clearAppData(Context context) {

        clearCache(context);
        clearDatabases(context);
        clearSharedPrefs(context);
        clearFiles(context);

    }


    public static void clearDirectory(File dir) {

        // A missing path, or a path that is a plain file, leaves the method doing nothing.
        if (dir != null && dir.exists() && dir.isDirectory()) {

            File[] files = dir.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
    }
}
