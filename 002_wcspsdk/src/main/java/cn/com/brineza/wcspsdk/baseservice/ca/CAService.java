/*
 * Declares the certificate-authority service. A caller builds a PKCS#10 request with the builder
 * from getPKCS10CSRequestBuilder and passes the bytes to issueSignCert or issueSignAndEncCert.
 * Issued certificates are then addressed by a statusSN value for update, delay, freeze, unfreeze,
 * revoke, restore and status checks. Results come back in the nested holder classes, which pair
 * serial numbers with certificate bytes.
 */
package cn.com.brineza.wcspsdk.baseservice.ca;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.ca.CAServiceImpl;
import cn.com.brineza.wcspsdk.util.cert.X501DName;

import java.math.BigInteger;
import java.time.Instant;

public interface CAService extends CryptoService {
    String SERVICE_TYPE_CA  = "CA";

    static PKCS10CSRequestBuilder getPKCS10CSRequestBuilder() {
        return CAServiceImpl.getPKCS10CSRequestBuilder();
    }
    /**
     * Only a PlatformImpl can back the service. Any other CryptoServicePlatform gets an unchecked
     * UnsupportedOperationException, not a WCSPException.
     */
    static CAService getInstance(CryptoServicePlatform platform) throws WCSPException {
        if (platform instanceof PlatformImpl) {
            return CAServiceImpl.getInstance((PlatformImpl)platform);
        }
        else {
            throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
        }
    }

    /**
     * Fluent builder in which each addAttribute returns the builder, so attributes can be chained
     * before a build call. An attribute value may be one string, several strings, raw bytes or
     * several byte arrays.
     */
    public interface PKCS10CSRequestBuilder {
        PKCS10CSRequestBuilder addAttribute(String oid, String value);
        PKCS10CSRequestBuilder addAttribute(String oid, String[] values);
        PKCS10CSRequestBuilder addAttribute(String oid, byte[] value);
        PKCS10CSRequestBuilder addAttribute(String oid, byte[][] values);

        /**
         * The subject is given either as a string or as an X501DName. A PKCS#10 request carries
         * the key pair's public key and is signed with its private key, and InvalidKeyException
         * reports an unusable key pair.
         */
        byte[]                 build(KeyPair keyPair, String subjectDN) throws InvalidKeyException, WCSPException;
        byte[]                 build(KeyPair keyPair, X501DName subjectDN) throws InvalidKeyException, WCSPException;
    }

    /**
     * value is the integer code for each status, 0 to 2 in declaration order.
     */
    enum CertStatus {
        GOOD(0),
        REVOKED(1),
        UNKNOWN(2);

        CertStatus(int val) {
            this.value = val;
        }

        public final int value;
    }

    /**
     * value holds the numeric reason code written for a revocation.
     */
    enum CRLReason {
        UNSPECIFIED(0),
        KEY_COMPROMISE(1),
        CA_COMPROMISE(2),
        AFFILIATION_CHANGED(3),
        SUPERSEDED(4),
        CESSATION_OF_OPERATION(5),
        CERTIFICATE_HOLD(6),
        /**
         * In the X.509 CRL reason numbering, 7 is unused, so REMOVE_FROM_CRL is 8 and not 7.
         */
        REMOVE_FROM_CRL(8),
        PRIVILEGE_WITHDRAWN(9),
        AA_COMPROMISE(10);

        CRLReason(int val) {
            this.value = val;
        }

        public final int value;
    }

    /**
     * Immutable pair returned by the signing-certificate operations: a serial number and the
     * certificate bytes. The array is stored and returned as given, so the caller and the holder
     * share it.
     */
    final class SignCertHolder {
        public BigInteger signSN() {
            return this.signSN;
        }

        public byte[] signCertData() {
            return this.signCertData;
        }

        public SignCertHolder(BigInteger signSN,
                              byte[] signCertData) {
            this.signSN = signSN;
            this.signCertData = signCertData;
        }

        private final BigInteger signSN;
        private final byte[] signCertData;
    }

