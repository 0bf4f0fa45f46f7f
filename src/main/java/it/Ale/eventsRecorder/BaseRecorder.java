package it.Ale.eventsRecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Default recorder whose methods do nothing and whose prepare always reports success; subclasses
 * override what they use.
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
	public int sampleRate;
	public int gain;
	public int bufferSize;
	public boolean recording;
	
	public boolean prepare(String freq,int gain, int audioSource){
		return true;	
	}
	
	public void setOutputFile(String fileName){
	}
	
	public void prepareOutput(String fileName, int bitrate){
	}
	
	public void start2(){
	}
	public void stop(){
	}
	
	public void release(){
	}
	

}
