package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMSecretKey;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;
import cn.com.brineza.wcspsdk.impl.jni.KMServiceJNI;

/**
 * Secret key held by the key management service. Each getWrapped overload passes this key's id to
 * the owning service.
 */
public class KMSecretKeyImpl extends KMKeyImpl implements KMSecretKey
{
	/**
	 * get protection key wrapped secret key data
	 * @param protectionKey - public key used to protect wrapped key
	 * @return wrapped secret key data
	 * @official
	 */
	@Override
	public byte[] getWrapped(PublicKey protectionKey) throws InvalidKeyException, WCSPException
	{
		return service().getWrappedSecretKey(keyId(), protectionKey);
	}

	/**
	 * @deprecated Use getWrapped(PublicKey protectionKey) instead.
	 */
	@Deprecated
	@Override
	public byte[] getWrapped(String protectionKeyId, byte[] protectionIV) throws WCSPException
	{
		return service().getWrappedSecretKey(keyId(), protectionKeyId, protectionIV);
	}

	/**
	 * @official
	 */
	@Override
	public byte[][] getWrapped(PublicKey[] protectionKeys) throws InvalidKeyException, WCSPException
	{
		return service().getWrappedSecretKey(keyId(), protectionKeys);
	}

	/**
	 * @official
	 */
	@Override
	public byte[][] getWrapped(int[] versions, PublicKey protectionKey) throws InvalidKeyException, WCSPException
	{
		return service().getWrappedSecretKey(keyId(), versions, protectionKey);
	}

	/**
	 *  @official
	 */
	@Override
	public void updateKey() throws WCSPException
	{
		// One-element array used as an in/out slot: the native call receives the current id and
		// may leave a different one in pKeyId[0].
		String[] pKeyId = new String[] {this.keyId()};
		JNIUtils.WCSP_LOG_D("WCSP_KM_UpdateSecretKey IN hKMService[{}{}] keyId[{}]", "0x", service().handle(), pKeyId[0]);
		JNIUtils.WCSP_CHECK("WCSP_KM_UpdateSecretKey", KMServiceJNI.wcsp_KM_UpdateSecretKey(service().handle(), pKeyId));
		JNIUtils.WCSP_LOG_D("WCSP_UpdateSecretKey OUT keyId[{}]", pKeyId[0]);
		// The object's id is replaced only after the check call returns, with whatever the native
		// call left in the slot.
		this.keyId(pKeyId[0]);
	}

	/**
	 * @official
	 */
	@Override
	public String type()
	{
		return "SecretKey";
	}

	/**
	 * @official
	 */
	@Override
	public int length()
	{
		// Fixed value, independent of the algorithm given to the constructor.
		return 16;
	}

	/**
	 * @official
	 */
	@Override
	public void close()
	{
	}
	
	/**
	 * constructor
	 * @param keyId - key id
	 * @param usage - key usage
	 * @param algorithm - key algorithm
	 * @param service - key management service
	 */
	KMSecretKeyImpl(String keyId, String usage, String algorithm, KMServiceImpl service)
	{
		super(keyId, usage, algorithm, service);
	}
}
