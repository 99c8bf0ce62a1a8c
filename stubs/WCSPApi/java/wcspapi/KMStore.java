/*
 * Stand-in of the maker's native library libWCSPApi (see README): the key store of the key management
 * server, kept in memory per platform (its tenant and app): key pairs and secret keys with ids, aliases,
 * versions (a COKey each), metadata, status, update strategy, certificates, authorities and privileges,
 * and the one-time SM2 keys of key imports. A keyId is the key's id (a random long in hex)
 * and its version as 4 hex digits: "<id><version %04x>", the form of the platform's keyIds.
 */
package wcspapi;

import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

final class KMStore {
    static final int KEYID = 1, ALIAS = 2, CERTALIAS = 3, CERTSN = 4, CERTFP = 5;
    static final int DISABLE = 0, ENABLE = 1, SCHEDULE_DELETION = 2;
    static final int SM2_3 = 0x20800;
    private static final long DAY = 86400000L;
    private static final Map<WCSPApi.Platform, KMStore> STORES = Collections.synchronizedMap(new WeakHashMap<>());

    /** A key: its versions (version 1 first), made by its maker, and what the server keeps of it. */
    static final class Key {
        final String id;
        final boolean pair;
        final int algorithm;
        final Callable<COKey> maker;
        final List<COKey> versions = new ArrayList<>();
        final long createTime = System.currentTimeMillis();
        String alias, description, origin;
        int status = ENABLE, strategy, cycleInDays, aheadInDays;
        long expiryTime, deletionTime;
        byte[] cert;
        String certAlias, certSN, certFP;
        final Set<String> authorities = new LinkedHashSet<>();
        /** Privileges by appId + "/" + userId. */
        final Map<String, Integer> privileges = new HashMap<>();

        Key(String id, boolean pair, int algorithm, Callable<COKey> maker) {
            this.id = id;
            this.pair = pair;
            this.algorithm = algorithm;
            this.maker = maker;
        }

        String keyId(int version) {
            return id + String.format("%04x", version);
        }

        String latestKeyId() {
            return keyId(versions.size());
        }

        boolean deleted() {
            return SCHEDULE_DELETION == status && deletionTime <= System.currentTimeMillis();
        }

        long destroyTime() {
            return SCHEDULE_DELETION == status ? deletionTime : expiryTime;
        }

        boolean named(int nameType, String name) {
            switch (nameType) {
                case KEYID: return id.equals(id(name));
                case ALIAS: return name.equals(alias);
                case CERTALIAS: return null != cert && name.equals(certAlias);
                case CERTSN: return null != cert && name.equals(certSN);
                case CERTFP: return null != cert && name.equals(certFP);
                default: throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
            }
        }

        /** The key of a version: the one asked for, else the keyId's, else the latest. */
        COKey material(int nameType, String name, int version) {
            if (version < 1 && KEYID == nameType)
                version = version(name);
            if (version < 1)
                version = versions.size();
            if (version > versions.size())
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_KEY_NOTFOUND);
            return versions.get(version - 1);
        }

