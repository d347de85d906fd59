/*
 * Shows a non-cancelable dialog that starts a full sync through SyncService when it is shown, and
 * mirrors the service's progress broadcasts in a message text and a progress bar. onStart
 * registers the receiver and then starts the service. The receiver updates the views on each
 * broadcast. Once progress reaches 1, it unregisters itself and then either dismisses the dialog
 * on success or reveals the dismiss button. onStop unregisters again and tolerates the receiver
 * already being gone. Callers read hasChanges afterwards.
 */
package com.priviza.pharmacyguidecy.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priviza.pharmacyguidecy.R;
import com.priviza.pharmacyguidecy.sync.SyncService;

/**
 * Alert dialog for synchronizing the local data with the one from the cloud.
 */
public class DialogSynchronize extends AlertDialog {

    private final TextView messageTextView;

    private final ProgressBar progressBar;

    private final Button dismissButton;

    private final IntentFilter intentFilter;

    private ProgressReceiver progressReceiver;

    /**
     * Indicates whether the synchronization reported changes in the data.
     */
    private boolean changes = false;

    /**
     * Initializes the necessary views.
     */
    public DialogSynchronize(Context context) {
        super(context);
        final View contentView = View.inflate(context,
                R.layout.fragment_dialog_synchronize, null);
        setView(contentView);
        messageTextView = contentView.findViewById(R.id.dialog_synchronize_message);
        progressBar = contentView.findViewById(R.id.dialog_synchronize_progress_bar);
        dismissButton = contentView.findViewById(R.id.dialog_synchronize_dismiss_button);
        // Hidden until a sync finishes without success, because the dialog cannot be cancelled and
        // this button is then the only way to close it.
        dismissButton.setVisibility(View.GONE);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        intentFilter = new IntentFilter(SyncService.ACTION_PROGRESS);
        progressReceiver = new ProgressReceiver();
        // Back presses and outside taps cannot close the dialog while the sync runs.
        setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Kept disabled for the whole sync and re-enabled by the receiver on completion.
        getButton(BUTTON_POSITIVE).setEnabled(false);
        messageTextView.setText(R.string.Synchronization_started);
        progressBar.setIndeterminate(true);
        // Registered before the service starts, so early progress broadcasts reach the dialog.
        getContext().registerReceiver(progressReceiver, intentFilter);
        final Intent syncIntent = new Intent(getContext(), SyncService.class);
        syncIntent.setAction(SyncService.ACTION_SYNC_ALL);
        getContext().startService(syncIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            getContext().unregisterReceiver(progressReceiver);
        } catch (IllegalArgumentException ignored) {
            // the receiver was already unregistered once the sync finished
        }
    }

    /**
     * Reflects the changes flag of the latest broadcast received, since each broadcast overwrites
     * it.
     */
    public boolean hasChanges() {
        return changes;
    }

    /**
     * A {@link android.content.BroadcastReceiver} that listens to intents
     * coming from {@link com.priviza.pharmacyguidecy.sync.SyncService}.
     */
    private class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra(SyncService.EXTRA_MESSAGE);
            final boolean success = intent.getBooleanExtra(SyncService.EXTRA_SUCCESS, false);
            // A fraction where 1 or more means finished; a missing extra yields -1.
            final double progress = intent.getDoubleExtra(SyncService.EXTRA_PROGRESS, -1);
            changes = intent.getBooleanExtra(SyncService.EXTRA_CHANGES, false);
            messageTextView.setText(message);
            progressBar.setIndeterminate(false);
            // Scales the fraction to whole percent, e.g. 0.42 becomes 42.
            progressBar.setProgress((int) (progress * 100));
            if (progress >= 1) {
                // Unregistering here ignores late broadcasts; onStop's second unregister then
                // throws and is caught.
                context.unregisterReceiver(this);
                getButton(BUTTON_POSITIVE).setEnabled(true);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                if (success) {
                    dismiss();
                } else {
                    dismissButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
