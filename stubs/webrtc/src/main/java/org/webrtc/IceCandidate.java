// Stand-in for org.webrtc.IceCandidate (stubs/webrtc): WebRTC's native library can't load on a JVM.
package org.webrtc;

/** One gathered ICE candidate. */
public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }
}
