/*
 * Stand-in of the maker's native library libWCSPApi (see README): the key management (KM) functions,
 * both the JNI functions of impl/base/JNIWCSPKM and the JNA functions WCSP_KM_... of JNAWCSPSDK
 * (pointer arguments as long addresses), taken in the order impl/base/WCSPKM passes them. The keys
 * are kept in the platform's KMStore; wrapping and envelopes reuse COCrypto and COKey.
 */
package wcspapi;

import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.List;

import static wcspapi.COCrypto.call;
import static wcspapi.WCSPApi.bytes;
import static wcspapi.WCSPApi.string;

/**
 * Serves key management calls against the KMStore of the service handle: each creating call builds
 * the key through a maker callback, and the wrapping and enveloping calls use KMStore.protect and
 * KMStore.envelope under SM2 public keys. Imports take two steps: WCSP_KM_GetImportKeyParams
 * stores a token and a one-time SM2 key, and the later import call uses that key once, then
 * removes it.
 */
final class JNIWCSPKM {
    private static COCrypto.Fault fault(int rc) {
        return new COCrypto.Fault(rc);
    }

    private static COKey secret(int algorithm, byte[] secret) {
        return new COKey(algorithm, secret);
    }

    private static int create(long hService, boolean pair, int algorithm, java.util.concurrent.Callable<COKey> maker,
            String alias, String description, int strategy, int cycleInDays, int aheadInDays, String[] pKeyId, int[] pVersion) {
        return call(() -> {
            KMStore.Key key = KMStore.of(hService).create(null, pair, algorithm, maker, null, alias, description, "KMS", 0,
                    strategy, cycleInDays, aheadInDays);
            pKeyId[0] = key.latestKeyId();
            pVersion[0] = key.versions.size();
        });
    }

    static int WCSP_KM_CreateKeyPair(long hService, int algorithm, int usage, String alias, String description,
            int strategy, int cycleInDays, int aheadInDays, String[] pKeyId, int[] pVersion) {
        if (COKey.WCSP_SGD_SM2 != algorithm)
            return WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION;
        return create(hService, true, algorithm, () -> COKey.generate(algorithm, COKey.CURVES[0]), alias, description,
                strategy, cycleInDays, aheadInDays, pKeyId, pVersion);
    }

    static int WCSP_KM_CreateEccKeyPair(long hService, int algorithm, int usage, String alias, String description,
            int strategy, int cycleInDays, int aheadInDays, int ecNameId, String[] pKeyId, int[] pVersion) {
        if (ecNameId < 0 || ecNameId >= COKey.CURVES.length)
            return WCSPApi.WCSP_RC_INVALID_PARAMETER;
        return create(hService, true, COKey.WCSP_ALG_EC, () -> COKey.generate(COKey.WCSP_ALG_EC, COKey.CURVES[ecNameId]),
                alias, description, strategy, cycleInDays, aheadInDays, pKeyId, pVersion);
    }

    static int WCSP_KM_CreateRsaKeyPair(long hService, int algorithm, int modulusBits, String alias, String description,
            int strategy, int cycleInDays, int aheadInDays, long publicExponent, String[] pKeyId, int[] pVersion) {
        return create(hService, true, COKey.WCSP_SGD_RSA, () -> COKey.generateRSA(modulusBits, publicExponent), alias,
                description, strategy, cycleInDays, aheadInDays, pKeyId, pVersion);
    }

    static int WCSP_KM_CreateSecretKey(long hService, int algorithm, int keyBits, String alias, String description,
            int strategy, int cycleInDays, int aheadInDays, String[] pKeyId, int[] pVersion) {
        return call(() -> {
            int length = COCrypto.keyLength(algorithm, keyBits);
            int rc = create(hService, false, algorithm, () -> secret(algorithm, COKey.random(length)), alias, description,
                    strategy, cycleInDays, aheadInDays, pKeyId, pVersion);
            if (WCSPApi.WCSP_RC_OK != rc)
                throw fault(rc);
        });
    }

