package com.lantelio.jintegra;

import java.io.IOException;

/**
 * SPDU message: read from an incoming stream, or written around an AuthBase payload.
 */
final class SpduMessage implements CommonHeaderUser {
    int length;
    long requestId;
    AuthBase payload;
    byte[] lmResponse, ntResponse;
    String domain, user, workstation;

    int getSize() {
        return length;
    }

    SpduMessage(AuthBase p, long id) {
        payload = p;
        requestId = id;
    }

    SpduMessage(UnmarshalStream in, RpcHeader header) throws IOException {
        long domainOffset;
        int domainLength, userLength, workstationLength;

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

        int lmResponseLength, ntResponseLength;
        lmResponseLength = in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedInt(decodeSpduString(""), decodeSpduString(""));
        ntResponseLength = in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedInt(decodeSpduString(""), decodeSpduString(""));

        domainLength = in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        domainOffset = in.readUnsignedInt(decodeSpduString(""), decodeSpduString(""));

        userLength = in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedInt(decodeSpduString(""), decodeSpduString(""));

        workstationLength = in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedShort(decodeSpduString(""), decodeSpduString(""));
        in.readUnsignedInt(decodeSpduString(""), decodeSpduString(""));

        // a domain offset of 0x34 (52) means the extended fields below are absent
        boolean extendedFieldsAbsent = (domainOffset == 52L);
        boolean isUnicode = true;
        long comFlags = 0;
        int trailerLength = 0;

        if (!extendedFieldsAbsent) {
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

        domain = isUnicode ? in.readUnicodeString(domainLength, decodeSpduString("")) : in.readAnsiString(decodeSpduString(""), domainLength / 2);
        user = isUnicode ? in.readUnicodeString(userLength, decodeSpduString("")) : in.readAnsiString(decodeSpduString(""), userLength / 2);
        workstation = isUnicode ? in.readUnicodeString(workstationLength, decodeSpduString("")) : in.readAnsiString(decodeSpduString(""), workstationLength / 2);

        lmResponse = new byte[lmResponseLength];
        in.readFully(lmResponse, decodeSpduString(""));

        ntResponse = new byte[ntResponseLength];
        in.readFully(ntResponse, decodeSpduString(""));

        if (!extendedFieldsAbsent) {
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
        int startPos = s.position();
        payload.writeTo(s);
        length = s.position() - startPos;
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
