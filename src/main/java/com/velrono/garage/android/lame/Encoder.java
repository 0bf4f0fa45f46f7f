/*
 * Wraps a native encoder behind an int handle: Builder collects the input rate, output channel,
 * output rate, bitrate and quality, and build() hands them with five ID3 strings to init, whose
 * result becomes mInstanceId. Each later call passes that handle back to native code. The expected
 * order is build, then encodeSamples as often as needed, then flushRemaining, then release.
 */
package com.velrono.garage.android.lame;

public class Encoder {

    /**
     * Constructor
     */
    private Encoder(Builder builder) {
        // The five ID3 arguments are always null here, because Builder offers no setter for them;
        // only quality can differ from its default.
        mInstanceId = init(builder.inSampleRate,
                builder.outChannel,
                builder.outSampleRate,
                builder.outBitrate,
                builder.quality,
                builder.id3Title,
                builder.id3Artist,
                builder.id3Album,
                builder.id3Year,
                builder.id3Comment);
    }


    /**
     * Builder
     */
    public static class Builder {

        private final int inSampleRate;
        private final int outChannel;
        private final int outSampleRate;
        private final int outBitrate;
        /**
         * Stays 7 unless setQuality is called before build().
         */
        private int quality = 7;
        private String id3Title = null;
        private String id3Artist = null;
        private String id3Album = null;
        private String id3Year = null;
        private String id3Comment = null;

        /**
         * These four values are required and final, so they cannot change once the Builder exists.
         */
        public Builder(int inSampleRate, int outChannel, int outSampleRate,
                       int outBitrate) {
            super();
            this.inSampleRate = inSampleRate;
            this.outChannel = outChannel;
            this.outSampleRate = outSampleRate;
            this.outBitrate = outBitrate;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public Encoder build() {
            return new Encoder(this);
        }

    }

    /**
     * Native Instance ID
     */
    private final int mInstanceId;


    /**
     * Encode PCM
     */
    public int encodeSamples(short[] left, short[] right, int samples, byte[] mp3buf) {
        // Passes the caller's arrays and count straight through and returns the native result
        // unchanged.
        return encode(mInstanceId, left, right, samples, mp3buf);
    }

    /**
     * Encode footer
     */
    public int flushRemaining(byte[] mp3buf) {
        // Uses the same handle as encodeSamples, so it must be called before release().
        return flush(mInstanceId, mp3buf);
    }

    /**
     * Release
     */
    public void release() {
        close(mInstanceId);
    }


    // /////////////////////////////////////////////////////////////
    // //// Native Methods
    // /////////////////////////////////////////////////////////////

    private static native int init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate, int quality, String id3Title, String id3Artist, String id3Album, String id3Year, String id3Comment);

    private static native int encode(int instanceId, short[] left, short[] right,
                                     int samples, byte[] mp3buf);

    private static native int flush(int instanceId, byte[] mp3buf);

    private static native void close(int instanceId);
}
