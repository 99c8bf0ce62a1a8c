/*
 * Stand-in of the maker's native library libWCSPApi (see README): the CMS messages of the CO stand-in
 * (WCSP_CO2_SignMessage, VerifyMessage, EncryptMessage, DecryptMessage), in the GM/T 0010 form that
 * util/cms writes: content type 1.2.156.10197.6.1.4.2.1, SignedData 1.2.156.10197.6.1.4.2.2,
 * EnvelopedData 1.2.156.10197.6.1.4.2.3, no signed attributes. A signer or recipient of the device is
 * named by its subject key identifier (SHA-1 of its public key data, RFC 5280), as the device keeps no
 * certificate with a key, and a recipient taken from a certificate (GetPublicKeyHandleFromCert) by its
 * issuer and serial number, as util/cms reads it (DecryptMessage tries its key on such a recipient);
 * VerifyMessage finds a signer's key in the message's certificates (by issuer and serial number or key
 * identifier) or among the key pairs kept on the device.
 * SM3_SM2_1 signatures (DER SEQUENCE of r, s); SM2_3 (GM/T 0009 SEQUENCE of x, y, hash, cipher),
 * RSAES_PKCS1_v1.5 or RSAES_OAEP key transport; SM4_CBC or AES_CBC content encryption with the IV as the
 * algorithm's parameter.
 */
package wcspapi;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.util.BigIntegers;

final class COMessage {
    static final ASN1ObjectIdentifier DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"),
            SIGNED_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2"),
            ENVELOPED_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
    private static final int SM3_SM2_1 = 0x20201, SM4_CBC = 0x402, AES_CBC = 0x8002;

