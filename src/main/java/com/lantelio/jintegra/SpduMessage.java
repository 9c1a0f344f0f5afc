package com.lantelio.jintegra;

import java.io.IOException;

/**
 * SPDU message: read from an incoming stream, or written around an AuthBase payload.
 */
final class SpduMessage implements CommonHeaderUser {
    int length;
    long requestId;
    AuthBase payload;
    byte[] headerBytes, bodyBytes;
    String primaryName, secondaryName, tertiaryName;

    int getSize() {
        return length;
    }

    SpduMessage(AuthBase p, long id) {
        payload = p;
        requestId = id;
    }

    SpduMessage(UnmarshalStream in, RpcHeader header) throws IOException {
        long signature;
        int primaryNameLength, secondaryNameLength, tertiaryNameLength;

        in.beginTrace(decodeSpduString(""));

        // this header is not processed
        in.readFully(new byte[4], decodeSpduString(""));
        in.beginTrace(decodeSpduString(""));
        in.readUnsignedByte(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedByte(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedByte(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedByte(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedInt(decodeSpduString(""), decodeSpduString(""));
        in.beginTrace(decodeSpduString(""));

        in.readFully(new byte[8], decodeSpduString(""));
        long dwMsgType = in.readUnsignedInt(decodeSpduString(""), decodeSpduString(""));
        if (dwMsgType != 3L)
        {
            Log.logMessage(ErrorMessages.translate(ErrorMessages.UNEXPECTED_MESSAGE_TYPE_IN_SPDU, Long.toString(dwMsgType)));
            return;
        }

        int cbEnv, cbSimplePrin;
        cbEnv = in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedInt(decodeSpduString(""), decodeSpduString(""));
        cbSimplePrin = in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedInt(decodeSpduString(""), decodeSpduString(""));

        primaryNameLength = in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        signature = in.readUnsignedInt(decodeSpduString(""), decodeSpduString(""));

        secondaryNameLength = in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedInt(decodeSpduString(""), decodeSpduString(""));

        tertiaryNameLength = in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedInt(decodeSpduString(""), decodeSpduString(""));

        // a signature of 0x34 (52) means the extended fields below are absent
        boolean signatureReceived = (signature == 52L);
        boolean isUnicode = true;
        long comFlags = 0;
        int trailerLength = 0;

        if (!signatureReceived) {
            trailerLength = in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
            in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
            in.readUnsignedInt(decodeSpduString(""), decodeSpduString(""));
            comFlags = in.readUnsignedInt(decodeSpduString(""), decodeSpduString(""));
            isUnicode = ((comFlags & 0x01) != 0);
        }

        if ((comFlags & 0x02000000) != 0)
        {
            in.readUnicodeString(8, decodeSpduString(""));
        }

        primaryName = isUnicode ? in.readUnicodeString(primaryNameLength, decodeSpduString("")) : in.readAnsiString(decodeSpduString(""), primaryNameLength / 2);
        secondaryName = isUnicode ? in.readUnicodeString(secondaryNameLength, decodeSpduString("")) : in.readAnsiString(decodeSpduString(""), secondaryNameLength / 2);
        tertiaryName = isUnicode ? in.readUnicodeString(tertiaryNameLength, decodeSpduString("")) : in.readAnsiString(decodeSpduString(""), tertiaryNameLength / 2);

        headerBytes = new byte[cbEnv];
        in.readFully(headerBytes, decodeSpduString(""));

        bodyBytes = new byte[cbSimplePrin];
        in.readFully(bodyBytes, decodeSpduString(""));

        if (!signatureReceived) {
            in.readFully(new byte[trailerLength], decodeSpduString(""));
        }

        in.endTrace();
        in.endTrace();
        in.endTrace();
    }

    final void write(MarshalStream s) throws IOException {
        s.beginTrace(decodeSpduString(""));
        IRpcCommonHeader t = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        RpcHeader wrapper = new RpcHeader(t.getValue(8), 0, 0L);
        wrapper.writeTo(s);
        byte[] data = new byte[8];
        s.writeBytes(data, 0, 8, decodeSpduString(""));

        s.beginTrace(decodeSpduString(""));
        s.writeByteValue(10, decodeSpduString(""), decodeSpduString(""));
        s.writeByteValue(2, decodeSpduString(""), decodeSpduString(""));
        s.writeByteValue(0, decodeSpduString(""), decodeSpduString(""));
        s.writeByteValue(0, decodeSpduString(""), decodeSpduString(""));
        s.writeLongField(requestId, decodeSpduString(""), decodeSpduString(""));

        // the payload's size is measured from the stream position
        int endpos = s.position();
        payload.writeTo(s);
        length = s.position() - endpos;
        s.endTrace();
        s.endTrace();
    }

    private static String decodeSpduString(String str) {
        char[] ca = str.toCharArray();
        for (int i = 0, len = ca.length; i < len; i++)
            ca[i] ^= ("E\'zV\u0007".charAt(i % 5));
        return new String(ca);
    }
}
