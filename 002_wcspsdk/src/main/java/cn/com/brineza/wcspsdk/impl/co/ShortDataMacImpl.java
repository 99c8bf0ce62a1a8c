/*
 * Computes a MAC in one native call per message, using the key handle, IV and padding code that
 * MacBaseImpl.init set up.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataMac;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class ShortDataMacImpl extends MacBaseImpl implements ShortDataMac {

	@Override
	public byte[] mac(byte[] data)
			throws InvalidParameterException, WCSPException {
		// Each message must be 1 to 1023 bytes long; a 1024-byte array throws
		// InvalidParameterException.
		if(null == data || data.length < 1) {
			throw new IllegalArgumentException("Argument \"data\" is null");
		} else if(data.length > 1023) {
			throw new InvalidParameterException("Input data is too long");
		} else {
			byte[][] pMacData = new byte[][] {null};
			WCSPCO.WCSP_CO_Mac(this.hSecretKey(), this.iv(),
					this.paddingType(), data, pMacData);
			return pMacData[0];
		}
	}

	@Override
	public byte[][] mac(byte[][] datas)
			throws InvalidParameterException, WCSPException {
		if(null == datas || datas.length < 1) {
			throw new IllegalArgumentException("Argument \"datas\" is null");
		}
		// Messages are handled in order, each on its own; if one is null or too long the exception
		// escapes and no results are returned, not even for earlier messages.
		byte[][] macDatas = new byte[datas.length][];
		for(int i = 0 ; i < datas.length ; i++) {
			macDatas[i] = mac(datas[i]);
		}
		return macDatas;
	}

	@Override
	public void close() {
		super.close();
	}

	ShortDataMacImpl(String padding, String algorithm, COServiceImpl coService) {
		super(padding, algorithm, coService);
	}

}
