// Stand-in for org.webrtc.MediaStream (stubs/webrtc): WebRTC's native library can't load on a JVM.
package org.webrtc;

/** Named only by PeerConnection.Observer; the stand-in never reports a stream. */
public class MediaStream {}
