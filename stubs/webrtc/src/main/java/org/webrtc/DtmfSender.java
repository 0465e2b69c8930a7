// Stand-in for org.webrtc.DtmfSender (stubs/webrtc): WebRTC's native library can't load on a JVM.
package org.webrtc;

/** Queues RFC 4733 tones; the stand-in records each accepted tone in [StandInRecord#dtmf]. */
public class DtmfSender {
  private static final String TONES = "0123456789ABCDabcd*#,";

  public boolean insertDtmf(String tones, int duration, int interToneGap) {
    if (tones == null || duration < 40 || duration > 6000 || interToneGap < 30) return false;
    for (char c : tones.toCharArray()) if (TONES.indexOf(c) < 0) return false;
    StandInRecord.dtmf.add(tones);
    return true;
  }
}
