/*
 * Implements the key-management service over a native layer. Public methods check their arguments
 * in Java and turn algorithm, usage and update-strategy objects into integer codes. They then call
 * a WCSPKM wrapper or a KMServiceJNI function, passing the handle inherited from ServiceImpl.
 * Results come back through one-element arrays that the code reads at index 0 after the call. Keys
 * are returned as KMKeyPairImpl, KMSecretKeyImpl or KMIdentifierImpl objects that hold a key id,
 * usage strings and a reference to this service. Full listings are paged in Java, and multi-key
 * wrap results are put back in the caller's order by matching sequence tags or version numbers.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMService;
import cn.com.brineza.wcspsdk.baseservice.km.KeyNoUpdateStrategySpec;
import cn.com.brineza.wcspsdk.baseservice.km.KeyPeriodicUpdateStrategySpec;
import cn.com.brineza.wcspsdk.baseservice.km.KeyUpdateStrategySpec;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;
import cn.com.brineza.wcspsdk.impl.base.WCSPKM;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;
import cn.com.brineza.wcspsdk.impl.jni.KMServiceJNI;
import cn.com.brineza.wcspsdk.util.KeyUtils;

import java.util.Arrays;

/**
 * 密钥管理服务实现
 */
public class KMServiceImpl extends ServiceImpl implements KMService {
    /**
     * Constructs a fresh instance on every call rather than caching one, so two calls give two
     * distinct service objects.
     */
    public static KMServiceImpl getInstance(PlatformImpl platform) throws WCSPException {
        // A null platform is refused with an unchecked IllegalArgumentException before the
        // superclass constructor is reached.
        if (null == platform)
            throw new IllegalArgumentException("Argument \"platform\" is null");

        return new KMServiceImpl(platform);
    }

    /**
     * Private, so instances come only through getInstance, which has already rejected a null
     * platform; the superclass receives the fixed values 1 and "KM" together with the platform.
     */
    private KMServiceImpl(PlatformImpl platform) throws WCSPException {
        super(1, "KM", platform);
    }

    /**
     * Does nothing with any arguments given; all setup happens in the constructor.
     */
    @Override
    public void init(Object... objs) {
    }

    /**
     * {@inheritDoc}
     *
     * <p>算法如下：</p>
     * <ul>
     *   <li>“SM2”：用途取值为“ENC”</li>
     * </ul>
     *
     * <p>密钥更新策略如下：</p>
     * <ul>
     *   <li>“无更新”：KeyNoUpdateStrategySpec</li>
     *   <li>“周期自动更新”：KeyPeriodicUpdateStrategySpec</li>
     * </ul>
     */
    @Override
    public KMKeyPairImpl createKeyPair(final String algorithm,
                                       final String usage,
                                       String alias,
                                       String description,
                                       final KeyUpdateStrategySpec keyUpdateStrategySpec) throws InvalidParameterException, WCSPException {
        // Null or empty algorithm or usage and a null strategy count as caller errors and raise
        // the unchecked IllegalArgumentException. Well-formed but unsupported values are reported
        // later as the checked InvalidParameterException.
        if (null == algorithm || algorithm.isEmpty() ||
                null == usage || usage.isEmpty() ||
                null == keyUpdateStrategySpec)
            throw new IllegalArgumentException("Argument \"algorithm\" or \"usage\" or \"keyUpdateStrategySpec\" is null");

        // Alias and description are optional: null becomes the empty string, so the native call
        // always receives non-null strings for both.
        if (null == alias)
            alias = "";
        if (null == description)
            description = "";

        final int algorithm_id;
        // Only "SM2" with usage "ENC" reaches the native call. Every inner case either returns or
        // throws, so nothing falls through to the outer default. A new usage case must also return
        // or throw, or it would drop into "Invalid algorithm".
        switch (algorithm) {
            case "SM2":
                // Numeric algorithm code handed to WCSP_KM_CreateKeyPair; createSecretKey sends a
                // different code for SM4.
                algorithm_id = 2;
                switch (usage) {
                    case "ENC":
                        final int strategy;
                        int cycleInDays = 0, aheadInDays = 0;
                        // Maps the strategy object to an integer. No-update becomes 0 and leaves
                        // both day counts at 0, while periodic becomes 1 and carries its day
                        // counts. Any other KeyUpdateStrategySpec subtype is refused.
                        if (keyUpdateStrategySpec instanceof KeyNoUpdateStrategySpec) {
                            strategy = 0;
                        } else if (keyUpdateStrategySpec instanceof KeyPeriodicUpdateStrategySpec) {
                            strategy = 1;
                            final KeyPeriodicUpdateStrategySpec strategySpec = (KeyPeriodicUpdateStrategySpec) keyUpdateStrategySpec;
                            // The cycle must be at least one day and the lead time must not be
                            // negative, otherwise IllegalArgumentException is thrown. The lead
                            // must also be strictly shorter than the cycle. Cycle 30 with ahead 7
                            // passes, cycle 0 fails the first check, and cycle 7 with ahead 7
                            // fails the second with InvalidParameterException.
                            if (strategySpec.cycleInDays() < 1 || strategySpec.aheadInDays() < 0)
                                throw new IllegalArgumentException("Argument \"cycleInDays\" or \"aheadInDays\" is illegal");
                            if (strategySpec.cycleInDays() <= strategySpec.aheadInDays())
                                throw new InvalidParameterException("Invalid cycleInDays and aheadInDays");

                            cycleInDays = strategySpec.cycleInDays();
                            aheadInDays = strategySpec.aheadInDays();
                        } else {
                            throw new InvalidParameterException("Unknown keyUpdateStrategySpec object");
                        }

                        // Holder for the created key id. Element 0 is read after the call and
                        // wrapped with the caller's usage and algorithm strings, which at this
                        // point can only be "ENC" and "SM2".
                        final String[] pKeyId = new String[]{null};
                        WCSPKM.WCSP_KM_CreateKeyPair(handle(), algorithm_id, alias, description,
                                strategy, cycleInDays, aheadInDays, pKeyId);
                        return new KMKeyPairImpl(pKeyId[0], usage, algorithm, this);
                    default:
                        throw new InvalidParameterException("Invalid usage: " + usage);
                }
            default:
                throw new InvalidParameterException("Invalid algorithm: " + algorithm);
        }
    }