    static int WCSP_KM_GetEnvelopedKeyPairs(long hService, String keyId, String[] seqNums, byte[][] protectionKeyDatas,
            String[][] pSeqNums, byte[][][] pEnvelopedKeyPairDatas) {
        return call(() -> {
            COKey keyPair = KMStore.of(hService).find(KMStore.KEYID, keyId, true).material(KMStore.KEYID, keyId, 0);
            byte[][] enveloped = new byte[protectionKeyDatas.length][];
            for (int i = 0; i < enveloped.length; i++)
                enveloped[i] = KMStore.envelope(keyPair, COKey.fromPublicKeyData(COKey.WCSP_SGD_SM2, protectionKeyDatas[i]));
            pSeqNums[0] = seqNums.clone();
            pEnvelopedKeyPairDatas[0] = enveloped;
        });
    }

    static int WCSP_KM_GetWrappedSecretKeys(long hService, String keyId, String[] seqNums, byte[][] protectionKeyDatas,
            String[][] pSeqNums, byte[][][] pWrappedKeyDatas) {
        return call(() -> {
            COKey key = KMStore.of(hService).find(KMStore.KEYID, keyId, false).material(KMStore.KEYID, keyId, 0);
            byte[][] wrapped = new byte[protectionKeyDatas.length][];
            for (int i = 0; i < wrapped.length; i++)
                wrapped[i] = KMStore.protect(COKey.fromPublicKeyData(COKey.WCSP_SGD_SM2, protectionKeyDatas[i]), KMStore.SM2_3,
                        key.secret, true);
            pSeqNums[0] = seqNums.clone();
            pWrappedKeyDatas[0] = wrapped;
        });
    }

    static int WCSP_KM_GetVersionedWrappedSecretKeys(long hService, String keyId, int[] versions, byte[] protectionKeyData,
            int[][] pVersions, byte[][][] pWrappedKeyDatas) {
        return call(() -> {
            KMStore.Key key = KMStore.of(hService).find(KMStore.KEYID, keyId, false);
            COKey protectionKey = COKey.fromPublicKeyData(COKey.WCSP_SGD_SM2, protectionKeyData);
            byte[][] wrapped = new byte[versions.length][];
            for (int i = 0; i < wrapped.length; i++)
                wrapped[i] = KMStore.protect(protectionKey, KMStore.SM2_3, key.material(KMStore.KEYID, keyId, versions[i]).secret, true);
            pVersions[0] = versions.clone();
            pWrappedKeyDatas[0] = wrapped;
        });
    }

    static int WCSP_KM_KeyIdStringToObject(String keyId, String[] pName, int[] pVersion) {
        if (null == keyId || KMStore.version(keyId) < 1)
            return WCSPApi.WCSP_RC_INVALID_PARAMETER;
        pName[0] = KMStore.id(keyId);
        pVersion[0] = KMStore.version(keyId);
        return WCSPApi.WCSP_RC_OK;
    }

    static int WCSP_KM_ObjectToKeyIdString(String name, int version, String[] pKeyId) {
        if (null == name || name.isEmpty() || version < 1)
            return WCSPApi.WCSP_RC_INVALID_PARAMETER;
        pKeyId[0] = name + String.format("%04x", version);
        return WCSPApi.WCSP_RC_OK;
    }

    static int WCSP_KM_GetKeyLatestVersion(long hService, String keyId, int[] pVersion) {
        return call(() -> pVersion[0] = KMStore.of(hService).find(KMStore.KEYID, keyId, null).versions.size());
    }

