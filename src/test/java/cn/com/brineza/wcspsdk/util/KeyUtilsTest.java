/*
 * Checks that KeyUtils.createPublicKey turns every tested encoding of an SM2 or RSA public key
 * into a PublicKey holding the same raw key data, and that it refuses keys whose algorithm or
 * curve differs from the name passed, as well as malformed bytes. It also checks the versions
 * createIdentifier assigns and the inputs it refuses. Wrong content throws
 * InvalidParameterException, while empty or out-of-range arguments throw IllegalArgumentException.
 */
package cn.com.brineza.wcspsdk.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.baseservice.co.Identifier;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;

import java.security.KeyPair;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.jupiter.api.Test;

class KeyUtilsTest {

    @Test
    void createPublicKeyFromSM2Forms() throws Exception {
        KeyPair keyPair = CertFixtures.sm2KeyPair();
        byte[] publicKeyData = CertFixtures.rawPublicKey(keyPair);
        // The SM2 forms are the raw 65-byte key, the GMT0009 BIT STRING, the 132-byte GMT0016 blob
        // and a full SubjectPublicKeyInfo; each must reduce to the raw bytes.
        for (byte[] form : new byte[][]{publicKeyData,
                ConversionUtils.SM2PublicKeyData.toGMT0009(publicKeyData),
                ConversionUtils.SM2PublicKeyData.toGMT0016(publicKeyData),
                keyPair.getPublic().getEncoded()}) {
            PublicKey publicKey = KeyUtils.createPublicKey("SM2", form);
            assertEquals("SM2", publicKey.algorithm());
            assertEquals("PublicKey", publicKey.type());
            assertArrayEquals(publicKeyData, publicKey.getKeyData());
        }
    }

    @Test
    void createPublicKeyFromRSAForms() throws Exception {
        KeyPair keyPair = CertFixtures.keyPair("RSA", "2048");
        // For RSA the raw form is the contents of the SubjectPublicKeyInfo BIT STRING, the PKCS#1
        // key sequence.
        byte[] publicKeyData = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()).getPublicKeyData().getBytes();
        for (byte[] form : new byte[][]{publicKeyData,
                ConversionUtils.RSAPublicKeyData.toGMT0016(publicKeyData),
                ConversionUtils.RSAPublicKeyData.toGMT0018(publicKeyData),
                keyPair.getPublic().getEncoded()}) {
            PublicKey publicKey = KeyUtils.createPublicKey("RSA", form);
            assertEquals("RSA", publicKey.algorithm());
            assertArrayEquals(publicKeyData, publicKey.getKeyData());
        }
    }

    @Test
    void createPublicKeyRejectsMismatchedOrUnsupportedKeys() throws Exception {
        byte[] rsaInfo = CertFixtures.keyPair("RSA", "1024").getPublic().getEncoded();
        byte[] p384Info = CertFixtures.keyPair("EC", "secp384r1").getPublic().getEncoded();
        // Mismatched algorithms, P-384 under SM2 or EC, junk bytes and the DSA name throw
        // InvalidParameterException; only the empty array throws IllegalArgumentException.
        assertThrows(InvalidParameterException.class, () -> KeyUtils.createPublicKey("SM2", rsaInfo));
        assertThrows(InvalidParameterException.class, () -> KeyUtils.createPublicKey("SM2", p384Info));
        assertThrows(InvalidParameterException.class, () -> KeyUtils.createPublicKey("EC", p384Info));
        assertThrows(InvalidParameterException.class, () -> KeyUtils.createPublicKey("RSA", new byte[]{1, 2, 3}));
        assertThrows(InvalidParameterException.class, () -> KeyUtils.createPublicKey("DSA", rsaInfo));
        assertThrows(IllegalArgumentException.class, () -> KeyUtils.createPublicKey("SM2", new byte[0]));
    }

    @Test
    void createIdentifier() throws Exception {
        Identifier identifier = KeyUtils.createIdentifier("SM9", "alice@example.com");
        assertEquals("alice@example.com", identifier.identity());
        // The two-argument form reports version 0, yet passing 0 explicitly is refused, as is an
        // empty identity.
        assertEquals(0, identifier.version());
        assertEquals(3, KeyUtils.createIdentifier("SM9", "alice@example.com", 3).version());
        assertThrows(IllegalArgumentException.class, () -> KeyUtils.createIdentifier("SM9", "alice", 0));
        assertThrows(IllegalArgumentException.class, () -> KeyUtils.createIdentifier("SM9", ""));
        // SM2 cannot form an identifier, with or without a version.
        assertThrows(InvalidParameterException.class, () -> KeyUtils.createIdentifier("SM2", "alice"));
        assertThrows(InvalidParameterException.class, () -> KeyUtils.createIdentifier("SM2", "alice", 1));
    }
}
