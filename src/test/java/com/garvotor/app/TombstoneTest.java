/*
 * Builds a tombstone protobuf by hand with f, varint and m, then checks the text
 * Tombstone.describe prints, with the app's data path scrubbed to <app> by CrashReport.Redactor. A
 * second call on the same message cut short checks that describe keeps the lines it read and adds
 * a line for the bad part.
 */
package com.garvotor.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TombstoneTest {
    /** One protobuf field: a number as a varint, text or bytes with their length. */
    private static byte[] f(int field, Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] body = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8)
                : value instanceof byte[] ? (byte[]) value : null;
        // The key is the field number shifted left three bits, ORed with wire type 0 for a varint
        // or 2 for a length-prefixed body; for example, f(4, "main") writes the key 34, then the
        // length 4, then the four bytes.
        varint(out, field << 3 | (body == null ? 0 : 2));
        if (body == null) {
            varint(out, ((Number) value).longValue());
        } else {
            varint(out, body.length);
            out.write(body, 0, body.length);
        }
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long v) {
        // Writes seven bits at a time, low bits first, with the high bit set on every byte but the
        // last; 0x7f00 becomes 0x80 0xFE 0x01. The unsigned shift ends the loop for negative
        // values, which take ten bytes.
        for (; (v & ~0x7FL) != 0; v >>>= 7) out.write((int) (v & 0x7F) | 0x80);
        out.write((int) v);
    }

    /**
     * Concatenated fields form a message body; wrapping it in f(n, m(...)) nests it as a
     * submessage.
     */
    private static byte[] m(byte[]... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] field : fields) out.write(field, 0, field.length);
        return out.toByteArray();
    }

    @Test
    public void theCrashingThreadIsPrintedAndATruncatedReportSaysSo() {
        byte[] frame = m(f(1, 0x1234), f(4, "main"), f(5, 20),
                f(6, "/data/data/com.garvotor.app/lib/libgame.so"), f(8, "ab12"));
        byte[] crashing = m(f(1, 42), f(2, "sa2-main"), f(3, m(f(1, "x0"), f(2, 5))),
                f(3, m(f(1, "pc"), f(2, 0x7f00L))), f(3, m(f(1, "sp"), f(2, 0x10))),
                f(4, frame), f(4, m(f(1, 8))));
        // Field 99 is one that describe does not know and must skip; of the two field-16 entries,
        // only the one whose key matches the 42 in field 6 is the crashing thread.
        byte[] data = m(f(6, 42), f(99, 1), f(2, "vendor/device:15"),
                f(10, m(f(2, "SIGSEGV"), f(4, "SEGV_MAPERR"), f(8, 1), f(9, 0))),
                f(14, "abort at /data/data/com.garvotor.app/files"),
                f(15, m(f(1, "null pointer dereference"))),
                f(16, m(f(1, 7), f(2, m(f(1, 7), f(2, "other"))))),
                f(16, m(f(1, 42), f(2, crashing))));
        CrashReport.Redactor scrub = new CrashReport.Redactor(RuntimeEnvironment.getApplication());
        String head = "signal: SIGSEGV (SEGV_MAPERR), fault address 0x0\n"
                + "abort: abort at <app>/files\n"
                + "cause: null pointer dereference\n";
        // Only pc and sp of the crashing thread's registers are printed, and the frame's pc is
        // shown as eight hex digits.
        assertEquals(head
                + "crashing thread: 42 \"sa2-main\", pc 0x7f00, sp 0x10\n"
                + "  #00 pc 00001234  <app>/lib/libgame.so (main+20) (BuildId: ab12)\n",
                Tombstone.describe(data, 1, scrub));

        // Dropping the last ten bytes cuts inside the last field-16 entry, so its length prefix
        // runs past the end; the head read before that point is still printed.
        byte[] cut = Arrays.copyOf(data, data.length - 10);
        assertEquals(head + "tombstone: " + cut.length
                + " bytes, partly read (java.lang.IllegalStateException: bad length)\n",
                Tombstone.describe(cut, 24, scrub));
    }
}
