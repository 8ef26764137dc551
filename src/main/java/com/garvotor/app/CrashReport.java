/*
 * Builds a plain-text diagnostic report, or a single headline, about the last game session or an
 * install. It reads the session summary text, the session folder's JSON records and logs, the
 * system's record of how the play process exited, logcat, and device facts. Outcome turns these
 * into a verdict. Outcome.of(String) reads the summary's closing line, and Outcome.of(Context,
 * String) falls back to ApplicationExitInfo and the end-requested marker only when the summary
 * says the process vanished. headline and build both start from that verdict, and log and record
 * text passes through a Redactor before it goes out. File helpers return null or an empty map on
 * any failure, so a missing source simply drops its section.
 */
package com.garvotor.app;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.JsonReader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plain-text report of the last game session, or of an install, for a person
 * to send. Paths that could name the user or their folders are scrubbed.
 */
final class CrashReport {
    /**
     * Holds only static members and the nested Outcome and Redactor types, so it is never
     * instantiated.
     */
    private CrashReport() {
    }

    /** The size of a full report; a smaller budget gets a shorter one. */
    static final int FULL_CHARS = 24_000;

    /** A report size meant to fit inline in a message. */
    static final int SUMMARY_CHARS = 9_500;

    /** Written when the game is ended from the outside, so that its end is not
     * reported as a crash. */
    static final String END_ASKED_FILE = "end-requested";

    /**
     * These are the line counts kept from logcat, game.log and player.log when their tails are
     * printed. TAIL_GAME also caps the lines copied from an ANR trace. FRAMES is the stack depth
     * handed to Tombstone.describe.
     */
    private static final int TAIL_LOGCAT = 40;
    private static final int TAIL_GAME = 40;
    private static final int TAIL_PLAYER = 30;
    private static final int FRAMES = 24;

    // The session's closing line: how it ended, the signal that stopped the
    // game, its status and the player's exit. The numbers may be negative.
    private static final Pattern ENDED = Pattern.compile(
        "^ended: (.*); the game stopped by (\\S+).*\\(status (-?\\d+)\\); the player exited (-?\\d+)");
    /**
     * This is matched inside the closing line's first group. For example, "the game ended (exit
     * 1)" yields code 1. A negative code is a signal, which gameExitText turns into a name: -11
     * becomes signal 11, SIGSEGV.
     */
    private static final Pattern GAME_EXIT = Pattern.compile("the game ended \\(exit (-?\\d+)\\)");

    /**
     * Only player.log lines starting with one of these prefixes are considered by renderer(). The
     * two-space "  failure: " prefix catches indented failure lines.
     */
    private static final Pattern PLAYER_FAILURE = Pattern.compile(
        "^(d3d9gpu: |device: |stream: |replay: |host failure|verdict: |  failure: |SDL_|sa2_player: )");
    // "device: 1600x900 fmt ..." describes the picture, not a failure.
    private static final Pattern DEVICE_DESCRIPTION = Pattern.compile("^device: \\d+x\\d+ fmt ");
    // A bare sentence that explains nothing on its own: it needs the d3d9gpu:
    // line before it for its reason, so the two travel together.
    private static final Pattern GENERIC_DEVICE = Pattern.compile(
        "^device: (Direct3DCreate9 returned NULL|CreateDevice failed)");
    // d3d9gpu: lines that report a failure.
    private static final Pattern GPU_FAILED = Pattern.compile(
        "(?i)(fail|cannot|could not|refused|no vulkan|not supported|lost|poison)");

    /**
     * Uses the context-aware Outcome.of, so a session whose summary lacks a closing line is judged
     * by the system's exit record and the end-requested marker. A null summary yields the clean
     * "no session has run yet" outcome, so this returns false.
     */
    static boolean abnormal(Context context, String last) {
        return !Outcome.of(context, last).clean;
    }

    /** One line naming how the last session ended and, where known, why. */
    static String headline(Context context, String last) {
        // The reasons are tried in order: the game's trap record, then player.log, then the first
        // thread trap in game.log. The first one found is appended to the outcome text, and with
        // none the bare outcome text is returned.
        Redactor scrub = new Redactor(context);
        Outcome outcome = Outcome.of(context, last);
        File dir = sessionDir(last);
        String out = null;
        // The trap record is only consulted when the outcome carries a nonzero exit code. failed()
        // still rejects a trap whose status is 0 or whose note shows ExitProcess(0). Outcomes
        // built from the system exit record carry code 0 and skip this step.
        if (dir != null && outcome.gameExit != 0) {
            JSONObject trap = (JSONObject) jsonKeys(new File(dir, "game.out"), "trap").get("trap");
            if (failed(trap)) {
                out = outcome.what + ": " + trapLine(trap);
            }
        }
        // player.log is searched only when the outcome says the renderer stopped by itself. That
        // happens for a closing line with no game exit, no SIGKILL and an ordinary status, or for
        // a failed stream.
        if (out == null && dir != null && outcome.playerStopped) {
            String failure = firstPlayerFailure(dir);
            if (failure != null) {
                out = outcome.what + ": " + failure;
            }
        }
        if (out == null && dir != null && !outcome.clean) {
            // Otherwise a game thread's own trap, if one was logged.
            String thread = firstThreadTrap(dir);
            if (thread != null) {
                out = outcome.what + ": " + thread;
            }
        }
        if (out == null) {
            out = outcome.what;
        }
        // Scrubbing happens once, over the assembled line, so paths inside the trap note or the
        // player.log line are replaced as well.
        return scrub.apply(out);
    }

    /** The line that best explains why the renderer stopped, or null. */
    private static String firstPlayerFailure(File dir) {
        // Three passes run over the last 4000 lines of player.log, each returning its first hit.
        // The first pass looks for a device: failure line, the second for a d3d9gpu: line that
        // reads as a failure, the third for an indented failure: line. The runrec's failure text
        // comes last. For example, "d3d9gpu: no vulkan device" followed by "device: CreateDevice
        // failed", with an empty runrec failure, gives "device: CreateDevice failed (d3d9gpu: no
        // vulkan device)".
        List<String> tail = tail(new File(dir, "player.log"), 4000);
        Map<String, Object> rec = jsonKeys(new File(dir, "d3d9gpu.runrec"), "failure");
        // Counts only a non-empty string. A JSON null, a number or a missing key all leave
        // explained null.
        String explained = rec.get("failure") instanceof String
            && !((String) rec.get("failure")).isEmpty() ? (String) rec.get("failure") : null;
        // The last d3d9gpu: line seen, which may give a generic device line its reason.
        String lastGpuLine = null;
        if (tail != null) {
            for (String line : tail) {
                // An unsupported texture format is not what stopped the renderer.
                if (line.startsWith("d3d9gpu: ")
                        && !line.contains("texture format/usage is unsupported")) {
                    lastGpuLine = line;
                }
                // The first device: line that is not a picture description ends the search at
                // once, generic or not. lastGpuLine can therefore only come from lines before it,
                // and a generic line with no cause is returned bare.
                if (line.startsWith("device: ") && !DEVICE_DESCRIPTION.matcher(line).find()) {
                    if (GENERIC_DEVICE.matcher(line).find()) {
                        String cause = explained != null ? explained : lastGpuLine;
                        if (cause != null) {
                            return line + " (" + cause + ")";
                        }
                    }
                    return line;
                }
            }
            // This pass is reached only when no device failure line exists. GPU_FAILED is
            // case-insensitive, so "Cannot" and "cannot" both count.
            for (String line : tail) {
                if (line.startsWith("d3d9gpu: ") && GPU_FAILED.matcher(line).find()) {
                    return line;
                }
            }
            for (String line : tail) {
                // Failures about an incomplete live stream are passed over. The hit is trimmed,
                // which drops its two leading spaces.
                if (line.startsWith("  failure: ") && !line.contains("live stream incomplete")) {
                    return line.trim();
                }
            }
        }
        // This is also the answer when player.log is missing and tail returned null.
        return explained;
    }

