/*
 * Verifies SM2 signatures on the sm2p256v1 curve with SM3, and computes the SM3 digest that such a
 * signature covers. Public overloads check the key bytes, decode them to a normalized curve point,
 * and hand the curve parameters and point to private helpers. Overloads without a user ID pass a
 * fixed one. The digest is SM3 over Z followed by the message, where Z hashes the user ID, the
 * curve constants and the key coordinates. Verification recomputes that digest and tests r and s
 * against it. Nothing is cached, so each call builds its own parameters and digests.
 */
package cn.com.brineza.wcspsdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECConstants;
import org.bouncycastle.math.ec.ECPoint;

public final class SignatureUtils {
    /**
     * Overloads without userId pass the fixed ID 1234567812345678. Array overloads without an
     * offset cover the whole array, so a null array throws NullPointerException on data.length
     * before any argument check runs.
     */
    public static byte[] sm2PreprocessSM3(byte[] publicKeyData, byte[] data) {
        return sm2PreprocessSM3(publicKeyData, "1234567812345678", data, 0, data.length);
    }

    public static byte[] sm2PreprocessSM3(byte[] publicKeyData, byte[] data, int offset, int length) {
        return sm2PreprocessSM3(publicKeyData, "1234567812345678", data, offset, length);
    }

    public static byte[] sm2PreprocessSM3(byte[] publicKeyData, InputStream data) throws IOException {
        return sm2PreprocessSM3(publicKeyData, "1234567812345678", data);
    }

    public static byte[] sm2PreprocessSM3(byte[] publicKeyData, String userId, byte[] data) {
        return sm2PreprocessSM3(publicKeyData, userId, data, 0, data.length);
    }

