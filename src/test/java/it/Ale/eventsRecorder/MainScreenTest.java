/*
 * Drives recorderMain through clicks and menu items, building RecService from the intent the
 * screen sends and calling its lifecycle by hand, then checks the database rows, the files written
 * and the notifications. AudioRecord reads come from a sine source that hands out only as many
 * samples as feed allows, so file sizes are exact. Clock time is moved with ShadowSystemClock,
 * which sets durations and marker times independently of the samples. Several tests swap in shadow
 * classes or change the storage reserve to reach the stop and fallback paths.
 */
package it.Ale.eventsRecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import it.Ale.eventsRecorderFree.R;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as Android runs it, with RecService started from the intent that the screen
 * sends; Robolectric's AudioRecord source stands in for the microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Samples the source may still hand out; feed raises it and the capture thread's reads use it
     * up.
     */
    private final AtomicInteger samplesAllowed = new AtomicInteger();
    /**
     * Samples already handed out; it also gives the phase of the sine so each read continues where
     * the last stopped.
     */
    private final AtomicInteger samplesGiven = new AtomicInteger();
    private recorderMain main;
    private ServiceController<RecService> service;

    @Before
    public void feedTone() {
        // A 440 Hz tone, only as many samples as the test allows
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // Returns 0 once the allowance is spent; the Wav loop skips reads of 0 and keeps
                // polling.
                int count = Math.min(size, samplesAllowed.get() - samplesGiven.get());
                for (int i = 0; i < count; i++) {
                    // Amplitude 8000 keeps the tone well inside 16 bits; the phase index is the
                    // running sample count at 44100 Hz.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (samplesGiven.get() + i) / 44100));
                }
                samplesGiven.addAndGet(count);
                return count;
            }
        });
    }

    private void feed(int samples) {
        samplesAllowed.addAndGet(samples);
        // Waits until the capture thread has taken every allowed sample, so file sizes are exact
        // when the test stops.
        idleUntil(() -> samplesGiven.get() == samplesAllowed.get());
    }

    private void idleUntil(BooleanSupplier done) {
        // Up to 1000 rounds of 10 ms, about 10 s, idling the main looper each round so runnables
        // posted by runOnUiThread run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never held in time.
        assertTrue(done.getAsBoolean());
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private void record(String type) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("type", type).commit();
        click(R.id.record_button);
        // The screen only asks to start the service, so the test builds RecService from that
        // intent and runs onCreate and onStartCommand itself.
        service = Robolectric.buildService(RecService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
    }

    private void stop() {
        click(R.id.record_button);
        // The screen must have asked to stop the service; its onDestroy is then run by hand.
        assertNotNull(shadowOf(main).getNextStoppedService());
        service.destroy();
    }

    private static void insertRecordings(int count) {
        EventsDatabase database = new EventsDatabase(RuntimeEnvironment.getApplication());
        // Ids start at 1, so row i gets name "i.amr" and the newest is "count.amr".
        for (int i = 1; i <= count; i++) {
            ContentValues values = new ContentValues();
            values.put("nome", i + ".amr");
            database.insertRow("rec", values);
        }
    }

    private Cursor lastRecording() {
        // Newest first, so the first row is the recording just made.
        Cursor recording = new EventsDatabase(context).getRecordingsNewestFirst();
        assertTrue(recording.moveToFirst());
        return recording;
    }

    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    private static File recordingFile(String name) {
        return new File(RecorderUtils.eventsRecorderDir + name);
    }

    @Test
    public void listsRecordingsNewestFirstAndOpensOneInMarker() {
        insertRecordings(2);
        main = Robolectric.buildActivity(recorderMain.class).setup().get();

        ListView list = (ListView) main.findViewById(R.id.lista_rec);
        // Two inserted recordings; the newest-first order puts id 2 at position 0.
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Marker.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra("idRecord"));
        assertEquals("2.amr", open.getStringExtra("nomeRecord"));
    }

    @Test
    public void recordsAmrAndSavesItsRow() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("place", "Rome").commit();
        main = Robolectric.buildActivity(recorderMain.class).setup().get();
        record("Amr");
        // The Amr recorder cannot pause, so the button stays off.
        assertFalse(main.findViewById(R.id.pause_button).isEnabled());
        // Only the clock moves; 2 s gives the "00:00:02" duration.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        stop();

        Cursor recording = lastRecording();
        assertEquals("1.amr", text(recording, "nome"));
        assertEquals("00:00:02", text(recording, "durata"));
        assertEquals("Rome", text(recording, "luogo"));
        assertNotNull(text(recording, "data"));
        assertEquals(1, ((ListView) main.findViewById(R.id.lista_rec)).getCount());
    }

    @Test
    public void recordsMp3MadeOfMpegFramesOfTheChosenRate() throws Exception {
        main = Robolectric.buildActivity(recorderMain.class).setup().get();
        record("Mp3");
        // One second of samples at 44100 Hz.
        feed(44100);
        File mp3 = recordingFile("1.mp3");
        // Waits for the encoder to put some frames in the file before stopping.
        idleUntil(() -> mp3.length() > 4000);
        stop();

        byte[] bytes = Files.readAllBytes(mp3.toPath());
        int frames = 0;
        // Walks frame by frame; each header must be intact, which also proves the frame lengths
        // are right.
        for (int at = 0; at + 4 <= bytes.length; frames++) {
            // MPEG-1 layer III, 64 kbps (the bitrate setting's default), 44100 Hz (quality "0"), mono
            assertEquals(0xFF, bytes[at] & 0xFF);
            assertEquals(0xFA, bytes[at + 1] & 0xFE);
            assertEquals(0x50, bytes[at + 2] & 0xFC);
            assertEquals(0xC0, bytes[at + 3] & 0xC0);
            // 144 * 64000 / 44100 is 208 in integer division, plus 1 when the padding bit in byte
            // 2 is set.
            at += 144 * 64000 / 44100 + ((bytes[at + 2] >> 1) & 1);
        }
        // Every sample fed is in the file: the last frames come from the flush after the capture loop
        assertTrue(frames * 1152 > 44100);
    }

    @Test
    public void wavPausesAndResumesIntoOneFileWhoseHeaderAgrees() throws Exception {
        main = Robolectric.buildActivity(recorderMain.class).setup().get();
        record("Wav");
        Button pause = (Button) main.findViewById(R.id.pause_button);
        feed(30000);
        // One second recorded before pausing.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        pause.performClick();
        assertEquals("Resume", pause.getText().toString());
        // Five paused seconds that must not count towards the duration.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        pause.performClick();
        feed(20000);
        // One more second after resuming: 1 + 1 gives "00:00:02".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        stop();

        assertEquals("00:00:02", text(lastRecording(), "durata"));
        byte[] bytes = Files.readAllBytes(recordingFile("1.wav").toPath());
        // 30000 + 20000 samples at 2 bytes each, plus the 44-byte header; nothing was captured
        // while paused.
        assertEquals(44 + 2 * 50000, bytes.length);
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4));
        // RIFF size is the whole file less the 8-byte "RIFF" and size prefix.
        assertEquals(bytes.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8));
        // Format 1 (PCM) at offset 20, one channel at 22, 44100 Hz at 24, 16 bits at 34.
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(bytes, 36, 4));
        assertEquals(2 * 50000, header.getInt(40));
    }

    /**
     * An AudioRecord that cannot be set up, as on a device that refuses the source.
     */
    @Implements(AudioRecord.class)
    public static class ShadowRefusedAudioRecord {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // A positive minimum buffer size, so creation gets as far as setup.
            return 4096;
        }

        @Implementation
        protected int native_setup(Object audioRecord, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int audioFormat, int bufferSize, int[] session, Parcel attributionSource,
                long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags) {
            // Setup reports an error, so the AudioRecord cannot record.
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = ShadowRefusedAudioRecord.class)
    public void formatThatCannotBeSetUpFallsBackToAmrAndSaysSo() {
        main = Robolectric.buildActivity(recorderMain.class).setup().get();
        record("Wav");
        // The test expects a toast naming the Wav check and the type setting switched to Amr.
        assertEquals(context.getString(R.string.alert_wavCheck), ShadowToast.getTextOfLatestToast());
        assertEquals("Amr", PreferenceManager.getDefaultSharedPreferences(context).getString("type", null));
        stop();
        // The row keeps the name chosen before the service started, even though another format was
        // stored.
        assertEquals("1.wav", text(lastRecording(), "nome"));
    }

    @Test
    public void notificationActionAddsAMarkerAtTheRecordingTime() throws Exception {
        main = Robolectric.buildActivity(recorderMain.class).setup().get();
        record("Amr");
        // Three clock seconds give the 3000 ms marker time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Insert marker 1", notification.actions[0].title.toString());
        // Sending the action's PendingIntent delivers the broadcast that newMarkerReceiver handles
        // once the looper idles.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Cursor marker = new EventsDatabase(context).getMarkers("1");
        assertTrue(marker.moveToFirst());
        assertEquals("Marker", text(marker, "nome"));
        assertEquals(3000, marker.getLong(marker.getColumnIndex("msec")));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The screen re-posted the notification under the same id with the next marker number.
        assertEquals("Insert marker 2", shadowOf(manager).getNotification(1991).actions[0].title.toString());
        stop();
    }

    @Test
    public void notificationLeavesOutTheMarkerActionAboveNineRecordings() {
        // Nine rows already, so the new recording is the tenth.
        insertRecordings(9);
        main = Robolectric.buildActivity(recorderMain.class).setup().get();
        record("Amr");
        // The test expects a notification with no actions at all.
        assertNull(shadowOf(service.get()).getLastForegroundNotification().actions);
        stop();
    }

    @Test
    public void recordingAtTheStorageReserveStopsAndIsSaved() {
        main = Robolectric.buildActivity(recorderMain.class).setup().get();
        int reserve = RecorderUtils.minFreeSpaceMb;
        // No free space can exceed this reserve, so the capture loop stops at its first check.
        RecorderUtils.minFreeSpaceMb = Integer.MAX_VALUE;
        try {
            record("Wav");
            Button record = (Button) main.findViewById(R.id.record_button);
            // The stop callback goes through runOnUiThread, so the looper must idle before the
            // button reads Record again.
            idleUntil(() -> record.getText().toString().equals("Record"));
        } finally {
            // Restored in finally because the reserve is a shared static that other tests rely on.
            RecorderUtils.minFreeSpaceMb = reserve;
        }
        assertNotNull(shadowOf(main).getNextStoppedService());
        service.destroy();
        // The clock never moved, so the duration is zero.
        assertEquals("00:00:00", text(lastRecording(), "durata"));
        // No sample was written, only the header, which release still fills in.
        assertEquals(44, recordingFile("1.wav").length());
    }

    /**
     * A MediaRecorder that cannot prepare, as when its output file cannot be written.
     */
    @Implements(MediaRecorder.class)
    public static class ShadowUnwritableMediaRecorder {
        @Implementation
        protected void prepare() throws IOException {
            // Every MediaRecorder.prepare throws, as an unwritable file would make it do.
            throw new IOException("cannot write");
        }
    }

    @Test
    @Config(shadows = ShadowUnwritableMediaRecorder.class)
    public void recordingWhoseFileCannotBeWrittenStopsAtOnce() {
        main = Robolectric.buildActivity(recorderMain.class).setup().get();
        Button record = (Button) main.findViewById(R.id.record_button);
        // Folders in the way of the next two recordings' files
        File[] inTheWay = {recordingFile("1.mp3"), recordingFile("2.wav")};
        try {
            // Ids run 1, 2, 3, so Mp3 meets the 1.mp3 folder, Wav the 2.wav folder and Amr the
            // failing prepare.
            for (String type : new String[]{"Mp3", "Wav", "Amr"}) {
                // Made each round because mkdir is a no-op once the folder exists.
                inTheWay[0].mkdir();
                inTheWay[1].mkdir();
                record(type);
                // Each recording must end without a click, through the stop callback.
                idleUntil(() -> record.getText().toString().equals("Record"));
                assertNotNull(shadowOf(main).getNextStoppedService());
                service.destroy();
            }
        } finally {
            // Removed in finally so the folders do not block later tests' files.
            inTheWay[0].delete();
            inTheWay[1].delete();
        }
    }

    @Test
    public void sharesEveryRecordingInOneZip() throws Exception {
        main = Robolectric.buildActivity(recorderMain.class).setup().get();
        record("Wav");
        // 1000 samples make 2000 data bytes, a 2044-byte file; 2000 samples make 4044.
        feed(1000);
        stop();
        record("Wav");
        feed(2000);
        stop();

        shadowOf(main).clickMenuItem(R.id.share_main_activity);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The zip path is read back from the file Uri the screen shares.
        Uri zipUri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> entries = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(zipUri.getPath())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                entries.add(entry.getName() + " " + entry.getSize());
            }
        }
        // One entry per recording, in row order, each at its full file size.
        assertArrayEquals(new String[]{"1.wav 2044", "2.wav 4044"}, entries.toArray());
    }
}
