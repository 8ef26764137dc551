/*
 * Turns a serialized tombstone byte array into a short text report. describe walks the top-level
 * fields once, collecting the signal line, abort message, causes and one unread sub-reader per
 * thread, then prints them in that order. The thread, frame and signal helpers each drain their
 * own bounded Reader, so a bad length inside a nested message stays within that message's bytes.
 * Decode errors surface as RuntimeExceptions caught in describe; whatever was gathered before the
 * failure is still printed, followed by a note with the byte count and the first exception text.
 */
package com.garvotor.app;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Condenses Android's own protobuf-encoded crash report into a text digest,
 * parsed with a minimal reader (no protobuf dependency). Field numbers from
 * bionic's debuggerd/proto/tombstone.proto: Tombstone {6 tid, 10 signal_info,
 * 16 threads, 14 abort_message, 15 causes}; Thread {1 id, 2 name,
 * 3 registers, 4 current_backtrace}; Register {1 name, 2 u64}; BacktraceFrame
 * {1 rel_pc, 4 function_name, 6 file_name, 5 function_offset, 8 build_id};
 * Signal {2 name, 4 code_name, 8 has_fault_address, 9 fault_address}. */
final class Tombstone {
    /**
     * Tag numbers of the top-level message that are read; every other field number goes to skip.
     */
    private static final int T_THREADS = 16, T_CAUSES = 15, T_ABORT = 14, T_SIGNAL = 10, T_TID = 6;
    private static final int H_ID = 1, H_NAME = 2, H_REGISTERS = 3, H_FRAMES = 4;
    private static final int F_REL_PC = 1, F_FUNCTION = 4, F_FILE = 6, F_FUNCTION_OFFSET = 5, F_BUILD_ID = 8;
    private static final int S_NAME = 2, S_CODE_NAME = 4, S_HAS_FAULT = 8, S_FAULT = 9;

    private Tombstone() {}

    /**
     * frameCap bounds how many frames of the printed thread are decoded. The redactor is applied
     * to the abort message, causes and frame file names, but not to thread or function names.
     */
    static String describe(byte[] data, int frameCap, CrashReport.Redactor redactor) {
        StringBuilder out = new StringBuilder();
        // -1 marks that no tid was seen; thread then prints the first thread that decodes, because
        // its id check needs crashingId >= 0.
        long crashingId = -1;
        String abortMessage = null, signal = null, truncated = null;
        List<String> causes = new ArrayList<>();
        List<Reader> threads = new ArrayList<>();
        try {
            Reader r = new Reader(data, 0, data.length);
            while (r.next()) {
                switch (r.field) {
                    case T_TID: crashingId = r.varint(); break;
                    // The signal message is decoded at once; if the field repeats, the last one
                    // wins.
                    case T_SIGNAL: signal = signal(r.message()); break;
                    case T_ABORT: abortMessage = r.string(); break;
                    // Each cause contributes only its field 1 string, in arrival order.
                    case T_CAUSES: {
                        Reader c = r.message();
                        while (c.next()) {
                            if (c.field == 1) causes.add(c.string()); else c.skip();
                        }
                        break;
                    }
                    // Thread bodies are stored as unread sub-readers and decoded only after the
                    // top level is done, so the tid can come after the threads.
                    case T_THREADS: {
                        Reader t = r.message();
                        while (t.next()) {
                            // Map entry: field 2 holds the Thread message.
                            if (t.field == 2) threads.add(t.message()); else t.skip();
                        }
                        break;
                    }
                    default: r.skip();
                }
            }
        } catch (RuntimeException e) {
            // Any decode failure ends the top-level loop; the fields already collected are still
            // printed below.
            truncated = e.toString();
        }
        if (signal != null) out.append("signal: ").append(signal).append('\n');
        // An empty abort message is treated as absent.
        if (abortMessage != null && !abortMessage.isEmpty())
            out.append("abort: ").append(redactor.apply(abortMessage)).append('\n');
        for (String cause : causes) out.append("cause: ").append(redactor.apply(cause)).append('\n');
        // Threads are tried in wire order until one prints. A failing thread keeps only the first
        // error text and lets the next one be tried.
        for (Reader thread : threads) {
            try {
                if (thread(thread, crashingId, frameCap, out, redactor)) break;
            } catch (RuntimeException e) {
                if (truncated == null) truncated = e.toString();
            }
        }
        // Example: a 1200-byte input that failed on a length prints "tombstone: 1200 bytes, partly
        // read (java.lang.IllegalStateException: bad length)".
        if (truncated != null)
            out.append("tombstone: ").append(data.length)
                    .append(" bytes, partly read (").append(truncated).append(")\n");
        return out.toString();
    }

