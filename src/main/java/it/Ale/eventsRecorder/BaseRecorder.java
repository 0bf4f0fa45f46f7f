package it.Ale.eventsRecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Default recorder whose methods do nothing and whose prepare always reports success; subclasses
 * override what they use. prepareAudioRecord and stopAudioRecord are the AudioRecord setup and
 * stop that they share.
 */
public class BaseRecorder {
	
	/**
	 * Order matters: prepare walks from the chosen index toward the lower rates.
	 */
	public final int[] sampleRates = { 44100, 22050, 11025 };
	public final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	public final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	public final String outputDir = RecorderUtils.eventsRecorderDir;
	
	public AudioRecord audioRecord;
	public short[] pcmBuffer;
	public int sampleRate;
	public int gain;
	public int bufferSize;
	public boolean recording;
	public Thread captureThread;
	
	public boolean prepare(String freq,int gain, int audioSource){
		return true;	
	}
	
	/**
	 * Opens audioRecord at the first supported rate from freq on; false when it is not initialised.
	 */
	public boolean prepareAudioRecord(String freq,int gain, int audioSource){
    	int x = 0;
				
		// "0", "1" and "2" are indexes into sampleRates; any other value starts at index 0.
		if(freq.equals("0")){x = 0;}
		if(freq.equals("1")){x = 1;}
		if(freq.equals("2")){x = 2;}
		
		// Starting from the selected rate, use the first one the device supports
		for (; x < sampleRates.length; x++) {
			
			bufferSize = AudioRecord.getMinBufferSize(sampleRates[x], channelConfig, audioFormat);
			
			if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
				sampleRate = sampleRates[x];
				audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
		    	pcmBuffer = new short[bufferSize];
		    	break;
			}
		}this.gain = gain;
		
		// Catches a source the device cannot open even though the rate was accepted.
		if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED){
			return false;
		}
		return true;
	
	}
	
	/**
	 * Ends the capture loop and returns once captureThread has ended, so release closes nothing
	 * under it.
	 */
	public void stopAudioRecord(){
		recording = false;
		// stop is only called while capture is active.
		if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED){
			audioRecord.stop();
		}
		try {
			captureThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void setOutputFile(String fileName){
	}
	
	public void prepareOutput(String fileName, int bitrate){
	}
	
	public void start(){
	}
	public void stop(){
	}
	
	public void release(){
	}
	

}
