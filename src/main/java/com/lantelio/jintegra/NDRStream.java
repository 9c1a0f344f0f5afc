/*
 * Holds the state that the NDR writer and reader subclasses share: the byte order fixed at
 * construction, the alignment switch and origin, a write counter and a read counter, and an
 * optional trace stream. paddingFor works out alignment from bytesWritten measured from the origin
 * that setBaseOffset sets, so the origin must be set before padding is taken for a nested body.
 * The trace helpers print indented lines whose depth follows matched beginTrace and endTrace
 * calls. The static helpers convert between java.util.Date and the OLE DATE double in the default
 * time zone, and build a BigDecimal from the parts of a COM DECIMAL.
 */
package com.lantelio.jintegra;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.TimeZone;

/**
 * Common base of the NDR (DCE C706 ch.14) writer and reader: byte order, alignment state,
 * trace output and the COM DATE and DECIMAL conversions both sides share.
 */
abstract class NDRStream {

    /** Trace stream handed to the streams that are made from a stream. */
    static PrintStream reportWriter;

    /** Trace stream of this stream (null when not tracing). */
    PrintStream defaultTraceStream;

    /** Context handed on from a stream to the streams made from it. */
    Object sharedContext;

    /** Integer and floating point byte order (NDR drep). */
    boolean littleEndian;

    // writer side
    boolean aligned;
    /**
     * Write position that paddingFor measures from; it stays 0 until setBaseOffset moves it.
     */
    int alignmentOrigin;
    int bytesWritten;
    boolean tracing;

    // reader side
    int byteCount;
    boolean alignEnabled;
    boolean traceEnabled;

    /**
     * Nesting level of beginTrace calls; each level indents a trace line by two spaces.
     */
    private int traceDepth;

    /**
     * Both tracing flags come from the same test, so tracing is on exactly when a trace stream is
     * given.
     */
    NDRStream(boolean littleEndian, PrintStream trace) {
        this.littleEndian = littleEndian;
        this.defaultTraceStream = trace;
        this.tracing = trace != null;
        this.traceEnabled = trace != null;
    }

    /** Bytes written or read so far. */
    abstract int position();

    /** Switches NDR alignment of primitives on or off. */
    final void setAlignmentEnabled(boolean enabled) {
        // Sets the writer flag and the reader flag together, so one call serves either kind of
        // stream.
        aligned = enabled;
        alignEnabled = enabled;
    }

    /** Makes the given write position the origin that alignment is counted from. */
    final void setBaseOffset(int offset) {
        alignmentOrigin = offset;
    }

    /** Padding needed before a value of the given size so that it starts on a multiple of its size. */
    final int paddingFor(int size) {
        // Example: with the origin at 4 and 11 bytes written, an 8-byte value gives m = 7 % 8 = 7
        // and a padding of 1. size must be positive, since 0 divides by zero.
        int m = (bytesWritten - alignmentOrigin) % size;

        return m == 0 ? 0 : size - m;
    }

    /** The integer byte order of this stream (true: little endian). */
    final boolean isLittleEndian() {
        return littleEndian;
    }

    /** Marks the start of a traced structure; writes and reads no bytes. */
    final String beginTrace(String name) {
        if (defaultTraceStream != null) {
            defaultTraceStream.println(indent() + name + " {");
        }
        // The depth is kept whether or not a trace stream is set, so begin and end calls stay
        // balanced; the name comes back unchanged so the call can be used inline.
        traceDepth++;

        return name;
    }

    /** Marks the end of a traced structure; writes and reads no bytes. */
    final void endTrace() {
        // The depth never drops below zero, so an extra endTrace leaves the indentation at the
        // left margin; the closing brace prints at the outer depth.
        if (traceDepth > 0) {
            traceDepth--;
        }
        if (defaultTraceStream != null) {
            defaultTraceStream.println(indent() + "}");
        }
    }

    /**
     * Prints one line "name id = value" at the current depth, and nothing when tracing is off.
     */
    final void trace(String name, String id, String value) {
        if (defaultTraceStream != null) {
            defaultTraceStream.println(indent() + name + " " + id + " = " + value);
        }
    }

    final void trace(String name, String id, byte[] value) {
        if (defaultTraceStream != null) {
            defaultTraceStream.println(indent() + name + " " + id + " = " + hex(value));
        }
    }

    /**
     * Integers also show their hex form: 255 prints as 255 (0xff), and -1 prints with hex ffffffff
     * as two's complement.
     */
    final void trace(String name, String id, int value) {
        if (defaultTraceStream != null) {
            defaultTraceStream.println(indent() + name + " " + id + " = " + value + " (0x" + Integer.toHexString(value) + ")");
        }
    }

