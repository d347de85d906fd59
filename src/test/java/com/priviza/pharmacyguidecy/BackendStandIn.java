package com.priviza.pharmacyguidecy;

import android.content.Intent;

import com.priviza.pharmacyguidecy.sync.SyncService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the backend stand-in (stubs/backend/Backend.java) on a free loopback port,
 * points the app at it, and runs syncs through SyncService as Android would.
 *
 * As a class rule it runs for the tests of one class.
 */
public class BackendStandIn extends ExternalResource {
    private Process process;
    private BufferedReader output;

    @Override
    protected void before() throws IOException {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/backend/Backend.java", "0").redirectErrorStream(true).start();
        output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String listening = output.readLine();
        System.setProperty(SyncService.BACKEND_PROPERTY, listening.substring(listening.indexOf("http://")));
    }

    /**
     * The next line the backend printed, such as a logged event.
     */
    public String nextLine() throws IOException {
        return output.readLine();
    }

    @Override
    protected void after() {
        process.destroy();
        System.clearProperty(SyncService.BACKEND_PROPERTY);
    }

    /**
     * Runs one intent through SyncService and answers the message of its last progress broadcast.
     */
    public static String run(String action) {
        Robolectric.buildIntentService(SyncService.class, new Intent(action)).create().handleIntent();
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return broadcasts.isEmpty() ? null
                : broadcasts.get(broadcasts.size() - 1).getStringExtra(SyncService.EXTRA_MESSAGE);
    }

    public static String sync() {
        return run(SyncService.ACTION_SYNC_ALL);
    }
}
