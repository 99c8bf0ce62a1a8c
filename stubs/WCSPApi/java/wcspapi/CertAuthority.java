/*
 * Stand-in of the maker's native library libWCSPApi (see README): the CA behind the CA and
 * timestamp services of a platform, kept in memory per platform: its own SM2 key and self-signed
 * certificate, the certificates it issued (SM2 with SM3) by serial number with their status, and
 * the key pairs it made for them (enc key pairs, the TSA's key).
 */
package wcspapi;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.CollectionStore;

final class CertAuthority {
    /** Status of a certificate; checkCertVaild reports a frozen one (on hold) as revoked. */
    static final int GOOD = 0, REVOKED = 1, UNKNOWN = 2, FROZEN = 3;

    /** An issued certificate: its status, the enc certificate paired with a sign one, the key pair the CA made for it. */
    static final class Record {
        X509CertificateHolder cert;
        int status = GOOD;
        int reason = -1;
        Record enc;
        COKey keyPair;

        Record(X509CertificateHolder cert) {
            this.cert = cert;
        }
    }

    private static final Map<WCSPApi.Platform, CertAuthority> AUTHORITIES = new WeakHashMap<>();

    final COKey key;
    final X509CertificateHolder cert;
    final Map<BigInteger, Record> records = new ConcurrentHashMap<>();
    /** The TSA's certificate and key (TimestampServiceJNI). */
    Record tsa;

    private CertAuthority(String tenantId) throws GeneralSecurityException, IOException, OperatorCreationException {
        key = COKey.generate(COKey.WCSP_SGD_SM2, COKey.CURVES[0]);
        X500Name name = new X500Name("CN=WCSP stand-in CA,O=" + tenantId + ",C=CN");
        long now = System.currentTimeMillis();
        cert = new X509v3CertificateBuilder(name, serial(), new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name,
                SubjectPublicKeyInfo.getInstance(key.keyPair.getPublic().getEncoded()))
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign))
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(COKey.BC).build(key.keyPair.getPrivate()));
    }

    /** The CA of the platform of a service handle, made at first use; null when it is not a service handle. */
    static CertAuthority of(long hService) throws Exception {
        WCSPApi.Service service = WCSPApi.handle(hService, WCSPApi.Service.class);
        if (null == service)
            return null;
        synchronized (AUTHORITIES) {
            CertAuthority authority = AUTHORITIES.get(service.platform);
            if (null == authority)
                AUTHORITIES.put(service.platform, authority = new CertAuthority(service.platform.tenantId));
            return authority;
        }
    }

    private BigInteger serial() {
        BigInteger serial;
        do {
            serial = new BigInteger(1, COKey.random(16));
        } while (serial.signum() == 0 || records.containsKey(serial));
        return serial;
    }

    /**
     * Issues a certificate of the subject and public key, signed SM2 with SM3, under a new serial number
     * unless one is given (its record then keeps the new certificate); the extensions are taken as they are, with keyUsage added where they have none.
     */
    synchronized Record issue(BigInteger serial, X500Name subject, SubjectPublicKeyInfo publicKey, Date notBefore, Date notAfter,
            Extensions extensions, int keyUsage) throws IOException, OperatorCreationException {
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(cert.getSubject(), null == serial ? serial() : serial,
                notBefore, notAfter, subject, publicKey);
        for (ASN1ObjectIdentifier oid : null == extensions ? new ASN1ObjectIdentifier[0] : extensions.getExtensionOIDs())
            builder.addExtension(extensions.getExtension(oid));
        if (null == extensions || null == extensions.getExtension(Extension.keyUsage))
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(COKey.BC)
                .build(key.keyPair.getPrivate()));
        Record record = records.computeIfAbsent(holder.getSerialNumber(), s -> new Record(holder));
        record.cert = holder;
        return record;
    }

    /** Certificates as a PKCS#7 certs-only SignedData (DER). */
    static byte[] chain(X509CertificateHolder... certs) throws CMSException, IOException {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addCertificates(new CollectionStore<>(List.of(certs)));
        return generator.generate(new CMSAbsentContent()).getEncoded();
    }
}
