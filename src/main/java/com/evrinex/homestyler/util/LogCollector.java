/*
 * Keeps a rolling on-disk copy of the device log and packages it for export. A background thread
 * started by init kills orphaned logcat processes found through ps. It then streams "logcat -v
 * threadtime" into a ring of four files in the internal cache, moving to the next slot once the
 * current one passes 8 MiB, and slots idle for 24 hours are dropped. Ring indices and each slot's
 * size and last-write time are saved to SharedPreferences so a restart resumes the ring.
 * collectLogs, called after init, raises the running flag so the stream thread stops appending,
 * concatenates the live slots oldest first into one file on external cache storage, writes device
 * details, and zips them at the path getZipPath returns, adding ANR traces and a crash-time logcat
 * dump when present.
 */
package com.evrinex.homestyler.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Its run() is the streaming loop; the single shared instance means ring fields are touched both
 * by the streaming thread and by whichever thread calls collectLogs.
 */
public final class LogCollector implements  Runnable {

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static LogCollector instance;

    /**
     * Application context set by init; every method that touches storage or preferences needs init
     * to have run first.
     */
    private Context context;

    /**
     * Set only when collectLogs runs in the crash handler process; whenever it is non-null,
     * zipLogs adds and then deletes that file.
     */
    private String lastLogPath;

    /**
     * Internal cache directory holding the ring files homestylerlog0.txt to homestylerlog3.txt.
     */
    private String cacheDir;

    /**
     * External-cache file that concatRotatingLogs overwrites with the merged ring contents.
     */
    private String logFilePath;

    /**
     * Zip written by the latest collectLogs; keeps its previous value, null before any success,
     * when external storage is unavailable.
     */
    private String zipPath;

    private String deviceInfoPath;

    /**
     * Helper that loadSettings reads the saved ring state from.
     */
    private LogCollectorSettings settings;

    /**
     * Append stream to the slot at endIndex; opened lazily by appendLog and closed and nulled on
     * rotation and when streaming ends, so the next write reopens the right file.
     */
    private FileOutputStream logStream = null;

    /**
     * Last write time in milliseconds per slot, indexed by slot number; a slot 24 hours or more
     * past this value counts as expired.
     */
    private long[] lastLogTimes = new long[4];

    /**
     * Bytes written to each slot since it was last reset; appendLog rotates once the current slot
     * exceeds 8388608 bytes (8 MiB).
     */
    private int[] curSizes = new int[4];

    /**
     * Oldest live slot, kept in 0 to 3.
     */
    private int startIndex = 0;

    /**
     * Slot being written; when it is below startIndex the live range wraps past slot 3, e.g. start
     * 3 and end 1 cover slots 3, 0, 1.
     */
    private int endIndex = 0;

    /**
     * True while collectLogs builds the export; streamLogcat drops data read during that time, so
     * the ring files do not change while being copied.
     */
    private volatile boolean running = false;

    private SharedPreferences preferences;

    /**
     * The long-running logcat child started by streamLogcat.
     */
    private Process logcatProcess;

    private LogCollector() {
    }

    /**
     * Polled by the streaming thread for every chunk; collectLogs sets it true at its start and
     * false at its end.
     */
    public synchronized boolean isRunning() {
        return  running;
    }

    public synchronized void setRunning(boolean running) {
         this.running = running;
    }

    /**
     * Concurrent first calls get the same object because creation happens under the class lock;
     * the instance still needs init before use.
     */
    public static LogCollector getInstance() {
        synchronized (LogCollector.class) {
            if (instance == null) {
                instance = new LogCollector();
            }
            return instance;
        }
    }


    /**
     * One parsed ps row, keeping only the user, pid, parent pid and name columns.
     */
    class ProcessInfo {
        public String user;
        public String pid;
        public String ppid;
        public String name;

        @Override
        public String toString() {
            return "user=" + user + " pid=" + pid + " ppid=" + ppid + " name=" + name;
        }
    }

