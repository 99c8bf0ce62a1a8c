/*
 * Stand-in of the maker's native library libWCSPApi (see README): the key escrow service (KE, service 7,
 * which KeyEscrowService and SKEService call), the Java side of JNAWCSPSDK's WCSP_KE_* functions and of
 * impl/base/JNIWCSPKE's WCSP_KE_GetCertList, taking the arguments in the order impl/base/WCSPKE passes them.
 * It keeps per platform (WCSPApi.Platform.escrowed), in the order they came, SM2 sign key pairs by id and
 * by label, each with its PIN (empty for SKEService's keys), its sign certificate and, when uploaded with
 * it, its encryption certificate and key pair: a GM/T 0016 envelope opened with the sign key
 * (COKey.openEnvelope), the escrowed key pair that encrypts and decrypts. A request whose key id buffer
 * holds an old key's id, or whose label is taken, renews that key after checking its PIN: a new key pair
 * and id under the same PIN and label, without certificates. Signatures are r||s of SM3withSM2 with the
 * default user ID, ciphertexts SM2 C1C3C2 (COAsym). The certificate list is of the keys with a sign
 * certificate, dates as "yyyy-MM-dd HH:mm:ss" local time, serial numbers in hex.
 */
package wcspapi;

import com.sun.jna.Pointer;

import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;

final class JNIWCSPKE {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /** A key of the escrow. */
    static final class Escrowed {
        final String id = Hex.toHexString(COKey.random(16));
        final COKey sign;
        final String label;
        String pin;
        byte[] signCert, encCert;
        COKey enc;

        Escrowed(COKey sign, String label, String pin) {
            this.sign = sign;
            this.label = label;
            this.pin = pin;
        }
    }

    private static Map<String, Escrowed> escrow(long hService) {
        return COCrypto.handle(hService, WCSPApi.Service.class).platform.escrowed;
    }

    /** The key of an id or of a label, or null. */
    private static Escrowed lookup(Map<String, Escrowed> escrow, String name, boolean byLabel) {
        synchronized (escrow) {
            if (!byLabel)
                return escrow.get(name);
            for (Escrowed key : escrow.values()) {
                if (name.equals(key.label))
                    return key;
            }
            return null;
        }
    }

