/*
 * Turns an installer's exit code and output lines into a message naming the failure and its
 * remedy. The checks run in order: a code of -1, then any line matching COPIES, then the exit code
 * with the last thing the installer said.
 */
package com.garvotor.app;

import java.util.List;

/**
 * The typed verdict of an installer run that did not pass. Its first sentence names the failure:
 * the setup screen takes the text up to the first ". " as the bug report's title.
 */
final class InstallVerdict {
    private InstallVerdict() {}

    /** Why the check of a ZIP ({@code zip}) or of a copied folder failed, and what to do. */
    static String explain(List<String> output, int code, boolean zip) {
        String source = zip ? "The ZIP" : "The game folder";
        if (code == -1)
            return "The installer could not run on this phone. Reinstall the app and try again.";
        // A copies line wins whatever the exit code, unless that code is -1.
        for (String line : output)
            if (CrashReport.Redactor.COPIES.matcher(line).find())
                return source + " holds the game more than once. " + (zip
                        ? "Make the ZIP again from the one folder that holds sonic2app.exe."
                        : "Keep one copy of the game under the game folder and remove the others.");
        String last = "";
        // The last non-blank line is trimmed and loses one final dot, so the ". " below is not
        // doubled. Output ending in "bad header." with exit 2 gives "The installer stopped with
        // exit 2: bad header." and then the remedy.
        for (String line : output) if (!line.trim().isEmpty()) last = line.trim().replaceAll("\\.$", "");
        return "The installer stopped with exit " + code + (last.isEmpty()
                ? ", and said nothing" : ": " + last) + ". " + (zip
                ? "Make the ZIP again from the game's folder, with nothing left out."
                : "Copy the whole game folder again.");
    }
}
