/*
 * Checks the Marker screen, opened from recorderMain's list on a recording whose player reports
 * 60000 ms. open builds the rows, registers the media info and follows the click from the main
 * screen, so Marker gets the same extras as in use. The tests reach Marker's private player and
 * action mode by reflection and drive its dialogs through the latest AlertDialog. Seeks finish
 * only when the main looper idles, so positions are always read through position().
 */
package it.Ale.eventsRecorder;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import it.Ale.eventsRecorderFree.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Marker, opened from the main screen's list on a one-minute recording that Robolectric's
 * MediaPlayer stand-in plays.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shares the app's database file with the screens, so rows written here are what recorderMain
     * and Marker load.
     */
    private final EventsDatabase database = new EventsDatabase(context);
    private Marker marker;

    private void open(long... markerTimes) {
        ContentValues recording = new ContentValues();
        recording.put("nome", "1.wav");
        // The first inserted row, so it has id 1 and is the list's only item.
        long id = database.insertRow("rec", recording);
        for (long msec : markerTimes) {
            ContentValues values = new ContentValues();
            values.put("idRec", id);
            // Each marker is named after its time, so rows read as "at 1000 1000".
            values.put("nome", "at " + msec);
            values.put("msec", msec);
            database.insertRow("markers", values);
        }
        // 60000 ms duration and no preparation delay for the file path Marker will open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RecorderUtils.eventsRecorderDir + "1.wav"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        recorderMain main = Robolectric.buildActivity(recorderMain.class).setup().get();
        shadowOf((ListView) main.findViewById(R.id.lista_rec)).performItemClick(0);
        // Marker is built from the intent recorderMain started, with its id and name extras.
        marker = Robolectric.buildActivity(Marker.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @After
    public void releasePlayer() {
        if (marker != null) {
            // The player is a static field of Marker, so it outlives any single instance;
            // finishing the activity ends each test's use of it.
            marker.finish();
        }
    }

    private void click(int id) {
        marker.findViewById(id).performClick();
    }

    private String shown(int id) {
        return ((TextView) marker.findViewById(id)).getText().toString();
    }

    private ListView markerList() {
        return (ListView) marker.findViewById(R.id.lista_marker);
    }

    private String markerRow(int position) {
        Cursor row = (Cursor) markerList().getItemAtPosition(position);
        // Name and time in one string, e.g. "Spot 10000".
        return row.getString(row.getColumnIndex("nome")) + " " + row.getLong(row.getColumnIndex("msec"));
    }

    private static void confirm() {
        // Presses the dialog's positive button and idles so its work, including list updates,
        // runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Where the player is once its seeks are done (Robolectric's player completes them on the looper).
     */
    private static int position() {
        // Lets the pending seek complete before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ReflectionHelpers.<MediaPlayer>getStaticField(Marker.class, "mediaPlayer").getCurrentPosition();
    }

    private static void answer(int inputId, String text) {
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(inputId)).setText(text);
        confirm();
    }

    private ActionMode select(int... positions) {
        ListView list = markerList();
        // A long click starts the action mode with the first row checked; the listener is called
        // directly with no row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, positions[0], list.getItemIdAtPosition(positions[0]));
        for (int i = 1; i < positions.length; i++) {
            // Later clicks toggle the check of each row while the action mode is open.
            list.performItemClick(null, positions[i], list.getItemIdAtPosition(positions[i]));
        }
        // The action mode is read from Marker's private field; it is null once the mode has
        // finished.
        return ReflectionHelpers.getField(marker, "actionMode");
    }

    @Test
    public void playsPausesSeeksLoopsAndJumpsToATappedMarker() {
        open(30000);
        Button play = (Button) marker.findViewById(R.id.play_marker);
        SeekBar bar = (SeekBar) marker.findViewById(R.id.progressBar_marker);
        // The end label shows the full 60000 ms as "00:01:00".
        assertEquals("00:01:00", shown(R.id.fine_marker));

        click(R.id.play_marker);
        // Play swaps the button's background to the pause icon and back.
        assertEquals(R.drawable.ic_action_pause, shadowOf(play.getBackground()).getCreatedFromResId());
        click(R.id.play_marker);
        assertEquals(R.drawable.ic_action_play, shadowOf(play.getBackground()).getCreatedFromResId());

        click(R.id.avanti_marker);
        // Each forward press moves 5000 ms, each back press 5000 ms back; a long back press goes
        // to the start.
        assertEquals(5000, position());
        click(R.id.avanti_marker);
        assertEquals(10000, position());
        click(R.id.indietro_marker);
        assertEquals(5000, position());
        marker.findViewById(R.id.indietro_marker).performLongClick();
        assertEquals(0, position());

        bar.setProgress(42000);
        // Releasing the bar seeks to its progress and updates the time label.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("00:00:42", shown(R.id.inizio_marker));
        assertEquals(42000, position());

        shadowOf(marker).clickMenuItem(R.id.looping_media_player);
        assertEquals("Looping ON", ShadowToast.getTextOfLatestToast());
        shadowOf(marker).clickMenuItem(R.id.looping_media_player);
        assertEquals("Looping OFF", ShadowToast.getTextOfLatestToast());

        shadowOf(markerList()).performItemClick(0);
        // Tapping a marker row moves label, bar and player to its time, 30000 ms.
        assertEquals("00:00:30", shown(R.id.inizio_marker));
        assertEquals(30000, bar.getProgress());
        assertEquals(30000, position());
    }

    @Test
    public void insertsMarkersByNameOrDefaultAndDeletesAll() {
        // The default name used when the marker dialog is left empty.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("defaultMarkerName", "Spot").commit();
        open();
        Menu menu = new RoboMenu(context);
        marker.onCreateOptionsMenu(menu);
        marker.onPrepareOptionsMenu(menu);
        // No markers yet, so delete-all is disabled.
        assertFalse(menu.findItem(R.id.delete_all_marker_activity).isEnabled());

        click(R.id.avanti_marker);
        shadowOf(marker).clickMenuItem(R.id.insert_marker_marker_activity);
        // Inserted at 5000 ms, the position after one forward press.
        answer(R.id.insert_marker, "applause");
        click(R.id.avanti_marker);
        shadowOf(marker).clickMenuItem(R.id.insert_marker_marker_activity);
        // An empty name falls back to the "Spot" default; this marker lands at 10000 ms.
        answer(R.id.insert_marker, "");
        // Rows are ordered by time, so the 5000 ms marker comes first.
        assertEquals("applause 5000", markerRow(0));
        assertEquals("Spot 10000", markerRow(1));
        marker.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.delete_all_marker_activity).isEnabled());

        shadowOf(marker).clickMenuItem(R.id.delete_all_marker_activity);
        confirm();
        assertEquals(0, markerList().getCount());
    }

    @Test
    public void selectedMarkersAreRenamedMovedAndDeleted() {
        open(1000, 2000, 3000);
        ActionMode mode = select(0);
        mode.getMenu().performIdentifierAction(R.id.rename, 0);
        answer(R.id.editText1, "at 1000");
        // The name is already used by a marker, so the test expects the sameName toast.
        assertEquals(context.getString(R.string.sameName), ShadowToast.getTextOfLatestToast());
        mode.getMenu().performIdentifierAction(R.id.rename, 0);
        answer(R.id.editText1, "intro");
        assertEquals("intro 1000", markerRow(0));
        // A successful rename ends the action mode.
        assertNull(ReflectionHelpers.getField(marker, "actionMode"));

        click(R.id.avanti_marker);
        assertEquals(5000, position());
        // Row 0 checked, unchecked again, then row 1 checked: row 1 is the one moved
        select(0, 0, 1).getMenu().performIdentifierAction(R.id.modify_position, 0);
        confirm();
        // The moved marker now has the latest time, 5000 ms, so it sorts last.
        assertEquals("at 2000 5000", markerRow(2));

        mode = select(0, 1);
        // Rename is not offered with two rows checked.
        assertNull(mode.getMenu().findItem(R.id.rename));
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        confirm();
        assertEquals(1, markerList().getCount());
        // Rows 0 and 1 ("intro" and "at 3000") are gone, leaving the moved marker.
        assertEquals("at 2000 5000", markerRow(0));
    }

    @Test
    public void checkedRowPassesItsStateToItsCheckableChildren() {
        CheckableRelativeLayout row = new CheckableRelativeLayout(context, null);
        CheckBox box = new CheckBox(context);
        row.addView(box);
        // Called by hand because the row is built in code, not inflated.
        row.onFinishInflate();
        // Checking the row must check its checkable child.
        row.setChecked(true);
        assertTrue(box.isChecked());
        // Toggle flips row and child together.
        row.toggle();
        assertFalse(row.isChecked());
        assertFalse(box.isChecked());
    }
}
