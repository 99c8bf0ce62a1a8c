/*
 * Stand-in of the maker's native library libWCSPApi (see README): the Java side of the JNI
 * functions of impl/jni/CAServiceJNI, each with the same name and arguments, taken in the order
 * impl/ca/CAServiceImpl passes them (validity as notBefore and notAfter in epoch seconds). It plays
 * the platform's CA (CertAuthority): certificates carry the CSR's subject and public key, enc key
 * pairs are made by the CA and come back enveloped under the CSR's public key (the layout
 * COKey.openEnvelope reads). Certificate and chain handles hold a certificate and a PKCS#7 chain.
 */
package wcspapi;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemReader;

final class CAServiceJNI {
    private static final int SIGN_USAGE = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
    private static final int ENC_USAGE = KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement;
    private static final int SUPERSEDED = 4;

    private static CertAuthority authority(long hService) throws Exception {
        CertAuthority authority = CertAuthority.of(hService);
        if (null == authority)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_HANDLE);
        return authority;
    }

    /** A CSR (DER or PEM) whose signature verifies with its own public key. */
    private static PKCS10CertificationRequest request(byte[] data) throws Exception {
        PKCS10CertificationRequest csr;
        try {
            csr = new PKCS10CertificationRequest('-' == data[0] ? new PemReader(new StringReader(
                    new String(data, StandardCharsets.US_ASCII))).readPemObject().getContent() : data);
        } catch (IOException | RuntimeException e) {
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        }
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(COKey.BC).build(csr.getSubjectPublicKeyInfo())))
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_VERIFY_FAILED);
        return csr;
    }

    /** The record of a serial number (hex); with pair, one of a sign certificate with its enc certificate. */
    private static CertAuthority.Record find(CertAuthority authority, String serial, boolean pair) {
        CertAuthority.Record record = authority.records.get(new BigInteger(serial, 16));
        if (null == record)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_KEY_NOTFOUND);
        if (pair && null == record.enc)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        return record;
    }

    /** A record that is not revoked. */
    private static CertAuthority.Record live(CertAuthority authority, String serial, boolean pair) {
        CertAuthority.Record record = find(authority, serial, pair);
        if (CertAuthority.REVOKED == record.status)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        return record;
    }

    private static Date date(long epochSeconds) {
        return new Date(epochSeconds * 1000L);
    }

    private static CertAuthority.Record issueSign(CertAuthority authority, PKCS10CertificationRequest csr, long notBefore,
            long notAfter, byte[] extendData) throws Exception {
        if (notAfter <= notBefore)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        return authority.issue(null, csr.getSubject(), csr.getSubjectPublicKeyInfo(), date(notBefore), date(notAfter),
                null == extendData ? null : Extensions.getInstance(extendData), SIGN_USAGE);
    }

    /** A sign certificate and an enc one of a key pair the CA makes, which comes back enveloped under the CSR's key. */
    private static CertAuthority.Record issuePair(CertAuthority authority, PKCS10CertificationRequest csr, long notBefore,
            long notAfter, byte[] extendData, long[] phSignCert, long[] phEncCert, byte[][] encKeyData) throws Exception {
        CertAuthority.Record sign = issueSign(authority, csr, notBefore, notAfter, extendData);
        COKey encKeyPair = COKey.generate(COKey.WCSP_SGD_SM2, COKey.CURVES[0]);
        sign.enc = authority.issue(null, csr.getSubject(), SubjectPublicKeyInfo.getInstance(encKeyPair.keyPair.getPublic().getEncoded()),
                date(notBefore), date(notAfter), null == extendData ? null : Extensions.getInstance(extendData), ENC_USAGE);
        sign.enc.keyPair = encKeyPair;
        return handles(sign, phSignCert, phEncCert, encKeyData);
    }

    private static CertAuthority.Record handles(CertAuthority.Record sign, long[] phSignCert, long[] phEncCert, byte[][] encKeyData)
            throws Exception {
        if (null != encKeyData)
            encKeyData[0] = KMStore.envelope(sign.enc.keyPair, COKey.fromPublicKeyData(COKey.WCSP_SGD_SM2,
                    sign.cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()));
        phSignCert[0] = WCSPApi.newHandle(sign.cert);
        phEncCert[0] = WCSPApi.newHandle(sign.enc.cert);
        return sign;
    }

    /** Re-issues a certificate under its serial number with a new notAfter. */
    private static void delay(CertAuthority authority, CertAuthority.Record record, long notAfter) throws Exception {
        X509CertificateHolder cert = record.cert;
        if (!date(notAfter).after(cert.getNotBefore()))
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        authority.issue(cert.getSerialNumber(), cert.getSubject(), cert.getSubjectPublicKeyInfo(), cert.getNotBefore(),
                date(notAfter), cert.getExtensions(), 0);
    }

    private static void setStatus(CertAuthority authority, String certSerial, boolean pair, int from, int to, int reason) {
        synchronized (authority) {
            CertAuthority.Record record = find(authority, certSerial, pair);
            for (CertAuthority.Record r : pair ? new CertAuthority.Record[] { record, record.enc } : new CertAuthority.Record[] { record }) {
                if (from < 0 ? CertAuthority.REVOKED == r.status : from != r.status)
                    throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
            }
            for (CertAuthority.Record r : pair ? new CertAuthority.Record[] { record, record.enc } : new CertAuthority.Record[] { record }) {
                r.status = to;
                r.reason = reason;
            }
        }
    }

    static int wcsp_CA_IssueSignCert(long hService, byte[] certRequest, long notBefore, long notAfter, long[] phCert) {
        return wcsp_CA_IssueSignCertWithExtendData(hService, certRequest, notBefore, notAfter, null, phCert);
    }

    static int wcsp_CA_IssueSignCertWithExtendData(long hService, byte[] certRequest, long notBefore, long notAfter,
            byte[] extendData, long[] phCert) {
        return COCrypto.call(() -> phCert[0] = WCSPApi.newHandle(
                issueSign(authority(hService), request(certRequest), notBefore, notAfter, extendData).cert));
    }

    static int wcsp_CA_UpdateSignCert(long hService, String certSerial, byte[] certRequest, long notBefore, long notAfter,
            long[] phCert) {
        return wcsp_CA_UpdateSignCertWithExtendData(hService, certSerial, certRequest, notBefore, notAfter, null, phCert);
    }

    /** Issues a new certificate in place of the old one, which is revoked as superseded. */
    static int wcsp_CA_UpdateSignCertWithExtendData(long hService, String certSerial, byte[] certRequest, long notBefore,
            long notAfter, byte[] extendData, long[] phCert) {
        return COCrypto.call(() -> {
            CertAuthority authority = authority(hService);
            PKCS10CertificationRequest csr = request(certRequest);
            live(authority, certSerial, false);
            CertAuthority.Record record = issueSign(authority, csr, notBefore, notAfter, extendData);
            setStatus(authority, certSerial, false, -1, CertAuthority.REVOKED, SUPERSEDED);
            phCert[0] = WCSPApi.newHandle(record.cert);
        });
    }

    static int wcsp_CA_IssueSignAndEncCert(long hService, byte[] certRequest, long notBefore, long notAfter, long[] phSignCert,
            long[] phEncCert, byte[][] encKeyData) {
        return wcsp_CA_IssueSignAndEncCertWithExtendData(hService, certRequest, notBefore, notAfter, null, phSignCert, phEncCert,
                encKeyData);
    }

    static int wcsp_CA_IssueSignAndEncCertWithExtendData(long hService, byte[] certRequest, long notBefore, long notAfter,
            byte[] extendData, long[] phSignCert, long[] phEncCert, byte[][] encKeyData) {
        return COCrypto.call(() -> issuePair(authority(hService), request(certRequest), notBefore, notAfter, extendData,
                phSignCert, phEncCert, encKeyData));
    }

    static int wcsp_CA_UpdateSignAndEncCert(long hService, String certSerial, byte[] certRequest, long notBefore, long notAfter,
            long[] phSignCert, long[] phEncCert, byte[][] encKeyData) {
        return wcsp_CA_UpdateSignAndEncCertWithExtendData(hService, certSerial, certRequest, notBefore, notAfter, null,
                phSignCert, phEncCert, encKeyData);
    }

    static int wcsp_CA_UpdateSignAndEncCertWithExtendData(long hService, String certSerial, byte[] certRequest, long notBefore,
            long notAfter, byte[] extendData, long[] phSignCert, long[] phEncCert, byte[][] encKeyData) {
        return COCrypto.call(() -> {
            CertAuthority authority = authority(hService);
            PKCS10CertificationRequest csr = request(certRequest);
            live(authority, certSerial, true);
            issuePair(authority, csr, notBefore, notAfter, extendData, phSignCert, phEncCert, encKeyData);
            setStatus(authority, certSerial, true, -1, CertAuthority.REVOKED, SUPERSEDED);
        });
    }

    static int wcsp_CA_DelaySignCert(long hService, String certSerial, long notAfter, long[] phCert) {
        return COCrypto.call(() -> {
            CertAuthority authority = authority(hService);
            CertAuthority.Record record = live(authority, certSerial, false);
            delay(authority, record, notAfter);
            phCert[0] = WCSPApi.newHandle(record.cert);
        });
    }

    static int wcsp_CA_DelaySignAndEncCert(long hService, String certSerial, long notAfter, long[] phSignCert, long[] phEncCert) {
        return COCrypto.call(() -> {
            CertAuthority authority = authority(hService);
            CertAuthority.Record record = live(authority, certSerial, true);
            delay(authority, record, notAfter);
            delay(authority, record.enc, notAfter);
            handles(record, phSignCert, phEncCert, null);
        });
    }

    static int wcsp_CA_FreezeSignCert(long hService, String certSerial) {
        return COCrypto.call(() -> setStatus(authority(hService), certSerial, false, CertAuthority.GOOD, CertAuthority.FROZEN, -1));
    }

    static int wcsp_CA_FreezeSignAndEncCert(long hService, String certSerial) {
        return COCrypto.call(() -> setStatus(authority(hService), certSerial, true, CertAuthority.GOOD, CertAuthority.FROZEN, -1));
    }

    static int wcsp_CA_UnfreezeSignCert(long hService, String certSerial) {
        return COCrypto.call(() -> setStatus(authority(hService), certSerial, false, CertAuthority.FROZEN, CertAuthority.GOOD, -1));
    }

    static int wcsp_CA_UnfreezeSignAndEncCert(long hService, String certSerial) {
        return COCrypto.call(() -> setStatus(authority(hService), certSerial, true, CertAuthority.FROZEN, CertAuthority.GOOD, -1));
    }

    static int wcsp_CA_RevokeSignCert(long hService, String certSerial, int revokeReason) {
        return COCrypto.call(() -> setStatus(authority(hService), certSerial, false, -1, CertAuthority.REVOKED, revokeReason));
    }

    static int wcsp_CA_RevokeSignAndEncCert(long hService, String certSerial, int revokeReason) {
        return COCrypto.call(() -> setStatus(authority(hService), certSerial, true, -1, CertAuthority.REVOKED, revokeReason));
    }

    /**
     * Key recovery: for the envelope of a pair's enc key pair (as issued), gives the pair's certificates and
     * the enc key pair the CA keeps, enveloped anew under the sign certificate's public key.
     */
    static int wcsp_CA_RestoreSignAndEncCert(long hService, String certSerial, byte[] restoreData, long[] phSignCert,
            long[] phEncCert, byte[][] encKeyData) {
        return COCrypto.call(() -> {
            CertAuthority.Record record = find(authority(hService), certSerial, true);
            byte[] pub = record.enc.keyPair.publicKeyData();
            if (restoreData.length < 208 || !Arrays.equals(pub, 1, 33, restoreData, 112, 144)
                    || !Arrays.equals(pub, 33, 65, restoreData, 176, 208))
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
            handles(record, phSignCert, phEncCert, encKeyData);
        });
    }

    static int wcsp_CA_CheckCertVaild(long hService, String certSerial, int[] pCertValid) {
        return COCrypto.call(() -> {
            CertAuthority.Record record = authority(hService).records.get(new BigInteger(certSerial, 16));
            pCertValid[0] = null == record ? CertAuthority.UNKNOWN
                    : CertAuthority.GOOD == record.status ? CertAuthority.GOOD : CertAuthority.REVOKED;
        });
    }

    static int wcsp_CA_GetCertChain(long hService, long[] phCertChain) {
        return COCrypto.call(() -> phCertChain[0] = WCSPApi.newHandle(CertAuthority.chain(authority(hService).cert)));
    }

    static int wcsp_CA_GetCertData(long hCert, byte[][] pData) {
        return COCrypto.call(() -> pData[0] = cert(hCert).getEncoded());
    }

    static int wcsp_CA_GetCertChainData(long hCertChain, byte[][] pData) {
        return COCrypto.call(() -> pData[0] = chain(hCertChain).clone());
    }

    static int wcsp_CA_GetCertSerial(long hCert, String[] pSn) {
        return COCrypto.call(() -> pSn[0] = cert(hCert).getSerialNumber().toString(16));
    }

    static int wcsp_CA_CloseCertHandle(long hCert) {
        return COCrypto.call(() -> {
            cert(hCert);
            WCSPApi.closeHandle(hCert);
        });
    }

    static int wcsp_CA_CloseCertChainHandle(long hCertChain) {
        return COCrypto.call(() -> {
            chain(hCertChain);
            WCSPApi.closeHandle(hCertChain);
        });
    }

    private static X509CertificateHolder cert(long hCert) {
        X509CertificateHolder cert = WCSPApi.handle(hCert, X509CertificateHolder.class);
        if (null == cert)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_HANDLE);
        return cert;
    }

    private static byte[] chain(long hCertChain) {
        byte[] chain = WCSPApi.handle(hCertChain, byte[].class);
        if (null == chain)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_HANDLE);
        return chain;
    }
}
