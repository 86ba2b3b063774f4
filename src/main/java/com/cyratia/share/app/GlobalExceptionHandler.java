/*
 * Handles an uncaught throwable by writing a plain-text crash report into the app's internal files
 * folder, opening CrashReportActivity with the app name, exception text, stack trace and file
 * paths as intent extras, and then ending the process. The constructor fixes the folder and a
 * default report name. The setters can rename the report and add up to two log file paths, and
 * they only affect the extras if called before the crash. A timestamp kept in shared preferences
 * across crashes suppresses the report screen when two crashes come within five seconds, though
 * the report file is still written.
 */
package com.cyratia.share.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyratia.share.activity.CrashReportActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler
/*********************************************************************************************************************/
{
    public final static String EXTRA_CRASH_APP_NAME = "CrashAppName";
    public final static String EXTRA_CRASH_EXCEPTION = "CrashException";
    public final static String EXTRA_CRASH_TEXT = "CrashText";
    public final static String EXTRA_CRASH_PATH = "CrashPath";
    public final static String EXTRA_LOG1_PATH = "Log1Path";
    public final static String EXTRA_LOG2_PATH = "Log2Path";

    Context context;
    String appName;
    Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Both log files stay null until their setters are called, and a null file adds no extra to
     * the crash intent.
     */
    File appFolder = null;
    File crashFile = null;
    File log1File = null;
    File log2File = null;

    /*****************************************************************************************************************/

    public GlobalExceptionHandler(Context context, String appName)
    {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.context = context;
        this.appName = appName;
        // Every file name given to the setters is resolved inside this internal files folder.
        appFolder = context.getFilesDir();
        crashFile = new File(appFolder,"crash_report.txt");
    }

    public void setAppName(String appName) { this.appName = appName; }

    public void setCrashFile(String crashFileName) { this.crashFile = new File(appFolder,crashFileName); }

    public void setLog1File(String log1FileName) { this.log1File = new File(appFolder,log1FileName); }

    public void setLog2File(String log2FileName) { this.log2File = new File(appFolder,log2FileName); }

    /*****************************************************************************************************************/

    private void write_report(Thread thread, Throwable throwable)  throws IOException
    {
        // FileWriter truncates an existing file, so each crash replaces the previous report rather
        // than appending to it.
        BufferedWriter bufferW = new BufferedWriter(new FileWriter(crashFile));
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace includes the cause chain; the loop further down writes the top-level
        // frames again, one per line.
        throwable.printStackTrace(pw);
        pw.close();
        String stacktrace = sw.toString();

        bufferW.write("Error: uncaught exception.");
        bufferW.newLine();
        bufferW.newLine();

        bufferW.write("[THREAD]");
        bufferW.newLine();
        bufferW.write(thread.getName());
        bufferW.newLine();
        bufferW.write("[EXCEPTION]");
        bufferW.newLine();
        bufferW.write(throwable.toString());
        bufferW.newLine();
        // getMessage can be null when the throwable was created without a message, and writing
        // null to the buffer would throw.
        if (throwable.getMessage()!=null)
        {
            bufferW.write(throwable.getMessage());
            bufferW.newLine();
        }

        bufferW.newLine();
        bufferW.write("[STACK TRACE]");
        bufferW.newLine();
        bufferW.write(stacktrace);
        bufferW.newLine();
        StackTraceElement [] steArray =  throwable.getStackTrace();
        for(int i = 0; i<steArray.length;i++)
        {
            bufferW.write(steArray[i].toString());
            bufferW.newLine();
        }

        bufferW.close();
    }

    /*****************************************************************************************************************/

    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
        // With the default cleared, an exception raised while this method runs is not routed back
        // into this handler.
        Thread.setDefaultUncaughtExceptionHandler(null);

        long now = System.currentTimeMillis();
        // The timestamp survives the process exit, so the next crash can compare against it; on
        // the first crash it reads 0, making diff the full current time and far above 5000.
        SharedPreferences prefs = context.getSharedPreferences("GlobalExceptionHandler",0);
        long last = prefs.getLong("TIMESTAMP", 0);
        long diff = now - last;
        SharedPreferences.Editor edit = prefs.edit();

        edit.putLong("TIMESTAMP", now);
        // commit writes synchronously, which matters because System.exit below would end the
        // process before an asynchronous apply finished.
        edit.commit();

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.close();
        String stacktrace = sw.toString();

        try
        {
          // A failed report write is only logged and does not stop the crash screen from
          // launching.
          write_report(thread,throwable);
        }
        catch (Exception e)
        {
            Log.e("GlobalExceptionHandler", e.toString());
        }

        /*****************************************************************************************************************/

        Intent intent = new Intent(context, CrashReportActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context is not necessarily an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra(EXTRA_CRASH_APP_NAME,appName);
        intent.putExtra(EXTRA_CRASH_EXCEPTION, throwable.toString());
        intent.putExtra(EXTRA_CRASH_TEXT, stacktrace);
        intent.putExtra(EXTRA_CRASH_PATH, crashFile.getPath());

        if (log1File!=null)
            intent.putExtra(EXTRA_LOG1_PATH, log1File.getPath());
        if (log2File!=null)
            intent.putExtra(EXTRA_LOG2_PATH, log2File.getPath());

        /********************************************************************************************************/

        // only launch the crash report if the previous crash was more than 5 seconds ago
        if (diff > 5000)
        {
            // Example: a crash 3000 ms after the previous one gives diff 3000, so the report is
            // written but no screen is opened.
            int requestCode = 0;
            // FLAG_ONE_SHOT lets this pending intent be sent only once; any failure to send is
            // ignored, and the process exits regardless.
            int flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode,intent,flag);
            try
            {
                pendingIntent.send();
            }
            catch (Exception e)
            { }
        }

        // Exit status 1 ends the process even when the report screen was sent, since the screen is
        // started by the system from the pending intent.
        System.exit(1);
    }
}
