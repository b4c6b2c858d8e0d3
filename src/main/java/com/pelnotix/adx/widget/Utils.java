/*
 * Provides static helpers for the widget code. Boolean and integer settings are read and written
 * by key in one private SharedPreferences file named appWidgetPreference. writeToSDFile is the
 * single logging path: it writes to logcat unless the static isCustomLogsEnabled switch is on, and
 * then it appends lines to a file on external storage. Because the switch is static, one failed
 * file write turns file logging off for every later caller in the process.
 */
package com.pelnotix.adx.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    // When enabled, log lines are appended to a file on external storage instead of logcat.
    private static boolean isCustomLogsEnabled= false;
    /**
     * Returns false for a key that was never stored, so an unset flag reads the same as one set to
     * false.
     */
    public static boolean getGlobalBooleanParameter(Context context, String strRequest)
    {
        SharedPreferences myPrefs = context.getSharedPreferences("appWidgetPreference", Context.MODE_PRIVATE);
        return myPrefs.getBoolean(strRequest, false);
    }

    /**
     * Returns 0 for an unset key, so a caller that uses the result as a size must allow for zero.
     */
    public static int getGlobalIntegerParameter(Context context, String strRequest)
    {
        SharedPreferences myPrefs = context.getSharedPreferences("appWidgetPreference", Context.MODE_PRIVATE);
        return myPrefs.getInt(strRequest, 0);
    }

    /**
     * commit() writes synchronously before returning, so a read made right after sees the new
     * value. Its success result is ignored.
     */
    public static void setGlobalBooleanParameter(Context context, String strRequest,boolean value)
    {
        SharedPreferences myPrefs = context.getSharedPreferences("appWidgetPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putBoolean(strRequest,value);
        editor.commit();
    }

    public static void setGlobalIntegerParameter(Context context, String strRequest,int value)
    {
        SharedPreferences myPrefs = context.getSharedPreferences("appWidgetPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putInt(strRequest,value);
        editor.commit();
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static void checkExternalMedia() {

        // Does nothing while file logging is off. The two flags only feed the debug line below.
        if (isCustomLogsEnabled) {
            boolean mExternalStorageAvailable = false;
            boolean mExternalStorageWriteable = false;
            String state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // Can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // Can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // Can't read or write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }

            Log.d("checkExternalMedia", "Check Web Widget External Media: " + "readable=: " + mExternalStorageAvailable + "writable: " + mExternalStorageWriteable);
        }
    }

    public static void writeToSDFile(String methodName,String data) {

        if (isCustomLogsEnabled) {
            // Find the root of the external storage.
            File root = Environment.getExternalStorageDirectory();

            File dir = new File(root.getAbsolutePath() + "/Quote-Board-Logs");
            // A folder that could not be made shows up as a FileNotFoundException when the file is
            // opened below.
            dir.mkdirs();
            File file = new File(dir, "logger.txt");

            try {
                // Lines carry only the time of day, e.g. "14:03:07 takeImage : Check Web Widget".
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                String currentDateandTime = sdf.format(new Date());
                // Append mode keeps earlier lines. A writer is opened and closed on every call.
                BufferedWriter bW = new BufferedWriter(new FileWriter(file, true));
                bW.write(currentDateandTime + " " + methodName + " : " + data);
                bW.newLine();
                bW.flush();
                bW.close();
            } catch (FileNotFoundException e) {
                // Clearing the static switch sends every later call to the logcat branch instead
                // of retrying the file.
                isCustomLogsEnabled = false;
                Log.d("Error", "Check Web Widget ******* File not found. Did you" + " add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
                Log.d("FileNotFoundException", "Check Web Widget omne : " + e.toString());
            }
            catch (IOException e) {
                isCustomLogsEnabled = false;
                Log.d("IOException", "Check Web Widget omne : " + e.toString());
            }
        }else{
            // With file logging off, methodName is the logcat tag and data is the message.
            Log.d(methodName, data);
        }
    }
}
