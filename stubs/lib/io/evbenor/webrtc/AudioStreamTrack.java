// Stand-in for the maker's WebRTC library: an audio track. No real media.
package io.evbenor.webrtc;

import io.webrtc.AudioSource;
import io.webrtc.AudioTrack;

/**
 * An audio track over the engine's {@link AudioTrack}, fed by {@code source} (null when received).
 */
public class AudioStreamTrack extends MediaStreamTrack {
    private final AudioTrack androidTrack;
    private final AudioSource source;

    public AudioStreamTrack(AudioTrack androidTrack, AudioSource source) {
        super(androidTrack.getId(), MediaStreamTrackKind.Audio);
        this.androidTrack = androidTrack;
        this.source = source;
    }
}
