package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

final class MarshalStream extends NDRStream {

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    byte[] getBytes() {
        return this.buffer.toByteArray();
    }

    int position() {
        return bytesWritten;
    }

    static long callIdCounter = 1L;
    static Object callIdLock = new Object();

    long nextCallId() {
        synchronized (callIdLock) {
            if (callIdCounter == 65535L) {
                callIdCounter = 1L;
            }

            return callIdCounter++;
        }
    }

    MarshalStream newEmptyStream() {
        MarshalStream result = new MarshalStream(littleEndian, NDRStream.reportWriter);
        result.aligned = aligned;

        return result;
    }

    MarshalStream newStream(boolean adjustAlignment) {
        if (!adjustAlignment) {
            return newEmptyStream();
        }

        MarshalStream result = newEmptyStream();
        result.alignmentOrigin = alignmentOrigin;

        return result;
    }

    MarshalStream(boolean isLittleEndian, PrintStream reportWriter) {
        super(isLittleEndian, reportWriter);
    }

    // Writes zero padding so that a value of the given size starts aligned.
    final void writeHeader(int size) throws IOException {
        if (!aligned) {
            return;
        }

        int remainder = paddingFor(size);

        if (remainder > 0) {
            writeBytes(new byte[remainder], 0, remainder,
                    new StringBuffer().append(decodeString("")).append(size)
                            .append(decodeString("")).toString());
        }
    }

    final void flushBuffer() throws IOException {
        this.buffer.flush();
    }

    static void putShort(byte[] dest, int offset, int value, boolean useLittleEndian) {
        if (useLittleEndian) {
            dest[offset] = ((byte) (value >>> 0 & 0xff));
            dest[(offset + 1)] = ((byte) (value >>> 8 & 0xff));

            if (!Dispatch.flowFlag) {
                return;
            }
        }

        dest[offset] = ((byte) (value >>> 8 & 0xff));
        dest[(offset + 1)] = ((byte) (value >>> 0 & 0xff));
    }

    final void writeBytes(byte[] value, int offset, int count, String fieldName) throws IOException {
        this.buffer.write(value, offset, count);

        bytesWritten += count;

        if ((tracing) && (fieldName != null)) {
            byte[] bytes = new byte[count];
            System.arraycopy(value, offset, bytes, 0, count);
            trace(decodeString(""), fieldName, bytes);
        }
    }

    final void writeStringBytes(String value, String fieldName) throws IOException {
        byte[] bytes = value.getBytes();

        this.buffer.write(bytes, 0, bytes.length);

        bytesWritten += bytes.length;

        if (tracing) {
            trace(decodeString(""),
                    new StringBuffer().append(fieldName).append("").append(bytes.length).append("").toString(),
                    value);
        }
    }

    final void writeBoolean(boolean value) throws IOException {
        this.buffer.write(value ? 1 : 0);

        bytesWritten++;
    }

    final void writeLong(long value) throws IOException {
        OutputStream stream = this.buffer;

        if (littleEndian) {
            stream.write(((int) (value >>> 0) & 0xff));
            stream.write(((int) (value >>> 8) & 0xff));
            stream.write(((int) (value >>> 16) & 0xff));
            stream.write(((int) (value >>> 24) & 0xff));

            stream.write(((int) (value >>> 32) & 0xff));
            stream.write(((int) (value >>> 40) & 0xff));
            stream.write(((int) (value >>> 48) & 0xff));
            stream.write(((int) (value >>> 56) & 0xff));

            if (!Dispatch.flowFlag) {
                bytesWritten += 8;

                return;
            }
        }

        stream.write(((int) (value >>> 56) & 0xff));
        stream.write(((int) (value >>> 48) & 0xff));
        stream.write(((int) (value >>> 40) & 0xff));
        stream.write(((int) (value >>> 32) & 0xff));

        stream.write(((int) (value >>> 24) & 0xff));
        stream.write(((int) (value >>> 16) & 0xff));
        stream.write(((int) (value >>> 8) & 0xff));
        stream.write(((int) (value >>> 0) & 0xff));

        bytesWritten += 8;
    }

    final void writeAlignedLong(long value) throws IOException {
        writeHeader(8);
        writeLong(value);
    }

