/*
 * Plays one recording and manages its time markers, which are stored in EventsDatabase rows keyed
 * by recordId. The MediaPlayer is static, so it is shared across instances of this activity.
 * Tapping a marker seeks the player to it. The options menu adds a marker at the current position,
 * deletes all markers or toggles looping. A long press opens an action mode that renames, deletes
 * or repositions the checked markers. While playing, a background thread wakes every second and
 * posts updateProgressTask to the UI thread, which moves the seek bar and time text and scrolls
 * the list to a marker close to the playhead.
 */
package it.Ale.eventsRecorder;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import it.Ale.eventsRecorderFree.R;

import java.io.IOException;

import org.apache.commons.lang3.text.WordUtils;

import static it.Ale.eventsRecorder.RecorderUtils.eventsRecorderDir;
import static it.Ale.eventsRecorder.RecorderUtils.formatDuration;

public class Marker extends ActionBarActivity implements View.OnClickListener {

    /**
     * onCreate builds a player only when this is null, and finish() releases it and sets it back
     * to null. A recreated activity therefore keeps the player, and the playback, that it already
     * had.
     */
    private static MediaPlayer mediaPlayer = null;
    private Button playButton, forwardButton, rewindButton;
    private SeekBar progressBar = null;
    private TextView currentTimeView;
    private EditText renameInput = null;
    private ListView markerList;
    private EventsDatabase database = null;
    private Cursor markerCursor;
    private MarkerListAdapter adapter;
    private Context appContext, activityContext;
    /**
     * duration is cached in onCreate from the player, while markerId is filled by loadMarker and
     * later read by the dialog callbacks.
     */
    private int duration, markerId;
    /**
     * markerName and markerId describe the marker most recently loaded from markerCursor; the
     * rename and move dialogs rely on these fields keeping that value until the user confirms.
     */
    private String markerName, recordId;
    private final String basePath = eventsRecorderDir;
    private Runnable timeUpdateTask;
    private String defaultMarkerName;
    /**
     * Names the only thread whose loop may keep running: timeUpdateTask loops only while this
     * field equals its own thread, so clearing or replacing it stops an older loop.
     */
    private Thread timeUpdater = null;
    private ActionMode actionMode = null;
    private Animation blinkAnimation = null;