        void setStrategy(int strategy, int cycleInDays, int aheadInDays) {
            if (0 != strategy && (1 != strategy || cycleInDays < 1 || aheadInDays < 0 || cycleInDays <= aheadInDays))
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
            this.strategy = strategy;
            this.cycleInDays = cycleInDays;
            this.aheadInDays = aheadInDays;
        }
    }

    /** An import begun by WCSP_KM_GetImportKeyParams: its token and one-time SM2 key pair. */
    record Import(String token, COKey key) {}

    final String appId;
    final List<Key> keys = new ArrayList<>();
    final Map<String, Import> imports = new HashMap<>();

    private KMStore(WCSPApi.Platform platform) {
        appId = platform.appId;
    }

    /** The store of the platform of a (KM or CO) service handle. */
    static KMStore of(long hService) {
        WCSPApi.Service service = WCSPApi.handle(hService, WCSPApi.Service.class);
        if (null == service)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_HANDLE);
        return STORES.computeIfAbsent(service.platform, KMStore::new);
    }

    /** The id a keyId names: all but its last 4 hex digits. */
    static String id(String keyId) {
        return keyId.substring(0, Math.max(0, keyId.length() - 4));
    }

    /** The version a keyId names (its last 4 hex digits), or 0. */
    static int version(String keyId) {
        try {
            return keyId.length() > 4 ? Integer.parseInt(keyId.substring(keyId.length() - 4), 16) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String newId() {
        return Long.toHexString(ByteBuffer.wrap(COKey.random(8)).getLong());
    }

    /** A key by name: a key pair (pair true), a secret key (false) or either (null); else WCSP_RC_KEY_NOTFOUND. */
    synchronized Key find(int nameType, String name, Boolean pair) {
        if (null == name)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        for (Key key : keys) {
            if (!key.deleted() && (null == pair || pair == key.pair) && key.named(nameType, name))
                return key;
        }
        throw new COCrypto.Fault(WCSPApi.WCSP_RC_KEY_NOTFOUND);
    }

    synchronized List<String> keyIds(int nameType, String name, boolean pair) {
        List<String> keyIds = new ArrayList<>();
        for (Key key : keys) {
            if (!key.deleted() && pair == key.pair && key.named(nameType, name))
                keyIds.add(key.latestKeyId());
        }
        return keyIds;
    }

    synchronized Key create(String id, boolean pair, int algorithm, Callable<COKey> maker, COKey first, String alias,
            String description, String origin, int expiryInDays, int strategy, int cycleInDays, int aheadInDays) throws Exception {
        if (expiryInDays < 0)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        Key key = new Key(null == id ? newId() : id, pair, algorithm, maker);
        key.setStrategy(strategy, cycleInDays, aheadInDays);
        key.versions.add(null == first ? maker.call() : first);
        key.alias = null == alias ? "" : alias;
        key.description = null == description ? "" : description;
        key.origin = origin;
        key.expiryTime = 0 == expiryInDays ? 0 : key.createTime + expiryInDays * DAY;
        keys.add(key);
        return key;
    }

    /** Keeps a certificate with the key pair that holds its public key; gives its serial number. */
    synchronized String importCert(byte[] cert, String certAlias) throws Exception {
        X509Certificate certificate = COKey.certificate(cert);
        byte[] publicKeyData = COKey.fromCertificate(cert).publicKeyData();
        for (Key key : keys) {
            for (COKey version : key.versions) {
                if (!key.deleted() && key.pair && Arrays.equals(publicKeyData, version.publicKeyData())) {
                    key.cert = cert;
                    key.certAlias = null == certAlias ? "" : certAlias;
                    key.certSN = certificate.getSerialNumber().toString(16).toUpperCase();
                    key.certFP = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(cert)).toUpperCase();
                    return key.certSN;
                }
            }
        }
        throw new COCrypto.Fault(WCSPApi.WCSP_RC_KEY_NOTFOUND);
    }

    /** A CO handle of a KM key (the version asked for, or the latest), for the CO service of the same platform; pair null: either kind. */
    static int handleFromKM(long hCOService, int nameType, String name, int version, Boolean pair, long[] phKey) {
        return COCrypto.call(() -> {
            KMStore store = of(hCOService);
            synchronized (store) {
                phKey[0] = WCSPApi.newHandle(store.find(nameType, name, pair).material(nameType, name, version));
            }
        });
    }

    /** The KM version of a CO key handle made by handleFromKM. */
    static int versionOf(long hKey, int[] pVersion) {
        String keyId = keyIdOf(WCSPApi.handle(hKey, COKey.class));
        if (null == keyId)
            return WCSPApi.WCSP_RC_INVALID_HANDLE;
        pVersion[0] = version(keyId);
        return WCSPApi.WCSP_RC_OK;
    }

    /** The keyId (the id, then the version as 4 hex digits) of the KM key version that is this key, or null when it is no KM key's. */
    static String keyIdOf(COKey key) {
        synchronized (STORES) {
            for (KMStore store : STORES.values()) {
                synchronized (store) {
                    for (Key kmKey : store.keys) {
                        for (int i = 0; i < kmKey.versions.size(); i++) {
                            if (null != key && kmKey.versions.get(i) == key)
                                return kmKey.keyId(i + 1);
                        }
                    }
                }
            }
        }
        return null;
    }

    /** COCrypto.protect under a key of the store (or an outside public key). */
    static byte[] protect(COKey key, int algorithm, byte[] data, boolean wrap) throws Exception {
        long handle = WCSPApi.newHandle(key);
        try {
            return COCrypto.protect(0L, handle, algorithm, data, wrap);
        } finally {
            WCSPApi.closeHandle(handle);
        }
    }

    /**
     * An SM2 key pair enveloped under an SM2 public key, the GM/T 0016 ENVELOPEDKEYBLOB that COKey.openEnvelope
     * opens: the private key SM4_ECB encrypted under a random SM4 key, and that key SM2 encrypted (C1C3C2).
     */
    static byte[] envelope(COKey keyPair, COKey kek) throws Exception {
        if (COKey.WCSP_SGD_SM2 != keyPair.algorithm)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION);
        byte[] sm4Key = COKey.random(16), publicKeyData = keyPair.publicKeyData();
        byte[] sm2Cipher = protect(kek, SM2_3, sm4Key, true);
        Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", COKey.BC);
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sm4Key, "SM4"));
        byte[] d = sm4.doFinal(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey)keyPair.keyPair.getPrivate()).getS()));
        ByteBuffer blob = ByteBuffer.allocate(372 + sm2Cipher.length - 97);
        blob.putInt(1).putInt(0x401).putInt(256).position(44);
        blob.put(d).putInt(256).position(112);
        blob.put(publicKeyData, 1, 32).position(176);
        blob.put(publicKeyData, 33, 32).position(240);
        blob.put(sm2Cipher, 1, 32).position(304);
        blob.put(sm2Cipher, 33, 64).putInt(sm2Cipher.length - 97).put(sm2Cipher, 97, sm2Cipher.length - 97);
        return blob.array();
    }

    /** The WCSP algorithm id, RSA modulus bits and EC curve id of a key pair's key. */
    static int[] publicKeyAlgorithm(Key key, COKey material) {
        java.security.PublicKey publicKey = material.keyPair.getPublic();
        int bits = publicKey instanceof RSAPublicKey ? ((RSAPublicKey)publicKey).getModulus().bitLength() : 0;
        return new int[] { key.algorithm, bits, Math.max(0, Arrays.asList(COKey.CURVES).indexOf(COKey.curve(publicKey))) };
    }

    /** Writes data into a buffer whose size is at pLength, and its length there; too small a buffer answers WCSP_RC_BUFFER_TOO_SMALL. */
    static void put(long buffer, long pLength, byte[] data) {
        Pointer length = new Pointer(pLength);
        int size = length.getInt(0L);
        length.setInt(0L, data.length);
        if (size < data.length)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_BUFFER_TOO_SMALL);
        new Pointer(buffer).write(0L, data, 0, data.length);
    }
}