    /** The subject key identifier of a key: SHA-1 of its public key data. */
    static byte[] keyIdentifier(COKey key) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(key.publicKeyData());
    }

    static byte[] sign(COKey key, int algorithm, boolean encapsulated, byte[] message) throws Exception {
        if (SM3_SM2_1 != algorithm)
            throw new UnsupportedOperationException("Unsupported message signature");
        byte[] rs = COAsym.sign(key, algorithm, message);
        byte[] signature = new DERSequence(new ASN1Integer[] { new ASN1Integer(new BigInteger(1, Arrays.copyOf(rs, 32))),
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 32, 64))) }).getEncoded("DER");
        SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(new DEROctetString(keyIdentifier(key))),
                new AlgorithmIdentifier(GMObjectIdentifiers.sm3), (ASN1Set)null, new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign),
                new DEROctetString(signature), (ASN1Set)null);
        return new ContentInfo(SIGNED_DATA, new SignedData(new DERSet(new AlgorithmIdentifier(GMObjectIdentifiers.sm3)),
                new ContentInfo(DATA, encapsulated ? new BEROctetString(message) : null), null, null, new DERSet(signerInfo)))
                .getEncoded("DER");
    }

    /** True when every signer's signature verifies; the content is the message, or the encapsulated one when the message is empty. */
    static boolean verify(CODevice device, byte[] message, byte[] signedMessage) throws Exception {
        SignedData signedData = SignedData.getInstance(ContentInfo.getInstance(signedMessage).getContent());
        if (0 == message.length) {
            ASN1OctetString content = (ASN1OctetString)signedData.getEncapContentInfo().getContent();
            if (null == content)
                throw new IllegalArgumentException("No content");
            message = content.getOctets();
        }
        if (0 == signedData.getSignerInfos().size())
            throw new IllegalArgumentException("No signer");
        for (int i = 0; i < signedData.getSignerInfos().size(); i++) {
            SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(i));
            if (null != signerInfo.getAuthenticatedAttributes() || !GMObjectIdentifiers.sm2sign.equals(signerInfo.getDigestEncryptionAlgorithm().getAlgorithm())
                    || !GMObjectIdentifiers.sm3.equals(signerInfo.getDigestAlgorithm().getAlgorithm()))
                throw new UnsupportedOperationException("Unsupported signer");
            ASN1Sequence rs = ASN1Sequence.getInstance(signerInfo.getEncryptedDigest().getOctets());
            byte[] signature = org.bouncycastle.util.Arrays.concatenate(
                    BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue()),
                    BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(1)).getValue()));
            if (!COAsym.verify(signer(device, signedData, signerInfo.getSID()), SM3_SM2_1, message, signature))
                return false;
        }
        return true;
    }

    /** The signer's key: a certificate of the message, or a key pair kept on the device, of its identifier. */
    private static COKey signer(CODevice device, SignedData signedData, SignerIdentifier sid) throws Exception {
        if (null != signedData.getCertificates()) {
            for (int i = 0; i < signedData.getCertificates().size(); i++) {
                Certificate certificate = Certificate.getInstance(signedData.getCertificates().getObjectAt(i));
                COKey key = COKey.fromCertificate(certificate.getEncoded());
                if (sid.isTagged() ? Arrays.equals(ASN1OctetString.getInstance(sid.getId()).getOctets(), keyIdentifier(key))
                        : IssuerAndSerialNumber.getInstance(sid.getId()).equals(new IssuerAndSerialNumber(certificate)))
                    return key;
            }
        }
        for (COKey key : device.keyPairs.values()) {
            if (sid.isTagged() && Arrays.equals(ASN1OctetString.getInstance(sid.getId()).getOctets(), keyIdentifier(key)))
                return key;
        }
        throw new COCrypto.Fault(WCSPApi.WCSP_RC_KEY_NOTFOUND);
    }

    private static AlgorithmIdentifier keyTransport(int protectionId) {
        switch (protectionId) {
            case COAsym.SM2_3: return new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt);
            case COAsym.RSAES_PKCS1_V1_5: return new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);
            case COAsym.RSAES_OAEP: return new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP);
            default: throw new UnsupportedOperationException("Unsupported key transport");
        }
    }

    private static int protectionId(ASN1ObjectIdentifier oid) {
        if (GMObjectIdentifiers.sm2encrypt.equals(oid))
            return COAsym.SM2_3;
        if (PKCSObjectIdentifiers.rsaEncryption.equals(oid))
            return COAsym.RSAES_PKCS1_V1_5;
        if (PKCSObjectIdentifiers.id_RSAES_OAEP.equals(oid))
            return COAsym.RSAES_OAEP;
        throw new UnsupportedOperationException("Unsupported key transport");
    }

    private static ASN1ObjectIdentifier contentEncryption(int workingId, int keyLength) {
        if (SM4_CBC == workingId)
            return GMObjectIdentifiers.sms4_cbc;
        if (AES_CBC != workingId)
            throw new UnsupportedOperationException("Unsupported content encryption");
        return 16 == keyLength ? NISTObjectIdentifiers.id_aes128_CBC : 24 == keyLength ? NISTObjectIdentifiers.id_aes192_CBC
                : NISTObjectIdentifiers.id_aes256_CBC;
    }

    /** SM2 cipher text C1C3C2 as the GM/T 0009 SEQUENCE of x, y, hash, cipher. */
    private static byte[] gmt0009(byte[] c) throws Exception {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1, 33))));
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 33, 65))));
        v.add(new DEROctetString(Arrays.copyOfRange(c, 65, 97)));
        v.add(new DEROctetString(Arrays.copyOfRange(c, 97, c.length)));
        return new DERSequence(v).getEncoded("DER");
    }

    static byte[] encrypt(COKey key, int protectionId, int keyBits, int workingId, byte[] message) throws Exception {
        byte[] secret = COKey.random(COCrypto.keyLength(workingId & 0xFFFFFF00, keyBits)), iv = COKey.random(16);
        ASN1ObjectIdentifier contentAlgorithm = contentEncryption(workingId, secret.length);
        byte[] encryptedKey = COAsym.encrypt(key, protectionId, secret);
        if (COAsym.SM2_3 == protectionId)
            encryptedKey = gmt0009(encryptedKey);
        RecipientInfo recipient = new RecipientInfo(new KeyTransRecipientInfo(null != key.certificate
                ? new RecipientIdentifier(new IssuerAndSerialNumber(key.certificate)) : new RecipientIdentifier(new DEROctetString(keyIdentifier(key))),
                keyTransport(protectionId), new DEROctetString(encryptedKey)));
        byte[] content = COCrypto.cipher(workingId, 0, secret, iv, 128, new byte[0], true).doFinal(message);
        return new ContentInfo(ENVELOPED_DATA, new EnvelopedData(null, new DERSet(recipient), new EncryptedContentInfo(DATA,
                new AlgorithmIdentifier(contentAlgorithm, new DEROctetString(iv)), new DEROctetString(content)), (ASN1Set)null))
                .getEncoded("DER");
    }

    /** Decrypts an enveloped message with the private key of the recipient the message names by the key's identifier. */
    static byte[] decrypt(COKey key, byte[] encryptedMessage) throws Exception {
        EnvelopedData envelopedData = EnvelopedData.getInstance(ContentInfo.getInstance(encryptedMessage).getContent());
        for (int i = 0; i < envelopedData.getRecipientInfos().size(); i++) {
            KeyTransRecipientInfo recipient = KeyTransRecipientInfo.getInstance(
                    RecipientInfo.getInstance(envelopedData.getRecipientInfos().getObjectAt(i)).getInfo());
            if (recipient.getRecipientIdentifier().isTagged()
                    && !Arrays.equals(ASN1OctetString.getInstance(recipient.getRecipientIdentifier().getId()).getOctets(), keyIdentifier(key)))
                continue;
            int protectionId = protectionId(recipient.getKeyEncryptionAlgorithm().getAlgorithm());
            byte[] encryptedKey = recipient.getEncryptedKey().getOctets();
            if (COAsym.SM2_3 == protectionId) {
                ASN1Sequence c = ASN1Sequence.getInstance(encryptedKey);
                encryptedKey = org.bouncycastle.util.Arrays.concatenate(new byte[][] { { 4 },
                        BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(c.getObjectAt(0)).getValue()),
                        BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(c.getObjectAt(1)).getValue()),
                        ASN1OctetString.getInstance(c.getObjectAt(2)).getOctets(), ASN1OctetString.getInstance(c.getObjectAt(3)).getOctets() });
            }
            byte[] secret = COAsym.decrypt(key, protectionId, encryptedKey);
            EncryptedContentInfo content = envelopedData.getEncryptedContentInfo();
            ASN1ObjectIdentifier algorithm = content.getContentEncryptionAlgorithm().getAlgorithm();
            int workingId = GMObjectIdentifiers.sms4_cbc.equals(algorithm) ? SM4_CBC : AES_CBC;
            if (!algorithm.equals(contentEncryption(workingId, secret.length)))
                throw new UnsupportedOperationException("Unsupported content encryption");
            byte[] iv = ASN1OctetString.getInstance(content.getContentEncryptionAlgorithm().getParameters()).getOctets();
            return COCrypto.cipher(workingId, 0, secret, iv, 128, new byte[0], false).doFinal(content.getEncryptedContent().getOctets());
        }
        throw new COCrypto.Fault(WCSPApi.WCSP_RC_KEY_NOTFOUND);
    }

    private COMessage() {}
}
