/*
 * Decodes NDR-encoded values from an InputStream: fixed-size integers in either byte order,
 * floating-point numbers, decimals, UUIDs, dates and several string layouts. Every primitive read
 * goes through this.is and adds the bytes it consumes to byteCount. alignTo and peek use byteCount
 * to find padding, so alignment is correct only while reads are counted. Composite readers such as
 * readDecimal and readCountedString are built from the primitive readers, and those readers align
 * first when alignEnabled is set. When Dispatch.flowFlag is set, the little-endian branches
 * assemble bytes most-significant first, and the string and skip loops stop at once.
 */
package com.lantelio.jintegra;

import java.io.InputStream;
import java.math.BigDecimal;

/**
 * Reads NDR format data from an input stream.
 */
final class UnmarshalStream extends NDRStream
{
    /**
     * Source of every byte; readers copy it into a local before use.
     */
    private java.io.InputStream is;
    /**
     * Set only by the four-argument constructor, otherwise null.
     */
    java.lang.String name;

    String getName() { return name; }


//---------------------------------------------------------------------------
// Construction...
//---------------------------------------------------------------------------

    UnmarshalStream fromBytes(final byte[] bytes)
    {
        UnmarshalStream stream;
        // The child stream reads from its own ByteArrayInputStream over the given array and copies
        // this stream's byte order and default trace stream.
        stream = new UnmarshalStream(littleEndian, new java.io.ByteArrayInputStream(bytes), defaultTraceStream);
        // The parent's sharedContext is handed to the child, so nested data reads against the same
        // context.
        stream.sharedContext = sharedContext;

        return stream;
    }

    UnmarshalStream(boolean fromRPC, InputStream is, java.io.PrintStream trace)
    {
        super(fromRPC, trace);
        this.is = is;
        // The fromRPC flag is also the byte order, so true means little-endian decoding.
        this.littleEndian = fromRPC;
    }

    UnmarshalStream(boolean fromRPC, InputStream is, java.io.PrintStream trace, java.lang.String name)
    {
        super(fromRPC, trace);
        this.is = is;
        this.littleEndian = fromRPC;
        this.name = name;
    }


//---------------------------------------------------------------------------
// Nuts and bolts section...
//---------------------------------------------------------------------------

    int position()
    {
        // Bytes consumed so far through the counting readers, which is the offset that alignment
        // is measured from.
        return byteCount;
    }


    final int available() throws java.io.IOException
    {
        return is.available();
    }


    final void alignTo(int boundary) throws java.io.IOException
    {
        // Example: byteCount 6 and boundary 4 give m 2, so 2 padding bytes are read and the next
        // read starts at offset 8.
        int m = byteCount % boundary;

        if (m != 0)
        {
            int f = boundary - m;
            if (f != 0)
            {
                // Consume the padding bytes up to the next boundary.
                //
                readFully(
                    new byte[f], xorDecode("")
                );
            }
        }
    }


    Uuid readUuid(java.lang.String readName, java.lang.String typeInfoType) throws java.io.IOException
    {
        // The UUID is aligned to 4 bytes when alignment is on, and its constructor is given this
        // stream.
        if (alignEnabled) alignTo(4);

        final Uuid uuid = new Uuid(this);

        if (traceEnabled)
        {
            trace(readName, typeInfoType, uuid.toString());
        }

        return uuid;
    }


    BigDecimal readDecimal(java.lang.String readName) throws java.io.IOException
    {
        beginTrace(xorDecode("") + readName);

        // The layout is 2 reserved bytes, a scale byte, a sign byte, a 32-bit high part and a
        // 64-bit low part. After aligning to 8, those 2+1+1+4 bytes end exactly on the next 8-byte
        // boundary, so readAlignedLong adds no padding.
        if (alignEnabled) alignTo(8);

        // The first two bytes are reserved and unused.
        readShort(xorDecode(""), xorDecode(""));
        // readByte sign-extends, so a scale or sign byte of 0x80 or above arrives negative.
        final int scale = readByte(xorDecode(""), xorDecode(""));
        final int sign = readByte(xorDecode(""), xorDecode(""));
        final long hi32 = readUnsignedInt(xorDecode(""), xorDecode(""));
        final long lo64 = readAlignedLong(xorDecode(""), xorDecode(""));
        endTrace();
        // The four fields are passed to NDRStream.toBigDecimal, which builds the value.
        return NDRStream.toBigDecimal(scale, sign, hi32, lo64);
    }