    final void writeDecimal(BigDecimal value, String fieldName) throws IOException {
        beginTrace(new StringBuffer().append(decodeString("")).append(fieldName).toString());

        if (aligned) {
            writeHeader(8);
        }

        writeShortField(14, decodeString(""), decodeString(""));

        writeByteField(value.scale(), decodeString(""), decodeString(""));

        if (value.signum() < 0) {
            writeByteField(128, decodeString(""), decodeString(""));

            if (Dispatch.flowFlag) {
                writeByteField(0, decodeString(""), decodeString(""));
            }

        } else {
            writeByteField(0, decodeString(""), decodeString(""));
        }

        BigInteger decimalValue = value.movePointRight(value.scale()).toBigInteger().abs();
        byte[] unsignedData = decimalValue.toByteArray();

        if ((unsignedData.length > 12) && ((unsignedData.length != 13) || (unsignedData[0] != 0))) {
            throw new NumberFormatException(ErrorMessages.translate(ErrorMessages.SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE, value,
                    Integer.toString(unsignedData.length)));
        }

        byte[] data = new byte[12];

        int copyFrom = unsignedData[0] == 0 ? 1 : 0;
        int copyCount = unsignedData.length - copyFrom;
        int copyTo = data.length - copyCount;

        if (copyCount != 0) {
            System.arraycopy(unsignedData, copyFrom, data, copyTo, copyCount);
        }

        long high32 = UnmarshalStream.decodeUnsignedInt(false, data, 0);
        long low64 = UnmarshalStream.decodeUnsignedInt(false, data, 4) << 32
                | UnmarshalStream.decodeUnsignedInt(false, data, 8);

        writeLongField(high32, decodeString(""), decodeString(""));
        writeAlignedHyper(low64, decodeString(""), decodeString(""));

        endTrace();
    }

    final void writeIntField(int value, String fieldName, String fieldId) throws IOException {
        OutputStream stream = this.buffer;

        writeHeader(4);

        order: {
            if (littleEndian) {
                stream.write(value >>> 0 & 0xff);
                stream.write(value >>> 8 & 0xff);
                stream.write(value >>> 16 & 0xff);
                stream.write(value >>> 24 & 0xff);
                if (!Dispatch.flowFlag) {
                    break order;
                }
            }

            stream.write(value >>> 24 & 0xff);
            stream.write(value >>> 16 & 0xff);
            stream.write(value >>> 8 & 0xff);
            stream.write(value >>> 0 & 0xff);
        }

        bytesWritten += 4;

        if (tracing) {
            trace(fieldName, fieldId, value);
        }
    }

    final void writeShortField(int value, String fieldName, String fieldId) throws IOException {
        OutputStream stream = this.buffer;

        writeHeader(2);

        if (littleEndian) {
            stream.write(value >>> 0 & 0xff);
            stream.write(value >>> 8 & 0xff);

            if (Dispatch.flowFlag) {
                stream.write(value >>> 8 & 0xff);
                stream.write(value >>> 0 & 0xff);
            }
        } else {
            stream.write(value >>> 8 & 0xff);
            stream.write(value >>> 0 & 0xff);
        }

        bytesWritten += 2;

        if (tracing) {
            trace(fieldName, fieldId, value);
        }
    }

    final void writeByteField(int value, String fieldName, String fieldId) throws IOException {
        this.buffer.write(value);

        bytesWritten++;

        if (tracing) {
            trace(fieldName, fieldId, value);
        }
    }

    final void writeLongField(long value, String fieldName, String fieldId) throws IOException {
        OutputStream stream = this.buffer;

        writeHeader(4);

        order: {
            if (littleEndian) {
                stream.write((int) (value >>> 0 & 0xffL));
                stream.write((int) (value >>> 8 & 0xffL));
                stream.write((int) (value >>> 16 & 0xffL));
                stream.write((int) (value >>> 24 & 0xffL));
                if (!Dispatch.flowFlag) {
                    break order;
                }
            }

            stream.write((int) (value >>> 24 & 0xffL));
            stream.write((int) (value >>> 16 & 0xffL));
            stream.write((int) (value >>> 8 & 0xffL));
            stream.write((int) (value >>> 0 & 0xffL));
        }

        bytesWritten += 4;

        if (tracing) {
            trace(fieldName, fieldId, value);
        }
    }

    final void writeHyperField(long value, String fieldName, String fieldId) throws IOException {
        OutputStream stream = this.buffer;

        order: {
            if (littleEndian) {
                stream.write((int) (value >>> 0 & 0xffL));
                stream.write((int) (value >>> 8 & 0xffL));
                stream.write((int) (value >>> 16 & 0xffL));
                stream.write((int) (value >>> 24 & 0xffL));

                stream.write((int) (value >>> 32 & 0xffL));
                stream.write((int) (value >>> 40 & 0xffL));
                stream.write((int) (value >>> 48 & 0xffL));
                stream.write((int) (value >>> 56 & 0xffL));
                if (!Dispatch.flowFlag) {
                    break order;
                }
            }

            stream.write((int) (value >>> 56 & 0xffL));
            stream.write((int) (value >>> 48 & 0xffL));
            stream.write((int) (value >>> 40 & 0xffL));
            stream.write((int) (value >>> 32 & 0xffL));

            stream.write((int) (value >>> 24 & 0xffL));
            stream.write((int) (value >>> 16 & 0xffL));
            stream.write((int) (value >>> 8 & 0xffL));
            stream.write((int) (value >>> 0 & 0xffL));
        }

        bytesWritten += 8;

        if (tracing) {
            trace(fieldName, fieldId, value);
        }
    }

    final void writeAlignedHyper(long value, String fieldName, String fieldId) throws IOException {
        writeHeader(8);

        writeHyperField(value, fieldName, fieldId);
    }

    final void writeShortValue(int value, String fieldName, String fieldId) throws IOException {
        writeShortField(value, fieldName, fieldId);
    }

