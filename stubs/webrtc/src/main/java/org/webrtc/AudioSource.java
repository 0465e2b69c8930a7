// Stand-in for org.webrtc.AudioSource (stubs/webrtc): WebRTC's native library can't load on a JVM.
package org.webrtc;

/** The microphone source; nothing to release in the stand-in. */
public class AudioSource {
  public void dispose() {}
}
