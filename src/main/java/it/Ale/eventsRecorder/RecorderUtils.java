/*
 * Holds the shared storage folder, the free-space reserve and static helpers: free-space checks
 * that the capture loop polls, dB gain on 16-bit samples, clock-style formatting and soft-keyboard
 * toggling. The reserve is one mutable static, so any caller, tests included, changes it for
 * everyone.
 */
package it.Ale.eventsRecorder;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.Locale;

/**
 * Constants and helpers shared by the recorders and the screens.
 */
public class RecorderUtils {

	/**
	 * Where every recording and the shared zip are written; made when the class loads.
	 */
	public static final String eventsRecorderDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EventsRecorder/";
	
	/**
	 * The free-space reserve: a recording stops when free space reaches it.
	 */
	public static int minFreeSpaceMb = 20;
	
	static {
		// Runs once when the class loads, so the folder exists before any recorder opens a file in
		// it; the boolean result is ignored.
		new File(eventsRecorderDir).mkdirs();
	}
	
	public static long getFreeSpaceBytes(){
		return new File(eventsRecorderDir).getUsableSpace();
	}
	
	public static long getFreeSpaceMb(){
		// Integer division rounds down, so 20.9 MiB free counts as 20.
		return getFreeSpaceBytes() / 1048576;
	}
	
	//Applies the gain, in dB, to the first count samples, clipped to 16 bits
	public static void applyGainToShorts(short[] samples, int count, int gain){
		if(gain == 0){
			return;
		}
		// Decibels to an amplitude factor: 6 dB gives about 1.995 and -20 dB gives 0.1; a sample
		// of 20000 at 6 dB becomes 39905 and is clipped to 32767.
		double factor = Math.pow(10, gain / 20.0);
		for(int i = 0; i < count; i++){
			long value = Math.round(samples[i] * factor);
			samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
		}
	}
	
	//Hours, minutes and seconds, as in "00:00:00"
	public static String formatDuration(int msec){
		// The remainder under a second is dropped; 3725000 ms gives 1 h, 2 min, 5 s, "01:02:05".
		int seconds = msec / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
	
	//The audioSource setting's index to a MediaRecorder.AudioSource value
	public static int getAudioSourceCode(int index){
		switch(index){
			case 1: return MediaRecorder.AudioSource.CAMCORDER;
			case 2: return MediaRecorder.AudioSource.VOICE_RECOGNITION;
			default: return MediaRecorder.AudioSource.MIC;
		}
	}
	
	public static void showKeyboard(Context context){
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	public static void hideKeyboard(Context context){
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(0, 0);
	}

}
