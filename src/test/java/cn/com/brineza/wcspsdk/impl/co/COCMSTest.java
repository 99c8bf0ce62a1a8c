/*
 * Tests the CMS SignedData, EnvelopedData and SignedAndEnvelopedData messages and the PKCS#10
 * requests the service builds, with each result read or opened outside the service by util/cms or
 * BouncyCastle. One outside SM2 key pair, made once when the class loads, acts as the CA. issue()
 * uses it to certify service keys with both signature and key-encipherment usage. The provider,
 * JCE key conversion, outside key pairs and self-signed certificates come from COAsymmetricTest.
 */
package cn.com.brineza.wcspsdk.impl.co;

import static cn.com.brineza.wcspsdk.impl.co.COAsymmetricTest.BC;
import static cn.com.brineza.wcspsdk.impl.co.COAsymmetricTest.certificate;
import static cn.com.brineza.wcspsdk.impl.co.COAsymmetricTest.jce;
import static cn.com.brineza.wcspsdk.impl.co.COAsymmetricTest.outside;
import static cn.com.brineza.wcspsdk.impl.co.COSessionKeysTest.DATA;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.baseservice.co.CMSSignParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.ConversionUtils;
import cn.com.brineza.wcspsdk.util.SignatureUtils;
import cn.com.brineza.wcspsdk.util.cms.CMSSignedAndEnvelopedData;
import cn.com.brineza.wcspsdk.util.cms.CMSSignedData;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.Test;

/** CMS messages and CSRs through COService, each read by util/cms or BouncyCastle. */
class COCMSTest extends COServiceTestBase {
    /**
     * The CA key pair is shared by every test, so all certificates from issue() chain to the same
     * issuer key.
     */
    private static final java.security.KeyPair CA = uncheckedOutside();

