/*
 * Declares a symmetric key, with its type string and the algorithm names SM4, AES, DESede, Secret
 * and TLSv12.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

public interface SecretKey extends CipherKey {

    public static final String KEY_TYPE_SECRET = "SecretKey";

    public static final String ALGORITHM_SM4 = "SM4";

    public static final String ALGORITHM_AES = "AES";

    public static final String ALGORITHM_DESede = "DESede";

    public static final String ALGORITHM_SECRET = "Secret";

    public static final String ALGORITHM_TLSv12 = "TLSv12";
}
