/*
 * Runs the setup and launcher screen for the game. It finds the user's game files, either a picked
 * ZIP copied into the cache or a folder under external storage, runs the bundled native installer
 * on them, and starts the game activity once a check passes. refresh is called from onResume and
 * re-posted while the game process closes; it reads the config file and the last-session file to
 * choose between the setup steps, the installed actions and a crash banner over the last session's
 * log. Long jobs run on worker threads and post their results back with runOnUiThread; while one
 * runs, mBusy (set by setBusy) locks the inputs and makes refresh return at once. Flags such as
 * mAutoPlayDone, mHoldPlay and mPlayLaunched carry intent between pickers, settings, game launches
 * and the next refresh, and report builds crash reports, saves them, then copies, shares or sends
 * them to the issue form.
 */
package com.garvotor.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.lorvolin.port135330.Entry;

/**
 * All screen state lives in fields here. Views are created once in buildUi and moved between the
 * two layouts by layoutActions.
 */
public class Sa2SetupActivity extends Activity {

    /**
     * Opens the tweaks screen; its headline and supporting text are rebuilt by updateTweaksCard
     * each time the installed layout is built.
     */
    private Ui.ListRow mTweaksCard;

    /**
     * Receives the installer's exit code on the UI thread; runInstaller passes -1 when the process
     * could not be started or its output could not be read.
     */
    private interface Done { void exited(int code); }

    /**
     * Boolean intent extra. When it is true, takeIntent marks auto-play as done, so refresh does
     * not start the automatic verify-and-play.
     */
    public static final String EXTRA_NO_AUTOPLAY = "sa2.no_autoplay";
    private static final String TAG = "garvotor";
    /**
     * holdsExe compares directory entries to this name ignoring case, so a differently cased file
     * still marks the game folder.
     */
    private static final String GAME_EXE = "sonic2app.exe";

    /**
     * Kept in the files dir. It is read for the crash banner, the close wait, the report title and
     * the session log view, and exportSessions mirrors it.
     */
    private static final String LAST_SESSION = "last-session.txt";
    private static final String SESSIONS_DIR = "sessions";

    private static final String PROJECT = "https://github.com/example-maker/OpenSA2";
    private static final String ISSUES = "https://github.com/example-maker/OpenSA2/issues";

    private TextView mStatus, mLog, mChaoNote, mProgress;
    private Button mPlay, mChao;
    private Ui.ListRow mZipRow, mCheckRow, mSettings;
    private TextView mBanner;
    private Ui.ListRow mGithub, mCopy, mSummary, mShare;
    private LinearLayout mActions;
    /**
     * mAutoPlayDone: the automatic verify-and-play was used or declined. mPlayLaunched: a launch
     * happened since the last refresh, so its session is shown. mBusy: a worker job owns the UI.
     * mShowingLast: the session view stays across refreshes. mHoldPlay: settings opened mid-job,
     * so that job's success must not start the game.
     */
    private boolean mAutoPlayDone, mPlayLaunched, mBusy, mShowingLast, mHoldPlay;
    /**
     * Counts consecutive refreshes deferred by waitForPlay. It is reset to 0 whenever the wait
     * condition no longer holds.
     */
    private int mWaitedForPlay;

    /** The installer's output lines kept for the report (the log panel only
     *  shows the last 60). */
    private final java.util.List<String> mInstallOut = new java.util.ArrayList<>();
    /** Typed verdict of the last installer run, for the report. */
    private String mInstallVerdict;
    /** Re-runs refresh() while waiting for the game to close. */
    private final Runnable mRefresh = this::refresh;
    /** Drives the elapsed-time clock and the refresh retries. */
    private final Handler mTicker = new Handler(Looper.getMainLooper());

    /** Lines on screen; only the last 60 are kept. */
    private final java.util.ArrayDeque<String> mLines = new java.util.ArrayDeque<>();

    private void addLine(String s) {
        mLines.add(s);
        while (mLines.size() > 60) mLines.removeFirst();
        StringBuilder sb = new StringBuilder();
        for (String l : mLines) sb.append(l).append('\n');
        mLog.setText(sb.toString());
    }


    /**
     * Joined into the About credit line, each name styled like the project name.
     */
    private static final String[] CONTRIBUTORS = {"example-contributor"};

    private static final int COLOR_LINK = 0xFFE2E2E9;
    private static final int COLOR_MUTED = 0xFFC4C6D0;

