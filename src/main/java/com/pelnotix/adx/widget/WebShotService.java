/*
 * Keeps an off-screen WebView in a bound foreground service, loads a fixed page in it, and paints
 * the rendered page into a bitmap pushed to every placed AppWidget. onBind calls
 * onStartWebShotService, which attaches the WebView to a zero-sized overlay window and loads the
 * page. onPageFinished then asks the page for getAppWidgetDataStatus() through a JavaScript alert,
 * and MyWebChromeClient turns the reply into isDataAvailable, retrying until it is true or the
 * limit is hit. Once data is ready, takeImage captures the view several times and updateWidgets
 * sends RemoteViews with the image, refresh button, spinner and error label. The widget side calls
 * the public refresh, resize and disable methods, and a self-reposting timer reloads or recaptures
 * every minute, all sharing the service's flag fields.
 */
package com.pelnotix.adx.widget;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.pelnotix.universal_adx.R;

public class WebShotService extends Service {
    private String appWidgetURL= "https://market-widget.example/";
    private Bitmap bitMap;
    private WebView webView;
    private WindowManager windowManager;
    private Intent savedIntent;

    /**
     * Action of the broadcast sent to AppWidget when the widget's button is tapped.
     */
    private static String widgetRefreshBtn = "com.pelnotix.universal_app_widget.widgetRefreshBtn";

    /**
     * Only static Utils methods are called through this field. Java binds such calls by declared
     * type, so they run regardless of the field's value.
     */
    static Utils utils;

    private final IBinder webShotServiceBinder = new LocalBinder();

    /**
     * Counts status polls that came back not ready. It is reset to 0 on each reload, so each load
     * gets its own tries.
     */
    private int dataCheckingCounter=0;
    private boolean isDataAvailable=false;
    private boolean isRefreshing=false;
    private boolean isNetworkAvailable = true;
    private boolean isEnableDataFailMessage = false;
    private boolean isResizing = false;
    private boolean isFirstTime = false;
    private int autoRefreshTime = 60 * 1000;

    /**
     * With a 1000 ms gap and a limit of 20, a page whose data never becomes ready gets about 20
     * seconds before the failure label shows.
     */
    private int dataCheckingInterval = 1000;
    private int dataCheckingLimit = 20;
    /**
     * Compared against onReceivedError codes.
     */
    private final int networkFailureCode = WebViewClient.ERROR_HOST_LOOKUP;
    /**
     * Capture chains run counters 0 through the limit, so a limit of 5 gives six captures and, by
     * the limit-3 rule in takeImage, four widget updates.
     */
    private int reloadImageCaptureLimit = 5;
    private int resizeImageCaptureLimit = 5;

    /**
     * Returned from onBind. getService gives clients this service so they can call
     * onWidgetRefreshed and the other public methods directly.
     */
    public class LocalBinder extends Binder {
        WebShotService getService() {
            utils.writeToSDFile("getService","Check Web Widget ");
            // Return this instance so clients can call public methods
            return WebShotService.this;
        }
    }

