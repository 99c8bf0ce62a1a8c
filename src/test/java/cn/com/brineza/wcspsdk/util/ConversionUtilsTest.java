/*
 * Round-trips byte data, SM2 public keys, SM2 ciphertexts, SM2 signatures, RSA public keys,
 * certificates and certificate requests through the ConversionUtils encoders and decoders. Each
 * test builds a raw value, usually from a fresh CertFixtures key pair, converts it to a GMT0009,
 * GMT0016 or GMT0018 form and back, and checks fields at fixed byte offsets. It then feeds
 * truncated or altered copies to the check and conversion methods to show they are rejected. Raw
 * SM2 public keys are 65 bytes, a leading byte then X at 1..33 and Y at 33..65, which the offsets
 * below rely on.
 */
package cn.com.brineza.wcspsdk.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Arrays;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.junit.jupiter.api.Test;

class ConversionUtilsTest {

    @Test
    void dataEncodings() {
        byte[] data = ConversionUtils.Data.fromUTF8String("密钥abc");
        // Each of the two CJK characters takes three UTF-8 bytes, so nine bytes give 18 hex
        // digits; toHexString writes lowercase, while fromHexString below accepts uppercase.
        assertEquals("e5af86e992a5616263", ConversionUtils.Data.toHexString(data));
        assertEquals("5a+G6ZKlYWJj", ConversionUtils.Data.toBase64String(data));
        assertArrayEquals(data, ConversionUtils.Data.fromHexString("E5AF86E992A5616263"));
        assertArrayEquals(data, ConversionUtils.Data.fromBase64String("5a+G6ZKlYWJj"));
        assertEquals("密钥abc", ConversionUtils.Data.toUTF8String(data));
    }

