/*
 * Runs LocationUploader as a started service for journey 55 and driver 7 and checks its upload
 * queue against the test server. Fixes are queued and posted to save_inst_location, and a refused
 * point stays queued and goes again. Points survive the service being destroyed and started again,
 * and low memory empties the queue.
 */
package com.belsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.belsavia.tracking.LocationUploader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Map;

public class LocationUploaderTest extends ServerTestBase {

    private ServiceController<LocationUploader> start() {
        Intent intent = new Intent(app, LocationUploader.class).putExtra("journey", 55).putExtra("user", 7);
        // create() then startCommand(0, 1) runs onCreate and one onStartCommand with flags 0 and
        // start id 1.
        return Robolectric.buildService(LocationUploader.class, intent).create().startCommand(0, 1);
    }

    private static Location fix(double latitude, double longitude, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Accuracy 5 is posted as "5.0", the float's string form.
        fix.setAccuracy(5);
        fix.setTime(time);
        return fix;
    }

    @Test
    public void fixesAreQueuedAndUploadedInOrderUntilTheServerTakesThem() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The first upload is refused with status 0; every later one gets status 1, since the test
        // server repeats its last answer.
        answer("drivermanage/save_inst_location", "{\"status\":0}", "{\"status\":1}");
        ServiceController<LocationUploader> service = start();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both fixes are at 52.5, 13.4, 2000 ms apart; one is queued, and every upload below
        // carries time 1000, so the later fix is not added.
        shadowOf(lm).simulateLocation(fix(52.5, 13.4, 1000));
        shadowOf(lm).simulateLocation(fix(52.5, 13.4, 3000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, LocationUploader.my_queue.size());

        // The refused point stays at the head and goes again on the next pass.
        await(() -> LocationUploader.my_queue.isEmpty());
        // Two posts, the refusal and its retry, both of the fix at time 1000.
        assertEquals(2, sent("drivermanage/save_inst_location").size());
        for (Map<String, String> point : sent("drivermanage/save_inst_location")) {
            assertEquals("7", point.get("ID_driver"));
            assertEquals("55", point.get("ID_journey"));
            assertEquals("52.5", point.get("latitude"));
            assertEquals("13.4", point.get("longitude"));
            assertEquals("5.0", point.get("accuracy"));
            assertEquals("1000", point.get("time"));
            assertEquals("0", point.get("order"));
            assertFalse(point.containsKey("rfid"));
        }
        service.destroy();
    }

    @Test
    public void pointsLeftAtTheStopAreKeptAndSentOnceTheServerTakesThem() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With status 0 as the only answer, every upload is refused and the card point stays
        // queued.
        answer("drivermanage/save_inst_location", "{\"status\":0}");
        ServiceController<LocationUploader> service = start();
        LocationUploader.pushToQueue("417");
        await(() -> !sent("drivermanage/save_inst_location").isEmpty());
        service.destroy();
        // A second start and destroy still leave the card point at the head, so the queue outlives
        // the service instances.
        start().destroy();
        assertEquals("417", LocationUploader.my_queue.peek().getRFID());

        answer("drivermanage/save_inst_location", "{\"status\":1}");
        await(() -> LocationUploader.my_queue.isEmpty());
        List<Map<String, String>> points = sent("drivermanage/save_inst_location");
        assertEquals("417", points.get(points.size() - 1).get("rfid"));
    }

    @Test
    public void lowMemoryDropsThePointsNotYetUploaded() {
        ServiceController<LocationUploader> service = start();
        LocationUploader.pushToQueue("417");
        // Low memory reported to the application empties the queue before any upload has taken the
        // point.
        app.onLowMemory();
        assertTrue(LocationUploader.my_queue.isEmpty());
        service.destroy();
    }
}
