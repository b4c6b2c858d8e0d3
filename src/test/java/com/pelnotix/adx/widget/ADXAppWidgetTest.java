/*
 * Runs on Robolectric to check the overlay permission dialog, the ADXAppWidget provider and the
 * file provider. The dialog tests start DialogPopupActivity, press one of its buttons and idle the
 * main looper, so the click's work has run before the started intent and the finishing state are
 * read. The widget tests place a widget through AndroidHost, advance the main looper clock, and
 * then read what was started or stored. The last test writes a file into the app's files directory
 * and reads it back through the content URI the provider gives out.
 */
package com.pelnotix.adx.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import host.AndroidHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ADXAppWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dialogGoesToOverlaySettings() {
        DialogPopupActivity activity = Robolectric.setupActivity(DialogPopupActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("App Widget Permission", shadowOf(dialog).getTitle().toString());
        // The click is handled on the main looper, so idling it next makes sure the settings
        // intent has been started and the activity finished before the checks run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The data is a package: URI, the form the overlay settings screen takes to open one app's
        // entry.
        assertEquals("package:com.pelnotix.universal_adx", settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dialogCancelClosesIt() {
        DialogPopupActivity activity = Robolectric.setupActivity(DialogPopupActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Cancel starts no activity but still finishes the dialog activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void placedWidgetLoadsAndAsksForOverlayUntilDisabled() {
        int id = AndroidHost.place(ADXAppWidget.class, 250);
        ViewGroup widget = (ViewGroup) AndroidHost.widget(id);
        // Before anything has loaded, the widget's first child is a progress bar.
        assertTrue(widget.getChildAt(0) instanceof ProgressBar);
        // Overlay permission is not granted here, unlike the next test, so within two seconds the
        // widget starts the permission dialog from the application context.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogPopupActivity.class.getName(), dialog.getComponent().getClassName());
        AndroidHost.removeLast(ADXAppWidget.class);
        // Removing the last widget leaves isClosing set to true in the preferencename shared
        // preferences.
        assertTrue(app.getSharedPreferences("preferencename", Context.MODE_PRIVATE).getBoolean("isClosing", false));
    }

    @Test
    public void enabledWithOverlayOpensNoDialog() {
        // With overlays allowed, the same placement and wait start no activity.
        ShadowSettings.setCanDrawOverlays(true);
        AndroidHost.place(ADXAppWidget.class, 250);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sharedFilesAreReadThroughContentUris() throws IOException {
        File file = new File(app.getFilesDir(), "quote.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("quote".getBytes());
        }
        Uri uri = FileProvider.getUriForFile(app, "com.pelnotix.universal_adx.provider", file);
        assertEquals("content", uri.getScheme());
        assertEquals("com.pelnotix.universal_adx.provider", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals("quote".getBytes(), in.readAllBytes());
        }
        // A file under the cache directory gets no URI, because getUriForFile throws, so that
        // directory lies outside what this authority shares.
        assertThrows(IllegalArgumentException.class, () -> FileProvider.getUriForFile(app,
                "com.pelnotix.universal_adx.provider", new File(app.getCacheDir(), "quote.txt")));
    }
}
