/*
 * Builds the main screen through its full start-up, then prints its title, the size of the
 * recordings list, the label and enabled state of the record and pause buttons, and the static
 * recordings folder.
 */
package it.Ale.eventsRecorder;

import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.Ale.eventsRecorderFree.R;

/**
 * The start, not a test: launches the main screen in Robolectric, the Android host here, and prints
 * what it shows. Its name keeps it out of surefire's default run; the README runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // setup() runs the activity from creation through resume, so the views and the action bar
        // are ready to read.
        recorderMain main = Robolectric.buildActivity(recorderMain.class).setup().get();
        System.out.println("== " + main.getSupportActionBar().getTitle() + " ==");
        ListView recordings = (ListView) main.findViewById(R.id.lista_rec);
        System.out.println("Recordings: " + recordings.getCount());
        for (int id : new int[]{R.id.record_button, R.id.pause_button}) {
            Button button = (Button) main.findViewById(id);
            System.out.println("[" + button.getText() + "]" + (button.isEnabled() ? "" : " (disabled)"));
        }
        System.out.println("Recordings folder: " + RecorderUtils.eventsRecorderDir);
    }
}
