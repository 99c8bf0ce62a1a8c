/*
 * Issues and manages certificates by calling a native CA service through CAServiceJNI, passing
 * serials as hex strings and validity times as epoch seconds, and receiving outputs through
 * one-element arrays that the native side fills. Operations that produce certificates first get
 * native certificate handles, then read each handle's serial and encoded data, and close the
 * handles in finally blocks that ignore close failures. Hex serials from native code are parsed
 * back into BigInteger for the returned holders. A nested builder assembles PKCS#10 certificate
 * requests and signs them with SM2 through the key pair's COService. Service instances come only
 * from getInstance, and builders only from getPKCS10CSRequestBuilder, each call giving a new
 * object.
 */
package cn.com.brineza.wcspsdk.impl.ca;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.ca.CAService;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;
import cn.com.brineza.wcspsdk.impl.jni.CAServiceJNI;
import cn.com.brineza.wcspsdk.util.ConversionUtils;
import cn.com.brineza.wcspsdk.util.SignatureUtils;
import cn.com.brineza.wcspsdk.util.cert.PKCS10CSRequest;
import cn.com.brineza.wcspsdk.util.cert.X501DName;

import java.math.BigInteger;
import java.time.Instant;

import static cn.com.brineza.wcspsdk.impl.base.Utils.WCSP_LOG_D;
import static cn.com.brineza.wcspsdk.impl.jni.JNIUtils.WCSP_CHECK;

/**
 * Every native call here takes handle(), the service handle inherited from ServiceImpl; the class
 * adds no fields of its own, so all state lives on the native side.
 */
public class CAServiceImpl extends ServiceImpl implements CAService {

	/**
	 * Collects attributes into one PKCS10CSRequest.Builder, then builds and signs the request in
	 * build. The four addAttribute overloads differ only in value type, and each returns this for
	 * chaining. Since getPKCS10CSRequestBuilder makes a new instance per call, attributes added
	 * for one request do not carry into a builder from another call.
	 */
	public static class PKCS10CSRequestBuilderImpl implements PKCS10CSRequestBuilder {

		@Override
		public PKCS10CSRequestBuilder addAttribute(String type, String value) {
			// Empty strings are rejected along with null, so a type of "" throws
			// IllegalArgumentException before anything reaches the inner builder.
			if (null == type || type.isEmpty() || null == value || value.isEmpty()) {
				throw new IllegalArgumentException("Argument \"type\" or \"value\" is null");
			}
			builder.addAttribute(type, value);
			return this;
		}

		@Override
		public PKCS10CSRequestBuilder addAttribute(String type, String[] value) {
			// The array itself must hold at least one element, and the loop below checks every
			// element before any is added.
			if (null == type || type.isEmpty() || null == value || value.length < 1) {
				throw new IllegalArgumentException("Argument \"type\" or \"value\" is null");
			}
			// Validation finishes before builder.addAttribute runs, so the add is all or nothing:
			// {"a", ""} fails on the second element and "a" is not added either.
			for (String v : value) {
				if (null == v || v.isEmpty()) {
					throw new IllegalArgumentException("Argument \"value\" is null");
				}
			}
			builder.addAttribute(type, value);
			return this;
		}

		@Override
		public PKCS10CSRequestBuilder addAttribute(String type, byte[] value) {
			// A zero-length byte array counts as missing, the same as null.
			if (null == type || type.isEmpty() || null == value || value.length < 1) {
				throw new IllegalArgumentException("Argument \"type\" or \"value\" is null");
			}
			builder.addAttribute(type, value);
			return this;
		}

		@Override
		public PKCS10CSRequestBuilder addAttribute(String type, byte[][] value) {
			if (null == type || type.isEmpty() || null == value || value.length < 1) {
				throw new IllegalArgumentException("Argument \"type\" or \"value\" is null");
			}
			// Each inner array must hold at least one byte; as with the String[] overload, one bad
			// element rejects the whole call before anything is added.
			for (byte[] v : value) {
				if (null == v || v.length < 1) {
					throw new IllegalArgumentException("Argument \"value\" is null");
				}
			}
			builder.addAttribute(type, value);
			return this;
		}

		@Override
		public byte[] build(KeyPair keyPair, String subjectDN) throws InvalidKeyException, WCSPException {
			// Only the string form is checked here; it is parsed with X501DName.getInstance and
			// handed to the overload below, which checks keyPair.
			if (null == subjectDN || subjectDN.isEmpty()) {
				throw new IllegalArgumentException("Argument \"subjectDN\" is null");
			}
			return build(keyPair, X501DName.getInstance(subjectDN));
		}

