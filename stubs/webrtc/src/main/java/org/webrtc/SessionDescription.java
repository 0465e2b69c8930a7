// Stand-in for org.webrtc.SessionDescription (stubs/webrtc): WebRTC's native library can't load on a JVM.
package org.webrtc;

/** An SDP blob and whether it is an offer or an answer. */
public class SessionDescription {
  public enum Type { OFFER, ANSWER }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
