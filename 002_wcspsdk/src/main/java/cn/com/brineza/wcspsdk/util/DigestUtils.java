package cn.com.brineza.wcspsdk.util;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * <p> Provide functions for hash. </p>
 */
public final class DigestUtils {
    private DigestUtils() {
    }

    /**
     * Calculate sm3 digest of data.
     *
     * @param data Data.
     * @return Sm3 digest.
     */
    public static byte[] sm3(final byte[] data) {
        // An empty array throws IllegalArgumentException, because the ranged overload requires at
        // least 1 byte.
        return sm3(data, 0, data.length);
    }

    /**
     * Calculate sm3 digest of data.
     *
     * @param data   Data.
     * @param offset The start position that is relevant to the start of data.
     * @param length Data length.
     * @return Sm3 digest.
     */
    public static byte[] sm3(final byte[] data, int offset, final int length) {
        if (null == data || data.length < 1) {
            throw new IllegalArgumentException("Argument \"data\" is null");
        }
        // A negative offset counts from the end. With 10 bytes, offset -4 becomes 6, so length 4
        // hashes bytes 6 to 9.
        if (offset < 0) {
            offset += data.length;
        }
        // The range must be non-empty and lie fully inside data; a zero length is refused.
        if (offset < 0 || data.length <= offset || length < 1 || offset + length > data.length) {
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        }

        final SM3Digest digest;
        final byte[] digestData;

        digest = new SM3Digest();
        digest.update(data, offset, length);
        digestData = new byte[digest.getDigestSize()];
        digest.doFinal(digestData, 0);

        return digestData;
    }

    /**
     * Calculate sm3 digest data of data.
     *
     * @param inputStream Data stream.
     * @return Sm3 digest data.
     * @throws IOException Read data from inputStream failed.
     */
    public static byte[] sm3(final InputStream inputStream) throws IOException {
        final byte[] buf;
        int readLength;
        final SM3Digest digest;
        final byte[] digestData;

        buf = new byte[8192];
        digest = new SM3Digest();
        // Reads until end of stream without closing it. An empty stream gives the digest of empty
        // input, unlike the byte[] overloads, which throw.
        while ((readLength = inputStream.read(buf)) >= 0) {
            digest.update(buf, 0, readLength);
        }
        digestData = new byte[digest.getDigestSize()];
        digest.doFinal(digestData, 0);

        return digestData;
    }
}
