// Part of the org.webrtc stand-in (stubs/webrtc), not of WebRTC: what the app did with the stand-in's
// media, for tests to read, and a way to make the media connection fail.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInRecord {
  private StandInRecord() {}

  /** Every tone string accepted by DtmfSender.insertDtmf, in order. */
  public static final List<String> dtmf = new CopyOnWriteArrayList<>();

  /** The latest microphone track made (its enabled() false = muted). */
  public static volatile AudioTrack lastTrack;

  /** The latest peer connection made. */
  public static volatile PeerConnection lastConnection;

  /** Report the latest connection as FAILED, as a lost media path would. */
  public static void failConnection() {
    PeerConnection pc = lastConnection;
    if (pc != null) pc.fail();
  }

  public static void reset() {
    dtmf.clear();
    lastTrack = null;
    lastConnection = null;
  }
}
