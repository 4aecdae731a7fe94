/*
 * Turns rendered GL frames and video files into Bitmaps and writes Bitmaps to storage.
 * captureGlFrame reads pixels from the current GL context. saveBitmap writes a PNG on its own
 * thread and reports back with message 512. extractVideoThumbnail tries a frame near one second in
 * before the platform thumbnail helper.
 */
package com.evrinex.homestyler.ar;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.opengl.GLException;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.evrinex.homestyler.HomeStylerApplication;
import com.evrinex.homestyler.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ImageCapture {

    /**
     * The first two arguments are the read origin and the last two the width and height, so both
     * arrays hold x*y ints. A GLException returns null instead of a bitmap.
     */
    public static Bitmap captureGlFrame(int h, int w, int x, int y, GL10 gl)
    {
        int b[]=new int[x*y];
        int bt[]=new int[x*y];
        IntBuffer ib=IntBuffer.wrap(b);
        ib.position(0);
        Bitmap bitmap = null;
        try{
            gl.glReadPixels(h, w, x, y, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

            // GL rows start at the bottom, so row i is written to row y-1-i to turn the image
            // upright.
            for(int i=0, k=0; i<y; i++, k++)
            {
                for(int j=0; j<x; j++)
                {
                    int pix=b[i*x+j];
                    // Swaps the lowest byte with the third byte and keeps the other two, so
                    // 0xFF0000FF becomes 0xFFFF0000, the packed order Bitmap.createBitmap reads.
                    int pb=(pix>>16)&0xff;
                    int pr=(pix<<16)&0x00ff0000;
                    int pix1=(pix&0xff00ff00) | pr | pb;
                    bt[(y-k-1)*x+j]=pix1;
                }
            }
        } catch(GLException e){
            return null;
        }

        // RGB_565 drops the alpha byte and keeps 16 bits per pixel.
        bitmap= Bitmap.createBitmap(bt, x, y, Bitmap.Config.RGB_565);

        return bitmap;
    }

    /**
     * The handler gets 512 after the write attempt, even when the write threw, and also when no
     * pictures directory is available. A null bitmap ends the thread without any message.
     */
    public static void saveBitmap(final Bitmap soureBitmap,final String fileName,final Handler handler){
        Thread saveThread = new Thread(new Runnable() {
            @Override
            public void run() {

                Bitmap finalBitmap;
                if(soureBitmap!=null)finalBitmap=soureBitmap;

                else return;
                //Save to PATH
                String filePath;
                // With external storage mounted the file goes into a Homestyler folder at its
                // root, created if missing. Otherwise it goes into the app-specific pictures
                // directory.
                if (Environment.MEDIA_MOUNTED.equals(Environment
                        .getExternalStorageState())) {
                    File file;
                    folderPath = Environment
                            .getExternalStorageDirectory().toString()
                            + File.separator
                            + "Homestyler/";

                    file = new File(folderPath);
                    if(!file.exists()){
                        boolean mkdirs=file.mkdirs();
                        Logger.debug("ht", "mkdirs="+mkdirs);

                    }
                    filePath = folderPath + fileName;
                } else {
                    File picturesDir = HomeStylerApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    if (picturesDir == null) {
                        handler.sendEmptyMessage(512);
                        return;
                    }
                    filePath = picturesDir.getAbsolutePath() + File.separator + fileName;

                }

                Logger.debug("ht", "filePath="+filePath);
                try {
                    FileOutputStream fos = new FileOutputStream(filePath);
                    finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.debug("ht", "writeBitmap " + e.toString());
                }
                Message msg = Message.obtain();
                msg.what = 512;
                handler.sendMessage(msg);
            }
        });

        saveThread.start();
    }
    /**
     * Set by saveBitmap on the mounted-storage branch and read back at once to build the file
     * path.
     */
    private static String folderPath;
    /**
     * Creates a video thumbnail for a video File.
     * @param filePath the path of video file
     * @param kind could be MINI_KIND or MICRO_KIND
     * @return Bitmap
     */
    public static Bitmap extractVideoThumbnail(String filePath, int kind) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(filePath);
            // The time is in microseconds, so this asks for a frame about one second in. If no
            // frame comes back, the thumbnail helper is used with the given kind.
            bitmap = retriever.getFrameAtTime(1000000);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                retriever.release();
            }
            catch (RuntimeException | IOException ex) {
                // Ignore failures while cleaning up.
            }
        }
        if (bitmap == null) {
            bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
        }
        return bitmap;
    }
}
