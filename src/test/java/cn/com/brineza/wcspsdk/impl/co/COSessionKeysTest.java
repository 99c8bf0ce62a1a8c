/*
 * Drives every session-key route of COService against the platform that the base class starts:
 * PBKDF2, HKDF and GPKDF derivation, generation wrapped under a secret or public key, import under
 * device key pairs, TLS 1.2 derivation, key-container lookup and the deprecated DCI calls. Most
 * tests first call known to get a device key whose bytes are also computed locally. They then use
 * it as the parent or wrapping key, so the child's expected bytes can be rebuilt with hkdf, tlsPrf
 * or cipher and settled through assertSecret. Where no local value exists, two device MACs are
 * compared instead, and the last test checks that bad names, sizes and parameters are refused.
 */
package cn.com.brineza.wcspsdk.impl.co;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.KDFParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyBitsAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.baseservice.co.PBKDFParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.baseservice.co.SessionKey;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.KeyUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Session keys through COService: each key's bytes are checked against an independent computation
 * (JDK/BouncyCastle) by an HMAC made with the key. The helpers here serve the other CO tests too.
 */
class COSessionKeysTest extends COServiceTestBase {
    /**
     * Fixed ASCII message that every MAC comparison here and in the other CO tests runs over; it
     * only has to be the same on both sides.
     */
    static final byte[] DATA = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);
    /**
     * Shared source of salts, IVs, info strings and plain secrets, so a match between device and
     * local results does not rest on fixed inputs.
     */
    static final SecureRandom RANDOM = new SecureRandom();

    static {
        // hmac, cipher and several factories ask for the provider named BC, which fails unless it
        // is registered; adding it only when absent leaves an already installed instance in place.
        if (null == Security.getProvider("BC"))
            Security.addProvider(new BouncyCastleProvider());
    }

    /** A session key of the device and its bytes, derived here on their own. */
    record Known(SessionKey key, byte[] secret) {}

    /** A key derived by PBKDF2-HMAC-SHA256 on the device, its bytes computed by the JDK. */
    static Known known(COService co, String algorithm, int keyBits) throws Exception {
        // A fresh 16-byte salt per call makes each known key distinct, which COSymmetricCipherTest
        // relies on when it expects two known keys of one family to give different ciphertexts.
        byte[] salt = random(16);
        SessionKey key = co.deriveSessionKey(algorithm, new KeyBitsAlgorithmParameterSpec(keyBits), "PBKDF_SHA256",
                new PBKDFParameterSpec("password".getBytes(StandardCharsets.US_ASCII), salt, 1024));
        // The JDK factory gets the same password, salt, 1024 iterations and keyBits as output
        // length, so keyBits 128 yields 16 bytes; every test built on known holds only if the
        // device's PBKDF_SHA256 gives these same bytes.
        return new Known(key, SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("password".toCharArray(), salt, 1024, keyBits)).getEncoded());
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * Feeding the parts one after another equals one HMAC over their concatenation; hash is
     * appended to HMAC, so SHA256 asks BouncyCastle for HMACSHA256 and SM3 for HMACSM3.
     */
    static byte[] hmac(String hash, byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HMAC" + hash, "BC");
        mac.init(new SecretKeySpec(key, "HMAC"));
        for (byte[] part : parts)
            mac.update(part);
        return mac.doFinal();
    }

    /** The device's key holds these bytes: its HMAC-SHA256 is the one computed here. */
    static void assertSecret(COService co, byte[] secret, SecretKey key) throws Exception {
        // The device is asked for HMAC_SHA256 whatever the key's type, so keys typed SM4, AES,
        // DESede or Secret must all accept this MAC for the check to work.
        assertArrayEquals(hmac("SHA256", secret, DATA), co.macShortData(key, "HMAC_SHA256", DATA));
    }

    /**
     * The key's algorithm is the transformation's text before the first slash, so
     * SM4/ECB/NoPadding gives an SM4 key and the transformation must contain a slash; a null iv
     * selects the init without parameters, as ECB needs.
     */
    static byte[] cipher(String transformation, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation, "BC");
        SecretKeySpec spec = new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/')));
        if (null == iv)
            cipher.init(mode, spec);
        else
            cipher.init(mode, spec, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /**
     * HKDF extract-then-expand: the pseudorandom key is the HMAC of the input keying material
     * under the salt, and each round's block is the HMAC under that key of the previous block,
     * info and a one-byte counter from 1, with an empty array before the first round.
     */
    private static byte[] hkdf(String hash, byte[] ikm, byte[] salt, byte[] info, int length) throws Exception {
        byte[] prk = hmac(hash, salt, ikm), t = new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Rounds run until at least length bytes exist and the copy cuts the surplus: for 24 bytes
        // SHA256 stops after one 32-byte round, while SHA1 needs two 20-byte rounds giving 40.
        for (int i = 1; out.size() < length; i++)
            out.write(t = hmac(hash, prk, t, info, new byte[] {(byte) i}));
        return Arrays.copyOf(out.toByteArray(), length);
    }

    /**
     * TLS 1.2 PRF over SHA-256: the label's ASCII bytes go in front of the seed, A(0) is that
     * joined seed, each A(i) is the HMAC of A(i-1) under the secret, and each output block is the
     * HMAC of A(i) followed by the joined seed.
     */
    private static byte[] tlsPrf(byte[] secret, String label, byte[] seed, int length) throws Exception {
        seed = org.bouncycastle.util.Arrays.concatenate(label.getBytes(StandardCharsets.US_ASCII), seed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The next A is assigned inside the call before it is used, so the first output block
        // already uses A(1); 48 bytes take two 32-byte blocks and 104 bytes take four, with the
        // surplus cut below.
        for (byte[] a = seed; out.size() < length; )
            out.write(hmac("SHA256", secret, a = hmac("SHA256", secret, a), seed));
        return Arrays.copyOf(out.toByteArray(), length);
    }

    @ParameterizedTest
    @CsvSource({"PBKDF_SM3, PBKDF2WITHHMACSM3", "PBKDF_SHA1, PBKDF2WITHHMACSHA1", "PBKDF_SHA256, PBKDF2WITHHMACSHA256",
            "PBKDF_SHA512, PBKDF2WITHHMACSHA512"})
    void derivesByPBKDF2(String algorithm, String jceName) throws Exception {
        // Eight random salt bytes and 2048 iterations on both sides; the expected bytes come from
        // the BouncyCastle factory named in the second column, with 256 bits giving 32 bytes.
        byte[] salt = random(8);
        SessionKey key = co.deriveSessionKey("AES", new KeyBitsAlgorithmParameterSpec(256), algorithm,
                new PBKDFParameterSpec("secret".getBytes(StandardCharsets.US_ASCII), salt, 2048));
        assertSecret(co, SecretKeyFactory.getInstance(jceName, "BC")
                .generateSecret(new PBEKeySpec("secret".toCharArray(), salt, 2048, 256)).getEncoded(), key);
    }

    @ParameterizedTest
    @CsvSource({"HKDF_SM3, SM3", "HKDF_SHA1, SHA1", "HKDF_SHA256, SHA256", "HKDF_SHA512, SHA512"})
    void derivesByHKDF(String algorithm, String hash) throws Exception {
        // The parent is a 256-bit key typed Secret whose bytes are known, so it serves as the
        // input keying material of the local HKDF.
        Known parent = known(co, "Secret", 256);
        byte[] salt = random(16), info = random(10);
        SessionKey key = co.deriveSessionKey("AES", new KeyBitsAlgorithmParameterSpec(192), algorithm,
                new KDFParameterSpec(parent.key(), salt, info));
        // A 192-bit AES key means 24 bytes of HKDF output from the same salt and info that the
        // device got.
        assertSecret(co, hkdf(hash, parent.secret(), salt, info, 24), key);
    }

    /** GPKDF: the factor and its complement, encrypted under the parent key (CBC: info is the IV). */
    @ParameterizedTest
    @CsvSource({"SM4, 128, ECB", "SM4, 128, CBC", "AES, 256, ECB", "AES, 256, CBC", "DESede, 128, ECB", "DESede, 192, CBC"})
    void derivesByGPKDF(String family, int keyBits, String mode) throws Exception {
        Known parent = known(co, family, keyBits);
        // The IV, given only for CBC, is one cipher block: 8 bytes for DESede and 16 for SM4 and
        // AES; ECB gets null, which cipher turns into an init without an IV.
        byte[] factor = random(8), complement = factor.clone(), iv = "CBC".equals(mode) ? random("DESede".equals(family) ? 8 : 16) : null;
        // Flipping every bit turns, for example, byte 0x3C into 0xC3; factor and complement make
        // 16 bytes, which is two DESede blocks or one SM4 or AES block, so NoPadding fits and the
        // output has the 16 bytes of the SM4 key asked for.
        for (int i = 0; i < complement.length; i++)
            complement[i] ^= (byte) 0xFF;
        // No key size is passed here; the algorithm name alone selects the parent's family and
        // mode.
        SessionKey key = co.deriveSessionKey("SM4", "GPKDF_" + family + "_" + mode, new KDFParameterSpec(parent.key(), factor, iv));
        byte[] data = org.bouncycastle.util.Arrays.concatenate(factor, complement);
        assertSecret(co, cipher(family + "/" + mode + "/NoPadding", Cipher.ENCRYPT_MODE, parent.secret(), iv, data), key);
    }

    /** Wrapped under an SM4 key (SM4_ECB; PKCS7 only where the key is not whole blocks), unwrapped, imported. */
    @ParameterizedTest
    @CsvSource({"SM4, 128", "AES, 256", "DESede, 192", "Secret, 160"})
    void generatesUnderASecretKeyAndImports(String algorithm, int keyBits) throws Exception {
        Known protection = known(co, "SM4", 128);
        SessionKey key = co.generateSessionKey(algorithm, new KeyBitsAlgorithmParameterSpec(keyBits), protection.key());
        // The wrapped form is decrypted locally with SM4 ECB, and padding is expected only when
        // the key is not a whole number of 128-bit blocks: SM4 128 and AES 256 have none, while
        // DESede 192 and Secret 160 use PKCS7, so 24 bytes unwrap from 32.
        byte[] secret = cipher("SM4/ECB/" + (0 == keyBits % 128 ? "NoPadding" : "PKCS7Padding"), Cipher.DECRYPT_MODE,
                protection.secret(), null, key.getWrapped());
        assertEquals(keyBits / 8, secret.length);
        assertSecret(co, secret, key);
        // Importing the same wrapped bytes under the same protection key must restore the same
        // key; the Secret type is not put through import.
        if (!"Secret".equals(algorithm))
            assertSecret(co, secret, co.importSessionKey(algorithm, key.getWrapped(), protection.key()));
        // A second generation with identical arguments must wrap to other bytes, so each call
        // makes a new key.
        assertFalse(Arrays.equals(key.getWrapped(), co.generateSessionKey(algorithm, new KeyBitsAlgorithmParameterSpec(keyBits),
                protection.key()).getWrapped()));
    }

    @ParameterizedTest
    @CsvSource({"SM2, SM2_3", "RSA, RSAES_OAEP", "RSA, RSAES_PKCS1_v1.5"})
    void generatesUnderAPublicKey(String keyAlgorithm, String protectionAlgorithm) throws Exception {
        // SM2 keys reach the device as raw public key bytes from the fixtures, while for RSA the
        // bit string inside the SubjectPublicKeyInfo is passed, which holds the PKCS#1
        // RSAPublicKey structure.
        java.security.KeyPair keyPair = "SM2".equals(keyAlgorithm) ? CertFixtures.sm2KeyPair() : CertFixtures.keyPair("RSA", "2048");
        byte[] publicKeyData = "SM2".equals(keyAlgorithm) ? CertFixtures.rawPublicKey(keyPair)
                : SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()).getPublicKeyData().getBytes();
        // With a null parameter spec the device picks the SM4 key size; the wrapped bytes are that
        // key encrypted under the public key with the named scheme.
        SessionKey key = co.generateSessionKey("SM4", null, KeyUtils.createPublicKey(keyAlgorithm, publicKeyData),
                protectionAlgorithm, null);
        byte[] secret;
        if ("SM2".equals(keyAlgorithm)) {
            secret = CertFixtures.sm2Decrypt(keyPair, key.getWrapped());
        } else {
            // OAEP maps to BouncyCastle's OAEPPadding and the PKCS#1 v1.5 case to PKCS1Padding,
            // both opened with the private key held locally.
            Cipher rsa = Cipher.getInstance("RSAES_OAEP".equals(protectionAlgorithm) ? "RSA/ECB/OAEPPadding" : "RSA/ECB/PKCS1Padding", "BC");
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            secret = rsa.doFinal(key.getWrapped());
        }
        assertSecret(co, secret, key);
    }

    @ParameterizedTest
    @CsvSource({"SM2, SM2_3", "RSA, RSAES_OAEP"})
    void importsUnderADeviceKeyPair(String keyAlgorithm, String protectionAlgorithm) throws Exception {
        // A temporary encryption key pair made by the device; only its public key bytes are used
        // locally.
        KeyPair keyPair = co.generateTempKeyPair(keyAlgorithm, "ENC");
        byte[] secret = random(16), wrapped;
        if ("SM2".equals(keyAlgorithm)) {
            wrapped = CertFixtures.sm2Encrypt(keyPair.publicKey().getKeyData(), secret);
        } else {
            // The device's RSA public key data is read as a PKCS#1 RSAPublicKey and rebuilt into a
            // JCE key from its modulus and exponent.
            RSAPublicKey publicKey = RSAPublicKey.getInstance(keyPair.publicKey().getKeyData());
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding", "BC");
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA", "BC")
                    .generatePublic(new RSAPublicKeySpec(publicKey.getModulus(), publicKey.getPublicExponent())));
            wrapped = rsa.doFinal(secret);
        }
        // The 16 random bytes are imported as an AES key, so AES-128, and unwrapped by the
        // device's private key with the same scheme used to wrap them here.
        assertSecret(co, secret, co.importSessionKey("AES", wrapped, keyPair.privateKey(), protectionAlgorithm, null));
        // No bytes of this SM4 key are known locally, so the equality of two device HMAC_SM3 tags,
        // before and after the round trip, takes the place of assertSecret.
        SessionKey generated = co.generateSessionKey("SM4", keyPair.publicKey());
        assertArrayEquals(co.macShortData(generated, "HMAC_SM3", DATA),
                co.macShortData(co.importSessionKey("SM4", generated.getWrapped(), keyPair.privateKey()), "HMAC_SM3", DATA));
    }

    /** RFC 5246 master secret and key block; the randoms go in the order COServiceImpl names them (server, client). */
    @Test
    void derivesTLSv12Keys() throws Exception {
        Known protection = known(co, "SM4", 128);
        SessionKey preMaster = co.generateSessionKey("TLSv12", protection.key());
        // The pre-master secret is recovered from its SM4 ECB wrapping without padding, so its
        // length is a whole number of 16-byte blocks.
        byte[] pre = cipher("SM4/ECB/NoPadding", Cipher.DECRYPT_MODE, protection.secret(), null, preMaster.getWrapped());
        byte[] server = random(32), client = random(32);
        // The key-block length used below, 2 * (32 + 16 + 4), counts 32 bytes per 256-bit Secret
        // MAC key, 16 per 128-bit AES key and 4 more per side matching the 32 in the AES spec.
        SessionKey[] keys = co.deriveSessionKeysForTLSv12("AES", new KeyBitsAlgorithmParameterSpec(128, 32),
                "Secret", new KeyBitsAlgorithmParameterSpec(256), "HMAC_SHA256", preMaster, server, client);
        // The master secret is 48 bytes of PRF output, with the client random placed before the
        // server random.
        byte[] master = tlsPrf(pre, "master secret", org.bouncycastle.util.Arrays.concatenate(client, server), 48);
        // Key expansion reverses the order to server then client and produces 104 bytes: two
        // 32-byte MAC keys, two 16-byte AES keys and two 4-byte trailing slices.
        byte[] block = tlsPrf(master, "key expansion", org.bouncycastle.util.Arrays.concatenate(server, client), 2 * (32 + 16 + 4));
        // keys[0] is the master secret, and keys[1] to keys[4] take the block's slices from bytes
        // 80 back to 0, so the AES keys come before the MAC keys with the later slice first; bytes
        // 96 to 104 are not checked.
        assertSecret(co, master, keys[0]);
        assertSecret(co, Arrays.copyOfRange(block, 80, 96), keys[1]);
        assertSecret(co, Arrays.copyOfRange(block, 64, 80), keys[2]);
        assertSecret(co, Arrays.copyOfRange(block, 32, 64), keys[3]);
        assertSecret(co, Arrays.copyOfRange(block, 0, 32), keys[4]);
    }

    @Test
    void getsTheSameKeyFromTheKeyContainerAgain() throws Exception {
        // Asking twice with the same four arguments must give keys whose MACs match.
        byte[] mac = co.macShortData(co.getSessionKeyFromKCC("cc", "tenant", "app", 1), "HMAC_SM3", DATA);
        assertArrayEquals(mac, co.macShortData(co.getSessionKeyFromKCC("cc", "tenant", "app", 1), "HMAC_SM3", DATA));
        // Changing only the last argument from 1 to 2 must give another key.
        assertFalse(Arrays.equals(mac, co.macShortData(co.getSessionKeyFromKCC("cc", "tenant", "app", 2), "HMAC_SM3", DATA)));
        assertThrows(IllegalArgumentException.class, () -> co.getSessionKeyFromKCC("cc", null, "app", 1));
    }

    @Test
    @SuppressWarnings("deprecation")
    void generatesDerivesAndImportsDCIKeys() throws Exception {
        // The generated DCI key's wrapping key is not known locally, so it is compared with its
        // re-import only through device MACs.
        SessionKey generated = co.generateSessionKeyDCI("SM4");
        assertArrayEquals(co.macShortData(generated, "HMAC_SM3", DATA),
                co.macShortData(co.importSessionKeyDCI("SM4", generated.getWrapped()), "HMAC_SM3", DATA));
        Known parent = known(co, "SM4", 128);
        byte[] salt = random(16);
        // No info is passed, so the local HKDF uses an empty info, and the test expects 16 bytes,
        // which is the size the AES key gets when none is given.
        SessionKey derived = co.deriveSessionKeyDCI("AES", "HKDF_SHA256", new KDFParameterSpec(parent.key(), salt));
        byte[] secret = hkdf("SHA256", parent.secret(), salt, new byte[0], 16);
        assertSecret(co, secret, derived);
        // Importing the derived key's wrapped form must restore the same bytes.
        assertSecret(co, secret, co.importSessionKeyDCI("AES", derived.getWrapped()));
    }

    @Test
    void rejectsWrongAlgorithmsAndParameters() throws Exception {
        Known parent = known(co, "SM4", 128);
        byte[] salt = random(16), password = "password".getBytes(StandardCharsets.US_ASCII);
        // Each call below breaks one rule: an unknown algorithm, a 100-bit AES size, an
        // unsupported HKDF hash, an IV given to GPKDF in ECB mode, and 1000 PBKDF iterations,
        // where the derivation tests use 1024 and 2048.
        assertThrows(InvalidParameterException.class, () -> co.generateSessionKey("SM5", parent.key()));
        assertThrows(InvalidParameterException.class,
                () -> co.generateSessionKey("AES", new KeyBitsAlgorithmParameterSpec(100), parent.key()));
        assertThrows(InvalidParameterException.class,
                () -> co.deriveSessionKey("SM4", "HKDF_MD5", new KDFParameterSpec(parent.key(), salt)));
        assertThrows(InvalidParameterException.class,
                () -> co.deriveSessionKey("SM4", "GPKDF_SM4_ECB", new KDFParameterSpec(parent.key(), salt, salt)));
        assertThrows(InvalidParameterException.class,
                () -> co.deriveSessionKey("SM4", "PBKDF_SHA256", new PBKDFParameterSpec(password, salt, 1000)));
        // A 192-bit AES key imported as SM4 must fail with a WCSPException whose code is pinned
        // below.
        SessionKey aes = co.generateSessionKey("AES", new KeyBitsAlgorithmParameterSpec(192), parent.key());
        WCSPException e = assertThrows(WCSPException.class, () -> co.importSessionKey("SM4", aes.getWrapped(), parent.key()));
        assertEquals(0x000A0004, e.getErrorCode());
    }
}
