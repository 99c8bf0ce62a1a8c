/*
 * Stand-in of the maker's native library libWCSPApi (see README): the Java side of the JNI
 * functions of impl/jni/TimestampServiceJNI, each with the same name and arguments, taken in the
 * order typicalservice/TimestampService passes them. It plays the platform's TSA with BouncyCastle's
 * TSP classes: RFC 3161 requests with an SM3 imprint of the data, and responses whose token it signs
 * SM2 with SM3 with its key, under a certificate (extended key usage timeStamping) that the
 * platform's CA (CertAuthority) issues.
 */
package wcspapi;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.CollectionStore;

/**
 * Builds and checks RFC 3161 timestamps for a service handle; each of the five entry points runs
 * its work inside COCrypto.call and reports failure by throwing COCrypto.Fault with a WCSPApi
 * return code. The TSA's key and certificate are made on the first call that needs them and cached
 * on the platform's CertAuthority under a lock on that object, so later responses, verifications
 * and lookups reuse one signer. CreateResponse parses the request, signs a token with that key and
 * attaches the TSA and CA certificates. VerifyValidity, GetInfo and GetDetail parse the encoded
 * response again. GetInfo and GetDetail take the signer from the token's own certificates, or from
 * the cached TSA certificate when the signer identifier matches it. Algorithm codes other than SM3
 * for digests and SM2 for signatures fail as unsupported, and GetDetail's type 8 gives the
 * response status without needing a token.
 */
final class TimestampServiceJNI {
    private static final int SM3 = 0, SM2 = 1, INCLUDE_TSCERT = 0;
    /** The TSA's policy: anyPolicy. */
    private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("2.5.29.32.0");

    /** The TSA of a service's platform: its key and certificate, issued by the platform's CA at first use. */
    private static CertAuthority.Record tsa(CertAuthority authority, String tenantId) throws Exception {
        synchronized (authority) {
            if (null == authority.tsa) {
                COKey key = COKey.generate(COKey.WCSP_SGD_SM2, COKey.CURVES[0]);
                CertAuthority.Record tsa = authority.issue(null,
                        new X500Name("E=tsa@localhost,CN=WCSP stand-in TSA,L=Beijing,O=" + tenantId + ",C=CN"),
                        SubjectPublicKeyInfo.getInstance(key.keyPair.getPublic().getEncoded()), authority.cert.getNotBefore(),
                        authority.cert.getNotAfter(), new Extensions(new Extension(Extension.extendedKeyUsage, true,
                                new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded())),
                        KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
                tsa.keyPair = key;
                authority.tsa = tsa;
            }
            return authority.tsa;
        }
    }

    private static CertAuthority.Record tsa(long hService) throws Exception {
        CertAuthority authority = CertAuthority.of(hService);
        if (null == authority)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_HANDLE);
        return tsa(authority, WCSPApi.handle(hService, WCSPApi.Service.class).platform.tenantId);
    }

    private static TimeStampResponse response(byte[] tsr) {
        try {
            return new TimeStampResponse(tsr);
        } catch (Exception e) {
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        }
    }

    private static TimeStampToken token(byte[] tsr) {
        TimeStampToken token = response(tsr).getTimeStampToken();
        if (null == token)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        return token;
    }

    /** The token's signer certificate: one the response carries, or the TSA's own. */
    @SuppressWarnings("unchecked")
    private static X509CertificateHolder signer(long hService, TimeStampToken token) throws Exception {
        Collection<X509CertificateHolder> certs = token.getCertificates().getMatches(token.getSID());
        X509CertificateHolder own = tsa(hService).cert;
        if (certs.isEmpty() && !token.getSID().match(own))
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        return certs.isEmpty() ? own : certs.iterator().next();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] littleEndian(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static byte[] subject(X509CertificateHolder cert, ASN1ObjectIdentifier type) {
        RDN[] rdns = cert.getSubject().getRDNs(type);
        return utf8(0 == rdns.length ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue()));
    }

