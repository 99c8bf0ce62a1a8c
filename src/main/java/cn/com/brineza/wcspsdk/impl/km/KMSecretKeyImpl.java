/*
 * Secret-key view of a key held by the key-management service: it exports the key wrapped under
 * another key, rotates it and reports its byte length. Wrapping takes one of three native paths,
 * depending on whether the protection key is a service-held public key, an external public key or
 * another service secret key. The key ID is resolved lazily from the alias and cached. updateKey
 * replaces the cached ID and version with the ones the service returns.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.CipherKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMSecretKey;
import cn.com.brineza.wcspsdk.baseservice.km.KeyUpdateStrategySpec;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSP;
import cn.com.brineza.wcspsdk.impl.base.WCSPKM;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;
import cn.com.brineza.wcspsdk.impl.jni.KMServiceJNI;

public class KMSecretKeyImpl extends KMKeyImpl implements KMSecretKey {
    /* ***********************************************************************
     *
     * Public
     *
     *********************************************************************** */
    @Override
    public byte[] getWrapped(CipherKey protectionKey
            , String protectionAlgorithm
            , AlgorithmParameterSpec protectionParameter
    ) throws
            InvalidParameterException, InvalidKeyException
            , WCSPException {
        byte[] wrappedKeyData = null;

        // A null key is rejected with the unchecked IllegalArgumentException rather than one of
        // the declared checked exceptions.
        if (null == protectionKey) {
            throw new IllegalArgumentException("Argument \"protectionKey\" is null");
        } else {
            final Utils.AlgorithmVO protectionAlgorithmVO;
            final KMInternalKey protectionKMInternalKey;
            final PublicKey protectionPublicKey;
            final KMSecretKeyImpl protectionKMSecretKey;

            if(protectionKey instanceof PublicKey) {
                protectionPublicKey = (PublicKey) protectionKey;
                // The algorithm VO is built before the branch, so an invalid algorithm or
                // parameter fails first for both internal and external public keys.
                protectionAlgorithmVO = Utils.newCipherAlgorithmVO(protectionPublicKey, protectionAlgorithm, protectionParameter);

                // For a service-held public key, both keys are named by name type and name and the
                // full algorithm VO is passed, so the service wraps without exporting either key.
                if (protectionKey instanceof KMInternalKey) {
                    protectionKMInternalKey = (KMInternalKey) protectionKey;
                    final byte[][] pWrappedKeyData = {null};
                    WCSPKM.WCSP_KM_GetWrappedSecretKey(service().handle()
                            , nameTypeId(), name()
                            , protectionKMInternalKey.nameTypeId(), protectionKMInternalKey.name()
                            , protectionAlgorithmVO
                            , /*out*/ pWrappedKeyData
                    );
                    wrappedKeyData = pWrappedKeyData[0];
                } else {
                    // For an external public key, only WCSP_SGD_SM2_3 is accepted; the raw key
                    // bytes and this key's ID go to the service, and other algorithms throw
                    // UnsupportedOperationException.
                    switch (protectionAlgorithmVO.id) {
                        case WCSP.WCSP_SGD_SM2_3: {
                            final byte[][] pWrappedKeyData = {null};
                            WCSPKM.WCSP_KM_GetWrappedSecretKey(service().handle(), getKeyId()
                                    , protectionPublicKey.getKeyData()
                                    , pWrappedKeyData);
                            wrappedKeyData = pWrappedKeyData[0];
                            break;
                        }
                        default:
                            throw new UnsupportedOperationException();
                    }
                }
            } else {
                // A secret protection key must be this implementation class. Its parameter first
                // goes through getSymmWrapperParameter, and then both keys are named by name type
                // and name. Any other CipherKey throws InvalidKeyException.
                if(protectionKey instanceof KMSecretKeyImpl) {
                    protectionKMSecretKey = (KMSecretKeyImpl) protectionKey;
                    protectionAlgorithmVO = Utils.newCipherAlgorithmVO(protectionKMSecretKey, protectionAlgorithm, Utils.getSymmWrapperParameter(protectionParameter));
                    final byte[][] pWrappedKeyData = {null};
                    WCSPKM.WCSP_KM_GetWrappedSecretKey(service().handle(), nameTypeId(), name()
                            , protectionKMSecretKey.nameTypeId(), protectionKMSecretKey.name(), protectionAlgorithmVO
                            , /*out*/ pWrappedKeyData
                    );
                    wrappedKeyData = pWrappedKeyData[0];
                } else {
                    throw new InvalidKeyException("Invalid protectionKey object");
                }
            }
        }
        return wrappedKeyData;
    }

    @Override
    public byte[][] getWrapped(PublicKey[] protectionKeys) throws InvalidKeyException, WCSPException {
        // The service does the batch work for the resolved key ID; getKeyId may first query the
        // service by alias.
        return service().getWrappedSecretKey(getKeyId(), protectionKeys);
    }

    @Override
    public byte[][] getWrapped(int[] versions, PublicKey protectionKey) throws InvalidKeyException, WCSPException {
        // Same as above, but for the listed versions of this key under one protection key.
        return service().getWrappedSecretKey(getKeyId(), versions, protectionKey);
    }

    @Override
    public String getKeyId() throws WCSPException {
        // When the object was built without a key ID, the ID is looked up by alias once and
        // cached, and later calls reuse the cached value.
        if (null == keyId()) {
            final String[] pKeyId = {null};
            WCSPKM.WCSP_KM_GetSecretKeyByAlias(service().handle(), alias(), pKeyId);
            keyId(pKeyId[0]);
        }
        return keyId();
    }

    @Override
    public void updateKey() throws WCSPException {
        // The current ID goes in and the updated ID comes back in the same array slot.
        String[] pKeyId = {getKeyId()};
        Utils.WCSP_LOG_D("WCSP_KM_UpdateSecretKey IN hKMService[{}{}] keyId[{}]"
                , "0x", service().handle(), pKeyId[0]);
        // The cached ID and version below are only changed after this call has returned.
        JNIUtils.WCSP_CHECK("WCSP_KM_UpdateSecretKey", KMServiceJNI.wcsp_KM_UpdateSecretKey(service().handle(), pKeyId));
        Utils.WCSP_LOG_D("WCSP_UpdateSecretKey OUT keyId[{}]", pKeyId[0]);

        int[] pVersion = {0};
        // The new ID is parsed into a name and a version; the name goes to a throwaway array and
        // only the version is kept.
        WCSPKM.WCSP_KM_KeyIdStringToObject(pKeyId[0], /*pSecretKeyName*/new String[1], pVersion);
        keyId(pKeyId[0]);
        version(pVersion[0]);
    }

    @Override
    public String type() {
        return "SecretKey";
    }

    @Override
    public int length() {
        // Only SM4 is known, with a 16-byte (128-bit) key; a null or any other algorithm falls
        // through to UnsupportedOperationException.
        if (null != algorithm()) {
            switch (algorithm()) {
                case "SM4": {
                    return 16;
                }
                default: {
                    // nop
                }
            }
        }
        throw new UnsupportedOperationException();
    }
    /* ***********************************************************************
     *
     * Internal
     *
     *********************************************************************** */

    KMSecretKeyImpl(String keyId, String alias, KeyUpdateStrategySpec keyUpdateStrategy, KMServiceImpl kmService) {
        super(keyId, alias, keyUpdateStrategy, kmService);
    }
}
