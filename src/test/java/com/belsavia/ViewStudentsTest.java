/*
 * Checks the driver's student list against a stubbed server answer. The screen requests the roster
 * for the current journey, draws one row per student with an icon chosen by status, and turns a
 * confirmed tap into a queued check-in. The helpers row and icon read rows back by forcing a
 * layout and asking Robolectric which resource each icon drawable came from. signIn and tracking
 * run before the screen opens.
 */
package com.belsavia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsavia.tracking.LocationUploader;
import com.belsavia.views.R;
import com.belsavia.views.ViewStudents;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ViewStudentsTest extends ServerTestBase {

    private static View row(RecyclerView list, int position) {
        // A RecyclerView creates no child rows until it is measured and laid out, and the index is
        // the child's place on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void studentsAreListedAndACheckInIsQueued() throws Exception {
        signIn();
        tracking();
        answer("drivermanage/get_all_students_tracking", "{\"status\":1,\"student_data\":["
                + "{\"student_name\":\"Ana\",\"stop\":\"Mill Lane\",\"rfid_no\":\"417\",\"status\":0},"
                + "{\"student_name\":\"Ben\",\"stop\":\"Church\",\"rfid_no\":\"418\",\"status\":1},"
                + "{\"student_name\":\"Cai\",\"stop\":\"Bridge\",\"rfid_no\":\"419\",\"status\":2}]}");
        ViewStudents screen = Robolectric.setupActivity(ViewStudents.class);
        settle();
        assertEquals("55", sent("drivermanage/get_all_students_tracking").get(0).get("ID_journey"));

        RecyclerView list = screen.findViewById(R.id.rvv3);
        View ana = row(list, 0);
        assertEquals("Ana", ((TextView) ana.findViewById(R.id.textView11)).getText().toString());
        assertEquals("Mill Lane", ((TextView) ana.findViewById(R.id.textView14)).getText().toString());
        // Status 0 shows the waiting icon, 1 the checked icon and 2 the not-checked icon.
        assertEquals(R.drawable.ic_wait_checked, icon(ana));
        assertEquals(R.drawable.ic_checked, icon(row(list, 1)));
        assertEquals(R.drawable.ic_not_checked, icon(row(list, 2)));

        ana.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted, so the queue and the redrawn row are ready to
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("417", LocationUploader.my_queue.peek().getRFID());
        assertEquals(R.drawable.ic_checked, icon(row(list, 0)));
    }
}
