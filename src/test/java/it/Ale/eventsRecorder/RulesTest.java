/*
 * Checks three rules through direct calls: the marker query filters by recording and sorts by
 * time, the next-id and more-than-nine checks follow the highest id, and applyGainToShorts scales
 * only the samples it is told to. Each test writes rows through insertRow and reads them back
 * through the database's own queries.
 */
package it.Ale.eventsRecorder;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules that recording and the marker screen rest on: the database's order and ids, and gain.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final EventsDatabase database = new EventsDatabase(RuntimeEnvironment.getApplication());

    /**
     * Writes a marker row with only idRec and msec set, the two columns the ordering test depends
     * on.
     */
    private void insertMarker(int idRec, long msec) {
        ContentValues values = new ContentValues();
        values.put("idRec", idRec);
        values.put("msec", msec);
        database.insertRow("markers", values);
    }

    @Test
    public void markersOfOneRecordingComeInTimeOrder() {
        insertMarker(1, 3000);
        insertMarker(2, 2000);
        insertMarker(1, 1000);
        Cursor markers = database.getMarkers("1");
        assertEquals(2, markers.getCount());
        markers.moveToFirst();
        assertEquals(1000, markers.getLong(markers.getColumnIndex("msec")));
        markers.moveToNext();
        assertEquals(3000, markers.getLong(markers.getColumnIndex("msec")));
    }

    @Test
    public void nextIdAndTheNineRecordingLimitFollowTheLastId() {
        assertEquals(1, database.nextRecordingId());
        for (int i = 0; i < 10; i++) {
            ContentValues values = new ContentValues();
            values.put("nome", "rec");
            database.insertRow("rec", values);
        }
        // Five rows are left (ids 6 to 10), yet the check is true and the next id is 11, so both
        // follow the highest id and not the row count.
        database.deleteRows("rec", "_id <= 5");
        assertTrue(database.hasMoreThanNineRecords());
        assertEquals(11, database.nextRecordingId());
        database.deleteRows("rec", "_id = 10");
        assertFalse(database.hasMoreThanNineRecords());
        assertEquals(10, database.nextRecordingId());
    }

    @Test
    public void gainInDecibelsAppliesToTheSamplesReadAndClips() {
        short[] samples = {1000, -1000, 20000, -20000, 1000};
        RecorderUtils.applyGainToShorts(samples, 4, 6);
        // 6 dB is a factor of about 1.995, so 1000 becomes 1995 and 20000 would pass 39900 and
        // clips to 32767. The fifth sample lies beyond the count of 4 and stays 1000.
        assertArrayEquals(new short[]{1995, -1995, Short.MAX_VALUE, Short.MIN_VALUE, 1000}, samples);
        RecorderUtils.applyGainToShorts(samples, 5, 0);
        assertArrayEquals(new short[]{1995, -1995, Short.MAX_VALUE, Short.MIN_VALUE, 1000}, samples);
    }
}
