/*
 * Builds and parses CMS enveloped data addressed to recipients by certificate, while the caller's
 * functions do the actual key wrapping, content encryption and decryption. The Generator validates
 * recipient certificates, extracts their public key bytes, gets wrapped keys, IV and ciphertext
 * from the caller, and assembles an EnvelopedData. getInstance parses it back from a ContentInfo.
 * getContent finds the recipient entry matching a certificate and passes its wrapped key, the IV
 * and the ciphertext to a caller function. Both directions use the same certificate checks and
 * require the ciphertext length to be a nonzero multiple of the IV length.
 */
package cn.com.brineza.wcspsdk.util.cms;

import cn.com.brineza.wcspsdk.util.ConversionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.util.encoders.Base64;

public class CMSEnvelopedData {
    /**
     * Built only through the private constructor, from parsing or from Generator, and never
     * replaced afterwards.
     */
    private final EnvelopedData envelopedData;

    /**
     * Rejects a certificate whose outer signature algorithm differs from the one inside its TBS
     * part. It also rejects one that has no KeyUsage extension or lacks keyEncipherment in it.
     */
    private static void checkRecipientCertificate(Certificate recipientCertificate) throws CMSException {
        if (!recipientCertificate.getSignatureAlgorithm().equals(recipientCertificate.getTBSCertificate().getSignature())) {
            throw new CMSException("Invalid recipient certificate");
        }

        KeyUsage keyUsage = KeyUsage.fromExtensions(recipientCertificate.getTBSCertificate().getExtensions());
        if (null == keyUsage || !keyUsage.hasUsages(KeyUsage.keyEncipherment)) {
            throw new CMSException("Invalid public key usage of recipient certificate");
        }
    }

