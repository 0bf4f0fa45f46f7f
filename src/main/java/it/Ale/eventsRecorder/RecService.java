/*
 * Foreground service that runs one recording at a time. onStartCommand reads the name, format,
 * rate, gain, bitrate and source from the intent, startRecording builds the matching recorder, and
 * onDestroy stops and releases it. Static fields hold the current recorder, the database and the
 * stop listener. That lets the static pause, resume, notification and notify methods run without
 * an instance, but only after onCreate and a start have set those fields.
 */
package it.Ale.eventsRecorder;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import it.Ale.eventsRecorderFree.R;

public class RecService extends Service {
	
	private static EventsDatabase database;
	private String recordType;
	private SharedPreferences preferences;
	/**
	 * Used for Mp3 and Wav only; Amr uses amrRecorder, and recordType tells which of the two is
	 * live.
	 */
	private static BaseRecorder recorder;
	private AmrRecorder amrRecorder;
	private static Context appContext;
	private static RecordingStopListener listener;
	
	
	@Override
	public void onCreate() {
		preferences = PreferenceManager.getDefaultSharedPreferences(RecService.this);
		appContext = getApplicationContext();
		database = new EventsDatabase(this);
	    super.onCreate();
	}

	
	
	//Prepares the recorder for the given format, falling back to Amr when Mp3 or Wav setup fails
    private void startRecording(String name,String freq,String type, int bitrate, int gain, int audioSource){

    	recordType = type;
    	
    	if (type.equals("Mp3")){
    		recorder = new Mp3Recorder();
    		if(!recorder.prepare(freq, gain, audioSource)){
    			// Changing the local type makes the Amr branch below run: an Mp3 request whose
    			// prepare fails skips the Wav check and ends with an AmrRecorder.
    			type = "Amr";
    			fallbackToAmr();
    		}else{
    			recorder.prepareOutput(name, bitrate);
    			
    		}	
 		
    	} 	
    	if (type.equals("Wav")) {
    		recorder = new WavRecorder();
    		if(!recorder.prepare(freq, gain, audioSource)){
    			type = "Amr";
    			fallbackToAmr();
    		}else{
    			recorder.setOutputFile(name);
    			
    		}	   	
    	}
    	
    	if(type.equals("Amr")){
    		amrRecorder = new AmrRecorder();
    		amrRecorder.configureSource(audioSource);
        	amrRecorder.configureOutput(name);   		
    	}	
    }
    
    
    private void fallbackToAmr(){
    	preferences.edit().putString("type", "Amr").commit();
		// Also saves Amr as the stored format, so later recordings start as Amr until the user
		// changes it.
		recordType = "Amr";
		
		Toast.makeText(appContext, R.string.alert_wavCheck, Toast.LENGTH_SHORT).show();
    }
    
    
    //When the service starts
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String recName = intent.getStringExtra("nameRec");
		String recType = intent.getStringExtra("format");
		String recFrequency = intent.getStringExtra("frequency");
		int recGain = intent.getIntExtra("gain", 0);
		
		int selectedSource = intent.getIntExtra("audioSource", 0);
    	int actualSource = RecorderUtils.getAudioSourceCode(selectedSource);
		
		// -1 means the intent carried no bitrate; only the Mp3 path passes it on to the recorder.
		int bitrate = -1;
		if(intent.hasExtra("bitrate")){
			bitrate = intent.getIntExtra("bitrate", 64);
		}

		startRecording(recName, recFrequency, recType, bitrate, recGain, actualSource);

	      // The service goes foreground before capture starts, and the marker action label starts
	      // at number 1.
	      startForeground(1991, buildNotification(getApplicationContext(), 1));
		  if(recordType.equals("Mp3") || recordType.equals("Wav")){
			  recorder.start();
		  }
	      if(recordType.equals("Amr")){
	    	  amrRecorder.start();
		  }
	      // After the system kills the service it is not recreated until a new start command
	      // arrives.
	      return START_NOT_STICKY;

	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		// Stop comes before release. For Mp3, stop waits for the capture thread to flush, so
		// release closes the file only after the last write.
		if(recordType.equals("Mp3") || recordType.equals("Wav")){
			recorder.stop();
			recorder.release();
		}
		if(recordType.equals("Amr")){
			amrRecorder.stop();
			amrRecorder.release();
		}

		  super.onDestroy();
	}

	/**
	 * Pause and resume act only on recorder, never on amrRecorder. For Mp3, stop ends the capture
	 * thread and start begins a new one that writes to the same file.
	 */
	public static void pauseRecording(){
		recorder.stop();
	}
		
	public static void resumeRecording(){
		recorder.start();
	}
   
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	public static Notification buildNotification(Context context, int nMarker){
		CharSequence tickerText = context.getString(R.string.notification_started);
		CharSequence contentTitle = context.getString(R.string.app_name);
		CharSequence contentText = context.getString(R.string.notification_started);
		
		//This intent is raised when the user taps the notification.
		Intent intent = new Intent(context, recorderMain.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		
		//This intent is raised when the user taps the notification action to add a new marker.
		Intent newMarkerIntent = new Intent("newMarkerAction");
		// Tapping the action sends a broadcast with the action newMarkerAction.
		PendingIntent markerPendingIntent = PendingIntent.getBroadcast(context, 0, newMarkerIntent, 0);
		
		//If there are more than nine records, show notification without new marker action.
		if(database.hasMoreThanNineRecords()){
			return new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.notification)
			.setContentTitle(contentTitle)
			.setContentText(contentText)
			.setTicker(tickerText)
			.setContentIntent(pendingIntent).
			 build();
		}else{
			return new NotificationCompat.Builder(context)
			  .setSmallIcon(R.drawable.notification)
			  .setContentTitle(contentTitle)
			  .setContentText(contentText)
			  .setTicker(tickerText)
			  .setContentIntent(pendingIntent)
			  .addAction(R.drawable.new_marker_notification_action, context.getString(R.string.insert_marker) + nMarker, markerPendingIntent)
			  .build();
		}
		 
	}
	
	//Set the recording stop listener for the recorder service (used to stop the recording when storage is almost full)
	public static void setListener(RecordingStopListener receivedListener){
		// Only one listener is kept: a new one replaces the old, and null drops all stop notices.
		listener = receivedListener;
	}
	
	/**
	 * Called from recorder code when storage is low, the file cannot be written, or AMR capture
	 * fails to start. It runs on the calling thread, and with no listener set it does nothing.
	 */
	public static void notifyRecordingStopped(){
		if (listener != null){
			listener.onRecordingStopped();
		}
	}
	
	
	
	

}
