/*
 * Tests the KM service on a platform started in each test's temporary directory: creating and
 * finding keys, metadata, paging, certificate import, wrapping and enveloping keys out, importing,
 * version updates, lifecycle, access rights and error codes. Secret key bytes are never read from
 * the platform as plain data. They are wrapped out under an SM2 key pair made here (outside) and
 * unwrapped with BouncyCastle, so the helpers secret and open depend on start having set outside
 * and outsideKey. Some keys are also checked by encrypting through CO with the same key object and
 * comparing the result with a local SM4 computation.
 */
package cn.com.brineza.wcspsdk.impl.km;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.ECNamedAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.IVParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyBitsAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.RSAAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.km.KMCertKeyPair;
import cn.com.brineza.wcspsdk.baseservice.km.KMKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMKeyPair;
import cn.com.brineza.wcspsdk.baseservice.km.KMKeyPairImportHelper;
import cn.com.brineza.wcspsdk.baseservice.km.KMNamedKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMNamedKeyManager;
import cn.com.brineza.wcspsdk.baseservice.km.KMSecretKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMSecretKeyImportHelper;
import cn.com.brineza.wcspsdk.baseservice.km.KMService;
import cn.com.brineza.wcspsdk.baseservice.km.KeyNoUpdateStrategySpec;
import cn.com.brineza.wcspsdk.baseservice.km.KeyPeriodicUpdateStrategySpec;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.KeyUtils;

import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** The KM service on the stand-in's key management server; keys checked out of it with BouncyCastle and through CO. */
class KMServiceTest {
    /**
     * Error codes compared with WCSPException.getErrorCode through code().
     */
    static final int KEY_NOTFOUND = 0x000A0070, INVALID_PARAMETER = 0x000A0004, UNSUPPORTED = 0x000A0010;
    @TempDir
    Path workdir;
    CryptoServicePlatform platform;
    KMService km;
    COService co;
    /**
     * A fresh SM2 key pair for each test whose private half is only used here; outsideKey is its
     * public half in the platform's PublicKey form, the target for getWrapped and getEnveloped.
     */
    KeyPair outside;
    PublicKey outsideKey;

    @BeforeEach
    void start() throws Exception {
        // Each test starts its own platform on its own temporary directory; stop releases it after
        // the test, whether the test passed or not.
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
        // getWrapped SM2-encrypts the key bytes under outsideKey, so decrypting with outside
        // yields the raw key, for example 16 bytes for a 128-bit SM4 key.
        return CertFixtures.sm2Decrypt(outside, key.getWrapped(outsideKey));
    }

