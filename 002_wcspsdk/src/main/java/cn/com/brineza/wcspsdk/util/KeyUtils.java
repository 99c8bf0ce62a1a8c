/*
 * Builds public key objects from caller data: SM2 keys from encoded key bytes, and SM9 keys from
 * an identity string with an optional version. Each factory first rejects null or empty arguments
 * with IllegalArgumentException. It then accepts only the usage values SIGN or ENC, and throws
 * InvalidParameterException for any other value. The two private classes keep only what the
 * factories pass in. Members they cannot answer throw UnsupportedOperationException, and close
 * does nothing, so instances hold no resources.
 */
package cn.com.brineza.wcspsdk.util;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.baseservice.co.Identifier;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;

public final class KeyUtils {
    /**
     * Usage is matched case-sensitively, so "sign" is rejected. The key bytes must also pass
     * ConversionUtils.SM2PublicKeyData.checkGMT0016, or InvalidParameterException is thrown. A
     * null or empty usage, or null key bytes, fails with IllegalArgumentException before the usage
     * value is examined.
     */
    public static PublicKey createPublicKeySM2(String usage, byte[] publicKeyData) throws InvalidParameterException {
        if (null == usage || usage.isEmpty() || null == publicKeyData) {
            throw new IllegalArgumentException("Argument \"usage\" or \"publicKeyData\" is null");
        }
        switch (usage) {
            case "SIGN":
            case "ENC":
                if (!ConversionUtils.SM2PublicKeyData.checkGMT0016(publicKeyData)) {
                    throw new InvalidParameterException("Invalid publicKeyData");
                }
                return new PublicKeySM2(publicKeyData, usage);
            default:
                throw new InvalidParameterException("Invalid usage: " + usage);
        }
    }

    /**
     * An empty identity is rejected just like a null one. Keys from this overload store version 0,
     * a value the three-argument overload never accepts.
     */
    public static PublicKey createPublicKeySM9(String usage, String identity) throws InvalidParameterException {
        if (null == usage || usage.isEmpty() || null == identity || identity.isEmpty()) {
            throw new IllegalArgumentException("Argument \"usage\" or \"identity\" is null");
        }
        switch (usage) {
            case "SIGN":
            case "ENC":
                return new PublicKeySM9(identity, 0, usage);
            default:
                throw new InvalidParameterException("Invalid usage: " + usage);
        }
    }

    public static PublicKey createPublicKeySM9(String usage, String identity, int version) throws InvalidParameterException {
        if (null == usage || usage.isEmpty() || null == identity || identity.isEmpty()) {
            throw new IllegalArgumentException("Argument \"usage\" or \"identity\" is null");
        }
        // Version must be 1 or more; for example, 0 or -1 throws IllegalArgumentException rather
        // than InvalidParameterException.
        if (version < 1) {
            throw new IllegalArgumentException("Argument \"version\" is illegal");
        }
        switch (usage) {
            case "SIGN":
            case "ENC":
                return new PublicKeySM9(identity, version, usage);
            default:
                throw new InvalidParameterException("Invalid usage: " + usage);
        }
    }

    /**
     * Holds the SM2 key bytes and usage. The value returned by length is fixed and is not computed
     * from keyData. name and service always throw UnsupportedOperationException.
     */
    private static final class PublicKeySM2 implements PublicKey {
        private final byte[] keyData;
        private final String usage;

        @Override
        public byte[] getKeyData() {
            return keyData;
        }

        @Override
        @Deprecated
        public byte[] getEncoded() {
            return keyData;
        }

        @Override
        public String type() {
            return "PublicKey";
        }

        @Override
        public String usage() {
            return usage;
        }

        @Override
        public String name() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int length() {
            return 132;
        }

        @Override
        public String algorithm() {
            return "SM2";
        }

        @Override
        public CryptoService service() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
            // nothing to do
        }

        private PublicKeySM2(byte[] keyData, String usage) {
            // Copies the caller's array, so later changes to that array do not alter the stored
            // key.
            this.keyData = keyData.clone();
            this.usage = usage;
        }
    }

    /**
     * Stands for an SM9 public key by identity, version and usage only. It holds no key bytes, so
     * getKeyData, getEncoded and length throw UnsupportedOperationException. type reports
     * Identifier instead of PublicKey.
     */
    private static final class PublicKeySM9 implements Identifier, PublicKey {
        private final String identity;
        private final int version;
        private final String usage;

        @Override
        public String identity() {
            return identity;
        }

        @Override
        public int version() {
            return version;
        }

        @Override
        public byte[] getKeyData() {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        public byte[] getEncoded() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String type() {
            return "Identifier";
        }

        @Override
        public String usage() {
            return usage;
        }

        @Override
        public String name() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int length() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String algorithm() {
            return "SM9";
        }

        @Override
        public CryptoService service() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
            // nothing to do
        }

        private PublicKeySM9(String identity, int version, String usage) {
            this.identity = identity;
            this.version = version;
            this.usage = usage;
        }
    }

    /**
     * Private so the class cannot be instantiated; all of its members are static.
     */
    private KeyUtils() {
    }
}
