// Stand-in for org.webrtc.RtpSender (stubs/webrtc): WebRTC's native library can't load on a JVM.
package org.webrtc;

/** The sender of one track; an audio sender has a DTMF sender. */
public class RtpSender {
  private final MediaStreamTrack track;
  private final DtmfSender dtmf;

  RtpSender(MediaStreamTrack track) {
    this.track = track;
    this.dtmf = track instanceof AudioTrack ? new DtmfSender() : null;
  }

  public MediaStreamTrack track() { return track; }

  public DtmfSender dtmf() { return dtmf; }
}
