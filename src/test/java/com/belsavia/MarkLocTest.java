/*
 * Marks a fix through the mark screen with a signed-in driver on journey 55. It checks that the
 * post carries the driver, the journey, the typed name and the fix's coordinates, and that the
 * server's msg is toasted and the screen closes.
 */
package com.belsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.belsavia.tracking.LocationUploader;
import com.belsavia.views.MarkLoc;
import com.belsavia.views.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class MarkLocTest extends ServerTestBase {

    @Test
    public void theCurrentFixIsMarkedUnderItsName() throws Exception {
        signIn();
        tracking();
        // The fix is set before the screen is built, since onCreate reads LocationUploader.loc to
        // show it.
        LocationUploader.loc = new Location(LocationManager.GPS_PROVIDER);
        LocationUploader.loc.setLatitude(52.5);
        LocationUploader.loc.setLongitude(13.4);
        answer("drivermanage/mark_location", "{\"status\":1,\"msg\":\"Location marked\"}");

        MarkLoc screen = Robolectric.setupActivity(MarkLoc.class);
        ((EditText) screen.findViewById(R.id.et_locname)).setText("School gate");
        screen.findViewById(R.id.btn_mark).performClick();
        settle();

        Map<String, String> form = sent("drivermanage/mark_location").get(0);
        assertEquals("7", form.get("user"));
        assertEquals("55", form.get("ID_journey"));
        assertEquals("School gate", form.get("name"));
        // The doubles go out in their Java string form, so 52.5 is posted as "52.5".
        assertEquals("52.5", form.get("latitude"));
        assertEquals("13.4", form.get("longitude"));
        assertEquals("Location marked", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
