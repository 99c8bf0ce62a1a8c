/*
 * Carries public key bytes and an optional user identifier as an AlgorithmParameterSpec for
 * signature preprocessing; both are fixed at construction.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

public class SignPreprocessParameterSpec implements AlgorithmParameterSpec {
    private final byte[] publicKeyData;
    private final byte[] userId;

    /**
     * 使用公钥构造预处理参数对象, 用户标识为{@code null}
     *
     * @param publicKeyData 用于构造签名预处理输入数据的公钥.
     */
    public SignPreprocessParameterSpec(byte[] publicKeyData) {
        this(publicKeyData, null);
    }

    /**
     * 使用公钥和用户标识构造预处理参数对象
     *
     * @param publicKeyData 用于构造签名预处理输入数据的公钥.
     * @param userId        用户标识.
     */
    public SignPreprocessParameterSpec(byte[] publicKeyData, byte[] userId) {
        this.publicKeyData = publicKeyData;
        this.userId = userId;
    }

    /**
     * Returns the stored array itself, so later changes the caller makes to it show through this
     * spec.
     */
    public byte[] publicKeyData() {
        return publicKeyData;
    }

    /**
     * Null when the one-argument constructor was used.
     */
    public byte[] userId() {
        return userId;
    }
}
