/*
 * Drives AppWidget through AndroidHost's launcher and Renderer on Robolectric. The tests check the
 * captured page picture, the widget's button, progress bar and network label, and the
 * WebShotService behind it. Each test places a widget, then advances the main looper clock with
 * run, so posted page loads, script alerts and delayed captures happen in order. Renderer's static
 * state and the overlay permission are set before every test, and the widget is removed after it.
 * Sizes are pixel sizes of the captured bitmap: at default density the width is twice the min
 * width in dp and the height is 380, and under xhdpi both double again.
 */
package com.pelnotix.adx.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.pelnotix.universal_adx.R;

import java.util.concurrent.TimeUnit;

import host.AndroidHost;
import host.AndroidHost.Renderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {
    /**
     * Broadcast action that AppWidget handles as a press of its refresh button. The tests send it
     * straight to the provider.
     */
    private static final String REFRESH = "com.pelnotix.universal_app_widget.widgetRefreshBtn";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Renderer's pages, alerts and dataStatus are statics, so without this a previous test's
        // page loads would break the isEmpty and count checks.
        Renderer.reset();
        // Tests start with overlay drawing allowed, and the permission tests turn it off again.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void removeWidget() {
        // Clears AppWidget's static service, which outlives the test's application.
        AndroidHost.removeLast(AppWidget.class);
    }

    @Test
    public void placingWidgetShowsPageAtWidgetSize() {
        int id = AndroidHost.place(AppWidget.class, 250);
        run(5000);
        // Renderer records each page load as it runs on the main looper, so after five seconds the
        // first entry is the page the service loaded.
        assertEquals("https://market-widget.example/", Renderer.pages.get(0));
        // At default density, 250 dp gives the 500 px stored as content width. The height of 380
        // px does not change with the widget width in any test here.
        assertEquals(500, Utils.getGlobalIntegerParameter(app, "webContentWidth"));
        assertEquals(380, Utils.getGlobalIntegerParameter(app, "webContentHeight"));
        assertSize(id, 500, 380);
        assertTrue(shows(id, R.id.MY_BUTTON_ID));
        assertFalse(shows(id, R.id.progress_bar));
        assertFalse(shows(id, R.id.network_label));
        // The service runs in the foreground with a notification titled Quote Board.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Quote Board", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void sizeFollowsScreenDensity() {
        int id = AndroidHost.place(AppWidget.class, 250);
        run(5000);
        // xhdpi doubles both sides against the default, so 250 dp gives 1000 x 760.
        assertSize(id, 1000, 760);
    }

    @Test
    public void refreshShowsProgressAndReloadsPage() {
        int id = AndroidHost.place(AppWidget.class, 250);
        run(5000);
        int loads = Renderer.pages.size();
        AndroidHost.send(AppWidget.class, new Intent(REFRESH));
        // 400 ms after the refresh, one more page load is recorded and the progress bar has
        // replaced the button. Three seconds later the button is back.
        run(400);
        assertEquals(loads + 1, Renderer.pages.size());
        assertTrue(shows(id, R.id.progress_bar));
        assertFalse(shows(id, R.id.MY_BUTTON_ID));
        run(3000);
        assertFalse(shows(id, R.id.progress_bar));
        assertTrue(shows(id, R.id.MY_BUTTON_ID));
    }

    @Test
    public void refreshWithoutServiceSizesFromFirstWidgetAndBinds() {
        ShadowSettings.setCanDrawOverlays(false);
        int id = AndroidHost.place(AppWidget.class, 250);
        run(2500);
        // Without overlay permission no page loads in 2.5 seconds.
        assertTrue(Renderer.pages.isEmpty());
        ShadowSettings.setCanDrawOverlays(true);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        AndroidHost.send(AppWidget.class, new Intent(REFRESH));
        // send idles the looper, so the width from the new options is already stored when send
        // returns, before any page load: 320 dp gives 640 px.
        assertEquals(640, Utils.getGlobalIntegerParameter(app, "webContentWidth"));
        run(5000);
        assertFalse(Renderer.pages.isEmpty());
        assertSize(id, 640, 380);
    }

    @Test
    public void resizeRecapturesAtNewWidth() {
        int id = AndroidHost.place(AppWidget.class, 250);
        run(5000);
        AndroidHost.resize(AppWidget.class, id, 310);
        run(1000);
        // A resize to 310 dp is recaptured at 620 px within one second.
        assertEquals(620, Utils.getGlobalIntegerParameter(app, "webContentWidth"));
        assertSize(id, 620, 380);
    }

    @Test
    public void optionsChangeBeforeBindStartsService() {
        ShadowSettings.setCanDrawOverlays(false);
        int id = AndroidHost.place(AppWidget.class, 250);
        run(2500);
        ShadowSettings.setCanDrawOverlays(true);
        // This options change, made after permission is granted, starts the service: 280 dp gives
        // 560 px.
        AndroidHost.resize(AppWidget.class, id, 280);
        run(5000);
        assertFalse(Renderer.pages.isEmpty());
        assertSize(id, 560, 380);
    }

    @Test
    public void touchWizResizeUsesCellSpans() {
        int id = AndroidHost.place(AppWidget.class, 250);
        run(5000);
        Intent resize = new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE")
                .putExtra("widgetId", id).putExtra("widgetspanx", 4);
        AndroidHost.send(AppWidget.class, resize);
        // With only widgetspanx in the intent, the stored width stays at the 500 px from
        // placement.
        assertEquals(500, Utils.getGlobalIntegerParameter(app, "webContentWidth"));
        AndroidHost.send(AppWidget.class, resize.putExtra("widgetspany", 2));
        run(1000);
        // 4 cells of 106 dp, at 2 px a dp on mdpi.
        assertSize(id, 848, 380);
    }

    @Test
    public void pageWithoutDataShowsLabelAfterPollLimit() {
        Renderer.dataStatus = "false";
        int id = AndroidHost.place(AppWidget.class, 250);
        // Renderer answers each data status poll with false. The label must stay hidden until the
        // 21st alert has been answered.
        while (Renderer.alerts < 21) {
            assertFalse(shows(id, R.id.network_label));
            run(50);
        }
        assertTrue(shows(id, R.id.network_label));
    }

    @Test
    public void offlinePageLoadShowsLabel() {
        // No active network makes Renderer fail each page load with a host lookup error.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int id = AndroidHost.place(AppWidget.class, 250);
        run(5000);
        assertTrue(shows(id, R.id.network_label));
        // A failed load leaves the picture empty.
        assertNull(((ImageView) AndroidHost.widget(id).findViewById(R.id.widget_image)).getDrawable());
    }

    @Test
    public void autoRefreshRecapturesEveryMinute() {
        int id = AndroidHost.place(AppWidget.class, 250);
        run(5000);
        Bitmap first = picture(id);
        run(60000);
        // After another minute the widget shows a new bitmap object. assertNotSame checks
        // identity, not content.
        assertNotSame(first, picture(id));
    }

    @Test
    public void autoRefreshReloadsPageWithoutData() {
        Renderer.dataStatus = "false";
        AndroidHost.place(AppWidget.class, 250);
        run(30000);
        int loads = Renderer.pages.size();
        run(35000);
        // With data status false, pages are loaded again between 30 and 65 seconds.
        assertTrue(Renderer.pages.size() > loads);
    }

    @Test
    public void removingLastWidgetStopsService() {
        AndroidHost.place(AppWidget.class, 250);
        run(5000);
        // Both are taken before removal, while the overlay window still holds the WebView.
        WebShotService service = service();
        WebView webView = AndroidHost.overlayWebView();
        AndroidHost.removeLast(AppWidget.class);
        // Removal must stop the service, end its foreground state, unbind it, and detach and
        // destroy the overlay WebView.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(webView.isAttachedToWindow());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void missingOverlayPermissionAsksAndRetriesUntilGranted() {
        ShadowSettings.setCanDrawOverlays(false);
        int id = AndroidHost.place(AppWidget.class, 250);
        run(2000);
        // Two seconds after placement without permission, the dialog activity has been started.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogPopupActivity.class.getName(), dialog.getComponent().getClassName());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        // The retry is an exact RTC alarm about three seconds ahead, with 100 ms of slack allowed.
        assertEquals(3000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 100);
        alarms.fireAlarm(alarm);
        run(1000);
        // Firing the alarm while permission is still denied loads no page.
        assertTrue(Renderer.pages.isEmpty());
        ShadowSettings.setCanDrawOverlays(true);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        run(5000);
        assertFalse(Renderer.pages.isEmpty());
        assertSize(id, 500, 380);
    }

    /**
     * Advances the main looper clock by millis and runs each task that falls due within it.
     */
    private static void run(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static WebShotService service() {
        // The service is reached through the overlay WebView's context, so this works only after
        // the service has added its overlay.
        return (WebShotService) AndroidHost.overlayWebView().getContext();
    }

    private static boolean shows(int widgetId, int viewId) {
        View widget = AndroidHost.widget(widgetId);
        // Returns false instead of throwing when the launcher has no view for the widget yet.
        View view = widget == null ? null : widget.findViewById(viewId);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static Bitmap picture(int widgetId) {
        // Casts the image's drawable to BitmapDrawable, so it throws when nothing has been
        // captured.
        return ((BitmapDrawable) ((ImageView) AndroidHost.widget(widgetId).findViewById(R.id.widget_image)).getDrawable()).getBitmap();
    }

    private static void assertSize(int widgetId, int width, int height) {
        // Comparing one width x height string makes a failure report both sides at once.
        assertEquals(width + " x " + height, picture(widgetId).getWidth() + " x " + picture(widgetId).getHeight());
    }
}