    /** The first thread trap the game logged, without its prefix, or null. */
    private static String firstThreadTrap(File dir) {
        // "First" means the earliest line in the last 4000 lines of game.log, not in the whole
        // file. "sa2 trap: X" is returned as "X".
        List<String> tail = tail(new File(dir, "game.log"), 4000);
        if (tail == null) {
            return null;
        }
        for (String line : tail) {
            if (line.startsWith("sa2 trap: ")) {
                return line.substring("sa2 trap: ".length());
            }
        }
        return null;
    }

    /** Keeps only the last of the session's perf lines, noting how many earlier
     * ones were left out. */
    private static String foldPerf(String text) {
        String[] lines = text.trim().split("\n");
        int keep = -1;
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("perf ") && !lines[i].startsWith("perf over")) {
                count++;
                keep = i;
            }
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("perf ") && !lines[i].startsWith("perf over")) {
                if (i != keep) {
                    continue;
                }
                if (count > 1) {
                    out.append("[").append(count - 1)
                        .append(" earlier perf lines left out]\n");
                }
            }
            out.append(lines[i]).append('\n');
        }
        return out.toString().trim();
    }

    /** Truncate the middle of a multi-line text, keeping the first and last
     * lines (the beginning says what it was, the end says how it stopped). */
    private static String clip(String text, int maxLines) {
        // A null text becomes empty. For 100 lines and a maxLines of 60, the first 30 and the last
        // 30 lines are kept, with "[40 lines left out]" between them. An odd maxLines gives the
        // extra line to the end: 5 keeps 2 then 3. Short text comes back unchanged.
        if (text == null) {
            return "";
        }
        String[] lines = text.split("\n");
        if (lines.length <= maxLines) {
            return text;
        }
        int head = maxLines / 2;
        int tail = maxLines - head;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < head; i++) {
            out.append(lines[i]).append('\n');
        }
        out.append("[").append(lines.length - maxLines).append(" lines left out]\n");
        for (int i = lines.length - tail; i < lines.length; i++) {
            out.append(lines[i]).append('\n');
        }
        return out.toString();
    }

    /**
     * This builds either an install report, when installReport is non-null, or a crash report.
     * Both start with the same device header and end with cap(). The crash form adds a trace
     * section built by the helper methods, then the session text, the setup log, log tails and
     * logcat.
     */
    static String build(Context context, String setupLog, int maxChars, String installReport) {
        // A smaller budget gets a shorter installer log and no previous session.
        boolean brief = maxChars < FULL_CHARS;
        Redactor scrub = new Redactor(context);
        File files = context.getFilesDir();
        // The code below treats a null result as no session: no session line, no session section,
        // and an outcome of "no session has run yet".
        String last = Sa2SetupActivity.readText(new File(files, "last-session.txt"));
        File dir = sessionDir(last);
        Outcome outcome = Outcome.of(context, last);
        // Each record file is parsed once, for only the keys the sections need, and shared by the
        // trace helpers. Without a session folder, empty maps leave those helpers nothing to
        // print.
        Map<String, Object> gpuRecord = dir == null ? new HashMap<>()
            : jsonKeys(new File(dir, "d3d9gpu.runrec"), "sdl_gpu", "failure", "fault", "fault_error",
                "present", "draws");
        Map<String, Object> game = dir == null ? new HashMap<>()
            : jsonKeys(new File(dir, "game.out"), "trap", "recent_dispatch", "recent_imports", "threads");
        // Both tails are read once and used twice: scanned whole for trace lines, then their last
        // few lines are printed at the end.
        List<String> gameLog = dir == null ? null : tail(new File(dir, "game.log"), 4000);
        List<String> playerLog = dir == null ? null : tail(new File(dir, "player.log"), 4000);

        StringBuilder out = new StringBuilder(8192);
        out.append(installReport != null ? "OpenSA2 install report" : "OpenSA2 crash report");
        out.append("\napp: ").append(appVersion(context));
        out.append("\ndevice: ").append(Build.MANUFACTURER).append(' ')
           .append(Build.MODEL).append(" (").append(Build.DEVICE)
           .append(", ").append(Build.HARDWARE).append(")\n");
        // The SoC fields exist only from API 31 (S), so older devices get no soc line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            out.append("soc: ").append(Build.SOC_MANUFACTURER).append(' ')
               .append(Build.SOC_MODEL).append('\n');
        }
        out.append("android: ").append(Build.VERSION.RELEASE)
           .append(" (API ").append(Build.VERSION.SDK_INT)
           .append(", ").append(Build.DISPLAY).append(")\n");
        out.append(kernelLine(System.getProperty("os.version")));
        // gpu() prefers the Vulkan device named in the runrec. Without one it briefly creates a GL
        // context on this thread to ask the driver.
        out.append("\ngpu: ").append(gpu((JSONObject) gpuRecord.get("sdl_gpu")))
           .append("\nvulkan: ").append(vulkanText(context))
           .append("\nmemory: ").append(memory(context))
           .append('\n');

        // The install form ends here. The setup log is clipped to 60 lines for a brief report or
        // 200 for a full one, its duplicate-copies folder names are replaced, and then the general
        // scrub runs.
        if (installReport != null) {
            out.append("install: ").append(scrub.apply(installReport)).append('\n');
            section(out, "installer output");
            out.append(scrub.apply(scrub.setupLog(
                clip(setupLog, brief ? 60 : 200)))).append('\n');
            if (last != null && !brief) {
                section(out, "the previous game session");
                out.append(scrub.apply(foldPerf(last))).append('\n');
            }
            return cap(out, maxChars);
        }

        // The session line appears whenever a summary exists, even if its folder was deleted. In
        // that case every section that reads the folder stays empty.
        if (last != null) {
            out.append("session: ").append(dir == null ? "(its folder is gone)" : dir.getName())
               .append('\n');
        }
        out.append("outcome: ").append(scrub.apply(outcome.what)).append('\n');

        section(out, "trace");
        // The builder length is recorded before the trace helpers run. If none of them wrote
        // anything, including the play-process exit text, a placeholder line says so.
        final int tracedAt = out.length();
        trap(out, game, scrub);
        runtimeLines(out, gameLog, scrub);
        renderer(out, playerLog, gpuRecord, scrub);
        ticks(out, dir);
        // The pid comes from the folder name's last dash-separated part. It is -1 without a
        // folder, and playExit then takes the newest ":play" exit record regardless of pid.
        int pid = sessionPid(dir);
        String playExit = playExit(context, pid, scrub);
        if (playExit != null) {
            out.append(playExit);
        }
        // A native crash's tombstone already tells what logcat's /DEBUG lines would.
        boolean nativeCrash = playExit != null && playExit.contains("crashing thread:");
        boolean traced = out.length() != tracedAt;
        if (!traced) {
            out.append("(no trap, fault or renderer failure was recorded)\n");
        }

        if (last != null) {
            section(out, "last session");
            out.append(scrub.apply(foldPerf(last))).append('\n');
        }
        // The setup log is trimmed and clipped to 120 lines. It is left out when blank or when it
        // begins with "The last session:".
        if (setupLog != null && !setupLog.trim().isEmpty()
                && !setupLog.startsWith("The last session:")) {
            section(out, "setup");
            out.append(scrub.apply(scrub.setupLog(
                clip(setupLog.trim(), 120)))).append('\n');
        }
        // Only the last 40 and 30 lines of the 4000 already read are printed here.
        appendTail(out, "game.log", gameLog, TAIL_GAME, scrub);
        appendTail(out, "player.log", playerLog, TAIL_PLAYER, scrub);
        // logcat is run last, and only for the crash form. Its /DEBUG lines are dropped when the
        // tombstone already appears in the trace.
        String log = logcat(nativeCrash);
        if (log != null && !log.isEmpty()) {
            section(out, "logcat (this app's warnings)");
            out.append(scrub.apply(log));
        }

        return cap(out, maxChars);
    }

    /** Cuts the report to its budget, saying so at the cut. */
    private static String cap(StringBuilder out, int budget) {
        // The note is appended after the cut, so the result can exceed the budget by the note's
        // length. A budget of 9500 gives 9500 characters, then "\n[cut at 9500 characters]\n".
        if (out.length() > budget) {
            out.setLength(budget);
            out.append("\n[cut at ").append(budget).append(" characters]\n");
        }
        return out.toString();
    }

    /**
     * Produces a blank line, then "--- name ---", so sections stand apart in plain text.
     */
    private static void section(StringBuilder out, String name) {
        out.append("\n--- ").append(name).append(" ---\n");
    }

    /**
     * The header states the number of lines actually shown. A 12-line list with a max of 40 prints
     * "(last 12 lines)" and all 12 lines.
     */
    private static void appendTail(StringBuilder out, String name, List<String> lines,
                                   int max, Redactor scrub) {
        if (lines == null) {
            return;
        }
        section(out, name + " (last " + Math.min(max, lines.size()) + " lines)");
        for (int i = Math.max(0, lines.size() - max); i < lines.size(); i++) {
            out.append(scrub.apply(lines.get(i))).append('\n');
        }
    }

    /** The newest warnings and errors logcat holds, or null if it could not be
     * read in time. */
    private static String logcat(boolean nativeCrash) {
        // logcat dumps and exits (-d), reading the main and crash buffers, the newest 2000 entries
        // (-t 2000), at warning level and above (*:W). Only a sliding window of the last 40 kept
        // lines survives. Any failure returns null, and the process is destroyed in every case.
        Process process = null;
        try {
            process = new ProcessBuilder("logcat", "-d", "-b", "main,crash",
                "-v", "time", "-t", "2000", "*:W").redirectErrorStream(true).start();
            List<String> kept = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Skipped lines are not counted, so they take no place in the 40-line window.
                    if (nativeCrash && line.contains("/DEBUG")) {
                        continue; // already in the tombstone.
                    }
                    kept.add(line);
                    if (kept.size() > TAIL_LOGCAT) {
                        kept.remove(0);
                    }
                }
            }
            // The wait starts only after the output has been read to its end, so the five seconds
            // limit the exit, not the reading.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                return null;
            }
            StringBuilder out = new StringBuilder();
            for (String line : kept) {
                out.append(line).append('\n');
            }
            return out.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * A null record is not a failure. optInt gives 0 for a missing status, and optString gives ""
     * for a missing note.
     */
    private static boolean failed(JSONObject game) {
        // A game that called ExitProcess(0) ended as asked, whatever its status says.
        return game != null && game.optInt("status") != 0
            && !game.optString("note").contains("called ExitProcess(0)");
    }

    /**
     * The game trap, its guest stack, the recent dispatches and the recent imports are printed
     * only when failed() accepts the trap record. The per-thread rows are printed either way.
     */
    private static void trap(StringBuilder out, Map<String, Object> record, Redactor scrub) {
        JSONObject threadTrap = (JSONObject) record.get("trap");
        if (failed(threadTrap)) {
            out.append("game trap: ").append(scrub.apply(trapLine(threadTrap))).append('\n');
            // Stack entries and esp are printed as stored, without scrubbing.
            JSONArray stack = threadTrap.optJSONArray("stack");
            if (stack != null) {
                out.append("guest stack at ").append(threadTrap.optString("esp", "?")).append(':');
                for (int i = 0; i < stack.length(); i++) {
                    out.append(' ').append(stack.optString(i));
                }
                out.append('\n');
            }
            JSONObject recent = (JSONObject) record.get("recent_dispatch");
            JSONArray newest = recent == null ? null : recent.optJSONArray("newest_first");
            if (newest != null) {
                out.append("dispatched last (newest first):");
                // Prints at most the 16 newest dispatch entries.
                for (int i = 0; i < Math.min(newest.length(), 16); i++) {
                    out.append(' ').append(newest.optString(i));
                }
                out.append('\n');
            }
            JSONArray imports = (JSONArray) record.get("recent_imports");
            if (imports != null) {
                out.append("last imports (newest last):\n");
                // The start index keeps the last six imports. With 10 imports, entries 4 to 9 are
                // printed, and non-object entries are skipped.
                for (int i = Math.max(0, imports.length() - 6); i < imports.length(); i++) {
                    JSONObject imp = imports.optJSONObject(i);
                    if (imp != null) {
                        out.append("  ").append(imp.optString("dll")).append('!')
                           .append(imp.optString("name")).append(" from ")
                           .append(imp.optString("caller")).append(" (thread ")
                           .append(imp.optInt("thread")).append(")\n");
                    }
                }
            }
        }

        // Other threads that trapped; a thread that called ExitThread(0) ended
        // as asked and is not listed.
        JSONObject threads = (JSONObject) record.get("threads");
        JSONArray rows = threads == null ? null : threads.optJSONArray("rows");
        if (rows != null) {
            int shown = 0;
            // Only listed rows count toward the eight. Rows skipped for status 0 or an
            // ExitThread(0) note do not use up a place.
            for (int i = 0; i < rows.length() && shown < 8; i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null || row.optInt("trap_status") == 0
                        || row.optString("trap_note").contains("called ExitThread(0)")) {
                    continue;
                }
                shown++;
                out.append("thread ").append(row.optInt("index")).append(" (start ")
                   .append(row.optString("start_va")).append(", ")
                   .append(row.optString("guest_name")).append(") trapped at ")
                   .append(row.optString("trap_pc")).append(": ")
                   .append(scrub.apply(row.optString("trap_note"))).append('\n');
            }
        }
    }

    /**
     * Formats a trap as "kind at exit_pc: note", with "?" for a missing exit_pc.
     */
    private static String trapLine(JSONObject threadTrap) {
        // Statuses 1 to 5, in order.
        String[] names = {"control left the lifted code", "guest memory fault", "not runnable",
            "timeout", "host fault"};
        int status = threadTrap.optInt("status");
        // Status 2 maps to names[1], "guest memory fault". A status of 0, 7 or a negative number
        // prints as "status N".
        String kind = status >= 1 && status <= names.length ? names[status - 1]
            : "status " + threadTrap.optInt("status");
        return kind + " at " + threadTrap.optString("exit_pc", "?") + ": "
            + threadTrap.optString("note", "");
    }

    /**
     * The two caps count separately, 12 runtime lines and 40 stall lines. Counters keep rising
     * past their cap, but nothing more is appended. The " callers" prefix begins with a space, so
     * it matches indented caller lines.
     */
    private static void runtimeLines(StringBuilder out, List<String> lines, Redactor scrub) {
        if (lines == null) {
            return;
        }
        int runtime = 0;
        int stalls = 0;
        for (String line : lines) {
            if (line.startsWith("sa2 runtime:") || line.startsWith(" callers")
                    || line.startsWith("sa2 trap:")) {
                if (runtime++ < 12) { // a thread in a loop repeats itself
                    out.append("game: ").append(scrub.apply(line)).append('\n');
                }
            } else if (line.startsWith("sa2 stall:")
                    || line.startsWith("sa2: SA2_GUEST_HOST_CPUS: guest thread")) {
                // Stalls and guest thread placement, which explain hangs.
                if (stalls++ < 40) {
                    out.append("game: ").append(scrub.apply(line)).append('\n');
                }
            }
        }
    }

    /**
     * Prints the distinct player.log failure lines, then the runrec's failure, fault, device
     * capabilities and frame counters. Each piece is written only when its source holds it.
     */
    private static void renderer(StringBuilder out, List<String> lines,
                                 Map<String, Object> record, Redactor scrub) {
        if (lines != null) {
            int shown = 0;
            // Lines that differ only in their numbers are shown once, with a count.
            Map<String, Integer> seen = new HashMap<>();
            List<String> distinct = new ArrayList<>();
            for (String line : lines) {
                if (!PLAYER_FAILURE.matcher(line).find()
                        || DEVICE_DESCRIPTION.matcher(line).find()
                        // a PASS verdict is a success, not a failure.
                        || line.startsWith("verdict: PASS")) {
                    continue;
                }
                // Every run of digits becomes "#", so "frame 12 failed" and "frame 13 failed"
                // share the key "frame # failed". Only the first is kept, printed with "[x2]".
                String key = line.replaceAll("\\d+", "#");
                Integer count = seen.get(key);
                if (count == null) {
                    seen.put(key, 1);
                    distinct.add(line);
                } else {
                    seen.put(key, count + 1);
                }
            }
            for (String line : distinct) {
                // Prints at most the first 20 distinct lines, in the order they first appeared.
                if (shown++ >= 20) {
                    break;
                }
                int n = seen.get(line.replaceAll("\\d+", "#"));
                out.append("renderer: ").append(scrub.apply(line))
                   .append(n > 1 ? "  [x" + n + "]" : "").append('\n');
            }
        }
        // The instanceof test rejects JSONObject.NULL and non-string values as well as a missing
        // key.
        Object failure = record.get("failure");
        if (failure instanceof String && !((String) failure).isEmpty()) {
            out.append("gpu failure: ").append(scrub.apply((String) failure)).append('\n');
        }
        Object fault = record.get("fault");
        if (fault instanceof String && !((String) fault).isEmpty()) {
            out.append("gpu fault: ").append(scrub.apply((String) fault)).append(' ')
               .append(scrub.apply(String.valueOf(record.get("fault_error")))).append('\n');
        }
        JSONObject gpu = (JSONObject) record.get("sdl_gpu");
        if (gpu != null) {
            // isNull is true both for a missing key and for a JSON null, and either prints
            // "nothing".
            String lacking = gpu.isNull("vulkan_lacking")
                ? "nothing" : gpu.optString("vulkan_lacking", "nothing");
            out.append("gpu device: lacking ").append(lacking)
               .append("; depth clip and clamp ")
               .append(gpu.optBoolean("depth_clip_and_clamp"))
               .append("; clip distance ").append(gpu.optBoolean("clip_distance"))
               .append(VulkanSupport.profileText(gpu))
               .append('\n');
        }
        JSONObject present = (JSONObject) record.get("present");
        JSONObject draws = (JSONObject) record.get("draws");
        // Each counter defaults to 0 when its field is missing, so a record with only some
        // counters still prints a full line.
        if (present != null || draws != null) {
            out.append("gpu frames:");
            if (present != null) {
                out.append(" presented ").append(present.optLong("presented"))
                   .append(" of ").append(present.optLong("presents"))
                   .append(", present failures ").append(present.optLong("failures"));
            }
            if (draws != null) {
                out.append("; draws ").append(draws.optLong("drawn"))
                   .append(", refused ").append(draws.optLong("unmapped_count"))
                   .append(", failed ").append(draws.optLong("backend_failed_count"));
                appendReasons(out, draws.optJSONObject("unmapped"), "refused");
                appendReasons(out, draws.optJSONObject("backend_failed"), "failed");
            }
            out.append('\n');
        }
    }

    /** The last few rows of the session's ticks file, on one line. */
    private static void ticks(StringBuilder out, File dir) {
        if (dir == null) {
            return;
        }
        // Only the file's last four lines are read. A header row ("T\ttick…") or a line not
        // starting with "T\t" is skipped, so fewer than four rows may appear. Each row loses its
        // "T\t" and has its tabs turned into spaces.
        List<String> rows = tail(new File(dir, "ticks.tsv"), 4);
        if (rows == null || rows.isEmpty()) {
            return;
        }
        out.append("last ticks (tick presents game_mode menu):");
        for (String row : rows) {
            if (row.startsWith("T\t") && !row.startsWith("T\ttick")) {
                out.append(" [").append(row.substring(2).replace('\t', ' ')).append(']');
            }
        }
        out.append('\n');
    }

    /**
     * Prints at most four key=value pairs, in the order the object's key iterator gives. For
     * example, {a:3, b:1} with "refused" prints " (refused: a=3 b=1)".
     */
    private static void appendReasons(StringBuilder out, JSONObject reasons, String verb) {
        if (reasons == null || reasons.length() == 0) {
            return;
        }
        out.append(" (").append(verb).append(':');
        Iterator<String> keys = reasons.keys();
        for (int i = 0; keys.hasNext() && i < 4; i++) {
            String key = keys.next();
            out.append(' ').append(key).append('=').append(reasons.opt(key));
        }
        out.append(')');
    }

    /** How long after an asked end the play process may take to exit and still
     * count as ended by it. */
    private static final long QUICK_CLOSE_MS = 11_000;

    /**
     * An immutable verdict on how a session ended. clean means there is nothing to report, and
     * what is the text shown to the user. gameExit is the exit or status code parsed from the
     * summary, and 0 when the verdict comes from the system record. playerStopped marks a renderer
     * that ended itself. gameHung marks the SIGKILL, ANR and no-exit-after-Back cases.
     */
    static final class Outcome {
        final boolean clean;
        final String what;
        final int gameExit;
        final boolean playerStopped;
        final boolean gameHung;
        // The play process went away without leaving the game's own account.
        final boolean processLost;

        private Outcome(boolean clean, String what, int gameExit, boolean playerStopped,
                        boolean gameHung, boolean processLost) {
            this.clean = clean;
            this.what = what;
            this.gameExit = gameExit;
            this.playerStopped = playerStopped;
            this.gameHung = gameHung;
            this.processLost = processLost;
        }

        /**
         * Codes 1 to 3 have fixed texts, and a negative code is a signal. For example, -11 gives
         * "the game was killed by signal 11 (SIGSEGV)". Any other code, such as 4, gives "the game
         * ended with exit 4".
         */
        private static String gameExitText(int code) {
            if (code == 1) {
                return "the game stopped on a trap or a failed check (exit 1)";
            }
            if (code == 2) {
                return "the game failed to start (exit 2)";
            }
            if (code == 3) {
                return "the game crashed (exit 3, a fault outside the game's code)";
            }
            if (code < 0) {
                return "the game was killed by signal " + -code + " (" + signalName(-code) + ")";
            }
            return "the game ended with exit " + code;
        }

        /** The game's own account when it left one; otherwise the system's exit record. */
        static Outcome of(Context context, String last) {
            // The summary's own verdict is kept unless it says the process vanished without a
            // closing line. Only then are the end-requested marker and the system's exit record
            // consulted.
            Outcome seen = of(last);
            if (!seen.processLost) {
                return seen;
            }
            File dir = sessionDir(last);
            int pid = sessionPid(dir);
            // An end we asked for counts only for this session's pid, and only
            // if it was asked after the session began.
            long endAsked = 0;
            String marker = Sa2SetupActivity.readText(new File(context.getFilesDir(), END_ASKED_FILE));
            if (marker != null && pid > 0) {
                // The marker holds two whitespace-separated numbers, a pid and a time in
                // milliseconds. "812 5000" counts only when the session pid is 812 and 5000 is at
                // or after sessionStart. A wrong field count, another pid or non-numbers leave
                // endAsked at 0.
                String[] parts = marker.trim().split("\\s+");
                try {
                    long at = parts.length == 2 && Integer.parseInt(parts[0]) == pid
                        ? Long.parseLong(parts[1]) : 0;
                    if (at > 0 && at >= sessionStart(dir)) {
                        endAsked = at;
                    }
                } catch (NumberFormatException e) {
                    // not a marker we can read.
                }
            }
            ApplicationExitInfo info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? playExitInfo(context, pid) : null;
            // An exit from before the end was asked was not caused by it.
            if (info != null && endAsked > 0 && info.getTimestamp() < endAsked) {
                endAsked = 0;
            }
            // With no record the reason is -1, which matches none of the REASON_ constants. So the
            // code falls through to the marker or to the summary's verdict.
            int reason = info == null ? -1 : info.getReason();
            String description = info == null || info.getDescription() == null
                ? "" : info.getDescription();
            // For a native crash the record's status is the signal number, for example 11, which
            // names SIGSEGV.
            if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                return new Outcome(false, "the play process crashed ("
                    + signalName(info.getStatus()) + ")", 0, false, false, true);
            }
            if (reason == ApplicationExitInfo.REASON_CRASH) {
                return new Outcome(false, "the play process crashed ("
                    + (description.isEmpty() ? "Java exception" : description) + ")",
                    0, false, false, true);
            }
            if (reason == ApplicationExitInfo.REASON_ANR) {
                return new Outcome(false, "the play process stopped responding (ANR)",
                    0, false, true, true);
            }
            if (reason == ApplicationExitInfo.REASON_LOW_MEMORY) {
                return new Outcome(false,
                    "Android closed the game for low memory", 0, false, false, true);
            }
            // Closes that look like our own or the user's.
            boolean asked = ((reason == ApplicationExitInfo.REASON_EXIT_SELF
                    && info.getStatus() == 0)
                || reason == ApplicationExitInfo.REASON_USER_REQUESTED
                || reason == ApplicationExitInfo.REASON_USER_STOPPED
                || (reason == ApplicationExitInfo.REASON_OTHER
                    && description.contains("remove task")));
            // With no record, the reason of -1 makes asked false without touching info, so the
            // null check on the next line is what lets info stay null.
            if (endAsked > 0) {
                // Reads as info == null || (asked && delay ≤ 11 s). If the end was asked at time T
                // and the process exited by itself with status 0 at T+4000 ms, the session ended
                // with Back. At T+15000 ms it is the hung outcome.
                if (info == null || asked && info.getTimestamp() - endAsked <= QUICK_CLOSE_MS) {
                    // The game ended because it was asked to.
                    return new Outcome(true, "ended with Back", 0, false, false, false);
                }
                // Asked, but the process ended late or some other way.
                return new Outcome(false,
                    "the game stopped responding, and the session could not stop it after Back",
                    0, false, true, false);
            }
            // A close by the user or the system with no marker from this session is reported, not
            // treated as clean.
            if (asked) {
                return new Outcome(false, "the app was closed while the game was running",
                    0, false, false, true);
            }
            return seen;
        }

        /**
         * The first line matching ENDED decides, and the loop returns there. The stream and FAIL
         * flags matter only when no such line exists. blank is computed over the whole text before
         * the loop.
         */
        static Outcome of(String last) {
            if (last == null) {
                return new Outcome(true, "no session has run yet", 0, false, false, false);
            }
            // The game presented nothing, even if it otherwise ended well.
            boolean blank = last.startsWith("FAIL the game presented nothing")
                || last.contains("\nFAIL the game presented nothing");
            String streamFail = null;
            boolean streamOk = false;
            boolean streamMode = false;
            // The session's closing line decides; the other lines count only
            // when there is none.
            for (String line : last.split("\n")) {
                Matcher ended = ENDED.matcher(line);
                // Inside the closing line the order is: the game's own exit code, then SIGKILL,
                // then a status other than 0 or -15, then "the player asked", and otherwise the
                // renderer stopped by itself. For example, "ended: the player asked; the game
                // stopped by SIGTERM (status -15); the player exited 0" gives "ended with Back",
                // or the no-picture outcome when blank.
                if (ended.find()) {
                    String how = ended.group(1);
                    String killed = ended.group(2);
                    int playerStatus = Integer.parseInt(ended.group(3));
                    Matcher gameEnded = GAME_EXIT.matcher(how);
                    if (gameEnded.find()) {
                        // The game's own exit code outranks how it was stopped.
                        int code = Integer.parseInt(gameEnded.group(1));
                        if (code != 0) {
                            return new Outcome(false, gameExitText(code), code, false, false, false);
                        }
                        return blank
                            ? new Outcome(false, "the game showed no picture and quit", 0, false, false, false)
                            : new Outcome(true, "the game quit by itself", 0, false, false, false);
                    }
                    if (killed.equals("SIGKILL")) {
                        return new Outcome(false,
                            "the game stopped responding and had to be killed (" + how + ")",
                            playerStatus, false, true, false);
                    }
                    // A status of -15 (SIGTERM) passes, like 0, on to the checks below. Any other
                    // value, such as 1 or -11, becomes the outcome's text and code.
                    if (playerStatus != 0 && playerStatus != -15) {
                        return new Outcome(false, gameExitText(playerStatus),
                            playerStatus, false, false, false);
                    }
                    if (how.startsWith("the player asked")) {
                        return blank
                            ? new Outcome(false, "the game showed no picture (ended with Back)",
                                playerStatus, false, false, false)
                            : new Outcome(true, "ended with Back", playerStatus, false, false, false);
                    }
                    return new Outcome(false, "the renderer stopped by itself",
                        playerStatus, true, false, false);
                }
                // These flags are only read when no closing line exists. Only the first FAIL line
                // is kept, without its five-character "FAIL " prefix.
                if (line.startsWith("mode stream")) {
                    streamMode = true;
                }
                if (line.startsWith("OK ")) {
                    streamOk = true;
                }
                if (line.startsWith("FAIL ") && streamFail == null) {
                    streamFail = line.substring(5);
                }
            }
            // In stream mode an OK line anywhere wins over a FAIL line. Stream mode with neither
            // falls through to the lost-process verdict.
            if (streamMode) {
                if (streamOk) {
                    return new Outcome(true, "the stream played", 0, false, false, false);
                }
                if (streamFail != null) {
                    return new Outcome(false,
                        "the renderer stopped while playing the stream: " + streamFail,
                        0, true, false, false);
                }
            }
            // Outside stream mode, a FAIL line with no closing line means the game never got
            // going.
            if (streamFail != null) {
                return new Outcome(false,
                    "the game could not start: " + streamFail, 0, false, false, false);
            }
            // No closing line and no failure recorded: the process went away.
            return new Outcome(false, "the game's process stopped before it could say why",
                0, false, false, true);
        }

        /** When the session began, from its folder name, less a minute; 0 if unknown. */
        private static long sessionStart(File dir) {
            // The folder name must begin with a 15-character yyyyMMdd-HHmmss stamp, parsed in the
            // device's default time zone. Taking off a minute lets a marker written up to 60 s
            // before the stamp still count as this session's. A short or unparsable name gives 0,
            // which accepts any positive marker time.
            if (dir == null || dir.getName().length() < 15) {
                return 0;
            }
            try {
                Date when = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                    .parse(dir.getName().substring(0, 15));
                return when == null ? 0 : when.getTime() - 60_000;
            } catch (ParseException e) {
                return 0;
            }
        }
    }

    /** The folder named on the session's "session " line, if it still exists. */
    static File sessionDir(String last) {
        // Only the first "session " line is used, its path being the text after the
        // eight-character prefix, trimmed. If that folder no longer exists the result is null,
        // even if later lines name another.
        if (last == null) {
            return null;
        }
        for (String line : last.split("\n")) {
            if (line.startsWith("session ")) {
                File dir = new File(line.substring(8).trim());
                return dir.isDirectory() ? dir : null;
            }
        }
        return null;
    }

    /** The play process's pid, from the end of the session folder's name, or -1. */
    private static int sessionPid(File dir) {
        // The pid is read from the text after the name's last dash. A name ending "-812" gives
        // 812, and one with no dash or a non-numeric end gives -1.
        if (dir == null) {
            return -1;
        }
        String name = dir.getName();
        int dash = name.lastIndexOf('-');
        if (dash < 0) {
            return -1;
        }
        try {
            return Integer.parseInt(name.substring(dash + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Returns null when no ":play" exit record exists or the process exited by itself with status
     * 0. Otherwise it writes a line with the reason, status, local time and scrubbed description,
     * followed by a tombstone summary for a native crash on API 31+ or the first TAIL_GAME (40)
     * lines of an ANR trace.
     */
    private static String playExit(Context context, int pid, Redactor scrub) {
        ApplicationExitInfo info = playExitInfo(context, pid);
        if (info == null) {
            return null;
        }
        // An ordinary exit says nothing worth reporting.
        if (info.getReason() == ApplicationExitInfo.REASON_EXIT_SELF
                && info.getStatus() == 0) {
            return null;
        }

        StringBuilder out = new StringBuilder();
        out.append("play process: ").append(reason(info.getReason()))
           .append(", status ").append(info.getStatus())
           .append(", at ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
               .format(new Date(info.getTimestamp())));
        if (info.getDescription() != null) {
            out.append(", ").append(scrub.apply(info.getDescription()));
        }
        out.append('\n');

        // try-with-resources accepts a null resource and simply skips closing it, so a record
        // without a trace only gets the header line.
        try (InputStream stream = info.getTraceInputStream()) {
            if (stream != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && info.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                out.append(Tombstone.describe(readAll(stream), FRAMES, scrub));
            } else if (stream != null && info.getReason() == ApplicationExitInfo.REASON_ANR) {
                String[] lines = new String(readAll(stream), StandardCharsets.UTF_8).split("\n");
                for (int i = 0; i < Math.min(lines.length, TAIL_GAME); i++) {
                    out.append(scrub.apply(lines[i])).append('\n');
                }
            }
        } catch (Exception e) {
            out.append("its trace is unreadable (").append(e).append(")\n");
        }
        return out.toString();
    }

    /**
     * The system lists exit records newest first. Up to 16 of this package's records are fetched,
     * with pid 0 meaning any pid. The first one whose process name ends in ":play" and whose pid
     * matches, when a pid is known, is returned. A RuntimeException from the service gives null.
     */
    private static ApplicationExitInfo playExitInfo(Context context, int pid) {
        // The newest recorded exit of the ":play" process, of this pid when it is known.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        try {
            for (ApplicationExitInfo reason : am.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, 16)) {
                String name = reason.getProcessName();
                if (name == null || !name.endsWith(":play")) {
                    continue;
                }
                if (pid > 0 && reason.getPid() != pid) {
                    continue;
                }
                return reason;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    /** Reads a stream whole, stopping after about 8 MB. */
    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[64 * 1024];
        int n;
        while ((n = stream.read(chunk)) > 0 && out.size() < 8 * 1024 * 1024) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Maps ApplicationExitInfo reason constants to short text. An unlisted code prints as "reason
     * N".
     */
    private static String reason(int code) {
        switch (code) {
            case ApplicationExitInfo.REASON_ANR: return "not responding (ANR)";
            case ApplicationExitInfo.REASON_CRASH: return "Java crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native crash";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "dependency died";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "excessive resource use";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "exited";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "failed to start";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "killed for low memory";
            case ApplicationExitInfo.REASON_OTHER: return "other";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "permission change";
            case ApplicationExitInfo.REASON_SIGNALED: return "killed by a signal";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "stopped by the user";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "user stopped";
            default: return "reason " + code;
        }
    }

    /**
     * Names the common signal numbers. Any other number prints as "signal N", for example "signal
     * 10".
     */
    static String signalName(int signal) {
        switch (signal) {
            case 4: return "SIGILL";
            case 5: return "SIGTRAP";
            case 6: return "SIGABRT";
            case 7: return "SIGBUS";
            case 8: return "SIGFPE";
            case 9: return "SIGKILL";
            case 11: return "SIGSEGV";
            case 13: return "SIGPIPE";
            case 15: return "SIGTERM";
            case 31: return "SIGSYS";
            default: return "signal " + signal;
        }
    }

    /**
     * Produces "versionName (versionCode)". Any failure, including a missing package entry, gives
     * "unknown".
     */
    static String appVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long code = info.getLongVersionCode();
            return info.versionName + " (" + code + ")";
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Reads the file's top-level object leniently and converts only the wanted keys, skipping the
     * others, then stops once as many keys as were asked for are found. A parse error keeps
     * whatever was found before it, so a truncated file still yields the keys ahead of the cut.
     * Keys not found are absent from the map, so get returns null.
     */
    static Map<String, Object> jsonKeys(File file, String... keys) {
        Map<String, Object> found = new HashMap<>();
        if (!file.isFile()) {
            return found;
        }
        Set<String> wanted = new LinkedHashSet<>();
        Collections.addAll(wanted, keys);
        // Only the wanted top-level keys are read, stopping once all are found.
        try (JsonReader in = new JsonReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            in.setLenient(true);
            in.beginObject();
            while (in.hasNext() && found.size() < wanted.size()) {
                String name = in.nextName();
                if (wanted.contains(name)) {
                    found.put(name, value(in));
                } else {
                    in.skipValue();
                }
            }
        } catch (Exception ignored) {
        }
        return found;
    }

    /**
     * Converts the next value into org.json types, recursing through objects and arrays. "42"
     * becomes a Long, while "1.5", "1e3" or an integer too large for a long become a Double. A
     * JSON null becomes JSONObject.NULL, so isNull and optString treat it as null.
     */
    private static Object value(JsonReader in) throws Exception {
        switch (in.peek()) {
            case BEGIN_OBJECT: {
                JSONObject object = new JSONObject();
                in.beginObject();
                while (in.hasNext()) {
                    object.put(in.nextName(), value(in));
                }
                in.endObject();
                return object;
            }
            case BEGIN_ARRAY: {
                JSONArray array = new JSONArray();
                in.beginArray();
                while (in.hasNext()) {
                    array.put(value(in));
                }
                in.endArray();
                return array;
            }
            case STRING: return in.nextString();
            case NUMBER: {
                String raw = in.nextString();
                // Whole numbers stay exact as longs; anything else is a double.
                try {
                    return Long.parseLong(raw);
                } catch (NumberFormatException e) {
                    // not a whole number.
                }
                return Double.parseDouble(raw);
            }
            case BOOLEAN: return in.nextBoolean();
            case NULL: in.nextNull(); return JSONObject.NULL;
            default: in.skipValue(); return JSONObject.NULL;
        }
    }

    /** The last lines of a file, read from at most its last 256 KB; a line cut
     * by that window is dropped. */
    private static List<String> tail(File file, int maxLines) {
        // A missing file, or any read error, gives null. Only the last 256 KB is read. For a 300
        // KB file the window starts 44 KB in, and its first line, which is probably cut, is always
        // dropped. A smaller file drops nothing beyond the maxLines limit. An empty file gives one
        // empty line.
        if (!file.isFile()) {
            return null;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long length = raf.length();
            int window = (int) Math.min(length, 256 * 1024);
            byte[] bytes = new byte[window];
            raf.seek(length - window);
            raf.readFully(bytes);
            String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\n");
            int skip = Math.max(length > window ? 1 : 0, lines.length - maxLines);
            List<String> out = new ArrayList<>();
            for (int i = skip; i < lines.length; i++) {
                out.add(lines[i]);
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** The GPU as the game's Vulkan device named it, or else as a throwaway
     * GLES2 pbuffer context reports it. */
    private static String gpu(JSONObject sdl) {
        // A device name in the runrec's sdl_gpu object wins, with driver_info left out when null
        // or empty. Otherwise the code initialises EGL, picks a GLES2 pbuffer config, binds a 1x1
        // pbuffer context to the calling thread and asks GL for its renderer and version strings.
        // The finally block unbinds, destroys the surface and context, and terminates the display.
        if (sdl != null && !sdl.optString("device_name").isEmpty()) {
            String info = sdl.isNull("driver_info") ? "" : sdl.optString("driver_info");
            return sdl.optString("device_name") + ", Vulkan driver "
                + sdl.optString("driver_version")
                + (info.isEmpty() ? "" : " (" + info + ")");
        }
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            return "unknown (no EGL display)";
        }
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        try {
            int[] version = new int[2];
            // The EGL major version is written to version[0] and the minor version to version[1].
            // Neither value is used afterwards.
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                return "unknown (EGL did not start)";
            }
            int[] attrs = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] found = new int[1];
            if (!EGL14.eglChooseConfig(display, attrs, 0, configs, 0, 1, found, 0) || found[0] < 1) {
                return "unknown (no EGL config)";
            }
            int[] contextAttrs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttrs, 0);
            int[] surfaceAttrs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
            surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttrs, 0);
            if (context == EGL14.EGL_NO_CONTEXT || surface == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
                return "unknown (no GL context)";
            }
            return GLES20.glGetString(GLES20.GL_RENDERER)
                + " (GL: " + GLES20.glGetString(GLES20.GL_VERSION) + ")";
        } catch (RuntimeException e) {
            return "unknown (" + e + ")";
        } finally {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
            EGL14.eglTerminate(display);
        }
    }

    /**
     * Divides bytes by 1e9, so 8,000,000,000 bytes of total memory reads "8.0 GB". The free figure
     * is availMem, the memory the system reports as available.
     */
    private static String memory(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return "unknown";
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return String.format(Locale.US, "%.1f GB total, %.1f GB free",
            info.totalMem / 1e9, info.availMem / 1e9);
    }

    /** The Vulkan version the system declares, or -1. */
    static int vulkanVersion(Context context) {
        // Returns the version value of the android.hardware.vulkan.version feature as declared, or
        // -1 when the feature is not listed.
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        if (features == null) {
            return -1;
        }
        for (FeatureInfo feature : features) {
            if ("android.hardware.vulkan.version".equals(feature.name)) {
                return feature.version;
            }
        }
        return -1;
    }

    /**
     * A short form of the declared Vulkan version, formatted by VulkanSupport from vulkanVersion's
     * value, which may be -1.
     */
    static String vulkanShort(Context context) {
        return VulkanSupport.shortText(vulkanVersion(context));
    }

    /** The declared Vulkan version and hardware level, as the system features say. */
    private static String vulkanText(Context context) {
        // level stays -1 when android.hardware.vulkan.level is not declared. If it were listed
        // twice, the last entry would win.
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        int level = -1;
        if (features != null) {
            for (FeatureInfo feature : features) {
                if ("android.hardware.vulkan.level".equals(feature.name)) {
                    level = feature.version;
                }
            }
        }
        return VulkanSupport.declaredText(vulkanVersion(context), level);
    }

    /**
     * A null, empty or blank os.version gives "kernel: (not given)". No newline is added here,
     * because build follows it with "\ngpu".
     */
    static String kernelLine(String osVersion) {
        return "kernel: " + (osVersion == null || osVersion.trim().isEmpty()
            ? "(not given)" : osVersion.trim());
    }

    /**
     * Replaces paths that could name the user or their folders with placeholders. Literal
     * replacements built from the app's own folders run first, then patterns for content URIs,
     * shared storage and user numbers.
     */
    static final class Redactor {
        // Shared-storage paths, which can carry the user's own folder and file names.
        private static final Pattern STORAGE = Pattern.compile(
            "(/storage/(emulated/\\d+|self/primary|[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4})"
            + "|/sdcard|/mnt/(media_rw|user/\\d+|expand)|/data/media/\\d+)"
            + "(/[^:\\n\"']*)?");
        // The user number of a multi-user device.
        private static final Pattern OTHER_USER = Pattern.compile(
            "/data/user/\\d+/");

        // The installer's note on a game found more than once lists the user's
        // folders in quotes; only those are replaced, the rest of the line stays.
        static final Pattern COPIES = Pattern.compile(
            "(?m)(holds the game more than once, under )(.*?)(; make an archive)");

        /**
         * These are ordered pairs of a literal path and its placeholder, applied in order by plain
         * string replacement. A path nested inside another must come before the outer one.
         */
        private final String[][] pairs;

        Redactor(Context context) {
            // root is the parent of the files folder, the app's data folder, and becomes "<app>".
            // The external entry is the parent of the external files folder, which becomes
            // "<ext>". The fixed /data/data, /storage/emulated/0 and /sdcard spellings cover the
            // same folders as written in other forms.
            File root = context.getFilesDir().getParentFile();
            File external = context.getExternalFilesDir(null);
            String nativeDir = context.getApplicationInfo().nativeLibraryDir;
            String codeDir = context.getApplicationInfo().sourceDir;
            List<String[]> fixed = new ArrayList<>();
            // The native library folder lies under the APK folder, so it is
            // replaced first.
            if (nativeDir != null) {
                fixed.add(new String[]{nativeDir, "<apk>/lib"});
            }
            if (codeDir != null && new File(codeDir).getParent() != null) {
                fixed.add(new String[]{new File(codeDir).getParent(), "<apk>"});
            }
            if (external != null && external.getParentFile() != null) {
                fixed.add(new String[]{external.getParentFile().getAbsolutePath(), "<ext>"});
            }
            if (root != null) {
                fixed.add(new String[]{root.getAbsolutePath(), "<app>"});
            }
            fixed.add(new String[]{"/data/data/" + context.getPackageName(), "<app>"});
            fixed.add(new String[]{"/storage/emulated/0/Android/data/"
                + context.getPackageName(), "<ext>"});
            fixed.add(new String[]{"/sdcard/Android/data/"
                + context.getPackageName(), "<ext>"});
            pairs = fixed.toArray(new String[0][]);
        }

        /**
         * The app's literal paths are replaced before the shared-storage pattern. As a result, the
         * app's own external folder reads "<ext>" rather than being swallowed by "<storage>". For
         * example, "/storage/emulated/0/Games/x.iso: not found" becomes "<storage>: not found",
         * since the match stops at a colon, newline or quote. "/data/user/10/" becomes
         * "/data/user/<n>/".
         */
        String apply(String text) {
            if (text == null) {
                return "";
            }
            // The app's own paths first, then content URIs, shared storage and
            // user numbers.
            String out = text;
            for (String[] pair : pairs) {
                out = out.replace(pair[0], pair[1]);
            }
            out = out.replaceAll("content://\\S+", "<uri>");
            out = STORAGE.matcher(out).replaceAll("<storage>");
            return OTHER_USER.matcher(out).replaceAll("/data/user/<n>/");
        }

        /** The installer log with the folder names in its duplicate-copies note
         * replaced. */
        String setupLog(String text) {
            // In each duplicate-copies note, each quoted name in the middle part, quotes included,
            // becomes "<folder>". For example, 'under "A" and "B"; make an archive' becomes 'under
            // <folder> and <folder>; make an archive'. quoteReplacement keeps a "$" or "\" in a
            // folder name from being read as a group reference.
            Matcher copies = COPIES.matcher(text);
            StringBuffer edited = new StringBuffer();
            while (copies.find()) {
                copies.appendReplacement(edited, Matcher.quoteReplacement(copies.group(1)
                    + copies.group(2).replaceAll("\"[^\"]*\"", "<folder>")
                    + copies.group(3)));
            }
            copies.appendTail(edited);
            return edited.toString();
        }
    }
}