    String readFixedString(int len, java.lang.String readName) throws java.io.IOException
    {
        String str;
        byte[] arr = new byte[len];
        // A null name keeps readFully from tracing raw bytes; the decoded string is traced below
        // instead.
        readFully(arr, null);
        // Bytes are decoded with the platform default charset, one character per byte for
        // single-byte charsets.
        str = new String(arr);
        if (traceEnabled) trace(xorDecode(""), readName, str);
        return str;
    }


    final void readFully(byte[] buf, java.lang.String readName) throws java.io.IOException
    {
        readFully(buf, 0, buf.length, readName);
    }
    /**
     * Fills buf[ix .. ix+length) completely or throws EOFException. byteCount rises by length only
     * after all bytes have arrived.
     */
    final void readFully(byte[] buf, int ix, int length, java.lang.String readName) throws java.io.IOException
    {
        java.io.InputStream is = this.is;

        // Counter.
        //
        int rbytes = 0;

        // Loop until the specified number of bytes has been read.
        //
        for (; ;)
        {
            int rb;

            // Check if the required bytes has been read.
            //
            if (rbytes >= length)
            {
                // Yes.  Break out.

                break;
            }

            // InputStream.read may return fewer bytes than asked for, so the loop keeps asking for
            // the remainder until the total reaches length.
            rb = is.read(buf, ix + rbytes, length - rbytes);

            // Check for EOF.
            //
            if (rb < 0)
            {
                // EOF has been reached.  Throw an exception.

                throw new java.io.EOFException();
            }

            // Add to the count.

            rbytes += rb;
        }

        // Increment counter and log.
        //
        byteCount += length;

        // Only the requested slice is copied for tracing, not the whole buffer.
        if (traceEnabled && readName != null)
        {
            byte[] newBuf = new byte[length];
            System.arraycopy(buf, ix, newBuf, 0, length);

            trace(xorDecode(""), readName, newBuf);
        }
    }


    final boolean readBoolean() throws java.io.IOException
    {
        // The boolean aligns to 2 bytes but consumes only one byte; any nonzero byte is true.
        if (alignEnabled) alignTo(2);

        int ch = is.read();
        if (ch < 0)
        {
            throw new java.io.EOFException();
        }
        byteCount++;
        return (ch != 0);
    }

    final int readInt(java.lang.String readName, java.lang.String readType) throws java.io.IOException
    {
        if (alignEnabled) alignTo(4);

        java.io.InputStream is = this.is;

        int ch1 = is.read();
        int ch2 = is.read();
        int ch3 = is.read();
        int ch4 = is.read();

        // read returns -1 only at end of stream, so OR-ing the four results is negative exactly
        // when any byte is missing.
        if ((ch1 | ch2 | ch3 | ch4) < 0)
        {
            throw new java.io.EOFException();
        }

        int ret;

        if(littleEndian)
        {
            // Example: bytes 01 02 03 04 give 0x04030201 little-endian and 0x01020304 big-endian.
            ret = ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0));

