/*
 * Names the elliptic curve to use as key pair parameters. Its three curve constants just point to
 * those on AsymmetricKey, so either class gives the same strings.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

/**
 * 椭圆曲线运算参数助手类
 *
 */
public class ECNamedAlgorithmParameterSpec implements AlgorithmParameterSpec {
    /**
     * <i>SM2</i> 算法曲线名称：国密椭圆曲线.
     */
    public static final String EC_NAME_SM2P256V1 = AsymmetricKey.EC_NAME_SM2P256V1;
    /**
     * <i>EC</i> 算法的曲线名称：secp256k1.
     */
    public static final String EC_NAME_SECP256K1 = AsymmetricKey.EC_NAME_SECP256K1;
    /**
     * <i>EC</i> 算法的曲线名称：secp256r1.
     */
    public static final String EC_NAME_SECP256R1 = AsymmetricKey.EC_NAME_SECP256R1;

    /**
     * The name is stored as given and never checked against the constants, so an unknown name or
     * null passes through to ecName().
     */
    private final String ecName;

    /**
     * ECNamedAlgorithmParameterSpec构造器.
     *
     * @param ecName 作为密钥对参数的椭圆曲线名
     */
    public ECNamedAlgorithmParameterSpec(final String ecName) {
        this.ecName = ecName;
    }

    /**
     * 返回椭圆曲线名.
     *
     * @return 椭圆曲线名
     */
    public String ecName() {
        return this.ecName;
    }
}
