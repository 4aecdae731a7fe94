/*
 * Writes a stream's bytes or a string's bytes into an app-private file, replacing any existing
 * content under that name. Each method returns true only when the write finishes, and it prints
 * any exception and returns false.
 */
package com.evrinex.homestyler.util.io;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class to save a stream of data to file
 */
public class FileUtils {
    public static boolean saveStream(Context context, InputStream is, String filename) {
        boolean result = false;
        try {
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            byte[] buffer = new byte[16384];
            int len = 0;// no of bytes read

            // read returns -1 at end of stream and may fill less than 16 KB, so only len bytes are
            // written each pass.
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            fos.close();
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The input stream is closed whether or not the write succeeded, so callers must not
            // reuse it.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static boolean saveString(Context context, String source, String filename) {
        boolean result = false;
        try {
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] buffer = source.getBytes();
            fos.write(buffer, 0, buffer.length);
            fos.flush();
            fos.close();
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
