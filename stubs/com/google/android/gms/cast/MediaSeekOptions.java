/* Stand-in for the Google Cast SDK (play-services-cast): MediaSeekOptions, the position (ms) to seek to and the
   player state after the seek, made by its Builder. */
package com.google.android.gms.cast;

public class MediaSeekOptions {
    public static final int RESUME_STATE_UNCHANGED = 0;

    private final long position;
    private final int resumeState;

    private MediaSeekOptions(Builder builder) {
        position = builder.position;
        resumeState = builder.resumeState;
    }

    public long getPosition() {
        return position;
    }

    public int getResumeState() {
        return resumeState;
    }

    public static class Builder {
        private long position;
        private int resumeState = RESUME_STATE_UNCHANGED;

        public Builder setPosition(long position) {
            this.position = position;
            return this;
        }

        public Builder setResumeState(int resumeState) {
            this.resumeState = resumeState;
            return this;
        }

        public MediaSeekOptions build() {
            return new MediaSeekOptions(this);
        }
    }
}