    @Override
    public void onCreate() {
        utils.writeToSDFile("service onCreate","Check Web Widget ");
        super.onCreate();
        // From Android O, the foreground notification is only made when overlay permission is
        // granted; otherwise the service runs as a plain bound service.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // if Android O
            if(Settings.canDrawOverlays(getApplicationContext())) {
                utils.writeToSDFile("notification service","Check Web Widget ");
                Context mContext= getApplicationContext();
                String NOTIFICATION_CHANNEL_ID = "Quote Board Widget";
                String channelName = "Quote Board Widget";
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance );
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                Notification notification = new Notification.Builder(mContext, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle("Quote Board").setContentText(mContext.getPackageName())
                        .setSmallIcon(R.drawable.icon).build();
                startForeground(1, notification);
            }
        }else{
            utils.writeToSDFile("other service","Check Web Widget ");
            // Both branches use notification id 1. Below O, an empty Notification is passed.
            startForeground(1, new Notification());
        }
    }

    @Override @SuppressLint("JavascriptInterface")
    public int onStartCommand(Intent intent, int flags, int startId) {
        utils.writeToSDFile("service onStartCommand","Check Web Widget ");
        // Work starts from onBind, not here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
            // Every onBind builds a fresh WebView and overlay window, and records in preferences
            // that the service is bound.
            onStartWebShotService(intent);
            Utils.setGlobalBooleanParameter(getApplicationContext(), "isWebShotServiceBinded", true);
            return webShotServiceBinder;
    }

    @Override
    public boolean onUnbind(Intent intent){
        utils.writeToSDFile("service onUnbind","Check Web Widget ");
        // Returning true asks for onRebind instead of onBind on a later bind to this instance. The
        // service is never started, so the last unbind destroys it and a new bind creates it anew.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        utils.writeToSDFile("service onRebind","Check Web Widget ");
    }

    @Override
    public void onDestroy() {
        utils.writeToSDFile("on destroy","Check Web Widget ");
        // The timer is removed before the WebView is destroyed, so a pending tick cannot reach it.
        // The overlay is removed through the FrameLayout parent, which is the view that was added
        // to the window.
        webView.removeCallbacks(autoRefreshCaptureImageTimer);
        windowManager.removeView((View) webView.getParent());
        webView.destroy();
        super.onDestroy();
    }

    public void onStartWebShotService(Intent intent){
        utils.writeToSDFile("strtserviceManually","Check Web Widget ");
        // Lets the first onPageFinished after a start schedule the auto-refresh timer exactly
        // once.
        this.isFirstTime = true;
        this.isRefreshing = false;
        this.savedIntent = intent;

        this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        this.webView = new WebView(this);
        this.webView.setVerticalScrollBarEnabled(false);
        webView.setWebViewClient(webViewClient);

        // Element 0 is the window type and element 1 is the text zoom percent.
        int[] layoutParams = getLayoutParams();
        utils.writeToSDFile("layoutParams","Check Web Widget "+layoutParams[0]);
        if (layoutParams[0] > 0) {
            WindowManager.LayoutParams params = getWindowParams(layoutParams[0]);
            FrameLayout interceptorLayout = new FrameLayout(this);
            interceptorLayout.addView(this.webView);
            // The WebView must be attached to a window to load and render. The window is 0×0 and
            // not focusable, so it neither shows nor takes input.
            this.windowManager.addView(interceptorLayout, params);

            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setDomStorageEnabled(true);
            this.webView.getSettings().setTextZoom(layoutParams[1]);
            this.webView.getSettings().setUseWideViewPort(false);
            this.webView.buildDrawingCache();
            this.webView.setWebChromeClient(new MyWebChromeClient());

            webView.loadUrl(this.appWidgetURL);
        }

    }

    public void onWidgetRefreshed(int width){
        utils.writeToSDFile("Widget Refreshed ###","Check Web Widget ");
        this.isNetworkAvailable = isNetworkAvailableNow();
        this.isEnableDataFailMessage = false;
        this.isDataAvailable = false;

        // This runs 400 ms later, after isRefreshing is set below, so the widget shows the spinner
        // and keeps its last bitmap. When offline, only this update runs; updateWidgets then
        // clears isRefreshing and brings the button back.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateWidgets(bitMap);
            }
        }, 400);

        if(isNetworkAvailable) {
            this.isRefreshing = true;
            this.dataCheckingCounter = 0;
            this.webView.loadUrl(this.appWidgetURL);
        }
    }

    public void onWidgetResized(){
        try{
            utils.writeToSDFile("Widget Resized ###","Check Web Widget ");
            // Recaptures only after the page has reported data. isResizing lets updateWidgets set
            // the image even when offline, and the capture chain clears it when it ends.
            if(isDataAvailable){
                this.isResizing = true;
                takeImage(0, resizeImageCaptureLimit, 50, true);
            }
        }catch(Exception e){
            utils.writeToSDFile("Error in Resize","Check Web Widget ");
        }
    }

    public void onWidgetDisabled(){
        try{
            utils.writeToSDFile("closing services","Check Web Widget: ");
            isDataAvailable=false;
            webView.removeCallbacks(autoRefreshCaptureImageTimer);
            dataCheckingCounter=0;
            stopSelf();
            // stopForeground(true) also removes the notification.
            stopForeground(true);
        }catch(Exception e){
            utils.writeToSDFile("Error onWidgetDisabled","Check Web Widget "+e.toString());
        }
    }

    private int[] getLayoutParams() {
        utils.writeToSDFile("getLayoutParams","Check Web Widget ");
        // TYPE_TOAST is used below O and TYPE_APPLICATION_OVERLAY from O on. The zoom is 70 either
        // way.
        int type = WindowManager.LayoutParams.TYPE_TOAST;
        int textZoom = 70;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            textZoom = 70;
        }
        return new int[]{type, textZoom};
    }

    private WindowManager.LayoutParams getWindowParams(int type) {
        utils.writeToSDFile("getWindowParams","Check Web Widget ");
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = 0;
        layoutParams.height = 0;
        return layoutParams;
    }

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            utils.writeToSDFile("on page load","Check Web Widget ");
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);

            // Measures in landscape: width is the longer display side and height the shorter, e.g.
            // a 1080×2340 display gives 2340×1080.
            webView.measure(View.MeasureSpec.makeMeasureSpec(point.x<point.y?point.y:point.x, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(point.x<point.y?point.x:point.y, View.MeasureSpec.EXACTLY));
            // The alert text comes back in MyWebChromeClient.onJsAlert.
            webView.loadUrl("javascript:alert(getAppWidgetDataStatus())");
            if(isFirstTime){
                utils.writeToSDFile("AutoRefres","Check Web Widget Init");
                isFirstTime = false;
                webView.postDelayed(autoRefreshCaptureImageTimer, autoRefreshTime);
            }

        }
        @Override
        public void onPageCommitVisible(WebView view, String url){
            utils.writeToSDFile("onPageCommitVisible","Check Web Widget ");
            isNetworkAvailable = isNetworkAvailableNow();
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            utils.writeToSDFile("error received","Check Web Widget "+errorCode);
            // Only a host lookup failure counts as lost network. Other error codes are just
            // logged.
            if(errorCode == networkFailureCode){
                isNetworkAvailable = false;
                updateWidgets(bitMap);
            }
        }
    };

    final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
            utils.writeToSDFile("LogTag","Check Web Widget" + message);
            // parseBoolean is true only for "true" in any case, so any other alert text counts as
            // not ready.
            isDataAvailable = Boolean.parseBoolean(message);
            if(isDataAvailable) {
                isEnableDataFailMessage = false;
                utils.writeToSDFile("onJsAlert","Check Web Widget dataCheckingCounter "+dataCheckingCounter);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        takeImage(0, reloadImageCaptureLimit, 100, false);
                    }
                }, 1 * 1000);
            }
            else{
                // With the counter at 19 one more poll is sent one second later. At 20 the failure
                // label is shown and refreshing ends.
                if(dataCheckingCounter<dataCheckingLimit){
                    utils.writeToSDFile("dataNotAvail","Check Web Widget dataCheckingCounter" + dataCheckingCounter);
                    dataCheckingCounter++;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:alert(getAppWidgetDataStatus())");
                        }
                    }, dataCheckingInterval);
                }else{
                    isEnableDataFailMessage = true;
                    isRefreshing = false;
                    updateWidgets(bitMap);
                    utils.writeToSDFile("***Show Message","Check Web Widget ");
                }
            }
            // Confirming and returning true consumes the alert, so no dialog appears.
            result.confirm();
            return true;
        }
    }

    // Periodically recaptures the image when data is available, otherwise reloads the page
    private final Runnable autoRefreshCaptureImageTimer = new Runnable() {
        @Override
        public void run() {
            try{
                utils.writeToSDFile("autoRefreshCaptureIm","Check Web Widget ");
                if(isDataAvailable){
                    takeImage(0, reloadImageCaptureLimit, 100, false);
                }
                // Without data, the page is reloaded only when online, with the poll counter reset
                // so polling starts over.
                if(!isDataAvailable && isNetworkAvailableNow()){
                    dataCheckingCounter = 0;
                    webView.loadUrl(appWidgetURL);
                }
            }catch (IllegalArgumentException e){
                e.printStackTrace();
                utils.writeToSDFile("error received auto refreshed","Check Web Widget "+e);
            }catch (Exception e){
                utils.writeToSDFile("error in capture","Check Web Widget "+e);
            }finally{
                // Reposted even when a tick throws, so auto-refresh goes on.
                webView.postDelayed(this, autoRefreshTime);
            }
        }
    };

    private boolean isNetworkAvailableNow() {
        utils.writeToSDFile("isNetworkAvailableNow","Check Web Widget ");
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no ConnectivityManager or no active network.
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo()!=null  && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }


    @SuppressLint("WrongConstant")
    private void updateWidgets(Bitmap bitMap) {
        try {
            utils.writeToSDFile("updateWidgets","Check Web Widget ");

            AppWidgetManager mgr = AppWidgetManager.getInstance(this);
            int[] widgetIds = mgr.getAppWidgetIds(new ComponentName(this, AppWidget.class));

            if (widgetIds.length >= 1) {
                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.app_widget);

                // The image is replaced only when both the live check and the recorded state say
                // online, or during a resize. Otherwise the old image stays and refreshing ends.
                if((isNetworkAvailableNow() && isNetworkAvailable) || isResizing){
                    remoteViews.setImageViewBitmap(R.id.widget_image, bitMap);
                } else{
                    isRefreshing = false;
                }

                Intent newIntent = new Intent(getApplicationContext(), AppWidget.class);
                newIntent.setAction(widgetRefreshBtn);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.MY_BUTTON_ID, pendingIntent);

                remoteViews.setViewVisibility(R.id.MY_BUTTON_ID, (isRefreshing)?View.GONE:View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress_bar, (isRefreshing)?View.VISIBLE:View.GONE);
                // The label shows when offline now or after polling gave up.
                int networkErrorMsgVisibility = View.GONE;
                if(!isNetworkAvailableNow()){
                    networkErrorMsgVisibility = View.VISIBLE;
                } else if(isEnableDataFailMessage){
                    networkErrorMsgVisibility = View.VISIBLE;
                }
                remoteViews.setViewVisibility(R.id.network_label, networkErrorMsgVisibility);

                // One RemoteViews goes to all widget ids. With no placed widgets, nothing is sent.
                mgr.updateAppWidget(widgetIds, remoteViews);
            }
        }catch (Exception e){
            e.printStackTrace();
            utils.writeToSDFile("error in update widgets","Check Web Widget "+e);
        }
    }

    /**
     * Captures once per call and then schedules the next step after imageCaptureDelay. Each step
     * re-checks isDataAvailable, so the chain stops if data goes away.
     */
    public void takeImage(final int imageCaptureCounter,final int imageCaptureLimit,int imageCaptureDelay, boolean isResize){
        utils.writeToSDFile("takeImage","Check Web Widget");
        if(isDataAvailable){
            utils.writeToSDFile("takeImage","Check Web Widget dataAvailable");
            // Draws at the stored webContentWidth and webContentHeight, laying the view out to
            // that size first.
            int resizedWidth = Utils.getGlobalIntegerParameter(getApplicationContext(), "webContentWidth");
            int resizedHeight = Utils.getGlobalIntegerParameter(getApplicationContext(), "webContentHeight");
            webView.layout(0, 0, resizedWidth, resizedHeight);
            bitMap = Bitmap.createBitmap(resizedWidth, resizedHeight, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitMap);
            webView.draw(canvas);
            // Any capture ends the refreshing state, so the next update shows the button again.
            isRefreshing=false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        utils.writeToSDFile("run upda","Check Web Widget");
                        // With limit 5, counters 0 to 5 capture but only counters 2 to 5 update
                        // the widget.
                        if(imageCaptureCounter>=imageCaptureLimit-3) {
                            utils.writeToSDFile("update caller","Check Web Widget");
                            updateWidgets(bitMap);
                        }
                        if(imageCaptureCounter<imageCaptureLimit) {
                            takeImage(imageCaptureCounter+1, imageCaptureLimit, imageCaptureDelay, isResize);
                        }else if(isResizing){
                            isResizing = false;
                        }
                    }catch (Exception e){
                        utils.writeToSDFile("Error updat","Check Web Widget "+e.toString());
                    }
                }
            }, imageCaptureDelay);
        }
    }
}