    /**
     * Returns the raw subject public key bytes, but only after both the key algorithm and the key
     * data itself pass validation.
     */
    private static byte[] getRecipientPublicKeyData(Certificate recipientCertificate) throws CMSException {
        byte[] publicKeyData = recipientCertificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        AlgorithmIdentifier algorithmIdentifier = recipientCertificate.getSubjectPublicKeyInfo().getAlgorithm();
        // The algorithm must be id_ecPublicKey. Its parameters may be a named-curve OID, which
        // must equal sm2p256v1, or explicit parameters, which must equal X962Parameters built from
        // that curve's definition.
        if (!algorithmIdentifier.getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey)
                || (algorithmIdentifier.getParameters() instanceof ASN1ObjectIdentifier
                ? !algorithmIdentifier.getParameters().equals(GMObjectIdentifiers.sm2p256v1)
                : !algorithmIdentifier.getParameters().equals(new X962Parameters(GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1))))) {
            throw new CMSException("Invalid public key algorithm of recipient certificate");
        }

        // Validates the raw key bytes with ConversionUtils, beyond the algorithm identifier.
        if (!ConversionUtils.SM2PublicKeyData.check(publicKeyData)) {
            throw new CMSException("Invalid public key of recipient certificate");
        }

        return publicKeyData;
    }

    private CMSEnvelopedData(EnvelopedData envelopedData) {
        this.envelopedData = envelopedData;
    }

    public int getVersion() {
        // intValueExact throws ArithmeticException instead of truncating if the version does not
        // fit in an int.
        return envelopedData.getVersion().intValueExact();
    }

    public byte[] getEncoded() {
        try {
            // Always wraps the structure with the fixed content-type OID, never the standard
            // envelopedData OID. DER encoding of in-memory objects is not expected to fail, so the
            // checked IOException becomes unchecked.
            return new ContentInfo(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3"), envelopedData).getEncoded("DER");
        } catch (IOException ex) {
            throw new RuntimeException("Unexpected exception", ex);
        }
    }

    public static CMSEnvelopedData getInstance(byte[] envelopedDataData) {
        ContentInfo contentInfo = ContentInfo.getInstance(envelopedDataData);
        // Parsing accepts either the fixed OID that getEncoded writes or the standard CMS
        // envelopedData OID. Any other type is an IllegalArgumentException rather than a
        // CMSException.
        if (!contentInfo.getContentType().equals(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3"))
                && !contentInfo.getContentType().equals(CMSObjectIdentifiers.envelopedData)) {
            throw new IllegalArgumentException("Argument \"envelopedDataData\" is illegal");
        }

        return new CMSEnvelopedData(EnvelopedData.getInstance(contentInfo.getContent()));
    }

    public static CMSEnvelopedData getInstance(String envelopedDataData) {
        // Same as the byte form, with the input given as Base64 text.
        return getInstance(Base64.decode(envelopedDataData));
    }

    /**
     * cipherFunction receives {wrappedKey, iv, encryptedContent} and its result is returned as the
     * plaintext. Its exceptions surface as RuntimeException, while structural problems surface as
     * CMSException.
     */
    public byte[] getContent(byte[] recipientCertificateData, Function<byte[][], byte[]> cipherFunction) throws CMSException {
        Certificate recipientCertificate = Certificate.getInstance(recipientCertificateData);
        CMSEnvelopedData.checkRecipientCertificate(recipientCertificate);
        // Called so the certificate's key algorithm and key data are validated. The key bytes
        // themselves are not needed here.
        CMSEnvelopedData.getRecipientPublicKeyData(recipientCertificate);

        EncryptedContentInfo encryptedContentInfo = envelopedData.getEncryptedContentInfo();
        // The content type and algorithm must match exactly what Generator writes.
        if (!encryptedContentInfo.getContentType().equals(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"))) {
            throw new CMSException("Invalid content");
        }
        if (!encryptedContentInfo.getContentEncryptionAlgorithm().getAlgorithm().equals(GMObjectIdentifiers.sms4_cbc)) {
            throw new CMSException("Invalid content encryption algorithm");
        }
        ASN1Encodable parameter = encryptedContentInfo.getContentEncryptionAlgorithm().getParameters();
        // The algorithm parameter must be an octet string holding the IV.
        if (null == parameter || parameter instanceof ASN1Null || !(parameter instanceof ASN1OctetString)) {
            throw new CMSException("Invalid content encryption algorithm iv");
        }
        byte[] iv = ((ASN1OctetString) parameter).getOctets();
        byte[] encryptedContent = encryptedContentInfo.getEncryptedContent().getOctets();
        // With a 16-byte IV, 48 bytes of ciphertext pass (48 % 16 == 0) and 40 bytes fail. An
        // empty IV is rejected first, so the modulo never divides by zero.
        if (null == iv || iv.length < 1 || null == encryptedContent || encryptedContent.length < 1 || (encryptedContent.length % iv.length) != 0) {
            throw new CMSException("Invalid encrypted content");
        }

        // Entries are checked in order. A non-key-transport or malformed entry throws even if a
        // later entry would match.
        for (ASN1Encodable element : envelopedData.getRecipientInfos()) {
            parameter = RecipientInfo.getInstance(element).getInfo();
            if (!(parameter instanceof KeyTransRecipientInfo)) {
                throw new CMSException("Invalid recipient info");
            }
            KeyTransRecipientInfo keyTransRecipientInfo = (KeyTransRecipientInfo) parameter;
            if (0 != keyTransRecipientInfo.getVersion().intValueExact()) {
                throw new CMSException("Invalid key trans recipient info");
            }
            // Only the untagged issuer-and-serial form of recipient identifier is accepted.
            if (keyTransRecipientInfo.getRecipientIdentifier().isTagged()) {
                throw new CMSException("Invalid recipient identifier");
            }

            // A recipient matches when issuer and serial number equal those of the given
            // certificate. Other entries are skipped.
            if (!IssuerAndSerialNumber.getInstance(keyTransRecipientInfo.getRecipientIdentifier().getId()).equals(new IssuerAndSerialNumber(recipientCertificate))) {
                continue;
            }

            if (!keyTransRecipientInfo.getKeyEncryptionAlgorithm().getAlgorithm().equals(GMObjectIdentifiers.sm2encrypt)) {
                throw new CMSException("Invalid key encryption algorithm");
            }
            byte[] encryptedKey;
            try {
                // The stored key is in GM/T 0009 encoding and is converted before it reaches
                // cipherFunction.
                encryptedKey = ConversionUtils.SM2CipherData.fromGMT0009(keyTransRecipientInfo.getEncryptedKey().getOctets());
            } catch (Exception ex) {
                throw new CMSException("Invalid encrypted key data");
            }

            try {
                // Returns on the first matching recipient, so any later entries with the same
                // identifier are ignored.
                return cipherFunction.apply(new byte[][]{encryptedKey, iv, encryptedContent});
            } catch (Exception ex) {
                throw new RuntimeException("Decrypt failed", ex);
            }
        }

        // Reached when the set is empty or no entry names the given certificate.
        throw new CMSException("No recipient found");
    }

    /**
     * Collects recipients and then produces one EnvelopedData through one of two generate
     * variants.
     */
    public static class Generator {
        /**
         * Parallel lists: index i of both lists always refers to the same recipient, because
         * addRecipient appends to both together.
         */
        private ArrayList<Certificate> recipientCertificates = new ArrayList<>();
        private ArrayList<byte[]> recipientPublicKeyDatas = new ArrayList<>();

        /**
         * Validation and key extraction can throw before anything is stored. However, the
         * certificate is appended before key extraction, so a failing key check leaves the
         * certificate list one entry longer than the key list.
         */
        public Generator addRecipient(byte[] recipientCertificateData) throws CMSException {
            Certificate recipientCertificate = Certificate.getInstance(recipientCertificateData);
            CMSEnvelopedData.checkRecipientCertificate(recipientCertificate);
            recipientCertificates.add(recipientCertificate);
            recipientPublicKeyDatas.add(CMSEnvelopedData.getRecipientPublicKeyData(recipientCertificate));
            return this;
        }

        public Generator addRecipient(String recipientCertificateData) throws CMSException {
            return addRecipient(Base64.decode(recipientCertificateData));
        }

        /**
         * cipherFunction gets the single recipient's public key bytes and must return {wrappedKey,
         * iv, encryptedContent}, doing wrapping and encryption in one call.
         */
        public CMSEnvelopedData generate(Function<byte[], byte[][]> cipherFunction) throws CMSException {
            if (recipientCertificates.isEmpty()) {
                throw new CMSException("There is no recipient");
            }
            // This variant supports exactly one recipient. Use the two-function variant for
            // several.
            if (recipientCertificates.size() > 1) {
                throw new CMSException("There are too many recipients");
            }

            ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
            byte[][] encryptedDatas;
            try {
                encryptedDatas = cipherFunction.apply(recipientPublicKeyDatas.get(0));
            } catch (Exception ex) {
                throw new RuntimeException("Encrypt and wrap failed", ex);
            }

            try {
                // The wrapped key is converted to GM/T 0009 encoding, which getContent reverses on
                // decryption.
                encryptedDatas[0] = ConversionUtils.SM2CipherData.toGMT0009(encryptedDatas[0]);
            } catch (Exception ex) {
                throw new CMSException("Invalid encrypted key data");
            }
            recipientInfos.add(new RecipientInfo(new KeyTransRecipientInfo(
                    new RecipientIdentifier(new IssuerAndSerialNumber(recipientCertificates.get(0))),
                    new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt),
                    new DEROctetString(encryptedDatas[0]))));

            // Same length rule as in getContent. It is checked after the key is converted, so bad
            // content is reported only once key conversion has succeeded.
            if (null == encryptedDatas[1] || encryptedDatas[1].length < 1 || null == encryptedDatas[2] || encryptedDatas[2].length < 1 || (encryptedDatas[2].length % encryptedDatas[1].length) != 0) {
                throw new CMSException("Invalid encrypted content");
            }

            EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
                    new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"),
                    new AlgorithmIdentifier(GMObjectIdentifiers.sms4_cbc, new DEROctetString(encryptedDatas[1])),
                    new BEROctetString(encryptedDatas[2]));
            // No originator info and no unprotected attributes are included.
            return new CMSEnvelopedData(new EnvelopedData(null, new DERSet(recipientInfos), encryptedContentInfo, (ASN1Set) null));
        }

        /**
         * Supports any number of recipients. wrapperFunction is called once per recipient with its
         * index and public key bytes, then cipherFunction supplies {iv, encryptedContent}.
         */
        public CMSEnvelopedData generate(BiFunction<Integer, byte[], byte[]> wrapperFunction, Supplier<byte[][]> cipherFunction) throws CMSException {
            if (recipientCertificates.isEmpty()) {
                throw new CMSException("There is no recipient");
            }

            ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
            // Order follows addRecipient calls, so index i passed to wrapperFunction matches the
            // i-th added certificate.
            for (int i = 0; i < recipientCertificates.size(); ++i) {
                byte[] encryptedKey;
                try {
                    encryptedKey = wrapperFunction.apply(i, recipientPublicKeyDatas.get(i));
                } catch (Exception ex) {
                    throw new RuntimeException("Wrap failed", ex);
                }

                try {
                    encryptedKey = ConversionUtils.SM2CipherData.toGMT0009(encryptedKey);
                } catch (Exception ex) {
                    throw new CMSException("Invalid encrypted key data");
                }
                recipientInfos.add(new RecipientInfo(new KeyTransRecipientInfo(
                        new RecipientIdentifier(new IssuerAndSerialNumber(recipientCertificates.get(i))),
                        new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt),
                        new DEROctetString(encryptedKey))));
            }

            byte[][] encryptedDatas;
            try {
                // Called only after every recipient's key has been wrapped and converted.
                encryptedDatas = cipherFunction.get();
            } catch (Exception ex) {
                throw new RuntimeException("Encrypt failed", ex);
            }

            // Here the IV is at index 0 and the content at index 1, unlike the one-function
            // variant.
            if (null == encryptedDatas[0] || encryptedDatas[0].length < 1 || null == encryptedDatas[1] || encryptedDatas[1].length < 1 || (encryptedDatas[1].length % encryptedDatas[0].length) != 0) {
                throw new CMSException("Invalid encrypted content");
            }

            EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
                    new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"),
                    new AlgorithmIdentifier(GMObjectIdentifiers.sms4_cbc, new DEROctetString(encryptedDatas[0])),
                    new BEROctetString(encryptedDatas[1]));
            return new CMSEnvelopedData(new EnvelopedData(null, new DERSet(recipientInfos), encryptedContentInfo, (ASN1Set) null));
        }
    }
}
