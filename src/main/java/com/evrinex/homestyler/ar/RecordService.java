/*
 * Bound service that records the screen and microphone to a file. A client gets the instance
 * through RecordBinder, supplies a MediaProjection and optionally size, density and a listener,
 * then calls startRecording and stopRecording. startRecording configures the MediaRecorder,
 * mirrors the screen into the recorder's input surface through a virtual display, and starts it.
 * stopRecording stops and resets the recorder and releases the display and the projection, so each
 * recording needs a fresh projection.
 */
package com.evrinex.homestyler.ar;

import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class RecordService extends Service {

    private MediaProjection projection;
    private MediaRecorder recorder;
    private VirtualDisplay virtualDisplay;

    private String outputPath;

    /**
     * Stays 0 unless setVideoConfig is called; it is passed as the virtual display's density.
     */
    private int densityDpi;
    private boolean recording;

    private RecordListener listener;

    private int width = 720;
    private int height = 1080;

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread thread = new HandlerThread("service_thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        recording = false;

        recorder = new MediaRecorder();

    }

    @Override
    public void onDestroy() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        super.onDestroy();
    }

    public void setRecordListener(RecordListener listener) {
        this.listener = listener;
    }

    public void setMediaProjection(MediaProjection projection) {
        this.projection = projection;
    }

    public boolean isRecording() {
        return this.recording;
    }

    public void setVideoConfig(int w, int h, int dpi) {
        width = w;
        height = h;
        densityDpi = dpi;
    }

    public boolean startRecording() {

        if (projection == null || recording)
            return false;

        recording = true;

        prepareRecorder();
        // prepareRecorder signals any setup failure, either no usable storage or a failed prepare,
        // by leaving outputPath null.
        if (outputPath == null) {
            recording = false;
            return false;
        }

        // The display is created only after prepare, since MediaRecorder hands out its input
        // surface only once it is prepared with a surface video source.
        createVirtualDisplay();

        if (listener != null)
            listener.onRecordingStarted();

        try {
            recorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean stopRecording() {
        if (!recording)
            return false;

        recording = false;

        recorder.setOnErrorListener(null);
        recorder.setOnInfoListener(null);
        recorder.setPreviewDisplay(null);
        // An IllegalStateException from stop returns false and other exceptions return true. In
        // every case the finally block resets the recorder, releases the display and drops the
        // projection before the listener hears that recording stopped.
        try {
            recorder.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            recorder.reset();
            virtualDisplay.release();
            projection.stop();
            projection = null;

            if (listener != null)
                listener.onRecordingStopped();
        }

        return true;
    }

    private void createVirtualDisplay() {
        virtualDisplay = projection.createVirtualDisplay("MainScreen", width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
    }

    private void prepareRecorder() {
        // MediaRecorder needs this order: sources, output format, then file, size and encoders,
        // then prepare. The reset first returns it to idle from any earlier run.
        recorder.reset();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        String dir = getOutputDirectory();
        if (dir == null) {
            outputPath = null;
            return;
        }
        outputPath = dir + createOutputFileName();
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(width, height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoFrameRate(30);
        // 5 × 1024 × 1024 is 5,242,880 bits per second, at 30 frames per second.
        recorder.setVideoEncodingBitRate(5 * 1024 * 1024);

        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            outputPath = null;
        }
    }

    public String getOutputDirectory() {
        String dir = null;

        String state = Environment.getExternalStorageState();

        // Only mounted external storage is used. The folder is created when absent, and null is
        // returned if that fails.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Homestyler/";
            File file = new File(dir);
            if (!file.exists() && !file.mkdirs())
                dir = null;
        }

        return dir;
    }

    public String getOutputPath() {
        return outputPath;
    }

    private String createOutputFileName() {
        // Builds a 14-digit year-to-second stamp from the current local time and adds .mp4.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        return formatter.format(System.currentTimeMillis()) + ".mp4";
    }

    public class RecordBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }

    public interface RecordListener {
        void onRecordingStarted();

        void onRecordingStopped();
    }
}
