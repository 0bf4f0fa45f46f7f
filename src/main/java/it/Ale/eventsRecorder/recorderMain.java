/*
 * Drives recording from the main screen. Record inserts a row in "rec", starts RecService with the
 * format settings and registers for marker broadcasts; Stop, or RecService's stop callback, stops
 * the service, saves the duration and reloads the list. Recorded time is kept here with the
 * elapsed-realtime clock, not read from the recorder, and it is what both markers and the saved
 * duration use. startRecording and stopRecording must alternate, which serviceIntent guards.
 */
package it.Ale.eventsRecorder;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import it.Ale.eventsRecorderFree.R;

import java.io.File;

import static it.Ale.eventsRecorder.RecorderUtils.eventsRecorderDir;
import static it.Ale.eventsRecorder.RecorderUtils.formatDuration;

/**
 * Main screen: lists the recordings newest first and records, pauses and stops through
 * RecService. While recording it takes the notification's "insert marker" action.
 */
public class recorderMain extends ActionBarActivity implements View.OnClickListener, RecordingStopListener {

    /**
     * Opened once per activity; every insert, update and list cursor goes through it.
     */
    private EventsDatabase database;
    private SharedPreferences preferences;
    private SimpleCursorAdapter adapter;
    private Button recordButton, pauseButton;
    /**
     * Non-null while a recording runs.
     */
    private Intent serviceIntent = null;
    /**
     * Row id of the recording in progress; markers and the final duration are written against it.
     */
    private long recordingId;
    /**
     * Number shown on the notification's marker action; it starts at 1 and goes up with each
     * marker.
     */
    private int nMarker;
    /**
     * Recorded time is what came before the last pause, plus the stretch since startedAt unless
     * paused.
     */
    private long recordedBeforePause, startedAt;
    private boolean paused;

