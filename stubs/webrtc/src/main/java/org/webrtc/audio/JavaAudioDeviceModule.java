// Stand-in for org.webrtc.audio.JavaAudioDeviceModule (stubs/webrtc): WebRTC's native library can't load on a JVM.
package org.webrtc.audio;

import android.content.Context;

/** The Android audio device; the stand-in opens no microphone or speaker. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
  private JavaAudioDeviceModule() {}

  public static boolean isBuiltInAcousticEchoCancelerSupported() { return false; }

  public static boolean isBuiltInNoiseSuppressorSupported() { return false; }

  public static Builder builder(Context context) { return new Builder(); }

  public static class Builder {
    private Builder() {}

    public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }

    public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }

    public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
  }
}
