/*
 * Declares session key agreement. The peer's public key, its agreement data, or both together with
 * the peer id go to agreeSessionKey. selfPublicKey, selfAgreementData and selfId expose this
 * side's values. The constants name the supported schemes.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.WCSPException;

public interface SessionKeyAgreement extends COObject {

    public static final String ALGORITHM_SM2_2 = "SM2_2";

    public static final String ALGORITHM_ECDH = "ECDH";

    public static final String ALGORITHM_ECDHE = "ECDHE";

    public static final String ALGORITHM_DH = "DH";

    public static final String ALGORITHM_DHE = "DHE";

    public static final String ALGORITHM_SM9_2 = "SM9_2";


    public SessionKey agreeSessionKey(PublicKey peerPublicKey) throws InvalidKeyException, WCSPException;

    public SessionKey agreeSessionKey(byte[] peerAgreementData) throws WCSPException;

    public SessionKey agreeSessionKey(PublicKey peerPublicKey, byte[] peerAgreementData, byte [] peerId) throws InvalidKeyException, WCSPException;

    /**
     * Takes no peer input and, unlike the other overloads, declares no checked exception.
     */
    public SessionKey agreeSessionKey();

    public PublicKey selfPublicKey();

    public byte[] selfAgreementData();

    public byte[] selfId();
}
