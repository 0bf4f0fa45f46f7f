/*
 * Callback that RecService runs when a recording has to stop.
 */
package it.Ale.eventsRecorder;

public interface RecordingStopListener {
	public void onRecordingStopped();
}