    static int WCSP_KM_GetKeyMeta(long hService, String keyId, int[] pAlgorithmId, int[] pUsageId, String[] pAlias,
            String[] pDescription, String[] pOrigin, int[] pStatus, long[] pCreateTime, long[] pDestroyTime,
            int[] pKeyUpdateStrategyId, int[] pCycleInDays, int[] pAheadInDays, int[] pLatestVersion) {
        return call(() -> {
            KMStore store = KMStore.of(hService);
            synchronized (store) {
                KMStore.Key key = store.find(KMStore.KEYID, keyId, null);
                pAlgorithmId[0] = key.algorithm;
                pUsageId[0] = 0;
                pAlias[0] = key.alias;
                pDescription[0] = key.description;
                pOrigin[0] = key.origin;
                pStatus[0] = key.status;
                pCreateTime[0] = key.createTime;
                pDestroyTime[0] = key.destroyTime();
                pKeyUpdateStrategyId[0] = key.strategy;
                pCycleInDays[0] = key.cycleInDays;
                pAheadInDays[0] = key.aheadInDays;
                pLatestVersion[0] = key.versions.size();
            }
        });
    }

    /** Begins an import: a keyId for the key, a token, and a one-time SM2 public key to protect the key with. */
    static int WCSP_KM_GetImportKeyParams(long hService, String[] pKeyId, String[] pToken, byte[][] pPublicKeyData) {
        return call(() -> {
            KMStore store = KMStore.of(hService);
            KMStore.Import started = new KMStore.Import(KMStore.newId(), COKey.generate(COKey.WCSP_SGD_SM2, COKey.CURVES[0]));
            String keyId = KMStore.newId() + "0001";
            synchronized (store) {
                store.imports.put(keyId, started);
            }
            pKeyId[0] = keyId;
            pToken[0] = started.token();
            pPublicKeyData[0] = started.key().publicKeyData();
        });
    }

    /** The one-time key of an import begun by WCSP_KM_GetImportKeyParams, taken once. */
    private static COKey importKey(KMStore store, String keyId, String token, byte[] publicKeyData) throws Exception {
        synchronized (store) {
            KMStore.Import started = store.imports.get(keyId);
            if (null == started || !started.token().equals(token) || !Arrays.equals(started.key().publicKeyData(), publicKeyData))
                throw fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
            store.imports.remove(keyId);
            return started.key();
        }
    }

    /** Imports an SM2 key pair enveloped (COKey.openEnvelope) under the import's public key. */
    static int WCSP_KM_ImportKeyPair(long hService, String keyId, String token, byte[] publicKeyData, int algorithm,
            int attribute, String alias, String description, int expiryInDays, byte[] envelopedKeyPairData) {
        if (COKey.WCSP_SGD_SM2 != algorithm)
            return WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION;
        return call(() -> {
            KMStore store = KMStore.of(hService);
            COKey keyPair = COKey.openEnvelope(envelopedKeyPairData, importKey(store, keyId, token, publicKeyData));
            store.create(KMStore.id(keyId), true, algorithm,
                    () -> COKey.generate(algorithm, COKey.CURVES[0]), keyPair, alias, description, "EXTERNAL", expiryInDays, 0, 0, 0);
        });
    }

    /** Imports a secret key wrapped (SM2, C1C3C2) under the import's public key. */
    static int WCSP_KM_ImportSecretKey(long hService, String keyId, String token, byte[] publicKeyData, int algorithm,
            int attribute, String alias, String description, int expiryInDays, byte[] wrappedKeyData) {
        return call(() -> {
            KMStore store = KMStore.of(hService);
            byte[] secret = COCrypto.unwrapped(algorithm, KMStore.protect(importKey(store, keyId, token, publicKeyData),
                    KMStore.SM2_3, wrappedKeyData, false));
            store.create(KMStore.id(keyId), false, algorithm,
                    () -> secret(algorithm, COKey.random(secret.length)), secret(algorithm, secret), alias, description,
                    "EXTERNAL", expiryInDays, 0, 0, 0);
        });
    }