    /**
     * Kills every process named logcat, compared without case, whose parent pid is "1", the pid
     * orphaned processes are reparented to; e.g. a row with pid 1234, ppid 1 and name logcat is
     * killed, one with ppid 812 is left. pid must parse as an integer or parseInt throws.
     */
    private void killLogcatProcesses(List<ProcessInfo> procs)
    {
        for (ProcessInfo p : procs) {
            if (p.name.toLowerCase(Locale.US).equals("logcat") && p.ppid.equals("1")) {
                android.os.Process.killProcess(Integer.parseInt(p.pid));
            }
        }
    }

    // Drains a process stream on its own thread, optionally collecting the lines
    class StreamDrainer extends Thread {
        /**
         * With the one-argument constructor lines stays null, so the stream is read and discarded,
         * which keeps the child's pipe from filling.
         */
        InputStream ins;
        List<String> lines;

        StreamDrainer(InputStream ins) {
            this.ins = ins;
        }

        StreamDrainer(InputStream ins, List<String> lines) {
            this.ins = ins;
            this.lines = lines;
        }

        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(ins);
                BufferedReader br = new BufferedReader(isr);
                String line;
                // Reads until the child closes the stream; an IOException stops draining and is
                // only printed.
                while ((line = br.readLine()) != null) {
                    if (lines != null) {
                        lines.add(line);
                    }
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs ps and returns its raw output lines, header included. stdout and stderr are drained on
     * their own threads while waitFor blocks, so the child cannot stall on a full pipe. Failures
     * are logged, never thrown, and the list is returned either way.
     */
    private List<String> listProcesses() {
        List<String> resultProcessList = new ArrayList<String>();
        Process process = null;

        try {
            process = Runtime.getRuntime().exec("ps");

            StreamDrainer errorGobbler = new StreamDrainer(process.getErrorStream());
            StreamDrainer outputGobbler = new StreamDrainer(process.getInputStream(), resultProcessList);
            errorGobbler.start();
            outputGobbler.start();

            // A non-zero exit code is only logged; the collected output is still returned.
            if (process.waitFor() != 0) {
                Log.e("_LogCollector_", "getAllProcess proc.waitFor() != 0");
            }
        }
        catch (Exception ex) {
            Log.e("_LogCollector_", "getAllProcess failed", ex);
        }
        finally {
            try {
                // When exec itself threw, process is still null and the resulting
                // NullPointerException lands in this catch.
                process.destroy();
            } catch (Exception ex) {
                Log.e("_LogCollector_", "getAllProcess failed", ex);
            }
        }

        return resultProcessList;
    }

    /**
     * Index 0 is skipped as the header; each other line is split on single spaces and empty tokens
     * are dropped, so runs of spaces act as one separator. Only rows with exactly nine columns are
     * kept, with user, pid and ppid at 0 to 2 and name at 8; e.g. a row whose name contains a
     * space yields ten columns and is dropped.
     */
    private List<ProcessInfo> parseProcessList(List<String> psOutput) {
        List<ProcessInfo> result = new ArrayList<ProcessInfo>();

        for (int i = 1; i < psOutput.size(); i++) {
            String line = psOutput.get(i);
            String[] data = line.split(" ");
            List<String> columns = new ArrayList<String>();

            for (String column : data) {
                if (!"".equals(column)) {
                    columns.add(column);
                }
            }

            if (columns.size() == 9) {
                ProcessInfo processInfo = new ProcessInfo();
                processInfo.user  = columns.get(0);
                processInfo.pid   = columns.get(1);
                processInfo.ppid  = columns.get(2);
                processInfo.name  = columns.get(8);
                result.add(processInfo);
            }
        }

        return result;
    }

    /**
     * Must run before collectLogs. loadSettings has to precede expireOldLogs, which walks the
     * loaded indices, and expiry finishes before the streaming thread starts, so that thread never
     * writes into a slot being deleted.
     */
    public void init(Context context) {
        // The cache path comes from the context passed in, before it is swapped for the
        // application context.
        this.cacheDir = context.getCacheDir().getAbsolutePath();
        this.context = context.getApplicationContext();
        settings = new LogCollectorSettings();
        settings.init(this.context);
        preferences = this.context.getSharedPreferences("log_collector_settings", Context.MODE_PRIVATE);

        loadSettings();
        expireOldLogs();

        // The streaming thread and the delayed cache check start only when AppUtils2 reports this
        // is not the crash handler process; there init only loads and expires ring state.
        if (!AppUtils2.isCrashHandlerProcess(context)) {
            new Thread(this).start();
            scheduleCacheCheck();
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so init must be called on a thread that
     * has one. After 30000 ms it calls getExternalCacheDir and discards the result.
     */
    private void scheduleCacheCheck() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                context.getExternalCacheDir();
            }
        }, 30000);
    }

