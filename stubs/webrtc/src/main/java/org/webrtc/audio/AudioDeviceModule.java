// Stand-in for org.webrtc.audio.AudioDeviceModule (stubs/webrtc): WebRTC's native library can't load on a JVM.
package org.webrtc.audio;

/** The audio device the factory plays and records through. */
public interface AudioDeviceModule {}