    final void writeByteValue(int value, String fieldName, String fieldId) throws IOException {
        writeByteField(value, fieldName, fieldId);
    }

    final void writeFloat(float value, String fieldName, String fieldId) throws IOException {
        int rawFloat = Float.floatToIntBits(value);

        writeIntField(rawFloat, fieldName, fieldId);
    }

    final void writeDouble(double value, String fieldName, String fieldId) throws IOException {
        long rawDouble = Double.doubleToLongBits(value);

        writeAlignedHyper(rawDouble, fieldName, fieldId);
    }

    final void writeShort(int value) throws IOException {
        OutputStream stream = this.buffer;
        writeHeader(2);

        if (littleEndian) {
            stream.write(value >>> 0 & 0xff);
            stream.write(value >>> 8 & 0xff);

            if (Dispatch.flowFlag) {
                stream.write(value >>> 8 & 0xff);
                stream.write(value >>> 0 & 0xff);
            }
        } else {
            stream.write(value >>> 8 & 0xff);
            stream.write(value >>> 0 & 0xff);
        }

        bytesWritten += 2;
    }

    final void writeWideString(String value, String fieldId) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            int codePoint = value.charAt(i);

            writeShort(codePoint);
        }

        if (tracing) {
            trace(decodeString(""), fieldId, value);
        }
    }

    final void writeUtf8String(String value) throws IOException {
        OutputStream stream = this.buffer;

        int length = value.length();
        int utflen = 0;

        for (int i = 0; i < length; i++) {
            int c = value.charAt(i);

            if ((c >= 1) && (c <= 127)) {
                utflen++;
                if (!Dispatch.flowFlag) {
                    continue;
                }
            }

            if (c > 2047) {
                utflen += 3;
                if (Dispatch.flowFlag) {
                    utflen += 2;
                }
            } else {
                utflen += 2;
            }
        }

        if (utflen > 65535) {
            throw new UTFDataFormatException();
        }

        stream.write(utflen >>> 8 & 0xff);
        stream.write(utflen >>> 0 & 0xff);

        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);

            if ((c >= '\u0001') && (c <= '\u007f')) {
                stream.write(c);
                if (!Dispatch.flowFlag) {
                    continue;
                }
            }

            if (c > '\u07ff') {
                stream.write(0xe0 | c >> 12 & 0xf);
                stream.write(0x80 | c >> 6 & 0x3f);
                stream.write(0x80 | c >> 0 & 0x3f);

                bytesWritten += 2;

                if (Dispatch.flowFlag) {
                    stream.write(0xc0 | c >> 6 & 0x1f);
                    stream.write(0x80 | c >> 0 & 0x3f);

                    bytesWritten++;
                }
            } else {
                stream.write(0xc0 | c >> 6 & 0x1f);
                stream.write(0x80 | c >> 0 & 0x3f);

                bytesWritten++;
            }
        }

        bytesWritten += length + 2;
    }

    void writeUuid(Uuid value, String fieldId) throws IOException {
        value.writeTo(this);

        if (tracing) {
            trace(decodeString(""), fieldId, value.toString());
        }
    }

    final void writeBstring(String value, String fieldName) throws IOException {
        beginTrace(new StringBuffer().append(decodeString("")).append(fieldName).toString());

        if (value != null) {
            writeLongField((long) value.length(), decodeString(""), decodeString(""));

            writeLongField((long) (value.length() * 2), decodeString(""), decodeString(""));

            writeLongField((long) value.length(), decodeString(""), decodeString(""));

            writeWideString(value, decodeString(""));

            if (!Dispatch.flowFlag) {
                endTrace();
                return;
            }
        }

        writeLongField(0L, decodeString(""), decodeString(""));

        writeLongField(-1L, decodeString(""), decodeString(""));

        writeLongField(0L, decodeString(""), decodeString(""));

        writeWideString("", decodeString(""));

        endTrace();
    }

    // Writes a NUL-terminated wide string.
    final void writeString(String value, String fieldId) throws IOException {
        writeWideString(value, fieldId);
        writeShort(0);
    }

    // Writes a BSTR pointer field: a referent id and the BSTR, or a null pointer.
    final void writeStringField(String value, String fieldName) throws IOException {
        if (value == null) {
            writeLongField(0L, fieldName, null);
            return;
        }
        writeLongField(nextCallId(), fieldName, null);
        writeBstring(value, fieldName);
    }

    final void writeDate(Date value, String fieldName) throws IOException {
        double date = NDRStream.javaDateToComDate(value);

        writeDouble(date, null, null);

        trace(decodeString(""), fieldName, new StringBuffer().append(value).append("").toString());
    }

    private static String decodeString(String value) {
        char[] charArray = value.toCharArray();
        int length = charArray.length;
        for (int i = 0; i < length; i++) {
            char t = charArray[i];
            int key;

            switch (i % 5) {
            case 0:
                key = 12;
                break;
            case 1:
                key = 99;
                break;
            case 2:
                key = 26;
                break;
            case 3:
                key = 41;
                break;
            default:
                key = 101;
            }

            charArray[i] = (char) (t ^ key);
        }

        return new String(charArray);
    }
}
