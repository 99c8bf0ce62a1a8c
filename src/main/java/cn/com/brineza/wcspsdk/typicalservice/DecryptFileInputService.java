package cn.com.brineza.wcspsdk.typicalservice;

import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.co.COServiceImpl;
import cn.com.brineza.wcspsdk.impl.co.FileIOCipherImpl;
import cn.com.brineza.wcspsdk.impl.km.KMServiceImpl;

import java.util.HashMap;
import java.util.Map;

public class DecryptFileInputService implements CryptoService
{
	/**
	 * service type
	 */
	public static final String SERVICE_TYPE_DECRYPTFILEINPUT = "DecryptFileInput";

	/**
	 * factory method for obtaining a service instance.
	 * @param platform - crypto service platform
	 * @param keyId - address of associated KMSecretKey
	 * @param fileName - name of target file
	 * @return a DecryptFileInputService instance
	 * @exception WCSPException
	 * @official
	 */
	public static DecryptFileInputService getInstance(CryptoServicePlatform platform,
			String keyId, String fileName)
			throws WCSPException
	{
		DecryptFileInputService service;
		if (null == platform)
			throw new IllegalArgumentException("Argument \"platform\" is null");
		if (null != platform && platform instanceof PlatformImpl) {
			service = new DecryptFileInputService((PlatformImpl) platform);
			service.init(keyId, fileName);
			return service;
		}
		throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
	}
	
	/**
	 * factory method for obtaining a service instance and, at the mean time, to initialize a platform instance.
	 * @param tenantId
	 * @param appId
	 * @param params - platform parameters
	 * @param secret - authorization secret
	 * @param keyId - address of secret key
	 * @param fileName - name of target file
	 * @return a DecryptFileInputService instance
	 * @exception InvalidParameterException, WCSPException
	 * @official
	 */
	public static DecryptFileInputService getInstance(String tenantId, String appId, Map<String, Object> params, String secret,
			String keyId, String fileName) 
					throws InvalidParameterException, WCSPException
	{
		AuthSecretParameterSpec spec;
		DecryptFileInputService service;
		PlatformImpl platformImpl = PlatformImpl.getInstance();
		platformImpl.init(tenantId, appId, params);
		spec = new AuthSecretParameterSpec.Builder().setSecret(secret).build();
		platformImpl.authorize(spec);
		service = new DecryptFileInputService(platformImpl);
		service.init(keyId, fileName);
		return service;
	}
	
	/**
	 * factory method for obtaining a service instance and, at the mean time, to initialize a platform instance.
	 * @param tenantId
	 * @param appId
	 * @param secret - authorization secret
	 * @param cfgFile - WCSP configuration file
	 * @param keyId - address of secret key
	 * @param fileName - name of target file
	 * @return a DecryptFileInputService instance
	 * @exception InvalidParameterException, WCSPException
	 * @official
	 */
	public static DecryptFileInputService getInstance(String tenantId, String appId, String secret, String cfgFile,
			String keyId, String fileName) 
					throws InvalidParameterException, WCSPException
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("cfgFile", cfgFile);
		return getInstance(tenantId, appId, params, secret, keyId, fileName);
	}
		
	/**
	 * initialization method for specifying convert parameters
	 * @param args - service parameters
	 * <ul>
	 *   <li>String keyId: address of associated KMSecretKey</li>
	 *   <li>String fileName: name of target file</li>
	 * </ul>
	 * @exception WCSPException
	 * @official
	 */
	@Override
	public void init(Object ...args) throws WCSPException 
	{
		if (null == args || args.length < 1)
			throw new IllegalArgumentException("Argument is null");
		if (args.length != 2 
			|| (null != args[0] && !(args[0] instanceof String))
			|| (null != args[1] && !(args[1] instanceof String)))
			throw new IllegalArgumentException("Invalid argument");
		if (null == args[0] || ((String)args[0]).isEmpty())
			throw new IllegalArgumentException("Argument \"keyId\" is null");
		if (null == args[1] || ((String)args[1]).isEmpty())
			throw new IllegalArgumentException("Argument \"fileName\" is null");
		this.keyId = (String)args[0];
		this.fileName = (String)args[1];
		if (null == kmService) {
			kmService = KMServiceImpl.getInstance(this.platform);
			kmService.init();
		}
		if (null == coService) {
			try {
				coService = COServiceImpl.getInstance("CO-COS", this.platform);
			} catch (InvalidParameterException e) {
				throw new RuntimeException("Unexpected exception", e);
			}
			coService.init();
		}
		if (null != fileCipher) {
			fileCipher.close();
			fileCipher = null;
		}
		try
		{
			fileCipher = coService.getFileIOCipher(kmService.getSecretKey(this.keyId), fileName, FileIOCipherImpl.OPMode.DecryptFileInput);
		} catch (InvalidKeyException e) {
			throw new RuntimeException("Unexpected exception", e);
		}
	}
	/**
	 * decrypt in block mode, returns the decrypted byte array.
	 * @param length - length of byte array to read
	 * @return decrypted byte array
	 * @exception WCSPException
	 * @official
	 */
	public byte[] decryptRead(int length) throws WCSPException
	{
		if (length < 1)
			throw new IllegalArgumentException("Argument \"length\" is illegal");
		if (null == fileCipher)
			throw new IllegalStateException("Service has not been initialized");
		return fileCipher.read(length);
	}

	/**
	 * finalize operation
	 * @exception none
	 * @official
	 */
	public void doFinal()
	{
		if (null != fileCipher) {
			fileCipher.close();
			fileCipher = null;
		}
	}
	
	/**
	 * get address of associated KMSecretKey.
	 * @return address of associated KMSecretKey
	 * @official
	 */
	public String keyId()
	{
		return this.keyId;
	}
	
	/**
	 * get name of target file.
	 * @return name of target file
	 * @official
	 */
	public String fileName()
	{
		return this.fileName;
	}

	/**
	 * get type of the service.
	 * @return service type
	 * @official
	 */
	@Override
	public String type() {
		return SERVICE_TYPE_DECRYPTFILEINPUT;
	}
	
	/**
	 * get crypto service platform.
	 * @return cryptoservice platform
	 * @official
	 */
	@Override
	public CryptoServicePlatform platform() {
		return this.platform;
	}

	private DecryptFileInputService(PlatformImpl platform)
	{
		this.platform = platform;
	}
	
	private KMServiceImpl kmService = null;
	private COServiceImpl coService = null;
	private FileIOCipherImpl fileCipher = null;
	private String keyId = null;
	private String fileName = null;
	private PlatformImpl platform;
}
