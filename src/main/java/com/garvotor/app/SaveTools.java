package com.garvotor.app;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backs up, restores, exports and imports the game's saves.
 *
 * <p>The saves the app changes are in the save folder below the overlay that {@code
 * garvotor.cfg} names. Importing and restoring put the current saves in a backup first.
 */
final class SaveTools {
  /** The save folder, relative to the game's root and to the overlay. */
  private static final String SAVEDATA = "resource/gd_PC/SAVEDATA";
  /** How many backups are kept; older ones are deleted. */
  static final int KEEP = 10;
  /** A main save: SONIC2B__S plus two digits; 0x6000 bytes. */
  private static final Pattern MAIN = Pattern.compile("(?i)SONIC2B__S\\d\\d");
  /** The Chao garden save: 0x10000 bytes. */
  private static final Pattern CHAO = Pattern.compile("(?i)SONIC2B__ALF");
  private static final int MAIN_SIZE = 0x6000;
  private static final int CHAO_SIZE = 0x10000;

  /** A save found in a pick: its name, where it came from, and its bytes. */
  static final class Found {
    final String name;
    /** Where it came from (used in reports only). */
    final String from;
    final byte[] data;

    Found(String name, String from, byte[] data) {
      this.name = name;
      this.from = from;
      this.data = data;
    }
  }

  /** What a file pick holds: the saves of a plain pick, or an export's start and end saves. */
  static final class Picked {
    /** A problem that stops the import outright. */
    String error;
    /** The saves of a plain pick. */
    final List<Found> saves = new ArrayList<>();
    /** An export's session/start-saves and session/end-saves entries. */
    final List<Found> start = new ArrayList<>();
    final List<Found> end = new ArrayList<>();
    /** Files skipped for not being saves, with the reason. */
    final List<String> refused = new ArrayList<>();

    boolean isExport() {
      return !start.isEmpty() || !end.isEmpty();
    }
  }

  private SaveTools() {}

  /** The overlay's save folder, made if missing. Null while no overlay is configured. */
  static File overlaySaves(Context context) {
    String overlay = configValue(context, "overlay");
    if (overlay == null || overlay.isEmpty())
      return null;
    File saves = folded(new File(overlay), SAVEDATA, true);
    // This reads as saves == null || (not a directory and mkdirs fails). An existing folder is
    // returned without mkdirs.
    if (saves == null || !saves.isDirectory() && !saves.mkdirs())
      return null;
    return saves;
  }

  /** The installed game's save folder. Null without a configured root or where it is missing. */
  static File installSaves(Context context) {
    String root = configValue(context, "read_root");
    if (root == null || root.isEmpty())
      return null;
    return folded(new File(root), SAVEDATA, false);
  }

  /** Where the backups live. */
  static File backupRoot(Context context) {
    return new File(context.getFilesDir(), "save-backups");
  }

  /** Backs up the overlay's saves. */
  static String backupNow(Context context) throws Exception {
    File saves = overlaySaves(context);
    if (saves == null)
      throw new Exception("The game is not installed yet: install it first.");
    return backupNow(saves, backupRoot(context));
  }

  /**
   * Backs up the saves in {@code saves} under {@code root}, unless the latest backup already holds
   * the same saves. Synchronized so the read, compare and write happen as one.
   */
  static synchronized String backupNow(File saves, File root) throws Exception {
    Map<String, byte[]> current = savesIn(saves);
    List<File> backups = backups(root);
    // Saves identical to the latest backup reuse it instead of making a new one.
    boolean unchanged = !backups.isEmpty();
    if (unchanged) {
      Map<String, byte[]> latest = savesIn(backups.get(0));
      unchanged = latest.keySet().equals(current.keySet());
      for (Map.Entry<String, byte[]> e : current.entrySet())
        if (unchanged && !Arrays.equals(e.getValue(), latest.get(e.getKey())))
          unchanged = false;
    }
    // An unchanged set reuses the newest backup's folder. Otherwise a new one is made, and that
    // may delete the oldest beyond KEEP.
    String name = (unchanged ? backups.get(0) : backup(root, saves)).getName();
    // No saves in the overlay: the game still uses the ones in its own folder.
    if (current.isEmpty())
      return "The game's saves are all in the game folder, which the app never changes, so backup "
          + name + (unchanged ? " was already empty" : " is empty") + ". "
          + "Restoring it returns to those saves.";
    return unchanged ? "These saves are already in backup " + name + "." :
        "Backed up " + current.size() + " saves in backup " + name + ".";
  }