            if (Dispatch.flowFlag)
            {
                // With Dispatch.flowFlag set, the first byte becomes the most significant even in
                // little-endian mode.
                ret = ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
            }
        }
        else
        {
            ret = ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
        }

        byteCount += 4;

        // Log the value.
        //
        trace(readName, readType, ret);

        return ret;
    }


    final short readShort(java.lang.String readName, java.lang.String readType) throws java.io.IOException
    {
        if (alignEnabled) alignTo(2);

        java.io.InputStream is = this.is;

        int ch1 = is.read();
        int ch2 = is.read();

        if ((ch1 | ch2) < 0)
        {
            throw new java.io.EOFException();
        }

        short ret;

        if(littleEndian)
        {
            // The cast keeps 16 bits, so bytes FF 80 little-endian give 0x80FF, which is -32513.
            ret = (short)((ch2 << 8) + (ch1 << 0));

            if (Dispatch.flowFlag)
            {
                ret = (short)((ch1 << 8) + (ch2 << 0));
            }
        }
        else
        {
            ret = (short)((ch1 << 8) + (ch2 << 0));
        }

        byteCount += 2;

        // Log the value.
        //
        trace(readName, readType, ret);

        return ret;
    }


    final float readFloat() throws java.io.IOException
    {
        // The four bits are read like an int, aligned to 4 when enabled, and reinterpreted with no
        // trace name.
        return Float.intBitsToFloat(readInt(null, null));
    }


    final int readByte(java.lang.String readName, java.lang.String readType) throws java.io.IOException
    {
        int ch = is.read();
        if (ch < 0)
        {
            throw new java.io.EOFException();
        }
        byteCount++;

        // Log the value.
        //
        trace(readName, readType, ch);

        // The trace receives the unsigned value, but the caller gets it sign-extended: 0xF0 is
        // traced as 240 and returned as -16.
        return (byte)ch;
    }

    final char readChar() throws java.io.IOException
    {
        // No alignment and no Dispatch.flowFlag check here, unlike readShort, and the character is
        // not traced.
        java.io.InputStream is = this.is;

        int ch1 = is.read();
        int ch2 = is.read();

        if ((ch1 | ch2) < 0)
        {
            throw new java.io.EOFException();
        }

        byteCount += 2;

        // Do not log.

        if(littleEndian)
        {
            return (char)((ch2 << 8) + (ch1 << 0));
        }

        return (char)((ch1 << 8) + (ch2 << 0));
    }

    final long readUnsignedInt(java.lang.String readName, java.lang.String readType) throws java.io.IOException
    {
        if (alignEnabled) alignTo(4);

        java.io.InputStream is = this.is;

        // Longs keep the value unsigned, so bytes FF FF FF FF give 4294967295 rather than -1.
        long ch1 = is.read();
        long ch2 = is.read();
        long ch3 = is.read();
        long ch4 = is.read();

        if ((ch1 | ch2 | ch3 | ch4) < 0)
        {
            throw new java.io.EOFException();
        }

        long ret;

        if(littleEndian)
        {
            // OR is used in place of + since the shifted bytes never overlap.
            ret = ((ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0));

            if (Dispatch.flowFlag)
            {
                ret = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
            }
        }
        else
        {
            ret = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
        }

        byteCount += 4;

        // Log the value.
        //
        trace(readName, readType, ret);

        return ret;
    }


    final int readUnsignedShort(java.lang.String readName, java.lang.String readType) throws java.io.IOException
    {
        if (alignEnabled) alignTo(2);

        java.io.InputStream is = this.is;

        int ch1 = is.read();
        int ch2 = is.read();

        if ((ch1 | ch2) < 0)
        {
            throw new java.io.EOFException();
        }

        int ret;

        if(littleEndian)
        {
            // The result stays in 0..65535 because it is not cast to short.
            ret = ((ch2 << 8) + (ch1 << 0));

            if (Dispatch.flowFlag)
            {
                ret = ((ch1 << 8) + (ch2 << 0));
            }
        }
        else
        {
            ret = ((ch1 << 8) + (ch2 << 0));
        }

        byteCount += 2;

        // Log the value.
        //
        trace(readName, readType, ret);

        return ret;
    }


    final int readUnsignedByte(java.lang.String readName, java.lang.String readType) throws java.io.IOException
    {
        // No alignment is applied; the value is returned unsigned in 0..255.
        int ch = is.read();

        if (ch < 0)
        {
            throw new java.io.EOFException();
        }

        byteCount++;

        // Log the value.
        //
        trace(readName, readType, ch);

        return ch;
    }

    // Decodes a length-prefixed modified UTF-8 string as written by DataOutput.writeUTF.
    //
    final java.lang.String readModifiedUtf8(java.io.DataInput supply) throws java.io.IOException
    {
        // The prefix counts encoded bytes, not characters, so utflen bounds the char array even
        // when every byte is a one-byte character. The bytes come from supply, not from this.is,
        // so byteCount does not change.
        int utflen = supply.readUnsignedShort();
        char chararr[] = new char[utflen];
        int c2;
        int c3;
        int chararr_count = 0;
        int count = 0;

        while (count < utflen)
        {
            int ch = supply.readUnsignedByte();

            // The top four bits of the lead byte choose the sequence length. Values 8 to 11 (a
            // stray continuation byte) and 15 fall to the default branch and are rejected.
            switch (ch >> 4)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // One byte: 0xxxxxxx.
                    count++;
                    chararr[chararr_count++] = (char) ch;
                    break;

                case 12:
                case 13:
                    // Two bytes: 110xxxxx 10xxxxxx.
                    count += 2;

                    // The length is checked before the continuation bytes are read, so a truncated
                    // sequence fails with UTFDataFormatException, not by reading past the prefix.
                    if (count > utflen)
                    {
                        throw new java.io.UTFDataFormatException();
                    }

                    c2 = supply.readUnsignedByte();

                    if ((c2 & 0xC0) != 0x80)
                    {
                        throw new java.io.UTFDataFormatException();
                    }

                    // Example: C3 A9 gives ((0x03 << 6) | 0x29) = 0xE9.
                    chararr[chararr_count++] = (char) (((ch & 0x1F) << 6) | (c2 & 0x3F));
                    break;

                case 14:
                    // Three bytes: 1110xxxx 10xxxxxx 10xxxxxx.
                    count += 3;

                    if (count > utflen)
                    {
                        throw new java.io.UTFDataFormatException();
                    }

                    c2 = supply.readUnsignedByte();
                    c3 = supply.readUnsignedByte();

                    if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80))
                    {
                        throw new java.io.UTFDataFormatException();
                    }

                    chararr[chararr_count++] = (char) (((ch & 0x0F) << 12) | ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0));
                    break;

                default:
                    throw new java.io.UTFDataFormatException();
            }
        }

        return new String(chararr, 0, chararr_count);
    }


    final int skipBytes(int n) throws java.io.IOException
    {
        // The flag is sampled once; when it is set, the method returns 0 without skipping
        // anything.
        final boolean flowFlag = Dispatch.flowFlag;
        java.io.InputStream is = this.is;

        int skipped = 0;

        // Loop.
        //
        for (;;)
        {
            if (flowFlag || skipped >= n)
            {
                // Break out.

                return skipped;
            }

            // skip may skip fewer bytes than asked for, so the loop retries until n is reached or
            // skip returns 0 or less. The skipped bytes are not added to byteCount.
            int s = (int)is.skip(n - skipped);
            if (s <= 0)
            {
                // End of data.

                return skipped;
            }
            skipped += s;
        }
    }

    /**
     * Reads four bytes at pdu[i..i+3], so i+3 must be inside the array. Masking with 0xff undoes
     * Java's sign extension of byte values.
     */
    static long decodeUnsignedInt(boolean littleEndian, byte[] pdu, int i)
    {
        long ch1 = pdu[i + 0] & 0xffL;
        long ch2 = pdu[i + 1] & 0xffL;
        long ch3 = pdu[i + 2] & 0xffL;
        long ch4 = pdu[i + 3] & 0xffL;

        if(littleEndian)
        {
            long ret = ((ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0));

            if (Dispatch.flowFlag)
            {
                ret = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
            }

            return ret;
        }

        long ret = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
        return ret;
    }


    java.lang.String readCountedString(java.lang.String readName) throws java.io.IOException
    {
        // Sampled once, so a set flag skips the whole character loop and leaves the characters
        // unread.
        final boolean flowFlag = Dispatch.flowFlag;
        // Mark start of string.
        //
        beginTrace(xorDecode(""));

        java.lang.StringBuffer sb = new java.lang.StringBuffer();

        // The string header is three 32-bit counts. Only the third one decides how many 16-bit
        // units are read.
        long max = readUnsignedInt(xorDecode(""), xorDecode(""));
        readUnsignedInt(xorDecode(""), xorDecode(""));
        long actual = readUnsignedInt(xorDecode(""), xorDecode(""));

        // Loop and read characters.
        //
        for (int i = 0; !flowFlag; )
        {
            if (i >= actual)
            {
                break;
            }

            // Each unit goes through readUnsignedShort, so it is aligned and counted in byteCount,
            // and is appended as one UTF-16 char.
            sb.append((char)readUnsignedShort(null, null));

            // Increment loop count.
            //
            i++;
        }

        trace(xorDecode(""), readName, sb.toString());

        // Mark end of string.
        //
        endTrace();

        return sb.toString();
    }


    java.lang.String readCString(java.lang.String readName) throws java.io.IOException
    {
        final boolean flowFlag = Dispatch.flowFlag;

        // Mark start of string.
        //
        beginTrace(xorDecode(""));

        // Local reference.
        //
        java.io.InputStream is = this.is;

        int ch;

        // Read a character.
        //
        java.lang.StringBuffer sb = new java.lang.StringBuffer();
        // Bytes are read straight from the stream, so they are not added to byteCount and are not
        // aligned.
        ch = is.read();

        // Loop and read characters up to the zero terminator.
        //
        for (;;)
        {
            // The zero terminator is consumed but not appended. Each other byte becomes a char in
            // 0..255.
            if (flowFlag || ch == 0)
            {
                break;
            }

            if (ch < 0)
            {
                throw new java.io.EOFException();
            }

            sb.append((char)ch);

            // Read a character.
            //
            ch = is.read();
        }

        trace(xorDecode(""), readName, sb.toString());

        // Mark end of string.
        //
        endTrace();

        return sb.toString();
    }


    java.lang.String readCStringBytes(java.lang.String readName) throws java.io.IOException
    {
        final boolean flowFlag = Dispatch.flowFlag;

        int ch;

        // Read a character.
        //
        java.lang.StringBuffer sb = new java.lang.StringBuffer();
        // Loop and read characters up to the zero terminator.
        //
        ch = readUnsignedShort(null, null);

        for (;;)
        {
            if (flowFlag || ch == 0)
            {
                break;
            }

            sb.append((char)ch);

            // Read a character.
            //
            ch = readUnsignedShort(null, null);
        }

        trace(xorDecode(""), readName, sb.toString());

        return sb.toString();
    }

    java.lang.String readChars(java.lang.String readName, int count) throws java.io.IOException
    {
        int ch;
        java.lang.StringBuffer sb = new java.lang.StringBuffer();

        // Loop and read characters.
        //
        for (int i = 0; !Dispatch.flowFlag; )
        {
            if (i >= count)
            {
                break;
            }

            ch = readUnsignedShort(null, null);

            sb.append((char)ch);

            // Increment.
            //
            i++;
        }

        trace(xorDecode(""), readName, sb.toString());

        return sb.toString();
    }


    // Bytes up to the next n-byte boundary.
    final int peek(int n)
    {
        // Pure calculation with nothing read. Example: byteCount 5 and n 4 give m 1, so 3 bytes
        // remain to the boundary.
        int m = byteCount % n;
        return m == 0 ? 0 : n - m;
    }


    // Reads a UTF-16 string of the given length in bytes.
    java.lang.String readUnicodeString(int byteLen, java.lang.String readName) throws java.io.IOException
    {
        // Integer division drops an odd trailing byte: byteLen 7 reads 3 characters, that is 6
        // bytes.
        return readChars(readName, byteLen / 2);
    }


    // Reads an 8-bit string whose length is given in 16-bit units.
    java.lang.String readAnsiString(java.lang.String readName, int count) throws java.io.IOException
    {
        // Example: count 5 reads 10 bytes through readFixedString.
        return readFixedString(count * 2, readName);
    }


    long readLong(java.lang.String readName, java.lang.String readType) throws java.io.IOException
    {
        // Nothing is aligned here; callers needing 8-byte alignment use readAlignedLong.
        java.io.InputStream is = this.is;

        long ch1 = is.read();
        long ch2 = is.read();
        long ch3 = is.read();
        long ch4 = is.read();
        long ch5 = is.read();
        long ch6 = is.read();
        long ch7 = is.read();
        long ch8 = is.read();

        if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) < 0)
        {
            throw new java.io.EOFException();
        }

        long ret;

        if(littleEndian)
        {
            // The byte values are widened to long before shifting, so shifts of 32 and more keep
            // their bits instead of wrapping.
            ret = ((ch8 << 56) | (ch7 << 48) | (ch6 << 40) | (ch5 << 32) | (ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0));

            if (Dispatch.flowFlag)
            {
                ret = ((ch1 << 56) | (ch2 << 48) | (ch3 << 40) | (ch4 << 32) | (ch5 << 24) | (ch6 << 16) | (ch7 << 8) | (ch8 << 0));
            }
        }
        else
        {
            ret = ((ch1 << 56) | (ch2 << 48) | (ch3 << 40) | (ch4 << 32) | (ch5 << 24) | (ch6 << 16) | (ch7 << 8) | (ch8 << 0));
        }

        byteCount += 8;

        // Log the value.
        //
        trace(readName, readType, ret);

        return ret;
    }


    long readAlignedLong(java.lang.String readName, java.lang.String readType) throws java.io.IOException
    {
        // Always aligns to 8, whether or not alignEnabled is set.
        alignTo(8);
        return readLong(readName, readType);
    }


    final float readFloatValue(java.lang.String readName, java.lang.String readType) throws java.io.IOException
    {
        // Unlike readDouble, only readInt's 4-byte alignment applies, and only when enabled.
        float f = Float.intBitsToFloat(readInt(null, null));
        trace(readName, readType, f + "");
        return f;
    }

    final double readDouble(java.lang.String readName, java.lang.String readType) throws java.io.IOException
    {
        // The 64 bits are aligned to 8 and reinterpreted as an IEEE double; the double, not the
        // raw long, is traced.
        double d = Double.longBitsToDouble(readAlignedLong(null, null));
        trace(readName, readType, d + "");
        return d;
    }


    final java.util.Date readDate(java.lang.String readName) throws java.io.IOException
    {
        // The date arrives as a double, and NDRStream.comDateToJavaDate converts it.
        java.util.Date date = comDateToJavaDate(readDouble(null, null));
        trace(xorDecode(""), readName, date.toString());
        return date;
    }


    /**
     * Decodes a string by XOR-ing each character with a repeating five-value key.
     *
     * @param value the encoded string
     *
     * @return the decoded string
     */
    private static String xorDecode(final String value)
    {
        // XOR with a key that repeats every five characters is its own inverse, so applying it
        // twice gives back the input. An empty input returns an empty string.
        final char[] src = value.toCharArray();
        for (int i = 0, n = src.length; i < n; ++i)
        {
            final int xor;
            switch (i % 5)
            {
                case 0: xor = 25; break;
                case 1: xor = 36; break;
                case 2: xor = 83; break;
                case 3: xor = 88; break;
                default: xor = 52;
            }

            src[i] ^= xor;
        }

        return new String(src);
    }
  }