    /** The key of an id or of a label, its PIN checked unless pin is null. */
    private static Escrowed key(long hService, long name, boolean byLabel, String pin) {
        Escrowed key = lookup(escrow(hService), WCSPApi.string(name), byLabel);
        if (null == key)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_KEY_NOTFOUND);
        if (null != pin && !key.pin.equals(pin))
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_VERIFY_FAILED);
        return key;
    }

    /** Writes the data to a buffer of the size at pLength (none when the buffer is 0), and its length there. */
    private static void put(long buffer, long pLength, byte[] data) {
        Pointer length = new Pointer(pLength);
        int size = length.getInt(0L);
        length.setInt(0L, data.length);
        if (0 == buffer)
            return;
        if (size < data.length)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_BUFFER_TOO_SMALL);
        new Pointer(buffer).write(0L, data, 0, data.length);
    }

    /** The certificate's public key must be the key pair's. */
    private static byte[] certOf(COKey keyPair, long cert, int length) throws Exception {
        byte[] data = WCSPApi.bytes(cert, length);
        if (!Arrays.equals(COKey.fromCertificate(data).publicKeyData(), keyPair.publicKeyData()))
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        return data;
    }

    /** A new key pair, or the renewal of an old one (by id, or by label when name is a label); with a CSR when csr is set. */
    private static int request(long hService, long name, boolean byLabel, long pin, long keyId, long publicKey,
            long subjectDN, long attributes, long csr, long pCsrLength) {
        return COCrypto.call(() -> {
            Map<String, Escrowed> escrow = escrow(hService);
            String given = WCSPApi.string(name);
            synchronized (escrow) {
                Escrowed old = byLabel || !given.isEmpty() ? lookup(escrow, given, byLabel) : null;
                if (null == old && !byLabel && !given.isEmpty())
                    throw new COCrypto.Fault(WCSPApi.WCSP_RC_KEY_NOTFOUND);
                if (null != old && !old.pin.equals(WCSPApi.string(pin)))
                    throw new COCrypto.Fault(WCSPApi.WCSP_RC_VERIFY_FAILED);
                Escrowed key = new Escrowed(COKey.generate(COKey.WCSP_SGD_SM2, COKey.CURVES[0]),
                        byLabel ? given : null == old ? null : old.label, WCSPApi.string(pin));
                if (0 != csr)
                    put(csr, pCsrLength, csr(key, WCSPApi.string(subjectDN), WCSPApi.string(attributes)));
                if (null != old)
                    escrow.remove(old.id);
                escrow.put(key.id, key);
                new Pointer(keyId).setString(0L, key.id);
                new Pointer(publicKey).write(0L, key.sign.publicKeyData(), 0, 65);
            }
        });
    }

    /** A PKCS#10 request of the key, SM3withSM2; the attributes given as "oid=value,..." (X.500 name syntax). */
    private static byte[] csr(Escrowed key, String subjectDN, String attributes) throws Exception {
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(new X500Name(subjectDN),
                key.sign.keyPair.getPublic());
        for (RDN rdn : attributes.isEmpty() ? new RDN[0] : new X500Name(attributes).getRDNs())
            builder.addAttribute(rdn.getFirst().getType(), rdn.getFirst().getValue());
        return builder.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(COKey.BC)
                .build(key.sign.keyPair.getPrivate())).getEncoded();
    }

    static int WCSP_KE_RequestSignKeyPair(long hService, long pin, long keyId, long publicKey) {
        return request(hService, keyId, false, pin, keyId, publicKey, 0, 0, 0, 0);
    }

    static int WCSP_KE_RequestSignKeyPairByKeyLabel(long hService, long label, long pin, long keyId, long publicKey) {
        return request(hService, label, true, pin, keyId, publicKey, 0, 0, 0, 0);
    }

    static int WCSP_KE_RequestSignKeyPairWithP10(long hService, long pin, long subjectDN, long attributes, long keyId,
            long publicKey, long csr, long pCsrLength) {
        return request(hService, keyId, false, pin, keyId, publicKey, subjectDN, attributes, csr, pCsrLength);
    }

    static int WCSP_KE_RequestSignKeyPairWithP10ByKeyLabel(long hService, long label, long pin, long subjectDN,
            long attributes, long keyId, long publicKey, long csr, long pCsrLength) {
        return request(hService, label, true, pin, keyId, publicKey, subjectDN, attributes, csr, pCsrLength);
    }

    static int WCSP_KE_ModifyPin(long hService, long keyId, long oldPin, long newPin) {
        return COCrypto.call(() -> key(hService, keyId, false, WCSPApi.string(oldPin)).pin = WCSPApi.string(newPin));
    }

    static int WCSP_KE_ModifyPinByKeyLabel(long hService, long label, long oldPin, long newPin) {
        return COCrypto.call(() -> key(hService, label, true, WCSPApi.string(oldPin)).pin = WCSPApi.string(newPin));
    }

    static int WCSP_KE_UploadCert(long hService, long keyId, long cert, int length) {
        return COCrypto.call(() -> {
            Escrowed key = key(hService, keyId, false, null);
            key.signCert = certOf(key.sign, cert, length);
        });
    }

    static int WCSP_KE_UploadCertByKeyLabel(long hService, long label, long cert, int length) {
        return COCrypto.call(() -> {
            Escrowed key = key(hService, label, true, null);
            key.signCert = certOf(key.sign, cert, length);
        });
    }

    private static int upload(long hService, long name, boolean byLabel, long pin, long signCert, int signLength,
            long encCert, int encLength, long envelope, int envelopeLength) {
        return COCrypto.call(() -> {
            Escrowed key = key(hService, name, byLabel, WCSPApi.string(pin));
            byte[] sign = certOf(key.sign, signCert, signLength);
            COKey enc = COKey.openEnvelope(WCSPApi.bytes(envelope, envelopeLength), key.sign);
            key.encCert = certOf(enc, encCert, encLength);
            key.signCert = sign;
            key.enc = enc;
        });
    }

    static int WCSP_KE_UploadSignAndEncCert(long hService, long keyId, long pin, long signCert, int signLength,
            long encCert, int encLength, long envelope, int envelopeLength) {
        return upload(hService, keyId, false, pin, signCert, signLength, encCert, encLength, envelope, envelopeLength);
    }

    static int WCSP_KE_UploadSignAndEncCertByKeyLabel(long hService, long label, long pin, long signCert, int signLength,
            long encCert, int encLength, long envelope, int envelopeLength) {
        return upload(hService, label, true, pin, signCert, signLength, encCert, encLength, envelope, envelopeLength);
    }

    /** SM3withSM2 of the data, or (no length: an SM3 digest of 32 bytes) of the digest as it is. */
    private static int sign(long hService, long name, boolean byLabel, long pin, long data, int length, long signature) {
        return COCrypto.call(() -> {
            Escrowed key = key(hService, name, byLabel, WCSPApi.string(pin));
            byte[] value = length < 0 ? COAsym.sign(key.sign, COAsym.SM2_1, WCSPApi.bytes(data, 32))
                    : COAsym.sign(key.sign, COAsym.SM2_1 | 1, WCSPApi.bytes(data, length));
            new Pointer(signature).write(0L, value, 0, value.length);
        });
    }

    static int WCSP_KE_Sign(long hService, long keyId, long pin, long data, int length, long signature) {
        return sign(hService, keyId, false, pin, data, length, signature);
    }

    static int WCSP_KE_SignByKeyLabel(long hService, long label, long pin, long data, int length, long signature) {
        return sign(hService, label, true, pin, data, length, signature);
    }

    static int WCSP_KE_SignDigest(long hService, long keyId, long pin, long digest, long signature) {
        return sign(hService, keyId, false, pin, digest, -1, signature);
    }

    static int WCSP_KE_SignDigestByKeyLabel(long hService, long label, long pin, long digest, long signature) {
        return sign(hService, label, true, pin, digest, -1, signature);
    }

    /** SM2 encryption with the escrowed encryption key pair (none uploaded: WCSP_RC_KEY_NOTFOUND); pin null to encrypt. */
    private static int crypt(long hService, long name, boolean byLabel, String pin, long input, int length, long output,
            long pOutputLength) {
        return COCrypto.call(() -> {
            Escrowed key = key(hService, name, byLabel, pin);
            if (null == key.enc)
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_KEY_NOTFOUND);
            byte[] data = WCSPApi.bytes(input, length);
            put(output, pOutputLength, null == pin ? COAsym.encrypt(key.enc, COAsym.SM2_3, data)
                    : COAsym.decrypt(key.enc, COAsym.SM2_3, data));
        });
    }

    static int WCSP_KE_Encrypt(long hService, long keyId, long data, int length, long encData, long pEncLength) {
        return crypt(hService, keyId, false, null, data, length, encData, pEncLength);
    }

    static int WCSP_KE_EncryptByKeyLabel(long hService, long label, long data, int length, long encData, long pEncLength) {
        return crypt(hService, label, true, null, data, length, encData, pEncLength);
    }

    static int WCSP_KE_Decrypt(long hService, long keyId, long pin, long encData, int length, long data, long pLength) {
        return crypt(hService, keyId, false, WCSPApi.string(pin), encData, length, data, pLength);
    }

    static int WCSP_KE_DecryptByKeyLabel(long hService, long label, long pin, long encData, int length, long data,
            long pLength) {
        return crypt(hService, label, true, WCSPApi.string(pin), encData, length, data, pLength);
    }

    /** The certificates of a key (none: WCSP_RC_KEY_NOTFOUND); with 0 buffers only their lengths. */
    private static int cert(long hService, long name, boolean byLabel, long keyId, long signCert, long pSignLength,
            long encCert, long pEncLength) {
        return COCrypto.call(() -> {
            Escrowed key = key(hService, name, byLabel, null);
            if (null == key.signCert)
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_KEY_NOTFOUND);
            if (0 != keyId)
                new Pointer(keyId).setString(0L, key.id);
            put(signCert, pSignLength, key.signCert);
            put(encCert, pEncLength, null == key.encCert ? new byte[0] : key.encCert);
        });
    }

    static int WCSP_KE_GetCert(long hService, long keyId, long signCert, long pSignLength, long encCert, long pEncLength) {
        return cert(hService, keyId, false, 0, signCert, pSignLength, encCert, pEncLength);
    }

    static int WCSP_KE_GetCertByKeyLabel(long hService, long label, long keyId, long signCert, long pSignLength,
            long encCert, long pEncLength) {
        return cert(hService, label, true, keyId, signCert, pSignLength, encCert, pEncLength);
    }

    private static List<Escrowed> certified(long hService) {
        Map<String, Escrowed> escrow = escrow(hService);
        List<Escrowed> keys = new ArrayList<>();
        synchronized (escrow) {
            for (Escrowed key : escrow.values()) {
                if (null != key.signCert)
                    keys.add(key);
            }
        }
        return keys;
    }

    static int WCSP_KE_GetCertCount(long hService, long pCount) {
        return COCrypto.call(() -> new Pointer(pCount).setInt(0L, certified(hService).size()));
    }

    /** Page pageIndex (from 0) of pageSize keys with a certificate: id, then serial number, issuer, subject, notBefore, notAfter of the sign and of the encryption certificate ("" without). */
    static int WCSP_KE_GetCertList(long context, int pageSize, int pageIndex, String[][] keyIds, String[][] signSNs,
            String[][] signIssuers, String[][] signSubjects, String[][] signNotBefores, String[][] signNotAfters,
            String[][] encSNs, String[][] encIssuers, String[][] encSubjects, String[][] encNotBefores,
            String[][] encNotAfters) {
        return COCrypto.call(() -> {
            if (pageSize < 0 || pageIndex < 0)
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
            List<Escrowed> keys = certified(context);
            int from = (int) Math.min(keys.size(), (long) pageSize * pageIndex);
            keys = keys.subList(from, Math.min(keys.size(), from + pageSize));
            String[][][] lists = { keyIds, signSNs, signIssuers, signSubjects, signNotBefores, signNotAfters,
                    encSNs, encIssuers, encSubjects, encNotBefores, encNotAfters };
            for (String[][] list : lists)
                list[0] = new String[keys.size()];
            for (int i = 0; i < keys.size(); i++) {
                keyIds[0][i] = keys.get(i).id;
                info(keys.get(i).signCert, lists, 1, i);
                info(keys.get(i).encCert, lists, 6, i);
            }
        });
    }

    private static void info(byte[] cert, String[][][] lists, int from, int i) throws Exception {
        X509Certificate c = null == cert ? null : COKey.certificate(cert);
        String[] values = null == c ? new String[] { "", "", "", "", "" } : new String[] { c.getSerialNumber().toString(16),
                c.getIssuerX500Principal().getName(), c.getSubjectX500Principal().getName(),
                DATE.format(c.getNotBefore().toInstant()), DATE.format(c.getNotAfter().toInstant()) };
        for (int k = 0; k < values.length; k++)
            lists[from + k][0][i] = values[k];
    }

    private JNIWCSPKE() {}
}
