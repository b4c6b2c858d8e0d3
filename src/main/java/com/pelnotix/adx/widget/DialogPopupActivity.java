/*
 * Shows a dialog asking the user to allow drawing over other apps; the widget providers launch it
 * when that permission is missing. On API 23 and above, onCreate shows the dialog over an untitled
 * layout. The positive button opens the system overlay-permission screen for this package. Both
 * buttons dismiss the dialog and finish the activity; below API 23 no dialog appears and the
 * activity just shows its layout.
 */
package com.pelnotix.adx.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;

import com.pelnotix.universal_adx.R;

public class DialogPopupActivity extends Activity
{
    /**
     * Request code passed when the settings screen is opened.
     */
    public static final int PERMISSION_REQUEST_CODE = 1010;
    AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("on create dialoguer", "Check Web Widget");
        // requestWindowFeature must be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_popup);
        // The overlay permission screen exists only from API 23.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            showDialog(this);
        }

    }

    public AlertDialog showDialog(final Context context) {
        Log.d("Inside dialog SowDialog", "Check Web Widget");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("App Widget Permission");
        // Not cancelable, so back or an outside tap cannot close the dialog; only the two buttons
        // finish the activity.
        builder.setCancelable(false);
        builder.setMessage("Please allow display over other apps to use this widget");

        //Setting message manually and performing action on button click
        builder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d("on open permissions", "Check Web Widget");
                // The package URI opens the overlay setting for this app directly instead of the
                // full list of apps.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                dialogInterface.dismiss();
                // The activity finishes right after settings opens, so returning from settings
                // does not show this dialog again.
                finish();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("on close pop", "Check Web Widget");
                dialog.dismiss();
                finish();
            }
        });
        alert = builder.create();
        alert.show();
        return alert;
    }

}
