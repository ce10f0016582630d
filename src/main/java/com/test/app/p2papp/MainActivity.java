/*
 * Hosts the screen: it binds the views, hands every click to MainPresenter, and exposes methods
 * the presenter calls to fill the spinner, show or hide terms text, prepend log lines and set
 * which controls are enabled. The presenter field is set only as a side effect of constructing
 * MainPresenter, which calls setPresenter. initView must run before the presenter starts, because
 * start and refreshView reach the spinner, text view and buttons through fields that initView
 * assigns. Results of launched pending intents and of the storage permission request come back
 * here and are routed to the presenter.
 */
package com.test.app.p2papp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Chosen by the presenter when it launches the pending intent; only ADD_ACCOUNT_REQUEST_CODE
     * gets its own handling in onActivityResult.
     */
    public static final int ADD_ACCOUNT_REQUEST_CODE = 0;
    public static final int UPDATE_CONSENT_REQUEST_CODE = 1;

    private Button connectButton;
    private Button evaluateButton;
    private Button installButton;
    private Button installAllButton;
    private Button consentButton;
    private Button installUpdatesButton;
    private Switch copyUpdatesSwitch;
    private Switch updateDemoSwitch;
    private Button updateScanButton;
    private Button stopScanButton;
    private Button launchIntentButton;
    private Spinner apkSpinner;
    private TextView mainTextView;
    private TextView tosTextView;

    private MainPresenter presenter;

    /**
     * Position in the four-colour cycle that whichColor advances on every appended line.
     */
    private int color = 0;

    /**
     * Called from the MainPresenter constructor; it is the only place the presenter field is
     * assigned.
     */
    public void setPresenter(MainPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initView();

        // The new instance is not stored here because its constructor registers itself through
        // setPresenter, so presenter is non-null from this line on.
        new MainPresenter(this);
        // The permission dialog answers asynchronously; start runs now with whatever access exists
        // and runs again from onRequestPermissionsResult.
        presenter.handleReadStoragePermissionRequest();
        presenter.start();
        presenter.presentMessage("onCreateComplete");
    }

    private void initView() {
        tosTextView = findViewById(R.id.tosTextView);
        mainTextView = findViewById(R.id.textView);
        apkSpinner = findViewById(R.id.appSpinner);
        connectButton = findViewById(R.id.connect);
        evaluateButton = findViewById(R.id.evaluate);
        installButton = findViewById(R.id.install);
        installAllButton = findViewById(R.id.installAll);
        updateScanButton = findViewById(R.id.updateScan);
        stopScanButton = findViewById(R.id.stopScan);
        launchIntentButton = findViewById(R.id.launchIntent);
        consentButton = findViewById(R.id.appUpdatesConsent);
        installUpdatesButton = findViewById(R.id.installUpdates);
        copyUpdatesSwitch = findViewById(R.id.toggleCopy);
        updateDemoSwitch = findViewById(R.id.demoSwitch);

        connectButton.setOnClickListener(this);
        evaluateButton.setOnClickListener(this);
        installButton.setOnClickListener(this);
        installAllButton.setOnClickListener(this);
        updateScanButton.setOnClickListener(this);
        stopScanButton.setOnClickListener(this);
        launchIntentButton.setOnClickListener(this);
        consentButton.setOnClickListener(this);
        installUpdatesButton.setOnClickListener(this);
        copyUpdatesSwitch.setOnClickListener(this);
        updateDemoSwitch.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The two switches pass their checked state as read at click time, which is already the
        // toggled value.
        int viewId = view.getId();
        if (viewId == R.id.connect) {
            presenter.connectButtonClicked();
        } else if (viewId == R.id.evaluate) {
            presenter.evaluateButtonClicked();
        } else if (viewId == R.id.install) {
            presenter.installButtonClicked();
        } else if (viewId == R.id.installAll) {
            presenter.installAllButtonClicked();
        } else if (viewId == R.id.appUpdatesConsent) {
            presenter.consentButtonClicked();
        } else if (viewId == R.id.updateScan) {
            presenter.updateScanButtonClicked();
        } else if (viewId == R.id.stopScan) {
            presenter.stopScanButtonClicked();
        } else if (viewId == R.id.launchIntent) {
            presenter.launchIntentButtonClicked();
        } else if (viewId == R.id.installUpdates) {
            presenter.installUpdatesButtonClicked();
        } else if (viewId == R.id.toggleCopy) {
            presenter.copyUpdatesSwitchClicked(copyUpdatesSwitch.isChecked());
        } else if (viewId == R.id.demoSwitch) {
            presenter.demoModeSwitchClicked(updateDemoSwitch.isChecked());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-derives the enabled state of the controls each time the screen comes back to the
        // foreground.
        presenter.refreshView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the add-account result is interpreted; results for any request code still trigger a
        // view refresh below.
        if (requestCode == ADD_ACCOUNT_REQUEST_CODE) {
            handleAddAccountResult(resultCode);
        }
        presenter.refreshView();
    }

    public void setSpinner(ArrayAdapter<String> adapter, AdapterView.OnItemSelectedListener selectedListener) {
        apkSpinner.setAdapter(adapter);
        apkSpinner.setOnItemSelectedListener(selectedListener);
    }

    public void showTos(Spanned tosContent) {
        tosTextView.setText(tosContent);
        tosTextView.setVisibility(View.VISIBLE);
        // LinkMovementMethod makes the link spans in the terms text respond to taps.
        tosTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void hideTos() {
        tosTextView.setVisibility(View.GONE);
    }

    public void appendText(String text) {
        SpannableString spannable = new SpannableString(text + "\n");
        // The span covers the whole line including its newline, and each call takes the next
        // colour in the cycle.
        spannable.setSpan(new ForegroundColorSpan(whichColor()), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (mainTextView.getEditableText() == null) {
            mainTextView.setText("");
        }
        // Inserting at offset 0 puts the newest message at the top of the text view.
        mainTextView.getEditableText().insert(0, spannable);
    }

    private void handleAddAccountResult(int resultCode) {
        switch (resultCode) {
            case RESULT_CANCELED: {
                presenter.presentMessage("Adding account: canceled.\n");
                break;
            }
            case RESULT_OK: {
                presenter.presentMessage("Successfully added an account.\n");
                // Clearing the pending intent disables the launch button, since setPendingIntent
                // refreshes the view.
                presenter.setPendingIntent(null);
                break;
            }
            default:
                // Any result code other than canceled or OK is reported as an error.
                presenter.presentError("Adding account: unexpected error.\n");
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // start runs again whether or not the permission was granted; if it was denied the
        // Download listing fails and the presenter reports it.
        if (requestCode == MainPresenter.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            presenter.start();
        }
    }

    /**
     * Connect is enabled only until the client is ready and the other P2P controls only after it
     * is, while the launch button depends only on whether a pending intent is held.
     */
    public void checkConsistency(boolean p2pClientReady, boolean pendingIntentAvailable) {
        connectButton.setEnabled(!p2pClientReady);
        evaluateButton.setEnabled(p2pClientReady);
        installButton.setEnabled(p2pClientReady);
        installAllButton.setEnabled(p2pClientReady);
        stopScanButton.setEnabled(p2pClientReady);
        updateScanButton.setEnabled(p2pClientReady);
        consentButton.setEnabled(p2pClientReady);
        installUpdatesButton.setEnabled(p2pClientReady);
        copyUpdatesSwitch.setEnabled(p2pClientReady);
        launchIntentButton.setEnabled(pendingIntentAvailable);
        updateDemoSwitch.setEnabled(p2pClientReady);
    }


    @ColorInt
    private synchronized int whichColor() {
        // Incrementing before the modulo makes the first line red; the cycle runs red, yellow,
        // green, blue (1, 2, 3, 0), and since color always falls in 0 to 3 the white fallback is
        // never reached.
        ++color;
        color %= 4;
        switch (color) {
            case 0:
                return Color.parseColor("#4885ed"); // Blue
            case 1:
                return Color.parseColor("#db3236"); // Red
            case 2:
                return Color.parseColor("#f4c20d"); // Yellow
            case 3:
                return Color.parseColor("#3cba54"); // Green
        }
        return Color.WHITE;
    }

}