    /**
     * Runs synchronously; read the result with getZipPath afterwards. Nothing is written unless
     * external storage is mounted and getExternalCacheDir is non-null. running stays true
     * throughout, so streamLogcat stops appending while the ring is copied.
     */
    public void collectLogs(String versionName) {

        setRunning(true);

        try {



            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                if (context.getExternalCacheDir() != null) {
                    String sdcardPath = context.getExternalCacheDir().getAbsolutePath();
                    File homestylerFile = new File(sdcardPath, "homestyler");
                    if (!homestylerFile.exists()) {
                        homestylerFile.mkdirs();
                    }
                    logFilePath = sdcardPath + File.separator + "homestyler" + File.separator + "homestylerAppLog.txt";
                    // Hours and minutes get a literal h and m, e.g. 14:05 becomes 14h05m, so the
                    // file name holds no colon.
                    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH'h'mm'm'", Locale.US);
                    String date = format.format(new Date()).toString();
                    String zipName = "Homestyler-Android-" + date + "-Log.zip";
                    zipPath = sdcardPath + File.separator + "homestyler" + File.separator + zipName;

                    deviceInfoPath = sdcardPath + File.separator + "homestyler" + File.separator + "deviceInfo.txt";


                    // Deletes zips from earlier calls by their name pattern before the new one is
                    // written.
                    if (homestylerFile.exists()) {
                        File[] files = homestylerFile.listFiles();
                        if (files != null) {
                            for (int i = 0; i < files.length; i++) {
                                if (files[i].getName().startsWith("Homestyler-Android-") && files[i].getName().endsWith("-Log.zip")) {
                                    files[i].delete();
                                }
                            }
                        }
                    }

                    File logFile;
                    logFile = new File(logFilePath);
                    // Guarantees the path exists; concatRotatingLogs then truncates and rewrites
                    // it.
                    if (!logFile.exists()) {
                        logFile.createNewFile();
                    }

                    // Must run before zipLogs, which reads this file.
                    concatRotatingLogs(logFilePath);

                    //Write deviceInfo log to file
                    File deviceInfoFile = new File(deviceInfoPath);
                    if (!deviceInfoFile.exists()) {
                        deviceInfoFile.createNewFile();
                    }

                    // A PrintWriter on a File truncates any earlier device info.
                    PrintWriter pw = new PrintWriter(deviceInfoFile);

                    try {

                        String log;

                        log = "HOMESTYLER Version: " + versionName;

                        log += "\n Device-info:" ;
                        log +=  "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
                        log +=  "\n Android: " + Build.VERSION.RELEASE;
                        log +=  "\n OS API Level: " + Build.VERSION.SDK_INT;
                        log +=  "\n Device: " + Build.DEVICE;
                        log +=  "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
                        log +=  "\n Manufacture: " + Build.MANUFACTURER;
                        log +=  "\n Display: " + Build.DISPLAY;
                        log +=  "\n Brand: " + Build.BRAND;

                        pw.write(log);

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            pw.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // try to capture logs if crash
                    if (AppUtils2.isCrashHandlerProcess(context)) {
                        lastLogPath = sdcardPath + File.separator + "homestyler" + File.separator + "lastlog.txt";
                        captureLastLog();
                    }

                    // logFilePath was assigned above, so this check passes whenever this branch is
                    // reached.
                    if (!TextUtils.isEmpty(logFilePath)) {
                        zipLogs(logFilePath, deviceInfoPath, zipPath);

                    }
                }
            }
        } catch (IOException e) {
            // Only IOException from creating files or opening the PrintWriter is caught here; it
            // skips every later step, including the zip.
            e.printStackTrace();
        }

        setRunning(false);
    }

