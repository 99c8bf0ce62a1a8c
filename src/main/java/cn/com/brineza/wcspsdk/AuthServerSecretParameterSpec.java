/*
 * Immutable secret credential for CryptoServicePlatform.authorize. The private constructor forces
 * creation through Builder, whose secret stays an empty string if setSecret is never called.
 */
package cn.com.brineza.wcspsdk;

public class AuthServerSecretParameterSpec implements AuthParameterSpec {
    public static class Builder {
        public Builder setSecret(String secret) {
            this.secret = secret;
            return this;
        }

        public AuthServerSecretParameterSpec build() {
            return new AuthServerSecretParameterSpec(secret);
        }

        private String secret = "";
    }

    public String secret() {
        return secret;
    }

    private AuthServerSecretParameterSpec(String secret) {
        this.secret = secret;
    }

    private final String secret;
}
