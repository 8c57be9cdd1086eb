/*
 * Runs once for each of the four screens: it long-presses a track row, picks a set-as item from
 * its menu and checks the system default sound that results. A fake content provider under the
 * "media" authority receives the rows the app inserts, so the test can follow the default URI to
 * the copied file and compare its bytes with the asset. Write-settings access is controlled
 * through its app-op mode and storage through granted permissions, and each test sets both before
 * picking. host.run follows each step so the work the pick starts completes before the asserts.
 */
package com.melrevik.nasthmaninatyadaf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Set as ringtone, notification sound or alarm from each screen's row menu, with the host's
 * permission answers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{0}, {1}, {2}, {3}});
    }

    /**
     * TYPES, ITEMS and the flag columns in the first test line up by index: ringtone, notification
     * sound, alarm.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final int[] ITEMS = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
            R.string.audio_context_menu_alarm_sound};

    private final int screen;
    private Host host;
    private Activity activity;
    private SetRingtoneServiceTest.MediaProvider media;

    public RingtoneTest(int screen) {
        this.screen = screen;
    }

    @Before
    public void open() {
        host = new Host();
        // Registered under the MediaStore authority so the app's inserts and queries reach this
        // fake instead of a real media store.
        media = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
        // Opened directly, not from the dashboard; host.run then starts the services and the list
        // load the screen asked for.
        activity = Robolectric.buildActivity(Dashboard.SCREENS[screen].asSubclass(Activity.class)).setup().get();
        host.run();
    }

    private void allowWriteSettings(boolean allowed) {
        // WRITE_SETTINGS is granted through an app op, not a runtime permission, so the op mode is
        // set; MODE_ERRORED makes the check fail.
        shadowOf((AppOpsManager) activity.getSystemService(Activity.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void pick(int row, int item) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measures and lays out the list at a fixed 480x800 so view holders exist for the rows;
        // without a layout findViewHolderForAdapterPosition returns null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        assertTrue(recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Finds the item by its displayed text rather than by position, and fails below if no
            // item carries that text.
            if (activity.getString(item).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
                host.run();
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(item));
    }

    /**
     * Reads the row's asset bytes: the file name comes from the screen's own track_files array,
     * looked up by name because each screen has separate arrays.
     */
    private byte[] asset(int row) throws Exception {
        String[] files = activity.getResources().getStringArray(activity.getResources().getIdentifier(
                "Audio9357" + screen + "_track_files", "array", activity.getPackageName()));
        try (InputStream in = activity.getAssets().open("Audio9357" + screen + "/playlist_525567_550641_9357" + screen + "/" + files[row])) {
            // available() serves as the size; the assert checks that one read filled the buffer,
            // so a short read cannot pass unnoticed.
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    private byte[] defaultSound(int type) throws Exception {
        // Follows the default sound URI to its row in the fake provider and reads the file named
        // in the DATA column.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        return Files.readAllBytes(new File(media.row(uri).getAsString(MediaStore.MediaColumns.DATA)).toPath());
    }

    @Test
    public void theRowMenuSetsEachSoundFromAnAsset() throws Exception {
        allowWriteSettings(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < TYPES.length; i++) {
            // i % 2 alternates rows 0, 1, 0 for ringtone, notification and alarm, so each row's
            // asset is used.
            pick(i % 2, ITEMS[i]);
            assertArrayEquals(asset(i % 2), defaultSound(TYPES[i]));
            // The inserted row also carries the flag for its own type set true.
            assertTrue(media.row(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[i])).getAsBoolean(flags[i]));
        }
    }

    @Test
    public void writeSettingsIsAskedForFirstAndTheRequestGoesOnWhenGranted() throws Exception {
        // With write settings denied, picking the item shows a prompt with the request message
        // instead of setting anything.
        allowWriteSettings(false);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(1, ITEMS[1]);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts the system write-settings screen for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Access is granted before the result comes back, so the held request goes on and sets row
        // 1 as the notification sound.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertArrayEquals(asset(1), defaultSound(TYPES[1]));
    }

    @Test
    public void aDeniedPermissionSetsNothingAndDropsTheRequest() {
        allowWriteSettings(true);
        // Storage is not granted, so the pick asks for WRITE_EXTERNAL_STORAGE first.
        pick(0, ITEMS[2]);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers that request as denied; afterwards no alarm default exists.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[2]));

        // A later write-settings result, even with storage now granted, finds no pending request
        // and sets nothing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        activity.startActivityForResult(settings, 50);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[2]));
    }

    @Test
    public void aLiveStreamIsRefusedWithAToast() {
        allowWriteSettings(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 4 is the live stream; the toast names the sound kind using the ringtone label, and
        // no default is set.
        pick(4, ITEMS[0]);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[0]));
    }
}
