/*
 * Immutable PIN credential for CryptoServicePlatform.authorize. The private constructor allows
 * creation only through Builder, whose name and pin start as empty strings, so any field left
 * unset comes out empty rather than null.
 */
package cn.com.brineza.wcspsdk;

public class AuthClientPINParameterSpec implements AuthParameterSpec {
    public static class Builder {
        public Builder setPIN(String name, String pin) {
            this.name = name;
            this.pin = pin;
            return this;
        }

        /**
         * Leaves name unchanged: empty, or whatever an earlier two-argument call set.
         */
        public Builder setPIN(String pin) {
            this.pin = pin;
            return this;
        }

        public AuthClientPINParameterSpec build() {
            return new AuthClientPINParameterSpec(name, pin);
        }

        private String name = "";
        private String pin = "";
    }

    public String name() {
        return name;
    }

    public String pin() {
        return pin;
    }

    private AuthClientPINParameterSpec(String name, String pin) {
        this.name = name;
        this.pin = pin;
    }

    private final String name;
    private final String pin;
}
