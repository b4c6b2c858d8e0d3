/*
 * Host stand-in: the parts of an Android device that Robolectric does not play, for the tests and
 * the start command. Not the app's code and not a real renderer or launcher.
 * - Renderer: a WebView shadow that answers loads as the page would. A page load finishes (or
 *   fails with error -2, host lookup, while the device is offline); the page's script answers
 *   "javascript:alert(getAppWidgetDataStatus())" with an alert of its data status.
 * - Launcher: places widgets, changes their options, removes them, with the broadcasts that
 *   Android's widget service sends.
 * Binding a service for real is Robolectric's own (-Drobolectric.bindRealServices=true).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public final class AndroidHost {
    private static int lastWidgetId;

    private AndroidHost() {
    }

    @Implements(WebView.class)
    public static class Renderer extends ShadowWebView {
        /** What the page's getAppWidgetDataStatus() returns. */
        public static String dataStatus = "true";
        /** Each page (not script) load, in order. */
        public static final List<String> pages = new ArrayList<>();
        /** How many alerts the page's script has shown. */
        public static int alerts;

        @RealObject
        private WebView webView;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            Handler main = new Handler(Looper.getMainLooper());
            if (url.equals("javascript:alert(getAppWidgetDataStatus())")) {
                main.post(() -> {
                    alerts++;
                    getWebChromeClient().onJsAlert(webView, url, dataStatus, new JsResult(result -> { }));
                });
            } else if (!url.startsWith("javascript:")) {
                main.post(() -> {
                    pages.add(url);
                    NetworkInfo network = ((ConnectivityManager) webView.getContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if (network == null || !network.isConnected()) {
                        getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
                        return;
                    }
                    getWebViewClient().onPageCommitVisible(webView, url);
                    getWebViewClient().onPageFinished(webView, url);
                });
            }
        }

        /** Robolectric resets only its own shadows between tests: each test calls this. */
        public static void reset() {
            dataStatus = "true";
            pages.clear();
            alerts = 0;
        }
    }

    /** Places one widget of the provider with the given min width, as a launcher does. */
    public static int place(Class<? extends AppWidgetProvider> provider, int minWidthDp) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        ComponentName component = new ComponentName(app(), provider);
        boolean first = manager.getAppWidgetIds(component).length == 0;
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        int id = ++lastWidgetId;
        manager.bindAppWidgetIdIfAllowed(id, component, options);
        if (first) {
            send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        return id;
    }

    /** Gives a placed widget a new min width, as a launcher's resize does. */
    public static void resize(Class<? extends AppWidgetProvider> provider, int id, int minWidthDp) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        Bundle options = manager.getAppWidgetOptions(id);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp);
        manager.updateAppWidgetOptions(id, options);
        send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }

    /** Removes the provider's last widget. */
    public static void removeLast(Class<? extends AppWidgetProvider> provider) {
        send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    }

    /** Sends a broadcast to the provider and runs what is due on the main thread. */
    public static void send(Class<? extends AppWidgetProvider> provider, Intent intent) {
        app().sendBroadcast(intent.setComponent(new ComponentName(app(), provider)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the launcher shows for a placed widget. */
    public static View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    /** The overlay WebView that the app added last. */
    public static WebView overlayWebView() {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
        return (WebView) ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
