/*
 * Turns the integer codes delivered by P2P client callbacks into names for display. Each method is
 * a switch over one family of codes, and the default case returns "UNHANDLED=" followed by the
 * number, so unmapped values still print readably. The class holds no state, and its private
 * constructor leaves only static use.
 */
package com.test.app.p2papp;

/**
 * A test app utility class used to parse generic P2P status codes into human readable string.
 */
public class P2pClientStatusUtils {

  private P2pClientStatusUtils() {}

  /**
   * Case order does not affect the result; 6 appears before 3 yet maps only to RUNNING. 100 maps
   * to TOS_RESPONSE_MISSING.
   */
  public static String parseStatus(int statusCode) {
    switch (statusCode) {
      case 0:
        return "UNKNOWN";
      case 1:
        return "FAILED";
      case 2:
        return "SUCCESS";
      case 6:
        return "RUNNING";
      case 3:
        return "CALLER_VERIFICATION_FAILURE";
      case 4:
        return "API_DISABLED";
      case 5:
        return "NOT_IMPLEMENTED";
      case 7:
        return "INSTALL_DISABLED";
      case 100:
        return "TOS_RESPONSE_MISSING";
      default:
        // For example, -1 returns "UNHANDLED=-1".
        return "UNHANDLED=" + statusCode;
    }
  }

  /**
   * Used by the install listener's onProgress for both install and update requests.
   */
  public static String parseInstallProgress(int progressCode) {
    switch (progressCode) {
      case 0:
        return "UNKNOWN";
      case 1:
        return "PREPARING";
      case 2:
        return "INSTALLING";
      case 3:
        return "INSTALLED";
      case 4:
        return "FAILED";
      default:
        return "UNHANDLED=" + progressCode;
    }
  }

  /**
   * 3 maps to ACCEPTED_UPDATE_TOKEN_READY, the one status on which the connector saves the token.
   */
  public static String parseUpdateTokenResponseStatus(int tokenRequestStatus) {
    switch (tokenRequestStatus) {
      case 0:
        return "UNKNOWN";
      case 1:
        return "DENIED_USER_DECLINED_CONSENT";
      case 2:
        return "DENIED_FAILED_TOKEN_CREATION";
      case 3:
        return "ACCEPTED_UPDATE_TOKEN_READY";
      case 4:
        return "FAILED_UNFINISHED_CONSENT_PROMPT";
      default:
        return "UNHANDLED=" + tokenRequestStatus;
    }
  }

  /**
   * Used for the progress of eligible-update scans; 2 is ELIGIBLE_PACKAGES_FOUND.
   */
  public static String parseUpdatesProgress(int progressCode) {
    switch (progressCode) {
      case 0:
        return "UNKNOWN";
      case 1:
        return "SCANNING";
      case 2:
        return "ELIGIBLE_PACKAGES_FOUND";
      case 3:
        return "STOPPED";
      case 4:
        return "SCAN_COMPLETE";
      case 5:
        return "FAILED_INVALID_TOKEN";
      case 6:
        return "FAILED_SCAN_ALREADY_IN_PROGRESS";
      case 7:
        return "FAILED_SCAN_QUEUE_FULL";
      case 8:
        return "FAILED_SCAN_NEEDS_USER_CONSENT";
      default:
        return "UNHANDLED=" + progressCode;
    }
  }

  /**
   * Used for the result of stopGetEligibleUpdates; 1 is STOP_REQUESTED.
   */
  public static String parseStopRequestStatus(int stopRequestStatus) {
    switch (stopRequestStatus) {
      case 0:
        return "UNKNOWN";
      case 1:
        return "STOP_REQUESTED";
      case 2:
        return "FAILED_INVALID_TOKEN";
      case 3:
        return "FAILED_INACTIVE_TOKEN";
      default:
        return "UNHANDLED=" + stopRequestStatus;
    }
  }
}
