/*
 * Keeps the update token as a plain file in the app's external Documents files directory. Writing
 * always targets the regular token file, while reading picks the demo or the regular file from a
 * flag. Any IOException becomes a TokenIOException whose message names the file's absolute path.
 */
package com.test.app.p2papp;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Reads/Writes update tokens to a file.
 */
public class TokenHelper {
  /**
   * Used only to resolve the external Documents directory again on each call.
   */
  private final Context context;

  public TokenHelper(Context context) {
    this.context = context;
  }

  /**
   * Reads the update token from {@link TestAppFileConstants#TOKEN_FILENAME}, or from
   * {@link TestAppFileConstants#DEMO_TOKEN_FILENAME} in demo mode. Returns the token as a string.
   */
  public String readTokenFromFile(boolean demo) throws TokenIOException {
    File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    String filename =
        demo ? TestAppFileConstants.DEMO_TOKEN_FILENAME : TestAppFileConstants.TOKEN_FILENAME;
    File tokenFile = new File(externalFilesDir, filename);

    try (InputStream inputStream = new FileInputStream(tokenFile)) {
      InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
      BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
      StringBuilder stringBuilder = new StringBuilder();
      String receiveString;
      // readLine drops line endings, so a file holding "ab" and "cd" on two lines returns "abcd",
      // and an empty file returns an empty string.
      while ((receiveString = bufferedReader.readLine()) != null) {
        stringBuilder.append(receiveString);
      }

      return stringBuilder.toString();
    } catch (IOException e) {
      // A missing file also lands here, because FileNotFoundException is an IOException.
      throw new TokenIOException(
          "Something went wrong reading token from file " + tokenFile.getAbsolutePath());
    }
  }

  /** Writes the token to an external directory {@link Environment#DIRECTORY_DOCUMENTS}. */
  public void writeTokenToExternalDocumentsDirectory(String token) throws TokenIOException {
    File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    // The demo token file is never written here, only read.
    File tokenFile = new File(externalFilesDir, TestAppFileConstants.TOKEN_FILENAME);
    // FileOutputStream truncates an existing file, so a new token fully replaces the old one.
    try (OutputStream outputStream = new FileOutputStream(tokenFile)) {
      outputStream.write(token.getBytes());
    } catch (IOException e) {
      throw new TokenIOException(
          "Error occurred writing token to file " + tokenFile.getAbsolutePath());
    }
  }

  /** An exception that the Token IO operations throw. */
  public static class TokenIOException extends Exception {
    /**
     * Carries only a message; the underlying IOException is not attached as a cause.
     */
    public TokenIOException(String message) {
      super(message);
    }
  }
}