    /** Opens a GM/T 0016 SM2 key pair envelope with the outside private key: the private key d. */
    BigInteger open(byte[] blob) throws Exception {
        // The three slices are joined after a leading 4 into the C1C3C2 order that sm2Decrypt
        // takes; what it decrypts is the SM4 key that protects the private key inside the
        // envelope.
        byte[] c1c3c2 = org.bouncycastle.util.Arrays.concatenate(new byte[] {4}, Arrays.copyOfRange(blob, 240, 272),
                Arrays.copyOfRange(blob, 304, 368), Arrays.copyOfRange(blob, 372, blob.length));
        byte[] sm4Key = CertFixtures.sm2Decrypt(outside, c1c3c2);
        javax.crypto.Cipher sm4 = javax.crypto.Cipher.getInstance("SM4/ECB/NoPadding", "BC");
        sm4.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(sm4Key, "SM4"));
        // Two SM4 blocks starting at offset 44 hold the encrypted private key; the signum of 1
        // makes the decrypted bytes a positive d.
        return new BigInteger(1, sm4.doFinal(blob, 44, 32));
    }

    static byte[] point(String curve, BigInteger d) {
        // d times the curve's base point, encoded uncompressed like getKeyData, so an equal result
        // proves that the envelope holds the private key of that public key.
        return ECNamedCurveTable.getByName(curve).getG().multiply(d).getEncoded(false);
    }

    @Test
    void createsKeyPairsAndSecretKeys() throws Exception {
        KMKeyPair sm2 = km.createKeyPair("SM2", "sm2", "an SM2 key pair");
        // An uncompressed point of a 256-bit curve is 65 bytes beginning with 4; decodePoint on
        // the next line throws if the point is not on sm2p256v1.
        assertEquals(65, sm2.publicKey().getKeyData().length);
        assertEquals(sm2.publicKey().getKeyData()[0], 4);
        GMNamedCurves.getByName("sm2p256v1").getCurve().decodePoint(sm2.publicKey().getKeyData());
        for (String curve : new String[] {"sm2p256v1", "secp256k1", "secp256r1"}) {
            // For each named curve, a lookup by id must return the same public key and report the
            // curve name it was created with.
            KMKeyPair ec = km.createKeyPair("EC", new ECNamedAlgorithmParameterSpec(curve), curve, null);
            ECNamedCurveTable.getByName(curve).getCurve().decodePoint(ec.publicKey().getKeyData());
            KMKeyPair byId = km.getKeyPair(ec.getKeyId());
            assertArrayEquals(ec.publicKey().getKeyData(), byId.publicKey().getKeyData());
            assertEquals(curve, ((ECNamedAlgorithmParameterSpec) byId.getAlgorithmParameter()).ecName());
        }
        KMKeyPair rsa = km.createKeyPair("RSA", new RSAAlgorithmParameterSpec(1024, 65537L), "rsa", null);
        // RSA public key data is DER of a PKCS#1 RSAPublicKey; the modulus and exponent must match
        // the requested 1024 bits and 65537.
        RSAPublicKey rsaKey = RSAPublicKey.getInstance(rsa.publicKey().getKeyData());
        assertEquals(1024, rsaKey.getModulus().bitLength());
        assertEquals(BigInteger.valueOf(65537), rsaKey.getPublicExponent());

        // Algorithm and key size in bits; the unwrapped key must be bits / 8 bytes long: 128 gives
        // 16, 256 gives 32, 192 gives 24, 80 gives 10, 384 gives 48.
        String[][] secrets = {{"SM4", "128"}, {"AES", "256"}, {"DESede", "192"}, {"Secret", "80"}, {"TLSv12", "384"}};
        for (String[] s : secrets) {
            int bits = Integer.parseInt(s[1]);
            KMSecretKey key = km.createSecretKey(s[0], new KeyBitsAlgorithmParameterSpec(bits), s[0], null);
            // A second key with the same alias is accepted at creation; both keys start at version
            // 1 and must differ in both bytes and id.
            KMSecretKey other = km.createSecretKey(s[0], new KeyBitsAlgorithmParameterSpec(bits), s[0], null);
            assertEquals(1, key.version());
            assertEquals(bits / 8, secret(key).length);
            assertFalse(Arrays.equals(secret(key), secret(other)));
            assertNotEquals(key.getKeyId(), other.getKeyId());
        }
    }

    @Test
    void getsKeysByIdAndAlias() throws Exception {
        KMKeyPair pair = km.createKeyPair("SM2", "signing", null);
        KMSecretKey key = km.createSecretKey("SM4", "data", null);
        KMKeyPair byAlias = km.getKeyPair(KMService.NAME_TYPE_KEYALIAS, "signing");
        assertEquals(pair.getKeyId(), byAlias.getKeyId());
        assertArrayEquals(pair.publicKey().getKeyData(), byAlias.publicKey().getKeyData());
        assertArrayEquals(pair.publicKey().getKeyData(), km.getKeyPair(pair.getKeyId()).publicKey().getKeyData());
        assertEquals(key.getKeyId(), km.getSecretKey(KMService.NAME_TYPE_KEYALIAS, "data").getKeyId());
        assertArrayEquals(secret(key), secret(km.getSecretKey(key.getKeyId())));
        assertTrue(km.getSecretKey(key.getKeyId()).exists());
        assertTrue(km.getKeyPair(KMService.NAME_TYPE_KEYALIAS, "signing").exists());
        // The alias "signing" names a key pair, so the lookup as a secret key gives an object
        // whose exists() is false instead of an exception.
        assertFalse(km.getSecretKey(KMService.NAME_TYPE_KEYALIAS, "signing").exists());
        // A second secret key now shares the alias "data", so using the alias lookup fails with
        // the error code checked below instead of picking one of the two keys.
        km.createSecretKey("SM4", "data", null);
        WCSPException twice = assertThrows(WCSPException.class, () -> km.getSecretKey(KMService.NAME_TYPE_KEYALIAS, "data").getKeyId());
        assertEquals(0x000A0002, twice.getErrorCode());
    }

    @Test
    void readsMetadata() throws Exception {
        // The creation time read back must fall between this moment and the check.
        long before = System.currentTimeMillis();
        // The cast picks the overload that takes an update strategy; a null spec leaves the AES
        // key size to the service, and the strategy is a 90-day cycle with renewal 10 days ahead.
        KMSecretKey created = km.createSecretKey("AES", (AlgorithmParameterSpec) null, "aes", "an AES key",
                new KeyPeriodicUpdateStrategySpec.Builder().setCycleInDays(90).setAheadInDays(10).build());
        KMSecretKey key = km.getSecretKey(created.getKeyId());
        assertEquals("aes", key.getAlias());
        assertEquals("an AES key", key.getDescription());
        assertEquals("AES", key.getAlgorithm());
        assertEquals(KMNamedKey.KeyStatus.ENABLE, key.getStatus());
        assertTrue(!key.getCreateTime().isBefore(Instant.ofEpochMilli(before)) && !key.getCreateTime().isAfter(Instant.now()));
        assertEquals(null, key.getDestroyTime());
        KeyPeriodicUpdateStrategySpec strategy = (KeyPeriodicUpdateStrategySpec) key.getKeyUpdateStrategy();
        assertEquals(90, strategy.cycleInDays());
        assertEquals(10, strategy.aheadInDays());
        assertEquals(1, key.getLatestVersion());
        // An EC key pair with a null spec and no description reads back with the description ""
        // and, with no strategy given, with KeyNoUpdateStrategySpec.
        KMKeyPair pair = km.getKeyPair(KMService.NAME_TYPE_KEYALIAS, km.createKeyPair("EC", null, "ec", null).getAlias());
        assertEquals("EC", pair.getAlgorithm());
        assertEquals("", pair.getDescription());
        assertTrue(pair.getKeyUpdateStrategy() instanceof KeyNoUpdateStrategySpec);
    }

    @Test
    void listsKeysInPages() throws Exception {
        // Three key pairs and three secret keys without aliases; the full lists must return them
        // in creation order.
        List<String> pairs = new ArrayList<>(), secrets = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            pairs.add(km.createKeyPair("SM2", null, null).getKeyId());
            secrets.add(km.createSecretKey("SM4", null, null).getKeyId());
        }
        assertEquals(pairs, ids(km.getKeyPairList()));
        // The arguments are page size and zero-based page number: with size 2, page 0 holds the
        // first two pairs, page 1 the third, and page 2 is empty; a size of 0 throws
        // IllegalArgumentException.
        assertEquals(pairs.subList(0, 2), ids(km.getKeyPairList(2, 0)));
        assertEquals(pairs.subList(2, 3), ids(km.getKeyPairList(2, 1)));
        assertEquals(0, km.getKeyPairList(2, 2).length);
        assertEquals(secrets, ids(km.getSecretKeyList()));
        // Page size 1, page 1 is the second secret key, and a listed secret key reports its
        // version.
        assertEquals(secrets.subList(1, 2), ids(km.getSecretKeyList(1, 1)));
        assertEquals(1, km.getSecretKeyList(1, 1)[0].version());
        assertThrows(IllegalArgumentException.class, () -> km.getKeyPairList(0, 0));
    }

    /**
     * Key ids in the order the array gives them, so lists can be compared with the order of
     * creation.
     */
    static List<String> ids(KMKey[] keys) throws Exception {
        List<String> ids = new ArrayList<>();
        for (KMKey key : keys)
            ids.add(key.getKeyId());
        return ids;
    }

    /**
     * Fails the test unless the call throws WCSPException, and returns its error code for
     * comparison.
     */
    static int code(Executable executable) {
        return assertThrows(WCSPException.class, executable).getErrorCode();
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    @Test
    void exportsPublicKeyAndImportsCertificate() throws Exception {
        KMKeyPair pair = km.createKeyPair("SM2", "tls", null);
        byte[] publicKeyData = pair.publicKey().getKeyData();
        ECNamedCurveParameterSpec spec = org.bouncycastle.jce.ECNamedCurveTable.getParameterSpec("sm2p256v1");
        KeyPair ca = CertFixtures.sm2KeyPair();
        // A certificate for the platform's SM2 public key, signed by a CA key made here, with
        // serial 0x1234 and a non-critical extension of 3000 zero bytes so the encoding exceeds
        // 2048 bytes, as checked below.
        byte[] cert = new JcaX509v3CertificateBuilder(new X500Name("CN=CA"), BigInteger.valueOf(0x1234), new Date(),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=tls"), KeyFactory.getInstance("EC", "BC")
                .generatePublic(new ECPublicKeySpec(spec.getCurve().decodePoint(publicKeyData), spec)))
                .addExtension(new ASN1ObjectIdentifier("1.2.3.4"), false, new DEROctetString(new byte[3000]))
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(ca.getPrivate())).getEncoded();
        // Before any import the key pair has no certificate, so the export answers KEY_NOTFOUND.
        assertEquals(KEY_NOTFOUND, code(() -> km.exportCertificate(pair.getKeyId())));

        // The import links the certificate to the key pair holding its public key: after it,
        // exports by id and by alias return the exact bytes, and the serial reads back as the hex
        // text "1234".
        KMCertKeyPair imported = km.importCertificate("tls-cert", "the TLS certificate", cert);
        assertEquals("1234", imported.getCertSN());
        assertTrue(cert.length > 2048);
        assertArrayEquals(cert, km.exportCertificate(pair.getKeyId()));
        assertArrayEquals(cert, km.exportCertificate(KMService.NAME_TYPE_KEYALIAS, "tls"));
        KMCertKeyPair found = km.getCertKeyPair("tls-cert");
        assertArrayEquals(cert, found.getCertData());
        assertArrayEquals(publicKeyData, found.publicKey().getKeyData());
        assertArrayEquals(cert, km.getCertKeyPair(KMService.NAME_TYPE_CERTSN, "1234").getCertData());
        // A certificate for the CA's own key matches no key pair on the platform, so the import is
        // refused with KEY_NOTFOUND.
        assertEquals(KEY_NOTFOUND, code(() -> km.importCertificate("ca", null,
                CertFixtures.certificate(ca, "SM3withSM2", "CN=CA", 1, KeyUsage.keyCertSign))));
    }

    @Test
    void wrapsAndEnvelopesKeysOut() throws Exception {
        KMSecretKey key = km.createSecretKey("SM4", "wrapped", null);
        byte[] iv = random(16), data = random(40);
        // CO encrypts 40 bytes with SM4_CBC and PKCS7 padding, giving 48; decrypting them here
        // with the unwrapped key must give the data back.
        byte[] encrypted = co.encryptShortData(key, "SM4_CBC", new IVParameterSpec("PKCS7Padding", iv), data);
        byte[] unwrapped = CertFixtures.sm2Decrypt(outside, key.getWrapped(outsideKey));
        assertArrayEquals(data, CertFixtures.sm4(false, unwrapped, iv, encrypted));
        KeyPair second = CertFixtures.sm2KeyPair();
        // One wrap per public key, in the order given, each opening to the same key bytes with the
        // matching private key.
        byte[][] both = km.getWrappedSecretKey(key.getKeyId(),
                new PublicKey[] {outsideKey, KeyUtils.createPublicKey("SM2", CertFixtures.rawPublicKey(second))});
        assertArrayEquals(unwrapped, CertFixtures.sm2Decrypt(outside, both[0]));
        assertArrayEquals(unwrapped, CertFixtures.sm2Decrypt(second, both[1]));

        KMKeyPair pair = km.createKeyPair("SM2", "enveloped", null);
        byte[] q = pair.publicKey().getKeyData();
        // Both getEnveloped on the key object and getEnvelopedKeyPair by id must hold the private
        // key of the pair's public key.
        assertArrayEquals(q, point("sm2p256v1", open(pair.getEnveloped(outsideKey))));
        assertArrayEquals(q, point("sm2p256v1", open(km.getEnvelopedKeyPair(pair.getKeyId(), new PublicKey[] {outsideKey})[0])));
    }

    @Test
    void importsKeys() throws Exception {
        KMKeyPair kek = km.createKeyPair("SM2", "kek", null);
        byte[] bytes = random(16), iv = random(16), data = random(33);
        // The key bytes are SM2-encrypted under the public key of a platform key pair, and that
        // pair's private key is given as the one to unwrap with.
        KMSecretKey imported = km.importSecretKey("SM4", "imported", 0,
                CertFixtures.sm2Encrypt(kek.publicKey().getKeyData(), bytes), kek.privateKey(), null, null);
        assertArrayEquals(bytes, secret(imported));
        // A wrap made by the platform under the same key pair imports back to the same bytes.
        KMSecretKey again = km.importSecretKey("SM4", "again", 0, imported.getWrapped(kek.publicKey()), kek.privateKey(), null, null);
        assertArrayEquals(bytes, secret(again));

        KMSecretKeyImportHelper secretHelper = km.getKMSecretKeyImportHelper();
        // The helper offers its own protection key to encrypt under; the 30 becomes the lifetime
        // in days, as the destroy time checked below shows.
        KMSecretKey helped = secretHelper.importWrappedKey("SM4", "helped", "imported", 30,
                CertFixtures.sm2Encrypt(secretHelper.protectionKey().getKeyData(), bytes));
        // CO encryption under the imported key must equal local SM4 under the original bytes, so
        // the key was imported unchanged.
        assertArrayEquals(CertFixtures.sm4(true, bytes, iv, data),
                co.encryptShortData(helped, "SM4_CBC", new IVParameterSpec("PKCS7Padding", iv), data));
        assertEquals(30, Duration.between(km.getSecretKey(helped.getKeyId()).getCreateTime(), helped.getDestroyTime()).toDays());

        KMKeyPair original = km.createKeyPair("SM2", "original", null);
        KMKeyPairImportHelper pairHelper = km.getKMKeyPairImportHelper();
        // Enveloping under the helper's protection key and importing gives a copy with the same
        // public key and, opened through outsideKey, the same private key.
        byte[] envelope = original.getEnveloped(pairHelper.protectionKey());
        KMKeyPair copy = pairHelper.importEnvelopedKeyPair("SM2", "copy", null, 0, envelope);
        assertArrayEquals(original.publicKey().getKeyData(), km.getKeyPair(copy.getKeyId()).publicKey().getKeyData());
        assertEquals(open(original.getEnveloped(outsideKey)), open(copy.getEnveloped(outsideKey)));
    }

    @Test
    void updatesKeysAndManagesTheirLifecycle() throws Exception {
        KMSecretKey key = km.createSecretKey("SM4", "rotating", null);
        String first = key.getKeyId();
        byte[] v1 = secret(key);
        // updateKey makes version 2 with new bytes; the key object then serves the new bytes, and
        // versions 1 and 2 can still be wrapped out by number, in the order asked.
        key.updateKey();
        assertEquals(2, key.version());
        assertEquals(2, km.getKeyLatestVersion(first));
        byte[][] versions = km.getWrappedSecretKey(first, new int[] {1, 2}, outsideKey);
        assertArrayEquals(v1, CertFixtures.sm2Decrypt(outside, versions[0]));
        assertArrayEquals(secret(key), CertFixtures.sm2Decrypt(outside, versions[1]));
        assertFalse(Arrays.equals(v1, secret(key)));
        byte[] iv = random(16), data = random(20);
        // An alias lookup returns the latest version, so CO encrypts with the version 2 bytes.
        KMSecretKey latest = km.getSecretKey(KMService.NAME_TYPE_KEYALIAS, "rotating");
        assertArrayEquals(CertFixtures.sm4(true, secret(key), iv, data),
                co.encryptShortData(latest, "SM4_CBC", new IVParameterSpec("PKCS7Padding", iv), data));
        assertEquals(2, latest.version());
        KMKeyPair pair = km.createKeyPair("SM2", null, null);
        String pairId = pair.getKeyId();
        byte[] q1 = pair.publicKey().getKeyData();
        // After the update the same object reports the new public key, while a fresh lookup by id
        // still returns the first one.
        pair.updateKey();
        assertEquals(2, pair.getLatestVersion());
        assertFalse(Arrays.equals(q1, pair.publicKey().getKeyData()));
        assertArrayEquals(q1, km.getKeyPair(pairId).publicKey().getKeyData());

        // A strategy set by id through km is seen through the key object; a cycle of 5 days with
        // renewal 5 days ahead is refused.
        km.setKeyUpdateStrategy(first, new KeyPeriodicUpdateStrategySpec.Builder().setCycleInDays(30).setAheadInDays(5).build());
        KeyPeriodicUpdateStrategySpec periodic = (KeyPeriodicUpdateStrategySpec) key.getKeyUpdateStrategy();
        assertEquals(30, periodic.cycleInDays());
        assertEquals(5, periodic.aheadInDays());
        key.setKeyUpdateStrategy(new KeyNoUpdateStrategySpec.Builder().build());
        assertTrue(key.getKeyUpdateStrategy() instanceof KeyNoUpdateStrategySpec);
        assertThrows(InvalidParameterException.class, () -> key.setKeyUpdateStrategy(
                new KeyPeriodicUpdateStrategySpec.Builder().setCycleInDays(5).setAheadInDays(5).build()));

        // manager is the same key object seen as a manager; named is a separate lookup by id whose
        // status follows each change made through manager.
        KMNamedKeyManager manager = key;
        KMNamedKey named = km.getSecretKey(first);
        manager.disableKey();
        assertEquals(KMNamedKey.KeyStatus.DISABLE, named.getStatus());
        manager.enableKey();
        assertEquals(KMNamedKey.KeyStatus.ENABLE, named.getStatus());
        manager.scheduleKeyDeletion(7);
        assertEquals(KMNamedKey.KeyStatus.SCHEDULE_DESTROY, named.getStatus());
        // toDays truncates, and a little time has passed since scheduling, so the 7 days left read
        // as 6; hence the 1 added.
        assertEquals(7, Duration.between(Instant.now(), named.getDestroyTime()).toDays() + 1);
        manager.cancleKeyDeletion();
        assertEquals(KMNamedKey.KeyStatus.ENABLE, named.getStatus());
        assertEquals(null, named.getDestroyTime());
        // A deletion period of 0 removes the key at once, so it no longer exists and its version
        // lookup answers KEY_NOTFOUND.
        manager.scheduleKeyDeletion(0);
        assertFalse(km.getSecretKey(first).exists());
        assertEquals(KEY_NOTFOUND, code(() -> km.getKeyLatestVersion(first)));
    }

    @Test
    void managesKeyAccess() throws Exception {
        KMKeyPair pair = km.createKeyPair("SM2", null, null);
        // The first argument adds apps and the second removes them: app2 and app3 are added, then
        // app2 is removed, and removing app2 again is refused; passing null for both throws
        // IllegalArgumentException.
        pair.updateKeyAuthority(new String[] {"app2", "app3"}, null);
        pair.updateKeyAuthority(null, new String[] {"app2"});
        assertEquals(INVALID_PARAMETER, code(() -> pair.updateKeyAuthority(null, new String[] {"app2"})));
        pair.addKeyAuthority();
        // A second removeKeyAuthority with no arguments is refused with INVALID_PARAMETER.
        pair.removeKeyAuthority();
        assertEquals(INVALID_PARAMETER, code(pair::removeKeyAuthority));
        assertThrows(IllegalArgumentException.class, () -> pair.updateKeyAuthority(null, null));

        // Privileges are granted per app, or per app and user, each for 30; revoking the ACCESS
        // that km already revoked is refused, and an unknown key id answers KEY_NOTFOUND.
        pair.grantKeyPrivilege("app2", KMService.KeyPrivilege.ACCESS, 30);
        pair.grantKeyPrivilege("app2", "user", KMService.KeyPrivilege.UPDATE, 30);
        pair.revokeKeyPrivilege("app2", "user", KMService.KeyPrivilege.UPDATE);
        km.revokeKeyPrivilege(pair.getKeyId(), "app2", KMService.KeyPrivilege.ACCESS);
        assertEquals(INVALID_PARAMETER, code(() -> pair.revokeKeyPrivilege("app2", KMService.KeyPrivilege.ACCESS)));
        assertEquals(KEY_NOTFOUND, code(() -> km.addKeyAuthority("1230001")));
    }

    @Test
    void answersErrorsAndServesNoSM9Identifiers() throws Exception {
        // An unknown id fails with KEY_NOTFOUND only when the key is used, whether for its
        // version, id, public key or CO encryption.
        assertEquals(KEY_NOTFOUND, code(() -> km.getKeyLatestVersion("1230001")));
        assertEquals(KEY_NOTFOUND, code(() -> km.getSecretKey(KMService.NAME_TYPE_KEYALIAS, "none").getKeyId()));
        assertEquals(KEY_NOTFOUND, code(() -> km.getKeyPair("1230001").publicKey().getKeyData()));
        assertEquals(KEY_NOTFOUND, code(() -> co.encryptShortData(km.getSecretKey("1230001"), "SM4_ECB", null, random(16))));
        // Unsupported values such as DSA, a 256-bit SM4 key or a name type of "Name" throw
        // InvalidParameterException; a null strategy through the five-argument overload and an
        // empty id throw IllegalArgumentException.
        assertThrows(InvalidParameterException.class, () -> km.createKeyPair("DSA", null, null));
        assertThrows(InvalidParameterException.class, () -> km.createSecretKey("SM4", new KeyBitsAlgorithmParameterSpec(256), null, null));
        assertThrows(IllegalArgumentException.class, () -> km.createSecretKey("SM4", (AlgorithmParameterSpec) null, null, null, null));
        assertThrows(InvalidParameterException.class, () -> km.getKeyPair("Name", "x"));
        assertThrows(IllegalArgumentException.class, () -> km.getSecretKey(""));

        // An identifier request with the wrong algorithm or name type is refused as a parameter
        // error, while a valid SM9 request answers UNSUPPORTED.
        assertThrows(InvalidParameterException.class, () -> km.registerIdentifier("RSA", "alice"));
        assertEquals(UNSUPPORTED, code(() -> km.registerIdentifier("SM9", "alice")));
        assertThrows(InvalidParameterException.class, () -> km.getIdentifier("ALL", "alice"));
        assertEquals(UNSUPPORTED, code(() -> km.getIdentifier("ENC", "alice")));
    }
}
