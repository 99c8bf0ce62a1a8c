package cn.com.brineza.wcspsdk.baseservice.co;

/**
 * 非对称密钥
 *
 */
public interface AsymmetricKey extends CipherKey {
    /**
     * SM2算法标识.
     */
    public static final String ALGORITHM_SM2 = "SM2";
    /**
     * EC算法标识.
     */
    public static final String ALGORITHM_EC = "EC";
    /**
     * <i>SM2</i> 算法曲线名称：国密椭圆曲线.
     */
    public static final String EC_NAME_SM2P256V1 = "sm2p256v1";
    /**
     * <i>EC</i> 算法的曲线名称：secp256k1.
     */
    public static final String EC_NAME_SECP256K1 = "secp256k1";
    /**
     * <i>EC</i> 算法的曲线名称：secp256r1.
     */
    public static final String EC_NAME_SECP256R1 = "secp256r1";
    /**
     * RSA算法标识
     */
    public static final String ALGORITHM_RSA = "RSA";
}
