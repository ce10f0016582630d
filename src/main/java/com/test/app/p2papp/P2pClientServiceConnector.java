/*
 * Bridges the UI to the P2P client held by the application: each public method sends one request
 * to that client, and each response comes back through a listener that forwards it to the
 * presenter as text. All request listeners are built once in the constructor and reused for every
 * call. The request methods other than connect first check isP2pClientReady and stop with a
 * message when the client is not ready. The consent flow saves a token file through TokenHelper,
 * and getEligibleUpdates and stopGetEligibleUpdates read it back. When the presenter's copy switch
 * is on, found updates are handed to ApkCopier, and its results are posted back on the activity's
 * UI thread.
 */
package com.test.app.p2papp;

import android.app.PendingIntent;
import android.support.annotation.Nullable;

import com.android.vending.p2p.client.AppUpdatesConsentRequestListener;
import com.android.vending.p2p.client.EligibleUpdatesRequestListener;
import com.android.vending.p2p.client.EvaluateRequestListener;
import com.android.vending.p2p.client.InstallDetails;
import com.android.vending.p2p.client.InstallRequestListener;
import com.android.vending.p2p.client.P2pClient;
import com.android.vending.p2p.client.P2pClientListener;
import com.android.vending.p2p.client.RequestDetails;
import com.android.vending.p2p.client.StopEligibleUpdatesRequestListener;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Connects to P2P service and calls APIs based on the commands passed in. */
public class P2pClientServiceConnector {
  /**
   * Comes from the application rather than being created here, so its connection state is shared
   * with whatever else uses the application's client.
   */
  private final P2pClient p2pClient;
  private final MainPresenter presenter;
  private final ApkCopier apkCopier;
  private final TokenHelper tokenHelper;
  /**
   * Each listener field is one shared instance per API, so concurrent requests, such as the
   * installs in installAll, all report into the same listener and are told apart only by the
   * filename or RequestDetails they carry.
   */
  private final P2pClientListener connectListener;
  private final EvaluateRequestListener evaluateListener;
  private final InstallRequestListener installListener;
  private final AppUpdatesConsentRequestListener appUpdatesConsentRequestListener;
  private final EligibleUpdatesRequestListener eligibleUpdatesListener;
  private final StopEligibleUpdatesRequestListener stopEligibleUpdatesListener;

  /**
   * The activity is used only to post ApkCopier callbacks onto the UI thread; the presenter
   * receives every other callback directly.
   */
  public P2pClientServiceConnector(
      MainApplication application, final MainPresenter presenter, final MainActivity activity) {
    this.presenter = presenter;
    this.p2pClient = application.getP2pClient();
    this.tokenHelper = new TokenHelper(application);
    apkCopier = new ApkCopier(application);

    connectListener =
        new P2pClientListener() {
          @Override
          public void onStart(RequestDetails requestDetails) {
            presenter.presentRequestDetails(requestDetails, "onStart");
          }

          @Override
          public void onDisconnected() {
            presenter.presentMessage("Disconnected from service.");
          }
        };

    evaluateListener =
        (filename, evaluateDetails) -> {
          // Request details are shown before the evaluate details, tagged onEvaluateComplete, so
          // the output reads in call order.
          presenter.presentRequestDetails(evaluateDetails.requestDetails, "onEvaluateComplete");
          presenter.presentEvaluateDetails(filename, evaluateDetails);
        };

    installListener =
        new InstallRequestListener() {
          @Override
          public void onProgress(String filename, InstallDetails details) {
            presenter.presentRequestDetails(details.requestDetails, "install.onProgress");
            // The raw progress code is shown through parseInstallProgress, for example 2 prints
            // progress=INSTALLING and an unmapped 9 prints progress=UNHANDLED=9.
            presenter.presentMessage(
                String.format(
                    Locale.US,
                    "InstallDetails={\n" + "filename=%s,\n" + " progress=%s}",
                    filename,
                    P2pClientStatusUtils.parseInstallProgress(details.progress)));
          }

          @Override
          public void onUiNeeded(String filename, PendingIntent pendingIntent) {
            try {
              presenter.presentMessage("install.onUiNeeded triggered: Launching intent...");
              // If the PendingIntent has been cancelled, the exception is caught here and shown as
              // an error naming the file, so it does not escape into the client's callback.
              pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
              presenter.presentError(
                  "Launching PendingIntent failed for " + filename + ": " + e.getMessage());
            }
          }
        };

    appUpdatesConsentRequestListener =
        new AppUpdatesConsentRequestListener() {
          @Override
          public void onUpdateTokenResponseReady(
              RequestDetails requestDetails, int status, @Nullable String token) {
            presenter.presentRequestDetails(requestDetails, "consentPromptComplete");
            // The status is shown by name, for example 1 prints DENIED_USER_DECLINED_CONSENT.
            presenter.presentMessage(
                String.format(
                    Locale.US,
                    "ConsentResponseDetails={\n" + "status=%s\n" + "}",
                    P2pClientStatusUtils.parseUpdateTokenResponseStatus(status)));

            // 3 = ACCEPTED_UPDATE_TOKEN_READY
            if (status == 3) {
              try {
                // Only the accepted status saves the token, to TOKEN_FILENAME, which is the file
                // getEligibleUpdates reads when the demo switch is off. A write failure is shown
                // as an error rather than thrown.
                tokenHelper.writeTokenToExternalDocumentsDirectory(token);
              } catch (TokenHelper.TokenIOException e) {
                presenter.presentError(e.getMessage());
              }
            }
          }

          @Override
          public void onIntentNeededForConsent(RequestDetails requestDetails) {
            // Only reports that the prompt is waiting for input; nothing here launches it.
            presenter.presentRequestDetails(requestDetails, "consentPromptReadyForInput");
          }
        };

    eligibleUpdatesListener =
        new EligibleUpdatesRequestListener() {
          @Override
          public void onProgress(RequestDetails requestDetails, int progress) {
            presenter.presentRequestDetails(requestDetails, "p2pUpdates.onProgress");
            // The code is named through parseUpdatesProgress, for example 1 shows SCANNING and 5
            // shows FAILED_INVALID_TOKEN.
            presenter.presentMessage(
                String.format(
                    Locale.US,
                    "EligibleUpdatesDetails={\n" + "progress=%s\n",
                    P2pClientStatusUtils.parseUpdatesProgress(progress)));
          }

          @Override
          public void onEligibleUpdatesFound(final String[] eligibleUpdates) {
            presenter.presentMessage(
                String.format(Locale.US, "EligibleUpdatesDetails={\n" + "eligibleUpdates=%s\n" + "}",
                    Arrays.toString(eligibleUpdates)));

            // The package list is always shown; copying happens only while the presenter's switch
            // is on at the moment the result arrives.
            if (presenter.copyUpdatesSwitchedOn) {
              ApkCopier.ApkCopierCallback callback = new ApkCopier.ApkCopierCallback() {
                @Override
                public void onExceptionThrown(String exceptionMessage) {
                  // The error is posted through runOnUiThread, so the presenter is updated on the
                  // UI thread whichever thread ApkCopier calls back on.
                  activity.runOnUiThread(
                      new Runnable() {
                        public void run() {
                          presenter.presentError(exceptionMessage);
                        }
                      });
                }

                @Override
                public void onCopyApkSuccess(final String message) {
                  activity.runOnUiThread(
                      new Runnable() {
                        public void run() {
                          presenter.presentMessage(message);
                        }
                      });
                }
              };
              // Results arrive later through the callback above; this call returns without
              // reporting anything itself.
              apkCopier.copyApks(
                  eligibleUpdates, TestAppFileConstants.UPDATES_DIRECTORY_NAME, callback);
            }
          }
        };

    stopEligibleUpdatesListener =
        (requestDetails, stopRequestStatus) -> {
          presenter.presentRequestDetails(requestDetails, "p2pUpdates.onStopComplete");
          presenter.presentMessage(
              String.format(
                  Locale.US,
                  "EligibleUpdatesDetails={\n" + "stopRequestStatus=%s\n" + "}",
                  P2pClientStatusUtils.parseStopRequestStatus(stopRequestStatus)));
        };
  }