    /** Adds and removes apps to the key's authorities; removing one it does not hold answers WCSP_RC_INVALID_PARAMETER. */
    static int WCSP_KM_UpdateKeyAuthority(long hService, String keyId, String[] addAppIds, String[] removeAppIds) {
        return call(() -> {
            KMStore store = KMStore.of(hService);
            synchronized (store) {
                KMStore.Key key = store.find(KMStore.KEYID, keyId, null);
                if (!key.authorities.containsAll(Arrays.asList(removeAppIds)))
                    throw fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
                key.authorities.addAll(Arrays.asList(addAppIds));
                key.authorities.removeAll(Arrays.asList(removeAppIds));
            }
        });
    }

    // JNA functions of JNAWCSPSDK (pointers as addresses)

    private static int byAlias(long hService, long alias, long keyIds, long pCount, boolean pair) {
        return call(() -> {
            List<String> found = KMStore.of(hService).keyIds(KMStore.ALIAS, string(alias), pair);
            Pointer count = new Pointer(pCount);
            int size = count.getInt(0L);
            count.setInt(0L, found.size());
            if (size < found.size())
                throw fault(WCSPApi.WCSP_RC_BUFFER_TOO_SMALL);
            for (int i = 0; i < found.size(); i++)
                new Pointer(keyIds).setString(i * 64L, found.get(i));
        });
    }

    static int WCSP_KM_GetKeyPairListByAlias(long hService, long alias, long keyIds, long pCount) {
        return byAlias(hService, alias, keyIds, pCount, true);
    }

    static int WCSP_KM_GetSecretKeyListByAlias(long hService, long alias, long keyIds, long pCount) {
        return byAlias(hService, alias, keyIds, pCount, false);
    }

    /** Keeps a certificate with the key pair holding its public key, under the certificate alias; writes its serial number. */
    static int WCSP_KM_ImportCert(long hService, long certData, int length, long certAlias, long pCertSN) {
        return call(() -> new Pointer(pCertSN).setString(0L, KMStore.of(hService).importCert(bytes(certData, length), string(certAlias))));
    }

    static int WCSP_KM_ExportCert(long hService, int nameType, long name, long certData, long pLength) {
        return call(() -> {
            byte[] cert = KMStore.of(hService).find(nameType, string(name), true).cert;
            if (null == cert)
                throw fault(WCSPApi.WCSP_RC_KEY_NOTFOUND);
            KMStore.put(certData, pLength, cert);
        });
    }

    /** Wraps a secret key under another key of the store: a key pair's public key (SM2_3, RSA) or a secret key (its cipher). */
    static int WCSP_KM_WrapSecretKey(long hService, int nameType, long name, int protectionNameType, long protectionName,
            int protectionAlgorithm, long wrappedKeyData, long pLength) {
        return call(() -> {
            KMStore store = KMStore.of(hService);
            COKey key = store.find(nameType, string(name), false).material(nameType, string(name), 0);
            COKey protectionKey = store.find(protectionNameType, string(protectionName), null)
                    .material(protectionNameType, string(protectionName), 0);
            KMStore.put(wrappedKeyData, pLength, KMStore.protect(protectionKey, protectionAlgorithm, key.secret, true));
        });
    }

    /** Wraps a secret key under an outside SM2 public key (SM2, C1C3C2). */
    static int WCSP_KM_GetWrappedSecretKey(long hService, long keyId, long protectionKeyData, int length, long wrappedKeyData,
            long pLength) {
        return call(() -> {
            COKey key = KMStore.of(hService).find(KMStore.KEYID, string(keyId), false).material(KMStore.KEYID, string(keyId), 0);
            KMStore.put(wrappedKeyData, pLength, KMStore.protect(COKey.fromPublicKeyData(COKey.WCSP_SGD_SM2,
                    bytes(protectionKeyData, length)), KMStore.SM2_3, key.secret, true));
        });
    }

