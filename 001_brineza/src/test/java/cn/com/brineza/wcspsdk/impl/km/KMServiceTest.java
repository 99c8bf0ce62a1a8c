package cn.com.brineza.wcspsdk.impl.km;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.ECNamedAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.IVParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyBitsAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.RSAAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.km.KMKeyPair;
import cn.com.brineza.wcspsdk.baseservice.km.KMSecretKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMService;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.KeyUtils;

import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Arrays;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The KM service on the stand-in's key management server; keys checked out of it with BouncyCastle and through CO. */
class KMServiceTest {
    static final int KEY_NOTFOUND = 0x000A0070, INVALID_PARAMETER = 0x000A0004, UNSUPPORTED = 0x000A0010;
    @TempDir
    Path workdir;
    CryptoServicePlatform platform;
    KMService km;
    COService co;
    KeyPair outside;
    PublicKey outsideKey;

    @BeforeEach
    void start() throws Exception {
        platform = TestPlatforms.start(workdir);
        km = KMService.getInstance(platform);
        co = COService.getInstance(platform);
        outside = CertFixtures.sm2KeyPair();
        outsideKey = KeyUtils.createPublicKey("SM2", CertFixtures.rawPublicKey(outside));
    }

    @AfterEach
    void stop() {
        platform.finalize();
    }

    /** The bytes of a KM secret key: wrapped out under the outside SM2 key and unwrapped here. */
    byte[] secret(KMSecretKey key) throws Exception {
        return CertFixtures.sm2Decrypt(outside, key.getWrapped(outsideKey));
    }

    /** Opens a GM/T 0016 SM2 key pair envelope with the outside private key: the private key d. */
    BigInteger open(byte[] blob) throws Exception {
        byte[] c1c3c2 = org.bouncycastle.util.Arrays.concatenate(new byte[] {4}, Arrays.copyOfRange(blob, 240, 272),
                Arrays.copyOfRange(blob, 304, 368), Arrays.copyOfRange(blob, 372, blob.length));
        byte[] sm4Key = CertFixtures.sm2Decrypt(outside, c1c3c2);
        javax.crypto.Cipher sm4 = javax.crypto.Cipher.getInstance("SM4/ECB/NoPadding", "BC");
        sm4.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(sm4Key, "SM4"));
        return new BigInteger(1, sm4.doFinal(blob, 44, 32));
    }

    static byte[] point(String curve, BigInteger d) {
        return ECNamedCurveTable.getByName(curve).getG().multiply(d).getEncoded(false);
    }

    @Test
    void createsKeyPairsAndSecretKeys() throws Exception {
        KMKeyPair sm2 = km.createKeyPair("SM2", "sm2", "an SM2 key pair");
        assertEquals(65, sm2.publicKey().getKeyData().length);
        assertEquals(sm2.publicKey().getKeyData()[0], 4);
        GMNamedCurves.getByName("sm2p256v1").getCurve().decodePoint(sm2.publicKey().getKeyData());
        for (String curve : new String[] {"sm2p256v1", "secp256k1", "secp256r1"}) {
            KMKeyPair ec = km.createKeyPair("EC", new ECNamedAlgorithmParameterSpec(curve), curve, null);
            ECNamedCurveTable.getByName(curve).getCurve().decodePoint(ec.publicKey().getKeyData());
            KMKeyPair byId = km.getKeyPair(ec.getKeyId());
            assertArrayEquals(ec.publicKey().getKeyData(), byId.publicKey().getKeyData());
            assertEquals(curve, ((ECNamedAlgorithmParameterSpec) byId.getAlgorithmParameter()).ecName());
        }
        KMKeyPair rsa = km.createKeyPair("RSA", new RSAAlgorithmParameterSpec(1024, 65537L), "rsa", null);
        RSAPublicKey rsaKey = RSAPublicKey.getInstance(rsa.publicKey().getKeyData());
        assertEquals(1024, rsaKey.getModulus().bitLength());
        assertEquals(BigInteger.valueOf(65537), rsaKey.getPublicExponent());

        String[][] secrets = {{"SM4", "128"}, {"AES", "256"}, {"DESede", "192"}, {"Secret", "80"}, {"TLSv12", "384"}};
        for (String[] s : secrets) {
            int bits = Integer.parseInt(s[1]);
            KMSecretKey key = km.createSecretKey(s[0], new KeyBitsAlgorithmParameterSpec(bits), s[0], null);
            KMSecretKey other = km.createSecretKey(s[0], new KeyBitsAlgorithmParameterSpec(bits), s[0], null);
            assertEquals(1, key.version());
            assertEquals(bits / 8, secret(key).length);
            assertFalse(Arrays.equals(secret(key), secret(other)));
            assertNotEquals(key.getKeyId(), other.getKeyId());
        }
    }
}