    /**
     * A static field initializer cannot throw checked exceptions, so the generator's exceptions
     * are wrapped, and a failure stops the class from initializing.
     */
    private static java.security.KeyPair uncheckedOutside() {
        try {
            return outside("SM2");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A certificate of an SM2 key pair of the service, issued by an outside CA, for signing and key encipherment (util/cms checks). */
    private static byte[] issue(KeyPair keyPair, String subject) throws Exception {
        // The serial comes from System.nanoTime, so certificates issued in one run normally get
        // distinct serials under the shared issuer. The key-usage extension is marked critical and
        // allows digital signature and key encipherment. The certificate is signed by the CA key,
        // not by the subject's own key.
        return new JcaX509v3CertificateBuilder(new X500Name("CN=CA"), BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), new X500Name(subject),
                jce("SM2", keyPair.publicKey().getKeyData()))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment))
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(CA.getPrivate())).getEncoded();
    }

    /**
     * The SHA-1 of the raw public key data is what the test expects as the signer's key
     * identifier.
     */
    private static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    @Test
    void signsAndVerifiesSignedData() throws Exception {
        // This is the only non-temporary key pair in the file: it is generated with the extra name
        // "cms".
        KeyPair signer = co.generateKeyPair("SM2", null, "SIGN", "cms");
        byte[] publicKeyData = signer.publicKey().getKeyData(), changed = DATA.clone();
        changed[0] ^= 1;

        // by the device: the signer named by its key identifier; BouncyCastle's ASN.1 and util's SignatureUtils read it
        byte[] encapsulated = co.signCMSSignedData(signer.privateKey(), "SM3_SM2_1", new CMSSignParameterSpec(true), DATA);
        assertArrayEquals(DATA, CMSSignedData.getInstance(encapsulated).getContent());
        SignerInfo signerInfo = SignerInfo.getInstance(SignedData.getInstance(ContentInfo.getInstance(encapsulated).getContent()).getSignerInfos().getObjectAt(0));
        // The signer identifier must be the OCTET STRING (subject key identifier) form, holding
        // the SHA-1 of the public key data.
        assertArrayEquals(sha1(publicKeyData), ASN1OctetString.getInstance(signerInfo.getSID().getId()).getOctets());
        // The encrypted digest holds a DER SEQUENCE of r and s. Rebuilt as 32-byte r followed by
        // 32-byte s, it must verify with sm2Verify over DATA itself.
        ASN1Sequence rs = ASN1Sequence.getInstance(signerInfo.getEncryptedDigest().getOctets());
        assertTrue(SignatureUtils.sm2Verify(publicKeyData, DATA, Arrays.concatenate(
                BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue()),
                BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(1)).getValue()))));
        assertTrue(co.verifyCMSSignedData(encapsulated));
        byte[] detached = co.signCMSSignedData(signer.privateKey(), "SM3_SM2_1", new CMSSignParameterSpec(false), DATA);
        assertNull(SignedData.getInstance(ContentInfo.getInstance(detached).getContent()).getEncapContentInfo().getContent());
        // A detached message verifies only when the same content is supplied again, and it fails
        // for the changed copy.
        assertTrue(co.verifyCMSSignedData(detached, DATA));
        assertFalse(co.verifyCMSSignedData(detached, changed));

        // with the signer's certificate (util's generator): util verifies it, and so does the service
        byte[] cert = issue(signer, "CN=signer");
        // This overload also embeds the signer certificate, which util's CMSSignedData checks the
        // signature against.
        byte[] withCert = co.signCMSSignedData(signer.privateKey(), "SM3_SM2_1", cert, new CMSSignParameterSpec(true), DATA);
        assertTrue(CMSSignedData.getInstance(withCert).verify(cert));
        assertTrue(co.verifyCMSSignedData(withCert));
        assertFalse(co.verifyCMSSignedData(withCert, changed));
    }

    @Test
    void encryptsAndDecryptsEnvelopedData() throws Exception {
        KeyPair sm2 = co.generateTempKeyPair("SM2", null, "ENC"), rsa = co.generateTempKeyPair("RSA", COAsymmetricTest.parameter("RSA"), "ENC");
        // With SM2 and null algorithms, the service's own defaults are used on both sides. The RSA
        // case names OAEP and AES_CBC explicitly.
        assertArrayEquals(DATA, co.decryptCMSEnvelopedData(sm2.privateKey(), null, null,
                co.encryptCMSEnvelopedData(sm2.publicKey(), null, null, null, DATA)));
        assertArrayEquals(DATA, co.decryptCMSEnvelopedData(rsa.privateKey(), "RSAES_OAEP", "AES_CBC",
                co.encryptCMSEnvelopedData(rsa.publicKey(), "RSAES_OAEP", null, "AES_CBC", DATA)));

        // to a certificate: opened with the private key and that certificate (util/cms), or the device's key alone
        byte[] sm2Cert = issue(sm2, "CN=recipient");
        // Encrypting to certificate bytes names the recipient from the certificate rather than
        // from a bare public key.
        byte[] toCert = co.encryptCMSEnvelopedData(sm2Cert, null, null, null, DATA);
        assertArrayEquals(DATA, co.decryptCMSEnvelopedData(sm2.privateKey(), null, null, sm2Cert, toCert));
        // Decryption must also succeed with only the private key, with no certificate given.
        assertArrayEquals(DATA, co.decryptCMSEnvelopedData(sm2.privateKey(), toCert));

        // to a certificate of an outside key pair: BouncyCastle finds the recipient by issuer and serial number, and opens it
        java.security.KeyPair outside = outside("SM2");
        byte[] outsideCert = certificate(outside, "SM3withSM2");
        byte[] enveloped = co.encryptCMSEnvelopedData(outsideCert, null, null, null, DATA);
        X509CertificateHolder holder = new X509CertificateHolder(outsideCert);
        // BouncyCastle must find the recipient by the certificate's issuer and serial number, so
        // the message names it in that form.
        assertNotNull(new org.bouncycastle.cms.CMSEnvelopedData(enveloped).getRecipientInfos()
                .get(new KeyTransRecipientId(holder.getIssuer(), holder.getSerialNumber())));
        EnvelopedData envelopedData = EnvelopedData.getInstance(ContentInfo.getInstance(enveloped).getContent());
        KeyTransRecipientInfo recipient = KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(envelopedData.getRecipientInfos().getObjectAt(0)).getInfo());
        // The encrypted content key is stored in GM/T 0009 form and is converted into bytes that
        // SM2Engine in C1C3C2 mode can read.
        byte[] encryptedKey = ConversionUtils.SM2CipherData.fromGMT0009(recipient.getEncryptedKey().getOctets());
        SM2Engine sm2Engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2Engine.init(false, ECUtil.generatePrivateKeyParameter(outside.getPrivate()));
        Cipher sm4 = Cipher.getInstance("SM4/CBC/PKCS7Padding", BC);
        // The SM2-decrypted value is used as the SM4 key. The IV is the OCTET STRING in the
        // content encryption algorithm's parameters, so the default content cipher here is
        // expected to be SM4-CBC with PKCS#7 padding.
        sm4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sm2Engine.processBlock(encryptedKey, 0, encryptedKey.length), "SM4"), new IvParameterSpec(
                ASN1OctetString.getInstance(envelopedData.getEncryptedContentInfo().getContentEncryptionAlgorithm().getParameters()).getOctets()));
        assertArrayEquals(DATA, sm4.doFinal(envelopedData.getEncryptedContentInfo().getEncryptedContent().getOctets()));
    }

    @Test
    void encryptsAndDecryptsSignedAndEnvelopedData() throws Exception {
        KeyPair recipient = co.generateTempKeyPair("SM2", null, "ENC"), signer = co.generateTempKeyPair("SM2", null, "SIGN");
        byte[] recipientCert = issue(recipient, "CN=recipient"), signerCert = issue(signer, "CN=signer");
        byte[] data = co.encryptCMSSignedAndEnvelopedData(recipientCert, signer.privateKey(), signerCert, DATA);
        // The signer's certificate must appear as the first certificate in the message.
        assertArrayEquals(signerCert, CMSSignedAndEnvelopedData.getInstance(data).getCertificates()[0]);
        assertArrayEquals(DATA, co.decryptCMSSignedAndEnvelopedData(recipient.privateKey(), recipientCert, data));

        // to an outside recipient: opened and verified outside by util/cms with BouncyCastle's SM2 and SM4
        java.security.KeyPair outside = outside("SM2");
        // This certificate carries serial 1 and only the key-encipherment usage.
        byte[] outsideCert = CertFixtures.certificate(outside, "SM3withSM2", "CN=outside", 1, KeyUsage.keyEncipherment);
        // getContent takes two callbacks. The verify callback passes its three arrays to sm2Verify
        // in order. The decrypt callback opens encrypted[0] with the outside SM2 private key, then
        // uses that key for two SM4 decryptions, of encrypted[2] and encrypted[3], each with
        // encrypted[1].
        assertArrayEquals(DATA, CMSSignedAndEnvelopedData.getInstance(co.encryptCMSSignedAndEnvelopedData(outsideCert, signer.privateKey(), signerCert, DATA))
                .getContent(signerCert, outsideCert, verify -> SignatureUtils.sm2Verify(verify[0], verify[1], verify[2]), encrypted -> CertFixtures.unchecked(() -> {
                    byte[] key = CertFixtures.sm2Decrypt(outside, encrypted[0]);
                    return new byte[][] {CertFixtures.sm4(false, key, encrypted[1], encrypted[2]), CertFixtures.sm4(false, key, encrypted[1], encrypted[3])};
                })));
    }

    @Test
    void buildsCSRsThatBouncyCastleVerifies() throws Exception {
        KeyPair keyPair = co.generateTempKeyPair("SM2", null, "SIGN");
        // The request is built from the whole key pair and a subject DN string.
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(co.buildPKCS10CSRequest(keyPair, "CN=device,O=Example"));
        // The request's signature is checked with the public key inside the request, so the
        // service must have signed it with the matching private key.
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(csr.getSubjectPublicKeyInfo())));
        // The subject public key bit string must hold exactly the service's raw key data.
        assertArrayEquals(keyPair.publicKey().getKeyData(), csr.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        assertTrue(csr.getSubject().toString().contains("CN=device"));
    }
}
