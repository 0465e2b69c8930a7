// Stand-in for org.webrtc.MediaConstraints (stubs/webrtc): WebRTC's native library can't load on a JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Key/value constraints; the stand-in keeps them and reads none. */
public class MediaConstraints {
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() { return key; }

    public String getValue() { return value; }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
}
