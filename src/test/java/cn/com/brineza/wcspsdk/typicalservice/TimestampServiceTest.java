/*
 * Tests the timestamp service end to end. Requests and responses are made by the service and then
 * parsed with BouncyCastle's TSP classes, which check imprints, nonces, certificate requests, the
 * SM2-with-SM3 signature, the TSA certificate and its chain. Each test first calls fromPlatform,
 * fromSecret or fromAppUser, which store the service in ts, and the AfterEach method finalizes
 * that service's platform. Validity checks use the right and the wrong certificate, and a response
 * whose imprint is altered while its signature is kept. The info and detail readers are matched
 * item by item against the parsed token.
 */
package cn.com.brineza.wcspsdk.typicalservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.ca.CAService;
import cn.com.brineza.wcspsdk.typicalservice.TimestampService.ReqType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The timestamp service on the stand-in's TSA, from each of its getInstance forms; results read back with BouncyCastle. */
class TimestampServiceTest {
    /**
     * The error code expected when createTSResponse is given bytes that are not a request.
     */
    private static final int INVALID_PARAMETER = 0x000A0004;
    /**
     * A provider instance passed directly to the verifiers and certificate factories.
     */
    private static final Provider BC = new BouncyCastleProvider();
    private static final byte[] DATA = "stamp me".getBytes(StandardCharsets.UTF_8);
    private static final String SM2 = TimestampService.ALGORITHM_SM2, SM3 = TimestampService.ALGORITHM_SM3;

    @TempDir
    Path workdir;
    /**
     * Set by the from helpers and read by stop. Each test must call one of those helpers first, or
     * stop throws NullPointerException.
     */
    TimestampService ts;

    @AfterEach
    void stop() {
        ts.platform().finalize();
    }

    private TimestampService fromPlatform() throws Exception {
        // Assigning and returning in one step lets the test and stop share the same service.
        return ts = TimestampService.getInstance(TestPlatforms.start(workdir));
    }

    private TimestampService fromSecret() throws Exception {
        return ts = TimestampService.getInstance("tenant", "app", TestPlatforms.params(workdir), "secret");
    }

    private TimestampService fromAppUser() throws Exception {
        return ts = TimestampService.getInstance("tenant", "app", TestPlatforms.params(workdir), "user", "password");
    }

    /**
     * Returns the 32-byte SM3 digest, which is the imprint a request is expected to carry.
     */
    private static byte[] sm3(byte[] data) {
        SM3Digest sm3 = new SM3Digest();
        byte[] digest = new byte[32];
        sm3.update(data, 0, data.length);
        sm3.doFinal(digest, 0);
        return digest;
    }

    private byte[] stamp(byte[] data, ReqType reqType) throws Exception {
        // Builds an SM3 request with a null third argument, then an SM2-signed response to it.
        return ts.createTSResponse(ts.createTSRequest(data, reqType, null, SM3), SM2);
    }

    private static TimeStampToken token(byte[] tsr) throws Exception {
        return new TimeStampResponse(tsr).getTimeStampToken();
    }

    @SuppressWarnings("unchecked")
    private static X509CertificateHolder signer(TimeStampToken token) {
        // Filters the token's certificate store by its signer ID, and next takes the first match.
        // The token must therefore carry the signer's certificate, as INCLUDE_TSCERT responses do.
        return (X509CertificateHolder)token.getCertificates().getMatches(token.getSID()).iterator().next();
    }