    /**
     * Registered only between startRecording and stopRecording, so markers can only land on the
     * recording in progress.
     */
    private BroadcastReceiver newMarkerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ContentValues values = new ContentValues();
            values.put("idRec", recordingId);
            // The marker time is taken when the broadcast arrives, so it follows the pause rules
            // of recordedTime.
            values.put("nome", preferences.getString("defaultMarkerName", "Marker"));
            values.put("msec", recordedTime());
            database.insertRow("markers", values);
            // Same id as the service's notification, so its action label moves to the next number.
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Pre-increment: after the first marker the action reads 2, the number the next marker
            // will get.
            manager.notify(1991, RecService.buildNotification(context, ++nMarker));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolBarMainActivity));

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        database = new EventsDatabase(this);

        ListView recordingList = (ListView) findViewById(R.id.lista_rec);
        // The cursor is swapped by changeCursor in stopRecording, which closes the old one.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, database.getRecordingsNewestFirst(),
                new String[]{"nome", "data"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        recordingList.setAdapter(adapter);
        recordingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                Cursor recording = (Cursor) parent.getItemAtPosition(position);
                Intent intent = new Intent(recorderMain.this, Marker.class);
                // Marker receives the row id as a String, not a long.
                intent.putExtra("idRecord", String.valueOf(id));
                intent.putExtra("nomeRecord", recording.getString(recording.getColumnIndex("nome")));
                startActivity(intent);
            }
        });

        recordButton = (Button) findViewById(R.id.record_button);
        recordButton.setOnClickListener(this);
        pauseButton = (Button) findViewById(R.id.pause_button);
        pauseButton.setOnClickListener(this);

        AppRater.rateIfDue(this);
    }

    public void onClick(View view) {
        if (view.equals(recordButton)) {
            if (serviceIntent == null) {
                startRecording();
            } else {
                stopRecording();
            }
        }
        // After a fallback RecService has stored Amr, whose recorder cannot pause.
        if (view.equals(pauseButton) && !preferences.getString("type", "Amr").equals("Amr")) {
            if (paused) {
                RecService.resumeRecording();
                // Only the start of the new stretch moves; recordedBeforePause already holds the
                // earlier time.
                startedAt = SystemClock.elapsedRealtime();
                pauseButton.setText(R.string.pause);
            } else {
                RecService.pauseRecording();
                // Read before paused flips, so the stretch since startedAt is still counted.
                // Example: 1 s, pause, 5 s wait, resume, 1 s gives 2000 ms.
                recordedBeforePause = recordedTime();
                pauseButton.setText(R.string.resume);
            }
            paused = !paused;
        }
    }

    private void startRecording() {
        String type = preferences.getString("type", "Amr");
        // The name is fixed before the service starts, e.g. "1.wav", so it keeps the chosen
        // extension even if RecService later stores another format.
        String name = database.nextRecordingId() + "." + type.toLowerCase();

        ContentValues values = new ContentValues();
        values.put("nome", name);
        values.put("data", database.currentDate());
        values.put("luogo", preferences.getString("place", ""));
        recordingId = database.insertRow("rec", values);

        serviceIntent = new Intent(this, RecService.class);
        serviceIntent.putExtra("nameRec", name);
        serviceIntent.putExtra("format", type);
        serviceIntent.putExtra("frequency", preferences.getString("quality", "0"));
        // Gain and source are stored as strings; a non-numeric value throws NumberFormatException
        // here, before the service starts.
        serviceIntent.putExtra("gain", Integer.parseInt(preferences.getString("gain", "0")));
        serviceIntent.putExtra("audioSource", Integer.parseInt(preferences.getString("audioSource", "0")));
        if (type.equals("Mp3")) {
            serviceIntent.putExtra("bitrate", Integer.parseInt(preferences.getString("bitrate", "64")));
        }
        // Set before startService, so a stop from the capture thread has somewhere to go from the
        // start.
        RecService.setListener(this);
        registerReceiver(newMarkerReceiver, new IntentFilter("newMarkerAction"));
        startService(serviceIntent);

        // Counters reset here rather than in stopRecording, so each recording starts at marker 1
        // and zero time.
        nMarker = 1;
        recordedBeforePause = 0;
        startedAt = SystemClock.elapsedRealtime();
        paused = false;
        recordButton.setText(R.string.stop);
        // Only the Mp3 and Wav recorders can pause.
        pauseButton.setEnabled(!type.equals("Amr"));
    }

    private void stopRecording() {
        stopService(serviceIntent);
        serviceIntent = null;
        // Balances the registerReceiver in startRecording; unregistering without it throws, which
        // the serviceIntent check prevents.
        unregisterReceiver(newMarkerReceiver);

        ContentValues values = new ContentValues();
        // Paused time is left out: 1 s, a 5 s pause, then 1 s saves "00:00:02".
        values.put("durata", formatDuration((int) recordedTime()));
        database.updateRow("rec", recordingId, values);
        adapter.changeCursor(database.getRecordingsNewestFirst());

        recordButton.setText(R.string.record);
        pauseButton.setText(R.string.pause);
        pauseButton.setEnabled(false);
    }

    private long recordedTime() {
        // While paused the clock is frozen at the time taken when pausing.
        if (paused) {
            return recordedBeforePause;
        }
        return recordedBeforePause + SystemClock.elapsedRealtime() - startedAt;
    }

    /**
     * Storage reached the reserve: stops and saves as the button does. It may come on the capture
     * thread.
     */
    @Override
    public void onRecordingStopped() {
        // The callback may come on the capture thread, and views and the adapter must be touched
        // on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // Guards against a second stop when the user already pressed Stop before the
                // runnable ran.
                if (serviceIntent != null) {
                    stopRecording();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.settings_main_activity) {
            startActivity(new Intent(this, Preferences.class));
        }
        if (id == R.id.share_main_activity) {
            shareRecordings();
        }
        return super.onOptionsItemSelected(item);
    }

    //Zips every recording's file into one zip and offers it to other apps
    private void shareRecordings() {
        Cursor recordings = database.getRecordingNames();
        String[] files = new String[recordings.getCount()];
        // Each name goes at the cursor's position, so files matches the row order and has no gaps.
        while (recordings.moveToNext()) {
            files[recordings.getPosition()] = eventsRecorderDir + recordings.getString(recordings.getColumnIndex("nome"));
        }
        recordings.close();

        String zipPath = eventsRecorderDir + "recordings.zip";
        // Every run writes the zip at the same path, so a share always offers the current set of
        // files.
        new ZipArchiver(files, zipPath).zip();

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/zip");
        // The intent carries a file: Uri pointing at the zip in the recordings folder.
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(zipPath)));
        startActivity(share);
    }
}