    /** An RFC 3161 request of the SM3 digest of the data, with a random nonce; tsExt, if any, DER Extensions. */
    static int wcsp_TS_CreateRequest(long hService, byte[] data, int reqType, byte[] tsExt, int algorithm, byte[][] ppTSQ) {
        return COCrypto.call(() -> {
            if (null == WCSPApi.handle(hService, WCSPApi.Service.class))
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_HANDLE);
            if (SM3 != algorithm)
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION);
            Digest sm3 = COAsym.digest("SM3");
            byte[] digest = new byte[sm3.getDigestSize()];
            sm3.update(data, 0, data.length);
            sm3.doFinal(digest, 0);
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(INCLUDE_TSCERT == reqType);
            Extensions extensions = null == tsExt ? null : Extensions.getInstance(tsExt);
            for (ASN1ObjectIdentifier oid : null == extensions ? new ASN1ObjectIdentifier[0] : extensions.getExtensionOIDs())
                generator.addExtension(oid, extensions.getExtension(oid).isCritical(), extensions.getExtension(oid).getParsedValue());
            ppTSQ[0] = generator.generate(GMObjectIdentifiers.sm3, digest, new BigInteger(1, COKey.random(8))).getEncoded();
        });
    }

    /** The TSA's response, granted with a token signed SM2 with SM3, or rejected where the request is not an SM3 one. */
    static int wcsp_TS_CreateResponse(long hService, byte[] tsq, int algorithm, byte[][] ppTSR) {
        return COCrypto.call(() -> {
            CertAuthority.Record tsa = tsa(hService);
            if (SM2 != algorithm)
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION);
            TimeStampRequest request;
            try {
                request = new TimeStampRequest(tsq);
            } catch (Exception e) {
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
            }
            TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                    .setProvider(COKey.BC).build("SM3withSM2", tsa.keyPair.keyPair.getPrivate(), tsa.cert),
                    new JcaDigestCalculatorProviderBuilder().setProvider(COKey.BC).build().get(new AlgorithmIdentifier(GMObjectIdentifiers.sm3)),
                    POLICY);
            generator.addCertificates(new CollectionStore<>(java.util.List.of(tsa.cert, CertAuthority.of(hService).cert)));
            generator.setAccuracySeconds(1);
            generator.setTSA(new GeneralName(tsa.cert.getSubject()));
            ppTSR[0] = new TimeStampResponseGenerator(generator, Set.of(GMObjectIdentifiers.sm3))
                    .generate(request, new BigInteger(1, COKey.random(16)), new Date()).getEncoded();
        });
    }

    /** Result 1 when the token's signature verifies with the TSA certificate given, or else the TSA's own; 0 otherwise. */
    static int wcsp_TS_VerifyValidity(long hService, byte[] tsr, int digestAlgorithm, int signAlgorithm, byte[] tsCert,
            int[] result) {
        return COCrypto.call(() -> {
            X509CertificateHolder cert = null == tsCert ? tsa(hService).cert : new X509CertificateHolder(tsCert);
            if (SM3 != digestAlgorithm || SM2 != signAlgorithm)
                throw new COCrypto.Fault(WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION);
            TimeStampToken token = token(tsr);
            try {
                token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(COKey.BC).build(cert));
                result[0] = 1;
            } catch (TSPException e) {
                result[0] = 0;
            }
        });
    }

    /** The subject of the token's signer certificate and the time of the stamp (GeneralizedTime). */
    static int wcsp_TS_GetInfo(long hService, byte[] tsr, byte[][] ppIssuerName, byte[][] ppTime) {
        return COCrypto.call(() -> {
            TimeStampToken token = token(tsr);
            ppIssuerName[0] = utf8(signer(hService, token).getSubject().toString());
            ppTime[0] = utf8(token.getTimeStampInfo().toASN1Structure().getGenTime().getTimeString());
        });
    }

    /** An item of the response, by TimestampService's numbers (TIME_OF_STAMP 1 ... SUBJECT_EMAIL_OF_TSSIGNER 12). */
    static int wcsp_TS_GetDetail(long hService, byte[] tsr, int detailType, byte[][] pOutData) {
        return COCrypto.call(() -> {
            TimeStampResponse response = response(tsr);
            if (8 == detailType) {
                pOutData[0] = littleEndian(response.getStatus());
                return;
            }
            TimeStampToken token = token(tsr);
            TimeStampTokenInfo info = token.getTimeStampInfo();
            X509CertificateHolder signer = signer(hService, token);
            switch (detailType) {
                case 1: pOutData[0] = utf8(info.toASN1Structure().getGenTime().getTimeString()); break;
                case 2: pOutData[0] = subject(signer, BCStyle.CN); break;
                case 3: pOutData[0] = info.getMessageImprintDigest(); break;
                case 4: pOutData[0] = signer.getEncoded(); break;
                case 5: pOutData[0] = signer.getIssuer().equals(CertAuthority.of(hService).cert.getSubject())
                        ? CertAuthority.chain(signer, CertAuthority.of(hService).cert) : CertAuthority.chain(signer); break;
                case 6: pOutData[0] = info.getTsa().getEncoded(); break;
                case 7: pOutData[0] = littleEndian(null == info.getGenTimeAccuracy() ? 0 : info.getGenTimeAccuracy().getSeconds()); break;
                case 9: pOutData[0] = subject(signer, BCStyle.C); break;
                case 10: pOutData[0] = subject(signer, BCStyle.O); break;
                case 11: pOutData[0] = subject(signer, BCStyle.L); break;
                case 12: pOutData[0] = subject(signer, BCStyle.E); break;
                default: throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
            }
        });
    }
}
