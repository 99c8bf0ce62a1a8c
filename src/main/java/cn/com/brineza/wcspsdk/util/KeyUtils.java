/*
 * Builds PublicKey and Identifier value objects from raw inputs, with no crypto service behind
 * them. createPublicKey chooses a decoding path by algorithm name. SM2 and RSA data is kept as is
 * when the plain ConversionUtils check passes, or passed through the matching fromGMT converter
 * when one of those checks passes. EC data must be a SubjectPublicKeyInfo on one of two named
 * curves. SM2 or RSA data that matches none of its forms is parsed as an X.509 public key, whose
 * algorithm must match the requested one. createIdentifier wraps an SM9 identity together with a
 * version number.
 */
package cn.com.brineza.wcspsdk.util;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.AsymmetricKey;
import cn.com.brineza.wcspsdk.baseservice.co.ECNamedAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.Identifier;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.util.cert.X509PublicKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public final class KeyUtils {

    /**
     * Holder returned for SM2, RSA and EC keys built from data. It is bound to no service, so
     * name, length and service throw UnsupportedOperationException, and close has nothing to
     * release.
     */
    private static final class PublicKeyOV implements PublicKey {

        private final String algorithm;

        private final AlgorithmParameterSpec algorithmParameter;

        /**
         * Stored and returned as the very array the constructor received, so a caller that changes
         * that array changes the key.
         */
        private final byte[] keyData;

        @Override
        public String name() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String type() {
            return "PublicKey";
        }

        @Override
        public String algorithm() {
            return algorithm;
        }

        @Override
        public AlgorithmParameterSpec algorithmParameter() {
            return algorithmParameter;
        }

        @Override
        public int length() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getKeyData() {
            return keyData;
        }

        @Override
        public CryptoService service() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
        }

        /**
         * Used for SM2 and RSA keys, which carry no parameter spec, so algorithmParameter()
         * returns null for them.
         */
        private PublicKeyOV(String algorithm, byte[] keyData) {
            this(algorithm, null, keyData);
        }

        private PublicKeyOV(String algorithm, AlgorithmParameterSpec algorithmParameter, byte[] keyData) {
            this.algorithm = algorithm;
            this.algorithmParameter = algorithmParameter;
            this.keyData = keyData;
        }
    }

    /**
     * Returns a key whose algorithm() equals the requested name, or throws. Null or empty
     * arguments give IllegalArgumentException; an unknown algorithm, or data that no path accepts,
     * gives InvalidParameterException.
     */
    public static PublicKey createPublicKey(String algorithm, byte[] publicKeyData) throws InvalidParameterException {
        if (null == algorithm || algorithm.isEmpty() || null == publicKeyData || publicKeyData.length < 1)
            throw new IllegalArgumentException("Argument \"algorithm\" or \"publicKeyData\" is null");
        switch (algorithm) {
            case "SM2": {
                // The checks run in a fixed order and the first match wins, so data that passes
                // the plain check is never sent to a GMT converter.
                if (ConversionUtils.SM2PublicKeyData.check(publicKeyData))
                    return new PublicKeyOV(algorithm, publicKeyData);
                if (ConversionUtils.SM2PublicKeyData.checkGMT0009(publicKeyData))
                    return new PublicKeyOV(algorithm, ConversionUtils.SM2PublicKeyData.fromGMT0009(publicKeyData));
                if (ConversionUtils.SM2PublicKeyData.checkGMT0016(publicKeyData))
                    return new PublicKeyOV(algorithm, ConversionUtils.SM2PublicKeyData.fromGMT0016(publicKeyData));
                if (ConversionUtils.SM2PublicKeyData.checkGMT0018(publicKeyData))
                    return new PublicKeyOV(algorithm, ConversionUtils.SM2PublicKeyData.fromGMT0018(publicKeyData));
                break;
            }
            case "EC": {
                try {
                    // Parses DER SubjectPublicKeyInfo. The algorithm parameters must be a
                    // named-curve OID, and SECNamedCurves.getName returns null for an OID outside
                    // its table, which then fails both equality tests.
                    SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKeyData);
                    String ecName = SECNamedCurves.getName(ASN1ObjectIdentifier.getInstance(publicKeyInfo.getAlgorithm().getParameters()));
                    // Only the two curves named by the AsymmetricKey constants are accepted. The
                    // key data kept is the BIT STRING content, that is, the encoded point, and the
                    // curve name travels in an ECNamedAlgorithmParameterSpec.
                    if (AsymmetricKey.EC_NAME_SECP256K1.equals(ecName) || AsymmetricKey.EC_NAME_SECP256R1.equals(ecName))
                        return new PublicKeyOV(algorithm, new ECNamedAlgorithmParameterSpec(ecName), publicKeyInfo.getPublicKeyData().getBytes());
                } catch (RuntimeException ex) {
                    // Any runtime parse failure, such as a malformed encoding or parameters that
                    // are not an OID, is reported with its cause attached; EC input never reaches
                    // the X.509 fallback.
                    throw new InvalidParameterException("Invalid publicKeyData", ex);
                }
                // Reached when the data parsed but names some other curve.
                throw new InvalidParameterException("Invalid publicKeyData");
            }
            case "RSA": {
                if (ConversionUtils.RSAPublicKeyData.check(publicKeyData))
                    return new PublicKeyOV(algorithm, publicKeyData);
                if (ConversionUtils.RSAPublicKeyData.checkGMT0016(publicKeyData))
                    return new PublicKeyOV(algorithm, ConversionUtils.RSAPublicKeyData.fromGMT0016(publicKeyData));
                if (ConversionUtils.RSAPublicKeyData.checkGMT0018(publicKeyData))
                    return new PublicKeyOV(algorithm, ConversionUtils.RSAPublicKeyData.fromGMT0018(publicKeyData));
                break;
            }
            default:
                throw new InvalidParameterException("Invalid asymmetric key algorithm: " + algorithm);
        }
        PublicKey pk;
        try {
            // Fallback for SM2 and RSA only. Any exception from parsing or conversion becomes
            // InvalidParameterException.
            pk = X509PublicKey.getInstance(publicKeyData).toPublicKey();
        } catch (Exception ex) {
            throw new InvalidParameterException("Invalid publicKeyData", ex);
        }
        // Rejects a well-formed key of another algorithm, for example an RSA X.509 key passed with
        // algorithm "SM2".
        if (!pk.algorithm().equals(algorithm))
            throw new InvalidParameterException("Invalid publicKeyData");
        return pk;
    }

    /**
     * Identifier that carries only algorithm, identity and version. It holds no key data or
     * parameters, so getKeyData, name, length and service throw, and algorithmParameter is null.
     */
    private static final class IdentifierOV implements Identifier {

        private final String algorithm;

        private final String identity;

        private final int version;

        @Override
        public String name() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String type() {
            return "Identifier";
        }

        @Override
        public String algorithm() {
            return algorithm;
        }

        @Override
        public AlgorithmParameterSpec algorithmParameter() {
            return null;
        }

        @Override
        public int length() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getKeyData() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CryptoService service() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
        }

        @Override
        public String identity() {
            return identity;
        }

        @Override
        public int version() {
            return version;
        }

        private IdentifierOV(String algorithm, String identity, int version) {
            this.algorithm = algorithm;
            this.identity = identity;
            this.version = version;
        }
    }

    public static Identifier createIdentifier(String algorithm, String identity) throws InvalidParameterException {
        if (null == algorithm || algorithm.isEmpty() || null == identity || identity.isEmpty())
            throw new IllegalArgumentException("Argument \"algorithm\" or \"identity\" is null");
        switch (algorithm) {
            case "SM9":
                // Gets version 0, a value the versioned overload never produces, because that
                // overload requires a version of at least 1.
                return new IdentifierOV(algorithm, identity, 0);
            default:
                throw new InvalidParameterException("Invalid identifier algorithm: " + algorithm);
        }
    }

    public static Identifier createIdentifier(String algorithm, String identity, int version) throws InvalidParameterException {
        if (null == algorithm || algorithm.isEmpty() || null == identity || identity.isEmpty())
            throw new IllegalArgumentException("Argument \"algorithm\" or \"identity\" is null");
        // Checked before the algorithm, so a bad version with a non-SM9 algorithm raises
        // IllegalArgumentException rather than InvalidParameterException.
        if (version < 1)
            throw new IllegalArgumentException("Argument \"version\" is illegal");
        switch (algorithm) {
            case "SM9":
                return new IdentifierOV(algorithm, identity, version);
            default:
                throw new InvalidParameterException("Invalid identifier algorithm: " + algorithm);
        }
    }

    private KeyUtils() {
    }
}
