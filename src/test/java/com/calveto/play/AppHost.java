package com.calveto.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as Android does: from its manifest's launcher activity, and each activity that the
 * app starts in its turn, while the admin's settings come from stubs/ through the proxy settings.
 */
final class AppHost {

    private AppHost() {
    }

    static Activity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Activity main = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Volley answers on its own threads: run the main looper until the app has acted on it
        await(() -> shadowOf((WebView) main.findViewById(R.id.myWebView)).getLastLoadedUrl() != null
                || dialog() != null || main.isFinishing()
                || main.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Starts the activity that {@code from} asked for, as the system would. */
    static Activity startNext(Activity from) throws ClassNotFoundException {
        return start(shadowOf(from).getNextStartedActivity());
    }

    static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void await(BooleanSupplier done) {
        // 5 s at most, in pauses of 20 ms
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The dialog in front, if one is showing. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