    @Override
    public KMKeyPairImpl getKeyPair(String keyId) throws WCSPException {
        // Makes no native call: the given id is wrapped as an SM2 "ENC" key pair without any
        // lookup to confirm such a key exists or has that type.
        if (null == keyId || keyId.isEmpty())
            throw new IllegalArgumentException("Argument \"keyId\" is null");

        return new KMKeyPairImpl(keyId, "ENC", "SM2", this);
    }

    @Override
    public KMKeyPairImpl getKeyPair(String name, int version) throws WCSPException {
        // Resolves a name and a version into a key id string through WCSP_KM_ObjectToKeyIdString,
        // a call that takes no service handle. Versions are counted from 1, so 0 and negative
        // values are refused.
        if (null == name || name.isEmpty())
            throw new IllegalArgumentException("Argument \"name\" is null");

        if (version < 1)
            throw new IllegalArgumentException("Argument \"version\" is illegal");

        final String[] pKeyId = new String[]{null};
        WCSPKM.WCSP_KM_ObjectToKeyIdString(name, version, pKeyId);

        return new KMKeyPairImpl(pKeyId[0], "ENC", "SM2", this);
    }

    @Override
    public KMKeyPairImpl[] getKeyPairList(String alias, int maxCount) throws WCSPException {
        // Lists key pairs whose alias matches, passing maxCount along to the native call; maxCount
        // must be at least 1.
        if (null == alias || alias.isEmpty())
            throw new IllegalArgumentException("Argument \"alias\" is null");

        if (maxCount < 1)
            throw new IllegalArgumentException("Argument \"maxCount\" is illegal");

        final String[][] pKeyIds = new String[][]{null};
        WCSPKM.WCSP_KM_GetKeyPairListByAlias(handle(), alias, maxCount, pKeyIds);

        // The array length is the number of ids returned, which may be zero, and each id is
        // wrapped as an SM2 "ENC" key pair.
        final KMKeyPairImpl[] kmKeyPairs = new KMKeyPairImpl[pKeyIds[0].length];
        for (int i = 0; i < pKeyIds[0].length; ++i) {
            kmKeyPairs[i] = new KMKeyPairImpl(pKeyIds[0][i], "ENC", "SM2", this);
        }
        return kmKeyPairs;
    }

    @Override
    public KMKeyPairImpl[] getKeyPairList(String alias) throws WCSPException {
        // Same as the bounded alias overload, but the native call is made without a maximum count.
        if (null == alias || alias.isEmpty())
            throw new IllegalArgumentException("Argument \"alias\" is null");

        final String[][] pKeyIds = new String[][]{null};
        WCSPKM.WCSP_KM_GetKeyPairListByAlias(handle(), alias, pKeyIds);

        final KMKeyPairImpl[] kmKeyPairs = new KMKeyPairImpl[pKeyIds[0].length];
        for (int i = 0; i < pKeyIds[0].length; ++i) {
            kmKeyPairs[i] = new KMKeyPairImpl(pKeyIds[0][i], "ENC", "SM2", this);
        }
        return kmKeyPairs;
    }

    @Override
    public KMKeyPairImpl[] getKeyPairList(final int pageSize, final int pageIndex) throws WCSPException {
        // Fetches one page with a zero-based pageIndex. The offset is pageSize * pageIndex, so
        // pageSize 20 with pageIndex 3 requests offset 60 with count 20. A page with no ids gives
        // an empty array.
        if (pageSize < 1 || pageIndex < 0)
            throw new IllegalArgumentException("Argument \"pageSize\" or \"pageIndex\" is illegal");

        final String[][] pKeyIds = new String[][]{null};
        JNIUtils.WCSP_LOG_D("WCSP_KM_GetKeyPairList IN hKMService[{}{}] offset[{}] count[{}]", "0x", handle(), pageSize * pageIndex, pageSize);
        // Unlike the WCSPKM-based methods, this one calls KMServiceJNI directly and hands the
        // native status code, together with the function name, to WCSP_CHECK. The debug logs
        // around it record the handle, offset, count and the returned ids.
        JNIUtils.WCSP_CHECK("WCSP_KM_GetKeyPairList", KMServiceJNI.wcsp_KM_GetKeyPairList(handle(), pageSize * pageIndex, pageSize, pKeyIds));
        JNIUtils.WCSP_LOG_D("WCSP_KM_GetKeyPairList OUT keyIds[{}]", pKeyIds[0]);

        final KMKeyPairImpl[] kmKeyPairs = new KMKeyPairImpl[pKeyIds[0].length];
        for (int i = 0; i < pKeyIds[0].length; ++i) {
            kmKeyPairs[i] = new KMKeyPairImpl(pKeyIds[0][i], "ENC", "SM2", this);
        }
        return kmKeyPairs;
    }

    @Override
    public KMKeyPairImpl[] getKeyPairList() throws WCSPException {
        // Collects all key pairs by requesting pages of 100. The loop continues only while the
        // accumulated length equals exactly 100 * i, that is, while every page so far was full.
        // With 250 keys, page 0 gives 100, page 1 grows the array to 200, and page 2 adds 50 to
        // reach 250. Because 250 != 300, the loop then stops.
        final int PAGE_SIZE = 100;

        KMKeyPairImpl[] kmKeyPairs = getKeyPairList(PAGE_SIZE, 0);
        for (int i = 1; kmKeyPairs.length == PAGE_SIZE * i; ++i) {
            final KMKeyPairImpl[] kmKeyPairsPage = getKeyPairList(PAGE_SIZE, i);
            // With exactly 200 keys, every earlier page is full, so page 2 is requested and comes
            // back empty; this break ends the loop.
            if (kmKeyPairsPage.length < 1)
                break;

            // Grows the array by the page length, then copies the page in at offset 100 * i. That
            // offset equals the old length because the loop condition just required it.
            kmKeyPairs = Arrays.copyOf(kmKeyPairs, kmKeyPairs.length + kmKeyPairsPage.length);
            System.arraycopy(kmKeyPairsPage, 0, kmKeyPairs, PAGE_SIZE * i, kmKeyPairsPage.length);
        }
        return kmKeyPairs;
    }