    /**
     * Overwrites logFilePath with the live slots in age order. A wrapped range is unrolled by
     * adding 4 to the end and reading slot i % 4; e.g. start 2, end 0 gives i = 2, 3, 4, i.e.
     * slots 2, 3, 0, and equal start and end read one slot. Slots last written 24 hours or more
     * ago are skipped, and a slot whose file cannot be opened or read is logged and skipped
     * without stopping the rest.
     */
    private void concatRotatingLogs(String logFilePath) {

        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            fos = new FileOutputStream(logFilePath);
            if (fos != null) {

                int begin, end;

                byte[] buf = new byte[32768];

                if (startIndex <= endIndex) {
                    begin = startIndex;
                    end = endIndex;
                } else {
                    begin = startIndex;
                    end = endIndex + 4;
                }

                long curTime = System.currentTimeMillis();

                for (int i = begin; i <= end; i++) {
                    // 24*60*60*1000 is 86400000 ms, one day, which fits in an int.
                    if (curTime - lastLogTimes[i % 4] >= 24*60*60*1000)
                        continue; //skip overdue log file

                    try {
                        fis = new FileInputStream(cacheDir + File.separator + String.format("homestylerlog%d.txt", i % 4));
                        if (fis != null) {
                            int length;
                            while ((length = fis.read(buf)) != -1) {
                                fos.write(buf, 0, length);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fis != null) {
                                fis.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes up to four entries: the merged log, the device info, /data/anr/traces.txt when it
     * exists, and lastlog.txt when lastLogPath is set and that file exists. Each entry closes in
     * its own finally, so a read failure inside one entry is logged and the next entry is still
     * written.
     */
    private void zipLogs(String logFilePath, String deviceInfoFile, String zipFilePath) {
        FileOutputStream fos = null;
        ZipOutputStream zipOut = null;
        FileInputStream fis = null;

        try {
            fos = new FileOutputStream(zipFilePath);
            if (fos != null) {
                zipOut = new ZipOutputStream(fos);
                if (zipOut != null) {
                    // One 32 KB buffer is reused for every entry.
                    byte[] buf = new byte[32768];

                    try {
                        zipOut.putNextEntry(new ZipEntry("homestylerAppLog.txt"));
                        fis = new FileInputStream(logFilePath);
                        if (fis != null) {
                            int length;
                            while ((length = fis.read(buf)) != -1) {
                                zipOut.write(buf, 0, length);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        zipOut.closeEntry();
                        if (fis != null) {
                            fis.close();
                        }
                    }

                    try {
                        zipOut.putNextEntry(new ZipEntry("deviceInfo.txt"));
                        fis = new FileInputStream(deviceInfoFile);
                        if (fis != null) {
                            int length;
                            while ((length = fis.read(buf)) != -1) {
                                zipOut.write(buf, 0, length);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        zipOut.closeEntry();
                        if (fis != null) {
                            fis.close();
                        }
                    }

                    // Absolute path /data/anr/traces.txt, stored in the zip under its bare file
                    // name.
                    File f = new File(File.separator + "data" + File.separator + "anr" + File.separator + "traces.txt");
                    if (f.exists()) {
                        try
                        {
                            ZipEntry ze = new ZipEntry(f.getName());
                            zipOut.putNextEntry(ze);
                            fis = new FileInputStream(f);
                            if (fis != null) {
                                int length;
                                while ((length = fis.read(buf)) != -1) {
                                    zipOut.write(buf, 0, length);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            zipOut.closeEntry();
                            if (fis != null) {
                                fis.close();
                            }
                        }
                    }

                    // The file is deleted in the finally after copying, so a later call that does
                    // not recreate it skips this entry.
                    if (lastLogPath != null) {
                        File file = new File(lastLogPath);
                        if (file.exists()) {
                            try {
                                zipOut.putNextEntry(new ZipEntry("lastlog.txt"));
                                fis = new FileInputStream(file);
                                if (fis != null) {
                                    int length;
                                    while ((length = fis.read(buf)) != -1) {
                                        zipOut.write(buf, 0, length);
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                zipOut.closeEntry();
                                if (fis != null) {
                                    fis.close();
                                }
                                file.delete();
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing zipOut finishes the archive by writing its central directory.
            try {
                if (zipOut != null) {
                    zipOut.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Set by the latest collectLogs run that reached external storage; null before that.
     */
    public String getZipPath(){
        return zipPath;
    }


    /**
     * Restores start and end, each defaulting to 0, plus per-slot times and sizes through the
     * settings helper; must run before expireOldLogs. A slot whose time reads back as 0 is treated
     * as expired there.
     */
    private void loadSettings() {
        startIndex = settings.getInt("mStartFileIndex", 0);
        endIndex = settings.getInt("mEndFileIndex", 0);
        lastLogTimes = settings.getLongArray("lastLogTime", 0, 4);
        curSizes = settings.getIntArray("mCurSizeArr", 0, 4);
    }

    /**
     * Body of the thread started by init: clears orphaned logcat processes, then blocks in
     * streamLogcat for as long as logcat keeps producing output.
     */
    @Override
    public void run() {
        List<LogCollector.ProcessInfo> procs = parseProcessList(listProcesses());
        killLogcatProcesses(procs);
        streamLogcat();
    }

    /**
     * Drops slots from the head while they are 24 hours or more past their last write, stopping at
     * the first fresh one. Each dropped slot has its file deleted, size reset to 0 and time set to
     * now. The head advances past every dropped slot except the last in range, so it never passes
     * endIndex; e.g. start 1, end 3 with slots 1 and 2 expired leaves start 3. endIndex is never
     * changed.
     */
    private void expireOldLogs() {
        int begin, end;

        long curTime = System.currentTimeMillis();

        if (startIndex <= endIndex) {
            begin = startIndex;
            end = endIndex;
        } else {
            begin = startIndex;
            end = endIndex + 4;
        }

        // Staged in one editor and applied asynchronously once the loop ends.
        SharedPreferences.Editor editor = preferences.edit();

        for (int i = begin; i <= end; i++) {
            if (curTime - lastLogTimes[i % 4] >= 24*60*60*1000) {
                String filePath = cacheDir + File.separator + String.format("homestylerlog%d.txt", i % 4);
                File f = new File(filePath);
                if (f.exists()) {
                    f.delete();
                }
                curSizes[i % 4] = 0;
                lastLogTimes[i % 4] = curTime;
                // Per-slot keys are the name plus the slot digit, e.g. lastLogTime2 and
                // mCurSizeArr2.
                editor.putLong("lastLogTime" + i % 4, lastLogTimes[i % 4]);
                editor.putInt("mCurSizeArr" + i % 4, curSizes[i % 4]);
                if (i != end) {
                    startIndex = (startIndex + 1) % 4; //move head
                }
            } else {
                break;
            }
        }
        editor.putInt("mStartFileIndex", startIndex);
        editor.apply();
    }

    /**
     * end is passed to write as a length; callers pass start 0 and the byte count read. Rotation
     * is checked before writing, so a slot can exceed 8388608 bytes by up to one chunk.
     */
    private void appendLog(byte[] buf, int start, int end) {

        boolean rotate = false;
        if (curSizes[endIndex % 4] > 8388608) {
            rotate = true;
        }

        if (rotate) {
            // Advances modulo 4 and pushes the head forward when the ring would overlap. With end
            // above start this happens only when the next slot is the head, e.g. start 0, end 3
            // gives end 0, start 1. With end below start it always happens, e.g. start 2, end 1
            // gives end 2, start 3. With equal indices the head stays: start 0, end 0 gives end 1.
            int nextEndIndex = (endIndex + 1) % 4;
            if (endIndex > startIndex) {
                if (nextEndIndex == startIndex) {
                    startIndex = (startIndex + 1) % 4; //move head
                }
            } else if (endIndex < startIndex) {
                startIndex = (startIndex + 1) % 4; //move head
            }
            endIndex = nextEndIndex;
            // The new slot starts empty with a fresh time, and the ring state is saved before its
            // file is replaced.
            curSizes[endIndex % 4] = 0;
            lastLogTimes[endIndex % 4] = System.currentTimeMillis();
            //save settings first
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("mStartFileIndex", startIndex);
            editor.putInt("mEndFileIndex", endIndex);
            editor.putLong("lastLogTime" + endIndex % 4, lastLogTimes[endIndex % 4]);
            editor.putInt("mCurSizeArr" + endIndex % 4, curSizes[endIndex % 4]);
            editor.apply();
        }

        // endIndex already lies in 0 to 3, so % 4 leaves it unchanged.
        String homestylerlog = cacheDir + File.separator + String.format("homestylerlog%d.txt", endIndex % 4);

        // Deletes the old contents of the reused slot and closes the stream to the previous slot,
        // so the write below reopens on this path in append mode.
        if (rotate) {
            File f = new File(homestylerlog);
            if (f.exists()) {
                f.delete();
            }
            if (logStream != null) {
                //close an reopen
                try {
                    logStream.close();
                    logStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            if (logStream == null) {
                logStream = new FileOutputStream(homestylerlog, true);
            }
            logStream.write(buf, start, end);
            // Only the in-memory size and time change here; streamLogcat saves them periodically.
            // A failed write is printed and not counted.
            curSizes[endIndex % 4] += end;
            lastLogTimes[endIndex % 4] = System.currentTimeMillis();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With -d, logcat dumps its current buffer and exits, so this read ends. The file is deleted
     * and recreated first, leaving it empty rather than missing when logcat prints nothing; if
     * creation fails the method returns without running logcat. The output stream opens on the
     * first chunk read.
     */
    private void captureLastLog() {
        String cmd = "logcat -v threadtime -d";
        Process process = null;
        InputStream inputStream = null;
        FileOutputStream fos = null;

        File file = new File(lastLogPath);
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        }catch (IOException e) {
            e.printStackTrace();
            return;
        }
        try {
            process = Runtime.getRuntime().exec(cmd);
            inputStream = new BufferedInputStream(process.getInputStream(), 32768);
            if (inputStream != null) {
                int bytesRead = 0;
                byte[] buf = new byte[32768];

                while ((bytesRead = inputStream.read(buf, 0, buf.length)) != -1) {
                    if (fos == null) {
                        fos = new FileOutputStream(file);
                    }
                    fos.write(buf, 0, bytesRead);
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Destroying the child after reading ends it if still alive; the streams are closed
            // separately below.
            if (process != null) {
                process.destroy();
            }
            try {
              if (inputStream != null) {
                inputStream.close();
              }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Streams "logcat -v threadtime" into the ring until the stream ends or throws. Ring state is
     * persisted every 32 KB read and once more on exit so a restart resumes at the right slot.
     */
    private void streamLogcat() {

        InputStream is = null;
        int bufCount = 0;

        try {
            // The child is kept in logcatProcess, and the loop below runs for as long as it
            // writes.
            logcatProcess = Runtime.getRuntime().exec("logcat -v threadtime");
            is = new BufferedInputStream(logcatProcess.getInputStream(), 32768);
            if (is != null) {
                int bytesRead = 0;
                byte[] buf = new byte[32768];

                bufCount = 0;

                // Leaves at end of stream or through an IOException; both reach the finally block.
                while (bytesRead != -1) {
                    bytesRead = is.read(buf, 0, buf.length);
                    if (bytesRead != -1) {
                        // Chunks read while collectLogs holds running are discarded, yet still
                        // count toward bufCount.
                        if (!isRunning())
                            appendLog(buf, 0, bytesRead);
                        //settings to file periodically
                        bufCount += bytesRead;
                        // E.g. reads of 4000 bytes save after the ninth read, at 36000, then count
                        // from 0 again. Only the end slot's time and size go out here; other slots
                        // were saved when rotation or expiry changed them.
                        if (bufCount >= 32768) { // 32K
                            bufCount = 0;
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("mStartFileIndex", startIndex);
                            editor.putInt("mEndFileIndex", endIndex);
                            editor.putLong("lastLogTime" + endIndex % 4, lastLogTimes[endIndex % 4]);
                            editor.putInt("mCurSizeArr" + endIndex % 4, curSizes[endIndex % 4]);
                            editor.apply();
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            //save settings
            if (bufCount > 0) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("mStartFileIndex", startIndex);
                editor.putInt("mEndFileIndex", endIndex);
                editor.putLong("lastLogTime" + endIndex % 4, lastLogTimes[endIndex % 4]);
                editor.putInt("mCurSizeArr" + endIndex % 4, curSizes[endIndex % 4]);
                editor.apply();
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Closing and nulling logStream makes a later appendLog reopen the current slot.
            if (logStream != null){
                try {
                    logStream.close();
                    logStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

}
