// Stand-in for the maker's WebRTC library: a video track. No real media.
package io.evbenor.webrtc;

import io.webrtc.VideoSink;
import io.webrtc.VideoTrack;

/**
 * A video track over the engine's {@link VideoTrack}: sinks added here get the frames that track
 * is given. {@code capturer} is what captures it (null when received).
 */
public class VideoStreamTrack extends MediaStreamTrack {
    private final VideoTrack androidTrack;
    private final VideoCaptureController capturer;

    public VideoStreamTrack(VideoTrack androidTrack, VideoCaptureController capturer) {
        super(androidTrack.getId(), MediaStreamTrackKind.Video);
        this.androidTrack = androidTrack;
        this.capturer = capturer;
    }

    /** What captures this track: a camera or a screen; null when received. */
    public VideoCaptureController getCapturer() {
        return capturer;
    }

    public void addSink(VideoSink sink) {
        androidTrack.addSink(sink);
    }

    public void removeSink(VideoSink sink) {
        androidTrack.removeSink(sink);
    }

    /** Moves a camera capture to {@code deviceId}, or to the other facing camera when null. */
    public void switchCamera(String deviceId) {
        if (capturer instanceof CameraVideoCaptureController) {
            ((CameraVideoCaptureController) capturer).switchCamera(deviceId);
        }
    }
}
