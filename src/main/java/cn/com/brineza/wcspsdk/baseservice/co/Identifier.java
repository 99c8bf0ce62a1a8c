package cn.com.brineza.wcspsdk.baseservice.co;

/**
 * Declares a public key named by an identity string and a version, with SM9 as its algorithm
 * constant.
 */
public interface Identifier extends PublicKey {

    public static final String KEY_TYPE_IDENTIFIER = "Identifier";

    public static final String ALGORITHM_SM9 = "SM9";

    public String identity();

    public int version();
}
