package au.jallemex.app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.db.table.TrackingPoint;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainApplicationTest extends AppTestCase {

    @Test
    public void appStartsWithItsDatabase() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        assertNotNull(MainApplication.gson);
        assertNotNull(MainApplication.client);
        assertTrue(app.getDatabasePath(MainApplication.databaseHelper_.getDatabaseName()).exists());

        TrackingPoint point = new TrackingPoint();
        point.setLat(-33.5);
        point.setBooking_id(7);
        point.save();
        assertEquals(7, MainApplication.trackingPointDao.queryForAll().get(0).getBooking_id());
    }
}
