// Stand-in for org.webrtc.PeerConnection (stubs/webrtc): WebRTC's native library can't load on a JVM.
// It negotiates like the real one (offer/answer states, real-looking SDP, one round of host-candidate
// gathering) but sends and receives no media.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

  public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  public enum TcpCandidatePolicy { ENABLED, DISABLED }

  public static class IceServer {}

  public static class RTCConfiguration {
    /**
     * Nothing in the stub reads this configuration, so ICE servers and policies have no effect,
     * unlike WebRTC, which gathers through the listed servers.
     */
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();
  }

  // Callbacks arrive on one "signaling" thread, as with the real library, never on the caller's.
  private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "webrtc-standin-signaling");
    t.setDaemon(true);
    return t;
  });
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String TOKEN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";

  /** The codecs this end offers: payload type, rtpmap and fmtp (null for none). */
  private static final String[][] CODECS = {
    {"111", "opus/48000/2", "minptime=10;useinbandfec=1"},
    {"0", "PCMU/8000", null},
    {"8", "PCMA/8000", null},
    {"101", "telephone-event/8000", "0-15"},
  };

  private final Observer observer;
  private final String ufrag = token(4);
  private final String pwd = token(24);
  private final String fingerprint = fingerprint();
  private final long sessionId = Math.abs(RANDOM.nextLong() >> 2);
  private final int port = 49152 + RANDOM.nextInt(16384);
  private final List<MediaStreamTrack> tracks = new ArrayList<>();

  private volatile SignalingState signaling = SignalingState.STABLE;
  private volatile SessionDescription local;
  private volatile SessionDescription remote;
  private volatile boolean gathered;
  private volatile boolean connected;
  private volatile boolean disposed;
  private int version = 2;

  PeerConnection(Observer observer) { this.observer = observer; }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    tracks.add(track);
    return new RtpSender(track);
  }

  /**
   * The constraints are ignored here and in createAnswer, whereas WebRTC applies them to the
   * description it makes.
   */
  public void createOffer(SdpObserver obs, MediaConstraints constraints) {
    SIGNALING.execute(() -> {
      List<String[]> all = new ArrayList<>();
      for (String[] c : CODECS) all.add(c);
      obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(true, "UDP/TLS/RTP/SAVPF", all)));
    });
  }

  public void createAnswer(SdpObserver obs, MediaConstraints constraints) {
    SIGNALING.execute(() -> {
      SessionDescription offer = remote;
      if (signaling != SignalingState.HAVE_REMOTE_OFFER || offer == null) {
        obs.onCreateFailure("CreateAnswer called without a remote offer");
        return;
      }
      List<String[]> common = common(offer.description);
      if (common.isEmpty()) {
        obs.onCreateFailure("no audio codec in common with the offer");
        return;
      }
      String proto = mediaLine(offer.description).split(" ")[2];
      obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(false, proto, common)));
    });
  }

  public void setLocalDescription(SdpObserver obs, SessionDescription sdp) {
    SIGNALING.execute(() -> {
      SignalingState next = next(sdp.type, true);
      if (next == null || disposed) {
        obs.onSetFailure("SetLocalDescription " + sdp.type + " in state " + signaling);
        return;
      }
      local = sdp;
      signal(next);
      obs.onSetSuccess();
      gather();
      connectIfNegotiated();
    });
  }

  public void setRemoteDescription(SdpObserver obs, SessionDescription sdp) {
    SIGNALING.execute(() -> {
      SignalingState next = next(sdp.type, false);
      if (next == null || disposed) {
        obs.onSetFailure("SetRemoteDescription " + sdp.type + " in state " + signaling);
        return;
      }
      // Apart from requiring an m=audio line, the stub neither parses nor validates the SDP,
      // unlike WebRTC, which rejects malformed descriptions.
      if (sdp.description == null || mediaLine(sdp.description) == null) {
        obs.onSetFailure("SetRemoteDescription: no m=audio section");
        return;
      }
      remote = sdp;
      signal(next);
      obs.onSetSuccess();
      connectIfNegotiated();
    });
  }

  /** The local description, with the gathered candidate once gathering is complete. */
  public SessionDescription getLocalDescription() {
    SessionDescription d = local;
    if (d == null || !gathered) return d;
    String text = d.description
        .replace("m=audio 9 ", "m=audio " + port + " ")
        .replace("c=IN IP4 0.0.0.0", "c=IN IP4 127.0.0.1")
        + "a=" + candidate() + "\r\na=end-of-candidates\r\n";
    return new SessionDescription(d.type, text);
  }

  public SignalingState signalingState() { return signaling; }

  /**
   * Only marks the connection closed and fires no callback; the stub has no native object or
   * sockets to free.
   */
  public void dispose() {
    disposed = true;
    signaling = SignalingState.CLOSED;
  }

  /** Stand-in hook (StandInRecord.failConnection): the media path is lost. */
  void fail() {
    SIGNALING.execute(() -> {
      if (disposed) return;
      observer.onIceConnectionChange(IceConnectionState.FAILED);
      observer.onConnectionChange(PeerConnectionState.FAILED);
    });
  }

  // --- negotiation ---

  private SignalingState next(SessionDescription.Type type, boolean isLocal) {
    if (type == SessionDescription.Type.OFFER && signaling == SignalingState.STABLE)
      return isLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
    if (type == SessionDescription.Type.ANSWER
        && signaling == (isLocal ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER))
      return SignalingState.STABLE;
    return null;
  }

  private void signal(SignalingState next) {
    if (next == signaling) return;
    signaling = next;
    if (!disposed) observer.onSignalingChange(next);
  }

  private void gather() {
    if (gathered || disposed) return;
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    observer.onIceCandidate(new IceCandidate("0", 0, candidate()));
    gathered = true;
    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
  }

  private void connectIfNegotiated() {
    // Reports CONNECTED as soon as both descriptions are set and signaling is stable, without
    // connectivity checks or remote candidates, unlike WebRTC, which waits for ICE checks to
    // succeed.
    if (connected || disposed || signaling != SignalingState.STABLE || local == null || remote == null) return;
    connected = true;
    observer.onIceConnectionChange(IceConnectionState.CHECKING);
    observer.onConnectionChange(PeerConnectionState.CONNECTING);
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    observer.onIceConnectionReceivingChange(true);
    observer.onConnectionChange(PeerConnectionState.CONNECTED);
  }

  // --- SDP ---

  private String sdp(boolean offer, String proto, List<String[]> codecs) {
    StringBuilder pts = new StringBuilder();
    for (String[] c : codecs) pts.append(' ').append(c[0]);
    StringBuilder b = new StringBuilder()
        .append("v=0\r\n")
        .append("o=- ").append(sessionId).append(' ').append(version++).append(" IN IP4 127.0.0.1\r\n")
        .append("s=-\r\n")
        .append("t=0 0\r\n")
        .append("a=group:BUNDLE 0\r\n")
        .append("a=msid-semantic: WMS torrerio\r\n")
        .append("m=audio 9 ").append(proto).append(pts).append("\r\n")
        .append("c=IN IP4 0.0.0.0\r\n")
        .append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
        .append("a=ice-ufrag:").append(ufrag).append("\r\n")
        .append("a=ice-pwd:").append(pwd).append("\r\n")
        .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
        .append("a=setup:").append(offer ? "actpass" : "active").append("\r\n")
        .append("a=mid:0\r\n")
        .append("a=sendrecv\r\n")
        .append("a=rtcp-mux\r\n");
    for (String[] c : codecs) {
      b.append("a=rtpmap:").append(c[0]).append(' ').append(c[1]).append("\r\n");
      if (c[2] != null) b.append("a=fmtp:").append(c[0]).append(' ').append(c[2]).append("\r\n");
    }
    return b.toString();
  }

  private static String mediaLine(String sdp) {
    for (String line : sdp.split("\r?\n")) if (line.startsWith("m=audio ")) return line.trim();
    return null;
  }

  /** Our codecs that the offer lists, under the offer's payload types and in its order. */
  private static List<String[]> common(String offer) {
    String m = mediaLine(offer);
    List<String[]> out = new ArrayList<>();
    if (m == null) return out;
    Map<String, String> rtpmap = new LinkedHashMap<>();
    rtpmap.put("0", "PCMU/8000");
    rtpmap.put("8", "PCMA/8000");
    for (String line : offer.split("\r?\n")) {
      if (!line.startsWith("a=rtpmap:")) continue;
      String[] kv = line.substring(9).trim().split(" ", 2);
      if (kv.length == 2) rtpmap.put(kv[0], kv[1]);
    }
    String[] parts = m.split(" ");
    for (int i = 3; i < parts.length; i++) {
      String map = rtpmap.get(parts[i]);
      if (map == null) continue;
      String name = map.split("/")[0].toLowerCase(Locale.ROOT);
      for (String[] c : CODECS) {
        if (c[1].split("/")[0].toLowerCase(Locale.ROOT).equals(name)) {
          out.add(new String[] {parts[i], c[1], c[2]});
          break;
        }
      }
    }
    return out;
  }

  private String candidate() {
    return "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0";
  }

  private static String token(int n) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < n; i++) b.append(TOKEN.charAt(RANDOM.nextInt(TOKEN.length())));
    return b.toString();
  }

  private static String fingerprint() {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < 32; i++) {
      if (i > 0) b.append(':');
      b.append(String.format(Locale.ROOT, "%02X", RANDOM.nextInt(256)));
    }
    return b.toString();
  }
}
