// Stand-in for org.webrtc.PeerConnectionFactory (stubs/webrtc): WebRTC's native library can't load on a JVM.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;

/** Makes audio sources, tracks and peer connections; loads no native code. */
public class PeerConnectionFactory {
  private PeerConnectionFactory() {}

  public static class InitializationOptions {
    private InitializationOptions() {}

    public static Builder builder(Context context) { return new Builder(); }

    public static class Builder {
      private Builder() {}

      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }

  /**
   * Loads no native library and ignores the options, unlike WebRTC, which must load it here before
   * any factory is made.
   */
  public static void initialize(InitializationOptions options) {}

  public static Builder builder() { return new Builder(); }

  public static class Builder {
    private Builder() {}

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) { return this; }

    public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
  }

  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    AudioTrack track = new AudioTrack(id);
    StandInRecord.lastTrack = track;
    return track;
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    PeerConnection pc = new PeerConnection(observer);
    StandInRecord.lastConnection = pc;
    return pc;
  }
}
