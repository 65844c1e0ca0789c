// Stand-in for the maker's WebRTC library: a media track. No real media.
// Written in Java so that Kotlin callers can use both `enabled = x` and `setEnabled(x)`.
package io.evbenor.webrtc;

/**
 * An audio or video track. It starts enabled and live; {@link #stop()} ends it for good.
 */
public abstract class MediaStreamTrack {
    private final String id;
    private final MediaStreamTrackKind kind;
    private boolean enabled = true;
    private boolean ended = false;

    protected MediaStreamTrack(String id, MediaStreamTrackKind kind) {
        this.id = id;
        this.kind = kind;
    }

    public String getId() {
        return id;
    }

    public MediaStreamTrackKind getKind() {
        return kind;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Whether {@link #stop()} has ended the track; read as {@code readyState}. */
    public boolean isEnded() {
        return ended;
    }

    public void stop() {
        ended = true;
    }
}
