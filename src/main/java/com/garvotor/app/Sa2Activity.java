/*
 * Runs the native engine as a child process of the :play process and keeps a black, always-on
 * screen while it runs. onCreate builds the engine's command line and environment from
 * GameSettings and the intent's extras. A reader thread then logs its output and finishes the
 * activity when it exits, and onDestroy ends the whole process. Back writes the end-asked marker
 * before stopping the engine.
 */
package com.garvotor.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The game, in the :play process: starts the native game engine with this session's settings
 * and stays on screen while it runs. The engine records the session itself; Back asks it to end.
 */
public class Sa2Activity extends Activity {
    private static final String TAG = "garvotor";
    private static final String ENGINE = "libsa2play.so";

    /**
     * Null until the engine starts, and it stays null if the engine could not start.
     */
    private Process mEngine;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        GameSettings s = GameSettings.load(this);
        setRequestedOrientation(s.requestedOrientation());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View surface = new View(this);
        surface.setBackgroundColor(0xFF000000);
        setContentView(surface);

        int[] screen = GameSettings.screen(this);
        // With no screen size from GameSettings, the configured size is used.
        int w = screen != null ? screen[0] : GameSettings.CONFIG_W;
        int h = screen != null ? screen[1] : GameSettings.CONFIG_H;
        String[] tweaks = getIntent().getStringArrayExtra("sa2.tweaks");
        String stream = getIntent().getStringExtra("sa2.stream");
        List<String> cmd = new ArrayList<>();
        // The engine runs as a program straight from the app's native library folder.
        cmd.add(new File(getApplicationInfo().nativeLibraryDir, ENGINE).getAbsolutePath());
        if (stream != null) {
            cmd.add("--stream");
            cmd.add(stream);
        }
        cmd.add(s.screenArgument(w, h));
        ProcessBuilder pb = Sa2SetupActivity.nativeProcess(this, cmd.toArray(new String[0]));
        Map<String, String> env = pb.environment();
        for (String setting : s.sessionSettings(w, h, tweaks == null ? new String[0] : tweaks)) {
            // Each setting must hold an '='. The name is the text before the first one and the
            // value is everything after it, so A=b=c sets A to b=c.
            int eq = setting.indexOf('=');
            env.put(setting.substring(0, eq), setting.substring(eq + 1));
        }
        try {
            mEngine = pb.start();
        } catch (Exception e) {
            Log.e(TAG, "cannot start the game: " + e);
            // Without an engine there is nothing to show, so the activity closes.
            finish();
            return;
        }
        // A local copy, since the lambda cannot capture the field, which is not final.
        Process engine = mEngine;
        new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    engine.getInputStream(), StandardCharsets.UTF_8))) {
                // readLine returns null once the engine closes its output; waitFor then gives the
                // exit code.
                for (String line; (line = r.readLine()) != null; ) Log.i(TAG, "game: " + line);
                Log.i(TAG, "the game ended (exit " + engine.waitFor() + ")");
            } catch (Exception e) {
                Log.w(TAG, "lost the game's output: " + e);
            }
            // The activity finishes once the engine's output ends, whether the output was read to
            // the end or lost.
            runOnUiThread(this::finish);
        }, "game").start();
    }

    /** The :play process ends with the game, so the setup screen sees the game as closed. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreation such as a rotation does not finish the activity, so only a real leave ends
        // the process.
        if (isFinishing()) System.exit(0);
    }

    /** Back ends the game: the end is marked as asked for, and the engine is stopped. */
    @Override
    public void onBackPressed() {
        if (mEngine == null || !mEngine.isAlive()) {
            super.onBackPressed();
            return;
        }
        try (OutputStream out = new FileOutputStream(
                new File(getFilesDir(), CrashReport.END_ASKED_FILE))) {
            // This process's id and the time in milliseconds, written before the engine is
            // stopped.
            out.write((android.os.Process.myPid() + " " + System.currentTimeMillis())
                    .getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "cannot mark the end as asked: " + e);
        }
        // super is not called: the activity stays until the reader thread sees the engine end and
        // finishes it.
        mEngine.destroy();
    }
}