    @Test
    void createTSRequestAsksForTheSM3DigestOfTheData() throws Exception {
        fromPlatform();
        TimeStampRequest include = new TimeStampRequest(ts.createTSRequest(DATA, ReqType.INCLUDE_TSCERT, null, SM3));
        TimeStampRequest exclude = new TimeStampRequest(ts.createTSRequest(DATA, ReqType.EXCLUDE_TSCERT, null, SM3));
        for (TimeStampRequest request : List.of(include, exclude)) {
            assertEquals(GMObjectIdentifiers.sm3, request.getMessageImprintAlgOID());
            assertArrayEquals(sm3(DATA), request.getMessageImprintDigest());
            assertNotNull(request.getNonce());
        }
        // Only the INCLUDE form asks for the TSA certificate.
        assertTrue(include.getCertReq());
        assertFalse(exclude.getCertReq());
        // SHA256 is rejected as the digest algorithm.
        assertThrows(InvalidParameterException.class, () -> ts.createTSRequest(DATA, ReqType.INCLUDE_TSCERT, null, "SHA256"));
    }

    @Test
    void createTSResponseGrantsAnSM2SignedTokenOverTheRequest() throws Exception {
        fromSecret();
        byte[] tsq = ts.createTSRequest(DATA, ReqType.INCLUDE_TSCERT, null, SM3);
        TimeStampResponse response = new TimeStampResponse(ts.createTSResponse(tsq, SM2));
        // validate throws if the response does not fit the request, for example when the imprint
        // or nonce differs.
        response.validate(new TimeStampRequest(tsq));
        // A status of 0 means granted.
        assertEquals(0, response.getStatus());
        TimeStampToken token = response.getTimeStampToken();
        assertArrayEquals(sm3(DATA), token.getTimeStampInfo().getMessageImprintDigest());
        assertEquals(GMObjectIdentifiers.sm2sign_with_sm3.getId(), token.toCMSSignedData().getSignerInfos().iterator().next().getEncryptionAlgOID());
        X509CertificateHolder tsaCert = signer(token);
        // Checks the token's signature with the TSA certificate's public key.
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(tsaCert));

