/*
 * Shows a loading layout on each home-screen widget and keeps widget life-cycle flags in a private
 * preferences file. onUpdate finds every instance of this provider and stops if there are none.
 * Otherwise it stores isFirstTime as true and isClosing as false, then pushes the initial layout
 * to each instance. On API 26 and above, onEnabled opens DialogPopupActivity two seconds later if
 * the app may not draw overlays. onDisabled stops any held service intent and stores isClosing as
 * true. All boolean and integer accessors share the same preferences file.
 */
package com.pelnotix.adx.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.pelnotix.universal_adx.R;

/**
 * Implementation of App Widget functionality.
 */
public class ADXAppWidget extends AppWidgetProvider {
    private int[] sizeArr;
    private int updatedTimes = 0;
    public boolean isWebViewAdded;
    private WindowManager winManager;
    private Intent iService;

    /**
     * Replaces the entire content of one widget instance with the initial loader layout.
     * updateAppWidgetLay calls it once per id.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        // Construct the RemoteViews object for Initial Loader layout
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.initial_layout);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Asks the manager for every id bound to this provider instead of trusting the
        // appWidgetIds argument, so all instances are refreshed even when the broadcast names only
        // some of them.
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ADXAppWidget.class));
        if (widgetIds.length < 1) {
            return;
        }
        Log.d("onUpdate", "Check Web Widget");
        // Both flags are written with commit before the layout update, so they are on disk by the
        // time the widgets redraw.
        setBooleanVar(true,context,"isFirstTime");
        setBooleanVar(false,context,"isClosing");
        updateAppWidgetLay(context,widgetIds);
    }

    private void updateAppWidgetLay(Context context, int[] widgetIds){
        for (int widgetId : widgetIds) {
            updateAppWidget(context, AppWidgetManager.getInstance(context), widgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // The overlay check runs only on API 26 and above; on older versions this callback does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("inside onEnabled","Check Web Widget");
            // If overlays are already allowed nothing happens; otherwise the permission dialog is
            // scheduled.
            if (Settings.canDrawOverlays(context)) {
            } else {
                // Handler() uses the calling thread's looper, which is the main thread for a
                // provider callback; the 2000 ms delay postpones the dialog.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // this code will be executed after 2 seconds
                        Log.i("tag", "This'll run 300 milliseconds later");
                            Intent intent = new Intent(context.getApplicationContext(), DialogPopupActivity.class);
                            // The context is not an Activity, so NEW_TASK is required; CLEAR_TOP
                            // closes activities above an existing dialog instance in that task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);

                    }
                }, 2000);
            }
        }
    }
    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        if (iService != null) {
            context.stopService(iService);
            iService = null;
        }
        setBooleanVar(true,context,"isClosing");
        Log.d("Dissabled widgettsss", "Check Web Widget");
    }

    /**
     * Multiplies dp by the display density factor and rounds, e.g. 10 dp at density 2.75 is 27.5,
     * which rounds to 28 px.
     */
    public static int dpToPx(int dp, Context context){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * displayMetrics.density);
    }
    public boolean getBooleanVar(Context mContext, String key) {
        SharedPreferences prefs = mContext.getSharedPreferences("preferencename", Context.MODE_PRIVATE);
        // A missing key reads as true, so a flag that was never written counts as set.
        return prefs.getBoolean(key, true);
    }

    public boolean setBooleanVar(Boolean val, Context mContext, String key) {
        Log.d("storing","Check Web Widget siz: "+val);
        SharedPreferences prefs = mContext.getSharedPreferences("preferencename", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, val);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    public int getIntegerVar(Context mContext, String key) {
        SharedPreferences prefs = mContext.getSharedPreferences("preferencename", Context.MODE_PRIVATE);
        // A missing key reads as 0.
        return prefs.getInt(key, 0);
    }

    public boolean setIntegerVar(int val,Context mContext, String key) {
        Log.d("storing","Check Web Widget siz: "+val);
        SharedPreferences prefs = mContext.getSharedPreferences("preferencename", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, val);
        return editor.commit();
    }
}