    /**
     * Runs on the UI thread. A null timeUpdater means the updater was stopped, so a post that was
     * already queued changes nothing. The list scrolls to the first marker strictly within 500 ms
     * of the playhead. Example: at 12000 ms, a marker at 12400 passes (11500 < 12400 < 12500), but
     * one at 11500 does not.
     */
    private Runnable updateProgressTask = new Runnable() {
        public void run() {
            if (timeUpdater != null) {
                int time = mediaPlayer.getCurrentPosition();
                // Positions at or past the cached duration are ignored, so the seek bar never goes
                // beyond its max.
                if (time < duration) {
                    if (markerCursor.getCount() > 0) {
                        // Resets to before the first row so that the following moveToNext loop
                        // also visits row 0.
                        markerCursor.moveToPosition(-1);
                        while (markerCursor.moveToNext()) {
                            int indexMsec = markerCursor.getColumnIndex("msec");
                            long markerTime = markerCursor.getLong(indexMsec);
                            if (markerTime > (time - 500) && markerTime < (time + 500)) {
                                // The API level check chooses smoothScrollToPositionFromTop where
                                // it exists and falls back to setSelection on older versions.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                    markerList.smoothScrollToPositionFromTop(markerCursor.getPosition(), 0);
                                } else {
                                    markerList.setSelection(markerCursor.getPosition());
                                }
                                break;
                            }
                        }
                    }
                    currentTimeView.setText(formatDuration(time));
                    progressBar.setProgress(time);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marker_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBarMarkerActivity);
        setSupportActionBar(toolbar);

        appContext = getApplicationContext();
        activityContext = this;

        Intent intent = getIntent();
        // The "idRecord" extra selects the markers. The "nomeRecord" extra is both the toolbar
        // title and the file name appended to basePath.
        recordId = intent.getStringExtra("idRecord");
        String recordName = intent.getStringExtra("nomeRecord");
        toolbar.setTitle(recordName);

        markerList = (ListView) this.findViewById(R.id.lista_marker);

        playButton = (Button) this.findViewById(R.id.play_marker);
        playButton.setOnClickListener(this);
        forwardButton = (Button) this.findViewById(R.id.avanti_marker);
        forwardButton.setOnClickListener(this);
        rewindButton = (Button) this.findViewById(R.id.indietro_marker);
        rewindButton.setOnClickListener(this);
        progressBar = (SeekBar) this.findViewById(R.id.progressBar_marker);
        currentTimeView = (TextView) this.findViewById(R.id.inizio_marker);
        TextView fineRegistrazione = (TextView) this.findViewById(R.id.fine_marker);
        TextView listEmpty = (TextView) this.findViewById(R.id.emptyMarker);
        markerList.setEmptyView(listEmpty);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        defaultMarkerName = preferences.getString("defaultMarkerName", "Marker");

        blinkAnimation = AnimationUtils.loadAnimation(appContext, R.anim.flash);
        database = new EventsDatabase(appContext);
        // markerCursor is still null at this point; refreshMarkers on the next lines queries it
        // and swaps it into the adapter.
        adapter = new MarkerListAdapter(appContext, R.layout.marker_list, markerCursor,
                new String[]{"nome", "msec"}, new int[]{R.id.text_list, R.id.secondi});
        markerList.setAdapter(adapter);
        refreshMarkers();

        // A long press jumps straight to the start, while a short click steps back 5 s in onClick.
        rewindButton.setOnLongClickListener(new Button.OnLongClickListener() {
            public boolean onLongClick(View v) {
                mediaPlayer.seekTo(0);
                return true;
            }
        });

        markerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                // While an action mode is open, a tap only updates the selection and never seeks;
                // the row's checked state, as read from the list, is written back to it.
                if (actionMode != null) {
                    SparseBooleanArray checked = markerList.getCheckedItemPositions();
                    markerList.setItemChecked(position, checked.get(position));

                    int selectedItems = getCheckedCount();

                    // onPrepareActionMode inflates the single-selection menu for at most one
                    // checked row and the multi-selection menu otherwise, so only counts of 1 and
                    // 2 sit on that boundary.
                    if (selectedItems == 1 || selectedItems == 2) {
                        actionMode.invalidate();
                    }
                } else {
                    // List positions match cursor rows because the adapter is fed from this same
                    // cursor. The seek bar and time text are set at once instead of waiting for
                    // the next updater tick.
                    markerCursor.moveToPosition(position);
                    int timeColumn = markerCursor.getColumnIndexOrThrow("msec");
                    // The msec column is read as long and narrowed to int, because seekTo and
                    // setProgress take int.
                    int markerTime = (int) markerCursor.getLong(timeColumn);
                    mediaPlayer.seekTo(markerTime);
                    progressBar.setProgress(markerTime);
                    currentTimeView.setText(formatDuration(markerTime));
                }
            }
        });

        markerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Switches the list to multiple choice and checks the pressed row before starting
                // the action mode; onDestroyActionMode undoes both.
                markerList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                markerList.setItemChecked(position, true);
                actionMode = startSupportActionMode(actionModeCallback);
                return true;
            }
        });


        // Can only become true when a new player was built in this call; a player that is still
        // held statically skips loading and counts as success.
        boolean scheda_inesistente = false;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // The data source is basePath plus the recording name from the intent; any of the
            // three caught exceptions marks the file as unreadable.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(this.basePath + recordName);
                mediaPlayer.prepare();
            } catch (IllegalStateException e) {
                scheda_inesistente = true;
            } catch (IOException e) {
                scheda_inesistente = true;
            } catch (IllegalArgumentException e) {
                scheda_inesistente = true;
            }
        }

        // On success the seek bar, completion listener and updater task are set up. On failure a
        // toast is shown and the play, forward and rewind buttons are disabled.
        if (!scheda_inesistente) {

            duration = mediaPlayer.getDuration();
            progressBar.setProgress(0);
            // The seek bar max equals the duration in milliseconds, so every progress value is a
            // position that can be passed directly to seekTo.
            progressBar.setMax(mediaPlayer.getDuration());
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seeking happens only when the drag ends; onProgressChanged does nothing, so
                    // a drag in progress does not move playback.
                    int progressCompleted = seekBar.getProgress();
                    currentTimeView.setText(formatDuration(progressCompleted));
                    progressBar.setProgress(progressCompleted);
                    mediaPlayer.seekTo(progressCompleted);
                }
            });

            fineRegistrazione.setText(formatDuration(mediaPlayer.getDuration()));
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer m) {
                    // At the end of playback this restores the play icon, leaves the player paused
                    // at 0, and stops the updater so no further ticks arrive.
                    playButton.setBackgroundResource(R.drawable.ic_action_play);
                    currentTimeView.setText("00:00");
                    m.start();
                    m.pause();
                    m.seekTo(0);
                    progressBar.setProgress(0);
                    stopTimeUpdater();
                }
            });

            timeUpdateTask = new Runnable() {
                public void run() {
                    // Stopping works by clearing or replacing timeUpdater. The loop notices only
                    // after its current one-second sleep.
                    while (timeUpdater == Thread.currentThread()) {
                        try {
                            // Each post comes after a full one-second sleep, so the first UI
                            // update arrives about one second after start. An interrupt is only
                            // printed, and the loop goes on.
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        // Views may only be touched on the UI thread, so the actual update is
                        // handed to runOnUiThread.
                        runOnUiThread(updateProgressTask);
                    }
                }
            };
        } else {
            Toast t = Toast.makeText(appContext, "Error reading", Toast.LENGTH_LONG);
            t.show();
            playButton.setEnabled(false);
            forwardButton.setEnabled(false);
            rewindButton.setEnabled(false);
        }
        // A fresh start shows zero. On recreation, a player that is still playing gets the pause
        // icon and its current time restored.
        if (savedInstanceState == null) {
            currentTimeView.setText("00:00:00");
        } else {
            if (mediaPlayer.isPlaying()) {
                playButton.setBackgroundResource(R.drawable.ic_action_pause);
                int time = mediaPlayer.getCurrentPosition();
                if (time < duration) {
                    currentTimeView.setText(formatDuration(time));
                    progressBar.setProgress(time);
                }
            }
        }
    }

    /**
     * Clears the field only; it neither interrupts nor joins the thread.
     */
    private void stopTimeUpdater() {
        if (timeUpdater != null) {
            timeUpdater = null;
        }
    }

    /**
     * Each call creates a new thread and overwrites the field, so any previous loop sees the
     * mismatch and ends after its sleep.
     */
    private void startTimeUpdater() {
        timeUpdater = new Thread(null, timeUpdateTask, "aggiornaTempo");
        timeUpdater.start();
    }

    @Override
    protected void onResume() {
        // onPause stopped the updater, so it is restarted here, but only if the player is still
        // playing.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                startTimeUpdater();
            } else {
                if (mediaPlayer.getCurrentPosition() != 0) {
                    System.out.println("dalla pausa");
                }

            }
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stopping the updater here means no UI ticks arrive while the activity is in the
        // background.
        stopBlinkAnimation();
        stopTimeUpdater();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_marker_activity, menu);
        return true;
    }

    /**
     * Re-queries the markers of recordId and replaces the adapter's cursor;
     * CursorAdapter.changeCursor closes the old one. Keeping the field and the adapter on the same
     * cursor lets list positions be used as cursor rows.
     */
    public void refreshMarkers() {
        markerCursor = database.getMarkers(recordId);
        adapter.changeCursor(markerCursor);
        adapter.notifyDataSetChanged();
    }

    /**
     * Counts checked rows through their ids; both onItemClick and onPrepareActionMode use it.
     */
    private int getCheckedCount() {
        return markerList.getCheckedItemIds().length;
    }

    @Override
    public void onBackPressed() {
        // Stops playback before leaving, so the static player does not keep sounding while the
        // activity finishes.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Closes the current cursor and the database helper created in onCreate.
        if (markerCursor != null) {
            markerCursor.close();
        }
        if (database != null) {
            database.close();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The updater is stopped before the static player is released and set to null. A queued
        // updateProgressTask then returns early instead of touching the released player, and the
        // next activity opens its own recording.
        stopTimeUpdater();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.finish();
    }

    public void onClick(View view) {

        // The play button toggles playback. Starting also starts the updater and stops the blink;
        // pausing does the reverse.
        if (view.equals(playButton)) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.setVolume(1.0f, 1.0f);
                playButton.setBackgroundResource(R.drawable.ic_action_pause);
                mediaPlayer.start();
                startTimeUpdater();
                stopBlinkAnimation();
            } else {
                playButton.setBackgroundResource(R.drawable.ic_action_play);
                mediaPlayer.pause();
                stopTimeUpdater();
                startBlinkAnimation();
            }
        }
        // Skips 5 s if that fits, otherwise 2 s if that fits, otherwise does nothing. Example:
        // with a duration of 60000, a position of 57000 gives 62000 > 60000, and 59000 <= 60000
        // seeks to 59000. At 58500 neither step fits.
        if (view.equals(forwardButton)) {
            // This local shadows the cached field and reads the duration again from the player.
            int duration = mediaPlayer.getDuration();
            if (mediaPlayer.getCurrentPosition() + 5000 <= duration) {
                mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 5000);
                progressBar.setProgress(mediaPlayer.getCurrentPosition());
                currentTimeView.setText(formatDuration(mediaPlayer.getCurrentPosition()));
            } else {
                if (mediaPlayer.getCurrentPosition() + 2000 <= duration) {
                    //se nei 5 sec ci sta ma ad esempio ne ha 3
                    //avanzo di 2s

                    mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 2000);
                    progressBar.setProgress(mediaPlayer.getCurrentPosition());
                    currentTimeView.setText(formatDuration(mediaPlayer.getCurrentPosition()));
                }
            }
        }
        if (view.equals(rewindButton)) {
            // Steps back 5 s only if the result stays above 0; otherwise it seeks to the start, so
            // from 3000 it goes to 0.
            if (mediaPlayer.getCurrentPosition() - 5000 > 0) {
                mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 5000);
                progressBar.setProgress(mediaPlayer.getCurrentPosition());
                currentTimeView.setText(formatDuration(mediaPlayer.getCurrentPosition()));
            } else {
                mediaPlayer.seekTo(0);
                progressBar.setProgress(0);
            }
        }
    }

    /**
     * The time text blinks only while paused somewhere past the start.
     */
    private void startBlinkAnimation() {
        if (mediaPlayer.getCurrentPosition() != 0) {
            if (!mediaPlayer.isPlaying()) {
                currentTimeView.startAnimation(blinkAnimation);
            }
        }
    }

    private void stopBlinkAnimation() {
        currentTimeView.clearAnimation();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the options menu is shown, so "delete all" is enabled only when this record
        // has at least one marker.
        if (database.countMarkers(recordId) == 0) {
            menu.findItem(R.id.delete_all_marker_activity).setEnabled(false);
        } else {
            menu.findItem(R.id.delete_all_marker_activity).setEnabled(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The dialog reads the player position when OK is pressed, not when it opens, so playback
        // that goes on in between moves the new marker.
        if (id == R.id.insert_marker_marker_activity) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(activityContext);
            final View dialogView = LayoutInflater.from(activityContext).inflate(R.layout.new_marker, null);
            dialog.setTitle(getString(R.string.title_marker));
            dialog.setView(dialogView);
            RecorderUtils.showKeyboard(appContext);
            dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int a) {
                    EditText input = (EditText) dialogView.findViewById(R.id.insert_marker);
                    int msec = mediaPlayer.getCurrentPosition();
                    String name = input.getText().toString();
                    if (name != null) {
                        // An empty name falls back to the "defaultMarkerName" preference, which
                        // itself defaults to "Marker".
                        if (name.equals("")) {
                            name = defaultMarkerName;
                        }
                        ContentValues values = new ContentValues();
                        values.put("idRec", recordId);
                        values.put("nome", name);
                        values.put("msec", msec);
                        database.insertRow("markers", values);
                        Toast.makeText(activityContext, getString(R.string.marker) + " '" + name + "' " +
                                getString(R.string.inserted), Toast.LENGTH_LONG).show();
                    }
                    refreshMarkers();
                    RecorderUtils.hideKeyboard(appContext);
                }
            });
            dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int a) {
                    dialogInterface.cancel();
                    RecorderUtils.hideKeyboard(appContext);
                }
            });
            dialog.show();
        }
        if (id == R.id.delete_all_marker_activity) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activityContext);
            dialog.setTitle(getString(R.string.delete_all));
            dialog.setMessage(getString(R.string.reallyDeleteMarkers));
            dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int a) {
                    // Removes every marker row whose idRec equals this recording's id, then
                    // reloads the list.
                    database.deleteRows("markers", "idRec=" + recordId);
                    refreshMarkers();
                }
            });
            dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int a) {
                    dialogInterface.cancel();
                }
            });
            dialog.show();
        }
        if (id == R.id.looping_media_player) {
            // Flips looping, and the toast reports the new state read back from the player.
            mediaPlayer.setLooping(!mediaPlayer.isLooping());
            String loop = getString(R.string.looping);
            if (mediaPlayer.isLooping()) {
                loop = loop + " ON";
            } else {
                loop = loop + " OFF";
            }
            Toast.makeText(activityContext, loop, Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Walks every list position and, for each checked one, loads that cursor row and deletes the
     * marker by its _id. The cursor is not re-queried inside the loop, so positions keep matching
     * rows. The caller refreshes afterwards.
     */
    private void deleteSelectedMarkers() {
        SparseBooleanArray checked = markerList.getCheckedItemPositions();
        for (int i = 0; i < markerList.getCount(); i++) {
            if (checked.get(i)) {
                loadMarker(i);
                database.deleteRows("markers", "_id=" + markerId);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Moves the shared markerCursor and copies the row's name and _id into fields that later
     * dialog callbacks read. The position must be a valid row of the current cursor.
     */
    private void loadMarker(int position) {
        markerCursor.moveToPosition(position);
        int nameIndex = markerCursor.getColumnIndex("nome");
        int idIndex = markerCursor.getColumnIndex("_id");
        markerName = markerCursor.getString(nameIndex);
        markerId = markerCursor.getInt(idIndex);

    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // invalidate() calls this again, so the old items are cleared before the
            // single-selection or multi-selection menu is inflated.
            menu.clear();
            if (getCheckedCount() <= 1) {
                mode.getMenuInflater().inflate(R.menu.menu_actionmode_marker_selezione_singola, menu);
            } else {
                mode.getMenuInflater().inflate(R.menu.menu_actionmode_multipla_selezione, menu);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            SparseBooleanArray checked = markerList.getCheckedItemPositions();
            boolean done = false;
            if (item.getItemId() == R.id.rename) {
                // Rename and move both use the first checked position; unchecked rows stay in the
                // array as false entries.
                loadMarker(checked.keyAt(checked.indexOfValue(true)));
                AlertDialog.Builder renameDialog = new AlertDialog.Builder(activityContext);
                final View rename_marker = LayoutInflater.from(activityContext).inflate(R.layout.rename_marker, null);
                renameDialog.setTitle(getString(R.string.rename) + ' ' + markerName);

                renameDialog.setView(rename_marker);
                renameInput = (EditText) rename_marker.findViewById(R.id.editText1);
                renameInput.setText(markerName);
                renameInput.setSelectAllOnFocus(true);
                RecorderUtils.showKeyboard(appContext);
                renameDialog.setPositiveButton(R.string.insert, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An unchanged name only shows a toast; mode.finish is not called, so the
                        // action mode and selection stay open.
                        if (!renameInput.getText().toString().equals(markerName)) {
                            ContentValues values = new ContentValues();
                            values.put("nome", renameInput.getText().toString());
                            database.updateRow("markers", markerId, values);
                            adapter.notifyDataSetChanged();
                            refreshMarkers();
                            Toast.makeText(activityContext, "Marker " +
                                    getString(R.string.renamedSuccessfully), Toast.LENGTH_SHORT).show();
                            mode.finish();
                        } else {
                            Toast.makeText(activityContext, R.string.sameName, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                renameDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        RecorderUtils.hideKeyboard(appContext);
                    }
                });
                renameDialog.show();
                done = true;
            } else if (item.getItemId() == R.id.delete) {
                AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
                alert.setTitle(getString(R.string.delete));
                alert.setMessage(getString(R.string.reallyDeleteSelectedMarkers));
                alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int a) {
                        deleteSelectedMarkers();
                        refreshMarkers();
                        Toast.makeText(activityContext, getString(R.string.markerDeletedSuccessfully), Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                });
                alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int a) {
                        dialogInterface.cancel();
                    }
                });
                alert.show();
                done = true;
            } else if (item.getItemId() == R.id.modify_position) {
                loadMarker(checked.keyAt(checked.indexOfValue(true)));
                AlertDialog.Builder adb = new AlertDialog.Builder(activityContext);
                adb.setTitle(getString(R.string.modify_position));
                adb.setMessage(R.string.msg_currentPosition_marker);
                final TextView msec_record = new TextView(activityContext);
                msec_record.setGravity(Gravity.CENTER);
                msec_record.setTextSize(20);
                msec_record.setPadding(0, 0, 0, 2);
                adb.setView(msec_record);
                // Captured when the menu item is chosen, so the value shown is exactly the one
                // saved, even if playback moves while the dialog is open.
                final int currentPosition = mediaPlayer.getCurrentPosition();
                msec_record.setText(formatDuration(currentPosition));
                adb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ContentValues values = new ContentValues();
                        values.put("msec", currentPosition);
                        database.updateRow("markers", markerId, values);
                        refreshMarkers();
                        Toast.makeText(activityContext, getString(R.string.modify_success), Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                });
                adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                adb.show();
                done = true;
            }

            // Returns true only for rename, delete and modify_position; any other item is reported
            // as unhandled.
            return done;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection, turns choice mode off and sets the adapter again so the rows
            // redraw. With actionMode null, taps seek again.
            markerList.clearChoices();
            markerList.setChoiceMode(ListView.CHOICE_MODE_NONE);
            markerList.setAdapter(adapter);
            actionMode = null;
        }
    };

    /**
     * Fills each marker_list row from the cursor, showing the name in text_list and the msec value
     * formatted as a time in secondi.
     */
    private class MarkerListAdapter extends SimpleCursorAdapter {

        private LayoutInflater inflater;

        public MarkerListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            inflater = LayoutInflater.from(context);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            int nameColumn = cursor.getColumnIndex("nome");

            String markerName = cursor.getString(nameColumn);

            TextView markerNameView = (TextView) view.findViewById(R.id.text_list);
            // WordUtils.capitalize upper-cases the first letter of each whitespace-separated word,
            // so "first verse" shows as "First Verse"; the stored name is unchanged.
            markerNameView.setText(WordUtils.capitalize(markerName));
            int timeColumn = cursor.getColumnIndex("msec");
            int markerTime = cursor.getInt(timeColumn);
            String timeString = formatDuration(markerTime);
            TextView markerTimeView = (TextView) view.findViewById(R.id.secondi);
            markerTimeView.setText(timeString);

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Only inflates the row layout; bindView fills it, whether the row is new or recycled.
            final View view = inflater.inflate(R.layout.marker_list, parent, false);
            return view;
        }
    }
}