        CertificateFactory factory = CertificateFactory.getInstance("X.509", BC);
        // The first certificate of the CA chain must have signed the TSA certificate.
        X509Certificate caCert = (X509Certificate)new ArrayList<>(factory.generateCertificates(
                new ByteArrayInputStream(CAService.getInstance(ts.platform()).getCertChain()))).get(0);
        ((X509Certificate)factory.generateCertificate(new ByteArrayInputStream(tsaCert.getEncoded()))).verify(caCert.getPublicKey(), BC);
        // A response to an EXCLUDE request carries no certificates.
        assertTrue(token(stamp(DATA, ReqType.EXCLUDE_TSCERT)).getCertificates().getMatches(null).isEmpty());
        // Raw data passed in place of a request fails with that error code.
        assertEquals(INVALID_PARAMETER, assertThrows(WCSPException.class, () -> ts.createTSResponse(DATA, SM2)).getErrorCode());
    }

    @Test
    void verifyTSValidityWithAndWithoutTheTSACertificate() throws Exception {
        fromSecret();
        byte[] tsr = stamp(DATA, ReqType.EXCLUDE_TSCERT);
        // A second, INCLUDE stamp is made only to obtain the signer certificate for the
        // explicit-certificate check.
        byte[] tsaCert = signer(token(stamp(DATA, ReqType.INCLUDE_TSCERT))).getEncoded();
        assertTrue(ts.verifyTSValidity(tsr, SM3, SM2));
        assertTrue(ts.verifyTSValidity(tsr, SM3, SM2, tsaCert));

        byte[] caCert = new ArrayList<>(CertificateFactory.getInstance("X.509", BC).generateCertificates(new ByteArrayInputStream(
                CAService.getInstance(ts.platform()).getCertChain()))).get(0).getEncoded();
        // The CA certificate did not sign the token, so verifying against it is false.
        assertFalse(ts.verifyTSValidity(tsr, SM3, SM2, caCert));
        // The response with the imprint of other data in its token, its signature left as it was
        byte[] forOtherData = Hex.decode(Hex.toHexString(tsr).replace(Hex.toHexString(sm3(DATA)), Hex.toHexString(sm3("other".getBytes()))));
        assertFalse(ts.verifyTSValidity(forOtherData, SM3, SM2));
        // Supplying the TSA certificate does not change the result.
        assertFalse(ts.verifyTSValidity(forOtherData, SM3, SM2, tsaCert));
    }

    @Test
    void getTSInfoGivesTheIssuerAndTime() throws Exception {
        fromAppUser();
        byte[] tsr = stamp(DATA, ReqType.INCLUDE_TSCERT);
        TimeStampToken token = token(tsr);
        TimestampService.TSInfoHolder info = ts.getTSInfo(tsr);
        // The issuer name is the string form of the signer's subject.
        assertEquals(signer(token).getSubject().toString(), info.issuerName());
        assertEquals(token.getTimeStampInfo().toASN1Structure().getGenTime().getTimeString(), info.time());
        // The issuer name is also given for a response that carries no certificates.
        assertEquals(info.issuerName(), ts.getTSInfo(stamp(DATA, ReqType.EXCLUDE_TSCERT)).issuerName());
    }

    @Test
    void getTSDetailGivesEachItem() throws Exception {
        fromAppUser();
        byte[] tsr = stamp(DATA, ReqType.INCLUDE_TSCERT);
        TimeStampToken token = token(tsr);
        X509CertificateHolder tsaCert = signer(token);
        // TIME_OF_STAMP is the GeneralizedTime string of the token's gen time.
        assertEquals(token.getTimeStampInfo().toASN1Structure().getGenTime().getTimeString(), ts.getTSDetail(tsr, TimestampService.TIME_OF_STAMP));
        assertEquals(IETFUtils.valueToString(tsaCert.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()),
                ts.getTSDetail(tsr, TimestampService.CN_OF_TSSIGNER));
        // ORINGINAL_DATA gives the message imprint, that is the SM3 digest, not DATA itself.
        assertArrayEquals(sm3(DATA), (byte[])ts.getTSDetail(tsr, TimestampService.ORINGINAL_DATA));
        assertArrayEquals(tsaCert.getEncoded(), (byte[])ts.getTSDetail(tsr, TimestampService.CERT_OF_TSSERVER));
        List<?> chain = new ArrayList<>(CertificateFactory.getInstance("X.509", BC).generateCertificates(
                new ByteArrayInputStream((byte[])ts.getTSDetail(tsr, TimestampService.CERTCHAIN_OF_TSSERVER))));
        assertArrayEquals(tsaCert.getEncoded(), ((X509Certificate)chain.get(0)).getEncoded());
        ((X509Certificate)chain.get(0)).verify(((X509Certificate)chain.get(1)).getPublicKey(), BC);
        assertArrayEquals(token.getTimeStampInfo().getTsa().getEncoded(), (byte[])ts.getTSDetail(tsr, TimestampService.SOURCE_OF_TIME));
        // TIME_PRECISION is the seconds part of the token's accuracy.
        assertEquals(token.getTimeStampInfo().getGenTimeAccuracy().getSeconds(), ts.getTSDetail(tsr, TimestampService.TIME_PRECISION));
        // RESPONSE_TYPE is 0 for this response.
        assertEquals(0, ts.getTSDetail(tsr, TimestampService.RESPONSE_TYPE));
        int[] items = { TimestampService.SUBJECT_COUNTRY_OF_TSSIGNER, TimestampService.SUBJECT_ORGNIZATION_OF_TSSIGNER,
                TimestampService.SUBJECT_CITY_OF_TSSIGNER, TimestampService.SUBJECT_EMAIL_OF_TSSIGNER };
        org.bouncycastle.asn1.ASN1ObjectIdentifier[] types = { BCStyle.C, BCStyle.O, BCStyle.L, BCStyle.E };
        // Each subject item (country, organization, city and email) must match the first RDN of
        // that type in the TSA certificate.
        for (int i = 0; i < items.length; i++)
            assertEquals(IETFUtils.valueToString(tsaCert.getSubject().getRDNs(types[i])[0].getFirst().getValue()), ts.getTSDetail(tsr, items[i]));
    }
}
