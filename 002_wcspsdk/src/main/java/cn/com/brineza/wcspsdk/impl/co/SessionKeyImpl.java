/*
 * Represents a session key held both as a native handle and as key data wrapped under a protection
 * key. getWrapped(PublicKey) re-wraps that stored data for another public key. It finds a private
 * key handle for the current protection key and a handle for the new public key, then calls the
 * native wrap. It then closes the handles it opened itself; handles taken from PrivateKeyImpl or
 * PublicKeyImpl objects are borrowed and left open.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.Identifier;
import cn.com.brineza.wcspsdk.baseservice.co.Key;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.SessionKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMPublicKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;
import cn.com.brineza.wcspsdk.impl.jni.COServiceJNI;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;

public class SessionKeyImpl extends SecretKeyImpl implements SessionKey {

	@Override
	public String name() {
		// Session keys are built with a null name, so there is no name to return.
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getWrapped() {
		// Returns the stored array itself, so changes the caller makes show up in this object.
		return this.wrappedKeyData;
	}

	@Override
	public byte[] getWrapped(PublicKey otherProtectionKey)
			throws InvalidKeyException, WCSPException {
		byte[][] pWrappedKeyData = new byte[][] {null};
		long hDeProtectionKey, hProtectionKey;

		// Each branch yields a private key handle able to unwrap wrappedKeyData; only the
		// PrivateKeyImpl branch borrows its handle, and the finally block closes the others.
		if(this.protectionKey instanceof PrivateKeyImpl) {
			hDeProtectionKey = ((PrivateKeyImpl)this.protectionKey).handle();
		} else if(this.protectionKey instanceof KMKey) {
			long[] phPrivateKey = new long[] {0L};
			JNIUtils.WCSP_LOG_D("WCSP_CO_GetPrivateKeyHandleFromKms IN hCOService[{}{}] privateKeyId[{}]", "0x",
				this.service().handle(), ((KMKey)this.protectionKey).keyId());
			JNIUtils.WCSP_CHECK("WCSP_CO_GetPrivateKeyHandleFromKms",
				COServiceJNI.wcsp_CO_GetPrivateKeyHandleFromKms(this.service().handle(),
					((KMKey)this.protectionKey).keyId(), phPrivateKey));
			JNIUtils.WCSP_LOG_D("WCSP_CO_GetPrivateKeyHandleFromKms OUT hPrivateKey[{}{}]", "0x",
				phPrivateKey[0]);
			hDeProtectionKey = phPrivateKey[0];
		} else if(this.protectionKey instanceof Identifier) {
			long[] phPrivateKey = new long[] {0L};
			JNIUtils.WCSP_LOG_D("wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion IN hCOService[{}{}] algorithmId[{}{}] usage[{}] version[{}] identity[{}]",
				"0x", this.service().handle(), "0x", 264192, 1,
				((Identifier)this.protectionKey).version(), ((Identifier)this.protectionKey).identity());
			JNIUtils.WCSP_CHECK("wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion",
				COServiceJNI.wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion(this.service()
					.handle(), 
					264192, 1, ((Identifier)this.protectionKey).version(), 
					((Identifier)this.protectionKey).identity(), phPrivateKey));
			JNIUtils.WCSP_LOG_D("wcsp_CO_GetPrivateKeyHandleFromSM9IdByVersion OUT hPrivateKey[{}{}]", "0x",
				phPrivateKey[0]);
			hDeProtectionKey = phPrivateKey[0];
		} else if(this.protectionKey instanceof PublicKeyImpl) {
			long[] phPrivateKey = new long[] {0L};
			JNIUtils.WCSP_LOG_D("WCSP_CO_GetPrivateKeyHandle IN hCOService[{}{}] name[{}] usageId[{}]", "0x",
				this.service().handle(), this.protectionKey.name(), 1);
			JNIUtils.WCSP_CHECK("WCSP_CO_GetPrivateKeyHandle",
				COServiceJNI.wcsp_CO_GetPrivateKeyHandle(this.service().handle(), 
					this.protectionKey.name(), 1, phPrivateKey));
			JNIUtils.WCSP_LOG_D("WCSP_CO_GetPrivateKeyHandle OUT hPrivateKey[{}{}]", "0x",
				phPrivateKey[0]);
			hDeProtectionKey = phPrivateKey[0];
		} else {
			throw new InvalidKeyException("Invalid privateKey object");
		}

		if(null == otherProtectionKey) {
			throw new IllegalArgumentException("Argument \"otherProtectionKey\" is null");
		}
		// The target key must have usage "ENC"; any other usage is rejected before a public key
		// handle is opened.
		switch(otherProtectionKey.usage()) {
		case "ENC":
			break;
		default:
			throw new InvalidKeyException("Invalid publicKey usage: " + otherProtectionKey.usage());
		}

		// A PublicKeyImpl handle is borrowed, so the finally block leaves it open.
		if(otherProtectionKey instanceof PublicKeyImpl) {
			hProtectionKey = ((PublicKeyImpl)otherProtectionKey).handle();
		} else if(otherProtectionKey instanceof KMPublicKey) {
			long[] phPublicKey = new long[] {0L};
			JNIUtils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromKms IN hCOService[{}{}] publicKeyId[{}]",
				"0x", this.service().handle(), ((KMPublicKey)otherProtectionKey).keyId());
			JNIUtils.WCSP_CHECK("WCSP_CO_GetPublicKeyHandleFromKms",
				COServiceJNI.wcsp_CO_GetPublicKeyHandleFromKms(this.service().handle(),
					((KMPublicKey)otherProtectionKey).keyId(), phPublicKey));
			JNIUtils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromKms OUT hPublicKey[{}{}]", "0x",
				phPublicKey[0]);
			hProtectionKey = phPublicKey[0];
		} else if(otherProtectionKey instanceof Identifier) {
			// Identity keys are accepted only for SM9.
			switch(otherProtectionKey.algorithm()) {
			case "SM9":
				break;
			default:
				throw new InvalidKeyException("Invalid publicKey algorithm: " + otherProtectionKey.algorithm());
			}
			long[] phPublicKey = new long[] {0L};
			JNIUtils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion IN hCOService[{}{}] algorithmId[{}{}] usage[{}] version[{}] identity[{}]",
				"0x", this.service().handle(), "0x", 264192, 1,
				((Identifier)otherProtectionKey).version(), ((Identifier)otherProtectionKey).identity());
			JNIUtils.WCSP_CHECK("wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion",
				COServiceJNI.wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion(this.service().handle(), 
					264192, 1, ((Identifier)otherProtectionKey).version(), 
					((Identifier)otherProtectionKey).identity(), phPublicKey));
			JNIUtils.WCSP_LOG_D("wcsp_CO_GetPublicKeyHandleFromSM9IdByVersion OUT hPublicKey[{}{}]",
				"0x", phPublicKey[0]);
			hProtectionKey = phPublicKey[0];
		} else {
			long[] phPublicKey = new long[] {0L};
			JNIUtils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromData IN hCOService[{}{}] publicKeyData[{}]",
				"0x", this.service().handle(), otherProtectionKey.getKeyData());
			JNIUtils.WCSP_CHECK("WCSP_CO_GetPublicKeyHandleFromData",
				COServiceJNI.wcsp_CO_GetPublicKeyHandleFromData(this.service().handle(), 
					otherProtectionKey.getKeyData(), phPublicKey));
			JNIUtils.WCSP_LOG_D("WCSP_CO_GetPublicKeyHandleFromData OUT hPublicKey[{}{}]", "0x",
				phPublicKey[0]);
			hProtectionKey = phPublicKey[0];
		}
		try {
			WCSPCO.WCSP_CO_WrapKey(hDeProtectionKey, this.wrappedKeyData, hProtectionKey, pWrappedKeyData);
		} finally {
			// Each close has its own try, so a failure in one neither skips the other nor replaces
			// an exception thrown by the wrap.
			try {
				if(!(this.protectionKey instanceof PrivateKeyImpl)) {
					WCSPCO.WCSP_CO_CloseHandle(hDeProtectionKey);
				}
			} catch(Exception e) {
			}
			try {
				if(0L != hProtectionKey && !(otherProtectionKey instanceof PublicKeyImpl)) {
					WCSPCO.WCSP_CO_CloseHandle(hProtectionKey);
				}
			} catch(Exception e) {
			}
		}
		return pWrappedKeyData[0];
	}

	@Override
	public void remove()
			throws WCSPException {
		super.remove();
	}

	/**
	 * Usage is fixed to "ENC" and the name to null; the wrapped data and protection key are kept
	 * as given for getWrapped.
	 */
	SessionKeyImpl(long handle, String algorithm, COServiceImpl coService, final byte[] wrappedKeyData, Key protectionKey) {
		super(handle, "ENC", null, algorithm, coService);
		this.wrappedKeyData = wrappedKeyData;
		this.protectionKey = protectionKey;
	}

	final private byte[] wrappedKeyData;
	final private Key protectionKey;
}
