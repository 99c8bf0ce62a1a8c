/*
 * Runs a session key agreement through the native WCSPCO layer and hands the agreed key out as a
 * SessionKeyImpl. init picks one of two paths. When the parameters already name a peer public key,
 * WCSP_CO_AgreeSessionKey finishes at once and stores hSecretKey, which only the no-argument
 * agreeSessionKey returns. Otherwise WCSP_CO_AgreeSessionKeyInit leaves an open hContext, and one
 * of the three argument-taking overloads completes it, chosen by algorithm name. The first
 * successful agreement call consumes the handle, and close releases whatever handle is still held
 * along with the own private key helper.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyAgreementParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.SessionKeyAgreement;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

/**
 * 会话密钥协商
 *
 */
public class SessionKeyAgreementImpl extends COObjectImpl implements SessionKeyAgreement {

    /**
     * Completes a context opened by init for DH or ECDH, where only the peer public key feeds the
     * final step, so the agreement data and peer id slots get empty arrays. Any other algorithm
     * falls out of the switch to UnsupportedOperationException.
     */
    @Override
    public SessionKeyImpl agreeSessionKey(PublicKey peerPublicKey) throws InvalidKeyException, WCSPException {
        if (null == peerPublicKey)
            throw new IllegalArgumentException("Argument \"peerPublicKey\" is null");
        // hContext is 0 when init took the one-shot path or when an earlier agreement call already
        // consumed the context.
        if (0 == hContext)
            throw new UnsupportedOperationException();
        switch (algorithm()) {
            case "DH":
            case "ECDH":
                // try-with-resources closes the peer key helper after the native call, whether it
                // succeeds or throws.
                try (KeyHelper peerPublicKeyHelper = getKeyHelper(peerPublicKey)) {
                    long[] phSecretKey = new long[]{0};
                    WCSPCO.WCSP_CO_AgreeSessionKeyFinal(hContext, peerPublicKeyHelper.hKey(),
                            new byte[0], new byte[0], phSecretKey);
                    // The new key takes over the native secret key handle; its wrapped data is
                    // null, so its getWrapped() throws.
                    return new SessionKeyImpl(phSecretKey[0], keyAlgorithm, keyAlgorithmParameter, service(), null);
                } finally {
                    // Runs even when the native call throws, so the context is single use: a retry
                    // throws UnsupportedOperationException, and close() will not pass this handle
                    // to WCSP_CO_FreeContext.
                    hContext = 0;
                    selfPrivateKeyHelper.close();
                }
            default:
                break;
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Completes the context for DHE or ECDHE, where the peer's exchanged data takes the place of a
     * peer public key, so 0 goes in the key handle slot. An empty array is rejected the same as
     * null.
     */
    @Override
    public SessionKeyImpl agreeSessionKey(byte[] peerAgreementData) throws WCSPException {
        if (null == peerAgreementData || peerAgreementData.length < 1)
            throw new IllegalArgumentException("Argument \"peerAgreementData\" is null");
        if (0 == hContext)
            throw new UnsupportedOperationException();
        switch (algorithm()) {
            case "DHE":
            case "ECDHE":
                try {
                    long[] phSecretKey = new long[]{0};
                    WCSPCO.WCSP_CO_AgreeSessionKeyFinal(hContext, 0, peerAgreementData,
                            new byte[0], phSecretKey);
                    return new SessionKeyImpl(phSecretKey[0], keyAlgorithm, keyAlgorithmParameter, service(), null);
                } finally {
                    hContext = 0;
                    selfPrivateKeyHelper.close();
                }
            default:
                break;
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Completes the context for SM2_2 or SM9_2, which need all three peer inputs; each must be
     * non-null and, for the arrays, non-empty.
     */
    @Override
    public SessionKeyImpl agreeSessionKey(PublicKey peerPublicKey, byte[] peerAgreementData, byte[] peerId)
            throws InvalidKeyException, WCSPException {
        if (null == peerPublicKey || null == peerAgreementData || peerAgreementData.length < 1
                || null == peerId || peerId.length < 1)
            throw new IllegalArgumentException("Argument \"peerPublicKey\" or \"peerAgreementData\" or \"peerId\" is null");
        if (0 == hContext)
            throw new UnsupportedOperationException();
        switch (algorithm()) {
            case "SM2_2":
            case "SM9_2":
                try (KeyHelper peerPublicKeyHelper = getKeyHelper(peerPublicKey)) {
                    long[] phSecretKey = new long[]{0};
                    WCSPCO.WCSP_CO_AgreeSessionKeyFinal(hContext, peerPublicKeyHelper.hKey(),
                            peerAgreementData, peerId, phSecretKey);
                    return new SessionKeyImpl(phSecretKey[0], keyAlgorithm, keyAlgorithmParameter, service(), null);
                } finally {
                    hContext = 0;
                    selfPrivateKeyHelper.close();
                }
            default:
                break;
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the key that init already agreed because a peer public key was supplied up front. It
     * works only once: hSecretKey is zeroed, so close() will not release the handle the returned
     * key now holds.
     */
    @Override
    public SessionKeyImpl agreeSessionKey() {
        if (0 == hSecretKey)
            throw new UnsupportedOperationException();
        SessionKeyImpl sessionKey = new SessionKeyImpl(hSecretKey, keyAlgorithm, keyAlgorithmParameter, service(), null);
        hSecretKey = 0;
        selfPrivateKeyHelper.close();
        return sessionKey;
    }

    @Override
    public PublicKey selfPublicKey() {
        // Set only when init received a self key pair.
        if (null == selfPublicKey)
            throw new UnsupportedOperationException();
        return selfPublicKey;
    }

    @Override
    public byte[] selfAgreementData() {
        // Filled by whichever native call init made; throws if that call returned no data.
        if (null == selfAgreementData || selfAgreementData.length < 1)
            throw new UnsupportedOperationException();
        return selfAgreementData;
    }

    @Override
    public byte[] selfId() {
        if (null == selfId || selfId.length < 1)
            throw new UnsupportedOperationException();
        return selfId;
    }

    /**
     * Release errors are swallowed so the other handle, the private key helper and the superclass
     * still get released. Each handle is zeroed, so a second close() skips it.
     */
    @Override
    public void close() {
        if (0 != hSecretKey) {
            try {
                WCSPCO.WCSP_CO_CloseKeyHandle(hSecretKey);
            } catch (Exception ignored) {
            }
            hSecretKey = 0;
        }
        if (0 != hContext) {
            try {
                WCSPCO.WCSP_CO_FreeContext(hContext);
            } catch (Exception ignored) {
            }
            hContext = 0;
        }
        selfPrivateKeyHelper.close();
        super.close();
    }

    SessionKeyAgreementImpl(String algorithm, COServiceImpl coService) {
        super(algorithm, coService);
    }

    /**
     * Must run before any agreeSessionKey call. parameter(...) receives the caller's original
     * value, possibly null, before a default KeyAgreementParameterSpec replaces it locally.
     */
    void init(AlgorithmParameterSpec parameter, String keyAlgorithm, AlgorithmParameterSpec keyAlgorithmParameter)
            throws InvalidParameterException, InvalidKeyException, WCSPException {
        parameter(parameter);
        {
            if (null == parameter)
                parameter = new KeyAgreementParameterSpec();
            else if (!(parameter instanceof KeyAgreementParameterSpec))
                throw new InvalidParameterException("Invalid key agreement parameter");
        }
        KeyAgreementParameterSpec parm = (KeyAgreementParameterSpec) parameter;
        Utils.AlgorithmVO algorithmVO = Utils.newAgreeSecretKeyAlgorithmVO(algorithm(), parm);

        if (null != parm.selfKeyPair()) {
            selfPublicKey = parm.selfKeyPair().publicKey();
            selfPrivateKeyHelper = getKeyHelper(parm.selfKeyPair().privateKey());
        } else {
            // Without a self key pair, a placeholder key with handle 0 and no algorithm is
            // wrapped, so selfPrivateKeyHelper is set on both paths and the later close() calls
            // have a helper to act on.
            selfPrivateKeyHelper = getKeyHelper(new SecretKeyImpl(0, null, null, null, service()) {
            });
        }
        Utils.AlgorithmVO keyAlgorithmVO = Utils.newSecretKeyAlgorithmVO(keyAlgorithm, keyAlgorithmParameter);
        // A peer public key in the parameters means the agreement can finish now; the result waits
        // in hSecretKey until agreeSessionKey() is called.
        if (null != parm.peerPublicKey()) {
            try (KeyHelper peerPublicKeyHelper = getKeyHelper(parm.peerPublicKey())) {
                long[] phSecretKey = new long[]{0};
                byte[][] pSelfAgreementData = new byte[][]{null};
                WCSPCO.WCSP_CO_AgreeSessionKey(service().handle(), keyAlgorithmVO, algorithmVO,
                        selfPrivateKeyHelper.hKey(), peerPublicKeyHelper.hKey(),
                        phSecretKey, pSelfAgreementData);
                hSecretKey = phSecretKey[0];
                selfAgreementData = pSelfAgreementData[0];
            }
        } else {
            // Otherwise only the first half runs: the context and this side's agreement data are
            // kept until the peer's inputs arrive.
            long[] phContext = new long[]{0};
            byte[][] pSelfAgreementData = new byte[][]{null};
            WCSPCO.WCSP_CO_AgreeSessionKeyInit(service().handle(), keyAlgorithmVO, algorithmVO,
                    selfPrivateKeyHelper.hKey(), phContext, pSelfAgreementData);
            hContext = phContext[0];
            selfAgreementData = pSelfAgreementData[0];
        }
        // Assigned only after the native call returns, so a failed init leaves keyAlgorithm and
        // selfId null.
        this.keyAlgorithm = keyAlgorithm;
        this.keyAlgorithmParameter = keyAlgorithmParameter;
        this.selfId = parm.selfId();
    }

    /**
     * init sets at most one of hSecretKey and hContext; each is 0 when absent or already handed
     * over.
     */
    private long hSecretKey = 0;
    private String keyAlgorithm = null;
    private AlgorithmParameterSpec keyAlgorithmParameter = null;
    private long hContext = 0;
    private KeyHelper selfPrivateKeyHelper;
    private PublicKey selfPublicKey = null;
    private byte[] selfAgreementData = null;
    private byte[] selfId = null;
}
