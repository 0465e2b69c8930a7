// Stand-in for org.webrtc.DataChannel (stubs/webrtc): WebRTC's native library can't load on a JVM.
package org.webrtc;

/** Named only by PeerConnection.Observer; the stand-in never opens a data channel. */
public class DataChannel {}
