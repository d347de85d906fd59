package com.priviza.pharmacyguidecy;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.priviza.pharmacyguidecy.ui.ActivityHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static com.priviza.pharmacyguidecy.AndroidHost.texts;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (start.sh runs it; the test run leaves it out): Robolectric hosts the app as Android
 * would on a phone. It builds the home screen through its lifecycle, runs the services the app
 * starts, feeds the location fix of the system property "location" (lat,lng) when one is given,
 * prints what the screen shows and writes it to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        shadowOf(home.getMainLooper()).idle();
        print(home);
        runStartedServices(application);
        print(home);
        String location = System.getProperty("location", "");
        if (!location.isEmpty()) {
            AndroidHost.locate(Double.parseDouble(location.split(",")[0]), Double.parseDouble(location.split(",")[1]));
        }
        ViewPager pager = home.findViewById(R.id.viewpager);
        for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
            System.out.println("== Tab: " + pager.getAdapter().getPageTitle(tab));
            System.out.println(String.join("\n  ", AndroidHost.tab(home, tab)));
        }
        AndroidHost.tab(home, 0);
        print(home);
        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/home.png");
    }

    /**
     * Runs each service that the app started, as Android would, and lets its broadcasts arrive.
     */
    @SuppressWarnings("unchecked")
    private static void runStartedServices(Application application) throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            Class<? extends IntentService> service =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            shadowOf(application.getMainLooper()).idle();
        }
    }

    /**
     * Prints the tab titles and each snack-bar shown.
     */
    private static void print(ActivityHome home) {
        System.out.println("== Tabs: " + String.join(" | ", texts(home.findViewById(R.id.sliding_tabs))));
        if (!AndroidHost.snackbars(home).isEmpty()) {
            System.out.println("== Snack-bar: " + String.join(" | ", AndroidHost.snackbars(home)));
        }
    }
}
