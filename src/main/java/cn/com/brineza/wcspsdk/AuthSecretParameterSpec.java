/*
 * Immutable holder for one secret string, used as the parameter for secret-based authorization
 * through CryptoServicePlatform.authorize. Instances are created only by chaining setSecret on the
 * nested Builder and then calling build().
 */
package cn.com.brineza.wcspsdk;

/**
 * AUTH_SECRET方式（应用专属秘钥）授权参数描述类.
 */
public class AuthSecretParameterSpec implements AuthParameterSpec {


    private final String secret;

    /**
     * AuthSecretParameterSpec构造器.
     */
    public static class Builder {
        /**
         * Defaults to an empty string, so build() with no setSecret call gives "" rather than
         * null.
         */
        private String secret = "";

        /**
         * 设置密钥字符串.
         *
         * <p>
         * 密钥按照如下方式生成并传递
         * </p>
         *
         * <ol>
         * <li>应用方向授权码管理员申请由应用ID和有效期等元素构成的授权码；</li>
         * <li>授权码管理员对应用方申请信息核实后以AppAdminPrivateKey对申请信息进行签名构成授权码发给应用方；</li>
         * <li>应用方收到的密钥即为密钥字符串</li>
         * </ol>
         *
         * @param secret 密钥字符串
         * @return 返回当前实例供链式调用
         */
        public Builder setSecret(final String secret) {
            this.secret = secret;
            return this;
        }

        /**
         * 基于设定的信息构造并返回AuthSecretParameterSpec实例.
         *
         * @return 返回一个AuthSecretParameterSpec实例，用于AUTH_SECRET方式（应用专属秘钥）的授权
         */
        public AuthSecretParameterSpec build() {
            return new AuthSecretParameterSpec(this.secret);
        }
    }

    /**
     * 返回密钥字符串.
     *
     * @return 密钥字符串
     */
    public String secret() {
        return this.secret;
    }

    /**
     * Private, so instances come only from Builder.build.
     */
    private AuthSecretParameterSpec(String secret) {
        this.secret = secret;
    }
}
