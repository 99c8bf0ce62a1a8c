/*
 * Carries the inputs for a key agreement: this side's key pair and id, plus the peer's public key,
 * agreement data and id. The shorter constructors set the parts they omit to null. The getters
 * return the stored references, arrays included, without copying, so the caller and this object
 * share them.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

public class KeyAgreementParameterSpec implements AlgorithmParameterSpec {

    private final KeyPair selfKeyPair;

    private final byte[] selfId;

    private final PublicKey peerPublicKey;

    private final byte[] peerAgreementData;

    private final byte[] peerId;


    public KeyAgreementParameterSpec(KeyPair selfKeyPair) {
        this(selfKeyPair, null, null, null, null);
    }

    public KeyAgreementParameterSpec() {
        this(null, null, null, null, null);
    }

    public KeyAgreementParameterSpec(KeyPair selfKeyPair, byte[] selfId) {
        this(selfKeyPair, selfId, null, null, null);
    }

    /**
     * Any argument may be null. Nothing is validated here.
     */
    public KeyAgreementParameterSpec(KeyPair selfKeyPair, byte[] selfId, PublicKey peerPublicKey, byte[] peerAgreementData, byte[] peerId) {
        this.selfKeyPair = selfKeyPair;
        this.selfId = selfId;
        this.peerPublicKey = peerPublicKey;
        this.peerAgreementData = peerAgreementData;
        this.peerId = peerId;
    }

    public KeyPair selfKeyPair() {
        return selfKeyPair;
    }

    public byte[] selfId() {
        return selfId;
    }

    public PublicKey peerPublicKey() {
        return peerPublicKey;
    }

    public byte[] peerAgreementData() {
        return peerAgreementData;
    }

    public byte[] peerId() {
        return peerId;
    }
}
