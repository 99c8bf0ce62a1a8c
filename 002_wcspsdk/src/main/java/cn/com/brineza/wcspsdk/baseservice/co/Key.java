package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.CryptoService;

/**
 * close() is redeclared without a checked exception, so try-with-resources needs no catch for it.
 * The same holds for every closeable interface here.
 */
public interface Key extends AutoCloseable {
    //密钥类型
    String KEY_TYPE_KEYPAIR = "KeyPair"; // 密钥对类型
    /**
     * Per name(), asymmetric keys also report these strings, such as "KeyPair", as their name.
     */
    String KEY_TYPE_PUBLIC = "PublicKey"; // 公钥类型
    String KEY_TYPE_PRIVATE = "PrivateKey"; // 私钥类型
    /**
     * For an SM9 Identifier, length() is the character count of the identity name, for example 4
     * for "User".
     */
    String KEY_TYPE_IDENTIFIER = "Identifier"; // 身份标识类型
    String KEY_TYPE_SECRET = "SecretKey"; // 密钥类型
    String KEY_TYPE_SESSION = "SessionKey"; // 会话密钥类型

    //密钥算法
    String ALGORITHM_SM2 = "SM2"; // SM2算法
    String ALGORITHM_SM9 = "SM9"; // SM9算法
    /**
     * Symmetric names include the mode, so "SM4_CBC" never equals the bare "SM4" used by the
     * encryptors.
     */
    String ALGORITHM_SM4_ECB = "SM4_ECB"; // ECB
    String ALGORITHM_SM4_CBC = "SM4_CBC"; // CBC
    String ALGORITHM_SM4_MAC = "SM4_MAC"; // MAC
    //密钥用途
    String KEY_USAGE_SIGN = "SIGN";
    /**
     * Per its doc, usage() returns one of these two values.
     */
    String KEY_USAGE_ENC = "ENC";

    /**
     * 密钥类型： Key.KEY_TYPE_XXXXX
     */
    String type();
    /**
     * 密钥用途： Key.KEY_USAGE_XXXXX
     */
    String usage();
    /**
     * 密钥名称
     * <p>
     *     对于对称密钥，描述其具体名称，如"SM4_ECB"
     * 对于非对称密钥，描述其密钥分量（密钥对、公钥或私钥）类型，如"KeyPair"
     * 对于SM9身份标识，描述其标识名称，如"User"
     */
    String name();
    /**
     * 密钥长度
     * <p>
     *     对于对称密钥，描述其比特长度，如128，256
     * 对于非对称密钥，描述其比特长度
     * 对于SM9身份标识，描述其身份标识名称的串长度，如User为4
     */
    int length();
    /**
     * 密钥算法
     * <p>
     *     对称密钥的具体算法名称，如SM4_CBC
     * 非对称密钥的具体算法名称，如SM9
     */
    String algorithm();
    /**
     * 所属密码服务
     */
    CryptoService service();
    /**
     *关闭密钥
     */
    @Override
    void close();
}
