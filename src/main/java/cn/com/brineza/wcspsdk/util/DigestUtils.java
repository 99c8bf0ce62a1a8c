/*
 * Computes SM3 digests with Bouncy Castle's SM3Digest, over a checked slice of a byte array or
 * over a stream read in 8 KiB chunks; each call uses a fresh digest object, so calls share no
 * state.
 */
package cn.com.brineza.wcspsdk.util;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.crypto.digests.SM3Digest;

public final class DigestUtils {

    public static byte[] sm3(byte[] data) {
        return sm3(data, 0, data.length);
    }

    public static byte[] sm3(byte[] data, int offset, int length) {
        if (null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"data\" is null");
        // A negative offset counts back from the end: offset -4 on a 10-byte array becomes 6, so
        // length may then be at most 4.
        if (offset < 0)
            offset += data.length;
        if (offset < 0 || length < 1 || offset + length > data.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        SM3Digest digestSM3 = new SM3Digest();
        digestSM3.update(data, offset, length);
        byte[] digestData = new byte[digestSM3.getDigestSize()];
        digestSM3.doFinal(digestData, 0);
        return digestData;
    }

    public static byte[] sm3(InputStream inStream) throws IOException {
        byte[] buf = new byte[8 * 1024];
        SM3Digest digestSM3 = new SM3Digest();
        int readLength = -1;
        // Reads until read returns -1 and leaves the stream open; an empty stream yields the
        // digest of no input.
        while ((readLength = inStream.read(buf)) >= 0)
            digestSM3.update(buf, 0, readLength);
        byte[] digestData = new byte[digestSM3.getDigestSize()];
        digestSM3.doFinal(digestData, 0);
        return digestData;
    }

    private DigestUtils() {
    }
}
