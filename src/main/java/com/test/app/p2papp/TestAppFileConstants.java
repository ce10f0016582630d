package com.test.app.p2papp;

/** Constants for file/directory names used in the test app. */
public class TestAppFileConstants {
  /**
   * Names are relative to app directories, not full paths.
   */
  static final String APK_EXTENSION = ".apk";
  static final String TOKEN_FILENAME = "token";
  /**
   * Read only when demo mode is switched on; nothing in these files writes it.
   */
  static final String DEMO_TOKEN_FILENAME = "demo_token";
  static final String UPDATES_DIRECTORY_NAME = "updates";
  static final String DEMO_UPDATES_DIRECTORY_NAME = "demo_updates";
}
