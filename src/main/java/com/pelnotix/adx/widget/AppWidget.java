/*
 * Drives widgets whose content is rendered by WebShotService. It binds to that service once a
 * positive content width is stored and, on API 26 and above, once the app may draw overlays. The
 * initial update, option changes and the refresh-failure path all derive pixel sizes from a
 * widget's minimum width and a fixed 190 dp height, and store them through utils as
 * webContentWidth and webContentHeight. Without overlay permission, startWebShotService sets an
 * alarm for an update broadcast 3000 ms later; that broadcast re-enters onUpdate and repeats the
 * attempt. State shared across callbacks lives in static fields (service reference, bound flag,
 * previousWidth) and in global flags such as isFirstTime and isInitialized.
 */
package com.pelnotix.adx.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.pelnotix.universal_adx.R;

/**
 * Implementation of App Widget Provider functionality
 */
public class AppWidget extends AppWidgetProvider{

    /**
     * startWebShotService rebuilds this intent each time; bindService and the delayed
     * onStartWebShotService call both use it.
     */
    private Intent iService;
    /**
     * Set by bindWebShotService; while it is true, startWebShotService does nothing on this
     * instance.
     */
    private boolean isWebViewAdded;
    static Utils utils;
    /**
     * Cell size in dp that handleTouchWiz uses to turn span counts into option sizes, e.g. a 3 by
     * 2 span gives 318 wide and 148 high.
     */
    private int cellHeight = 74;
    private int cellWidth = 106;
    private int roundingValue = 2;
    /**
     * The last minimum width, in dp, that triggered onWidgetResized; being static, it lasts across
     * receiver instances while the process lives.
     */
    private static int previousWidth = 0;
    /**
     * Set by bindWebShotService and onServiceConnected, cleared on unbind or disconnect;
     * unbindWebShotService acts only while it is true.
     */
    private static boolean isWebShotServiceBound = false;
    /**
     * Delay in milliseconds before the retry broadcast fires when overlay permission is missing.
     */
    private static int permissionCheckInterval = 3000;
    /**
     * Assigned in onServiceConnected and null before connection and after unbind; each call made
     * through it sits in a try block that logs failures.
     */
    private static WebShotService webShotService;
    /**
     * Action string matched in onReceive to forward a refresh to the service.
     */
    private static String widgetRefreshBtn = "com.pelnotix.universal_app_widget.widgetRefreshBtn";
    /**
     * The resize broadcast of Samsung's TouchWiz launcher, handled by handleTouchWiz.
     */
    private static String touchWizResize = "com.sec.android.widgetapp.APPWIDGET_RESIZE";

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        utils.writeToSDFile("onUpdate","Check Web Widget");
        // isInitialized is set only after the permission dialog has been launched, so while it is
        // false the setup block at the end runs on every update.
        boolean isInitialized = utils.getGlobalBooleanParameter(context, "isInitialized");
        utils.writeToSDFile("***##isInitialized","Check Web Widget : "+isInitialized);
        // Uses every id bound to this provider, not just the ids in the broadcast; if no widget is
        // placed, the method stops here.
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidget.class));
        if (widgetIds.length < 1) {
            utils.writeToSDFile("onUpdate Return","Check Web Widget");
            return;
        }
        // With isFirstTime true, onAppWidgetOptionsChanged starts the service instead of treating
        // the change as a resize.
        utils.setGlobalBooleanParameter(context, "isFirstTime", true);
        // Does nothing until webContentWidth is positive; on a first run that width is stored only
        // by the options loop below, which then calls startWebShotService itself.
        startWebShotService(context, widgetIds);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        int length = appWidgetIds.length;
        utils.writeToSDFile("length","Check Web Widget : "+(length));
        /* Initialized Logger only for the first time */
        if(!isInitialized) {
            // Runs each widget's current options through onAppWidgetOptionsChanged so a content
            // size is stored before the service binds.
            for (int i = 0; i < length; i++) {
                int appWidgetId = appWidgetIds[i];
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, options);
            }
            //Check external Media if writable or not
            utils.checkExternalMedia();
            utils.writeToSDFile("Starting","############****Initializing Logger of ADX App Widget****##########");
            utils.writeToSDFile("***##onEnabled","Check Web Widget : ");
            // Schedules the permission dialog, which is also the step that sets isInitialized.
            popUpOverlayPermissions(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        utils.writeToSDFile("onReceive","Check Web Widget : "+intent.getAction());
        try {
            // A refresh forwards the stored width to the service. If no service is connected the
            // call throws, and the catch block recomputes sizes, resets the layout and tries to
            // start the service again.
            if (widgetRefreshBtn.equals(intent.getAction())) {
                webShotService.onWidgetRefreshed(utils.getGlobalIntegerParameter(context,"webContentWidth"));
            }
        } catch (Exception e) {
            utils.writeToSDFile("ERROR On Receive","Check Web Widget  " + e.toString());
            AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
            int widgetIds[] = mAppWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidget.class));
            // Sizes are taken from the first bound widget only, and all instances share the stored
            // values.
            Bundle bundle = mAppWidgetManager.getAppWidgetOptions(widgetIds[0]);
            int minWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            // Uses the same conversion as onAppWidgetOptionsChanged: horizontal dpi for the width
            // and vertical dpi for the fixed 190 dp height.
            int width = convertDPToPX(context.getResources().getDisplayMetrics().xdpi, minWidth);
            int height = convertDPToPX(context.getResources().getDisplayMetrics().ydpi, 190);
            utils.setGlobalIntegerParameter(context,"webContentWidth",width);
            utils.setGlobalIntegerParameter(context,"webContentHeight",height);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.initial_layout);
            mAppWidgetManager.updateAppWidget(widgetIds, views);
            startWebShotService(context, widgetIds);
        }
        // This launcher resize broadcast carries cell spans rather than size options, so
        // handleTouchWiz converts it first.
        if (touchWizResize.equals(intent.getAction())) {
            handleTouchWiz(context, intent);
        }
        // super.onReceive dispatches the standard widget actions to onUpdate and the other
        // callbacks, including the retry update broadcast.
        super.onReceive(context, intent);
    }

    private void handleTouchWiz(Context context, Intent intent) {
        try {
            utils.writeToSDFile("handleTouchWiz", "Check Web Widget ");
            AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
            // Missing extras default to 0, which fails the positive check below, so the broadcast
            // is then ignored.
            int widgetId = intent.getIntExtra("widgetId", 0);
            int widgetSpanX = intent.getIntExtra("widgetspanx", 0);
            int widgetSpanY = intent.getIntExtra("widgetspany", 0);
            utils.writeToSDFile("widgetId","Check Web Widget "+widgetId);
            utils.writeToSDFile("widgetspanx","Check Web Widget "+widgetSpanX);
            utils.writeToSDFile("widgetspany","Check Web Widget "+widgetSpanY);
            if (widgetId > 0 && widgetSpanX > 0 && widgetSpanY > 0) {
                utils.writeToSDFile("Val avail","Check Web Widget ");
                Bundle newOptions = new Bundle();
                // Span counts are multiplied by the cell constants to give dp sizes, which then go
                // through the normal options path.
                newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, widgetSpanY * cellHeight);
                newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widgetSpanX * cellWidth);
                onAppWidgetOptionsChanged(context, mAppWidgetManager, widgetId, newOptions);
            }
        }catch (Exception e) {
            utils.writeToSDFile("Err handleTouchWiz", "Check Web Widget : " + e.toString());
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
        utils.writeToSDFile("onDisabled","Check Web Widget");
        try{
            // Notifies the service before unbinding; when no service is connected, the failure is
            // only logged.
            webShotService.onWidgetDisabled();
        } catch (Exception e){
            utils.writeToSDFile( "ERROR onDisabled","Check Web Widget : " + e.toString());
        }
        unbindWebShotService(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        utils.writeToSDFile("onAppWidgetOptionsCh","Check Web Widget");
        int newMinWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int width = convertDPToPX(context.getResources().getDisplayMetrics().xdpi, newMinWidth);
        // Height ignores the new options and is always based on 190 dp.
        int height = convertDPToPX(context.getResources().getDisplayMetrics().ydpi, 190);
        utils.writeToSDFile("onAppWigtOptnsChg","Check Web Widget width :" + width);
        utils.writeToSDFile("onAppWigtOptnsChg","Check Web Widget height :" + height);
        utils.setGlobalIntegerParameter(context,"webContentWidth",width);
        utils.setGlobalIntegerParameter(context,"webContentHeight",height);
        // Once the service has started (isFirstTime false), a change of minimum width asks it to
        // re-render. An equal width, such as a height-only resize, is skipped. previousWidth is
        // updated even if the call fails.
        if (!utils.getGlobalBooleanParameter(context, "isFirstTime")) {
            if (previousWidth != newMinWidth) {
                try {
                    utils.writeToSDFile("onAppWigtOptnsChg","Check Web Widget not isFirsttime");
                    webShotService.onWidgetResized();
                } catch (Exception e) {
                    utils.writeToSDFile("ERROR onAppWigtOptnsChg","Check Web Widget Null" + e.toString());
                }
                previousWidth = newMinWidth;
            }
        }
        // Checked separately rather than as an else: if isFirstTime is still true the service has
        // not been bound, so another start runs with the size just stored.
        if(utils.getGlobalBooleanParameter(context,"isFirstTime")) {
            utils.writeToSDFile("onAppWigtOptnsChg","Check Web Widget isFirsttime");
            int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidget.class));
            startWebShotService(context, widgetIds);
        }
    }

    /**
     * Scales dp by the physical dpi over 160 and then doubles it, e.g. 100 dp at 320 dpi gives 100
     * × 2 × 2 = 400 px; if any exception is thrown the result stays 0.
     */
    private int convertDPToPX(float densityDPI, int dip){
        int inPixel = 0;
        try {
            utils.writeToSDFile("convertDPToPX", "Check Web Widget");
            inPixel = Math.round(dip * (densityDPI / DisplayMetrics.DENSITY_DEFAULT) * 2);
        } catch (Exception e) {
            utils.writeToSDFile("convertDPToPX", "Check Web Widget e " + e.toString());
        }
        return inPixel;
    }

    private void startWebShotService(Context context, int[] widgetIds) {
        try {
            utils.writeToSDFile("startWebShotService", "Check Web Widget");
            // Stored in the field so bindWebShotService and its delayed start call can reuse it.
            iService = new Intent(context, WebShotService.class);
            // Nothing happens until a positive width is stored, or once this instance has already
            // bound.
            if (utils.getGlobalIntegerParameter(context, "webContentWidth") > 0 && !isWebViewAdded) {
                if (isSDKVersion26OrHigher()) {
                    utils.writeToSDFile("canDrawOverlays","Check Web Widget"+ Settings.canDrawOverlays(context));
                    if (Settings.canDrawOverlays(context))
                            {
                                utils.writeToSDFile("if overlay enabled","Check Web Widget");
                                bindWebShotService(context);
                    } else { //retry later with an update broadcast until the overlay permission is granted
                        utils.writeToSDFile("else start timer","Check Web Widget");
                        // The broadcast targets this provider and carries the widget ids, so it
                        // reaches onReceive and then onUpdate, which calls this method again.
                        Intent intent = new Intent(context, AppWidget.class)
                                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                        // The same request code and an equal intent return the existing pending
                        // intent, so a repeated retry replaces the pending alarm rather than
                        // adding another.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // RTC does not wake the device, so while it sleeps the retry waits.
                        alarmManager.setExact(AlarmManager.RTC, (System.currentTimeMillis() + permissionCheckInterval), pendingIntent);
                    }
                }else {
                    utils.writeToSDFile("start service in old","Check Web Widget");
                    bindWebShotService(context);
                }
            }
        } catch (Exception e) {
            utils.writeToSDFile("ERROR","Check Web Widget startWebShotService : " + e);
        }
    }

    private void popUpOverlayPermissions(Context context){
        utils.writeToSDFile("popUpOverlayPermissions","Check Web Widget popUpOverlayPermissions");
        if (isSDKVersion26OrHigher()) {
            utils.writeToSDFile("isSDKVersion26OrHigher","Check Web Widget popUpOverlayPermissions");
            // The dialog is scheduled only while overlays are not allowed; it is posted 2000 ms
            // later on the calling thread's looper.
            if (!Settings.canDrawOverlays(context)) {
                utils.writeToSDFile("canDrawOverlays","Check Web Widget popUpOverlayPermissions");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            utils.writeToSDFile("inside try","Check Web Widget popUpOverlayPermissions");
                            Intent intent = new Intent(context.getApplicationContext(), DialogPopupActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            utils.writeToSDFile("added flags","Check Web Widget popUpOverlayPermissions");
                            context.startActivity(intent);
                            utils.writeToSDFile("started activity","Check Web Widget popUpOverlayPermissions");
                            // Set only after startActivity returns, so if the launch fails the
                            // first-time setup runs again on the next update.
                            utils.setGlobalBooleanParameter(context, "isInitialized", true);
                        } catch (Exception e) {
                            utils.writeToSDFile("ERROR","Check Web Widget popUpOverlayPermissions");
                        }

                    }
                }, 2000);
            }
        }
    }

    private void bindWebShotService(final Context context) {
        try {
            // Both flags and isFirstTime are set before bindService. Even if binding fails, later
            // start calls on this instance are then skipped and option changes are treated as
            // resizes.
            isWebViewAdded = true;
            isWebShotServiceBound = true;
            utils.setGlobalBooleanParameter(context, "isFirstTime", false);
            // A receiver's own context may not bind services, so the application context is used;
            // BIND_AUTO_CREATE creates the service if it is not running.
            context.getApplicationContext().bindService(iService, webShotServiceConnection, Context.BIND_AUTO_CREATE);
            utils.writeToSDFile("bindWebShotService", "Check Web Widget : "+context.getApplicationContext());
                final Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // One second later, the service is started only if the global
                            // isWebShotServiceBinded flag is true; this is a utils flag, not the
                            // static bound field, and webShotService must have connected by then.
                            if(utils.getGlobalBooleanParameter(context, "isWebShotServiceBinded")) {
                                webShotService.onStartWebShotService(iService);
                            }
                        } catch (Exception e) {
                            utils.writeToSDFile("ERROR", "Check Web Widget onStartWebShotService");
                        }
                    }
                }, 1000);
        } catch (Exception e) {
            utils.writeToSDFile("ERROR","Check Web Widget bindWebShotService : " + e);
        }
    }

    private void unbindWebShotService(Context context) {
        try {
            // Releases the binding, then clears the static reference and the bound flag.
            if (isWebShotServiceBound) {
                utils.writeToSDFile("Unbind","Check Web Widget unbindWebShotService : "+context.getApplicationContext());
                // unbindService must get the same context and connection object that were used to
                // bind.
                context.getApplicationContext().unbindService(webShotServiceConnection);
                webShotService = null;
                isWebShotServiceBound = false;
            }
        } catch (Exception e) {
            utils.writeToSDFile("ERROR","Check Web Widget unbindWebShotService : " + e.toString());
        }
    }

    /**
     * A single static connection shared by every receiver instance, so bind and unbind always pass
     * the same object; it publishes the connected service to the static fields.
     */
    private static ServiceConnection webShotServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            utils.writeToSDFile("onServiceConnected","Check Web Widget onServiceConnected");
            isWebShotServiceBound = true;
            // The cast to the local binder works only when the service runs in this process.
            webShotService = ((WebShotService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            utils.writeToSDFile("onServiceDisconnected","Check Web Widget onServiceDisconnected");
            webShotService = null;
            isWebShotServiceBound = false;
        }
    };

    /**
     * True on API 26 (O) and above.
     */
    private boolean isSDKVersion26OrHigher() {
        utils.writeToSDFile("isSDKVersion26OrHigher","Check Web Widget onServiceConnected");
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    /**
     * Standard dp-to-px conversion using the density factor, with no doubling, e.g. 48 dp at
     * density 3.0 gives 144 px.
     */
    private static int densityPixelToPixel(int densityPixels, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(densityPixels * displayMetrics.density);
    }

}