    /**
     * Spans only the text just appended, from the builder's old length to its new one.
     * EXCLUSIVE_EXCLUSIVE stops the style from spreading onto plain words appended afterwards.
     */
    private static void appendStyled(SpannableStringBuilder b, String s, int color,
                                     boolean bold) {
        int start = b.length();
        b.append(s);
        b.setSpan(new ForegroundColorSpan(color), start, b.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bold) b.setSpan(new StyleSpan(Typeface.BOLD), start, b.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    /**
     * Builds the About block: link rows added through row, then a tappable credit line assembled
     * from styled spans, then a footnote.
     */
    private LinearLayout about() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);

        col.addView(Ui.heading(this, "About"), Ui.full(0));
        Ui.Group group = new Ui.Group(this, true);
        col.addView(group.view, Ui.full(dp(12)));

        row(group, 11, "View on GitHub",
                "Source, releases and issues", v -> openLink(PROJECT));
        row(group, 20, "Check for updates", "Opens the releases page",
                v -> openLink(PROJECT + "/releases"));
        row(group, 21, "Get the game on Steam",
                "Sonic Adventure 2 on the Steam store", v -> openLink(STEAM));
        row(group, 19, "Share OpenSA2", "Send a friend the download link",
                v -> {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, "OpenSA2");
                    share.putExtra(Intent.EXTRA_TEXT, "OpenSA2 runs Sonic Adventure 2 "
                            + "natively on Android. It's an open-source port, and you"
                            + " use your own copy of the PC version from Steam. Get it"
                            + " here: " + PROJECT + "/releases");
                    // If no app can take the share chooser, the release address appears in a long
                    // toast so the user can still read it.
                    try {
                        startActivity(Intent.createChooser(share, "Share OpenSA2"));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, PROJECT + "/releases",
                                Toast.LENGTH_LONG).show();
                    }
                });

        SpannableStringBuilder credit = new SpannableStringBuilder();
        appendStyled(credit, "OpenSA2", COLOR_LINK, true);
        credit.append(" is an open-source project by ");
        appendStyled(credit, "example-maker", COLOR_LINK, true);
        if (CONTRIBUTORS.length > 0) {
            credit.append(", with contributions from ");
            for (int i = 0; i < CONTRIBUTORS.length; i++) {
                // No separator before the first name, " and " before the last and ", " otherwise.
                // For example, names A, B and C read "A, B and C", and a single name stands alone
                // after "contributions from ".
                credit.append(i == 0 ? "" : i == CONTRIBUTORS.length - 1 ? " and " : ", ");
                appendStyled(credit, CONTRIBUTORS[i], COLOR_LINK, true);
            }
        }
        credit.append(".");
        TextView creditView = Ui.text(this, credit, 6, COLOR_MUTED);
        creditView.setPadding(dp(16), dp(4), dp(16), dp(4));
        creditView.setMinHeight(dp(48));
        creditView.setGravity(Gravity.CENTER_VERTICAL);
        // The spoken label is the credit text plus where a tap leads, because the spans add
        // nothing a screen reader announces.
        creditView.setContentDescription(credit
                + " Opens the contributors page on GitHub.");
        // A ripple with no content and no mask gives touch feedback while the row keeps no visible
        // background.
        creditView.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x1FFFFFFF), null, null));
        creditView.setOnClickListener(v -> openLink(PROJECT + "/graphs/contributors"));
        col.addView(creditView, Ui.full(dp(12)));
        col.addView(Ui.footnote(this, "Not affiliated with SEGA or Sonic Team."),
                Ui.full(0));
        return col;
    }


    private static final String STEAM = "https://store.steampowered.com/app/213610/Sonic_Adventure_2/";


    /** Slow runs get a clock and say that they stay silent for minutes;
     *  results keep accumulating in the log. Done gets the exit code. */
    private void runInstaller(final String what, final String[] args, final Done onDone) {
        // Marks the UI busy and clears the previous run's output and verdict before anything
        // starts, so a report taken during this run never mixes in old lines.
        setBusy(true);
        setLog(what + "...");
        mInstallOut.clear();
        mInstallVerdict = null;
        final long started = SystemClock.elapsedRealtime();
        // Reposts itself every second on mTicker. For example, at 125 s it shows "2:05" from 125 /
        // 60 = 2 and 125 % 60 = 5. Only the removeCallbacks in the completion step stops it.
        final Runnable elapsed = new Runnable() {
            @Override public void run() {
                long s = (SystemClock.elapsedRealtime() - started) / 1000;
                mProgress.setText(String.format(java.util.Locale.US,
                        "%s... %d:%02d\nThis can take several minutes, and the screen"
                                + " may not change. Keep the app open.",
                        what, s / 60, s % 60));
                mTicker.postDelayed(this, 1000);
            }
        };
        mProgress.setVisibility(View.VISIBLE);
        // Run once at once so the clock shows without waiting a second for the first tick.
        elapsed.run();
        new Thread(() -> {
            int code;
            try {
                // The installer's absolute path becomes argv[0] and the caller's arguments follow
                // unchanged.
                String[] cmd = new String[args.length + 1];
                cmd[0] = installer().getAbsolutePath();
                System.arraycopy(args, 0, cmd, 1, args.length);
                ProcessBuilder pb = nativeProcess(Sa2SetupActivity.this, cmd);
                // The callers' --record paths point into this logs folder, so it is created before
                // the process starts.
                new File(getFilesDir(), "logs").mkdirs();
                Process proc = pb.start();
                // nativeProcess merges stderr into this stream, so error text reaches the log in
                // order with normal output. Reading to the end drains everything the process
                // writes.
                try (BufferedReader r = new BufferedReader(new InputStreamReader(
                        proc.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        final String l = line;
                        Log.i(TAG, "installer: " + l);
                        runOnUiThread(() -> {
                            // The report copy is capped at 50,000 lines, while every line still
                            // passes through addLine, which keeps only 60 on screen.
                            if (mInstallOut.size() < 50_000) mInstallOut.add(l);
                            addLine(l);
                        });
                    }
                }
                // waitFor is reached only after the output stream ends, so the exit code follows
                // all streamed lines.
                code = proc.waitFor();
            } catch (Exception e) {
                String line = "cannot run the installer: " + e;
                Log.e(TAG, line);
                runOnUiThread(() -> addLine(line));
                // -1 marks a launch or read failure for onDone and the exit line, apart from any
                // code the installer returns.
                code = -1;
            }
            final int c = code;
            // Posted after every per-line post from this same thread, so by the time onDone runs,
            // mInstallOut holds the whole output.
            runOnUiThread(() -> {
                mTicker.removeCallbacks(elapsed);
                mProgress.setVisibility(View.GONE);
                setBusy(false);
                addLine(what + ": exit " + c);
                onDone.exited(c);
            });
        }).start();
    }

    /** A native program of the app's (the installer, the game) run in the app's storage. */
    static ProcessBuilder nativeProcess(android.content.Context context, String... cmd) {
        // Points HOME, the XDG config and data homes, and TMPDIR into the app's private storage.
        // The program runs with the files dir as its working directory and stdout and stderr
        // merged. It is static and package-visible, taking any Context.
        ProcessBuilder pb = new ProcessBuilder(cmd);
        File files = context.getFilesDir();
        Map<String, String> env = pb.environment();
        env.put("HOME", files.getAbsolutePath());
        env.put("XDG_CONFIG_HOME", new File(files, "config").getAbsolutePath());
        env.put("XDG_DATA_HOME", new File(files, "data").getAbsolutePath());
        env.put("TMPDIR", context.getCacheDir().getAbsolutePath());
        pb.directory(files);
        pb.redirectErrorStream(true);
        return pb;
    }

    /** Lock the inputs and keep the screen on while a job is busy. */
    private void setBusy(boolean busy) {
        // Besides locking inputs, mBusy makes refresh return at once, so a resume during a job
        // does not rebuild the layout under it.
        mBusy = busy;
        Window w = getWindow();
        if (busy) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Both the setup buttons and the installed rows are toggled, because only one set is
        // attached at a time but either may be showing.
        mZip.setEnabled(!busy);
        mCheck.setEnabled(!busy);
        mPlay.setEnabled(!busy);
        mChao.setEnabled(!busy);
        mZipRow.setEnabled(!busy);
        mCheckRow.setEnabled(!busy);
    }

    private Button mZip, mCheck;

    private File importZip() {
        // One fixed cache path serves every import. It is deleted after each check, after a failed
        // copy, and on a fresh onCreate.
        return new File(getCacheDir(), "import.zip");
    }


    private File installer() {
        // The installer runs straight from the directory where the platform unpacks the app's
        // native libraries.
        return new File(getApplicationInfo().nativeLibraryDir, "libsa2install.so");
    }

    private void setLog(String t) {
        // Reseeds mLines from the new text so later addLine calls append to it. A text longer than
        // 60 lines is trimmed only on the next addLine.
        mLines.clear();
        for (String l : t.split("\n")) mLines.add(l);
        mLog.setText(t);
    }

    private File lastSessionFile() {
        return new File(getFilesDir(), LAST_SESSION);
    }

    /** True when the last session ended abnormally and that crash has not
     *  been marked as seen yet. */
    private boolean crashUnseen() {
        // The seen marker holds the session file's modification time. A newer session file, with a
        // different time, counts as unseen again.
        File f = lastSessionFile();
        return f.isFile()
                && CrashReport.abnormal(this, readText(f))
                && prefs().getLong("crash_seen", 0) != f.lastModified();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("setup", MODE_PRIVATE);
    }

    private int dp(float v) { return Ui.dp(this, v); }

    private static void copyFile(File src, File dst) throws IOException {
        // Copies into "dst.part" and then renames it, so dst never holds a half-written copy. A
        // failed rename throws. A read returning 0 ends the loop just like end of stream.
        File tmp = new File(dst.getPath() + ".part");
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        if (!tmp.renameTo(dst)) throw new IOException("cannot rename " + tmp);
    }

    /** Mirror the session folders and the last session into the app's
     *  external files dir, dropping folders that no longer exist. Files
     *  are copied as they are, nothing is edited. */
    private void exportSessions() {
        // Without external storage nothing is mirrored. All file work then runs on a background
        // thread.
        File out = getExternalFilesDir(null);
        if (out == null) return;
        new Thread(() -> {
            File dst = new File(out, SESSIONS_DIR);
            File src = new File(getFilesDir(), SESSIONS_DIR);
            java.util.Set<String> live = new java.util.HashSet<>();
            // live records each source run folder's name, so the cleanup below removes mirrored
            // folders that have no source any more.
            File[] runs = src.listFiles(File::isDirectory);
            if (runs != null) for (File run : runs) {
                live.add(run.getName());
                File[] files = run.listFiles(File::isFile);
                if (files == null) continue;
                File d = new File(dst, run.getName());
                if (!d.isDirectory() && !d.mkdirs()) continue;
                for (File f : files) {
                    File to = new File(d, f.getName());
                    // Skips a file when the copy has the same length and is at least as new. A
                    // missing target reports length 0 and time 0, so any non-empty source file is
                    // copied.
                    if (to.length() == f.length() && to.lastModified() >= f.lastModified())
                        continue;
                    try { copyFile(f, to); }
                    catch (Exception e) {
                        Log.w(TAG, "cannot copy " + f + ": " + e);
                    }
                }
            }
            // If listing the source failed, live stays empty and every mirrored run folder is
            // removed.
            File[] old = dst.listFiles(File::isDirectory);
            if (old != null) for (File d : old)
                if (!live.contains(d.getName())) removeTree(d);
            // The last-session file is copied on every call, next to the run folders, since it has
            // no run folder of its own.
            File last = lastSessionFile();
            if (last.isFile()) try {
                dst.mkdirs();
                copyFile(last, new File(dst, LAST_SESSION));
            } catch (Exception e) {
                Log.w(TAG, "cannot copy " + last + ": " + e);
            }
        }).start();
    }

    /**
     * Depth first, so a directory's children go before the directory's own delete. Failed deletes
     * are ignored.
     */
    private static void removeTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) removeTree(k);
        f.delete();
    }

    /**
     * Searches three levels: gameDir itself, each child folder, then each grandchild. The first
     * match in listFiles order wins. For example, "game/Sonic Adventure 2/sonic2app.exe" returns
     * the "Sonic Adventure 2" folder. Null when there is no external storage or no match.
     */
    private File findGameRoot() {
        File root = gameDir();
        if (root == null) return null;
        File direct = holdsExe(root);
        if (direct != null) return direct;
        File[] dirs = root.listFiles();
        if (dirs == null) return null;
        for (File d : dirs) {
            if (!d.isDirectory()) continue;
            File r = holdsExe(d);
            if (r != null) return r;
            File[] nested = d.listFiles();
            if (nested == null) continue;
            for (File n : nested) {
                if (n.isDirectory() && holdsExe(n) != null) return n;
            }
        }
        return null;
    }

    private File gameDir() {
        File out = getExternalFilesDir(null);
        return out == null ? null : new File(out, "game");
    }

    private static String gb(long bytes) {
        // Decimal gigabytes, so 1,500,000,000 bytes print as "1.50 GB".
        return String.format(java.util.Locale.US, "%.2f GB", bytes / 1e9);
    }

    /** d itself if it directly holds the game executable, else null. */
    private static File holdsExe(File d) {
        // A null listing (not a directory, or unreadable) counts as no executable.
        String[] kids = d.list();
        if (kids == null) return null;
        for (String k : kids) if (k.equalsIgnoreCase(GAME_EXE)) return d;
        return null;
    }

    private void install() {
        // With no root found, it only explains where the folder belongs; nothing runs and the busy
        // state is untouched.
        File root = findGameRoot();
        if (root == null) {
            File expected = gameDir();
            setLog("No sonic2app.exe under " + (expected == null
                    ? "(no external storage)" : expected.getAbsolutePath())
                + ": copy the game folder there first.");
            return;
        }
        // Folder mode with --yes and the thread count 0. The run record goes to
        // logs/install.runrec.
        runInstaller("Checking the game folder", new String[] {
                "--source", "folder", root.getAbsolutePath(), "--yes",
                "--threads", "0",
                "--record", new File(new File(getFilesDir(), "logs"), "install.runrec")
                        .getAbsolutePath(),
        }, code -> {
            if (code == 0) {
                boolean autoPlay = GameSettings.load(Sa2SetupActivity.this).autoPlay;
                // The text depends on auto-play and the hold. With auto-play off it adds "Tap
                // Play."; with auto-play on and no hold, "Starting the game."; with auto-play on
                // and a hold, nothing.
                addLine("The game folder verified." + (autoPlay ? "" : " Tap Play.")
                        + (!autoPlay || mHoldPlay ? "" : " Starting the game."));
                // Set before refresh so that refresh does not start its own verify-and-play on top
                // of this one.
                mAutoPlayDone = true;
                refresh();
                // Without auto-play nothing will consume a pending hold, so it is cleared.
                if (autoPlay) playUnlessHeld();
                else mHoldPlay = false;
            } else {
                mHoldPlay = false;
                // Storing the verdict also keeps refresh from clearing this banner, because
                // refresh touches the banner only while mInstallVerdict is null.
                banner("The game folder did not pass the check.\n\n"
                        + (mInstallVerdict = InstallVerdict.explain(
                                mInstallOut, code, false))
                        + "\n\nIf you are stuck, tap Report on GitHub:"
                        + " it copies the check's output.");
            }
        });
    }

    /** The picked document's display name and size (-1 when unknown). */
    private Object[] describe(Uri uri) {
        // Falls back to the URI's last path segment and size -1 when the provider returns no row,
        // null columns, or the query throws. The result is always {String name, Long size}.
        String name = uri.getLastPathSegment();
        long size = -1;
        try (Cursor c = getContentResolver().query(uri,
                new String[] {"_display_name", "_size"}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                if (!c.isNull(0)) name = c.getString(0);
                if (!c.isNull(1)) size = c.getLong(1);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot describe the picked ZIP: " + e.getClass().getSimpleName());
        }
        return new Object[] {name, size};
    }

    private void installZip(Uri uri) {
        File zip = importZip();
        Object[] info = describe(uri);
        // describe always stores a Long at index 1, so this cast holds.
        long size = (Long) info[1];
        // Room for the ZIP plus a 64 MB reserve.
        long free = getCacheDir().getUsableSpace();
        // Skipped when the size is unknown (-1) or 0. For example, a 2,000,000,000-byte ZIP needs
        // at least 2,067,108,864 bytes free in the cache dir.
        if (size > 0 && free < size + 64L * 1024 * 1024) {
            setLog("Not enough free space to copy the ZIP (" + gb(size) + "; "
                    + gb(free) + " free). The import needs room for the ZIP and"
                    + " the extracted game together.");
            return;
        }
        // The UI is locked before the copy thread starts, so refresh and the buttons stay idle
        // through both the copy and the check that follows.
        setBusy(true);
        setLog("Copying the ZIP" + (size > 0 ? " (" + gb(size) + ")" : "") + "...");
        new Thread(() -> {
            String err = null;
            long copied = 0;
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(zip)) {
                if (in == null) throw new IOException("the provider gave no stream");
                byte[] buf = new byte[1 << 20];
                long reported = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    copied += n;
                    // Logs a progress line each time another 64 MiB (67,108,864 bytes) has been
                    // copied. A 2,000,000,000-byte ZIP gives 29 lines.
                    if (copied - reported >= 64L << 20) {
                        reported = copied;
                        String mark = "  copied " + gb(copied)
                                + (size > 0 ? " of " + gb(size) : "");
                        runOnUiThread(() -> addLine(mark));
                    }
                }
            } catch (Exception e) {
                // Only the exception's class name is kept for the user-facing message.
                err = e.getClass().getSimpleName();
            }
            String errFinal = err;
            long copiedFinal = copied;
            runOnUiThread(() -> {
                setBusy(false);
                // On failure the partial ZIP is deleted and any hold cleared. The installer is not
                // run.
                if (errFinal != null) {
                    mHoldPlay = false;
                    zip.delete();
                    addLine("Cannot copy the ZIP: " + errFinal
                            + ". Copy it to the phone again and retry.");
                    return;
                }
                addLine("Copied " + gb(copiedFinal) + ".");
                // The installer starts from the UI thread, after the copy thread's last progress
                // line has been posted.
                runInstaller("Checking the game ZIP", new String[] {
                        "--source", "zip", zip.getAbsolutePath(), "--yes",
                        "--threads", "0",
                        "--record", new File(new File(getFilesDir(), "logs"),
                                "install.runrec").getAbsolutePath(),
                }, code -> {
                    // The ZIP is removed whatever the result, so a failed check requires picking
                    // it again.
                    zip.delete();
                    if (code == 0) {
                        boolean autoPlay = GameSettings.load(
                                Sa2SetupActivity.this).autoPlay;
                        addLine("The game ZIP verified."
                                + (autoPlay ? "" : " Tap Play.")
                                + (!autoPlay || mHoldPlay ? ""
                                        : " Starting the game."));
                        mAutoPlayDone = true;
                        refresh();
                        if (autoPlay) playUnlessHeld();
                        else mHoldPlay = false;
                    } else {
                        mHoldPlay = false;
                        banner("The game ZIP did not pass the check.\n\n"
                                + (mInstallVerdict = InstallVerdict.explain(
                                        mInstallOut, code, true))
                                + "\n\nIf you are stuck, tap Report on GitHub:"
                                + " it copies the check's output.");
                    }
                });
            });
        }).start();
    }

    /**
     * Set once the automatic folder check has run, so refresh starts it at most once per instance.
     * onSaveInstanceState keeps it across recreation.
     */
    private boolean mInstallTried;

    /**
     * One-shot tweak list for the next launch. play hands it over and clears it; the failed or
     * held paths clear it too.
     */
    private String[] mLaunchTweaks;

    private void launchPlay(Intent intent) {
        // Makes the next refresh read and show the last session file, whatever it holds.
        mPlayLaunched = true;
        startActivity(intent);
    }

    private void markCrashSeen() {
        // Stores the same modification time crashUnseen compares against, which hides the current
        // crash banner until a newer session file appears.
        prefs().edit().putLong("crash_seen",
                lastSessionFile().lastModified()).apply();
    }

    private void layoutActions(boolean installed) {
        // Runs each movable view through Ui.detach before attaching the installed set or the setup
        // set, because a view that still has a parent cannot be added again. The enabled state is
        // reapplied from mBusy at the end, since a new layout can appear while a job runs.
        mActions.removeAllViews();
        View[] loose = {mPlay, mChao, mChaoNote, mTweaksCard.view, mZip, mCheck,
                mSettings.view, mZipRow.view, mCheckRow.view};
        for (View v : loose) Ui.detach(v);

        if (installed) {
            Ui.style(mPlay, 0);
            Ui.style(mChao, 1);
            mActions.addView(mPlay, Ui.full(0));
            mActions.addView(mChao, Ui.full(dp(12)));
            mActions.addView(mChaoNote, Ui.full(dp(8)));
            updateTweaksCard();
            mActions.addView(mTweaksCard.view, Ui.full(dp(24)));
            Ui.Group tools = new Ui.Group(this, true);
            tools.add(mSettings.view);
            tools.add(mZipRow.view);
            tools.add(mCheckRow.view);
            mActions.addView(tools.view, Ui.full(dp(24)));
        } else {
            mZip.setText("Choose game ZIP");
            mCheck.setText("Check game folder");
            Ui.style(mZip, 0);
            Ui.style(mCheck, 2);
            mActions.addView(mZip, Ui.full(0));
            mActions.addView(mCheck, Ui.full(dp(12)));
            Ui.Group tools = new Ui.Group(this, true);
            tools.add(mSettings.view);
            mActions.addView(tools.view, Ui.full(dp(24)));
        }

        mZip.setEnabled(!mBusy);
        mCheck.setEnabled(!mBusy);
        mPlay.setEnabled(!mBusy);
        mChao.setEnabled(!mBusy);
    }

    private void openIssueForm(String report, String verdict) {
        // The title comes from the verdict's first sentence when there is one; otherwise from the
        // last session's headline, marked as a crash only when that session ended abnormally.
        String title;
        if (verdict != null) {
            String v = verdict;
            int dot = v.indexOf(". ");
            // Cuts at the first ". ", so "Files are missing. Copy them again" becomes "Files are
            // missing". A match at index 0 leaves the verdict whole.
            if (dot > 0) v = v.substring(0, dot);
            title = "[Bug] Android install: " + v;
        } else {
            String last = readText(lastSessionFile());
            if (last == null) title = "[Bug] Android problem report";
            else {
                boolean abnormal = CrashReport.abnormal(this, last);
                String h = CrashReport.headline(this, last);
                title = abnormal ? "[Bug] Android: " + h
                        : "[Bug] Android problem report (" + h + ")";
            }
        }
        // Keeps titles at 120 characters at most: a 150-character title becomes its first 117 plus
        // "...".
        if (title.length() > 120) title = title.substring(0, 117) + "...";

        // Device, Android release, API level and Vulkan version fill the form's environment field.
        // The report itself travels by clipboard, since report copies it before calling here.
        String env = Build.MANUFACTURER + " " + Build.MODEL + ", Android "
                + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT
                + "), Vulkan " + CrashReport.vulkanShort(this);
        Uri.Builder b = Uri.parse(ISSUES + "/new").buildUpon()
                .appendQueryParameter("template", "bug_report.yml")
                .appendQueryParameter("title", title)
                .appendQueryParameter("platform", "Android arm64")
                .appendQueryParameter("version", "OpenSA2 " + versionName())
                .appendQueryParameter("environment", env);
        Uri url = b.build();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, url));
            // The toast shows only once the browser has been started. Without one, the full report
            // is printed in the log.
            Toast.makeText(this, "Report copied. Paste it into the Crash report"
                    + " box, then fill in the steps.", Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException e) {
            setLog("No browser to open " + ISSUES + ". The report is copied;"
                    + " paste it into a new issue there.\n\n" + report);
        }
    }

    private void openLink(String url) {
        // Without an app that can view the link, the address is shown in a toast instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, url, Toast.LENGTH_LONG).show();
        }
    }

    private void openSettings() {
        // Returning from settings must not start the game by itself. mAutoPlayDone blocks a new
        // verify-and-play, and mHoldPlay, set only while a job runs, stops that job's success from
        // launching.
        mAutoPlayDone = true;
        mHoldPlay = mBusy;
        startActivity(new Intent(this, Sa2SettingsActivity.class));
    }

    /** Document picker for the game ZIP; the result arrives in
     *  onActivityResult. */
    private void pickZip() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/zip", "application/x-zip-compressed",
                "application/x-zip", "multipart/x-zip", "application/octet-stream",
        });
        try {
            startActivityForResult(i, PICK_ZIP);
        } catch (ActivityNotFoundException e) {
            setLog("This device has no file picker: copy the game folder instead"
                    + " (see above).");
        }
    }

    private void play() {
        // Marks the crash seen and clears the verdict before launching, so after this session
        // refresh decides the banner from the new session file alone.
        markCrashSeen();
        mShowingLast = false;
        mInstallVerdict = null;
        Intent play = new Intent(this, Sa2Activity.class);
        if (mLaunchTweaks != null) play.putExtra("sa2.tweaks", mLaunchTweaks);
        mLaunchTweaks = null;
        launchPlay(play);
    }

    /** True while the game's :play process is still running. */
    private boolean playRunning() {
        // A missing activity manager or process list counts as not running. Any process whose name
        // ends in ":play" counts as the game.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        java.util.List<ActivityManager.RunningAppProcessInfo> procs =
                am == null ? null : am.getRunningAppProcesses();
        if (procs == null) return false;
        for (ActivityManager.RunningAppProcessInfo p : procs)
            if (p.processName != null && p.processName.endsWith(":play")) return true;
        return false;
    }

    private void playUnlessHeld() {
        // A hold is spent by exactly one would-be launch, together with any one-shot tweaks. The
        // user is then told to tap Play.
        if (mHoldPlay) {
            mHoldPlay = false;
            mLaunchTweaks = null;
            addLine("The game did not start because the settings were opened."
                    + " Tap Play.");
        } else play();
    }

    /** Whole-file text read as UTF-8, capped at 1 MiB; null when the file
     *  is missing or unreadable. */
    static String readText(File f) {
        // Reads min(length, 1 MiB) bytes, looping because read may return fewer than asked. A 3
        // MiB file yields its first 1,048,576 bytes, where a cut UTF-8 sequence decodes to a
        // replacement character.
        if (!f.isFile()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            int max = (int) Math.min(f.length(), 1 << 20);
            byte[] buf = new byte[max];
            int got = 0;
            while (got < max) {
                int n = in.read(buf, got, max - got);
                if (n < 0) break;
                got += n;
            }
            return new String(buf, 0, got, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private File configFile() {
        // Whether this file exists is what refresh and buildUi treat as the game being installed.
        return new File(getFilesDir(), "config/garvotor/garvotor.cfg");
    }

    private String configValue(String key) {
        // The first line that starts with "key=" wins, and the rest of it is returned untrimmed.
        // Null when the file or key is missing.
        String text = readText(configFile());
        if (text == null) return null;
        for (String line : text.split("\n"))
            if (line.startsWith(key + "=")) return line.substring(key.length() + 1);
        return null;
    }

    private void refresh() {
        // Order matters: busy check first, then creating the game dir, then the close wait, which
        // may defer this whole refresh for two seconds.
        if (mBusy) return;
        File game = gameDir();
        if (game != null && !game.isDirectory() && !game.mkdirs())
            Log.w(TAG, "cannot create " + game);
        if (waitForPlay()) return;
        // A crash waits for its report; an orderly exit must not park the
        // user on the last session screen.
        String last = null;
        // The last session is read only after a launch, for an unseen abnormal end, or while its
        // view is already up. Otherwise an orderly old session stays hidden.
        if (mPlayLaunched || crashUnseen() || mShowingLast)
            last = readText(lastSessionFile());
        // Consumed here, so a later resume without a new launch does not reread the session for
        // that reason.
        mPlayLaunched = false;
        mShowingLast = last != null;
        // Once a session is shown, auto-play is off for this instance.
        if (mShowingLast) mAutoPlayDone = true;
        if (!configFile().isFile()) {
            layoutActions(false);
            // A finished import/self-check banner must survive the resume
            // refresh that follows it.
            if (mInstallVerdict == null) banner(null);
            File root = findGameRoot();
            String expected = game == null ? "(no external storage)" : game.getAbsolutePath();
            // Trimmed so that a blank note adds no blank lines ahead of the instructions.
            String hint = vulkanNote().trim();
            mStatus.setText((hint.isEmpty() ? "" : hint + "\n\n")
                    + "First run: this app needs your own copy of Sonic Adventure 2 for PC: the version Steam installs today (the 2012 release), with no mods.\n\n"
                    + "1. On your computer, open the game's folder (Steam: right-click Sonic Adventure 2, Manage, Browse local files) and put everything in it into a ZIP.\n"
                    + "2. Copy the ZIP to this phone: USB, a cloud drive, or any other way.\n"
                    + "3. Tap Choose game ZIP and pick it. Every file the game reads is checked against the known hashes and copied into the app's own storage; the ZIP can be deleted afterwards.\n\n"
                    + "Or copy the folder itself into\n   Internal storage/Android/data/" + getPackageName() + "/files/game/\n"
                    + "   (adb push \"Sonic Adventure 2/.\" "
                    + expected.replace("/storage/emulated/0", "/sdcard") + "/)\nand tap Check game folder.\n\n"
                    + (root == null ? "No " + GAME_EXE + " under " + expected + " yet."
                                    : "Found " + GAME_EXE + " in " + root.getAbsolutePath()));
            // Starts the folder check automatically the first time a game root is seen, at most
            // once per instance because of mInstallTried.
            if (root != null && !mInstallTried) {
                mInstallTried = true;
                install();
            }
        } else {
            if (mInstallVerdict == null) {
                // The crash banner shows only when no install verdict is pending and the read
                // session ended abnormally.
                if (last != null && CrashReport.abnormal(this, last)) {
                    String h = CrashReport.headline(this, last);
                    banner("The game stopped unexpectedly: " + h
                            + "\n\nTap Report on GitHub: it copies a crash report"
                            + " and opens the bug-report form, where you paste it"
                            + " and say what you were doing."
                            + " If you closed the game yourself, just tap Play.");
                } else banner(null);
            }
            // The trim strips whitespace at the ends of the combined text, for a note that may be
            // blank.
            mStatus.setText(("Sonic Adventure 2 is installed." + vulkanNote()).trim());
            layoutActions(true);
            // A shown session is mirrored and printed. Otherwise the automatic verify-and-play
            // runs once, and only with auto-play on in the settings.
            if (last != null) {
                exportSessions();
                setLog("The last session:\n" + last);
            } else if (!mAutoPlayDone) {
                mAutoPlayDone = true;
                if (GameSettings.load(this).autoPlay) verifyThenPlay();
            }
        }
    }

    private void verifyThenPlay() {
        // --verify checks the existing install and records to logs/verify.runrec. Success plays
        // unless held; failure drops the hold and any one-shot tweaks and shows the exit code.
        runInstaller("Checking the installation", new String[] {
                "--verify", "--threads", "0",
                "--record", new File(new File(getFilesDir(), "logs"), "verify.runrec")
                        .getAbsolutePath(),
        }, code -> {
            if (code == 0) playUnlessHeld();
            else {
                mHoldPlay = false;
                mLaunchTweaks = null;
                banner("The installation no longer verifies (exit " + code
                        + "). Reinstall it from a ZIP, or copy the game folder"
                        + " again and tap Reinstall from folder.");
            }
        });
    }

    /**
     * PICK_ZIP is a request code for onActivityResult. SHARE, COPY, GITHUB and SUMMARY are report
     * actions compared only inside report, so their values are separate from it.
     */
    private static final int PICK_ZIP = 1;
    private static final int SHARE = 1;
    private static final int COPY = 0;
    private static final int GITHUB = 2;
    private static final int SUMMARY = 3;

    /** A crash or self-check failure the user needs to see, without
     *  touching the log: what failed, and what to do about it. Null hides
     *  it. */
    private void banner(String text) {
        // Besides showing or hiding the card, it recolours the Report on GitHub headline while a
        // banner is up, and restores COLOR_LINK when it is hidden.
        mBanner.setText(text == null ? "" : text);
        mBanner.setVisibility(text == null ? View.GONE : View.VISIBLE);
        mGithub.headline.setTextColor(text == null ? COLOR_LINK : 0xFFFFB4AB);
    }


    private void row(Ui.Group g, int icon, String head, String sub, View.OnClickListener click) {
        // Each About row gets a numbered badge, a headline, a supporting line, no trailing view,
        // and the click handler.
        g.add(new Ui.ListRow(this, Ui.badge(this, icon), head, sub, null, click).view);
    }

    private void updateTweaksCard() {
        // Counts the tweaks named in the saved set. With none on, the text names three tweaks and
        // "avail - 3 more", so 12 tweaks read "9 more". Otherwise it reads, for example, "2 of 12
        // on." The spoken label joins both texts.
        GameSettings s = GameSettings.load(this);
        int on = 0, avail = GameSettings.TWEAKS.length;
        int MANUAL = 3;
        int shown = avail - MANUAL;
        for (GameSettings.Tweak t : GameSettings.TWEAKS)
            if (s.tweaksOn.contains(t.name)) on++;
        mTweaksCard.headline.setText(on == 0 ? "Make the game your own" : "Tweaks");
        mTweaksCard.supporting.setText(on == 0
                ? "Try tweaks: skip the intro, infinite lives, all upgrades"
                        + " and " + shown + " more. Each one is off until you turn it on."
                : on + " of " + avail + " on. Tap to change them.");
        mTweaksCard.view.setContentDescription(mTweaksCard.headline.getText() + ". "
                + mTweaksCard.supporting.getText() + " Opens Tweaks.");
    }

    private void report(final int action) {
        // The four report rows stay disabled until the report is built, so a second tap cannot
        // start a second build.
        setReportEnabled(false);
        // The kept installer output is preferred; without any, the visible log text is sent
        // instead.
        final String installerOut = mInstallOut.isEmpty()
                ? mLog.getText().toString()
                : String.join("\n", mInstallOut);
        final String verdict = mInstallVerdict;
        Toast.makeText(this, "Collecting the crash report...",
                Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String report;
            try {
                // SUMMARY limits the report to CrashReport.SUMMARY_CHARS, and every other action
                // uses FULL_CHARS. A RuntimeException falls back to a short text with the app
                // version and the error.
                report = CrashReport.build(getApplicationContext(), installerOut,
                        action == SUMMARY ? CrashReport.SUMMARY_CHARS : CrashReport.FULL_CHARS,
                        verdict);
            } catch (RuntimeException e) {
                report = "OpenSA2 crash report\napp: "
                        + CrashReport.appVersion(this)
                        + "\nthe report failed: " + e + "\n";
            }
            // A copy is written to crash-report.txt in the external files dir; a failed write is
            // only logged.
            File out = getExternalFilesDir(null);
            if (out != null) try (OutputStream o =
                    new FileOutputStream(new File(out, "crash-report.txt"))) {
                o.write(report.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.w(TAG, "cannot save the crash report: " + e);
            }
            String text = report;
            runOnUiThread(() -> {
                setReportEnabled(true);
                // Only a crash report, one with no install verdict, marks the crash seen and hides
                // its banner.
                if (verdict == null) markCrashSeen();
                if (action == SHARE) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, "OpenSA2 crash report");
                    share.putExtra(Intent.EXTRA_TEXT, text);
                    try {
                        startActivity(Intent.createChooser(share, "Share the crash report"));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, "No app can take the report; use Copy instead.",
                                Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                ClipboardManager cm =
                        (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                String msg;
                // With no clipboard the report goes into the log for manual copying, and GITHUB
                // then does not open the form.
                if (cm == null) {
                    setLog(text);
                    msg = "No clipboard: the report is below, select and copy it.";
                } else {
                    cm.setPrimaryClip(ClipData.newPlainText(
                            "OpenSA2 crash report", text));
                    if (action == GITHUB) {
                        openIssueForm(text, verdict);
                        return;
                    }
                    msg = (action == SUMMARY ? "Summary copied ("
                            + text.length() + " characters)."
                            : "Report copied (" + text.length()
                            + " characters).")
                        + " Paste it into a bug report or a comment.";
                }
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    private void setReportEnabled(boolean on) {
        // Used by report to lock and unlock the four report rows together.
        for (Ui.ListRow r : new Ui.ListRow[] {mGithub, mCopy, mSummary, mShare})
            r.setEnabled(on);
    }


    private void takeIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) return;
        if (intent.getBooleanExtra(EXTRA_NO_AUTOPLAY, false)) mAutoPlayDone = true;
        // A "sa2.stream" extra sends every extra on to the game activity at once, and auto-play is
        // then off.
        if (intent.getStringExtra("sa2.stream") != null) {
            mAutoPlayDone = true;
            Intent launch = new Intent(this, Sa2Activity.class);
            launch.putExtras(intent);
            launchPlay(launch);
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled picks, other request codes and missing data are ignored.
        if (req != PICK_ZIP || res != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        // A picked ZIP turns off auto-play and clears any old hold before the import starts.
        if (uri != null) {
            mAutoPlayDone = true;
            mHoldPlay = false;
            installZip(uri);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // Only these two flags outlive recreation; the others start false or empty again.
        super.onSaveInstanceState(out);
        out.putBoolean("autoplay_done", mAutoPlayDone);
        out.putBoolean("install_tried", mInstallTried);
    }

    /** Returns true while the game process is still closing: schedules
     *  another refresh in 2 s, at most 30 times in a row. */
    private boolean waitForPlay() {
        // The wait applies only while a session file exists without an "\nended: " line and a
        // ":play" process runs. After 30 deferrals, about 60 s, refresh goes ahead anyway.
        String last = readText(lastSessionFile());
        if (last == null || last.contains("\nended: ") || !playRunning()) {
            mWaitedForPlay = 0;
            return false;
        }
        if (mWaitedForPlay++ >= 30) return false;
        mStatus.setText("Waiting for the game to finish closing...");
        // Removing the pending refresh first keeps at most one queued on mTicker.
        mTicker.removeCallbacks(mRefresh);
        mTicker.postDelayed(mRefresh, 2000);
        return true;
    }

    @Override
    protected void onCreate(Bundle saved) {
        // The two flags are restored before buildUi. Only a fresh start deletes a leftover import
        // ZIP and reads the launch intent, so recreation does not relaunch the game.
        super.onCreate(saved);
        Entry.show(this);
        if (saved != null) {
            mAutoPlayDone = saved.getBoolean("autoplay_done");
            mInstallTried = saved.getBoolean("install_tried");
        }

        buildUi();
        if (saved == null) {
            importZip().delete();
            takeIntent(getIntent());
        }

        // The session folders are mirrored again on every creation, fresh or restored.
        exportSessions();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent later on.
        setIntent(intent);
        takeIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return, including from the game, settings, tweaks or the file picker,
        // which is what redraws the screen after each of them.
        refresh();
    }

    private void buildUi() {
        // Creates every view once, in on-screen order. mActions is filled by layoutActions from
        // whether the config file exists, and refresh lays it out again later.
        int pad = dp(16);
        Ui.Column col = new Ui.Column(this, dp(640));
        col.setPadding(pad, dp(24), pad, dp(32));

        TextView title = Ui.text(this, "OpenSA2", 0, COLOR_LINK);
        title.setAccessibilityHeading(true);
        col.addView(title);
        col.addView(Ui.text(this, "Version " + versionName(), 5, COLOR_MUTED),
                Ui.full(dp(4)));

        mBanner = Ui.noteCard(this, 0xFF93000A, 0xFFFFDAD6);
        mBanner.setVisibility(View.GONE);
        col.addView(mBanner, Ui.full(dp(20)));

        mStatus = Ui.noteCard(this, Ui.CARD, COLOR_LINK);
        col.addView(mStatus, Ui.full(dp(20)));

        // Play and Chao World both go through verifyThenPlay, so the install is checked before
        // every start. Chao World also sets the one-shot launch tweaks.
        mPlay = Ui.button(this, "Play", v -> { mAutoPlayDone = true; mHoldPlay = false;
                    verifyThenPlay(); });
        mChao = Ui.button(this, "Chao World", v -> { mAutoPlayDone = true;
                            mHoldPlay = false;
                            mLaunchTweaks = GameSettings.CHAO_LAUNCH;
                            verifyThenPlay(); });
        mChaoNote = new TextView(this);
        mChaoNote.setText("Chao World skips the logos and goes to Chao World"
                + " after you choose your save, which must have opened"
                + " Chao World before.");
        Ui.type(mChaoNote, 6);
        mChaoNote.setTextColor(COLOR_MUTED);
        mChaoNote.setPadding(dp(16), 0, dp(16), 0);
        mChaoNote.setGravity(Gravity.CENTER_HORIZONTAL);

        mSettings = new Ui.ListRow(this, Ui.badge(this, 14),
                "Game settings",
                "Display, controls, volume and tweaks", Ui.chevron(this),
                v -> openSettings());

        mTweaksCard = new Ui.ListRow(this,
                Ui.badge(this, 5, Ui.PRIMARY, Ui.ON_PRIMARY), "", "", Ui.chevron(this),
                v -> startActivity(new Intent(this, Sa2TweaksActivity.class)));
        GradientDrawable tweaksBg = new GradientDrawable();
        tweaksBg.setCornerRadius(dp(24));
        tweaksBg.setColor(0xFF2B4678);
        mTweaksCard.view.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x33FFFFFF),
                tweaksBg, null));
        mTweaksCard.view.setPadding(dp(16), dp(18), dp(16), dp(18));
        Ui.type(mTweaksCard.headline, 2);
        mTweaksCard.headline.setTextColor(0xFFD8E2FF);
        mTweaksCard.supporting.setTextColor(0xD9D8E2FF);
        mTweaksCard.supporting.setVisibility(View.VISIBLE);

        mZipRow = new Ui.ListRow(this, Ui.badge(this, 15),
                "Reinstall from ZIP", "Copies the game in again from a ZIP",
                null, v -> pickZip());
        // The row and the setup button share one action: auto-play off, hold cleared, then a
        // folder check.
        mCheckRow = new Ui.ListRow(this, Ui.badge(this, 16),
                "Reinstall from folder", "Checks the game folder again", null,
                v -> { mAutoPlayDone = true; mHoldPlay = false; install(); });

        mZip = Ui.button(this, "Choose game ZIP", v -> pickZip());
        mCheck = Ui.button(this, "Check game folder",
                v -> { mAutoPlayDone = true; mHoldPlay = false; install(); });

        mActions = new LinearLayout(this);
        mActions.setOrientation(LinearLayout.VERTICAL);
        col.addView(mActions, Ui.full(dp(24)));

        mProgress = new TextView(this);
        mProgress.setTextColor(0xFFF2C14E);
        Ui.type(mProgress, 5);
        mProgress.setVisibility(View.GONE);
        col.addView(mProgress, Ui.full(dp(12)));

        col.addView(Ui.heading(this, "Something went wrong?"), Ui.full(dp(28)));
        Ui.Group reports = new Ui.Group(this, true);
        mGithub = new Ui.ListRow(this,
                Ui.badge(this, 17), "Report on GitHub",
                "Copies a crash report and opens the bug form", null,
                v -> report(GITHUB));
        mCopy = new Ui.ListRow(this,
                Ui.badge(this, 18), "Copy report",
                "The whole report, to paste in an issue", null,
                v -> report(COPY));
        mSummary = new Ui.ListRow(this,
                Ui.badge(this, 27), "Copy summary",
                "A shorter one that fits a comment", null,
                v -> report(SUMMARY));
        mShare = new Ui.ListRow(this,
                Ui.badge(this, 19), "Share report",
                "Sends it to another app", null,
                v -> report(SHARE));
        for (Ui.ListRow r : new Ui.ListRow[] {mGithub, mCopy, mSummary, mShare})
            reports.add(r.view);
        col.addView(reports.view, Ui.full(dp(12)));
        col.addView(about(), Ui.full(dp(28)));

        mLog = new TextView(this);
        mLog.setTextColor(COLOR_MUTED);
        mLog.setTypeface(Typeface.MONOSPACE);
        mLog.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        mLog.setTextIsSelectable(true);
        col.addView(mLog, Ui.full(dp(16)));

        Ui.screen(this, null, col);
        layoutActions(configFile().isFile());
    }

    private String versionName() {
        try {
            // Returns an empty string when the version name is null or the lookup fails.
            String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return v == null ? "" : v;
        } catch (Exception e) {
            return "";
        }
    }

    private String vulkanNote() {
        // Turns the Vulkan version that CrashReport reports into the setup note text; refresh
        // trims it or appends it to the status.
        return VulkanSupport.setupNote(CrashReport.vulkanVersion(this));
    }
}
