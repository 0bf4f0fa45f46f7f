package it.Ale.eventsRecorder;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records AMR-NB through MediaRecorder and reports when the size cap is hit.
 */
public class AmrRecorder implements MediaRecorder.OnInfoListener{
	
	private MediaRecorder recorder = new MediaRecorder();
	
	//Configura la fonte di acquisizione audio
	public void configureSource(int source){
		// MediaRecorder requires source, then format, then encoder, in this order; any other order
		// throws IllegalStateException.
		recorder.setAudioSource(source);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		recorder.setOnInfoListener(this);
	}	
		
	
	//Imposta la dimensione massima del file audio e il path di salvataggio
	public void configureOutput(String path){		
		// The cap is free space minus the reserve. For example, 100 MB free and a 20 MB reserve
		// give 80 × 1048576 = 83,886,080 bytes. Below the reserve it is 1 byte, as 0 or less
		// would mean no cap.
		recorder.setMaxFileSize(Math.max(1, (long)(RecorderUtils.getFreeSpaceBytes() - (RecorderUtils.minFreeSpaceMb * 1048576F))));
		recorder.setOutputFile(RecorderUtils.eventsRecorderDir + path);	
	}
	
	
	public void start(){
		
			try {
				if(recorder != null){
					recorder.prepare();
					recorder.start();
				}
			} catch (IllegalStateException | IOException e) {
				e.printStackTrace();
				// Nothing records: the recorder is let go, and listeners are notified as at the cap.
				release();
				recorder = null;
				RecService.notifyRecordingStopped();
			}

		}
	
    public void stop(){
    	if(recorder != null){
    		recorder.stop();
    	}
    }
    
    public void release(){
    	if(recorder != null){
    		recorder.release();
    	}
    }

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// The cap equals the free-space reserve, so this means storage is at its limit.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED){
			RecService.notifyRecordingStopped();
		}		
	}
    

}
