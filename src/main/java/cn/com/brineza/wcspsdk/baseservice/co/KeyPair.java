/*
 * Declares a pair of public and private keys. It also defines constant strings for its key type,
 * the SM2, EC and RSA algorithms and three named elliptic curves.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

public interface KeyPair extends Key {

    public static final String KEY_TYPE_KEYPAIR = "KeyPair";

    public static final String ALGORITHM_SM2 = "SM2";

    public static final String ALGORITHM_EC = "EC";

    public static final String EC_NAME_SM2P256V1 = "sm2p256v1";

    public static final String EC_NAME_SECP256K1 = "secp256k1";

    public static final String EC_NAME_SECP256R1 = "secp256r1";

    public static final String ALGORITHM_RSA = "RSA";


    public PublicKey publicKey();

    public PrivateKey privateKey();
}