    @Test
    void sm2PublicKeyForms() throws Exception {
        KeyPair keyPair = CertFixtures.sm2KeyPair();
        byte[] publicKeyData = CertFixtures.rawPublicKey(keyPair);
        // GMT0009即SubjectPublicKeyInfo中的BIT STRING
        byte[] gmt0009 = ConversionUtils.SM2PublicKeyData.toGMT0009(publicKeyData);
        // The expected value is the whole DER BIT STRING, tag and length included, not just its
        // contents.
        assertArrayEquals(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()).getPublicKeyData().getEncoded(), gmt0009);
        assertArrayEquals(publicKeyData, ConversionUtils.SM2PublicKeyData.fromGMT0009(gmt0009));
        // GMT0016/0018: 4字节位长256,32字节保留,X,32字节保留,Y
        byte[] gmt0016 = ConversionUtils.SM2PublicKeyData.toGMT0016(publicKeyData);
        // 132 = 4 + (32 + 32) + (32 + 32); the length 256 is big-endian 0x00000100, X starts at 4
        // + 32 = 36 and Y at 68 + 32 = 100.
        assertEquals(132, gmt0016.length);
        assertArrayEquals(new byte[]{0, 0, 1, 0}, Arrays.copyOf(gmt0016, 4));
        assertArrayEquals(Arrays.copyOfRange(publicKeyData, 1, 33), Arrays.copyOfRange(gmt0016, 36, 68));
        assertArrayEquals(Arrays.copyOfRange(publicKeyData, 33, 65), Arrays.copyOfRange(gmt0016, 100, 132));
        // For SM2 public keys the GMT0018 form is byte-for-byte the GMT0016 form.
        assertArrayEquals(gmt0016, ConversionUtils.SM2PublicKeyData.toGMT0018(publicKeyData));
        assertArrayEquals(publicKeyData, ConversionUtils.SM2PublicKeyData.fromGMT0016(gmt0016));
        // The array is changed in place from here on; the length bytes become {0,1,0,0}, which
        // reads as 256 only little-endian, and fromGMT0018 must still accept it.
        gmt0016[0] = 0;
        gmt0016[1] = 1;
        gmt0016[2] = 0;
        assertArrayEquals(publicKeyData, ConversionUtils.SM2PublicKeyData.fromGMT0018(gmt0016));
        // With a nonzero byte in the pad before X on top of the altered length, checkGMT0016
        // returns false rather than throwing.
        gmt0016[4] = 1;
        assertFalse(ConversionUtils.SM2PublicKeyData.checkGMT0016(gmt0016));
        // Cutting one byte leaves 64 bytes instead of the 65-byte raw form, so the conversion
        // throws.
        assertThrows(IllegalArgumentException.class, () -> ConversionUtils.SM2PublicKeyData.toGMT0016(Arrays.copyOf(publicKeyData, 64)));
    }

    @Test
    void sm2CipherForms() throws Exception {
        KeyPair keyPair = CertFixtures.sm2KeyPair();
        byte[] cipherData = CertFixtures.sm2Encrypt(CertFixtures.rawPublicKey(keyPair), new byte[]{1, 2, 3});
        assertArrayEquals(cipherData, ConversionUtils.SM2CipherData.fromGMT0009(ConversionUtils.SM2CipherData.toGMT0009(cipherData)));
        byte[] gmt0016 = ConversionUtils.SM2CipherData.toGMT0016(cipherData);
        // 167 = two 64-byte coordinate fields, a 32-byte hash, a 4-byte length and the 3 encrypted
        // bytes.
        assertEquals(32 * 5 + 4 + 3, gmt0016.length);
        // The length field spans 160..163 (64 + 64 + 32 = 160) and is big-endian, so its low byte
        // at 163 holds 3.
        assertEquals(3, gmt0016[163]);
        assertArrayEquals(gmt0016, ConversionUtils.SM2CipherData.toGMT0018(cipherData));
        assertArrayEquals(new byte[]{1, 2, 3}, CertFixtures.sm2Decrypt(keyPair, ConversionUtils.SM2CipherData.fromGMT0018(gmt0016)));
        // 坐标最高位为1或首字节为0时,GMT0009中的整数长度与原始坐标长度不同
        byte[] crafted = new byte[97 + 5];
        // Crafted value: X is 32 bytes of 0xFF, Y is 7, hash and 5 message bytes are zero; X needs
        // a 33-byte DER INTEGER with a leading zero and Y a 1-byte one, so fromGMT0009 must re-pad
        // both to 32.
        crafted[0] = 4;
        Arrays.fill(crafted, 1, 33, (byte) 0xFF);
        crafted[64] = 7;
        assertArrayEquals(crafted, ConversionUtils.SM2CipherData.fromGMT0009(ConversionUtils.SM2CipherData.toGMT0009(crafted)));
        // 97 bytes leave no message byte, so check rejects it.
        assertFalse(ConversionUtils.SM2CipherData.check(Arrays.copyOf(cipherData, 97)));
        assertFalse(ConversionUtils.SM2CipherData.checkGMT0009(Arrays.copyOf(ConversionUtils.SM2CipherData.toGMT0009(cipherData), 100)));
    }

    @Test
    void sm2SignatureForms() throws Exception {
        KeyPair keyPair = CertFixtures.sm2KeyPair();
        byte[] data = {1, 2, 3};
        // GMT0009即BouncyCastle默认的DER签名编码
        SM2Signer signer = new SM2Signer();
        signer.init(true, ECUtil.generatePrivateKeyParameter(keyPair.getPrivate()));
        signer.update(data, 0, data.length);
        byte[] gmt0009 = signer.generateSignature();
        byte[] signatureData = ConversionUtils.SM2SignatureData.fromGMT0009(gmt0009);
        assertTrue(SignatureUtils.sm2Verify(CertFixtures.rawPublicKey(keyPair), data, signatureData));
        assertArrayEquals(gmt0009, ConversionUtils.SM2SignatureData.toGMT0009(signatureData));
        byte[] gmt0016 = ConversionUtils.SM2SignatureData.toGMT0018(signatureData);
        assertArrayEquals(Arrays.copyOf(signatureData, 32), Arrays.copyOfRange(gmt0016, 32, 64));
        assertArrayEquals(Arrays.copyOfRange(signatureData, 32, 64), Arrays.copyOfRange(gmt0016, 96, 128));
        assertArrayEquals(signatureData, ConversionUtils.SM2SignatureData.fromGMT0016(gmt0016));
        // R为小整数时须左补零;R >= n非法
        byte[] small = new byte[64];
        // r = 5 and s = 9 become one-byte DER integers that fromGMT0009 must left-pad back to 32
        // bytes each.
        small[31] = 5;
        small[63] = 9;
        assertArrayEquals(small, ConversionUtils.SM2SignatureData.fromGMT0009(ConversionUtils.SM2SignatureData.toGMT0009(small)));
        byte[] n = GMNamedCurves.getByName("sm2p256v1").getN().toByteArray();
        // n.toByteArray may carry a leading sign byte, so its last 32 bytes are copied, making r
        // exactly n.
        System.arraycopy(n, n.length - 32, small, 0, 32);
        assertThrows(IllegalArgumentException.class, () -> ConversionUtils.SM2SignatureData.toGMT0009(small));
    }

    @Test
    void rsaPublicKeyForms() throws Exception {
        // 2^2047 + 2^77 + 1 is exactly 2048 bits; only the encoding is tested, so it need not be a
        // usable modulus.
        BigInteger modulus = BigInteger.ONE.shiftLeft(2047).setBit(0).setBit(77);
        byte[] publicKeyData = new RSAPublicKey(modulus, BigInteger.valueOf(65537)).getEncoded();
        byte[] gmt0016 = ConversionUtils.RSAPublicKeyData.toGMT0016(publicKeyData);
        // 268 = 4-byte field {0,1,0,0} + 4-byte bit length 2048 (0x00000800) + 256-byte modulus +
        // 4-byte exponent.
        assertEquals(268, gmt0016.length);
        assertArrayEquals(new byte[]{0, 1, 0, 0, 0, 0, 8, 0}, Arrays.copyOf(gmt0016, 8));
        assertArrayEquals(publicKeyData, ConversionUtils.RSAPublicKeyData.fromGMT0016(gmt0016));
        byte[] gmt0018 = ConversionUtils.RSAPublicKeyData.toGMT0018(publicKeyData);
        // 516 = 4-byte bit length + 512 bytes for the modulus and exponent fields.
        assertEquals(516, gmt0018.length);
        assertArrayEquals(publicKeyData, ConversionUtils.RSAPublicKeyData.fromGMT0018(gmt0018));
        // 1024位模,公钥指数3
        byte[] publicKeyData1024 = new RSAPublicKey(BigInteger.ONE.shiftLeft(1023).setBit(0), BigInteger.valueOf(3)).getEncoded();
        byte[] gmt0018of1024 = ConversionUtils.RSAPublicKeyData.toGMT0018(publicKeyData1024);
        assertArrayEquals(new byte[]{0, 0, 4, 0}, Arrays.copyOf(gmt0018of1024, 4));
        assertArrayEquals(publicKeyData1024, ConversionUtils.RSAPublicKeyData.fromGMT0018(gmt0018of1024));
        assertArrayEquals(publicKeyData1024, ConversionUtils.RSAPublicKeyData.fromGMT0016(ConversionUtils.RSAPublicKeyData.toGMT0016(publicKeyData1024)));
        // Exponent 17 is refused by both conversions, while 65537 and 3 above pass.
        byte[] badExponent = new RSAPublicKey(modulus, BigInteger.valueOf(17)).getEncoded();
        assertThrows(IllegalArgumentException.class, () -> ConversionUtils.RSAPublicKeyData.toGMT0016(badExponent));
        assertThrows(IllegalArgumentException.class, () -> ConversionUtils.RSAPublicKeyData.toGMT0018(badExponent));
        assertFalse(ConversionUtils.RSAPublicKeyData.check(Arrays.copyOf(publicKeyData, publicKeyData.length - 1)));
    }

    @Test
    void certificateAndRequestPEM() throws Exception {
        byte[] cert1 = CertFixtures.certificate(CertFixtures.sm2KeyPair(), "SM3withSM2", "CN=a", 1, KeyUsage.digitalSignature);
        byte[] cert2 = CertFixtures.certificate(CertFixtures.sm2KeyPair(), "SM3withSM2", "CN=b", 2, KeyUsage.digitalSignature);
        StringWriter writer = new StringWriter();
        // Both certificates go to one writer, so the text holds two PEM blocks in order; fromPEM
        // returns only the first.
        ConversionUtils.CertData.toPEM(cert1, writer);
        ConversionUtils.CertData.toPEM(cert2, writer);
        String pem = writer.toString();
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----"));
        assertArrayEquals(cert1, ConversionUtils.CertData.fromPEM(new StringReader(pem)));
        byte[][] certs = ConversionUtils.CertData.fromPEMS(new StringReader(pem));
        assertEquals(2, certs.length);
        assertArrayEquals(cert2, certs[1]);

        writer = new StringWriter();
        // Certificate bytes are wrapped as a request; only the label differs, and each reader
        // throws IOException on the other's label, as fromPEMS does on empty input.
        ConversionUtils.CSRData.toPEM(cert1, writer);
        assertTrue(writer.toString().startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
        assertArrayEquals(cert1, ConversionUtils.CSRData.fromPEM(new StringReader(writer.toString())));
        String csrPem = writer.toString();
        assertThrows(IOException.class, () -> ConversionUtils.CertData.fromPEM(new StringReader(csrPem)));
        assertThrows(IOException.class, () -> ConversionUtils.CSRData.fromPEM(new StringReader(pem)));
        assertThrows(IOException.class, () -> ConversionUtils.CertData.fromPEMS(new StringReader("")));
    }
}