		@Override
		public byte[] build(KeyPair keyPair, X501DName subjectDN) throws InvalidKeyException, WCSPException {
			// A null key pair fails fast with IllegalArgumentException rather than the
			// InvalidKeyException used below for an unusable key pair.
			if (null == keyPair) {
				throw new IllegalArgumentException("Argument \"keyPair\" is null");
			}
			// Only key pairs whose service() is a COService can sign here. A null service also
			// fails this test, since instanceof is false for null, and so ends in
			// InvalidKeyException.
			if (keyPair.service() instanceof COService) {
				COService coService = (COService) keyPair.service();
				byte[] keyData = keyPair.publicKey().getKeyData();
				// Public key bytes that already pass SM2PublicKeyData.check are used as they are;
				// any other form is converted with fromGMT0016. The same publicKeyData goes into
				// the request and into the signing digest below, so both see one encoding.
				byte[] publicKeyData = ConversionUtils.SM2PublicKeyData.check(keyData) ? keyData : ConversionUtils.SM2PublicKeyData.fromGMT0016(keyData);
				// The lambda is the signer the inner builder calls with the bytes to sign. Its
				// result becomes the request's signature, and getEncoded turns the finished
				// request into bytes.
				return builder.build(subjectDN, publicKeyData, data -> {
					try {
						// The data is first preprocessed with SM3 together with the public key,
						// then signed with the key pair's private key under the algorithm name
						// "SM2_1" through the COService.
						return coService.signShortData(keyPair.privateKey(), "SM2_1", SignatureUtils.sm2PreprocessSM3(publicKeyData, data));
					} catch (Exception e) {
						// Checked exceptions from preprocessing or signing are wrapped so they can
						// leave the lambda, and so reach the caller as RuntimeException, not as
						// InvalidKeyException or WCSPException.
						throw new RuntimeException(e);
					}
				}).getEncoded();
			}
			throw new InvalidKeyException("Invalid keyPair object");
		}

		/**
		 * Private, so builders are made only through getPKCS10CSRequestBuilder.
		 */
		private PKCS10CSRequestBuilderImpl() {

		}

		/**
		 * Set when the object is made and reused by every addAttribute and build call on this
		 * instance, so attributes pile up across calls.
		 */
		private PKCS10CSRequest.Builder builder = new PKCS10CSRequest.Builder();
	}

	/**
	 * Returns a new builder each time, with no attributes yet.
	 */
	public static PKCS10CSRequestBuilder getPKCS10CSRequestBuilder() {
		return new PKCS10CSRequestBuilderImpl();
	}

	/**
	 * Makes a new service each call; nothing here caches or shares instances.
	 */
	public static CAServiceImpl getInstance(PlatformImpl platform) {
		return new CAServiceImpl(platform);
	}

	/**
	 * Nothing is set up here, and params is ignored.
	 */
	@Override
	public void init(Object... params) {
	}

	/**
	 * Private, so instances come only from getInstance; the arguments go to ServiceImpl unchanged.
	 */
	private CAServiceImpl(PlatformImpl platform) {
		super(2, "CA", platform);
	}