    final void trace(String name, String id, long value) {
        if (defaultTraceStream != null) {
            defaultTraceStream.println(indent() + name + " " + id + " = " + value + " (0x" + Long.toHexString(value) + ")");
        }
    }

    /** Hex dump of the given bytes to the trace stream. */
    final void dump(byte[] data) {
        if (defaultTraceStream == null) {
            return;
        }
        // Each line shows a hex offset zero-padded to four digits and up to 16 bytes as digit
        // pairs, so the last line may be shorter; offsets above 0xffff print with more digits.
        for (int i = 0; i < data.length; i += 16) {
            StringBuffer line = new StringBuffer();
            String offset = Integer.toHexString(i);
            for (int k = offset.length(); k < 4; k++) {
                line.append('0');
            }
            line.append(offset).append(": ");
            for (int k = i; k < i + 16 && k < data.length; k++) {
                // The shift and mask take the high nibble even of a sign-extended byte, so 0xF3
                // gives 'f' and then '3'.
                line.append(Character.forDigit(data[k] >> 4 & 0xf, 16)).append(Character.forDigit(data[k] & 0xf, 16)).append(' ');
            }
            defaultTraceStream.println(line.toString());
        }
    }

    private String indent() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < traceDepth; i++) {
            sb.append("  ");
        }
        return sb.toString();
    }

    private static String hex(byte[] value) {
        StringBuffer sb = new StringBuffer();
        // Lowercase pairs with no separator, e.g. the bytes 0x0A and 0xFF give "0aff".
        for (int i = 0; i < value.length; i++) {
            sb.append(Character.forDigit(value[i] >> 4 & 0xf, 16)).append(Character.forDigit(value[i] & 0xf, 16));
        }
        return sb.toString();
    }

    private static final long DAY = 86400000L;

    /** Days between the OLE DATE origin 1899-12-30 and 1970-01-01. */
    private static final long COM_EPOCH_DAYS = 25569L;

    /** OLE Automation DATE (days since 1899-12-30, local time; before it the fraction still counts forward). */
    static double javaDateToComDate(Date date) {
        long time = date.getTime();
        // The default zone's offset at that instant is added, so the result counts local days;
        // e.g. time 0 in a zone with offset 0 gives 25569.0, and 12 hours later gives 25569.5.
        double days = (double) (time + TimeZone.getDefault().getOffset(time)) / DAY + COM_EPOCH_DAYS;

        if (days >= 0) {
            return days;
        }
        // Before the origin the whole part counts back but the fraction counts forward, so a
        // linear -1.25 (floor -2, fraction 0.75) is stored as -2 - 0.75 = -2.75.
        double whole = Math.floor(days);

        return whole - (days - whole);
    }

    static Date comDateToJavaDate(double comDate) {
        double days = comDate;

        // Undoes the negative encoding: -2.75 has ceil -2, so days = -2 + 0.75 = -1.25, a linear
        // count again.
        if (comDate < 0) {
            double whole = Math.ceil(comDate);
            days = whole + (whole - comDate);
        }
        long local = Math.round((days - COM_EPOCH_DAYS) * DAY);

        // The local millisecond count goes back to UTC through the zone offset taken at local time
        // minus the raw offset, an estimate of the UTC instant, so the daylight saving part is
        // looked up for about the right moment.
        return new Date(local - TimeZone.getDefault().getOffset(local - TimeZone.getDefault().getRawOffset()));
    }

    /** COM DECIMAL: 96-bit magnitude (hi32, lo64) scaled down by 10^scale, negative when the sign byte is 0x80. */
    static BigDecimal toBigDecimal(int scale, int sign, long hi32, long lo64) {
        // Builds the 96-bit magnitude from three unsigned 32-bit pieces (hi32's low word shifted
        // by 64, lo64's high word shifted by 32, then lo64's low word), and the masks stop sign
        // extension. Example: hi32 0, lo64 12345, scale 2 and sign 0x80 give -123.45; only the low
        // byte of scale counts.
        BigInteger magnitude = BigInteger.valueOf(hi32 & 0xffffffffL).shiftLeft(64)
                .or(BigInteger.valueOf(lo64 >>> 32).shiftLeft(32))
                .or(BigInteger.valueOf(lo64 & 0xffffffffL));
        BigDecimal value = new BigDecimal(magnitude, scale & 0xff);

        return (sign & 0x80) != 0 ? value.negate() : value;
    }
}