    /**
     * Returns true only when it printed. The whole thread is decoded before the id check, because
     * the id field may follow the frames. Output is appended only at the end, so a thread that
     * throws adds nothing.
     */
    private static boolean thread(Reader t, long crashingId, int frameCap,
            StringBuilder out, CrashReport.Redactor redactor) {
        long id = -1;
        String name = "";
        List<String> registers = new ArrayList<>();
        List<String> frames = new ArrayList<>();
        while (t.next()) {
            switch (t.field) {
                case H_ID: id = t.varint(); break;
                case H_NAME: name = t.string(); break;
                case H_REGISTERS: {
                    Reader reg = t.message();
                    String rName = "";
                    // A register whose value field is missing keeps 0. If a name or value repeats
                    // in one Register message, the last one wins.
                    long value = 0;
                    while (reg.next()) {
                        if (reg.field == 1) rName = reg.string();
                        else if (reg.field == 2) value = reg.varint();
                        else reg.skip();
                    }
                    // Only the pointer registers are kept; aarch64 (pc/sp/lr)
                    // and x86_64 (rip/rsp) names, anything else is dropped.
                    if (rName.equals("pc") || rName.equals("lr") || rName.equals("sp")
                            || rName.equals("rip") || rName.equals("rsp"))
                        registers.add(String.format(Locale.US, "%s 0x%x", rName, value));
                    break;
                }
                case H_FRAMES:
                    // The current list size is the frame index, so frames are numbered from 0 in
                    // arrival order. Frames past the cap are skipped without being decoded.
                    if (frames.size() < frameCap) frames.add(frame(t.message(), frames.size(), redactor));
                    else t.skip();
                    break;
                default: t.skip();
            }
        }
        // Once a tid is known, a thread with another id, or with no id (still -1), prints nothing.
        if (crashingId >= 0 && id != crashingId) return false;
        out.append("crashing thread: ").append(id).append(" \"").append(name).append('"');
        if (!registers.isEmpty()) out.append(", ").append(String.join(", ", registers));
        out.append('\n');
        for (String frame : frames) out.append(frame).append('\n');
        return true;
    }

    /**
     * Example: index 3, rel_pc 0x1a2b4, file "libx.so", function "f", offset 12 gives "  #03 pc
     * 0001a2b4  libx.so (f+12)". %08x pads to at least eight hex digits, and the offset is written
     * in decimal.
     */
    private static String frame(Reader f, int index, CrashReport.Redactor redactor) {
        long relPc = 0, offset = 0;
        String function = "", file = "", buildId = "";
        while (f.next()) {
            switch (f.field) {
                case F_REL_PC: relPc = f.varint(); break;
                case F_FUNCTION: function = f.string(); break;
                case F_FUNCTION_OFFSET: offset = f.varint(); break;
                case F_FILE: file = f.string(); break;
                case F_BUILD_ID: buildId = f.string(); break;
                default: f.skip();
            }
        }
        StringBuilder line = new StringBuilder(String.format(Locale.US,
                "  #%02d pc %08x  %s", index, relPc, redactor.apply(file)));
        if (!function.isEmpty()) line.append(" (").append(function).append('+').append(offset).append(')');
        // The module's build id, when the frame carries one.
        if (!buildId.isEmpty()) line.append(" (BuildId: ").append(buildId).append(')');
        return line.toString();
    }

    /**
     * The result looks like "NAME (CODE), fault address 0x...", with "?" when no name is present.
     * The address is shown only when the has-fault flag is non-zero, even if an address field is
     * present.
     */
    private static String signal(Reader s) {
        String name = "?", code = "";
        long faultAddress = 0;
        boolean hasFault = false;
        while (s.next()) {
            switch (s.field) {
                case S_NAME: name = s.string(); break;
                case S_CODE_NAME: code = s.string(); break;
                case S_HAS_FAULT: hasFault = s.varint() != 0; break;
                case S_FAULT: faultAddress = s.varint(); break;
                default: s.skip();
            }
        }
        return name + (code.isEmpty() ? "" : " (" + code + ')')
                + (hasFault ? String.format(Locale.US, ", fault address 0x%x", faultAddress) : "");
    }

    // ---- the protobuf wire reader ----

    private static final class Reader {
        /**
         * The byte array is shared with every parent and child reader. limit is this message's
         * exclusive end, and field and wire hold the tag last read by next, which skip relies on.
         */
        private final byte[] data;
        private final int limit;
        private int pos;
        int field, wire;

        Reader(byte[] data, int pos, int limit) {
            this.data = data;
            this.pos = pos;
            this.limit = limit;
        }

        /**
         * This consumes a length-delimited field and returns a child bounded to its bytes. The
         * parent moves past those bytes at once, so it can go on whether or not the child is ever
         * read.
         */
        Reader message() {
            int len = length();
            Reader sub = new Reader(data, pos, pos + len);
            pos += len;
            return sub;
        }

        boolean next() {
            // Reaching limit ends the message. Example: the tag bytes 0x82 0x01 decode to 130,
            // which is field 16 with wire type 2, a thread entry.
            if (pos >= limit) return false;
            long tag = varint();
            field = (int) (tag >>> 3);
            wire = (int) (tag & 7);
            return true;
        }

        void skip() {
            // Group wire types 3 and 4, and types 6 and 7, are rejected with an exception.
            switch (wire) {
                case 0: varint(); break;
                case 5: pos += 4; break;
                case 1: pos += 8; break;
                case 2: { int len = length(); pos += len; break; }
                default: throw new IllegalStateException("wire type " + wire);
            }
            // The fixed 4- and 8-byte skips move pos without any check, so an overrun is caught
            // here instead.
            if (pos > limit) throw new IllegalStateException("truncated field");
        }

        String string() {
            int len = length();
            String s = new String(data, pos, len, StandardCharsets.UTF_8);
            pos += len;
            return s;
        }

        long varint() {
            long result = 0;
            // Each byte gives 7 low bits, least significant group first, for at most ten bytes.
            // Example: 0xAC 0x02 gives 0x2C | (2 << 7) = 300.
            for (int shift = 0; shift < 64; shift += 7) {
                if (pos >= limit) throw new IllegalStateException("truncated varint");
                byte b = data[pos++];
                result |= (long) (b & 0x7f) << shift;
                if ((b & 0x80) == 0) return result;
            }
            throw new IllegalStateException("bad varint");
        }

        private int length() {
            long len = varint();
            // A length must fit in the bytes left in this message, so strings and sub-readers
            // never pass the limit. A varint with the top bit set reads as negative and is also
            // rejected.
            if (len < 0 || len > limit - pos) throw new IllegalStateException("bad length");
            return (int) len;
        }
    }
}