  /** The suggested name of an export's ZIP. */
  static String exportName() {
    return "sa2-saves-" + stamp() + ".zip";
  }

  /** Writes the install's and the overlay's saves to a ZIP at {@code destination}. */
  static List<String> exportSaves(Context context, Uri destination) throws Exception {
    // The install's saves first, then the overlay's: a save in both is taken from the overlay.
    TreeMap<String, File> found = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    // Either source may be null: no root or overlay configured, or a folder that is missing. That
    // source is then skipped.
    File[] sources = {installSaves(context), overlaySaves(context)};
    for (File source : sources) {
      File[] files = source == null ? null : source.listFiles(File::isFile);
      if (files != null)
        for (File file : files)
          if (notASave(file.getName(), file.length()) == null)
            found.put(file.getName(), file);
    }
    if (found.isEmpty())
      throw new Exception("There are no saves yet.");
    // Mode "wt" truncates, so a shorter ZIP written over a longer existing file leaves no trailing
    // bytes.
    OutputStream raw = context.getContentResolver().openOutputStream(destination, "wt");
    if (raw == null)
      throw new Exception("Could not open the chosen file.");
    try (ZipOutputStream zip = new ZipOutputStream(raw)) {
      for (File save : found.values()) {
        zip.putNextEntry(new ZipEntry("SAVEDATA/" + save.getName()));
        // Each file is checked by name and size in the loop above, so only save-sized files reach
        // the archive.
        zip.write(readAll(new FileInputStream(save)));
        zip.closeEntry();
      }
    }
    return new ArrayList<>(found.keySet());
  }

  /** Reads the picked ZIP or saves into memory: nothing on the device is written. */
  static Picked read(Context context, List<Uri> picks) {
    Picked picked = new Picked();
    try {
      for (Uri uri : picks) {
        String name = displayName(context, uri);
        byte[] bytes = readAll(context.getContentResolver().openInputStream(uri));
        // A .zip name or a ZIP header makes the pick an archive.
        if (name.toLowerCase(Locale.US).endsWith(".zip")
            || looksZip(bytes)) {
          // A ZIP must be the only pick.
          if (picks.size() > 1) {
            picked.error = "Pick one ZIP on its own.";
            return picked;
          }
          readZip(bytes, picked);
        } else {
          String reason = notASave(name, bytes.length);
          if (reason != null)
            picked.refused.add(reason);
          else
            picked.saves.add(new Found(name, name, bytes));
        }
      }
    } catch (Exception e) {
      // Any failure, including a file over 64 MB, replaces the whole result with this message.
      // Saves gathered before it stay in the lists but come with an error.
      picked.error = "Could not read the pick: " + e.getMessage();
    }
    // Only the first refusal is shown, to keep the message short. The rest stay in refused.
    if (picked.error == null && picked.saves.isEmpty() && !picked.isExport()) {
      picked.error = picked.refused.isEmpty() ? "No save files were found." :
          "No save files were found: " + picked.refused.get(0);
    }
    return picked;
  }

  private static boolean looksZip(byte[] bytes) {
    // A ZIP starts with the PK\3\4 local header.
    return bytes.length >= 4 && bytes[0] == 'P' && bytes[1] == 'K'
        && bytes[2] == 3 && bytes[3] == 4;
  }

