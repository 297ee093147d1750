/*
 * Base activity with helpers for subclasses: picking and showing one startup dialog, handing a
 * sticker pack to an external app, and reporting a failed download. showUpdateOrNotification
 * checks, in order, a forced update, a one-time device notice and a server notification; each is
 * remembered by a key in one private preferences file so it does not repeat.
 * addStickerPackToWhatsApp starts the add request with request code 200, and onActivityResult
 * reads back only that code to log why a pack was not added.
 */
package com.syvemex.app.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.syvemex.app.R;
import com.syvemex.app.models.AppUpdate;
import com.syvemex.app.models.Notification;

public class StickerHostActivity extends AppCompatActivity {

    // shared preferences name

    private static String prefsName = "gifskey";

    // methods to handle various dialog button clicks

    private void finishAndOpenStore(DialogInterface dialogInterface) {
        // Dismiss listener of the forced-update dialog. Pressing Update runs exitToStore, which
        // calls finish() first. The dismissal that follows therefore sees isFinishing() and
        // returns, so the store page is not opened a second time. A dismissal by any other route,
        // such as Back, takes the full path: it finishes the activity and opens the store.
        if (isFinishing()) return;
        finish();
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
    }

    /**
     * Opens the top-level system Settings screen, not a specific page inside it.
     */
    private void openSettings(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_SETTINGS);
        startActivity(intent);
    }

    /**
     * Here getUrl() is used as a package id and appended to the store details URL. It is not
     * parsed as a link, unlike in openNotificationLink.
     */
    private void openNotificationStore(Notification mNotification, DialogInterface dialogInterface, int i) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mNotification.getUrl())));
    }

    private void openStore(DialogInterface dialogInterface, int i) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
    }

    /**
     * getUrl() must be a full URI here, because it is parsed and viewed directly.
     */
    private void openNotificationLink(Notification mNotification, DialogInterface dialogInterface, int i) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mNotification.getUrl())));
    }

    /**
     * Finishes before starting the store activity, so the forced-update flow leaves this activity
     * closed. It is also what makes the later dismiss callback return early.
     */
    private void exitToStore(DialogInterface dialogInterface, int i) {
        finish();
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
    }

    /**
     * The flag is saved as soon as the dialog is shown, not when its button is pressed. The check
     * in showUpdateOrNotification needs the stored value to be empty, so the notice appears at
     * most once per preferences file.
     */
    private void showOnePlusNotice() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(StickerHostActivity.this);
        builder.setMessage(getString(R.string.oneplus_not_message))
                .setPositiveButton(R.string.launch_settings, (dialogInterface, i) -> openSettings(dialogInterface, i));
        AlertDialog alert = builder.create();
        alert.show();

        //save shared pref
        SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("oneplus_not", "1");
        editor.apply();
        return;
    }

    /**
     * Shows at most one dialog per call, because the forced-update and device-notice branches both
     * return early. Both arguments must be non-null. getVersion() must parse as an integer,
     * otherwise Integer.valueOf throws NumberFormatException. Example: force "1" with version "4"
     * gives the blocking update dialog, and nothing else is checked.
     */
    protected void showUpdateOrNotification(AppUpdate appUpdate, Notification mNotification) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(StickerHostActivity.this);

        // check for force update
        if (appUpdate.getForceUpdate().equals("1") && Integer.valueOf(appUpdate.getVersion()) > 3) {
            // FLAG_NOT_TOUCHABLE stops touches reaching the activity window underneath. The dialog
            // has its own window, so its Update button still responds. There is no negative
            // button, so the only exits are Update or a dismissal.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            builder.setTitle("App Update Available");
            builder.setMessage(appUpdate.getUpdateText())
                    .setPositiveButton("Update", (dialogInterface, i) -> exitToStore(dialogInterface, i));

            AlertDialog alert = builder.create();
            alert.show();

            alert.setOnDismissListener(dialogInterface -> finishAndOpenStore(dialogInterface));
            return;
        }

        // check if its show oneplus notice
        if ((Build.MANUFACTURER.toLowerCase().contains("oneplus") || Build.MANUFACTURER.toLowerCase().contains("one plus")) && getSharedPreferences(prefsName, MODE_PRIVATE).getString("oneplus_not", "").equals("")) {
            // Runs only on devices whose manufacturer string matches, and only while "oneplus_not"
            // is unset. Example: first call with empty preferences shows the notice and stores
            // "1"; the next call skips straight to the notification check.
            showOnePlusNotice();
            return;
        }

        // show normal notification

        // check for latest notifications
        if (!getSharedPreferences(prefsName, MODE_PRIVATE).getString("not_id", "").equals(mNotification.getId())) {
            // show notification
            switch (mNotification.getType()) {
                // Type "1" opens getUrl() as a link and type "2" opens a store page by package id.
                // Any other type falls to default, which shows the optional update dialog only
                // when the version exceeds 3. Example: type "3" with version "3" shows nothing,
                // but the id is still saved below.
                case "1":
                    builder.setMessage(mNotification.getMessage())
                            .setPositiveButton("Open", (dialogInterface, i) -> openNotificationLink(mNotification, dialogInterface, i)).setNegativeButton("Cancel", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                    break;

                case "2":
                    builder.setMessage(mNotification.getMessage())
                            .setPositiveButton("Open", (dialogInterface, i) -> openNotificationStore(mNotification, dialogInterface, i)).setNegativeButton("Cancel", null);

                    AlertDialog alert3 = builder.create();
                    alert3.show();
                    break;

                default:
                    // check app version and show
                    if (Integer.valueOf(appUpdate.getVersion()) > 3) {
                        builder.setTitle("App Update Available");
                        builder.setMessage(appUpdate.getUpdateText())
                                .setPositiveButton("Update", (dialogInterface, i) -> openStore(dialogInterface, i)).setNegativeButton("Not now", null);

                        AlertDialog alert2 = builder.create();
                        alert2.show();
                    }
                    break;
            }

            // save notification info to check latest notifications
            SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The id is stored whatever the type was and whether or not a dialog appeared. A
            // notification is therefore handled once, and only a new id from the server triggers
            // the switch again.
            editor.putString("not_id", mNotification.getId());
            editor.apply();
        }

        return;
    }

    /**
     * The extras carry the pack id, this app's provider authority and the display name. The
     * request code 200 must match the check in onActivityResult. If no installed app handles the
     * action, a toast is shown instead of crashing.
     */
    protected void addStickerPackToWhatsApp(String identifier, String stickerPackName) {
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("sticker_pack_id", identifier);
        intent.putExtra("sticker_pack_authority", "com.syvemex.app.stickercontentprovider");
        intent.putExtra("sticker_pack_name", stickerPackName);
        try {
            startActivityForResult(intent, 200);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(StickerHostActivity.this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only shows a long toast; it changes no state.
     */
    protected void showPackDownloadFailed() {
        Toast.makeText(StickerHostActivity.this, R.string.toast_pack_download_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request 200 are inspected, and RESULT_OK is ignored. A cancel with data
        // logs the validation_error extra if present. A cancel with no data logs a generic
        // message.
        if (requestCode == 200) {
            if (resultCode == RESULT_CANCELED) {
                if (data != null) {
                    final String validationError = data.getStringExtra("validation_error");
                    if (validationError != null) {
                        Log.e("error", "Validation failed:" + validationError);
                    }
                } else {
                    Log.e("error", "sticker_pack_not_added");
                }
            }
        }
    }
}