	@Override
	public SignCertHolder issueSignCert(byte[] csrData, Instant notBefore, Instant notAfter, byte[] extendData) throws InvalidParameterException, WCSPException {
		if (null == csrData || csrData.length < 1 || null == notBefore || null == notAfter) {
			throw new IllegalArgumentException("Argument \"csrData\" or \"notBefore\" or \"notAfter\" is null");
		}
		// The period must be strictly increasing: notBefore equal to notAfter throws
		// InvalidParameterException, as does notBefore later than notAfter.
		if (notBefore.isAfter(notAfter) || notBefore.equals(notAfter)) {
			throw new InvalidParameterException("Invalid validity period");
		}

		// One-element array the native call writes the new certificate handle into; it starts at
		// 0.
		long[] phSignCert = { 0 };

		WCSP_LOG_D("WCSP_CA_IssueSignCert IN hCAService[{}{}] csrData[{}] notBefore[{}] notAfter[{}] extendData[{}]", "0x", handle(), csrData, notBefore, notAfter, extendData);
		// A null extendData and a zero-length one both take the plain call, so an empty array is
		// never passed to the native side.
		if(extendData == null||extendData.length == 0) {
			// getEpochSecond drops the sub-second part, so an Instant of 10.9 seconds is sent as
			// 10.
			WCSP_CHECK("WCSP_CA_IssueSignCert", CAServiceJNI.wcsp_CA_IssueSignCert(handle(), csrData, notBefore.getEpochSecond(), notAfter.getEpochSecond(), phSignCert));
		}else {
			WCSP_CHECK("WCSP_CA_IssueSignCertWithExtendData", CAServiceJNI.wcsp_CA_IssueSignCertWithExtendData(handle(), csrData, notBefore.getEpochSecond(), notAfter.getEpochSecond(), extendData,phSignCert));

		}
		WCSP_LOG_D("WCSP_CA_IssueSignCert OUT hSignCert[{}{}]", "0x", phSignCert[0]);

		byte[][] pSignCertData = { null };
		String pSn[] = { null };

		// The issue call sits outside this try, so if its check throws, no handle has been filled
		// and the close step does not run.
		try {
			WCSP_LOG_D("WCSP_CA_GetCertSerial IN hCert[{}{}]", "0x", phSignCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertSerial", CAServiceJNI.wcsp_CA_GetCertSerial(phSignCert[0], pSn));
			WCSP_LOG_D("WCSP_CA_GetCertSerial OUT pSn[{}]", pSn[0]);

			WCSP_LOG_D("WCSP_CA_GetCertData IN hCert[{}{}]", "0x", phSignCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertData", CAServiceJNI.wcsp_CA_GetCertData(phSignCert[0], pSignCertData));
			WCSP_LOG_D("WCSP_CA_GetCertData OUT certData[{}]", (Object) pSignCertData[0]);
		} finally {
			// Errors while closing are caught and dropped, so a close failure neither replaces an
			// exception from the reads above nor stops the result from being returned.
			try {
				WCSP_LOG_D("WCSP_CA_CloseCertHandle IN hCert[{}{}]", "0x", phSignCert[0]);
				WCSP_CHECK("WCSP_CA_CloseCertHandle", CAServiceJNI.wcsp_CA_CloseCertHandle(phSignCert[0]));
			} catch (Exception e) {

			}
		}
		// The native serial is a hex string; "1A2B", for example, becomes 6699.
		return new SignCertHolder(new BigInteger(pSn[0], 16), pSignCertData[0]);
	}

	@Override
	public SignCertHolder updateSignCert(BigInteger sn, byte[] csrData, Instant notBefore, Instant notAfter, byte[] extendData) throws InvalidParameterException, WCSPException {
		if (null == sn || null == csrData || csrData.length < 1 || null == notBefore || null == notAfter) {
			throw new IllegalArgumentException("Argument \"sn\" or \"csrData\" or \"notBefore\" or \"notAfter\" is null");
		}
		if (notBefore.isAfter(notAfter) || notBefore.equals(notAfter)) {
			throw new InvalidParameterException("Invalid validity period");
		}

		long[] phSignCert = { 0 };

		WCSP_LOG_D("WCSP_CA_UpdateSignCert IN hCAService[{}{}] sn[{}] csrData[{}] notBefore[{}] notAfter[{}] extendData[{}] ", "0x", handle(), sn, csrData, notBefore, notAfter,extendData);
		// As when issuing, null and empty extendData both choose the call without extend data.
		if(extendData == null||extendData.length == 0) {
			WCSP_CHECK("WCSP_CA_UpdateSignCert", CAServiceJNI.wcsp_CA_UpdateSignCert(handle(), sn.toString(16), csrData, notBefore.getEpochSecond(), notAfter.getEpochSecond(), phSignCert));

		}else {
			WCSP_CHECK("WCSP_CA_UpdateSignCertWithExtendData", CAServiceJNI.wcsp_CA_UpdateSignCertWithExtendData(handle(), sn.toString(16), csrData, notBefore.getEpochSecond(), notAfter.getEpochSecond(), extendData,phSignCert));

		}
		WCSP_LOG_D("WCSP_CA_UpdateSignCert OUT hSignCert[{}{}]", "0x", phSignCert[0]);

		byte[][] pSignCertData = { null };
		String pSn[] = { null };

		// The serial returned by native code is read back rather than reusing sn, so the holder
		// carries whatever serial the new certificate has.
		try {
			WCSP_LOG_D("WCSP_CA_GetCertSerial IN hCert[{}{}]", "0x", phSignCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertSerial", CAServiceJNI.wcsp_CA_GetCertSerial(phSignCert[0], pSn));
			WCSP_LOG_D("WCSP_CA_GetCertSerial OUT pSn[{}]", pSn[0]);

			WCSP_LOG_D("WCSP_CA_GetCertData IN hCert[{}{}]", "0x", phSignCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertData", CAServiceJNI.wcsp_CA_GetCertData(phSignCert[0], pSignCertData));
			WCSP_LOG_D("WCSP_CA_GetCertData OUT certData[{}]", (Object) pSignCertData[0]);
		} finally {
			try {
				WCSP_LOG_D("WCSP_CA_CloseCertHandle IN hCert[{}{}]", "0x", phSignCert[0]);
				WCSP_CHECK("WCSP_CA_CloseCertHandle", CAServiceJNI.wcsp_CA_CloseCertHandle(phSignCert[0]));
			} catch (Exception e) {

			}
		}
		return new SignCertHolder(new BigInteger(pSn[0], 16), pSignCertData[0]);
	}

	@Override
	public SignAndEncCertHolder issueSignAndEncCert(byte[] csrData, Instant notBefore, Instant notAfter, byte[] extendData) throws InvalidParameterException, WCSPException {
		if (null == csrData || csrData.length < 1 || null == notBefore || null == notAfter) {
			throw new IllegalArgumentException("Argument \"csrData\" \"notBefore\" or \"notAfter\" is null");
		}
		if (notBefore.isAfter(notAfter) || notBefore.equals(notAfter)) {
			throw new InvalidParameterException("Invalid validity period");
		}

		long[] phSignCert = { 0 };
		long[] phEncCert = { 0 };
		// Written by the native call alongside the two handles; it needs no handle and is not
		// closed.
		byte[][] pEnvelopedKeyPairData = { null };

		WCSP_LOG_D("WCSP_CA_IssueSignAndEncCert IN hCAService[{}{}] csrData[{}] notBefore[{}] notAfter[{}] extendData[{}]", "0x", handle(), csrData, notBefore, notAfter, extendData);
		if(extendData == null||extendData.length == 0) {
			WCSP_CHECK("WCSP_CA_IssueSignAndEncCert", CAServiceJNI.wcsp_CA_IssueSignAndEncCert(handle(), csrData, notBefore.getEpochSecond(), notAfter.getEpochSecond(), phSignCert, phEncCert, pEnvelopedKeyPairData));

		}else {
			WCSP_CHECK("WCSP_CA_IssueSignAndEncCertWithExtendData", CAServiceJNI.wcsp_CA_IssueSignAndEncCertWithExtendData(handle(), csrData, notBefore.getEpochSecond(), notAfter.getEpochSecond(), extendData, phSignCert, phEncCert,pEnvelopedKeyPairData));
		}
		WCSP_LOG_D("WCSP_CA_IssueSignAndEncCert OUT hSignCert[{}{}] hEncCert[{}{}] pEnvelopedKeyPairData[{}] ", "0x", phSignCert[0], "0x", phEncCert[0], pEnvelopedKeyPairData[0]);
		byte[][] pSignCertData = { null };
		byte[][] pEncCertData = { null };
		String[] pSignSn = { null };
		String[] pEncSn = { null };

		// Reads run in order: signing serial, signing data, encryption serial, encryption data. If
		// an early read throws, the later ones are skipped, but both handles are still closed
		// below.
		try {
			WCSP_LOG_D("WCSP_CA_GetCertSerial IN hCert[{}{}]", "0x", phSignCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertSerial", CAServiceJNI.wcsp_CA_GetCertSerial(phSignCert[0], pSignSn));
			WCSP_LOG_D("WCSP_CA_GetCertSerial OUT pSignSn[{}]", pSignSn[0]);

			WCSP_LOG_D("WCSP_CA_GetCertData IN hCert[{}{}]", "0x", phSignCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertData", CAServiceJNI.wcsp_CA_GetCertData(phSignCert[0], pSignCertData));
			WCSP_LOG_D("WCSP_CA_GetCertData OUT certData[{}]", (Object) pSignCertData[0]);

			WCSP_LOG_D("WCSP_CA_GetCertSerial IN hCert[{}{}]", "0x", phEncCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertSerial", CAServiceJNI.wcsp_CA_GetCertSerial(phEncCert[0], pEncSn));
			WCSP_LOG_D("WCSP_CA_GetCertSerial OUT pEncSn[{}]", pEncSn[0]);

			WCSP_LOG_D("WCSP_CA_GetCertData IN hCert[{}{}]", "0x", phEncCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertData", CAServiceJNI.wcsp_CA_GetCertData(phEncCert[0], pEncCertData));
			WCSP_LOG_D("WCSP_CA_GetCertData OUT certData[{}]", (Object) pEncCertData[0]);
		} finally {
			// Each close has its own try, so a failure closing the signing handle does not skip
			// closing the encryption handle.
			try {
				WCSP_LOG_D("WCSP_CA_CloseCertHandle IN hSignCert[{}{}]", "0x", phSignCert[0]);
				WCSP_CHECK("WCSP_CA_CloseCertHandle", CAServiceJNI.wcsp_CA_CloseCertHandle(phSignCert[0]));
			} catch (Exception e) {

			}
			try {
				WCSP_LOG_D("WCSP_CA_CloseCertHandle IN hEncCert[{}{}]", "0x", phEncCert[0]);
				WCSP_CHECK("WCSP_CA_CloseCertHandle", CAServiceJNI.wcsp_CA_CloseCertHandle(phEncCert[0]));
			} catch (Exception e) {

			}
		}
		// Both serials are parsed from hex the same way, e.g. "ff" becomes 255.
		return new SignAndEncCertHolder(new BigInteger(pSignSn[0], 16), pSignCertData[0], new BigInteger(pEncSn[0], 16), pEncCertData[0], pEnvelopedKeyPairData[0]);
	}

	@Override
	public SignAndEncCertHolder updateSignAndEncCert(BigInteger sn, byte[] csrData, Instant notBefore, Instant notAfter, byte[] extendData) throws InvalidParameterException, WCSPException {
		if (null == sn || null == csrData || csrData.length < 1 || null == notBefore || null == notAfter) {
			throw new IllegalArgumentException("Argument \"sn\" or \"csrData\" or \"notBefore\" or \"notAfter\" is null");
		}
		if (notBefore.isAfter(notAfter) || notBefore.equals(notAfter)) {
			throw new InvalidParameterException("Invalid validity period");
		}

		long[] phSignCert = { 0 };
		long[] phEncCert = { 0 };
		byte[][] pEnvelopedKeyPairData = { null };

		WCSP_LOG_D("WCSP_CA_UpdateSignAndEncCert IN hCAService[{}{}] sn[{}] csrData[{}] notBefore[{}] notAfter[{}] ", "0x", handle(), sn, csrData, notBefore, notAfter);
		// Null or empty extendData picks the call without extend data.
		if(extendData == null||extendData.length == 0) {
			WCSP_CHECK("WCSP_CA_UpdateSignAndEncCert", CAServiceJNI.wcsp_CA_UpdateSignAndEncCert(handle(), sn.toString(16), csrData, notBefore.getEpochSecond(), notAfter.getEpochSecond(), phSignCert, phEncCert, pEnvelopedKeyPairData));

		}else {
			WCSP_CHECK("WCSP_CA_UpdateSignAndEncCertWithExtendData", CAServiceJNI.wcsp_CA_UpdateSignAndEncCertWithExtendData(handle(), sn.toString(16), csrData, notBefore.getEpochSecond(), notAfter.getEpochSecond(), extendData,phSignCert, phEncCert,pEnvelopedKeyPairData));

		}
		WCSP_LOG_D("WCSP_CA_UpdateSignAndEncCert OUT hSignCert[{}{}] hEncCert[{}{}] pEnvelopedKeyPairData[{}] ", "0x", phSignCert[0], "0x", phEncCert[0], pEnvelopedKeyPairData[0]);
		byte[][] pSignCertData = { null };
		byte[][] pEncCertData = { null };
		String[] pSignSn = { null };
		String[] pEncSn = { null };

		// As when issuing, the serials are read back from the new handles, not copied from sn.
		try {
			WCSP_LOG_D("WCSP_CA_GetCertSerial IN hCert[{}{}]", "0x", phSignCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertSerial", CAServiceJNI.wcsp_CA_GetCertSerial(phSignCert[0], pSignSn));
			WCSP_LOG_D("WCSP_CA_GetCertSerial OUT pSignSn[{}]", pSignSn[0]);

			WCSP_LOG_D("WCSP_CA_GetCertData IN hCert[{}{}]", "0x", phSignCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertData", CAServiceJNI.wcsp_CA_GetCertData(phSignCert[0], pSignCertData));
			WCSP_LOG_D("WCSP_CA_GetCertData OUT certData[{}]", (Object) pSignCertData[0]);

			WCSP_LOG_D("WCSP_CA_GetCertSerial IN hCert[{}{}]", "0x", phEncCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertSerial", CAServiceJNI.wcsp_CA_GetCertSerial(phEncCert[0], pEncSn));
			WCSP_LOG_D("WCSP_CA_GetCertSerial OUT pEncSn[{}]", pEncSn[0]);

			WCSP_LOG_D("WCSP_CA_GetCertData IN hCert[{}{}]", "0x", phEncCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertData", CAServiceJNI.wcsp_CA_GetCertData(phEncCert[0], pEncCertData));
			WCSP_LOG_D("WCSP_CA_GetCertData OUT certData[{}]", (Object) pEncCertData[0]);
		} finally {
			// Separate tries keep one close failure from skipping the other close.
			try {
				WCSP_LOG_D("WCSP_CA_CloseCertHandle IN hSignCert[{}{}]", "0x", phSignCert[0]);
				WCSP_CHECK("WCSP_CA_CloseCertHandle", CAServiceJNI.wcsp_CA_CloseCertHandle(phSignCert[0]));
			} catch (Exception e) {

			}
			try {
				WCSP_LOG_D("WCSP_CA_CloseCertHandle IN hEncCert[{}{}]", "0x", phEncCert[0]);
				WCSP_CHECK("WCSP_CA_CloseCertHandle", CAServiceJNI.wcsp_CA_CloseCertHandle(phEncCert[0]));
			} catch (Exception e) {

			}
		}
		return new SignAndEncCertHolder(new BigInteger(pSignSn[0], 16), pSignCertData[0], new BigInteger(pEncSn[0], 16), pEncCertData[0], pEnvelopedKeyPairData[0]);
	}

	@Override
	public SignCertHolder delaySignCert(BigInteger signSN, Instant notAfter) throws WCSPException {
		if (null == signSN || null == notAfter) {
			throw new IllegalArgumentException("Argument \"signSN\" or \"notAfter\" is null");
		}

		long[] phNewSignCert = { 0 };

		WCSP_LOG_D("WCSP_CA_DelayCert IN hCAService[{}{}] sn[{}] notAfter[{}]", "0x", handle(), signSN.toString(16), notAfter);
		// The native call yields a handle to the new certificate; only its data is read below, not
		// its serial.
		WCSP_CHECK("WCSP_CA_DelayCert", CAServiceJNI.wcsp_CA_DelaySignCert(handle(), signSN.toString(16), notAfter.getEpochSecond(), phNewSignCert));
		WCSP_LOG_D("WCSP_CA_DelayCert OUT hNewSignCert[{}{}]", "0x", phNewSignCert[0]);

		byte[][] pCertData = { null };
		try {
			WCSP_LOG_D("WCSP_CA_GetCertData IN hCert[{}{}]", "0x", phNewSignCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertData", CAServiceJNI.wcsp_CA_GetCertData(phNewSignCert[0], pCertData));
			WCSP_LOG_D("WCSP_CA_GetCertData OUT certData[{}]", (Object) pCertData[0]);
		} finally {
			try {
				WCSP_LOG_D("WCSP_CA_CloseCertHandle IN hSignCert[{}{}]", "0x", phNewSignCert[0]);
				WCSP_CHECK("WCSP_CA_CloseCertHandle", CAServiceJNI.wcsp_CA_CloseCertHandle(phNewSignCert[0]));
			} catch (Exception e) {

			}
		}
		// The holder carries signSN as the caller passed it, paired with the new certificate's
		// bytes.
		return new SignCertHolder(signSN, pCertData[0]);
	}

	@Override
	public SignAndEncCertHolder delaySignAndEncCert(BigInteger sn, Instant notAfter) throws WCSPException {
		if (null == sn || null == notAfter) {
			throw new IllegalArgumentException("Argument \"sn\" or \"notAfter\" is null");
		}

		long[] phNewSignCert = { 0 };
		long[] phNewEncCert = { 0 };

		WCSP_LOG_D("WCSP_CA_DelayCert IN hCAService[{}{}] sn[{}] notAfter[{}]", "0x", handle(), sn.toString(16), notAfter);
		WCSP_CHECK("WCSP_CA_DelayCert", CAServiceJNI.wcsp_CA_DelaySignAndEncCert(handle(), sn.toString(16), notAfter.getEpochSecond(), phNewSignCert, phNewEncCert));
		WCSP_LOG_D("WCSP_CA_DelayCert OUT hNewSignCert[{}{}] hNewEncCert[{}{}]", "0x", phNewSignCert[0], "0x", phNewEncCert[0]);

		byte[][] pNewSignCertData = { null };
		byte[][] pNewEncCertData = { null };
		String pNewSignSn[] = { null };
		String pNewEncSn[] = { null };

		// A throw in the signing reads skips the encryption reads, and both handles are still
		// closed in the finally block.
		try {
			WCSP_LOG_D("WCSP_CA_GetCertSerial IN hCert[{}{}]", "0x", phNewSignCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertSerial", CAServiceJNI.wcsp_CA_GetCertSerial(phNewSignCert[0], pNewSignSn));
			WCSP_LOG_D("WCSP_CA_GetCertSerial OUT newSignSn[{}]", pNewSignSn[0]);

			WCSP_LOG_D("WCSP_CA_GetCertData IN hNewSignCert[{}{}]", "0x", phNewSignCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertData", CAServiceJNI.wcsp_CA_GetCertData(phNewSignCert[0], pNewSignCertData));
			WCSP_LOG_D("WCSP_CA_GetCertData OUT newSignCertData[{}]", (Object) pNewSignCertData[0]);

			WCSP_LOG_D("WCSP_CA_GetCertSerial IN hCert[{}{}]", "0x", phNewEncCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertSerial", CAServiceJNI.wcsp_CA_GetCertSerial(phNewEncCert[0], pNewEncSn));
			WCSP_LOG_D("WCSP_CA_GetCertSerial OUT newEncSn[{}]", pNewEncSn[0]);

			WCSP_LOG_D("WCSP_CA_GetCertData IN hNewEncCert[{}{}]", "0x", phNewEncCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertData", CAServiceJNI.wcsp_CA_GetCertData(phNewEncCert[0], pNewEncCertData));
			WCSP_LOG_D("WCSP_CA_GetCertData OUT newEncCertData[{}]", (Object) pNewEncCertData[0]);
		} finally {
			try {
				WCSP_LOG_D("WCSP_CA_CloseCertHandle IN hSignCert[{}{}]", "0x", phNewSignCert[0]);
				WCSP_CHECK("WCSP_CA_CloseCertHandle", CAServiceJNI.wcsp_CA_CloseCertHandle(phNewSignCert[0]));
			} catch (Exception e) {

			}
			try {
				WCSP_LOG_D("WCSP_CA_CloseCertHandle IN hEncCert[{}{}]", "0x", phNewEncCert[0]);
				WCSP_CHECK("WCSP_CA_CloseCertHandle", CAServiceJNI.wcsp_CA_CloseCertHandle(phNewEncCert[0]));
			} catch (Exception e) {

			}
		}
		// The native delay call returns no enveloped key pair data, so that slot of the holder is
		// null.
		return new SignAndEncCertHolder(new BigInteger(pNewSignSn[0], 16), pNewSignCertData[0], new BigInteger(pNewEncSn[0], 16), pNewEncCertData[0], null);
	}

	@Override
	public void freezeSignCert(BigInteger signSN) throws WCSPException {
		if (null == signSN) {
			throw new IllegalArgumentException("Argument \"signSN\" is null");
		}
		WCSP_LOG_D("WCSP_CA_FreezeSignCert IN hCAService[{}{}] sn[{}]", "0x", handle(), signSN.toString(16));
		WCSP_CHECK("WCSP_CA_FreezeSignCert", CAServiceJNI.wcsp_CA_FreezeSignCert(handle(), signSN.toString(16)));
	}

	@Override
	public void freezeSignAndEncCert(BigInteger sn) throws WCSPException {
		if (null == sn) {
			throw new IllegalArgumentException("Argument \"sn\" is null");
		}
		WCSP_LOG_D("WCSP_CA_FreezeSignAndEncCert IN hCAService[{}{}] sn[{}]", "0x", handle(), sn.toString(16));
		WCSP_CHECK("WCSP_CA_FreezeSignAndEncCert", CAServiceJNI.wcsp_CA_FreezeSignAndEncCert(handle(), sn.toString(16)));
	}

	@Override
	public void unfreezeSignCert(BigInteger signSN) throws WCSPException {
		if (null == signSN) {
			throw new IllegalArgumentException("Argument \"signSN\" is null");
		}
		WCSP_LOG_D("WCSP_CA_UnfreezeSignCert IN hCAService[{}{}] sn[{}]", "0x", handle(), signSN.toString(16));
		WCSP_CHECK("WCSP_CA_UnfreezeSignCert", CAServiceJNI.wcsp_CA_UnfreezeSignCert(handle(), signSN.toString(16)));

	}

	@Override
	public void unfreezeSignAndEncCert(BigInteger sn) throws WCSPException {
		if (null == sn) {
			throw new IllegalArgumentException("Argument \"sn\" is null");
		}
		WCSP_LOG_D("WCSP_CA_UnfreezeSignAndEncCert IN hCAService[{}{}] sn[{}]", "0x", handle(), sn.toString(16));
		WCSP_CHECK("WCSP_CA_UnfreezeSignAndEncCert", CAServiceJNI.wcsp_CA_UnfreezeSignAndEncCert(handle(), sn.toString(16)));

	}

	@Override
	public void revokeSignCert(BigInteger signSN, CRLReason reason) throws WCSPException {
		if (null == signSN || null == reason) {
			throw new IllegalArgumentException("Argument \"signSN\" or \"reason\" is null");
		}

		WCSP_LOG_D("WCSP_CA_RevokeSignCert IN hCAService[{}{}] sn[{}] reason[{}]", "0x", handle(), signSN.toString(16), reason.value);
		WCSP_CHECK("WCSP_CA_RevokeSignCert", CAServiceJNI.wcsp_CA_RevokeSignCert(handle(), signSN.toString(16), reason.value));

	}

	@Override
	public void revokeSignAndEncCert(BigInteger sn, CRLReason reason) throws WCSPException {
		if (null == sn || null == reason) {
			throw new IllegalArgumentException("Argument \"sn\" or \"reason\" is null");
		}

		WCSP_LOG_D("WCSP_CA_RevokeSignAndEncCert IN hCAService[{}{}] sn[{}] reason[{}]", "0x", handle(), sn.toString(16), reason.value);
		WCSP_CHECK("WCSP_CA_RevokeSignAndEncCert", CAServiceJNI.wcsp_CA_RevokeSignAndEncCert(handle(), sn.toString(16), reason.value));

	}

	@Override
	public SignAndEncCertHolder restoreSignAndEncCert(BigInteger sn, byte[] csrData) throws WCSPException {
		if (null == sn || null == csrData || csrData.length < 1) {
			throw new IllegalArgumentException("Argument \"sn\" or \"csrData\" is null");
		}

		long[] phSignCert = { 0 };
		long[] phEncCert = { 0 };
		byte[][] pEnvelopedKeyPairData = { null };

		WCSP_LOG_D("WCSP_CA_RestoreSignAndEncCert IN hCAService[{}{}] sn[{}] csrData[{}]", "0x", handle(), sn.toString(16), csrData);
		WCSP_CHECK("WCSP_CA_RestoreSignAndEncCert", CAServiceJNI.wcsp_CA_RestoreSignAndEncCert(handle(), sn.toString(16), csrData, phSignCert, phEncCert, pEnvelopedKeyPairData));

		byte[][] pSignCertData = { null };
		byte[][] pEncCertData = { null };
		String[] pSignSn = { null };
		String[] pEncSn = { null };

		// If the restore check throws, none of the handles were filled and this try is never
		// entered.
		try {
			WCSP_LOG_D("WCSP_CA_GetCertSerial IN hCert[{}{}]", "0x", phSignCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertSerial", CAServiceJNI.wcsp_CA_GetCertSerial(phSignCert[0], pSignSn));
			WCSP_LOG_D("WCSP_CA_GetCertSerial OUT pSignSn[{}]", pSignSn[0]);

			WCSP_LOG_D("WCSP_CA_GetCertData IN hCert[{}{}]", "0x", phSignCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertData", CAServiceJNI.wcsp_CA_GetCertData(phSignCert[0], pSignCertData));
			WCSP_LOG_D("WCSP_CA_GetCertData OUT certData[{}]", (Object) pSignCertData[0]);

			WCSP_LOG_D("WCSP_CA_GetCertSerial IN hCert[{}{}]", "0x", phEncCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertSerial", CAServiceJNI.wcsp_CA_GetCertSerial(phEncCert[0], pEncSn));
			WCSP_LOG_D("WCSP_CA_GetCertSerial OUT pEncSn[{}]", pEncSn[0]);

			WCSP_LOG_D("WCSP_CA_GetCertData IN hCert[{}{}]", "0x", phEncCert[0]);
			WCSP_CHECK("WCSP_CA_GetCertData", CAServiceJNI.wcsp_CA_GetCertData(phEncCert[0], pEncCertData));
			WCSP_LOG_D("WCSP_CA_GetCertData OUT certData[{}]", (Object) pEncCertData[0]);
		} finally {
			// Close failures are ignored one handle at a time, as in the other pair methods.
			try {
				WCSP_LOG_D("WCSP_CA_CloseCertHandle IN hSignCert[{}{}]", "0x", phSignCert[0]);
				WCSP_CHECK("WCSP_CA_CloseCertHandle", CAServiceJNI.wcsp_CA_CloseCertHandle(phSignCert[0]));
			} catch (Exception e) {

			}
			try {
				WCSP_LOG_D("WCSP_CA_CloseCertHandle IN hEncCert[{}{}]", "0x", phEncCert[0]);
				WCSP_CHECK("WCSP_CA_CloseCertHandle", CAServiceJNI.wcsp_CA_CloseCertHandle(phEncCert[0]));
			} catch (Exception e) {

			}
		}
		return new SignAndEncCertHolder(new BigInteger(pSignSn[0], 16), pSignCertData[0], new BigInteger(pEncSn[0], 16), pEncCertData[0], pEnvelopedKeyPairData[0]);
	}

	@Override
	public CertStatus checkCertVaild(BigInteger sn) throws WCSPException {

		if (null == sn) {
			throw new IllegalArgumentException("Argument \"sn\" is null");
		}

		int[] pCertState = { 0 };

		WCSP_LOG_D("WCSP_CA_CheckCertVaild IN hCAService[{}{}] sn[{}]", "0x", handle(), sn.toString(16));
		WCSP_CHECK("WCSP_CA_CheckCertVaild", CAServiceJNI.wcsp_CA_CheckCertVaild(handle(), sn.toString(16), pCertState));
		WCSP_LOG_D("WCSP_CA_CheckCertVaild OUT certState[{}]", pCertState[0]);

		// 0 maps to GOOD, 1 to REVOKED and 2 to UNKNOWN. Any other code, such as 3, throws
		// WCSPException carrying that code.
		switch (pCertState[0]) {
		case 0:
			return CertStatus.GOOD;
		case 1:
			return CertStatus.REVOKED;
		case 2:
			return CertStatus.UNKNOWN;
		default:
			throw new WCSPException("WCSP_CA_CheckCertVaild unknown certState", pCertState[0]);
		}
	}

	@Override
	public byte[] getCertChain() throws WCSPException {

		long[] phCert = { 0 };

		WCSP_LOG_D("WCSP_CA_GetCertChain IN hCAService[{}{}]", "0x", handle());
		WCSP_CHECK("WCSP_CA_GetCertChain", CAServiceJNI.wcsp_CA_GetCertChain(handle(), phCert));

		WCSP_LOG_D("WCSP_CA_GetCertChain OUT hCert[{}{}]", "0x", phCert[0]);

		byte[][] pCertData = { null };
		try {
			WCSP_LOG_D("WCSP_CA_GetCertChainData IN hCert[{}{}]", "0x", phCert[0]);
			// Chain bytes come from GetCertChainData, not the per-certificate GetCertData used
			// elsewhere.
			WCSP_CHECK("WCSP_CA_GetCertChainData", CAServiceJNI.wcsp_CA_GetCertChainData(phCert[0], pCertData));
			WCSP_LOG_D("WCSP_CA_GetCertChainData OUT certData[{}]", (Object) pCertData[0]);
		} finally {
			try {
				WCSP_LOG_D("WCSP_CA_CloseCertHandle IN hCert[{}{}]", "0x", phCert[0]);
				// A chain handle is closed with CloseCertChainHandle rather than CloseCertHandle,
				// and as elsewhere a close failure is dropped.
				WCSP_CHECK("WCSP_CA_CloseCertHandle", CAServiceJNI.wcsp_CA_CloseCertChainHandle(phCert[0]));
			} catch (Exception e) {

			}
		}
		// Returns the bytes exactly as the native call wrote them, with no parsing or copying
		// here.
		return pCertData[0];
	}

}
