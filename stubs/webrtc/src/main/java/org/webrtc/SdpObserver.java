// Stand-in for org.webrtc.SdpObserver (stubs/webrtc): WebRTC's native library can't load on a JVM.
package org.webrtc;

/** Results of createOffer / createAnswer and of setting a description. */
public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
