/*
 * Implements key management over one native service handle: creating, looking up, listing,
 * wrapping and importing asymmetric and secret keys, importing and exporting certificates,
 * changing update strategy, authority, privileges and lifecycle state, and resolving SM9
 * identifiers. Each operation validates its arguments in Java, turns strings and strategy objects
 * into numeric codes, and then calls the native layer. It does so either through WCSPKM wrappers
 * or through KMServiceJNI, whose status is passed to JNIUtils.WCSP_CHECK, using one-element arrays
 * that the native side fills as out-parameters. Results come back as KMKeyPairImpl,
 * KMSecretKeyImpl, KMCertKeyPairImpl or KMIdentifierImpl objects, each holding a reference to this
 * service. The get* lookups build such objects locally without any native call.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.CipherKey;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMService;
import cn.com.brineza.wcspsdk.baseservice.km.KeyNoUpdateStrategySpec;
import cn.com.brineza.wcspsdk.baseservice.km.KeyPeriodicUpdateStrategySpec;
import cn.com.brineza.wcspsdk.baseservice.km.KeyUpdateStrategySpec;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSP;
import cn.com.brineza.wcspsdk.impl.base.WCSPKM;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;
import cn.com.brineza.wcspsdk.impl.jni.KMServiceJNI;
import cn.com.brineza.wcspsdk.util.KeyUtils;

import java.util.Arrays;

public class KMServiceImpl extends ServiceImpl implements KMService {

    private KMServiceImpl(PlatformImpl base) {
        // The constant 1 and the name "KM" go to ServiceImpl, which supplies the handle() value
        // that every native call here passes first.
        super(1, "KM", base);
    }

    /**
     * Each call builds a fresh instance; nothing is cached or shared between calls.
     */
    public static KMServiceImpl getInstance(PlatformImpl base) {
        return new KMServiceImpl(base);
    }

    /**
     * Ignores its arguments and changes no state, so the other methods do not depend on it being
     * called.
     */
    @Override
    public void init(Object... args) {
    }

    /**
     * Creates a key pair natively and returns a local object describing it. Null alias and
     * description become empty strings, and the returned object carries those empty strings rather
     * than null. The strategy maps to a code: a no-update spec sends 0 with both day counts 0, and
     * a periodic spec sends 1 with its day counts. Any other spec type throws
     * InvalidParameterException.
     */
    @Override
    public KMKeyPairImpl createKeyPair(String algorithm, AlgorithmParameterSpec algorithmParameter, String alias, String description, KeyUpdateStrategySpec keyUpdateStrategy) throws InvalidParameterException, WCSPException {
        if (null == keyUpdateStrategy) {
            throw new IllegalArgumentException("Argument \"keyUpdateStrategy\" is null");
        }
        if (null == alias) {
            alias = "";
        }
        if (null == description) {
            description = "";
        }
        // This conversion runs before any strategy check, so a bad algorithm or parameter fails
        // before the strategy is looked at.
        Utils.AlgorithmVO algorithmVO = Utils.newAsymmetricKeyAlgorithmVO(algorithm, algorithmParameter);
        int keyUpdateStrategyId = 0, cycleInDays = 0, aheadInDays = 0;
        if (keyUpdateStrategy instanceof KeyNoUpdateStrategySpec) {
            keyUpdateStrategyId = 0;
        } else if (keyUpdateStrategy instanceof KeyPeriodicUpdateStrategySpec) {
            keyUpdateStrategyId = 1;
            cycleInDays = ((KeyPeriodicUpdateStrategySpec)keyUpdateStrategy).cycleInDays();
            aheadInDays = ((KeyPeriodicUpdateStrategySpec)keyUpdateStrategy).aheadInDays();
            // Negative or zero values are IllegalArgumentException, while a well-formed but
            // inconsistent pair is InvalidParameterException. For example, cycle 30 with ahead 7
            // passes, and cycle 7 with ahead 7 fails the next check because ahead must be strictly
            // less than cycle.
            if (cycleInDays < 1 || aheadInDays < 0) {
                throw new IllegalArgumentException("Argument \"cycleInDays\" or \"aheadInDays\" is illegal");
            }
            if (cycleInDays <= aheadInDays) {
                throw new InvalidParameterException("Invalid cycleInDays and aheadInDays");
            }
        } else {
            throw new InvalidParameterException("Unknown keyUpdateStrategy object");
        }
        // Out-parameters: the native call writes the new key id into pKeyId[0] and its version
        // into pVersion[0].
        String[] pKeyId = {null};
        int[] pVersion = {0};
        WCSPKM.WCSP_KM_CreateKeyPair(handle(), algorithmVO, alias, description, keyUpdateStrategyId, cycleInDays, aheadInDays, pKeyId, pVersion);
        // Only the id and version come from the native side; alias, strategy, description,
        // algorithm and parameter are the caller's values recorded locally.
        KMKeyPairImpl kmKeyPair = new KMKeyPairImpl(pKeyId[0], alias, keyUpdateStrategy, this);
        kmKeyPair.version(pVersion[0]);
        kmKeyPair.description(description);
        kmKeyPair.algorithm(algorithm);
        kmKeyPair.algorithmParameter(algorithmParameter);
        return kmKeyPair;
    }

    /**
     * Builds a handle without contacting the native side, so a name that matches no key is not
     * detected here. "KeyId" fills the constructor's first slot and "KeyAlias" its second; the
     * match is case-sensitive. Version 0 is accepted, since only negatives are rejected.
     */
    @Override
    public KMKeyPairImpl getKeyPair(String nameType, String name, int version) throws InvalidParameterException {
        if (null == nameType || nameType.isEmpty() || null == name || name.isEmpty()) {
            throw new IllegalArgumentException("Argument \"nameType\" or \"name\" is null");
        } else if (version < 0) {
            throw new IllegalArgumentException("Argument \"version\" is illegal");
        }
        KMKeyPairImpl kmKeyPair;
        switch (nameType) {
            case "KeyId":
                kmKeyPair = new KMKeyPairImpl(name, null, null, this);
                break;
            case "KeyAlias":
                kmKeyPair = new KMKeyPairImpl(null, name, null, this);
                break;
            default:
                throw new InvalidParameterException("Invalid nameType: " + nameType);
        }
        kmKeyPair.version(version);
        return kmKeyPair;
    }

    /**
     * Validates the alias and then always throws UnsupportedOperationException; no alias-based
     * listing takes place.
     */
    @Override
    public KMKeyPairImpl[] getKeyPairList(String alias) throws WCSPException {
        if (null == alias || alias.isEmpty()) {
            throw new IllegalArgumentException("Argument \"alias\" is null");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Fetches one page of key ids at offset pageSize*pageIndex. For example, pageSize 100 and
     * pageIndex 2 request 100 ids starting at offset 200.
     */
    @Override
    public KMKeyPairImpl[] getKeyPairList(int pageSize, int pageIndex) throws WCSPException {
        if (pageSize < 1 || pageIndex < 0) {
            throw new IllegalArgumentException("Argument \"pageSize\" or \"pageIndex\" is illegal");
        }
        String[][] pKeyIds = {null};
        Utils.WCSP_LOG_D("WCSP_KM_GetKeyPairList IN hKMService[{}{}] offset[{}] count[{}]","0x",handle(),pageSize*pageIndex,pageSize);
        JNIUtils.WCSP_CHECK("WCSP_KM_GetKeyPairList", KMServiceJNI.wcsp_KM_GetKeyPairList(handle(), pageSize*pageIndex, pageSize, pKeyIds));
        Utils.WCSP_LOG_D("WCSP_KM_GetKeyPairList OUT keyIds[{}]",pKeyIds[0]);
        // Each returned id becomes an object with no alias or strategy. Its version is parsed out
        // of the id string, and the name part of that parse is discarded into a throwaway array.
        KMKeyPairImpl[] kmKeyPairs = new KMKeyPairImpl[pKeyIds[0].length];
        for (int i = 0; i < pKeyIds[0].length; i++) {
            kmKeyPairs[i] = new KMKeyPairImpl(pKeyIds[0][i], null, null, this);
            int[] pVersion = {0};
            WCSPKM.WCSP_KM_KeyIdStringToObject(pKeyIds[0][i], new String[1], pVersion);
            kmKeyPairs[i].version(pVersion[0]);
        }
        return kmKeyPairs;
    }

    /**
     * Collects every key pair by reading pages of 100 until one comes back short or empty. With
     * 250 keys, page 0 gives 100, page 1 brings the total to 200, page 2 adds 50 to reach 250, and
     * the loop stops because 250 is not 300.
     */
    @Override
    public KMKeyPairImpl[] getKeyPairList() throws WCSPException {
        KMKeyPairImpl[] kmKeyPairs = this.getKeyPairList(100, 0);
        int i;
        // The loop continues only while every page so far was full, meaning the total equals
        // 100*i.
        for (i = 1; kmKeyPairs.length == (100 * i); i++) {
            KMKeyPairImpl[] kmKeyPairsPage = this.getKeyPairList(100, i);
            // An empty page, which happens when the count is an exact multiple of 100, ends the
            // loop without growing the array.
            if (kmKeyPairsPage.length < 1) {
                break;
            }
            kmKeyPairs = Arrays.copyOf(kmKeyPairs, kmKeyPairs.length + kmKeyPairsPage.length);
            // Copying to offset 100*i lands exactly at the old end, because the loop condition
            // guarantees every earlier page held 100 entries.
            System.arraycopy(kmKeyPairsPage, 0, kmKeyPairs, 100 * i, kmKeyPairsPage.length);
        }
        return kmKeyPairs;
    }

    /**
     * Requests the key pair enveloped under each protection key and returns the results in the
     * same order as protectionKeys. Only the first element is null-checked up front.
     */
    @Override
    public byte[][] getEnvelopedKeyPair(String keyId, PublicKey[] protectionKeys) throws InvalidKeyException, WCSPException {
        if (null == keyId || keyId.isEmpty() || null == protectionKeys || protectionKeys.length < 1 || null == protectionKeys[0]) {
            throw new IllegalArgumentException("Argument \"keyId\" or \"protectionKeys\" is null");
        }
        String[] seqNums = new String[protectionKeys.length];
        byte[][] protectionKeyDatas = new byte[protectionKeys.length][];
        for (int i = 0; i < protectionKeys.length; i++) {
            // Each key is tagged with its index as a string ("0", "1", ...), so replies can be
            // matched back even if the native side reorders them.
            seqNums[i] = Integer.toString(i);
            protectionKeyDatas[i] = protectionKeys[i].getKeyData();
            Utils.AlgorithmVO protectionAlgorithmVO = null;
            try {
                // The signature does not declare InvalidParameterException, so it is rethrown
                // unchecked.
                protectionAlgorithmVO = Utils.newCipherAlgorithmVO(protectionKeys[i], null, null);
            } catch (InvalidParameterException e) {
                throw new RuntimeException("Unexpected exception",e);
            }
            // Every key is checked before the native call, so one key with another algorithm
            // aborts the whole request with UnsupportedOperationException before anything is sent.
            switch (protectionAlgorithmVO.id) {
                //Only one protection algorithm is supported.
                case WCSP.WCSP_SGD_SM2_3:
                    continue;
                default:
                    throw new UnsupportedOperationException();
            }
        }
        String[][] pSeqNums = {null};
        byte[][][] pEnvelopedKeyPairDatas = {null};
        WCSPKM.WCSP_KM_GetEnvelopedKeyPairs(handle(), keyId, seqNums, protectionKeyDatas, pSeqNums, pEnvelopedKeyPairDatas);
        byte[][] envelopedKeyPairDatas = new byte[protectionKeys.length][];
        // Matches returned sequence numbers to input positions. If the input is "0","1" and the
        // native side returns ["1","0"] with data [B,A], the result is [A,B]. An input with no
        // matching reply stays null, and if a number is returned twice, the later entry wins.
        for (int i = 0; i < protectionKeys.length; i++) {
            for (int j = 0; j < pSeqNums[0].length; j++) {
                if (seqNums[i].equals(pSeqNums[0][j])) {
                    envelopedKeyPairDatas[i] = pEnvelopedKeyPairDatas[0][j];
                }
            }
        }
        return envelopedKeyPairDatas;
    }

    /**
     * This versioned overload always throws UnsupportedOperationException.
     */
    @Override
    public byte[][] getEnvelopedKeyPair(String keyId, int[] versions, PublicKey protectionKey) throws InvalidKeyException, WCSPException {
        throw new UnsupportedOperationException();
    }

    /**
     * Imports a certificate, which must be non-empty, and returns an object keyed by the serial
     * number the native side assigns. The serial number goes into the constructor's second slot,
     * the same slot getCertKeyPair uses for "CertSN". Null alias and description become empty
     * strings.
     */
    @Override
    public KMCertKeyPairImpl importCertificate(String certAlias, String description, byte certData[]) throws WCSPException {
        if (null == certData || certData.length < 1) {
            throw new IllegalArgumentException("Argument \"certData\" is null");
        }
        if (null == certAlias) {
            certAlias = "";
        }
        if (null == description) {
            description = "";
        }
        String[] pCertSN = {null};
        WCSPKM.WCSP_KM_ImportCert(handle(), certAlias, description, certData, pCertSN);
        KMCertKeyPairImpl kmCertKeyPair = new KMCertKeyPairImpl(null, pCertSN[0], certAlias, this);
        kmCertKeyPair.description(description);
        return kmCertKeyPair;
    }

    /**
     * Returns the raw certificate bytes that the native side writes into pCertData[0]. The name
     * type maps to codes 1 to 5, matched case-sensitively. Version 0 is accepted.
     */
    @Override
    public byte[] exportCertificate(String nameType, String name, int version) throws InvalidParameterException, WCSPException {
        if (null == nameType || nameType.isEmpty() || null == name || name.isEmpty()) {
            throw new IllegalArgumentException("Argument \"nameType\" or \"name\" is null");
        } else if (version < 0) {
            throw new IllegalArgumentException("Argument \"version\" is illegal");
        }
        int nameTypeId = 0;
        switch (nameType) {
            case "KeyId":
                nameTypeId = 1;
                break;
            case "KeyAlias":
                nameTypeId = 2;
                break;
            case "CertAlias":
                nameTypeId = 3;
                break;
            case "CertSN":
                nameTypeId = 4;
                break;
            case "CertFP":
                nameTypeId = 5;
                break;
            default:
                throw new InvalidParameterException("Invalid nameType: " + nameType);
        }
        byte[][] pCertData = {null};
        WCSPKM.WCSP_KM_ExportCert(handle(), nameTypeId, name, version, pCertData);
        return pCertData[0];
    }

    /**
     * Builds a certificate handle locally with no native call. The first constructor slot holds a
     * fingerprint, the second a serial number and the third an alias. Unlike exportCertificate,
     * "KeyId" and "KeyAlias" are rejected here.
     */
    @Override
    public KMCertKeyPairImpl getCertKeyPair(String nameType, String name, int version) throws InvalidParameterException {
        if (null == nameType || nameType.isEmpty() || null == name || name.isEmpty()) {
            throw new IllegalArgumentException("Argument \"nameType\" or \"name\" is null");
        } else if (version < 0) {
            throw new IllegalArgumentException("Argument \"version\" is illegal");
        }
        KMCertKeyPairImpl kmCertKeyPair;
        switch (nameType) {
            case "CertAlias":
                kmCertKeyPair = new KMCertKeyPairImpl(null, null, name, this);
                break;
            case "CertSN":
                kmCertKeyPair = new KMCertKeyPairImpl(null, name, null, this);
                break;
            case "CertFP":
                kmCertKeyPair = new KMCertKeyPairImpl(name, null, null, this);
                break;
            default:
                throw new InvalidParameterException("Invalid nameType: " + nameType);
        }
        kmCertKeyPair.version(version);
        return kmCertKeyPair;
    }

    /**
     * Same validation, strategy mapping and result assembly as createKeyPair. It differs in using
     * the secret-key algorithm conversion and the native secret-key creation call.
     */
    @Override
    public KMSecretKeyImpl createSecretKey(String algorithm, AlgorithmParameterSpec algorithmParameter, String alias, String description, KeyUpdateStrategySpec keyUpdateStrategy) throws InvalidParameterException, WCSPException {
        if (null == keyUpdateStrategy) {
            throw new IllegalArgumentException("Argument \"keyUpdateStrategy\" is null");
        }
        if (null == alias) {
            alias = "";
        }
        if (null == description) {
            description = "";
        }
        Utils.AlgorithmVO algorithmVO = Utils.newSecretKeyAlgorithmVO(algorithm, algorithmParameter);
        int keyUpdateStrategyId = 0, cycleInDays = 0, aheadInDays = 0;
        if (keyUpdateStrategy instanceof KeyNoUpdateStrategySpec) {
            keyUpdateStrategyId = 0;
        } else if (keyUpdateStrategy instanceof KeyPeriodicUpdateStrategySpec) {
            keyUpdateStrategyId = 1;
            cycleInDays = ((KeyPeriodicUpdateStrategySpec)keyUpdateStrategy).cycleInDays();
            aheadInDays = ((KeyPeriodicUpdateStrategySpec)keyUpdateStrategy).aheadInDays();
            if (cycleInDays < 1 || aheadInDays < 0) {
                throw new IllegalArgumentException("Argument \"cycleInDays\" or \"aheadInDays\" is illegal");
            }
            if (cycleInDays <= aheadInDays) {
                throw new InvalidParameterException("Invalid cycleInDays and aheadInDays");
            }
        } else {
            throw new InvalidParameterException("Unknown keyUpdateStrategy object");
        }
        String[] pKeyId = {null};
        int[] pVersion = {0};
        WCSPKM.WCSP_KM_CreateSecretKey(handle(), algorithmVO, alias, description, keyUpdateStrategyId, cycleInDays, aheadInDays, pKeyId, pVersion);
        KMSecretKeyImpl kmSecretKey = new KMSecretKeyImpl(pKeyId[0], alias, keyUpdateStrategy, this);
        kmSecretKey.version(pVersion[0]);
        kmSecretKey.description(description);
        kmSecretKey.algorithm(algorithm);
        kmSecretKey.algorithmParameter(algorithmParameter);
        return kmSecretKey;
    }

    /**
     * Local handle only, like getKeyPair: "KeyId" fills the first slot, "KeyAlias" the second, and
     * version 0 is accepted.
     */
    @Override
    public KMSecretKeyImpl getSecretKey(String nameType, String name, int version) throws InvalidParameterException {
        if (null == nameType || nameType.isEmpty() || null == name || name.isEmpty()) {
            throw new IllegalArgumentException("Argument \"nameType\" or \"name\" is null");
        } else if (version < 0) {
            throw new IllegalArgumentException("Argument \"version\" is illegal");
        }
        KMSecretKeyImpl kmSecretKey;
        switch (nameType) {
            case "KeyId":
                kmSecretKey = new KMSecretKeyImpl(name, null, null, this);
                break;
            case "KeyAlias":
                kmSecretKey = new KMSecretKeyImpl(null, name, null, this);
                break;
            default:
                throw new InvalidParameterException("Invalid nameType: " + nameType);
        }
        kmSecretKey.version(version);
        return kmSecretKey;
    }

    /**
     * Validates the alias and then always throws UnsupportedOperationException.
     */
    @Override
    public KMSecretKeyImpl[] getSecretKeyList(String alias) throws WCSPException {
        if (null == alias || alias.isEmpty()) {
            throw new IllegalArgumentException("Argument \"alias\" is null");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Same paging as getKeyPairList(int, int): offset is pageSize*pageIndex, and each version is
     * parsed from its id string.
     */
    @Override
    public KMSecretKeyImpl[] getSecretKeyList(int pageSize, int pageIndex) throws WCSPException {
        if (pageSize < 1 || pageIndex < 0) {
            throw new IllegalArgumentException("Argument \"pageSize\" or \"pageIndex\" is illegal");
        }
        String[][] pKeyIds = {null};
        Utils.WCSP_LOG_D("WCSP_KM_GetSecretKeyList IN hKMService[{}{}] offset[{}] count[{}]","0x",handle(),pageSize*pageIndex,pageSize);
        JNIUtils.WCSP_CHECK("WCSP_KM_GetSecretKeyList", KMServiceJNI.wcsp_KM_GetSecretKeyList(handle(), pageSize*pageIndex, pageSize, pKeyIds));
        Utils.WCSP_LOG_D("WCSP_KM_GetSecretKeyList OUT keyIds[{}]",pKeyIds[0]);
        KMSecretKeyImpl[] kmSecretKeys = new KMSecretKeyImpl[pKeyIds[0].length];
        for (int i = 0; i < pKeyIds[0].length; i++) {
            kmSecretKeys[i] = new KMSecretKeyImpl(pKeyIds[0][i], null, null, this);
            int[] pVersion = {0};
            WCSPKM.WCSP_KM_KeyIdStringToObject(pKeyIds[0][i], new String[1], pVersion);
            kmSecretKeys[i].version(pVersion[0]);
        }
        return kmSecretKeys;
    }

    /**
     * Same full-page loop as getKeyPairList(): pages of 100 are read until one comes back short or
     * empty.
     */
    @Override
    public KMSecretKeyImpl[] getSecretKeyList() throws WCSPException {
        KMSecretKeyImpl[] kmSecretKeys = this.getSecretKeyList(100, 0);
        int i;
        for (i = 1; kmSecretKeys.length == (100 * i); i++) {
            KMSecretKeyImpl[] kmSecretKeyPage = this.getSecretKeyList(100, i);
            if (kmSecretKeyPage.length < 1) {
                break;
            }
            kmSecretKeys = Arrays.copyOf(kmSecretKeys, kmSecretKeys.length + kmSecretKeyPage.length);
            System.arraycopy(kmSecretKeyPage, 0, kmSecretKeys, 100 * i, kmSecretKeyPage.length);
        }
        return kmSecretKeys;
    }

    /**
     * Wraps the secret key under each protection key, with the same index tagging, SM2_3-only
     * check and reply matching as getEnvelopedKeyPair. The result is ordered like protectionKeys.
     */
    @Override
    public byte[][] getWrappedSecretKey(String keyId, PublicKey[] protectionKeys) throws InvalidKeyException, WCSPException {
        if (null == keyId || keyId.isEmpty() || null == protectionKeys || protectionKeys.length < 1 || null == protectionKeys[0]) {
            throw new IllegalArgumentException("Argument \"keyId\" or \"protectionKeys\" is null");
        }
        String[] seqNums = new String[protectionKeys.length];
        byte[][] protectionKeyDatas = new byte[protectionKeys.length][];
        for (int i = 0; i < protectionKeys.length; i++) {
            seqNums[i] = Integer.toString(i);
            protectionKeyDatas[i] = protectionKeys[i].getKeyData();
            Utils.AlgorithmVO protectionAlgorithmVO = null;
            try {
                protectionAlgorithmVO = Utils.newCipherAlgorithmVO(protectionKeys[i], null, null);
            } catch (InvalidParameterException e) {
                throw new RuntimeException("Unexpected exception",e);
            }
            switch (protectionAlgorithmVO.id) {
                //Only one protection algorithm is supported.
                case WCSP.WCSP_SGD_SM2_3:
                    continue;
                default:
                    throw new UnsupportedOperationException();
            }
        }
        String[][] pSeqNums = {null};
        byte[][][] pWrappedKeyDatas = {null};
        WCSPKM.WCSP_KM_GetWrappedSecretKeys(handle(), keyId, seqNums, protectionKeyDatas, pSeqNums, pWrappedKeyDatas);
        byte[][] wrappedKeyDatas = new byte[protectionKeys.length][];
        for (int i = 0; i < protectionKeys.length; i++) {
            for (int j = 0; j < pSeqNums[0].length; j++) {
                if (seqNums[i].equals(pSeqNums[0][j])) {
                    wrappedKeyDatas[i] = pWrappedKeyDatas[0][j];
                }
            }
        }
        return wrappedKeyDatas;
    }

    /**
     * Wraps several versions of one secret key under a single protection key. Here every version
     * must be at least 1, whereas the lookup methods accept 0.
     */
    @Override
    public byte[][] getWrappedSecretKey(String keyId, int[] versions, PublicKey protectionKey) throws InvalidKeyException, WCSPException {
        if (null == keyId || keyId.isEmpty() || null == versions || versions.length < 1 || null == protectionKey) {
            throw new IllegalArgumentException("Argument \"keyId\" or \"versions\" or \"protectionKey\" is null");
        } else for (int i = 0; i < versions.length; i++) {
            if (versions[i] < 1) {
                throw new IllegalArgumentException("Argument \"versions\" is illegal");
            }
        }
        byte[] protectionKeyData = protectionKey.getKeyData();
        Utils.AlgorithmVO protectionAlgorithmVO = null;
        try {
            protectionAlgorithmVO = Utils.newCipherAlgorithmVO(protectionKey, null, null);
        } catch (InvalidParameterException e) {
            throw new RuntimeException("Unexpected exception",e);
        }
        // The algorithm is checked after the key data has been read but before any native call.
        // Any id other than SM2_3 throws UnsupportedOperationException.
        switch (protectionAlgorithmVO.id) {
            //Only one protection algorithm is supported.
            case WCSP.WCSP_SGD_SM2_3:
                int[][] pVersions = {null};
                byte[][][] pWrappedKeyDatas = {null};
                WCSPKM.WCSP_KM_GetVersionedWrappedSecretKeys(handle(), keyId, versions, protectionKeyData, pVersions, pWrappedKeyDatas);
                byte[][] wrappedKeyDatas = new byte[versions.length][];
                // Results are matched by version number. If a version is requested twice, both
                // positions get the same data, and a requested version missing from the reply
                // stays null.
                for (int i = 0; i < versions.length; i++) {
                    for (int j = 0; j < pVersions[0].length; j++) {
                        if (versions[i] == pVersions[0][j]) {
                            wrappedKeyDatas[i] = pWrappedKeyDatas[0][j];
                        }
                    }
                }
                return wrappedKeyDatas;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Imports a wrapped secret key. The native side receives the deprotection key's nameTypeId and
     * name, not its key material, so it must be a key managed by this service. The returned object
     * records only the id, the alias (empty if null) and the algorithm; version and strategy are
     * not set. An expiryInDays of 0 is accepted.
     */
    @Override
    public KMSecretKeyImpl importSecretKey(String algorithm, String alias, int expiryInDays, byte wrappedKeyData[], CipherKey deprotectionKey, String deprotectionAlgorithm, AlgorithmParameterSpec deprotectionParameter) throws InvalidParameterException, InvalidKeyException, WCSPException {
        if (null == wrappedKeyData || wrappedKeyData.length < 1 || null == deprotectionKey) {
            throw new IllegalArgumentException("Argument \"wrappedKeyData\" or \"deprotectionKey\" is null");
        } else if (expiryInDays < 0) {
            throw new IllegalArgumentException("Argument \"expiryInDays\" is illegal");
        }
        if (null == alias) {
            alias = "";
        }
        // The parameter is passed as null, so only the algorithm name drives this conversion.
        Utils.AlgorithmVO algorithmVO = Utils.newSecretKeyAlgorithmVO(algorithm, null);
        KMSecretKeyImpl kmSecretKey;
        if (deprotectionKey instanceof PrivateKey) {
            PrivateKey deprotectionPrivateKey = (PrivateKey)deprotectionKey;
            // The deprotection algorithm is converted before the KMInternalKey check, so its
            // errors surface even for a key that is then rejected.
            Utils.AlgorithmVO deprotectionAlgorithmVO = Utils.newCipherAlgorithmVO(deprotectionPrivateKey, deprotectionAlgorithm, deprotectionParameter);
            if (deprotectionKey instanceof KMInternalKey) {
                KMInternalKey deprotectionKMInternalKey = (KMInternalKey)deprotectionKey;
                String[] pKeyId = {null};
                WCSPKM.WCSP_KM_ImportSecretKey(handle(), algorithmVO, alias, expiryInDays, wrappedKeyData, deprotectionKMInternalKey.nameTypeId(), deprotectionKMInternalKey.name(), deprotectionAlgorithmVO, pKeyId);
                kmSecretKey = new KMSecretKeyImpl(pKeyId[0], alias, null, this);
            } else {
                // A private key that is not a KMInternalKey cannot be named to the native side and
                // is refused.
                throw new InvalidKeyException("Invalid deprotectionKey object");
            }
        } else if (deprotectionKey instanceof KMSecretKeyImpl) {
            KMSecretKeyImpl deprotectionKMSecretKey = (KMSecretKeyImpl)deprotectionKey;
            // In the symmetric path, the caller's parameter first goes through
            // getSymmWrapperParameter; in the private-key path it is passed as given.
            Utils.AlgorithmVO deprotectionAlgorithmVO = Utils.newCipherAlgorithmVO(deprotectionKMSecretKey, deprotectionAlgorithm, Utils.getSymmWrapperParameter(deprotectionParameter));
            String[] pKeyId = {null};
            WCSPKM.WCSP_KM_ImportSecretKey(handle(), algorithmVO, alias, expiryInDays, wrappedKeyData, deprotectionKMSecretKey.nameTypeId(), deprotectionKMSecretKey.name(), deprotectionAlgorithmVO, pKeyId);
            kmSecretKey = new KMSecretKeyImpl(pKeyId[0], alias, null, this);
        } else {
            throw new InvalidKeyException("Invalid deprotectionKey object");
        }
        kmSecretKey.algorithm(algorithm);
        return kmSecretKey;
    }

    /**
     * Returns the version number that the native side writes into pVersion[0].
     */
    @Override
    public int getKeyLatestVersion(String keyId) throws WCSPException {
        if (null == keyId || keyId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"keyId\" is null");
        }
        int[] pVersion = {0};
        WCSPKM.WCSP_KM_GetKeyLatestVersion(handle(), keyId, pVersion);
        return pVersion[0];
    }

    /**
     * Applies the same strategy mapping and day-count rules as createKeyPair, but to an existing
     * key, through a checked JNI call.
     */
    @Override
    public void setKeyUpdateStrategy(String keyId, KeyUpdateStrategySpec keyUpdateStrategy) throws InvalidParameterException, WCSPException {
        if (null == keyId || keyId.isEmpty() || null == keyUpdateStrategy) {
            throw new IllegalArgumentException("Argument \"keyId\" or \"keyUpdateStrategy\" is null");
        }
        int keyUpdateStrategyId = 0, cycleInDays = 0, aheadInDays = 0;
        if (keyUpdateStrategy instanceof KeyNoUpdateStrategySpec) {
            keyUpdateStrategyId = 0;
        } else if (keyUpdateStrategy instanceof KeyPeriodicUpdateStrategySpec) {
            keyUpdateStrategyId = 1;
            cycleInDays = ((KeyPeriodicUpdateStrategySpec)keyUpdateStrategy).cycleInDays();
            aheadInDays = ((KeyPeriodicUpdateStrategySpec)keyUpdateStrategy).aheadInDays();
            if (cycleInDays < 1 || aheadInDays < 0) {
                throw new IllegalArgumentException("Argument \"cycleInDays\" or \"aheadInDays\" is illegal");
            }
            if (cycleInDays <= aheadInDays) {
                throw new InvalidParameterException("Invalid cycleInDays and aheadInDays");
            }
        } else {
            throw new InvalidParameterException("Unknown keyUpdateStrategy object");
        }
        Utils.WCSP_LOG_D("WCSP_KM_UpdateKeyPolicy IN hKMService[{}{}] keyId[{}] keyUpdateStrategy[{}] cycleInDays[{}] aheadInDays[{}]","0x",handle(),keyId,keyUpdateStrategyId,cycleInDays,aheadInDays);
        JNIUtils.WCSP_CHECK("WCSP_KM_UpdateKeyPolicy", KMServiceJNI.wcsp_KM_UpdateKeyPolicy(handle(), keyId, keyUpdateStrategyId, cycleInDays, aheadInDays));
    }

    /**
     * Null lists become empty arrays, but at least one of the two must be non-empty. For example,
     * add ["u1"] with a null remove list sends an empty remove array.
     */
    @Override
    public void updateKeyAuthority(String keyId, String[] addAuthUserList, String[] removeAuthUserList) throws WCSPException {
        if (null == keyId || keyId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"keyId\" is null");
        }
        if (null == addAuthUserList) {
            addAuthUserList = new String[0];
        }
        if (null == removeAuthUserList) {
            removeAuthUserList = new String[0];
        }
        if (addAuthUserList.length < 1 && removeAuthUserList.length < 1) {
            throw new IllegalArgumentException("Argument \"addAuthUserList\" and \"removeAuthUserList\" is null");
        }
        WCSPKM.WCSP_KM_UpdateKeyAuthority(handle(), keyId, addAuthUserList, removeAuthUserList);
    }

    /**
     * Calls the shared app-authority update with 0; removeKeyAuthority calls the same function
     * with 1.
     */
    @Override
    public void addKeyAuthority(String keyId) throws WCSPException {
        if (null == keyId || keyId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"keyId\" is null");
        }
        WCSPKM.WCSP_KM_UpdateAppKeyAuthority(handle(), keyId, 0);
    }

    /**
     * The key-authority removal runs first. If it throws, the app-authority update is not
     * attempted.
     */
    @Override
    public void removeKeyAuthority(String keyId) throws WCSPException {
        if (null == keyId || keyId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"keyId\" is null");
        }
        WCSPKM.WCSP_KM_RemoveKeyAuthority(handle(), keyId);
        WCSPKM.WCSP_KM_UpdateAppKeyAuthority(handle(), keyId, 1);
    }

    /**
     * appId and userId are not checked and are passed through as given. The privilege is sent as
     * its value field, and an expiry of 0 days is accepted.
     */
    @Override
    public void grantKeyPrivilege(String keyId, String appId, String userId, KeyPrivilege keyPrivilege, int expiryInDays) throws WCSPException {
        if (null == keyId || keyId.isEmpty() || keyPrivilege == null || expiryInDays < 0) {
            throw new IllegalArgumentException("Argument \"keyId or keyPrivilege or expiryInDays\" is null");
        }
        WCSPKM.WCSP_KM_GrantKeyPrivilege(handle(), keyId, appId, userId, keyPrivilege.value, expiryInDays);
    }

    /**
     * Mirrors grantKeyPrivilege without an expiry: appId and userId pass unchecked, and the
     * privilege's value field is sent.
     */
    @Override
    public void revokeKeyPrivilege(String keyId, String appId, String userId, KeyPrivilege keyPrivilege) throws WCSPException {
        if (null == keyId || keyId.isEmpty() || keyPrivilege == null) {
            throw new IllegalArgumentException("Argument \"keyId or keyPrivilege\" is null");
        }
        WCSPKM.WCSP_KM_RemoveKeyPrivilege(handle(), keyId, appId, userId, keyPrivilege.value);
    }

    /**
     * Logs the request and then lets WCSP_CHECK act on the native status; enableKey follows the
     * same pattern.
     */
    @Override
    public void disableKey(String keyId) throws WCSPException {
        if (null == keyId || keyId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"keyId\" is null");
        }
        Utils.WCSP_LOG_D("WCSP_KM_DisableKey IN hKMService[{}{}] keyId[{}]","0x",handle(),keyId);
        JNIUtils.WCSP_CHECK("WCSP_KM_DisableKey", KMServiceJNI.wcsp_KM_DisableKey(handle(), keyId));
    }

    @Override
    public void enableKey(String keyId) throws WCSPException {
        if (null == keyId || keyId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"keyId\" is null");
        }
        Utils.WCSP_LOG_D("WCSP_KM_EnableKey IN hKMService[{}{}] keyId[{}]","0x",handle(),keyId);
        JNIUtils.WCSP_CHECK("WCSP_KM_EnableKey", KMServiceJNI.wcsp_KM_EnableKey(handle(), keyId));
    }

    /**
     * A pending period of 0 days is accepted; only negative values are rejected.
     */
    @Override
    public void scheduleKeyDeletion(String keyId, int pendingInDays) throws WCSPException {
        if (null == keyId || keyId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"keyId\" is null");
        } else if (pendingInDays < 0) {
            throw new IllegalArgumentException("Argument \"pendingInDays\" is illegal");
        }
        Utils.WCSP_LOG_D("WCSP_KM_ScheduleKeyDeletion IN hKMService[{}{}] keyId[{}] pendingInDays[{}]","0x",handle(),keyId,pendingInDays);
        JNIUtils.WCSP_CHECK("WCSP_KM_ScheduleKeyDeletion", KMServiceJNI.wcsp_KM_ScheduleKeyDeletion(handle(), keyId, pendingInDays));
    }

    @Override
    public void cancleKeyDeletion(String keyId) throws WCSPException {
        if (null == keyId || keyId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"keyId\" is null");
        }
        Utils.WCSP_LOG_D("WCSP_KM_CancleKeyDeletion IN hKMService[{}{}] keyId[{}]","0x",handle(),keyId);
        JNIUtils.WCSP_CHECK("WCSP_KM_CancleKeyDeletion", KMServiceJNI.wcsp_KM_CancleKeyDeletion(handle(), keyId));
    }

    /**
     * Only the exact string "SM9" is accepted; any other algorithm throws
     * InvalidParameterException without a native call.
     */
    @Override
    public void registerIdentifier(String algorithm, String identity) throws InvalidParameterException, WCSPException {
        if (null == algorithm || algorithm.isEmpty() || null == identity || identity.isEmpty()) {
            throw new IllegalArgumentException("Argument \"keyId\" or \"identity\" is null");
        }
        switch (algorithm) {
            case "SM9":
                Utils.WCSP_LOG_D("WCSP_KM_InitSM9Id IN hKMService[{}{}] identity[{}]","0x",handle(),identity);
                JNIUtils.WCSP_CHECK("WCSP_KM_InitSM9Id", KMServiceJNI.wcsp_KM_InitSM9Id(handle(), identity));
                break;
            default:
                throw new InvalidParameterException("Invalid algorithm: " + algorithm);
        }
    }

    /**
     * Maps usage to a code ("ENC" to 2, "SIGN" to 1, case-sensitive) and asks the native side for
     * the key id bound to the identity. The returned identifier carries the identity, that id and
     * the caller's usage string.
     */
    @Override
    public KMIdentifierImpl getIdentifier(String usage, String identity) throws InvalidParameterException, WCSPException {
        if (null == usage || usage.isEmpty() || null == identity || identity.isEmpty()) {
            throw new IllegalArgumentException("Argument \"usage\" or \"identity\" is null");
        }
        int usageId = 0;
        switch (usage) {
            case "ENC":
                usageId = 2;
                break;
            case "SIGN":
                usageId = 1;
                break;
            default:
                throw new InvalidParameterException("Invalid usage: " + usage);
        }
        String[] pKeyId = {null};
        Utils.WCSP_LOG_D("WCSP_KM_GetSM9KeyId IN hKMService[{}{}] identity[{}] usageId[{}]","0x",handle(),identity,usageId);
        JNIUtils.WCSP_CHECK("WCSP_KM_GetSM9KeyId", KMServiceJNI.wcsp_KM_GetSM9KeyId(handle(), identity, usageId, pKeyId));
        Utils.WCSP_LOG_D("WCSP_KM_GetSM9KeyId OUT keyId[{}]",pKeyId[0]);
        return new KMIdentifierImpl(identity, pKeyId[0], usage, this);
    }

    /**
     * Resolves a specific version by fetching the current key id, splitting it into name and
     * version, and rebuilding an id for the requested version. If the latest is 3, requesting 2
     * yields the id for name plus version 2, while requesting 4 throws InvalidParameterException.
     */
    @Override
    public KMIdentifierImpl getIdentifier(String usage, String identity, int version) throws InvalidParameterException, WCSPException {
        if (null == usage || usage.isEmpty() || null == identity || identity.isEmpty()) {
            throw new IllegalArgumentException("Argument \"usage\" or \"identity\" is null");
        } else if (version < 1) {
            throw new IllegalArgumentException("Argument \"version\" is illegal");
        }
        int usageId = 0;
        switch (usage) {
            case "ENC":
                usageId = 2;
                break;
            case "SIGN":
                usageId = 1;
                break;
            default:
                throw new InvalidParameterException("Invalid usage: " + usage);
        }
        String[] pKeyId = {null};
        Utils.WCSP_LOG_D("WCSP_KM_GetSM9KeyId IN hKMService[{}{}] identity[{}] usageId[{}]","0x",handle(),identity,usageId);
        JNIUtils.WCSP_CHECK("WCSP_KM_GetSM9KeyId", KMServiceJNI.wcsp_KM_GetSM9KeyId(handle(), identity, usageId, pKeyId));
        Utils.WCSP_LOG_D("WCSP_KM_GetSM9KeyId OUT keyId[{}]",pKeyId[0]);
        String[] pName = {null};
        int[] pVersion = {0};
        WCSPKM.WCSP_KM_KeyIdStringToObject(pKeyId[0], pName, pVersion);
        if (pVersion[0] < version) {
            throw new InvalidParameterException("Invalid version: " + version);
        }
        // The slot is cleared so it can serve again as the out-parameter for the rebuilt id.
        pKeyId[0] = null;
        WCSPKM.WCSP_KM_ObjectToKeyIdString(pName[0], version, pKeyId);
        return new KMIdentifierImpl(identity, pKeyId[0], usage, this);
    }

    /**
     * Uses the same usage mapping as getIdentifier and returns the version the native side reports
     * for that identity and usage.
     */
    @Override
    public int getIdentifierLatestVersion(String usage, String identity) throws InvalidParameterException, WCSPException {
        if (null == usage || usage.isEmpty() || null == identity || identity.isEmpty()) {
            throw new IllegalArgumentException("Argument \"usage\" or \"identity\" is null");
        }
        int usageId = 0;
        switch (usage) {
            case "ENC":
                usageId = 2;
                break;
            case "SIGN":
                usageId = 1;
                break;
            default:
                throw new InvalidParameterException("Invalid usage: " + usage);
        }
        int[] pVersion = {0};
        Utils.WCSP_LOG_D("WCSP_KM_GetSM9IdLatestVersion IN hKMService[{}{}] identity[{}] usageId[{}]","0x",handle(),identity,usageId);
        JNIUtils.WCSP_CHECK("WCSP_KM_GetSM9IdLatestVersion", KMServiceJNI.wcsp_KM_GetSM9IdLatestVersion(handle(), identity, usageId, pVersion));
        Utils.WCSP_LOG_D("WCSP_KM_GetSM9IdLatestVersion OUT version[{}]",pVersion[0]);
        return pVersion[0];
    }

    /**
     * Redeclaring this protected method in this package lets other classes in
     * cn.com.brineza.wcspsdk.impl.km call it on a KMServiceImpl. The inherited method is reachable
     * only from ServiceImpl's package and its subclasses.
     */
    @Override
    protected long handle() throws WCSPException {
        return super.handle();
    }

    /**
     * Each call fetches a fresh key id, token and public key from the native side and wraps the
     * public key bytes as an SM2 PublicKey. getKMSecretKeyImportHelper uses the same native call
     * and differs only in the helper class it returns.
     */
    @Override
    public KMKeyPairImportHelperImpl getKMKeyPairImportHelper() throws WCSPException {
        String[] pKeyId = {null};
        String[] pToken = {null};
        byte[][] pPublicKeyData = {null};
        WCSPKM.WCSP_KM_GetImportKeyParams(handle(), pKeyId, pToken, pPublicKeyData);
        try {
            // createPublicKey's InvalidParameterException is not in this signature, so it is
            // rethrown unchecked.
            return new KMKeyPairImportHelperImpl(pKeyId[0], pToken[0], KeyUtils.createPublicKey("SM2", pPublicKeyData[0]), this);
        } catch (InvalidParameterException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    /**
     * Same native call and SM2 public-key construction as getKMKeyPairImportHelper, returning the
     * secret-key helper instead.
     */
    @Override
    public KMSecretKeyImportHelperImpl getKMSecretKeyImportHelper() throws WCSPException {
        String[] pKeyId = {null};
        String[] pToken = {null};
        byte[][] pPublicKeyData = {null};
        WCSPKM.WCSP_KM_GetImportKeyParams(handle(), pKeyId, pToken, pPublicKeyData);
        try {
            return new KMSecretKeyImportHelperImpl(pKeyId[0], pToken[0], KeyUtils.createPublicKey("SM2", pPublicKeyData[0]), this);
        } catch (InvalidParameterException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
    }
}
