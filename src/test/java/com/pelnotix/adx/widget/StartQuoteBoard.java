package com.pelnotix.adx.widget;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.pelnotix.universal_adx.R;

import java.util.concurrent.TimeUnit;

import host.AndroidHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start: places one Quote Board widget of the min width given by -DminWidth (dp), lets the
 * host bind the service and play the page with data status "true", and prints what the widget shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartQuoteBoard {

    @Test
    public void start() {
        ShadowSettings.setCanDrawOverlays(true);
        int id = AndroidHost.place(AppWidget.class, Integer.getInteger("minWidth", 250));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        View widget = AndroidHost.widget(id);
        ImageView picture = widget.findViewById(R.id.widget_image);
        System.out.println("Quote Board widget " + id + ": picture "
                + (picture.getDrawable() == null ? "none"
                : ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() + " x "
                + ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight())
                + ", button " + visibility(widget, R.id.MY_BUTTON_ID)
                + ", progress bar " + visibility(widget, R.id.progress_bar)
                + ", network label " + visibility(widget, R.id.network_label));
    }

    private static String visibility(View widget, int id) {
        int visibility = widget.findViewById(id).getVisibility();
        return visibility == View.VISIBLE ? "visible" : visibility == View.GONE ? "gone" : "invisible";
    }
}
