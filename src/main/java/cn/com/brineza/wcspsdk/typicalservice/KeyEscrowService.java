/*
 * Wraps the native key-escrow calls in WCSPKE as Java methods that work on escrowed signing keys,
 * their certificates, signing, encryption, decryption and certificate listing. Each public
 * operation checks its arguments, sets up one-element arrays as out-parameters, calls the matching
 * WCSPKE function with this service's handle(), and reads element 0 back into a return value or
 * holder object. Most operations come in pairs: one finds the key by key id, the other by label.
 * Instances come only from getInstance, because the constructor is private. The nested holders
 * keep native results as final fields and return them through accessors.
 */
package cn.com.brineza.wcspsdk.typicalservice;

import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;
import cn.com.brineza.wcspsdk.impl.base.WCSPKE;

import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * 密钥托管
 */
public class KeyEscrowService extends ServiceImpl {

    /**
     * Adopts a platform that is already set up. A null platform is rejected, and so is any
     * platform that is not a PlatformImpl. init() is called with no arguments, which its own check
     * accepts, so its checked exception is rethrown unchecked as unexpected.
     */
    public static KeyEscrowService getInstance(CryptoServicePlatform platform) {
        if (null == platform) {
            throw new IllegalArgumentException("Argument \"platform\" is null");
        }
        if (platform instanceof PlatformImpl) {
            KeyEscrowService service = new KeyEscrowService((PlatformImpl) platform);
            try {
                service.init();
            } catch (InvalidParameterException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
            return service;
        }
        throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
    }

    /**
     * Builds a platform from scratch: it gets the PlatformImpl instance, initializes it with the
     * tenant, app and params, and authorizes it with the secret, all before the service is
     * created. Failures from init or authorize propagate to the caller unchanged.
     */
    public static KeyEscrowService getInstance(String tenantId, String appId, Map<String, Object> params, String secret)
            throws InvalidParameterException, WCSPException {
        PlatformImpl platform = PlatformImpl.getInstance();
        platform.init(tenantId, appId, params);
        platform.authorize(new AuthSecretParameterSpec.Builder().setSecret(secret).build());
        KeyEscrowService service = new KeyEscrowService(platform);
        service.init();
        return service;
    }

    @Override
    public void init(Object... args) throws InvalidParameterException {
        if (null != args && args.length > 0) throw new InvalidParameterException("Invalid initialization parameters");
    }

    /**
     * Requests a new signing key pair protected by pin. An empty pin is rejected just like a null
     * one. The holder's csrData is always null in this variant, because no CSR out-parameter is
     * passed.
     */
    public KeyPairHolder requestSignKeyPair(String pin) throws WCSPException {
        if (null == pin || pin.isEmpty()) throw new IllegalArgumentException("Argument \"pin\" is null");
        // The one-element arrays are out-parameters that the native call writes into; element 0 is
        // read afterwards. If the call leaves an array untouched, the holder field stays null.
        String[] pKeyId = new String[1];
        byte[][] pPublicKeyData = new byte[][]{null};
        WCSPKE.WCSP_KE_RequestSignKeyPair(handle(), pin, pKeyId, pPublicKeyData);
        return new KeyPairHolder(pKeyId[0], pPublicKeyData[0], null);
    }

    /**
     * Like the pin-only variant, but a third out-parameter also fills csrData. Both pin and
     * subjectDN must be non-empty.
     */
    public KeyPairHolder requestSignKeyPair(String pin, String subjectDN, String attributes)
            throws WCSPException {
        if (null == pin || pin.isEmpty() || null == subjectDN || subjectDN.isEmpty())
            throw new IllegalArgumentException("Argument \"pin\" or \"subjectDN\" is null");
        // A null attributes value is sent as an empty string, so callers may omit it.
        if (null == attributes) attributes = "";
        String[] pKeyId = new String[1];
        byte[][] pPublicKeyData = new byte[][]{null};
        byte[][] pCSRData = new byte[][]{null};
        WCSPKE.WCSP_KE_RequestSignKeyPairWithP10(handle(), pin, subjectDN, attributes, pKeyId, pPublicKeyData, pCSRData);
        return new KeyPairHolder(pKeyId[0], pPublicKeyData[0], pCSRData[0]);
    }

    /**
     * Label-addressed counterpart of requestSignKeyPair(pin). The native call still returns the
     * generated key id, and the holder has no CSR.
     */
    public KeyPairHolder requestSignKeyPairByLabel(String label, String pin) throws WCSPException {
        if (null == label || label.isEmpty() || null == pin || pin.isEmpty())
            throw new IllegalArgumentException("Argument \"label\" or \"pin\" is null");
        String[] pKeyId = new String[1];
        byte[][] pPublicKeyData = new byte[][]{null};
        WCSPKE.WCSP_KE_RequestSignKeyPairByKeyLabel(handle(), label, pin, pKeyId, pPublicKeyData);
        return new KeyPairHolder(pKeyId[0], pPublicKeyData[0], null);
    }

    /**
     * Label-addressed request that also returns CSR data. Label, pin and subjectDN are required,
     * and null attributes become an empty string.
     */
    public KeyPairHolder requestSignKeyPairByLabel(String label, String pin, String subjectDN, String attributes)
            throws WCSPException {
        if (null == label || label.isEmpty() || null == pin || pin.isEmpty() || null == subjectDN || subjectDN.isEmpty())
            throw new IllegalArgumentException("Argument \"label\" or \"pin\" or \"subjectDN\" is null");
        if (null == attributes) attributes = "";
        String[] pKeyId = new String[1];
        byte[][] pPublicKeyData = new byte[][]{null};
        byte[][] pCSRData = new byte[][]{null};
        WCSPKE.WCSP_KE_RequestSignKeyPairWithP10ByKeyLabel(handle(), label, pin, subjectDN, attributes, pKeyId, pPublicKeyData, pCSRData);
        return new KeyPairHolder(pKeyId[0], pPublicKeyData[0], pCSRData[0]);
    }

    /**
     * Changes the PIN of the key with this id. All three strings must be non-empty. Nothing is
     * returned, so success or failure shows only through exceptions.
     */
    public void modifyPIN(String keyId, String oldPIN, String newPIN) throws WCSPException {
        if (null == keyId || keyId.isEmpty() || null == oldPIN || oldPIN.isEmpty() || null == newPIN || newPIN.isEmpty())
            throw new IllegalArgumentException("Argument \"keyId\" or \"oldPIN\" or \"newPIN\" is null");
        WCSPKE.WCSP_KE_ModifyPin(handle(), keyId, oldPIN, newPIN);
    }

    /**
     * Same PIN change, but the key is found by label.
     */
    public void modifyPINByLabel(String label, String oldPIN, String newPIN) throws WCSPException {
        if (null == label || label.isEmpty() || null == oldPIN || oldPIN.isEmpty() || null == newPIN || newPIN.isEmpty())
            throw new IllegalArgumentException("Argument \"label\" or \"oldPIN\" or \"newPIN\" is null");
        WCSPKE.WCSP_KE_ModifyPinByKeyLabel(handle(), label, oldPIN, newPIN);
    }

    /**
     * Sends one signing certificate for the key id. A zero-length array is rejected the same way
     * as null.
     */
    public void uploadSignCert(String keyId, byte[] signCertData) throws WCSPException {
        if (keyId == null || keyId.isEmpty() || null == signCertData || signCertData.length < 1)
            throw new IllegalArgumentException("Argument \"keyId\" or \"signCertData\" is null");
        WCSPKE.WCSP_KE_UploadCert(handle(), keyId, signCertData);
    }

    public void uploadSignCertByLabel(String label, byte[] signCertData) throws WCSPException {
        if (label == null || label.isEmpty() || null == signCertData || signCertData.length < 1)
            throw new IllegalArgumentException("Argument \"label\" or \"signCertData\" is null");
        WCSPKE.WCSP_KE_UploadCertByKeyLabel(handle(), label, signCertData);
    }

    /**
     * Sends the signing certificate, the encryption certificate and the enveloped encryption key
     * pair in a single native call. The key id, the pin and all three byte arrays must be
     * non-empty.
     */
    public void uploadSignAndEncCert(String keyId, String pin, byte[] signCertData, byte[] encCertData, byte[] envelopedEncKeyPairData)
            throws WCSPException {
        if (keyId == null || keyId.isEmpty() || pin == null || pin.isEmpty() || null == signCertData || signCertData.length < 1
                || null == encCertData || encCertData.length < 1 || null == envelopedEncKeyPairData || envelopedEncKeyPairData.length < 1)
            throw new IllegalArgumentException("Argument \"keyId\" or \"pin\" or \"signCertData\" or \"encCertData\" or \"envelopedEncKeyPairData\" is null");
        WCSPKE.WCSP_KE_UploadSignAndEncCert(handle(), keyId, pin, signCertData, encCertData, envelopedEncKeyPairData);
    }

    /**
     * Label-addressed form of uploadSignAndEncCert, with the same five required arguments.
     */
    public void uploadSignAndEncCertByLabel(String label, String pin, byte[] signCertData, byte[] encCertData, byte[] envelopedEncKeyPairData)
            throws WCSPException {
        if (label == null || label.isEmpty() || pin == null || pin.isEmpty() || null == signCertData || signCertData.length < 1
                || null == encCertData || encCertData.length < 1 || null == envelopedEncKeyPairData || envelopedEncKeyPairData.length < 1)
            throw new IllegalArgumentException("Argument \"label\" or \"pin\" or \"signCertData\" or \"encCertData\" or \"envelopedEncKeyPairData\" is null");
        WCSPKE.WCSP_KE_UploadSignAndEncCertByKeyLabel(handle(), label, pin, signCertData, encCertData, envelopedEncKeyPairData);
    }

    public byte[] sign(String keyId, String pin, byte[] data) throws WCSPException {
        if (keyId == null || keyId.isEmpty() || pin == null || pin.isEmpty() || null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"keyId\" or \"pin\" or \"data\" is null");
        // The out-parameter starts as an empty array rather than null, so if the native call
        // writes nothing the caller gets a zero-length signature instead of null.
        byte[][] pSignatureData = new byte[][]{new byte[0]};
        WCSPKE.WCSP_KE_Sign(handle(), keyId, pin, data, pSignatureData);
        return pSignatureData[0];
    }

    /**
     * Label-addressed signing, with the same empty-array default for the result.
     */
    public byte[] signByLabel(String label, String pin, byte[] data) throws WCSPException {
        if (label == null || label.isEmpty() || pin == null || pin.isEmpty() || null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"label\" or \"pin\" or \"data\" is null");
        byte[][] pSignatureData = new byte[][]{new byte[0]};
        WCSPKE.WCSP_KE_SignByKeyLabel(handle(), label, pin, data, pSignatureData);
        return pSignatureData[0];
    }

    /**
     * Sends digestData to the digest-signing call instead of the data-signing one. Validation and
     * the result default are the same as in sign.
     */
    public byte[] signDigest(String keyId, String pin, byte[] digestData) throws WCSPException {
        if (keyId == null || keyId.isEmpty() || pin == null || pin.isEmpty() || null == digestData || digestData.length < 1)
            throw new IllegalArgumentException("Argument \"keyId\" or \"pin\" or \"digestData\" is null");
        byte[][] pSignatureData = new byte[][]{new byte[0]};
        WCSPKE.WCSP_KE_SignDigest(handle(), keyId, pin, digestData, pSignatureData);
        return pSignatureData[0];
    }

    /**
     * Label-addressed digest signing.
     */
    public byte[] signDigestByLabel(String label, String pin, byte[] digestData) throws WCSPException {
        if (label == null || label.isEmpty() || pin == null || pin.isEmpty() || null == digestData || digestData.length < 1)
            throw new IllegalArgumentException("Argument \"label\" or \"pin\" or \"digestData\" is null");
        byte[][] pSignatureData = new byte[][]{new byte[0]};
        WCSPKE.WCSP_KE_SignDigestByKeyLabel(handle(), label, pin, digestData, pSignatureData);
        return pSignatureData[0];
    }

    /**
     * Encryption by key id needs no pin, unlike decrypt. The output defaults to an empty array.
     */
    public byte[] encrypt(String keyId, byte[] data) throws WCSPException {
        if (keyId == null || keyId.isEmpty() || null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"keyId\" or \"data\" is null");
        byte[][] outData = new byte[][]{new byte[0]};
        WCSPKE.WCSP_KE_Encrypt(handle(), keyId, data, outData);
        return outData[0];
    }

    /**
     * Label-addressed encryption, also without a pin.
     */
    public byte[] encryptByLabel(String label, byte[] data) throws WCSPException {
        if (label == null || label.isEmpty() || null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"label\" or \"data\" is null");
        byte[][] outData = new byte[][]{new byte[0]};
        WCSPKE.WCSP_KE_EncryptByKeyLabel(handle(), label, data, outData);
        return outData[0];
    }

    /**
     * Decryption needs the pin as well as the key id and non-empty ciphertext. The result defaults
     * to an empty array.
     */
    public byte[] decrypt(String keyId, String pin, byte[] encData) throws WCSPException {
        if (keyId == null || keyId.isEmpty() || pin == null || pin.isEmpty() || null == encData || encData.length < 1)
            throw new IllegalArgumentException("Argument \"keyId\" or \"pin\" or \"encData\" is null");
        byte[][] pData = new byte[][]{new byte[0]};
        WCSPKE.WCSP_KE_Decrypt(handle(), keyId, pin, encData, pData);
        return pData[0];
    }

    /**
     * Label-addressed decryption.
     */
    public byte[] decryptByLabel(String label, String pin, byte[] encData) throws WCSPException {
        if (label == null || label.isEmpty() || pin == null || pin.isEmpty() || null == encData || encData.length < 1)
            throw new IllegalArgumentException("Argument \"label\" or \"pin\" or \"encData\" is null");
        byte[][] pData = new byte[][]{new byte[0]};
        WCSPKE.WCSP_KE_DecryptByKeyLabel(handle(), label, pin, encData, pData);
        return pData[0];
    }

    /**
     * The holder echoes the keyId argument. Either certificate array stays null if the native call
     * does not fill it.
     */
    public CertHolder getCert(String keyId) throws WCSPException {
        if (keyId == null || keyId.isEmpty())
            throw new IllegalArgumentException("Argument \"keyId\" is null");
        byte[][] pSignCertData = new byte[][]{null};
        byte[][] pEncCertData = new byte[][]{null};
        WCSPKE.WCSP_KE_GetCert(handle(), keyId, pSignCertData, pEncCertData);
        return new CertHolder(keyId, pSignCertData[0], pEncCertData[0]);
    }

    /**
     * The key id is not known from a label, so a third out-parameter, pKeyId, brings it back from
     * the native call along with both certificates.
     */
    public CertHolder getCertByLabel(String label) throws WCSPException {
        if (label == null || label.isEmpty())
            throw new IllegalArgumentException("Argument \"label\" is null");
        String[] pKeyId = new String[]{null};
        byte[][] pSignCertData = new byte[][]{null};
        byte[][] pEncCertData = new byte[][]{null};
        WCSPKE.WCSP_KE_GetCertByKeyLabel(handle(), label, pKeyId, pSignCertData, pEncCertData);
        return new CertHolder(pKeyId[0], pSignCertData[0], pEncCertData[0]);
    }

    public int getCertCount() throws WCSPException {
        // The count defaults to 0 if the native call leaves the array untouched.
        int[] pCertCount = new int[]{0};
        WCSPKE.WCSP_KE_GetCertCount(handle(), pCertCount);
        return pCertCount[0];
    }

    /**
     * Gathers every entry by asking getCertInfoList for pages of 100, using zero-based page
     * indexes, and copying each page into one array sized by getCertCount.
     */
    public CertInfoHolder[] getCertInfoList() throws WCSPException {
        int certCount = getCertCount();
        CertInfoHolder[] certInfoHolders = new CertInfoHolder[certCount];
        // One extra page is always counted. For example, 250 certificates give pages = 3, with
        // remainders 250, 150 and 50, so the copy sizes are 100, 100 and 50. For 0 certificates
        // there is 1 page with remainder 0, nothing is copied, and an empty array is returned.
        int pages = certCount / 100 + 1;
        for (int i = 0; i < pages; i++) {
            int remainder = certCount - 100 * i;
            int pageSize = remainder > 100 ? 100 : remainder;
            // Each page always requests 100 rows. The copy length is the smaller of the expected
            // remainder and the returned length. A short page therefore leaves null slots at the
            // end, and a long page cannot write past the result array.
            CertInfoHolder[] certInfoListByPage = getCertInfoList(100, i);
            System.arraycopy(certInfoListByPage, 0, certInfoHolders, 100 * i, Math.min(pageSize, certInfoListByPage.length));
        }
        return certInfoHolders;
    }

    /**
     * Fetches one page as eleven parallel string arrays that the native call fills. Index i in
     * every array describes the same key, and one CertInfoHolder is built per key id.
     */
    public CertInfoHolder[] getCertInfoList(int pageSize, int pageIndex) throws WCSPException {
        String[][] keyID = new String[1][];
        String[][] signSn = new String[1][];
        String[][] signIssuer = new String[1][];
        String[][] signUser = new String[1][];
        String[][] signValidStart = new String[1][];
        String[][] signValidEnd = new String[1][];
        String[][] encSn = new String[1][];
        String[][] encIssuer = new String[1][];
        String[][] encUser = new String[1][];
        String[][] encValidStart = new String[1][];
        String[][] encValidEnd = new String[1][];
        WCSPKE.WCSP_KE_GetCertList(handle(), pageSize, pageIndex, keyID, signSn, signIssuer, signUser,
                signValidStart, signValidEnd, encSn, encIssuer, encUser, encValidStart, encValidEnd);
        // When the native call returns no key ids, whether null or empty, the result is an empty
        // array, never null.
        CertInfoHolder[] certInfoHolders = new CertInfoHolder[0];
        if (null != keyID[0] && keyID[0].length != 0) {
            certInfoHolders = new CertInfoHolder[keyID[0].length];
            try {
                for (int i = 0; i < keyID[0].length; i++) {

                    CertInfoHolder.CertInfo encCertInfo = null,
                            signCertInfo = null;
                    // An empty serial marks that no signing certificate exists, which leaves
                    // signCertInfo null. The serial is parsed as hexadecimal, so "1A" becomes 26.
                    if (!signSn[0][i].isEmpty()) {
                        signCertInfo = new CertInfoHolder.CertInfo(new BigInteger(signSn[0][i], 16),
                                signIssuer[0][i],
                                signUser[0][i],
                                StringToInstant(signValidStart[0][i]),
                                StringToInstant(signValidEnd[0][i]));
                    }

                    // The same rule applies to the encryption certificate, with its own five
                    // parallel arrays.
                    if (!encSn[0][i].isEmpty()) {
                        encCertInfo = new CertInfoHolder.CertInfo(new BigInteger(encSn[0][i], 16),
                                encIssuer[0][i],
                                encUser[0][i],
                                StringToInstant(encValidStart[0][i]),
                                StringToInstant(encValidEnd[0][i]));
                    }
                    certInfoHolders[i] = new CertInfoHolder(keyID[0][i], signCertInfo, encCertInfo);
                }
            } catch (Exception e) {
                throw new WCSPException(e.getMessage());
            }
        }
        return certInfoHolders;
    }

    /**
     * Reads a time in the pattern year-month-day hour:minute:second as local time in the JVM's
     * default zone and converts it to an Instant. Parse errors become InvalidParameterException,
     * which the loop above converts in turn.
     */
    private static Instant StringToInstant(String time) throws InvalidParameterException {
        try {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime ldt = LocalDateTime.parse(time, df);
            return ldt.atZone(ZoneId.systemDefault()).toInstant();
        } catch (Exception e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * Holds a key id, the public key bytes and optional CSR bytes. The arrays are kept and
     * returned as given, so callers share the same array objects.
     */
    public static final class KeyPairHolder {
        private final String keyId;
        private final byte[] publicKeyData;
        private final byte[] csrData;

        public String keyId() {
            return keyId;
        }

        public byte[] publicKeyData() {
            return publicKeyData;
        }

        public byte[] csrData() {
            return csrData;
        }

        public KeyPairHolder(String keyId, byte[] publicKeyData, byte[] csrData) {
            this.keyId = keyId;
            this.publicKeyData = publicKeyData;
            this.csrData = csrData;
        }
    }

    /**
     * Holds a key id with its signing and encryption certificate bytes, either of which may be
     * null.
     */
    public static final class CertHolder {
        private final String keyId;
        private final byte[] signCertData;
        private final byte[] encCertData;

        public String keyId() {
            return keyId;
        }

        public byte[] signCertData() {
            return signCertData;
        }

        public byte[] encCertData() {
            return encCertData;
        }

        public CertHolder(String keyId, byte[] signCertData, byte[] encCertData) {
            this.keyId = keyId;
            this.signCertData = signCertData;
            this.encCertData = encCertData;
        }
    }

    /**
     * Gives one key id with summaries of its signing and encryption certificates. Either summary
     * is null when the listing reported an empty serial for it.
     */
    public static final class CertInfoHolder {

        /**
         * Holds a serial number, issuer, subject and validity window, parsed from the list
         * strings.
         */
        public final static class CertInfo {
            private final BigInteger serialNumber;
            private final String issuer;
            private final String subject;
            private final Instant notBefore;
            private final Instant notAfter;

            public BigInteger serialNumber() {
                return serialNumber;
            }

            public String issuer() {
                return issuer;
            }

            public String subject() {
                return subject;
            }

            public Instant notBefore() {
                return notBefore;
            }

            public Instant notAfter() {
                return notAfter;
            }

            public CertInfo(BigInteger serialNumber, String issuer, String subject, Instant notBefore, Instant notAfter) {
                this.serialNumber = serialNumber;
                this.issuer = issuer;
                this.subject = subject;
                this.notBefore = notBefore;
                this.notAfter = notAfter;
            }
        }

        private final String keyId;
        private final CertInfo signCertInfo;
        private final CertInfo encCertInfo;

        public String keyId() {
            return keyId;
        }

        public CertInfo signCertInfo() {
            return signCertInfo;
        }

        public CertInfo encCertInfo() {
            return encCertInfo;
        }

        public CertInfoHolder(String keyId, CertInfo signCertInfo, CertInfo encCertInfo) {
            this.keyId = keyId;
            this.signCertInfo = signCertInfo;
            this.encCertInfo = encCertInfo;
        }
    }

    /**
     * Service type name passed to the ServiceImpl constructor.
     */
    public static final String SERVICE_TYPE_KEYESCROW = "KeyEscrow";

    /**
     * Private, so instances come only from the getInstance factories.
     */
    private KeyEscrowService(PlatformImpl platform) {
        super(7, SERVICE_TYPE_KEYESCROW, platform);
    }

}
