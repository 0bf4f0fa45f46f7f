/*
 * Records microphone PCM and encodes it to an MP3 file through the LAME-based Encoder. prepare
 * opens the shared AudioRecord, and prepareOutput then builds the encoder at the rate chosen there
 * and opens the file. start launches a capture thread that reads, applies gain, encodes and writes
 * until recording turns false or storage runs low. stop waits for that thread, which flushes the
 * encoder, so release must come after stop to close the stream, encoder and AudioRecord.
 */
package it.Ale.eventsRecorder;

import android.media.AudioRecord;

import com.velrono.garage.android.lame.Encoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Mp3Recorder extends BaseRecorder{
	
	private FileOutputStream outputStream;
	private Encoder encoder;
	
	static {
        // Loaded once when the class loads, before any Encoder is built.
        System.loadLibrary("mp3lame"); 
	}
	
	
	@Override
	public boolean prepare(String freq,int gain, int audioSource){
		return prepareAudioRecord(freq, gain, audioSource);
	}
	
	@Override
	public void prepareOutput(String fileName, int bitrate){
		// One output channel: the recording is mono.
		Encoder.Builder builder = new Encoder.Builder(sampleRate, 1, sampleRate, bitrate);
		// sampleRate is set by prepare, so prepareOutput must run after it; here it is passed as
		// both rates.
		builder.setQuality(6);
		encoder = builder.build();
		
		try {
			// On failure outputStream stays null, and the capture thread stops the recording.
			outputStream = new FileOutputStream(new File(outputDir + fileName));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} 	
	}
	
	@Override
	public void stop(){
		// The capture loop writes the final encoded data before it ends.
		stopAudioRecord();
	}
	
	@Override
	public void release(){
		// Runs after stop has joined the capture thread, so no write can reach the stream once it
		// is closed.
		try {
			if(outputStream != null){
				outputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		encoder.release();
		if(audioRecord != null){
			audioRecord.release();
		}	
	}
	
	@Override
	public void start() {
	   	  // Each call starts a new capture thread on the same output stream, so a resume after
	   	  // stop appends to the same file.
	   	  audioRecord.startRecording();
	   	  recording = true;
	   	  
		      captureThread = new Thread() {   
		    	   @Override
		           public void run() {
		    		   android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		    		   
		    		   // Sized from the PCM buffer: for 4,096 samples, 7200 + 4096 × 2 × 1.25 =
		    		   // 17,440 bytes for one encode call.
		    		   byte[] buffer = new byte[(int) (7200 + (pcmBuffer.length * 2 * 1.25))];
		    		   // No output file: listeners are notified, as at the reserve, and nothing is encoded.
		    		   if (outputStream == null) {
		    			   RecService.notifyRecordingStopped();
		    			   return;
		    		   }
		               while (recording) {
		                   // Free space is checked before every read, so the recording ends within
		                   // one buffer of reaching the reserve.
		                   if((RecorderUtils.getFreeSpaceMb() > RecorderUtils.minFreeSpaceMb)){
		                       int samplesRead = audioRecord.read(pcmBuffer, 0, bufferSize);
		                       if (samplesRead != AudioRecord.ERROR_BAD_VALUE) {
		                    	   if (samplesRead > 0) {
		                    		   RecorderUtils.applyGainToShorts(pcmBuffer, samplesRead, gain);
		                    		   // The mono buffer is passed as both channels. Only
		                    		   // samplesRead samples get gain and are encoded, so a short
		                    		   // read never encodes samples left from an earlier read.
		                    		   int bytesEncoded = encoder.encodeSamples(pcmBuffer, pcmBuffer, samplesRead, buffer);
		                    		   if (bytesEncoded != 0) {
		                    			   try {
		                    				   outputStream.write(buffer, 0, bytesEncoded);
		                    			   } catch (IOException e) {
		                    				   // The file cannot take more: listeners are notified, as at the reserve.
		                    				   e.printStackTrace();
		                    				   RecService.notifyRecordingStopped();
		                    				   break;
		                    			   }
		                    		   }
		                    	   }
		                       }
		                       
		                   }else{
		                   	RecService.notifyRecordingStopped();
		                   	break;
		                   }
		               }
		               
		               // Write out the encoded data buffer
		               int bytesEncoded = encoder.flushRemaining(buffer);
		               if (bytesEncoded != 0) {
		                   try {
		                       outputStream.write(buffer, 0, bytesEncoded);
		                   } catch (IOException e) {
		                       e.printStackTrace();
		                   }
		               }
		             
		             // This Thread has no Runnable, so this call does nothing.
		             super.run();
		           }
		    	   
		       };
		      captureThread.start();
	}

}
