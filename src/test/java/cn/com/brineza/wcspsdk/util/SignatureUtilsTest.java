/*
 * Verifies BouncyCastle SM2 signatures through SignatureUtils, on whole messages and on digests
 * from sm2PreprocessSM3, with the default and an explicit user ID. Changing the message, key or
 * user ID makes verification return false, as do out-of-range r or s values. Wrongly sized
 * signatures, wrongly sized keys and an empty user ID throw IllegalArgumentException instead.
 */
package cn.com.brineza.wcspsdk.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.junit.jupiter.api.Test;

class SignatureUtilsTest {

    private static final byte[] DATA = ConversionUtils.Data.fromUTF8String("message digest");

    @Test
    void sm2VerifiesBouncyCastleSignature() throws Exception {
        KeyPair keyPair = CertFixtures.sm2KeyPair();
        byte[] publicKeyData = CertFixtures.rawPublicKey(keyPair);
        // The fixture signature verifies both without a user ID and with "1234567812345678" given,
        // so that string is the default one.
        byte[] signatureData = CertFixtures.sm2Sign(keyPair, DATA);
        assertTrue(SignatureUtils.sm2Verify(publicKeyData, DATA, signatureData));
        assertTrue(SignatureUtils.sm2Verify(publicKeyData, "1234567812345678", new ByteArrayInputStream(DATA), signatureData));
        // Z值预处理后的摘要与BouncyCastle签名时计算的一致
        assertTrue(SignatureUtils.sm2VerifyDigest(publicKeyData,
                SignatureUtils.sm2PreprocessSM3(publicKeyData, DATA), signatureData));

        byte[] other = DATA.clone();
        // Flipping the lowest bit of the first byte is enough to fail.
        other[0] ^= 1;
        assertFalse(SignatureUtils.sm2Verify(publicKeyData, other, signatureData));
        assertFalse(SignatureUtils.sm2Verify(CertFixtures.rawPublicKey(CertFixtures.sm2KeyPair()), DATA, signatureData));
        assertFalse(SignatureUtils.sm2Verify(publicKeyData, "ALICE123@YAHOO.COM", DATA, signatureData));
    }

    @Test
    void sm2PreprocessUsesUserId() throws Exception {
        KeyPair keyPair = CertFixtures.sm2KeyPair();
        byte[] publicKeyData = CertFixtures.rawPublicKey(keyPair);
        String userId = "ALICE123@YAHOO.COM";
        // PlainDSAEncoding makes the signer emit raw 64-byte r||s instead of DER; ParametersWithID
        // sets the user ID that goes into Z.
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(true, new ParametersWithID(new ParametersWithRandom(
                ECUtil.generatePrivateKeyParameter(keyPair.getPrivate()), new SecureRandom()),
                ConversionUtils.Data.fromUTF8String(userId)));
        signer.update(DATA, 0, DATA.length);
        byte[] signatureData = signer.generateSignature();
        assertTrue(SignatureUtils.sm2Verify(publicKeyData, userId, DATA, signatureData));
        assertTrue(SignatureUtils.sm2VerifyDigest(publicKeyData,
                SignatureUtils.sm2PreprocessSM3(publicKeyData, userId, new ByteArrayInputStream(DATA)), signatureData));
        // Without the user ID the default one is hashed into Z, so verification fails.
        assertFalse(SignatureUtils.sm2Verify(publicKeyData, DATA, signatureData));
    }

    @Test
    void sm2VerifyRejectsOutOfRangeAndIllegalArguments() throws Exception {
        byte[] publicKeyData = CertFixtures.rawPublicKey(CertFixtures.sm2KeyPair());
        byte[] zeros = new byte[64];
        byte[] ones = new byte[64];
        Arrays.fill(ones, (byte) 0xFF);
        // All-zero r and s lie outside 1..n-1 and all-0xFF ones exceed n, so both give false
        // rather than an exception.
        assertFalse(SignatureUtils.sm2Verify(publicKeyData, DATA, zeros));
        assertFalse(SignatureUtils.sm2Verify(publicKeyData, DATA, ones));
        // A 63-byte signature, a 64-byte key and an empty user ID are malformed arguments and
        // throw.
        assertThrows(IllegalArgumentException.class, () -> SignatureUtils.sm2Verify(publicKeyData, DATA, new byte[63]));
        assertThrows(IllegalArgumentException.class, () -> SignatureUtils.sm2Verify(Arrays.copyOf(publicKeyData, 64), DATA, zeros));
        assertThrows(IllegalArgumentException.class, () -> SignatureUtils.sm2PreprocessSM3(publicKeyData, "", DATA));
    }
}
