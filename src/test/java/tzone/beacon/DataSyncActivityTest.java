/*
 * Robolectric tests that drive DataSyncActivity through its buttons, token dialog and lifecycle,
 * with a SensorStandIn for the sensor's MAC and, in the upload tests, a DataServerStandIn.
 * Background work reaches the screen through the main looper, so waitFor keeps idling it until a
 * label or button reaches the expected state. The tests read the device, server, sync and upload
 * labels (txt11, txt12, txt21, txt22), the enabled state of Sync and Upload, and the latest toast
 * and dialog. They also check the file written to external storage and the batches the server
 * received.
 */
package tzone.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.renlato.sdk.sensor.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DataSyncActivityTest {

    static final String MAC = "C4:BE:84:00:11:22";

    /**
     * Builds the record times and formats the expected file rows and RTC values, so expected and
     * actual text use the same local time zone.
     */
    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The Device extra holds fields separated by |, and the third becomes the title; setup() takes
     * the activity up to resumed.
     */
    static ActivityController<DataSyncActivity> open(String device) {
        return Robolectric.buildActivity(DataSyncActivity.class, new Intent().putExtra("Device", device)).setup();
    }

    static String text(DataSyncActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A sensor holding the token 123456 and records a minute apart, from -2.5 degrees up.
     */
    static SensorStandIn sensor(int records) throws Exception {
        SensorStandIn sensor = new SensorStandIn(MAC, "123456");
        // Record i is i minutes after the first and reads -2.5 + 0.5·i degrees, so seven records
        // run from -2.5 up to 0.5.
        for (int i = 0; i < records; i++) sensor.addRecord(time(i), -2.5 + i * 0.5);
        return sensor;
    }

    static Date time(int record) throws Exception {
        // Adds whole minutes as milliseconds: record 3 is 180000 ms after the start.
        return new Date(TIME.parse("2026-12-01 08:00:00").getTime() + record * 60000L);
    }

    /**
     * Taps btnConnect, types the token and taps OK.
     */
    static void connect(DataSyncActivity activity, String token) {
        activity.findViewById(R.id.btnConnect).performClick();
        // The token prompt is the latest dialog, and its view is expected to be the EditText.
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(token);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Runs what the screen posts until the condition holds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock limit of 20000 ms; the loop really sleeps between idles, so work on other
        // threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what the activity posted to the main thread, which is where labels and buttons
            // change.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void connectAndSync(DataSyncActivity activity, int records) throws InterruptedException {
        connect(activity, "123456");
        waitFor(() -> activity.findViewById(R.id.btnSync).isEnabled());
        activity.findViewById(R.id.btnSync).performClick();
        // The label shows synced/total, so records/records means every record arrived.
        waitFor(() -> text(activity, R.id.txt21).equals("1、Sync data：" + records + "/" + records));
    }

    static BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        // Each connection adds a BluetoothGatt, so the last one belongs to the current session.
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void opensForOneSensorAndClosesWithoutItsSn() {
        ActivityController<DataSyncActivity> controller = open(MAC + "|-59|SN0001");
        DataSyncActivity activity = controller.get();
        assertEquals("SN0001", text(activity, R.id.txtTitle));
        assertEquals("1、Device：Not connected", text(activity, R.id.txt11));
        assertEquals("2、Server：Not connected", text(activity, R.id.txt12));
        assertEquals("1、Sync data：0/0", text(activity, R.id.txt21));
        assertEquals("2、Waiting to upload：0", text(activity, R.id.txt22));
        assertFalse(activity.findViewById(R.id.btnSync).isEnabled());
        assertFalse(activity.findViewById(R.id.btnUpload).isEnabled());
        // RoboMenu lets the options menu be built without a window; it should hold one item, and
        // selecting settings should return true.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        // Pausing while not connected must not throw.
        controller.pause();

        // With only the MAC in the extra, the activity shows a toast and finishes; idling lets
        // pending main-thread work run before the toast is read.
        DataSyncActivity broken = open(MAC).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Device information is missing", ShadowToast.getTextOfLatestToast());
        assertTrue(broken.isFinishing());
    }

    @Test
    public void connectsSyncsEveryRecordAndLeaves() throws Exception {
        sensor(7);
        DataSyncActivity activity = open(MAC + "|-59|SN0001").get();
        connect(activity, "123456");
        // The connecting dialog stays open until the count 0/7 appears, and by then it is gone.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        waitFor(() -> text(activity, R.id.txt21).equals("1、Sync data：0/7"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("1、Device：Connected", text(activity, R.id.txt11));
        assertTrue(activity.findViewById(R.id.btnSync).isEnabled());

        activity.findViewById(R.id.btnSync).performClick();
        waitFor(() -> text(activity, R.id.txt21).equals("1、Sync data：7/7"));
        // Even at 7/7 the device label still reads Syncing.
        assertEquals("1、Device：Syncing", text(activity, R.id.txt11));
        // No data server answers: the records stay pending and Upload stays disabled.
        assertEquals("2、Server：Not connected", text(activity, R.id.txt12));
        assertEquals("2、Waiting to upload：7", text(activity, R.id.txt22));
        assertFalse(activity.findViewById(R.id.btnUpload).isEnabled());

        // Back is refused with a dialog while the sync task runs.
        activity.findViewById(R.id.btnBack).performClick();
        assertEquals("Please close the task", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(activity.isFinishing());

        // Once the completion dialog shows, the device label returns to Connected; onBackPressed
        // still does not finish the activity, but btnBack now does.
        waitFor(() -> "Synchronization is completed!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("1、Device：Connected", text(activity, R.id.txt11));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongTokenKeepsSyncDisabled() throws Exception {
        sensor(3);
        DataSyncActivity activity = open(MAC + "|-59|SN0001").get();
        connect(activity, "654321");
        // Waits for the connection, then gives a late token result 1.5 s of real time and one idle
        // to arrive before checking that Sync stays disabled and no count was shown.
        waitFor(() -> text(activity, R.id.txt11).equals("1、Device：Connected"));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.btnSync).isEnabled());
        assertEquals("1、Sync data：0/0", text(activity, R.id.txt21));
    }

    @Test
    public void noAnswerEndsTheWaitAfterTenSeconds() {
        // No SensorStandIn is created in this test.
        DataSyncActivity activity = open(MAC + "|-59|SN0001").get();
        connect(activity, "123456");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // idleFor moves the looper clock 10 s forward without waiting, which runs the timeout that
        // closes the dialog with Connection failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void droppedLinkShowsDisconnected() throws Exception {
        SensorStandIn sensor = sensor(3);
        DataSyncActivity activity = open(MAC + "|-59|SN0001").get();
        connect(activity, "123456");
        waitFor(() -> activity.findViewById(R.id.btnSync).isEnabled());
        // After dropLink, idling the main looper delivers the disconnection: a toast, Not
        // connected on the label, and Sync disabled.
        sensor.dropLink();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals("1、Device：Not connected", text(activity, R.id.txt11));
        assertFalse(activity.findViewById(R.id.btnSync).isEnabled());
    }

    @Test
    public void savesSyncedRecordsToFileAcrossPausesAndDestroyEndsTheConnection() throws Exception {
        SensorStandIn sensor = sensor(7);
        // Storage is marked mounted here; withoutStorageNothingIsSaved leaves this out and expects
        // no folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Threads alive before the session, so the wait below looks only at threads the session
        // started.
        Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<DataSyncActivity> controller = open(MAC + "|-59|SN0001");
        // The screen goes off and comes back before and during the sync.
        controller.pause().resume();
        connectAndSync(controller.get(), 7);
        controller.pause().resume();
        // Another pause and resume leaves the sensor sending and the GATT link connected.
        assertTrue(sensor.isSending());
        assertTrue(shadowOf(gatt()).isConnected());
        // Destroy stops the sending and disconnects the link.
        controller.pause().stop().destroy();
        assertFalse(sensor.isSending());
        assertFalse(shadowOf(gatt()).isConnected());
        // The service's worker thread ends with the session.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> !earlier.contains(thread.getKey())
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(DataService.class.getName()))));

        // The file sits under external storage at TZ_Config/<SN>/<today as yyyy-MM-dd>.xls, with
        // the same SN that serves as the title.
        File file = new File(Environment.getExternalStorageDirectory(), "TZ_Config/SN0001/"
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".xls");
        String[] rows = new String(Files.readAllBytes(file.toPath()), "UTF-8").split("\n");
        assertEquals("Time\tTemperature(℃)\tHumidity(%)\tBattery(%)", rows[0]);
        // A header plus seven rows; each row holds the time, the temperature as Java prints a
        // double (-2.5, -2.0, ...), humidity and battery as 0, and ends with a tab.
        assertEquals(8, rows.length);
        for (int i = 0; i < 7; i++) {
            assertEquals(TIME.format(time(i)) + "\t" + (-2.5 + i * 0.5) + "\t0\t0\t", rows[i + 1]);
        }
    }

    @Test
    public void withoutStorageNothingIsSaved() throws Exception {
        sensor(4);
        ActivityController<DataSyncActivity> controller = open(MAC + "|-59|SN0001");
        connectAndSync(controller.get(), 4);
        controller.pause().stop().destroy();
        // The storage state is never set to MEDIA_MOUNTED here, and the test expects no TZ_Config
        // folder at all.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "TZ_Config").exists());
    }

    @Test
    public void uploadsSyncedRecordsInBatchesOfTen() throws Exception {
        sensor(25);
        DataServerStandIn server = new DataServerStandIn();
        try {
            DataSyncActivity activity = open(MAC + "|-59|SN0001").get();
            // The server label turns Connected before any device connection is made.
            waitFor(() -> text(activity, R.id.txt12).equals("2、Server：Connected"));
            connectAndSync(activity, 25);
            waitFor(() -> activity.findViewById(R.id.btnUpload).isEnabled());
            activity.findViewById(R.id.btnUpload).performClick();
            waitFor(() -> text(activity, R.id.txt22).equals("2、Waiting to upload：0"));
            // 25 records go in batches of at most 10: 10, 10, then the remaining 5.
            assertEquals(Arrays.asList(10, 10, 5), server.batches);
            // Records arrive in sync order, with Temperature, Humidity and Battery as numbers and
            // RTC as the formatted time string.
            for (int i = 0; i < 25; i++) {
                assertEquals(-2.5 + i * 0.5, server.records.get(i).getDouble("Temperature"), 0);
                assertEquals(0.0, server.records.get(i).getDouble("Humidity"), 0);
                assertEquals(0.0, server.records.get(i).getDouble("Battery"), 0);
                assertEquals(TIME.format(time(i)), server.records.get(i).getString("RTC"));
            }
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void answersOtherThanAJsonObjectStopNeitherChecksNorUploads() throws Exception {
        sensor(3);
        DataServerStandIn server = new DataServerStandIn();
        try {
            // Plain text fails a check, and the next check follows.
            server.answer = "OK";
            DataSyncActivity activity = open(MAC + "|-59|SN0001").get();
            // Two requests mean a check failed on plain text and a second one followed, while the
            // label stays Not connected.
            waitFor(() -> server.requests >= 2);
            assertEquals("2、Server：Not connected", text(activity, R.id.txt12));
            // With answer cleared, the label is expected to turn Connected.
            server.answer = null;
            waitFor(() -> text(activity, R.id.txt12).equals("2、Server：Connected"));

            // Plain text fails an upload, and the batch is sent again; an array takes it.
            connectAndSync(activity, 3);
            server.answer = "OK";
            waitFor(() -> activity.findViewById(R.id.btnUpload).isEnabled());
            activity.findViewById(R.id.btnUpload).performClick();
            // A second batch means the first was not accepted and was sent again; all three
            // records remain pending.
            waitFor(() -> server.batches.size() >= 2);
            assertEquals("2、Waiting to upload：3", text(activity, R.id.txt22));
            // A JSON array is accepted, and the pending count drops to 0.
            server.answer = "[]";
            waitFor(() -> text(activity, R.id.txt22).equals("2、Waiting to upload：0"));
        } finally {
            server.stop();
        }
    }
}