    @Override
    public byte[] getEnvelopedKeyPair(String keyId, PublicKey protectionKey) throws InvalidKeyException, WCSPException {
        // Envelopes a key pair under a single public key. The protection key must be SM2, and here
        // either "SIGN" or "ENC" usage is accepted, whereas the secret-key wrapping methods accept
        // only "ENC".
        if (null == keyId || keyId.isEmpty() || null == protectionKey)
            throw new IllegalArgumentException("Argument \"keyId\" or \"protectionKey\" is null");

        switch (protectionKey.algorithm()) {
            case "SM2":
                switch (protectionKey.usage()) {
                    case "SIGN":
                    case "ENC":
                        break;
                    default:
                        throw new InvalidKeyException("Invalid protectionKey usage: " + protectionKey.usage());
                }
                break;
            default:
                throw new InvalidKeyException("Invalid protectionKey algorithm: " + protectionKey.algorithm());
        }

        // The native call receives only the raw public key bytes, not the PublicKey object.
        final byte[] protectionKeyData = protectionKey.getKeyData();

        final byte[][] pEnvelopedKeyPairData = new byte[][]{null};
        WCSPKM.WCSP_KM_GetEnvelopedKeyPair(handle(), keyId, protectionKeyData, pEnvelopedKeyPairData);

        return pEnvelopedKeyPairData[0];
    }

    @Override
    public byte[][] getEnvelopedKeyPair(String keyId, PublicKey[] protectionKeys) throws InvalidKeyException, WCSPException {
        // Each protection key is checked in turn against the same SM2 "SIGN"/"ENC" rule as the
        // single-key overload. An unsupported key aborts the whole call before anything is sent.
        if (null == keyId || keyId.isEmpty() || null == protectionKeys || protectionKeys.length < 1 || null == protectionKeys[0])
            throw new IllegalArgumentException("Argument \"keyId\" or \"protectionKeys\" is null");

        final String[] seqNums = new String[protectionKeys.length];
        final byte[][] protectionKeyDatas = new byte[protectionKeys.length][];
        for (int i = 0; i < protectionKeys.length; ++i) {
            switch (protectionKeys[i].algorithm()) {
                case "SM2":
                    switch (protectionKeys[i].usage()) {
                        case "SIGN":
                        case "ENC":
                            break;
                        default:
                            throw new InvalidKeyException("Invalid protectionKey usage: " + protectionKeys[i].usage());
                    }
                    break;
                default:
                    throw new InvalidKeyException("Invalid protectionKey algorithm: " + protectionKeys[i].algorithm());
            }
            // Each request is tagged with its array index as a decimal string ("0", "1", ...). The
            // tags come back with the results, so the output can be placed in input order.
            seqNums[i] = Integer.toString(i);
            protectionKeyDatas[i] = protectionKeys[i].getKeyData();
        }

        final String[][] pSeqNums = new String[][]{null};
        final byte[][][] pEnvelopedKeyPairDatas = new byte[][][]{null};
        WCSPKM.WCSP_KM_GetEnvelopedKeyPairs(handle(), keyId,
                seqNums, protectionKeyDatas,
                pSeqNums, pEnvelopedKeyPairDatas);

        // Rebuilds results in the caller's order by matching tags. If the native side returns tags
        // ["1","0"] with data [B, A], slot 0 gets A and slot 1 gets B. A tag that is not returned
        // leaves its slot null, so the result has one slot per protection key.
        final byte[][] envelopedKeyPairDatas = new byte[protectionKeys.length][];
        for (int i = 0; i < protectionKeys.length; ++i) {
            for (int j = 0; j < pSeqNums[0].length; ++j) {
                if (seqNums[i].equals(pSeqNums[0][j]))
                    envelopedKeyPairDatas[i] = pEnvelopedKeyPairDatas[0][j];
            }
        }

        return envelopedKeyPairDatas;
    }

