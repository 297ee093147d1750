package com.syvemex.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.syvemex.app.R;
import com.syvemex.app.models.AppUpdate;
import com.syvemex.app.models.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StickerHostActivityTest {

    private static final String STORE = "https://play.google.com/store/apps/details?id=";

    private StickerHostActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(StickerHostActivity.class).setup().get();
    }

    private static AppUpdate update(String forceUpdate, String version) {
        // Gson's lenient parser accepts the unquoted names and single quotes. Values are spliced
        // in raw, so they must not contain a quote.
        return new Gson().fromJson("{forceUpdate:'" + forceUpdate + "',version:'" + version + "',updateText:'Update me'}", AppUpdate.class);
    }

    private static Notification notification(String id, String type) {
        return new Gson().fromJson("{id:'" + id + "',type:'" + type + "',message:'Hello',url:'https://example.org/'}", Notification.class);
    }

    private Intent showAndOpen(AppUpdate update, Notification notification) {
        activity.showUpdateOrNotification(update, notification);
        // Idling after the click runs any posted work before the started activity is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void forcedUpdateBlocksTheAppAndOpensTheStore() {
        // With forceUpdate "1" the window must become untouchable. Dismissing the dialog must
        // finish the activity and open the store page for this package.
        activity.showUpdateOrNotification(update("1", "4"), notification("1", "1"));
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(STORE + "com.syvemex.app", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void onePlusNoticeIsShownOnce() {
        // On a OnePlus device the first positive click opens system settings. The next call with
        // the same notification shows its "Hello" message, so that notice appears only once.
        ShadowBuild.setManufacturer("OnePlus");
        assertEquals(Settings.ACTION_SETTINGS, showAndOpen(update("0", "3"), notification("1", "1")).getAction());
        activity.showUpdateOrNotification(update("0", "3"), notification("1", "1"));
        assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void notificationsOpenByTypeOnceEach() {
        // Type "1" opens the URL itself and type "2" appends it to the store prefix. Type "0" with
        // version "4" opens this app's store page.
        assertEquals("https://example.org/", showAndOpen(update("0", "3"), notification("1", "1")).getDataString());
        assertEquals(STORE + "https://example.org/", showAndOpen(update("0", "3"), notification("2", "2")).getDataString());
        assertEquals(STORE + "com.syvemex.app", showAndOpen(update("0", "4"), notification("3", "0")).getDataString());

        // The latest dialog is kept so that the check can show no newer dialog appeared.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        activity.showUpdateOrNotification(update("0", "3"), notification("4", "0"));
        activity.showUpdateOrNotification(update("0", "4"), notification("4", "1"));
        // Per the message, a version of "3" is no newer, and id "4" counts as seen after the first
        // call even though that call showed nothing.
        assertSame("no version above 3, then an id already seen", last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noWhatsAppShowsError() {
        // With activity checking on, starting an intent that no activity can handle throws, as on
        // a device without WhatsApp.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.addStickerPackToWhatsApp("1", "Warm Colours");
        assertEquals(activity.getString(R.string.error_adding_sticker_pack), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledResultLogsValidationError() {
        activity.addStickerPackToWhatsApp("1", "Warm Colours");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // Returns RESULT_CANCELED carrying a validation_error extra. The log under tag "error"
        // must be "Validation failed:" followed by that text.
        shadowOf(activity).receiveResult(sent, Activity.RESULT_CANCELED, new Intent().putExtra("validation_error", "tray too big"));
        assertTrue(ShadowLog.getLogsForTag("error").stream().anyMatch(log -> log.msg.equals("Validation failed:tray too big")));
    }
}