  private static void readZip(byte[] zip, Picked picked) throws Exception {
    // Saves by name, to find a name the ZIP holds more than once.
    Map<String, List<Found>> counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      ZipEntry entry;
      while ((entry = in.getNextEntry()) != null) {
        if (entry.isDirectory())
          continue;
        String path = entry.getName();
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Entries without a save's name are skipped without a report, so a ZIP of a whole game
        // folder gives no refusal per stray file. A save's name with the wrong size is still
        // refused.
        if (!isSaveName(name))
          continue;
        byte[] bytes = readAll(new java.io.FilterInputStream(in) { @Override public void close() {} });
        String reason = notASave(name, bytes.length);
        if (reason != null) {
          picked.refused.add(path + ": " + reason);
          continue;
        }
        Found found = new Found(name, path, bytes);
        // A single session/ entry makes the whole pick an export. Plain entries collected in
        // counts are then dropped, not imported.
        if (path.startsWith("session/start-saves/"))
          picked.start.add(found);
        else if (path.startsWith("session/end-saves/"))
          picked.end.add(found);
        else
          counts.computeIfAbsent(name, k -> new ArrayList<>()).add(found);
      }
    }
    // Only a plain ZIP's saves are checked for duplicates and taken as saves.
    if (!picked.isExport()) {
      for (Map.Entry<String, List<Found>> e : counts.entrySet()) {
        if (e.getValue().size() > 1) {
          picked.error = "The ZIP holds " + e.getKey() + " more than once ("
              + e.getValue().get(0).from + ", " + e.getValue().get(1).from
              + "): zip one save folder.";
          return;
        }
        picked.saves.add(e.getValue().get(0));
      }
    }
  }

  /** Writes the picked saves into the overlay's save folder, after backing up the current ones. */
  static String importSaves(Context context, List<Found> saves) throws Exception {
    File destination = overlaySaves(context);
    if (destination == null)
      throw new Exception("The game is not installed yet: install it first.");
    // The backup is made before any write, so a failure partway through still leaves the old saves
    // recoverable.
    File backup = backup(backupRoot(context), destination);
    // Over an existing file of the same name in any case, else under the name in upper case.
    List<String> written = new ArrayList<>();
    for (Found save : saves) {
      // Reusing the existing file's case keeps one file per save on a case-sensitive filesystem,
      // instead of SONIC2B__S01 beside sonic2b__s01.
      File target = existing(destination, save.name);
      if (target == null)
        target = new File(destination, save.name.toUpperCase(Locale.US));
      writeAtomically(target, save.data);
      written.add(target.getName());
    }
    return "Imported " + String.join(", ", written) + ". The old saves are in backup " + backup.getName() + ".";
  }

  /** The files in {@code dir} with a save's name, read whole. */
  private static Map<String, byte[]> savesIn(File dir) throws Exception {
    Map<String, byte[]> saves = new TreeMap<>();
    File[] files = dir.listFiles(File::isFile);
    if (files != null)
      for (File file : files)
        if (isSaveName(file.getName()))
          saves.put(file.getName(), readAll(new FileInputStream(file)));
    return saves;
  }

  /** The backup folders, newest first: their names are timestamps. */
  static List<File> backups(File root) {
    File[] found = root.listFiles(File::isDirectory);
    List<File> dirs = new ArrayList<>(found == null ? Collections.emptyList()
        : Arrays.asList(found));
    // Names are compared as text, newest first, which matches time order because stamp() pads
    // every field to fixed width. A collision suffix such as "-1" sorts just above its bare stamp,
    // so a later folder in the same millisecond stays newer.
    dirs.sort((a, b) -> b.getName().compareTo(a.getName()));
    return dirs;
  }

  /** Puts the chosen backup's saves back as the game's saves. */
  static String restore(Context context, File backupDir) throws Exception {
    File saves = overlaySaves(context);
    if (saves == null)
      throw new Exception("The game is not installed yet.");
    // The backup's saves are read before the current ones are backed up and removed.
    Map<String, byte[]> found = new TreeMap<>();
    // Files that are not the right name and size are ignored. An empty backup therefore clears the
    // overlay's saves, so the game falls back to its own folder.
    File[] files = backupDir.listFiles(File::isFile);
    if (files != null)
      for (File file : files)
        if (notASave(file.getName(), file.length()) == null)
          found.put(file.getName(), readAll(new FileInputStream(file)));
    // This comes after reading the chosen backup. Otherwise, restoring the newest backup could
    // have it deleted by the KEEP limit first.
    File priorBackup = backup(backupRoot(context), saves);
    // The old saves are deleted only after they are backed up.
    File[] existing = saves.listFiles(File::isFile);
    if (existing != null)
      for (File file : existing)
        if (isSaveName(file.getName()))
          file.delete();
    for (Map.Entry<String, byte[]> save : found.entrySet())
      writeAtomically(new File(saves, save.getKey()), save.getValue());
    return "Restored " + backupDir.getName() + " (" + found.size() + " saves). "
        + "The saves before it are in backup " + priorBackup.getName() + ".";
  }

  /** Copies the saves into a new timestamped folder under {@code root}, keeping the newest KEEP. */
  private static File backup(File root, File saves) throws Exception {
    if (!root.isDirectory() && !root.mkdirs())
      throw new Exception("Could not make " + root.getName());
    String stamp = stamp();
    File dir = new File(root, stamp);
    // mkdir fails on an existing folder, so each backup gets a folder of its own.
    for (int n = 1; !dir.mkdir(); n++) {
      if (n > 1000)
        throw new Exception("Could not make backup " + dir.getName());
      dir = new File(root, stamp + "-" + n);
    }
    File[] found = saves.listFiles(File::isFile);
    if (found != null)
      for (File save : found)
        if (isSaveName(save.getName()))
          writeAtomically(new File(dir, save.getName()), readAll(new FileInputStream(save)));
    // Deletes the oldest backups beyond KEEP.
    List<File> backups = backups(root);
    // This runs after the new folder is made, so the new backup counts as one of the KEEP kept.
    // With KEEP 10 and 11 folders, only the oldest is deleted.
    for (int i = KEEP; i < backups.size(); i++)
      deleteTree(backups.get(i));
    return dir;
  }

  /** Whether a file name is a save's name. */
  private static boolean isSaveName(String name) {
    return MAIN.matcher(name).matches() || CHAO.matcher(name).matches();
  }

  /** Null for a save of the right name and size, else why the file isn't one. */
  static String notASave(String name, long size) {
    if (MAIN.matcher(name).matches())
      return size == MAIN_SIZE ? null : name + " is " + size + " bytes, not " + MAIN_SIZE;
    if (CHAO.matcher(name).matches())
      return size == CHAO_SIZE ? null : name + " is " + size + " bytes, not " + CHAO_SIZE;
    // Names are matched without case, so sonic2b__s05 passes as well.
    return name + " is not a save's name (SONIC2B__S01..S99 or SONIC2B__ALF)";
  }

  /** The picked file's display name, else the last part of its URI path. */
  private static String displayName(Context context, Uri uri) {
    try (Cursor cursor = context.getContentResolver().query(
        uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
        return cursor.getString(0);
    } catch (Exception ignored) {
    }
    String path = uri.getLastPathSegment();
    // An empty name makes notASave refuse the file as not a save's name.
    return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
  }

  /** A file by name whatever case the filesystem keeps it in. */
  private static File existing(File directory, String name) {
    File[] files = directory.listFiles();
    if (files == null)
      return null;
    for (File file : files)
      if (file.getName().equalsIgnoreCase(name))
        return file;
    return null;
  }

  /**
   * A relative path below {@code base}, matching each part whatever its case. A missing part
   * gives null, or when {@code make} is set, a file of that name (not created here).
   */
  private static File folded(File base, String relative, boolean make) {
    File node = base;
    for (String part : relative.split("/")) {
      // A non-directory along the way counts as missing. With make set, the rest of the path is
      // built from the given names as they are.
      File child = node.isDirectory() ? existing(node, part) : null;
      if (child == null) {
        if (!make)
          return null;
        child = new File(node, part);
      }
      node = child;
    }
    return node;
  }

  private static byte[] readAll(InputStream in) throws Exception {
    if (in == null)
      throw new Exception("no data");
    // The stream is closed here even on failure. Callers hand over fresh streams and never close
    // them.
    try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      // The buffer is 64 << 10 = 65,536 bytes. The cap is 64 << 20 = 67,108,864 bytes, checked
      // after each chunk, so at most one buffer past the cap is held.
      byte[] buffer = new byte[64 << 10];
      int got;
      while ((got = in.read(buffer)) > 0) {
        out.write(buffer, 0, got);
        if (out.size() > 64 << 20)
          throw new Exception("larger than 64 MB");
      }
      return out.toByteArray();
    }
  }

  /** Writes to a .part file first and renames it into place. */
  private static void writeAtomically(File target, byte[] data) throws Exception {
    File temporary = new File(target.getParentFile(), target.getName() + ".part");
    try (FileOutputStream out = new FileOutputStream(temporary)) {
      out.write(data);
      // The sync puts the bytes on disk before the rename. A crash then leaves either the old file
      // or the whole new one, plus at most a stray .part.
      out.getFD().sync();
    }
    // On failure the .part file is left behind. The target keeps its previous contents.
    if (!temporary.renameTo(target))
      throw new Exception("Could not write " + target.getName());
  }

  private static void deleteTree(File node) {
    File[] children = node.listFiles();
    if (children != null)
      for (File child : children)
        deleteTree(child);
    // Children are deleted before their folder, since delete fails on a non-empty folder. Failures
    // are ignored.
    node.delete();
  }

  /** A value from garvotor.cfg, or null. */
  private static String configValue(Context context, String key) {
    try {
      File config = new File(context.getFilesDir(), "config/garvotor/garvotor.cfg");
      if (!config.isFile())
        return null;
      String text = new String(readAll(new FileInputStream(config)), StandardCharsets.UTF_8);
      // A \r left by CRLF line ends is removed by trim. The key must start the line, and the first
      // matching line wins.
      for (String line : text.split("\n"))
        if (line.startsWith(key + "="))
          return line.substring(key.length() + 1).trim();
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  /** A UTC timestamp to the millisecond; such names sort in time order. */
  private static String stamp() {
    // A new formatter is made for each call, since SimpleDateFormat must not be shared between
    // threads.
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }
}