    public static byte[] sm2PreprocessSM3(byte[] publicKeyData, String userId, byte[] data, int offset, int length) {
        if (!ConversionUtils.SM2PublicKeyData.check(publicKeyData)) {
            throw new IllegalArgumentException("Argument \"publicKeyData\" is illegal");
        }
        final ECDomainParameters params = new ECDomainParameters(GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1));
        // normalize puts the point into affine form, which calculateZ needs because it reads the
        // point's affine x and y.
        final ECPoint q = params.getCurve().decodePoint(publicKeyData).normalize();
        return sm2PreprocessSM3(params, q, userId, data, offset, length);
    }

    public static byte[] sm2PreprocessSM3(byte[] publicKeyData, String userId, InputStream data) throws IOException {
        if (!ConversionUtils.SM2PublicKeyData.check(publicKeyData)) {
            throw new IllegalArgumentException("Argument \"publicKeyData\" is illegal");
        }
        final ECDomainParameters params = new ECDomainParameters(GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1));
        final ECPoint q = params.getCurve().decodePoint(publicKeyData).normalize();
        return sm2PreprocessSM3(params, q, userId, data);
    }

    /**
     * Takes a digest that has already been computed, for example by sm2PreprocessSM3, and does no
     * hashing. The digest must not be empty, and it is read as an unsigned big-endian integer e.
     */
    public static boolean sm2VerifyDigest(byte[] publicKeyData, byte[] digestData, byte[] signatureData) {
        if (!ConversionUtils.SM2PublicKeyData.check(publicKeyData)) {
            throw new IllegalArgumentException("Argument \"publicKeyData\" is illegal");
        }
        if (null == digestData || digestData.length < 1) {
            throw new IllegalArgumentException("Argument \"digestData\" is null");
        }
        final ECDomainParameters params = new ECDomainParameters(GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1));
        final ECPoint q = params.getCurve().decodePoint(publicKeyData).normalize();
        return sm2VerifyDigest(params, q, digestData, signatureData);
    }

    public static boolean sm2Verify(byte[] publicKeyData, byte[] data, byte[] signatureData) {
        return sm2Verify(publicKeyData, "1234567812345678", data, 0, data.length, signatureData);
    }

    public static boolean sm2Verify(byte[] publicKeyData, byte[] data, int offset, int length, byte[] signatureData) {
        return sm2Verify(publicKeyData, "1234567812345678", data, offset, length, signatureData);
    }

    /**
     * Package-private, unlike the other stream overload, which is public.
     */
    static boolean sm2Verify(byte[] publicKeyData, InputStream data, byte[] signatureData) throws IOException {
        return sm2Verify(publicKeyData, "1234567812345678", data, signatureData);
    }

    public static boolean sm2Verify(byte[] publicKeyData, String userId, byte[] data, byte[] signatureData) {
        return sm2Verify(publicKeyData, userId, data, 0, data.length, signatureData);
    }

    public static boolean sm2Verify(byte[] publicKeyData, String userId, byte[] data, int offset, int length, byte[] signatureData) {
        if (!ConversionUtils.SM2PublicKeyData.check(publicKeyData)) {
            throw new IllegalArgumentException("Argument \"publicKeyData\" is illegal");
        }
        final ECDomainParameters params = new ECDomainParameters(GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1));
        final ECPoint q = params.getCurve().decodePoint(publicKeyData).normalize();
        // The digest uses the same point q that is verified against, so Z is tied to the key being
        // checked.
        final byte[] digestData = sm2PreprocessSM3(params, q, userId, data, offset, length);
        return sm2VerifyDigest(params, q, digestData, signatureData);
    }

    public static boolean sm2Verify(byte[] publicKeyData, String userId, InputStream data, byte[] signatureData) throws IOException {
        if (!ConversionUtils.SM2PublicKeyData.check(publicKeyData)) {
            throw new IllegalArgumentException("Argument \"publicKeyData\" is illegal");
        }
        final ECDomainParameters params = new ECDomainParameters(GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1));
        final ECPoint q = params.getCurve().decodePoint(publicKeyData).normalize();
        final byte[] digestData = sm2PreprocessSM3(params, q, userId, data);
        return sm2VerifyDigest(params, q, digestData, signatureData);
    }

    private static byte[] sm2PreprocessSM3(ECDomainParameters params, ECPoint q, String userId, byte[] data, int offset, int length) {
        // An empty array is rejected here, while the stream path accepts an empty stream.
        if (null == data || data.length < 1) {
            throw new IllegalArgumentException("Argument \"data\" is null");
        }
        // A negative offset counts back from the end. With 10 bytes, offset -3 becomes 7, and
        // length must then be 1 to 3. An offset that is still negative after the adjustment, such
        // as -11, is rejected.
        if (offset < 0) offset += data.length;
        if (offset < 0 || data.length <= offset || length < 1 || offset + length > data.length) {
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        }
        final SM3Digest digest = new SM3Digest();
        {
            // Z is hashed before the message. Reversing the order gives a different digest, and
            // verification would then fail.
            final byte[] z = calculateZ(params, q, userId);
            digest.update(z, 0, z.length);
        }
        digest.update(data, offset, length);
        final byte[] digestData = new byte[digest.getDigestSize()];
        digest.doFinal(digestData, 0);
        return digestData;
    }

    private static byte[] sm2PreprocessSM3(ECDomainParameters params, ECPoint q, String userId, InputStream data) throws IOException {
        final SM3Digest digest = new SM3Digest();
        {
            final byte[] z = calculateZ(params, q, userId);
            digest.update(z, 0, z.length);
        }
        byte[] buf = new byte[8192];
        // Reads until read returns -1, so a read of zero bytes adds nothing. An empty stream
        // hashes Z alone. The stream is not closed here.
        for (int readLength; (readLength = data.read(buf)) >= 0; ) {
            digest.update(buf, 0, readLength);
        }
        byte[] digestData = new byte[digest.getDigestSize()];
        digest.doFinal(digestData, 0);
        return digestData;
    }

    private static byte[] calculateZ(ECDomainParameters params, ECPoint q, String userId) {
        // Every public path reaches this check; the fixed-ID overloads always supply a non-empty
        // value.
        if (null == userId || userId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"userId\" is null");
        }
        final SM3Digest digest = new SM3Digest();
        byte[] buf;
        {
            // The ID's length in bits goes first, as two bytes, high byte then low. A 16-byte ID
            // gives 128 bits, written as 0x00 then 0x80.
            buf = ConversionUtils.Data.fromUTF8String(userId);
            digest.update((byte) ((buf.length * 8 >> 8) & 0xFF));
            digest.update((byte) ((buf.length * 8) & 0xFF));
            digest.update(buf, 0, buf.length);
        }
        // Next come curve coefficients a and b, the generator's x and y, and the key's x and y, in
        // that order, each in its field-element encoding.
        buf = params.getCurve().getA().getEncoded();
        digest.update(buf, 0, buf.length);
        buf = params.getCurve().getB().getEncoded();
        digest.update(buf, 0, buf.length);
        buf = params.getG().getAffineXCoord().getEncoded();
        digest.update(buf, 0, buf.length);
        buf = params.getG().getAffineYCoord().getEncoded();
        digest.update(buf, 0, buf.length);
        buf = q.getAffineXCoord().getEncoded();
        digest.update(buf, 0, buf.length);
        buf = q.getAffineYCoord().getEncoded();
        digest.update(buf, 0, buf.length);
        final byte[] digestData = new byte[digest.getDigestSize()];
        digest.doFinal(digestData, 0);
        return digestData;
    }

    private static boolean sm2VerifyDigest(ECDomainParameters params, ECPoint q, byte[] digestData, byte[] signatureData) {
        // Null or empty input gets its own message before the format check through
        // ConversionUtils.
        if (null == signatureData || signatureData.length < 1) {
            throw new IllegalArgumentException("Argument \"signatureData\" is null");
        }
        if (!ConversionUtils.SM2SignatureData.check(signatureData)) {
            throw new IllegalArgumentException("Argument \"signature\" is illegal");
        }
        // r is taken from bytes 0 to 31 and s from bytes 32 to 63, each as an unsigned big-endian
        // integer.
        final BigInteger r = new BigInteger(1, Arrays.copyOfRange(signatureData, 0, 32));
        final BigInteger s = new BigInteger(1, Arrays.copyOfRange(signatureData, 32, 64));
        final BigInteger n = params.getN();
        // r and s must each lie in [1, n-1]. Values outside that range return false instead of
        // throwing.
        if (r.compareTo(ECConstants.ONE) < 0 || r.compareTo(n) >= 0) return false;
        if (s.compareTo(ECConstants.ONE) < 0 || s.compareTo(n) >= 0) return false;
        final BigInteger e = new BigInteger(1, digestData);
        // t = (r + s) mod n must be nonzero. If r + s equals n, then t is 0 and the signature is
        // rejected.
        final BigInteger t = r.add(s).mod(n);
        if (t.equals(ECConstants.ZERO)) return false;
        // Computes s*G + t*Q in one combined multiplication. A result at infinity has no x
        // coordinate, so the check below is needed before the coordinate is read.
        final ECPoint x1y1 = ECAlgorithms.sumOfTwoMultiplies(params.getG(), s, q, t).normalize();
        if (x1y1.isInfinity()) return false;
        // The signature is valid only when (e + x1) mod n equals r exactly.
        final BigInteger expectedR = e.add(x1y1.getAffineXCoord().toBigInteger()).mod(n);
        return expectedR.equals(r);
    }

    private SignatureUtils() {
    }
}
