package com.lorranix.tta.client.platform;

public interface MessageSink {
  // Levels to show the importance/type of messages
  public static final int LEVEL_INFO = 0;
  public static final int LEVEL_WARN = 1;
  public static final int LEVEL_ERROR = 2;
  /**
   * The levels are not contiguous: DEBUG is 4, and there is no level 3.
   */
  public static final int LEVEL_DEBUG = 4;
  
  void log(Object source, int level, String text);
}
