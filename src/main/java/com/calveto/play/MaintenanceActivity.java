/*
 * Shows the maintenance message passed in by MainActivity and counts down to the "until" time,
 * then returns to MainActivity, which fetches the config again. Both the countdown's end and the
 * Retry button go through restartApp, and onDestroy cancels the timer.
 */
package com.calveto.play;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MaintenanceActivity extends AppCompatActivity {

    TextView txtMessage, txtTimer;
    Button btnRetry;
    CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);

        txtMessage = findViewById(R.id.txtMessage);
        txtTimer = findViewById(R.id.txtTimer);
        btnRetry = findViewById(R.id.btnRetry);

        String message = getIntent().getStringExtra("message");
        String until = getIntent().getStringExtra("until");

        // A missing "message" extra falls back to the default text.
        txtMessage.setText(message != null
                ? message
                : "App is under maintenance.");

        startCountdown(until);

        btnRetry.setOnClickListener(v -> {
            restartApp();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    private void startCountdown(String until) {
        try {
            SimpleDateFormat sdf =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            // Parsed as yyyy-MM-dd HH:mm:ss in the device's time zone; a null or malformed value
            // throws, clears the timer text, and leaves only Retry to restart.
            Date targetDate = sdf.parse(until);

            long diff = targetDate.getTime()
                    - System.currentTimeMillis();

            // A time already passed restarts at once.
            if (diff > 0) {
                timer = new CountDownTimer(diff, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // Whole seconds rounded down: 90500 ms remaining shows 90 sec.
                        long seconds = millisUntilFinished / 1000;
                        txtTimer.setText(
                                "Resuming in: " + seconds + " sec");
                    }

                    public void onFinish() {
                        restartApp();
                    }
                }.start();
            } else {
                restartApp();
            }

        } catch (Exception e) {
            txtTimer.setText("");
        }
    }

    private void restartApp() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP clears anything above an existing MainActivity; because MainActivity finished
        // itself before this screen opened, a new one is created and runs its startup checks.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
