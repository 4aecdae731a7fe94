/*
 * Fetches a model's .obj and .png pair over HTTPS into the app's private files directory, then
 * tells a Handler once both are on disk with message 256 carrying the name. prepare uses file
 * presence, the requested set and recorded content lengths to decide whether to notify at once,
 * wait on a download in flight, or queue the missing files on the pool. Worker threads write
 * contentLengths and shrink requested, so they take the instance lock that prepare and postUpdate
 * hold. postUpdate throttles notifications per name.
 */
package com.evrinex.homestyler.ar;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evrinex.homestyler.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public final class AssetDownloader {
    private static AssetDownloader instance = null;
    /**
     * Core size is six threads per processor, capped at 50: 4 processors give 24 and 10 give 50.
     * The SynchronousQueue holds no tasks, so each task needs a free or new thread, and with all
     * 50 busy the default policy throws RejectedExecutionException from execute.
     */
    private Executor executor = new ThreadPoolExecutor(Math.min(Runtime.getRuntime().availableProcessors() * 6, 50), 50, 60, TimeUnit.SECONDS,new SynchronousQueue<Runnable>());
    private Context context;
    private HashSet<String> requested = new HashSet<>();
    private static Handler handler;
    private String baseUrl = "https://files-primary.example/i/";
    private final String modelDir = "/model";
    private final String objExt = ".obj";
    private final String pngExt = ".png";
    private final String normSuffix = "-norm";
    /**
     * Content-Length per file name, stored before the body is written so prepare can tell a
     * partial file from a finished one.
     */
    private HashMap<String,Integer> contentLengths = new HashMap<>();
    /**
     * Time in milliseconds of the last update posted per name, read by postUpdate to drop repeats.
     */
    private HashMap<String,Long> lastSendTimes = new HashMap<>();

    private AssetDownloader(Context context) {
        this.context = context;
        baseUrl ="https://files-secondary.example/i/";
    }

    /**
     * Only the context from the first call is kept, and later callers get that same instance
     * whatever context they pass.
     */
    public static AssetDownloader getInstance(Context context) {
        if (instance == null) {
            synchronized (AssetDownloader.class) {
                if (instance == null) {
                    instance = new AssetDownloader(context);
                }
            }
        }

        return instance;
    }

    private boolean fileExists(String name) {
        String pathAndSep = context.getFilesDir().getPath() + "//";
        File file = new File(pathAndSep + name);
        if (file.exists()) {
            Logger.debug("sss", "file= " + file.getAbsolutePath());
            return true;
        }
        return false;
    }

    private long fileLength(String name) {
        String pathAndSep = context.getFilesDir().getPath() + "//";
        File file = new File(pathAndSep + name);
        if (file.exists()) {
            return file.length();
        }
        return 0L;
    }

    public synchronized void prepare(final String name, final String objUri, final String pngUri, Handler handler) {
        setHandler(handler);
        final String objFile = name + objExt;
        final String pngFile = name + pngExt;
        boolean objExists = fileExists(objFile);
        boolean pngExists = fileExists(pngFile);
        // For a name already in progress no new download starts, and the update is posted only
        // when both files exist and each is at least its recorded length. getContentLength gives
        // -1 when the length is unknown, so such a file passes as soon as it exists. With 40000
        // recorded and 12000 bytes on disk the check fails and nothing is posted.
        if (requested.contains(name)) {
            Integer objLength = contentLengths.get(objFile);
            Integer pngLength = contentLengths.get(pngFile);
            boolean lengthMatches = objExists && pngExists && objLength != null &&
                    fileLength(objFile) >= objLength &&
                    pngLength != null &&
                    fileLength(pngFile) >= pngLength;
            if (lengthMatches) {
                postUpdate(name, 0);
            }
            return;
        } else if (objExists && pngExists) {
            postUpdate(name, 0);
            return;
        } else {
            requested.add(name);
        }
        Logger.debug("ht", "objUri= " +objUri+ "  pngUri= " + pngUri);
        if (!objExists && pngExists) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean objSucc = downloadFile(name, objUri, objFile);
                    if (objSucc) {
                        postUpdate(name, 0);
                    }
                }
            });
        } else if (!pngExists && objExists) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean pngSucc ;
                    pngSucc= downloadFile(name, pngUri, pngFile);
                    if (pngSucc) {
                        postUpdate(name, 0);
                    }
                }
            });
        } else {
            // Both files are fetched one after the other on the same thread, and the update is
            // sent only if both succeed.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                boolean objSucc = downloadFile(name, objUri, objFile);
                boolean pngSucc = downloadFile(name, pngUri, pngFile);
                if (objSucc && pngSucc) {
                    postUpdate(name, 0);
                }
                }
            });
        }
    }
    /**
     * The handler is held in a static field, so the latest one set receives updates for every
     * name, including downloads already running.
     */
    public void setHandler(Handler handler){
      this.handler=handler;
  }
    /**
     * At most one update per name is sent every 800 ms: posts at 0 and 500 ms send only the first,
     * and one at 900 ms goes out. Nothing is sent or recorded while no handler is set.
     */
    private synchronized void postUpdate(String fileName, long delay) {
        if (handler != null
                && (!lastSendTimes.containsKey(fileName) || System.currentTimeMillis() - lastSendTimes.get(fileName) > 800)) {
            lastSendTimes.put(fileName, System.currentTimeMillis());
            Message msg = Message.obtain();
            msg.what = 256;
            msg.obj = fileName;
            handler.sendMessageDelayed(msg,delay);
        }
    }

    /**
     * Makes up to two attempts, and a failed attempt deletes any partial file so fileExists will
     * not count it. Returns true once an attempt has copied the whole stream.
     */
    private boolean downloadFile(String name, String urlStr, String fileName) {
        HttpsURLConnection connection = null;
        boolean isSuccess = false;
        Logger.debug("sss", "down start: " + fileName);
        int counter = 0;
        do {
            try {
                URL url = new URL(urlStr);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                int fileLength = connection.getContentLength();
                // Takes the instance lock because prepare reads this map under the same lock on
                // another thread.
                synchronized (this) {
                    contentLengths.put(fileName, Integer.valueOf(fileLength));
                }
                FileOutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                byte data[] = new byte[2048];
                int len = 0;
                while((len = input.read(data)) != -1) {
                    output.write(data, 0, len);
                }
                output.flush();
                output.close();
                input.close();
                Logger.debug("sss", "down succ: " + fileName + " size= "
                        + fileLength);
                isSuccess = true;
            } catch (Exception e){
                e.printStackTrace();
                context.deleteFile(fileName);
                // After the last of the two attempts fails, the name leaves requested, so a later
                // prepare tries again.
                synchronized (this) {
                    if (requested.contains(name) && counter == 1) {
                        requested.remove(name);
                    }
                }
                counter++;
                Logger.debug("sss", "down fail: counter= " + counter + " cause= " + e.getMessage());
            }
            finally {
                if (connection != null){
                    connection.disconnect();
                }
            }

        } while (counter < 2 && !isSuccess);
        return isSuccess;
    }

}
