/*
 * Records 16-bit mono PCM as WAV. setOutputFile opens the file and reserves the header bytes,
 * start launches a thread that reads from the inherited AudioRecord, applies gain and appends the
 * samples, and release writes the header once the file length gives the data size. The calls must
 * come as setOutputFile, start, stop, release. The loop also ends on its own, calling
 * RecService.notifyRecordingStopped, when free space reaches the reserve or a write fails.
 */
package it.Ale.eventsRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Captures PCM with AudioRecord and writes it as 16-bit mono WAV on a background thread.
 */
public class WavRecorder extends BaseRecorder{
	
	private static final int headerSize = 44;
	private RandomAccessFile outputFile;
	
	
	@Override
	public boolean prepare(String freq,int gain, int audioSource){
		return prepareAudioRecord(freq, gain, audioSource);
	}
	
	@Override
	public void setOutputFile(String fileName){
		try {
			outputFile = new RandomAccessFile(outputDir + fileName, "rw");
			outputFile.setLength(0);
			// Room for the header, which release writes once the data size is known.
			outputFile.write(new byte[headerSize]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void stop(){
		stopAudioRecord();
	}
	
	@Override
	public void release(){
		if (outputFile != null) {
			try {
				// Everything after the header is sample data: 50000 samples make a 100044-byte
				// file, so dataSize is 100000.
				int dataSize = (int) outputFile.length() - headerSize;
				ByteBuffer header = ByteBuffer.allocate(headerSize).order(ByteOrder.LITTLE_ENDIAN);
				// The RIFF size counts the bytes after its own 8-byte prefix: the remaining 36
				// header bytes plus the data.
				header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
				// PCM, one channel, 16 bits a sample
				header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
				// Byte rate is sampleRate times 2 bytes per mono sample, 88200 at 44100 Hz; block
				// align is 2 bytes.
				header.putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
				header.put("data".getBytes()).putInt(dataSize);
				outputFile.seek(0);
				outputFile.write(header.array());
				outputFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Released whether or not the file opened.
		audioRecord.release();
	}
	
	@Override
	public void start() {
		audioRecord.startRecording();
		// Set before the thread starts, so the loop sees true on its first check.
		recording = true;
		
		captureThread = new Thread() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				
				// Two bytes for each short in pcmBuffer, little-endian as WAV stores samples.
				ByteBuffer bytes = ByteBuffer.allocate(pcmBuffer.length * 2).order(ByteOrder.LITTLE_ENDIAN);
				// No output file: listeners are notified, as at the reserve.
				if (outputFile == null) {
					RecService.notifyRecordingStopped();
					return;
				}
				while (recording) {
					// At the reserve, listeners are notified and the loop ends.
					if (RecorderUtils.getFreeSpaceMb() > RecorderUtils.minFreeSpaceMb) {
						int samplesRead = audioRecord.read(pcmBuffer, 0, bufferSize);
						if (samplesRead > 0) {
							RecorderUtils.applyGainToShorts(pcmBuffer, samplesRead, gain);
							// asShortBuffer makes a fresh view starting at index 0, so each read
							// overwrites the start of bytes and only the first samplesRead * 2
							// bytes are written out.
							bytes.asShortBuffer().put(pcmBuffer, 0, samplesRead);
							try {
								// Appends: the file pointer stays at the end until release.
								outputFile.write(bytes.array(), 0, samplesRead * 2);
							} catch (IOException e) {
								// The file cannot take more: listeners are notified, as at the reserve.
								e.printStackTrace();
								RecService.notifyRecordingStopped();
								break;
							}
						}
					} else {
						RecService.notifyRecordingStopped();
						break;
					}
				}
			}
		};
		captureThread.start();
	}

}