    /**
     * Result of the dual-certificate operations: the signing certificate and the encryption
     * certificate, each with its serial number, plus the enveloped encryption key pair bytes. All
     * arrays are held by reference as passed in.
     */
    final class SignAndEncCertHolder {
        public BigInteger signSN() {
            return this.signSN;
        }

        public byte[] signCertData() {
            return this.signCertData;
        }

        public BigInteger encSN() {
            return this.encSN;
        }

        public byte[] encCertData() {
            return this.encCertData;
        }

        public byte[] envelopedEncKeyPairData() {
            return this.envelopedEncKeyPairData;
        }

        public SignAndEncCertHolder(BigInteger signSN,
                                    byte[] signCertData,
                                    BigInteger encSN,
                                    byte[] encCertData,
                                    byte[] envelopedEncKeyPairData) {
            this.signSN = signSN;
            this.signCertData = signCertData;
            this.encSN = encSN;
            this.encCertData = encCertData;
            this.envelopedEncKeyPairData = envelopedEncKeyPairData;
        }

        private final BigInteger signSN;
        private final byte[] signCertData;
        private final BigInteger encSN;
        private final byte[] encCertData;
        private final byte[] envelopedEncKeyPairData;
    }

    /**
     * Issues a signing certificate from a PKCS#10 request such as the builder produces. notBefore
     * and notAfter are given as Instants.
     */
    SignCertHolder issueSignCert(byte[] csr,
                                 Instant notBefore,
                                 Instant notAfter) throws InvalidParameterException, WCSPException;

    /**
     * Unlike issueSignCert, the result also carries an encryption certificate, its serial number
     * and the enveloped key pair.
     */
    SignAndEncCertHolder issueSignAndEncCert(byte[] csr,
                                             Instant notBefore,
                                             Instant notAfter) throws InvalidParameterException, WCSPException;

    /**
     * Takes the statusSN of an existing certificate together with a new request and time window.
     * It returns the same holder type as the matching issue call.
     */
    SignCertHolder updateSignCert(BigInteger statusSN,
                                  byte[] csr,
                                  Instant notBefore,
                                  Instant notAfter) throws InvalidParameterException, WCSPException;

    SignAndEncCertHolder updateSignAndEncCert(BigInteger statusSN,
                                              byte[] csr,
                                              Instant notBefore,
                                              Instant notAfter) throws InvalidParameterException, WCSPException;

    /**
     * Takes only a statusSN and a new notAfter, with no request. For that reason these calls
     * declare no InvalidParameterException.
     */
    SignCertHolder delaySignCert(BigInteger statusSN,
                                 Instant notAfter) throws WCSPException;

    SignAndEncCertHolder delaySignAndEncCert(BigInteger statusSN,
                                             Instant notAfter) throws WCSPException;

    /**
     * Freeze and unfreeze take only the statusSN and return nothing; any failure surfaces as
     * WCSPException.
     */
    void freezeSignCert(BigInteger statusSN) throws WCSPException;

    void freezeSignAndEncCert(BigInteger statusSN) throws WCSPException;

    void unfreezeSignCert(BigInteger statusSN) throws WCSPException;

    void unfreezeSignAndEncCert(BigInteger statusSN) throws WCSPException;

    /**
     * The reason must be one of the CRLReason constants, whose value field carries the numeric
     * code.
     */
    void revokeSignCert(BigInteger statusSN,
                        CRLReason reason) throws WCSPException;

    void revokeSignAndEncCert(BigInteger statusSN,
                              CRLReason reason) throws WCSPException;

    /**
     * Restore exists only for the sign-and-enc pair. It takes enveloped key pair bytes alongside
     * the statusSN and returns a full SignAndEncCertHolder.
     */
    SignAndEncCertHolder restoreSignAndEncCert(BigInteger statusSN,
                                               byte[] envelopedKeyPairData) throws WCSPException;

    /**
     * Reports the certificate state as GOOD, REVOKED or UNKNOWN.
     */
    CertStatus checkCertVaild(BigInteger statusSN) throws WCSPException;

    byte[] getCertChain() throws WCSPException;

    /**
     * Redeclared from CryptoService with varargs and no checked exceptions, so each implementation
     * decides what arguments it expects.
     */
    @Override
    void init(Object ... parameters);
}
