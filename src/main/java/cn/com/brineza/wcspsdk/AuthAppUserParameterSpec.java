/*
 * Immutable holder for a user ID and an authorization code, used as the parameter for one form of
 * platform authorization. Because its constructor is private, instances come only from the nested
 * Builder: a caller chains one of the setAuthCode overloads, then calls build(). The result
 * implements AuthParameterSpec, so it can be passed to CryptoServicePlatform.authorize.
 */
package cn.com.brineza.wcspsdk;

/**
 * AUTH_APP_USER方法（方式1）授权参数描述类
 */
public class AuthAppUserParameterSpec implements AuthParameterSpec {


    private final String userId;
    private final String authCode;

    /**
     * AuthAppUserParameterSpec构造器.
     */
    public static class Builder {
        /**
         * Both fields start as empty strings, so calling build() with no setter gives "" rather
         * than null. An explicit null passed to a setter is stored unchanged.
         */
        private String userId = "";
        private String authCode = "";

        /**
         * 设置授权码
         *
         * <p>
         * 授权码按照如下方式生成并传递：
         * </p>
         *
         * <ol>
         * <li>应用方向授权码管理员申请由应用ID、用户ID、有效期、失效时间以及签名等元素构成的授权码；</li>
         * <li>授权码管理员对应用方申请信息核实后以AppAdminPrivateKey对应用方申请信息进行签名生成授权码；</li>
         * <li>授权码管理员在将授权码信息传递给应用方；</li>
         * </ol>
         *
         * @param authCode 授权码
         * @return 返回当前实例供链式调用
         */
        public Builder setAuthCode(final String authCode) {
            // This overload replaces only the code and leaves any user ID set earlier in place.
            this.authCode = authCode;
            return this;
        }

        /**
         * 设置授权码及对应的用户ID
         *
         * @param userId   用户ID
         * @param authCode 授权码
         * @return 返回当前实例供链式调用
         */
        public Builder setAuthCode(final String userId, final String authCode) {
            this.userId = userId;
            this.authCode = authCode;
            return this;
        }

        /**
         * 基于设定的信息构造并返回AuthAppUserParameterSpec实例.
         *
         * @return 返回一个AuthAppUserParameterSpec实例，用于AUTH_APP_USER方法（方式1）的授权
         */
        public AuthAppUserParameterSpec build() {
            // Each call creates a new spec from the builder's current values. The builder can be
            // reused, and later setter calls do not change specs already built, since the stored
            // Strings are immutable.
            return new AuthAppUserParameterSpec(this.userId, this.authCode);
        }
    }

    /**
     * 返回用户ID.
     *
     * @return 返回用户ID
     */
    public String userId() {
        return this.userId;
    }

    /**
     * 返回授权码.
     *
     * @return 返回授权码.
     */
    public String authCode() {
        return this.authCode;
    }


    /**
     * Private, so Builder.build is the only way to create an instance.
     */
    private AuthAppUserParameterSpec(final String userId, final String authCode) {
        this.userId = userId;
        this.authCode = authCode;
    }
}
