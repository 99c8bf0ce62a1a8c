/*
 * Verifies SM2 signatures on the sm2p256v1 curve, using SM3 as the hash. The public overloads
 * decode the key point and compute e = SM3(Z || message), where Z hashes the user ID, the curve
 * constants and the key coordinates. They then check a 64-byte r||s signature against e. The
 * preprocess overloads return e alone, and sm2VerifyDigest takes a ready e. Overloads without a
 * user ID use the default "1234567812345678", and domain parameters are rebuilt on every call.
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

    // 国密SM2
    public static byte[] sm2PreprocessSM3(byte[] publicKeyData, byte[] data) {
        // The result is the e value that verification consumes, not a plain SM3 of data.
        return sm2PreprocessSM3(publicKeyData, "1234567812345678", data);
    }

    public static byte[] sm2PreprocessSM3(byte[] publicKeyData, byte[] data, int offset, int length) {
        return sm2PreprocessSM3(publicKeyData, "1234567812345678", data, offset, length);
    }

    public static byte[] sm2PreprocessSM3(byte[] publicKeyData, InputStream inStream) throws IOException {
        return sm2PreprocessSM3(publicKeyData, "1234567812345678", inStream);
    }

    public static byte[] sm2PreprocessSM3(byte[] publicKeyData, String userId, byte[] data) {
        return sm2PreprocessSM3(publicKeyData, userId, data, 0, data.length);
    }

    public static byte[] sm2PreprocessSM3(byte[] publicKeyData, String userId, byte[] data, int offset, int length) {
        if (!ConversionUtils.SM2PublicKeyData.check(publicKeyData))
            throw new IllegalArgumentException("Argument \"publicKeyData\" is illegal");
        ECDomainParameters parameters = new ECDomainParameters(GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1));
        // decodePoint reads the key as an encoded curve point; normalize makes its affine
        // coordinates available for Z.
        ECPoint q = parameters.getCurve().decodePoint(publicKeyData).normalize();
        return sm2PreprocessSM3(parameters, q, userId, data, offset, length);
    }

    public static byte[] sm2PreprocessSM3(byte[] publicKeyData, String userId, InputStream inStream) throws IOException {
        if (!ConversionUtils.SM2PublicKeyData.check(publicKeyData))
            throw new IllegalArgumentException("Argument \"publicKeyData\" is illegal");
        ECDomainParameters parameters = new ECDomainParameters(GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1));
        ECPoint q = parameters.getCurve().decodePoint(publicKeyData).normalize();
        return sm2PreprocessSM3(parameters, q, userId, inStream);
    }

    /**
     * Takes a precomputed e, for example from sm2PreprocessSM3, and skips hashing. The digest is
     * only checked to be non-empty; its length is not checked.
     */
    public static boolean sm2VerifyDigest(byte[] publicKeyData, byte[] digestData, byte[] signatureData) {
        if (!ConversionUtils.SM2PublicKeyData.check(publicKeyData))
            throw new IllegalArgumentException("Argument \"publicKeyData\" is illegal");
        if (null == digestData || digestData.length < 1)
            throw new IllegalArgumentException("Argument \"digestData\" is null");
        ECDomainParameters parameters = new ECDomainParameters(GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1));
        ECPoint q = parameters.getCurve().decodePoint(publicKeyData).normalize();
        return sm2VerifyDigest(parameters, q, digestData, signatureData);
    }

    public static boolean sm2Verify(byte[] publicKeyData, byte[] data, byte[] signatureData) {
        return sm2Verify(publicKeyData, "1234567812345678", data, 0, data.length, signatureData);
    }

    public static boolean sm2Verify(byte[] publicKeyData, byte[] data, int offset, int length, byte[] signatureData) {
        return sm2Verify(publicKeyData, "1234567812345678", data, offset, length, signatureData);
    }

    /**
     * Package-private, unlike the other overloads that use the default ID.
     */
    static boolean sm2Verify(byte[] publicKeyData, InputStream inStream, byte[] signatureData) throws IOException {
        return sm2Verify(publicKeyData, "1234567812345678", inStream, signatureData);
    }

    public static boolean sm2Verify(byte[] publicKeyData, String userId, byte[] data, byte[] signatureData) {
        return sm2Verify(publicKeyData, userId, data, 0, data.length, signatureData);
    }

    public static boolean sm2Verify(byte[] publicKeyData, String userId, byte[] data, int offset, int length, byte[] signatureData) {
        if (!ConversionUtils.SM2PublicKeyData.check(publicKeyData))
            throw new IllegalArgumentException("Argument \"publicKeyData\" is illegal");
        ECDomainParameters parameters = new ECDomainParameters(GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1));
        ECPoint q = parameters.getCurve().decodePoint(publicKeyData).normalize();
        // The same decoded q feeds both Z and the point check, so the digest is bound to the key
        // that verifies it.
        byte[] digestData = sm2PreprocessSM3(parameters, q, userId, data, offset, length);
        return sm2VerifyDigest(parameters, q, digestData, signatureData);
    }

    public static boolean sm2Verify(byte[] publicKeyData, String userId, InputStream inStream, byte[] signatureData) throws IOException {
        if (!ConversionUtils.SM2PublicKeyData.check(publicKeyData))
            throw new IllegalArgumentException("Argument \"publicKeyData\" is illegal");
        ECDomainParameters parameters = new ECDomainParameters(GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1));
        ECPoint q = parameters.getCurve().decodePoint(publicKeyData).normalize();
        byte[] digestData = sm2PreprocessSM3(parameters, q, userId, inStream);
        return sm2VerifyDigest(parameters, q, digestData, signatureData);
    }

    private static byte[] sm2PreprocessSM3(ECDomainParameters parameters, ECPoint q, String userId, byte[] data, int offset, int length) {
        if (null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"data\" is null");
        // Same offset rule as DigestUtils.sm3: offset -5 on 20 bytes starts at 15.
        if (offset < 0)
            offset += data.length;
        if (offset < 0 || length < 1 || offset + length > data.length)
            throw new IllegalArgumentException("Argument \"offset\" or \"length\" is illegal");
        SM3Digest digestSM3 = new SM3Digest();
        byte[] z = calculateZ(parameters, q, userId);
        // Z must be hashed before the message; reversing the order changes e, and every valid
        // signature would then fail.
        digestSM3.update(z, 0, z.length);
        digestSM3.update(data, offset, length);
        byte[] digestData = new byte[digestSM3.getDigestSize()];
        digestSM3.doFinal(digestData, 0);
        return digestData;
    }

    private static byte[] sm2PreprocessSM3(ECDomainParameters parameters, ECPoint q, String userId, InputStream inStream) throws IOException {
        // No length check on this path: an empty stream gives e = SM3(Z) alone.
        SM3Digest digestSM3 = new SM3Digest();
        byte[] z = calculateZ(parameters, q, userId);
        digestSM3.update(z, 0, z.length);
        byte[] buf = new byte[8 * 1024];
        int readLength = -1;
        while ((readLength = inStream.read(buf)) >= 0)
            digestSM3.update(buf, 0, readLength);
        byte[] digestData = new byte[digestSM3.getDigestSize()];
        digestSM3.doFinal(digestData, 0);
        return digestData;
    }

    // Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA)
    private static byte[] calculateZ(ECDomainParameters parameters, ECPoint q, String userId) {
        // An empty ID is rejected, so Z always includes at least one ID byte.
        if (null == userId || userId.isEmpty())
            throw new IllegalArgumentException("Argument \"userId\" is null");
        SM3Digest digestSM3 = new SM3Digest();
        byte[] data = ConversionUtils.Data.fromUTF8String(userId);
        // ENTL is the ID length in bits, written as two big-endian bytes. The 16-byte default ID
        // gives 128, written as 0x00 then 0x80. Only 16 bits fit, so the UTF-8 ID must stay under
        // 8192 bytes for ENTL to be exact.
        digestSM3.update((byte) (data.length * 8 >> 8 & 0x00FF));
        digestSM3.update((byte) (data.length * 8 & 0x00FF));
        digestSM3.update(data, 0, data.length);
        // For this curve, field elements encode to fixed-width 32-byte big-endian values, so each
        // of the six values adds exactly 32 bytes.
        data = parameters.getCurve().getA().getEncoded();
        digestSM3.update(data, 0, data.length);
        data = parameters.getCurve().getB().getEncoded();
        digestSM3.update(data, 0, data.length);
        data = parameters.getG().getAffineXCoord().getEncoded();
        digestSM3.update(data, 0, data.length);
        data = parameters.getG().getAffineYCoord().getEncoded();
        digestSM3.update(data, 0, data.length);
        // Reading affine coordinates needs a normalized q; every caller normalizes right after
        // decodePoint.
        data = q.getAffineXCoord().getEncoded();
        digestSM3.update(data, 0, data.length);
        data = q.getAffineYCoord().getEncoded();
        digestSM3.update(data, 0, data.length);
        byte[] z = new byte[digestSM3.getDigestSize()];
        digestSM3.doFinal(z, 0);
        return z;
    }

    private static boolean sm2VerifyDigest(ECDomainParameters parameters, ECPoint q, byte[] digestData, byte[] signatureData) {
        if (null == signatureData || signatureData.length < 1)
            throw new IllegalArgumentException("Argument \"signatureData\" is null");
        if (!ConversionUtils.SM2SignatureData.check(signatureData))
            throw new IllegalArgumentException("Argument \"signature\" is illegal");
        // After the format check, bytes 0 to 31 are r and bytes 32 to 63 are s, each read as an
        // unsigned big-endian integer.
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(signatureData, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signatureData, 32, 64));
        BigInteger n = parameters.getN();
        // An r or s outside [1, n-1] returns false rather than throwing.
        if (r.compareTo(ECConstants.ONE) < 0 || r.compareTo(n) >= 0)
            return false;
        if (s.compareTo(ECConstants.ONE) < 0 || s.compareTo(n) >= 0)
            return false;
        BigInteger e = new BigInteger(1, digestData);
        // t = (r + s) mod n; a zero t is rejected before the point computation.
        BigInteger t = r.add(s).mod(n);
        if (t.equals(ECConstants.ZERO))
            return false;
        // Computes (x1, y1) = s·G + t·Q in one combined multiplication; normalize yields the
        // affine x used below.
        ECPoint x1y1 = ECAlgorithms.sumOfTwoMultiplies(parameters.getG(), s, q, t).normalize();
        if (x1y1.isInfinity())
            return false;
        BigInteger ee = e.add(x1y1.getAffineXCoord().toBigInteger()).mod(n);
        // The signature is valid when (e + x1) mod n equals r. For example, with n = 7, e = 5 and
        // x1 = 4, the result is 9 mod 7 = 2, which must match r = 2.
        return ee.equals(r);
    }

    private SignatureUtils() {
    }
}