    static int WCSP_KM_ExportPublicKey(long hService, int nameType, long name, long pAlgorithmId, long pModulusBits,
            long pECNameId, long publicKeyData, long pLength) {
        return call(() -> {
            KMStore.Key key = KMStore.of(hService).find(nameType, string(name), true);
            COKey material = key.material(nameType, string(name), 0);
            int[] algorithm = KMStore.publicKeyAlgorithm(key, material);
            KMStore.put(publicKeyData, pLength, material.publicKeyData());
            new Pointer(pAlgorithmId).setInt(0L, algorithm[0]);
            new Pointer(pModulusBits).setInt(0L, algorithm[1]);
            new Pointer(pECNameId).setInt(0L, algorithm[2]);
        });
    }

    /** Adds (0) or removes (1) the platform's own app to the key's authorities. */
    static int WCSP_KM_UpdateAppKeyAuthority(long hService, long keyId, int action) {
        return call(() -> {
            KMStore store = KMStore.of(hService);
            String[] app = { store.appId }, none = {};
            int rc = 0 == action ? WCSP_KM_UpdateKeyAuthority(hService, string(keyId), app, none)
                    : 1 == action ? WCSP_KM_UpdateKeyAuthority(hService, string(keyId), none, app) : WCSPApi.WCSP_RC_INVALID_PARAMETER;
            if (WCSPApi.WCSP_RC_OK != rc)
                throw fault(rc);
        });
    }

    /** Removes the authorities the key gave to the other apps (WCSP_KM_UpdateKeyAuthority). */
    static int WCSP_KM_RemoveKeyAuthority(long hService, long keyId) {
        return call(() -> {
            KMStore store = KMStore.of(hService);
            synchronized (store) {
                store.find(KMStore.KEYID, string(keyId), null).authorities.retainAll(List.of(store.appId));
            }
        });
    }

    /** Grants a privilege (0 access, 1 update, 2 both) on the key to an app (null: the own app) and user. */
    static int WCSP_KM_GrantKeyPrivilege(long hService, long keyId, long appId, long userId, int privilege, int expiryInDays) {
        return call(() -> {
            KMStore store = KMStore.of(hService);
            if (privilege < 0 || privilege > 2 || expiryInDays < 0)
                throw fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
            synchronized (store) {
                store.find(KMStore.KEYID, string(keyId), null).privileges
                        .put((null == string(appId) ? store.appId : string(appId)) + "/" + string(userId), privilege);
            }
        });
    }

    /** Revokes a privilege granted before; one not granted answers WCSP_RC_INVALID_PARAMETER. */
    static int WCSP_KM_RemoveKeyPrivilege(long hService, long keyId, long appId, long userId, int privilege) {
        return call(() -> {
            KMStore store = KMStore.of(hService);
            synchronized (store) {
                if (!store.find(KMStore.KEYID, string(keyId), null).privileges
                        .remove((null == string(appId) ? store.appId : string(appId)) + "/" + string(userId), privilege))
                    throw fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
            }
        });
    }

    /** Imports a secret key wrapped under a key of the store (see WCSP_KM_WrapSecretKey); writes its keyId. */
    static int WCSP_KM_UnwrapSecretKey(long hService, long wrappedKeyData, int length, int algorithm, int attribute,
            long alias, int expiryInDays, int deprotectionNameType, long deprotectionName, int deprotectionAlgorithm,
            long pKeyId) {
        return call(() -> {
            KMStore store = KMStore.of(hService);
            COKey deprotectionKey = store.find(deprotectionNameType, string(deprotectionName), null)
                    .material(deprotectionNameType, string(deprotectionName), 0);
            byte[] secret = COCrypto.unwrapped(algorithm, KMStore.protect(deprotectionKey, deprotectionAlgorithm,
                    bytes(wrappedKeyData, length), false));
            KMStore.Key key = store.create(null, false, algorithm, () -> secret(algorithm, COKey.random(secret.length)),
                    secret(algorithm, secret), string(alias), "", "EXTERNAL", expiryInDays, 0, 0, 0);
            new Pointer(pKeyId).setString(0L, key.latestKeyId());
        });
    }

    private JNIWCSPKM() {}
}
