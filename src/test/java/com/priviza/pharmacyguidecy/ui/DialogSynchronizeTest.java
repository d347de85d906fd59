/*
 * Drives DialogSynchronize through one full sync. Showing the dialog starts the sync service; the
 * test runs that service's intent by hand and then idles the main looper so the dialog receives
 * the result. One test expects the dialog to close with changes recorded. The other points the
 * backend at a port with no listener and expects the error text, a full progress bar and a working
 * dismiss button.
 */
package com.priviza.pharmacyguidecy.ui;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priviza.pharmacyguidecy.BackendStandIn;
import com.priviza.pharmacyguidecy.R;
import com.priviza.pharmacyguidecy.sync.SyncService;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogSynchronizeTest {
    @ClassRule
    public static final BackendStandIn backend = new BackendStandIn();

    /**
     * ActivityAbout only hosts the dialog. The steps must stay in this order: the service intent
     * exists only after show(), and the looper must be idled after handleIntent so that work
     * posted back to the main thread runs.
     */
    private static DialogSynchronize runDialog() {
        DialogSynchronize dialog = new DialogSynchronize(Robolectric.buildActivity(ActivityAbout.class).setup().get());
        dialog.show();
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(SyncService.class, sync).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void closesWhenTheSyncSucceeds() {
        DialogSynchronize dialog = runDialog();
        assertFalse(dialog.isShowing());
        assertTrue(dialog.hasChanges());
    }

    @Test
    public void showsTheFailureItsPercentageAndTheDismissButton() {
        String address = System.getProperty(SyncService.BACKEND_PROPERTY);
        // Port 1 on loopback normally has no listener, so the sync fails with a connection error.
        System.setProperty(SyncService.BACKEND_PROPERTY, "http://127.0.0.1:1");
        DialogSynchronize dialog = runDialog();
        // Restored right after the sync, before the asserts, so a failing assert cannot leave
        // later tests pointed at port 1.
        System.setProperty(SyncService.BACKEND_PROPERTY, address);

        assertTrue(dialog.isShowing());
        assertEquals("Connection error", ((TextView) dialog.findViewById(R.id.dialog_synchronize_message)).getText().toString());
        // On failure the bar is shown at 100 along with the message.
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.dialog_synchronize_progress_bar)).getProgress());
        View dismiss = dialog.findViewById(R.id.dialog_synchronize_dismiss_button);
        assertEquals(View.VISIBLE, dismiss.getVisibility());
        dismiss.performClick();
        assertFalse(dialog.isShowing());
    }
}
