package tzone.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataSyncActivityTest {

    static ActivityController<DataSyncActivity> open(String device) {
        Intent intent = new Intent().putExtra("Device", device);
        return Robolectric.buildActivity(DataSyncActivity.class, intent).setup();
    }

    static String text(DataSyncActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensForOneSensorAndClosesWithoutItsSn() {
        ActivityController<DataSyncActivity> controller = open("C4:BE:84:00:11:22|-59|SN0001");
        DataSyncActivity activity = controller.get();
        assertEquals("SN0001", text(activity, R.id.txtTitle));
        assertEquals("1、Device：Not connected", text(activity, R.id.txt11));
        assertEquals("2、Server：Not connected", text(activity, R.id.txt12));
        assertEquals("1、Sync data：0/0", text(activity, R.id.txt21));
        assertEquals("2、Waiting to upload：0", text(activity, R.id.txt22));
        assertFalse(activity.findViewById(R.id.btnSync).isEnabled());
        assertFalse(activity.findViewById(R.id.btnUpload).isEnabled());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        controller.pause();

        DataSyncActivity broken = open("C4:BE:84:00:11:22").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Device information is missing", ShadowToast.getTextOfLatestToast());
        assertTrue(broken.isFinishing());
    }
}
