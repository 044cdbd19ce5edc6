/*
 * Serves the settings file named by -Dsettings through AdminApi, starts the app and follows it to
 * the screen it ends on. It then prints the activity, the loaded URL or the maintenance texts, any
 * AlertDialog with its visible buttons and the latest toast, and draws the window in front into a
 * PNG file.
 */
package com.calveto.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not part of the test run: runs the app in Robolectric, its host, with the admin's
 * settings served from the file that -Dsettings names, then prints what the screen shows and
 * writes the window in front to target/screen.png.
 * mvn -B test -Dtest=Start -Dsettings=stubs/settings.json
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Gives "" when the layout has no view with that id.
     */
    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }

    @Test
    public void run() throws Exception {
        // The settings property must be set: without it System.getProperty gives null and
        // Paths.get fails.
        AdminApi api = new AdminApi(Paths.get(System.getProperty("settings")));
        Activity front = AppHost.launch();
        // Follows a handoff such as maintenance, where MainActivity starts another screen and
        // finishes; a disabled app finishes without starting one, so it stays in front. peek
        // leaves the intent in place for startNext.
        if (front.isFinishing() && shadowOf(front).peekNextStartedActivity() != null) {
            front = AppHost.startNext(front);
        }
        // Lets the screen that was just started run its posted work, such as the first timer tick,
        // before anything is read from it.
        shadowOf(Looper.getMainLooper()).idle();
        api.stop();

        View window = front.getWindow().getDecorView();
        System.out.println("Activity: " + front.getClass().getSimpleName());
        if (front instanceof MainActivity) {
            System.out.println("WebView URL: "
                    + shadowOf((WebView) front.findViewById(R.id.myWebView)).getLastLoadedUrl());
        } else {
            System.out.println("Message: " + text(window, R.id.txtMessage));
            System.out.println("Timer: " + text(window, R.id.txtTimer));
        }
        Dialog dialog = AppHost.dialog();
        if (dialog instanceof AlertDialog) {
            // From here the window is the dialog's own, so the image shows only the dialog.
            window = dialog.getWindow().getDecorView();
            System.out.println("Dialog: " + text(window, androidx.appcompat.R.id.alertTitle)
                    + " - " + text(window, android.R.id.message));
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                // Hidden buttons, such as Later on a forced update, aren't printed.
                if (button.getVisibility() == View.VISIBLE) {
                    System.out.println("Button: " + button.getText());
                }
            }
        }
        // Prints null when no toast has been shown.
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        // In native graphics mode, drawing produces real pixels, sized to the window's laid-out
        // width and height.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
