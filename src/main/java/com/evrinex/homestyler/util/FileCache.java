package com.evrinex.homestyler.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;

import com.evrinex.homestyler.HomeStylerApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import net.hockeyapp.android.CrashManager;

import org.apache.sanselan.Sanselan;

public class FileCache {

    private long lastClearTime = 0;

    private Context context = HomeStylerApplication.getContext();

    public FileCache() {

    }

    /**
     * Returns the cache file for the given key.
     * 
     * @param key
     * @return File in the cache directory named after the key's hashes.
     */
    public File fileForKey(String key) {
        // Name is the key length followed by the hashes of the whole key, its first half and its
        // second half, joined as decimal text. Negative hashes keep their minus signs. A null key
        // throws.
        String file_name = "";
        int minLength = key.length();
        int hashcode1 = key.hashCode();
        int hashcode2 = key.substring(0, key.length() / 2).hashCode();
        int hashcode3 = key.substring(key.length() / 2).hashCode();

        file_name = file_name + minLength + hashcode1 + hashcode2 + hashcode3;

        final File cacheFile = new File(context.getCacheDir(), file_name);
        return cacheFile;
    }

    /**
     * Loads a cached image for the given key.
     * 
     * @param key
     * @param activity
     * @param needBytes
     *            Whether to also read the metadata and raw file bytes.
     * @return The cached image, or null if it is missing or could not be read.
     */
    public CachedImage loadBitmap(String key, Activity activity, boolean needBytes) {
        FileInputStream input = null;
        try {
            File file;
            try {
                file = fileForKey(key);
                // A missing file or a directory counts as a cache miss.
                if (!file.exists() || file.isDirectory()) {
                    return null;
                }
                input = new FileInputStream(file);
                CachedImage result = new CachedImage();
                if (needBytes) {
                    // The file is opened three times when bytes are needed: for the metadata, for
                    // the raw copy, and for the bitmap decode.
                    result.metadata = Sanselan.getMetadata(file);
                    byte[] fullBytes = new byte[(int) file.length()];
                    final BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                    buf.read(fullBytes, 0, fullBytes.length);
                    buf.close();
                    result.source = ImageLoader.fromBytes(fullBytes);
                }
                result.bitmap = BitmapFactory.decodeStream(input);
                return result;
            } catch (final OutOfMemoryError oom) {
                // The activity's class name is attached to the error before the report is sent,
                // and the memory cache is cleared. The method then returns null like any other
                // miss.
                oom.initCause(new Exception("OUT OF MEMORY IT " + activity.getClass().toString()));
                ImageCacheManager.getInstance().clearMemoryCache();
                CrashManager.submitStackTraces(new WeakReference<Context>(activity), null);

            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the bytes to the cache file for the key in the background, unless that file exists.
     * 
     * @param key
     * @param data
     */
    public void saveBytes(final String key, final byte[] data) {
        // The write runs on the shared executor. A loadBitmap right after this call may miss the
        // file, and a write that fails midway leaves a partial file behind.
        AppState.executor.execute(new Thread() {
            @Override
            public void run() {
                File file = null;
                String src_file = null;
                FileOutputStream out = null;

                file = fileForKey(key);

                src_file = file.getAbsolutePath();

                // An existing file for the key is never overwritten, so new data for the same key
                // is dropped.
                if (!file.exists()) {

                    try {
                        file.createNewFile();

                        out = new FileOutputStream(src_file);
                        out.write(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                                // ignore close failure
                            }
                        }

                    }
                }
            }
        });
    }

    /**
     * Deletes all files in the cache directory.
     */
    public void clear() {
        try {
            File[] files = context.getCacheDir().listFiles();
            // Only files directly in the cache directory are deleted. Deleting a non-empty
            // subdirectory fails without an error.
            lastClearTime = 0;
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Deletes cache files last modified before the given time.
     * 
     * @param expirationInMilliseconds
     */
    public void deleteOlderThan(long expirationInMilliseconds) {
        // The argument is an absolute time in milliseconds, compared with each file's
        // last-modified time, not a duration.
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                long lastModified = files[i].lastModified();
                if (lastModified < expirationInMilliseconds) {
                    files[i].delete();
                }
            }
        }
    }

}
