// Stand-in for org.webrtc.MediaStreamTrack (stubs/webrtc): WebRTC's native library can't load on a JVM.
package org.webrtc;

/** A track that can be switched off; the stand-in records the switch (mute) for tests. */
public class MediaStreamTrack {
  private final String id;
  private volatile boolean enabled = true;

  MediaStreamTrack(String id) { this.id = id; }

  public String id() { return id; }

  public boolean enabled() { return enabled; }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }
}
