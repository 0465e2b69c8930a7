// Stand-in for org.webrtc.AudioTrack (stubs/webrtc): WebRTC's native library can't load on a JVM.
package org.webrtc;

/** The microphone track; [enabled] false means muted. */
public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) { super(id); }
}