    @Override
    public byte[][] getEnvelopedKeyPair(String keyId, int[] versions, PublicKey protectionKey) throws InvalidKeyException, WCSPException {
        // Versioned enveloping of key pairs is not offered; this overload throws
        // UnsupportedOperationException for any arguments.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     *
     * <p>算法如下：</p>
     * <ul>
     *   <li>“SM4”：用途取值为“ENC”</li>
     * </ul>
     *
     * <p>密钥更新策略如下：</p>
     * <ul>
     *   <li>“无更新”：KeyNoUpdateStrategySpec</li>
     *   <li>“周期自动更新”：KeyPeriodicUpdateStrategySpec</li>
     * </ul>
     */
    @Override
    public KMSecretKeyImpl createSecretKey(final String algorithm,
                                           final String usage,
                                           String alias,
                                           String description,
                                           final KeyUpdateStrategySpec keyUpdateStrategySpec) throws InvalidParameterException, WCSPException {
        // Mirrors createKeyPair, with the same argument checks and strategy mapping. Here only
        // "SM4" with usage "ENC" is accepted, and the result is a KMSecretKeyImpl.
        if (null == algorithm || algorithm.isEmpty() ||
                null == usage || usage.isEmpty() ||
                null == keyUpdateStrategySpec)
            throw new IllegalArgumentException("Argument \"algorithm\" or \"usage\" or \"keyUpdateStrategySpec\" is null");

        if (null == alias)
            alias = "";
        if (null == description)
            description = "";

        final int algorithm_id;
        switch (algorithm) {
            case "SM4":
                // Numeric algorithm code for SM4 sent to WCSP_KM_CreateSecretKey.
                algorithm_id = 1;
                switch (usage) {
                    case "ENC":
                        final int strategy;
                        int cycleInDays = 0, aheadInDays = 0;
                        // This mapping and its day-count checks also appear in createKeyPair and
                        // setKeyUpdateStrategy, so all three accept the same strategy objects with
                        // the same limits.
                        if (keyUpdateStrategySpec instanceof KeyNoUpdateStrategySpec) {
                            strategy = 0;
                        } else if (keyUpdateStrategySpec instanceof KeyPeriodicUpdateStrategySpec) {
                            strategy = 1;
                            final KeyPeriodicUpdateStrategySpec strategySpec = (KeyPeriodicUpdateStrategySpec) keyUpdateStrategySpec;
                            if (strategySpec.cycleInDays() < 1 || strategySpec.aheadInDays() < 0)
                                throw new IllegalArgumentException("Argument \"cycleInDays\" or \"aheadInDays\" is illegal");
                            if (strategySpec.cycleInDays() <= strategySpec.aheadInDays())
                                throw new InvalidParameterException("Invalid cycleInDays and aheadInDays");

                            cycleInDays = strategySpec.cycleInDays();
                            aheadInDays = strategySpec.aheadInDays();
                        } else {
                            throw new InvalidParameterException("Unknown keyUpdateStrategySpec object");
                        }

                        // Holder for the created secret-key id, read at index 0 after the call.
                        final String[] pKeyId = new String[]{null};
                        WCSPKM.WCSP_KM_CreateSecretKey(handle(), algorithm_id, alias, description,
                                strategy, cycleInDays, aheadInDays, pKeyId);
                        return new KMSecretKeyImpl(pKeyId[0], usage, algorithm, this);
                    default:
                        throw new InvalidParameterException("Invalid usage: " + usage);
                }
            default:
                throw new InvalidParameterException("Invalid algorithm: " + algorithm);
        }
    }

    @Override
    public KMSecretKeyImpl getSecretKey(String keyId) throws WCSPException {
        // Wraps the given id as an SM4 "ENC" secret key with no native lookup.
        if (null == keyId || keyId.isEmpty())
            throw new IllegalArgumentException("Argument \"keyId\" is null");

        return new KMSecretKeyImpl(keyId, "ENC", "SM4", this);
    }

    @Override
    public KMSecretKeyImpl getSecretKey(String name, int version) throws WCSPException {
        // Uses the same conversion call as getKeyPair(String, int), and no key type is passed to
        // it; only the wrapper type and algorithm string differ.
        if (null == name || name.isEmpty())
            throw new IllegalArgumentException("Argument \"name\" is null");

        if (version < 1)
            throw new IllegalArgumentException("Argument \"version\" is illegal");

        final String[] pKeyId = new String[]{null};
        WCSPKM.WCSP_KM_ObjectToKeyIdString(name, version, pKeyId);

        return new KMSecretKeyImpl(pKeyId[0], "ENC", "SM4", this);
    }

    @Override
    public KMSecretKeyImpl[] getSecretKeyList(String alias, int maxCount) throws WCSPException {
        // Alias search for secret keys, with the same rules as getKeyPairList(String, int): a
        // non-empty alias and a maxCount of at least 1.
        if (null == alias || alias.isEmpty())
            throw new IllegalArgumentException("Argument \"alias\" is null");

        if (maxCount < 1)
            throw new IllegalArgumentException("Argument \"maxCount\" is illegal");

        final String[][] pKeyIds = new String[][]{null};
        WCSPKM.WCSP_KM_GetSecretKeyListByAlias(handle(), alias, maxCount, pKeyIds);

        final KMSecretKeyImpl[] kmKeyPairs = new KMSecretKeyImpl[pKeyIds[0].length];
        for (int i = 0; i < pKeyIds[0].length; ++i) {
            kmKeyPairs[i] = new KMSecretKeyImpl(pKeyIds[0][i], "ENC", "SM4", this);
        }
        return kmKeyPairs;
    }

    @Override
    public KMSecretKeyImpl[] getSecretKeyList(String alias) throws WCSPException {
        // Unbounded alias search for secret keys; the result length is the number of ids returned.
        if (null == alias || alias.isEmpty())
            throw new IllegalArgumentException("Argument \"alias\" is null");

        final String[][] pKeyIds = new String[][]{null};
        WCSPKM.WCSP_KM_GetSecretKeyListByAlias(handle(), alias, pKeyIds);

        final KMSecretKeyImpl[] kmKeyPairs = new KMSecretKeyImpl[pKeyIds[0].length];
        for (int i = 0; i < pKeyIds[0].length; ++i) {
            kmKeyPairs[i] = new KMSecretKeyImpl(pKeyIds[0][i], "ENC", "SM4", this);
        }
        return kmKeyPairs;
    }

    @Override
    public KMSecretKeyImpl[] getSecretKeyList(final int pageSize, final int pageIndex) throws WCSPException {
        // Paged listing with the same offset arithmetic as the key-pair version: pageSize 50 with
        // pageIndex 2 requests offset 100 with count 50.
        if (pageSize < 1 || pageIndex < 0)
            throw new IllegalArgumentException("Argument \"pageSize\" or \"pageIndex\" is illegal");

        final String[][] pKeyIds = new String[][]{null};
        JNIUtils.WCSP_LOG_D("WCSP_KM_GetSecretKeyList IN hKMService[{}{}] offset[{}] count[{}]", "0x", handle(), pageSize * pageIndex, pageSize);
        JNIUtils.WCSP_CHECK("WCSP_KM_GetSecretKeyList", KMServiceJNI.wcsp_KM_GetSecretKeyList(handle(), pageSize * pageIndex, pageSize, pKeyIds));
        JNIUtils.WCSP_LOG_D("WCSP_KM_GetSecretKeyList OUT keyIds[{}]", pKeyIds[0]);

        final KMSecretKeyImpl[] kmSecretKeys = new KMSecretKeyImpl[pKeyIds[0].length];
        for (int i = 0; i < pKeyIds[0].length; ++i) {
            kmSecretKeys[i] = new KMSecretKeyImpl(pKeyIds[0][i], "ENC", "SM4", this);
        }
        return kmSecretKeys;
    }

    @Override
    public KMSecretKeyImpl[] getSecretKeyList() throws WCSPException {
        // Gathers every secret key with the same page-of-100 loop as getKeyPairList(); growth
        // stops on a short or empty page.
        final int PAGE_SIZE = 100;

        KMSecretKeyImpl[] kmSecretKeys = getSecretKeyList(PAGE_SIZE, 0);
        for (int i = 1; kmSecretKeys.length == PAGE_SIZE * i; ++i) {
            final KMSecretKeyImpl[] kmSecretKeyPage = getSecretKeyList(PAGE_SIZE, i);
            if (kmSecretKeyPage.length < 1)
                break;

            kmSecretKeys = Arrays.copyOf(kmSecretKeys, kmSecretKeys.length + kmSecretKeyPage.length);
            System.arraycopy(kmSecretKeyPage, 0, kmSecretKeys, PAGE_SIZE * i, kmSecretKeyPage.length);
        }
        return kmSecretKeys;
    }

    @Override
    public byte[] getWrappedSecretKey(String keyId, PublicKey protectionKey) throws InvalidKeyException, WCSPException {
        // Wraps one secret key under a public key. The protection key must be SM2 with usage
        // "ENC", and "SIGN" is refused here.
        if (null == keyId || keyId.isEmpty() || null == protectionKey)
            throw new IllegalArgumentException("Argument \"keyId\" or \"protectionKey\" is null");

        switch (protectionKey.algorithm()) {
            case "SM2":
                switch (protectionKey.usage()) {
                    case "ENC":
                        break;
                    default:
                        throw new InvalidKeyException("Invalid protectionKey usage: " + protectionKey.usage());
                }
                break;
            default:
                throw new InvalidKeyException("Invalid protectionKey algorithm: " + protectionKey.algorithm());
        }

        final byte[] protectionKeyData = protectionKey.getKeyData();

        final byte[][] pWrappedKeyData = new byte[][]{null};
        WCSPKM.WCSP_KM_GetWrappedSecretKey(handle(), keyId, protectionKeyData, pWrappedKeyData);

        return pWrappedKeyData[0];
    }

    @Override
    @Deprecated
    public byte[] getWrappedSecretKey(String keyId, String protectionKeyId, byte[] protectionIV) throws WCSPException {
        // Protects the key with another secret key, given by its id, plus an IV instead of a
        // public key. A null or zero-length IV is refused along with null or empty ids.
        if (null == keyId || keyId.isEmpty() ||
                null == protectionKeyId || protectionKeyId.isEmpty() ||
                null == protectionIV || protectionIV.length < 1)
            throw new IllegalArgumentException("Argument \"keyId\" or \"protectionKeyId\" or \"protectionIV\" is null");

        final byte[][] pWrappedKeyData = new byte[][]{null};
        WCSPKM.WCSP_KM_GetWrappedSecretKeyBySecretKey(handle(), keyId, protectionKeyId, protectionIV, pWrappedKeyData);

        return pWrappedKeyData[0];
    }

    @Override
    public byte[][] getWrappedSecretKey(String keyId, PublicKey[] protectionKeys) throws InvalidKeyException, WCSPException {
        // Multi-key wrapping uses the same index-tag scheme and reordering as the multi-key
        // getEnvelopedKeyPair, but only SM2 "ENC" protection keys are allowed.
        if (null == keyId || keyId.isEmpty() || null == protectionKeys || protectionKeys.length < 1 || null == protectionKeys[0])
            throw new IllegalArgumentException("Argument \"keyId\" or \"protectionKeys\" is null");

        final String[] seqNums = new String[protectionKeys.length];
        final byte[][] protectionKeyDatas = new byte[protectionKeys.length][];
        for (int i = 0; i < protectionKeys.length; ++i) {
            switch (protectionKeys[i].algorithm()) {
                case "SM2":
                    switch (protectionKeys[i].usage()) {
                        case "ENC":
                            break;
                        default:
                            throw new InvalidKeyException("Invalid protectionKey usage: " + protectionKeys[i].usage());
                    }
                    break;
                default:
                    throw new InvalidKeyException("Invalid protectionKey algorithm: " + protectionKeys[i].algorithm());
            }
            seqNums[i] = Integer.toString(i);
            protectionKeyDatas[i] = protectionKeys[i].getKeyData();
        }

        final String[][] pSeqNums = new String[][]{null};
        final byte[][][] pWrappedKeyDatas = new byte[][][]{null};
        WCSPKM.WCSP_KM_GetWrappedSecretKeys(handle(), keyId,
                seqNums, protectionKeyDatas,
                pSeqNums, pWrappedKeyDatas);

        final byte[][] wrappedKeyDatas = new byte[protectionKeys.length][];
        for (int i = 0; i < protectionKeys.length; ++i) {
            for (int j = 0; j < pSeqNums[0].length; ++j) {
                if (seqNums[i].equals(pSeqNums[0][j]))
                    wrappedKeyDatas[i] = pWrappedKeyDatas[0][j];
            }
        }

        return wrappedKeyDatas;
    }

    @Override
    public byte[][] getWrappedSecretKey(String keyId, int[] versions, PublicKey protectionKey) throws InvalidKeyException, WCSPException {
        // Wraps several versions of one secret key under one public key. Every requested version
        // must be at least 1, and a single bad entry fails the whole call before any native work.
        if (null == keyId || keyId.isEmpty() || null == versions || versions.length < 1 || null == protectionKey)
            throw new IllegalArgumentException("Argument \"keyId\" or \"versions\" or \"protectionKey\" is null");
        for (int i = 0; i < versions.length; ++i) {
            if (versions[i] < 1)
                throw new IllegalArgumentException("Argument \"versions\" is illegal");
        }

        switch (protectionKey.algorithm()) {
            case "SM2":
                switch (protectionKey.usage()) {
                    case "ENC":
                        break;
                    default:
                        throw new InvalidKeyException("Invalid protectionKey usage: " + protectionKey.usage());
                }
                break;
            default:
                throw new InvalidKeyException("Invalid protectionKey algorithm: " + protectionKey.algorithm());
        }

        final byte[] protectionKeyData = protectionKey.getKeyData();

        final int[][] pVersions = new int[][]{null};
        final byte[][][] pWrappedKeyDatas = new byte[][][]{null};
        WCSPKM.WCSP_KM_GetVersionedWrappedSecretKeys(handle(), keyId, versions, protectionKeyData, pVersions, pWrappedKeyDatas);

        // Matches results back by version number rather than by tags. Requested versions {3, 1}
        // with returned versions [1, 3] and data [X, Y] give {Y, X}. A version that is not
        // returned stays null, and a version listed twice gets the same data in both slots.
        final byte[][] wrappedKeyDatas = new byte[versions.length][];
        for (int i = 0; i < versions.length; ++i) {
            for (int j = 0; j < pVersions[0].length; ++j) {
                if (versions[i] == pVersions[0][j])
                    wrappedKeyDatas[i] = pWrappedKeyDatas[0][j];
            }
        }

        return wrappedKeyDatas;
    }

    @Override
    public int getKeyLatestVersion(String keyId) throws WCSPException {
        // Reads the newest version number of a key through a one-element int holder that starts at
        // 0.
        if (null == keyId || keyId.isEmpty())
            throw new IllegalArgumentException("Argument \"keyId\" is null");

        final int[] pVersion = new int[]{0};
        WCSPKM.WCSP_KM_GetKeyLatestVersion(handle(), keyId, pVersion);
        return pVersion[0];
    }

    @Override
    public void updateKeyAuthority(String keyId, String[] addAuthUserList, String[] removeAuthUserList) throws WCSPException {
        if (null == keyId || keyId.isEmpty())
            throw new IllegalArgumentException("Argument \"keyId\" is null");

        // Null lists count as empty, but at least one list must be non-empty, so a call that
        // changes nothing is refused. For example, add = null with remove = {} throws, while add =
        // {"u1"} with remove = null sends one addition and an empty removal array.
        if (null == addAuthUserList)
            addAuthUserList = new String[0];
        if (null == removeAuthUserList)
            removeAuthUserList = new String[0];
        if (addAuthUserList.length < 1 && removeAuthUserList.length < 1)
            throw new IllegalArgumentException("Argument \"addAuthUserList\" and \"removeAuthUserList\" is null");

        WCSPKM.WCSP_KM_UpdateKeyAuthority(handle(), keyId, addAuthUserList, removeAuthUserList);
    }

    @Override
    public void addKeyAuthority(String keyId) throws WCSPException {
        // Calls WCSP_KM_UpdateAppKeyAuthority with 0 as its last argument; removeKeyAuthority uses
        // the same call with 1.
        if (null == keyId || keyId.isEmpty())
            throw new IllegalArgumentException("Argument \"keyId\" is null");

        WCSPKM.WCSP_KM_UpdateAppKeyAuthority(handle(), keyId, 0);
    }

    @Override
    public void removeKeyAuthority(String keyId) throws WCSPException {
        // Makes two native calls in fixed order: WCSP_KM_RemoveKeyAuthority first, then
        // WCSP_KM_UpdateAppKeyAuthority with 1, the counterpart of the 0 sent by addKeyAuthority.
        // The second call runs only after the first returns normally.
        if (null == keyId || keyId.isEmpty())
            throw new IllegalArgumentException("Argument \"keyId\" is null");

        WCSPKM.WCSP_KM_RemoveKeyAuthority(handle(), keyId);
        WCSPKM.WCSP_KM_UpdateAppKeyAuthority(handle(), keyId, 1);
    }

    /**
     * {@inheritDoc}
     *
     * <p>密钥更新策略如下：</p>
     * <ul>
     *   <li>“无更新”：KeyNoUpdateStrategySpec</li>
     *   <li>“周期自动更新”：KeyPeriodicUpdateStrategySpec</li>
     * </ul>
     */
    @Override
    public void setKeyUpdateStrategy(final String keyId, final KeyUpdateStrategySpec keyUpdateStrategySpec) throws InvalidParameterException, WCSPException {
        // Changes the strategy of an existing key using the same validation as key creation; for
        // KeyNoUpdateStrategySpec, strategy 0 is sent with both day counts 0.
        if (null == keyId || keyId.isEmpty() ||
                null == keyUpdateStrategySpec)
            throw new IllegalArgumentException("Argument \"keyId\" or \"keyUpdateStrategySpec\" is null");

        final int strategy;
        int cycleInDays = 0, aheadInDays = 0;
        if (keyUpdateStrategySpec instanceof KeyNoUpdateStrategySpec) {
            strategy = 0;
        } else if (keyUpdateStrategySpec instanceof KeyPeriodicUpdateStrategySpec) {
            strategy = 1;
            final KeyPeriodicUpdateStrategySpec strategySpec = (KeyPeriodicUpdateStrategySpec) keyUpdateStrategySpec;
            if (strategySpec.cycleInDays() < 1 || strategySpec.aheadInDays() < 0)
                throw new IllegalArgumentException("Argument \"cycleInDays\" or \"aheadInDays\" is illegal");
            if (strategySpec.cycleInDays() <= strategySpec.aheadInDays())
                throw new InvalidParameterException("Invalid cycleInDays and aheadInDays");

            cycleInDays = strategySpec.cycleInDays();
            aheadInDays = strategySpec.aheadInDays();
        } else {
            throw new InvalidParameterException("Unknown keyUpdateStrategySpec object");
        }

        // Logs the strategy code and day counts, then calls KMServiceJNI.wcsp_KM_UpdateKeyPolicy
        // directly and passes its status to WCSP_CHECK.
        JNIUtils.WCSP_LOG_D("WCSP_KM_UpdateKeyPolicy IN hKMService[{}{}] keyId[{}] keyUpdateStrategy[{}] cycleInDays[{}] aheadInDays[{}]",
                "0x", handle(), keyId, strategy, cycleInDays, aheadInDays);
        JNIUtils.WCSP_CHECK("WCSP_KM_UpdateKeyPolicy",
                KMServiceJNI.wcsp_KM_UpdateKeyPolicy(handle(), keyId, strategy, cycleInDays, aheadInDays));
    }

    @Override
    public void disableKey(final String keyId) throws WCSPException {
        // Only checks that the id is non-empty before the native call; enableKey below reverses
        // this call for the same id.
        if (null == keyId || keyId.isEmpty())
            throw new IllegalArgumentException("Argument \"keyId\" is null");

        JNIUtils.WCSP_LOG_D("WCSP_KM_DisableKey IN hKMService[{}{}] keyId[{}]", "0x", handle(), keyId);
        JNIUtils.WCSP_CHECK("WCSP_KM_DisableKey", KMServiceJNI.wcsp_KM_DisableKey(handle(), keyId));
    }

    @Override
    public void enableKey(final String keyId) throws WCSPException {
        // Re-enables a key by id, with the same logging and status-check pattern as disableKey.
        if (null == keyId || keyId.isEmpty())
            throw new IllegalArgumentException("Argument \"keyId\" is null");

        JNIUtils.WCSP_LOG_D("WCSP_KM_EnableKey IN hKMService[{}{}] keyId[{}]", "0x", handle(), keyId);
        JNIUtils.WCSP_CHECK("WCSP_KM_EnableKey", KMServiceJNI.wcsp_KM_EnableKey(handle(), keyId));
    }

    @Override
    public void scheduleKeyDeletion(final String keyId, final int pendingInDays) throws WCSPException {
        if (null == keyId || keyId.isEmpty())
            throw new IllegalArgumentException("Argument \"keyId\" is null");
        // A pendingInDays of 0 passes this check; only negative values are refused, and the value
        // is forwarded unchanged.
        if (pendingInDays < 0)
            throw new IllegalArgumentException("Argument \"pendingInDays\" is illegal");

        JNIUtils.WCSP_LOG_D("WCSP_KM_ScheduleKeyDeletion IN hKMService[{}{}] keyId[{}] pendingInDays[{}]", "0x", handle(), keyId, pendingInDays);
        JNIUtils.WCSP_CHECK("WCSP_KM_ScheduleKeyDeletion", KMServiceJNI.wcsp_KM_ScheduleKeyDeletion(handle(), keyId, pendingInDays));
    }

    @Override
    public void cancleKeyDeletion(final String keyId) throws WCSPException {
        // Cancels a deletion scheduled by scheduleKeyDeletion for the given key id.
        if (null == keyId || keyId.isEmpty())
            throw new IllegalArgumentException("Argument \"keyId\" is null");

        JNIUtils.WCSP_LOG_D("WCSP_KM_CancleKeyDeletion IN hKMService[{}{}] keyId[{}]", "0x", handle(), keyId);
        JNIUtils.WCSP_CHECK("WCSP_KM_CancleKeyDeletion", KMServiceJNI.wcsp_KM_CancleKeyDeletion(handle(), keyId));
    }

    /**
     * {@inheritDoc}
     *
     * <p>算法如下：</p>
     * <ul>
     *   <li>“SM9”</li>
     * </ul>
     */
    @Override
    public void registerIdentifier(final String algorithm, final String identity) throws InvalidParameterException, WCSPException {
        if (null == algorithm || algorithm.isEmpty() ||
                null == identity || identity.isEmpty())
            throw new IllegalArgumentException("Argument \"keyId\" or \"identity\" is null");

        // Only "SM9" is accepted; any other non-empty algorithm throws InvalidParameterException
        // without a native call.
        switch (algorithm) {
            case "SM9":
                JNIUtils.WCSP_LOG_D("WCSP_KM_InitSM9Id IN hKMService[{}{}] identity[{}]", "0x", handle(), identity);
                JNIUtils.WCSP_CHECK("WCSP_KM_InitSM9Id", KMServiceJNI.wcsp_KM_InitSM9Id(handle(), identity));
                break;
            default:
                throw new InvalidParameterException("Invalid algorithm: " + algorithm);
        }
    }

    @Override
    public KMIdentifierImpl getIdentifier(final String usage, final String identity) throws InvalidParameterException, WCSPException {
        if (null == usage || usage.isEmpty() ||
                null == identity || identity.isEmpty())
            throw new IllegalArgumentException("Argument \"usage\" or \"identity\" is null");

        final int usage_id;
        // Maps usage to a numeric id, "SIGN" to 0 and "ENC" to 1. The native layer then returns
        // the key id bound to that identity and usage, which is wrapped with the identity and
        // usage strings.
        switch (usage) {
            case "SIGN":
                usage_id = 0;
                break;
            case "ENC":
                usage_id = 1;
                break;
            default:
                throw new InvalidParameterException("Invalid usage: " + usage);
        }

        final String[] pKeyId = new String[]{null};
        JNIUtils.WCSP_LOG_D("WCSP_KM_GetSM9KeyId IN hKMService[{}{}] identity[{}] usageId[{}]", "0x", handle(), identity, usage_id);
        JNIUtils.WCSP_CHECK("WCSP_KM_GetSM9KeyId", KMServiceJNI.wcsp_KM_GetSM9KeyId(handle(), identity, usage_id, pKeyId));
        JNIUtils.WCSP_LOG_D("WCSP_KM_GetSM9KeyId OUT keyId[{}]", pKeyId[0]);

        return new KMIdentifierImpl(identity, pKeyId[0], usage, this);
    }

    @Override
    public KMIdentifierImpl getIdentifier(final String usage, final String identity, final int version) throws InvalidParameterException, WCSPException {
        // Version-specific lookup in three steps: fetch the current key id for the identity and
        // usage, split it into a name and a version, then rebuild an id for the requested version
        // from the same name.
        if (null == usage || usage.isEmpty() ||
                null == identity || identity.isEmpty())
            throw new IllegalArgumentException("Argument \"usage\" or \"identity\" is null");
        if (version < 1)
            throw new IllegalArgumentException("Argument \"version\" is illegal");

        final int usage_id;
        switch (usage) {
            case "SIGN":
                usage_id = 0;
                break;
            case "ENC":
                usage_id = 1;
                break;
            default:
                throw new InvalidParameterException("Invalid usage: " + usage);
        }

        String[] pKeyId = new String[]{null};
        JNIUtils.WCSP_LOG_D("WCSP_KM_GetSM9KeyId IN hKMService[{}{}] identity[{}] usageId[{}]", "0x", handle(), identity, usage_id);
        JNIUtils.WCSP_CHECK("WCSP_KM_GetSM9KeyId", KMServiceJNI.wcsp_KM_GetSM9KeyId(handle(), identity, usage_id, pKeyId));
        JNIUtils.WCSP_LOG_D("WCSP_KM_GetSM9KeyId OUT keyId[{}]", pKeyId[0]);

        final String[] pName = new String[]{null};
        final int[] pVersion = new int[]{0};
        WCSPKM.WCSP_KM_KeyIdStringToObject(pKeyId[0], pName, pVersion);
        // A requested version newer than the current one is refused. If the current version is 3,
        // asking for 2 yields the id for that name at version 2, while asking for 4 throws
        // InvalidParameterException.
        if (pVersion[0] < version)
            throw new InvalidParameterException("Invalid version: " + version);
        // Clears the holder so it can be reused as the output of the conversion call.
        pKeyId[0] = null;
        WCSPKM.WCSP_KM_ObjectToKeyIdString(pName[0], version, pKeyId);

        return new KMIdentifierImpl(identity, pKeyId[0], usage, this);
    }

    @Override
    public int getIdentifierLatestVersion(final String usage, final String identity) throws InvalidParameterException, WCSPException {
        if (null == usage || usage.isEmpty() ||
                null == identity || identity.isEmpty())
            throw new IllegalArgumentException("Argument \"usage\" or \"identity\" is null");

        // Same usage codes as getIdentifier; the result is the newest version reported for that
        // identity and usage.
        final int usage_id;
        switch (usage) {
            case "SIGN":
                usage_id = 0;
                break;
            case "ENC":
                usage_id = 1;
                break;
            default:
                throw new InvalidParameterException("Invalid usage: " + usage);
        }

        final int[] pVersion = new int[]{0};
        JNIUtils.WCSP_LOG_D("WCSP_KM_GetSM9IdLatestVersion IN hKMService[{}{}] identity[{}] usageId[{}]", "0x", handle(), identity, usage_id);
        JNIUtils.WCSP_CHECK("WCSP_KM_GetSM9IdLatestVersion", KMServiceJNI.wcsp_KM_GetSM9IdLatestVersion(handle(), identity, usage_id, pVersion));
        JNIUtils.WCSP_LOG_D("WCSP_KM_GetSM9IdLatestVersion OUT version[{}]", pVersion[0]);

        return pVersion[0];
    }

    @Override
    public KMKeyPairImportHelperImpl getKMKeyPairImportHelper() throws WCSPException {
        // Fetches the import parameters, a key id, a token and public key bytes, then turns the
        // bytes into an SM2 "ENC" public key for the helper.
        final String[] pKeyId = new String[]{null};
        final String[] pToken = new String[]{null};
        final byte[][] pPublicKeyData = new byte[][]{null};
        getImportKeyParams(pKeyId, pToken, pPublicKeyData);

        try {
            return new KMKeyPairImportHelperImpl(handle(), pKeyId[0], pToken[0],
                    KeyUtils.createPublicKeySM2("ENC", pPublicKeyData[0]),
                    this);
        } catch (InvalidParameterException e) {
            // An InvalidParameterException from createPublicKeySM2 is rethrown as an unchecked
            // RuntimeException, so this method does not have to declare it.
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    @Override
    public KMSecretKeyImportHelperImpl getKMSecretKeyImportHelper() throws WCSPException {
        // Uses the same parameter fetch as getKMKeyPairImportHelper but builds a
        // KMSecretKeyImportHelperImpl. Both helpers receive the raw handle as well as this
        // service.
        final String[] pKeyId = new String[]{null};
        final String[] pToken = new String[]{null};
        final byte[][] pPublicKeyData = new byte[][]{null};
        getImportKeyParams(pKeyId, pToken, pPublicKeyData);

        try {
            return new KMSecretKeyImportHelperImpl(handle(), pKeyId[0], pToken[0],
                    KeyUtils.createPublicKeySM2("ENC", pPublicKeyData[0]),
                    this);
        } catch (InvalidParameterException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    /**
     * Shared by both helper factories: one native call receives all three holders, and the caller
     * reads each at index 0.
     */
    private void getImportKeyParams(final String[] pKeyId, final String[] pToken, final byte[][] pPublicKeyData) throws WCSPException {
        WCSPKM.WCSP_KM_GetImportKeyParams(handle(), pKeyId, pToken, pPublicKeyData);
    }

    /**
     * Redeclares the inherited accessor so classes in this package can call it. With only
     * ServiceImpl's protected declaration, access would reach only subclasses and ServiceImpl's
     * own package.
     */
    @Override
    protected long handle() {
        return super.handle();
    }
}