  /**
   * Runs without a readiness check; onStart and onDisconnected from connectListener report the
   * outcome.
   */
  public void connect() {
    p2pClient.connect(connectListener);
  }

  public void evaluate(String apkFilePath) {
    // When the client is not ready, isP2pClientReady has already shown the message, so the method
    // just returns.
    if (!isP2pClientReady()) {
      return;
    }
    presenter.presentMessage("Calling evaluate.");
    // pass in the apk to evaluate
    p2pClient.evaluate(apkFilePath, evaluateListener);
  }

  public void install(String apkFilePath) {
    if (!isP2pClientReady()) {
      return;
    }
    presenter.presentMessage("Calling install.");
    p2pClient.install(apkFilePath, installListener);
  }

  public void updateAll(File[] apkFiles) {
    if (!isP2pClientReady()) {
      return;
    }

    // apkFiles must not be null; an empty array prints a count of 0 and sends no request.
    presenter.presentMessage("Calling update for " + apkFiles.length + " APKs.");
    for (File apkFile : apkFiles) {
      presenter.presentMessage("Calling update for " + apkFile.getAbsolutePath());
      // One update request is sent per file, each passing the absolute path. Progress for all of
      // them arrives at the shared installListener.
      p2pClient.update(apkFile.getAbsolutePath(), installListener);
    }
  }

  public void installAll(List<String> fileList) {
    if (!isP2pClientReady()) {
      return;
    }

    // One message covers the whole list; an empty list sends no request.
    presenter.presentMessage("Calling install.");
    for (String file : fileList) {
      p2pClient.install(file, installListener);
    }
  }

  public void getConsentPromptForAppUpdates() {
    if (!isP2pClientReady()) {
      return;
    }

    presenter.presentMessage("Calling prompt.");
    p2pClient.getConsentPromptForAppUpdates(appUpdatesConsentRequestListener);
  }

  public void getEligibleUpdates() {
    if (!isP2pClientReady()) {
      return;
    }
    presenter.presentMessage("Calling getEligibleUpdates.");
    try {
      // The token is read again on every call, and the demo switch chooses the demo or the regular
      // file. If the read fails, no request is sent and only the error is shown.
      p2pClient.getEligibleUpdates(
          tokenHelper.readTokenFromFile(presenter.updateDemoSwitchedOn), eligibleUpdatesListener);
    } catch (TokenHelper.TokenIOException e) {
      presenter.presentError(e.getMessage());
    }
  }

  public void stopGetEligibleUpdates() {
    if (!isP2pClientReady()) {
      return;
    }
    presenter.presentMessage("Calling stopGetEligibleUpdates.");
    try {
      // Uses the same token file as getEligibleUpdates under the same switch setting, so the stop
      // request names the token the scan was started with.
      p2pClient.stopGetEligibleUpdates(
          tokenHelper.readTokenFromFile(presenter.updateDemoSwitchedOn), stopEligibleUpdatesListener);
    } catch (TokenHelper.TokenIOException e) {
      presenter.presentError(e.getMessage());
    }
  }

  /**
   * Has a side effect: a false result also shows "Service is not ready.", so each guarded method
   * adds no message of its own.
   */
  public boolean isP2pClientReady() {
    if (p2pClient.isReady()) {
      return true;
    }

    presenter.presentMessage("Service is not ready.");
    return false;
  }
}
