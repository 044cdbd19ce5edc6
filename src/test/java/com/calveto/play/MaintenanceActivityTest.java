/*
 * Tests MaintenanceActivity, which shows the admin's message and counts down to the until time,
 * then starts MainActivity and finishes. One test reaches it through a real launch against
 * AdminApi; the others start it directly with message and until extras. Times that are past,
 * missing or unreadable, and the Retry button, are checked as well, including a retry while the
 * countdown runs.
 */
package com.calveto.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceActivityTest {

    /** The wall-clock time {@code seconds} from now, as the admin writes maintenance_until. */
    private static String in(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + seconds * 1000));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Consumes the next started intent, so a later check on the same activity sees only what was
     * started after it.
     */
    private static void assertBackToTheApp(Activity maintenance) {
        Intent next = shadowOf(maintenance).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(maintenance.isFinishing());
    }

    private static Activity maintenance(String message, String until) throws ClassNotFoundException {
        return AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MaintenanceActivity.class)
                .putExtra("message", message).putExtra("until", until));
    }

    @Test
    public void countsDownThenReturnsToTheApp() throws Exception {
        // The settings have no website_url, because the app stops at maintenance mode.
        Path settings = Files.createTempFile("settings", ".json");
        Files.writeString(settings, "{\"maintenance_mode\": true, \"maintenance_message\": \"Upgrading\","
                + " \"maintenance_until\": \"" + in(90) + "\"}");
        AdminApi api = new AdminApi(settings);
        Activity m = AppHost.startNext(AppHost.launch());
        // Stopped once MaintenanceActivity is running, since the countdown uses no network.
        api.stop();

        assertEquals("Upgrading", text(m, R.id.txtMessage));
        shadowOf(Looper.getMainLooper()).idle();
        // From the until value 90 seconds away, the first tick must show 60 to 99 seconds, which
        // leaves room for the time spent launching.
        assertTrue(text(m, R.id.txtTimer), text(m, R.id.txtTimer).matches("Resuming in: [6-9][0-9] sec"));
        // 91 seconds of looper time passes the until time, so the countdown ends and the app comes
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertBackToTheApp(m);
    }

    @Test
    public void pastMissingOrUnreadableTimesAndRetry() throws Exception {
        // An until time 60 seconds in the past sends the user back as soon as the screen starts.
        assertBackToTheApp(maintenance("Upgrading", in(-60)));

        Activity missing = maintenance(null, null);
        // Without extras, the default message shows and no timer runs.
        assertEquals("App is under maintenance.", text(missing, R.id.txtMessage));
        assertEquals("", text(missing, R.id.txtTimer));
        assertFalse(missing.isFinishing());

        // An until that can't be parsed shows no timer and keeps the screen open until Retry.
        Activity unreadable = maintenance("Upgrading", "after lunch");
        assertEquals("", text(unreadable, R.id.txtTimer));
        assertFalse(unreadable.isFinishing());
        unreadable.findViewById(R.id.btnRetry).performClick();
        assertBackToTheApp(unreadable);

        // Retry while the countdown runs: once the system destroys the screen, its timer starts nothing
        ActivityController<MaintenanceActivity> counting = Robolectric.buildActivity(MaintenanceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MaintenanceActivity.class)
                        .putExtra("until", in(90))).setup();
        counting.get().findViewById(R.id.btnRetry).performClick();
        assertBackToTheApp(counting.get());
        counting.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        // The intent from Retry was consumed at 544, so null here means the end of the countdown
        // started nothing after the destroy.
        assertNull(shadowOf(counting.get()).getNextStartedActivity());
    }
}
