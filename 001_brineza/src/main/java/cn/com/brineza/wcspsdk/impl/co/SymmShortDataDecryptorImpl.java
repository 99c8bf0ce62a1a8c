package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataDecryptor;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

/**
 * 对称解密 中短数据的解锁类
 */
public class SymmShortDataDecryptorImpl extends SymmCipherImpl implements ShortDataDecryptor {
    private long hContext = 0L;

    //解密的过程中对称加密，该分组模式分包解密使用的变量
    private byte[] remainedData;
    private int missingDataLen;

    @Override
    public byte[] decrypt(byte[] encData) throws InvalidParameterException, WCSPException {
        if (null == encData || encData.length < 1) {
            throw new IllegalArgumentException("Argument \"encData\" is null");
        } else if (encData.length > 1024) {
            throw new InvalidParameterException("Input data is too long");
        }

        byte[][] pData = new byte[1][];
        WCSPCO.WCSP_CO_SymmDecrypt(hSecretKey(), iv(), paddingType(), encData, pData);
        return pData[0];
    }

    @Override
    public byte[][] decrypt(byte[][] encDatas) throws InvalidParameterException, WCSPException {
        if (null == encDatas || encDatas.length < 1) {
            throw new IllegalArgumentException("Argument \"encDatas\" is null");
        }
        byte[][] plainDatas = new byte[encDatas.length][];
        if (mode().equals("CBC")) {//CBC
            for (int i = 0; i < encDatas.length; i++) {
                plainDatas[i] = decrypt(encDatas[i]);
            }
        } else {//ECB
            try {
                long[] phContext = new long[1];
                //ecb模式不考虑填充，后面自己计算填充
                WCSPCO.WCSP_CO_SymmDecryptInit(hSecretKey(), iv(), 0/*SMCE_PADDING_TYPE_NO*/, phContext);
                hContext = phContext[0];
                int wholeLength = 0;
                int lastIndex = 0;
                int[] lastIndexOutput = new int[1];
                for (int i = 0; i < encDatas.length; i++) {
                    byte[] tempData = encDatas[i];
                    if (null == tempData || tempData.length < 1) {
                        throw new IllegalArgumentException("输入数据异常，请检查");
                    } else if (tempData.length > 1024) {
                        throw new InvalidParameterException("Input data is too long");
                    }
                    int tempLength = tempData.length;
                    if (tempLength % 16 != 0) {
                        throw new WCSPException("输入数据长度异常，请检查");
                    }
                    wholeLength += tempLength;
                    if (wholeLength > 0x0000FC00) { // >63K
                        wholeLength -= tempLength;
                        decryptECBSplicedData(lastIndex, i - 1, lastIndexOutput, wholeLength, encDatas, plainDatas);
                        lastIndex = i;
                        wholeLength = tempLength;
                    }
                }
                decryptECBSplicedData(lastIndex, encDatas.length - 1, lastIndexOutput, wholeLength, encDatas, plainDatas);
            } finally {
                if (0L != hContext) {
                    try {
                        WCSPCO.WCSP_CO_FreeContext(hContext);
                    } finally {
                        hContext = 0L;
                    }
                }
            }
        }
        return plainDatas;
    }

    //如果解密了的数据不足applen时，后续的数据解密会导致错误，防止取错数据，把解密了但数据不足applen的数据单独保存，然后拼上后面解密的数据
    private void decryptECBSplicedData(int startIndexInput, int endIndex, int[] startIndexOutput, int wholeLength, byte[][] datas, byte[][] plainDatas) throws WCSPException {
        boolean isECBNoPadding = mode().equals("ECB") && paddingType() == 0;//SMCE_PADDING_TYPE_NO
        boolean isECBPadding = mode().equals("ECB") && paddingType() == 1;//SMCE_PADDING_TYPE_PKCS
        int currentGroups = endIndex - startIndexInput + 1;
        int offset = 0;
        int[] encDataLengths = new int[currentGroups];

        //拼接数据，供底层解密
        byte[] splicedData = new byte[wholeLength];
        for (int i = 0, k = startIndexInput; k <= endIndex; k++, i++) {
            byte[] tempData = datas[k];
            int tempLength = tempData.length;
            encDataLengths[i] = tempLength;
            System.arraycopy(tempData, 0, splicedData, offset, tempLength);
            offset += tempLength;
        }

        offset = 0;
        if (0L == this.hContext) {
            throw new IllegalStateException("Decryptor object has been finalized");
        }
        byte[][] pDecryptedData = new byte[1][];
        WCSPCO.WCSP_CO_SymmDecryptUpdate(this.hContext, splicedData, pDecryptedData);
        byte[] decryptedData = pDecryptedData[0];
        if (startIndexOutput[0] == 0) {
            startIndexOutput[0] = startIndexInput;
        }
        if (null != remainedData) {//上一次传进来的数据解密后数据不足，此次补齐
            byte[] missingData = Arrays.copyOfRange(decryptedData, 0, missingDataLen);

            byte[] tempData = Arrays.copyOf(remainedData, missingDataLen + remainedData.length);
            System.arraycopy(missingData, 0, tempData, remainedData.length, missingDataLen);

            plainDatas[startIndexOutput[0]] = tempData;
            startIndexOutput[0]++;
            offset += missingDataLen;
            remainedData = null;
        }
        if (isECBNoPadding) {
            for (int encDataLength : encDataLengths) {
                if (decryptedData.length >= offset + encDataLength) {
                    plainDatas[startIndexOutput[0]] = Arrays.copyOfRange(decryptedData, offset, offset + encDataLength);
                    startIndexOutput[0]++;
                    offset += encDataLength;
                } else {
                    missingDataLen = offset + encDataLength - decryptedData.length;
                    remainedData = Arrays.copyOfRange(decryptedData, offset, decryptedData.length);
                }
            }
        } else if (isECBPadding) {
            for (int dataOriLen : encDataLengths) {
                if (decryptedData.length >= offset + dataOriLen) {
                    //判断填充是否正确
                    int paddingLen = decryptedData[offset + dataOriLen - 1];//最后一个字节所填的长度
                    if (paddingLen < 1 || paddingLen > 16) {
                        throw new WCSPException("解密密文异常");
                    }
                    int realL = dataOriLen - paddingLen;
                    for (int j = 0; j < paddingLen; j++) {
                        if ((byte) paddingLen != decryptedData[offset + realL + j]) {
                            throw new WCSPException("解密密文异常");
                        }
                    }
                    plainDatas[startIndexOutput[0]] = Arrays.copyOfRange(decryptedData, offset, offset + realL);
                    startIndexOutput[0]++;
                    offset += dataOriLen;
                } else {
                    missingDataLen = offset + dataOriLen - decryptedData.length;//不足的字节数
                    remainedData = Arrays.copyOfRange(decryptedData, offset, decryptedData.length);
                }
            }
        }
        //调用SymmDecryptUpdate()之后如果已经解满了所有数据也要调用Final
        if (datas.length - 1 == endIndex) {
            try {
                byte[] tempData = Arrays.copyOfRange(decryptedData, offset, decryptedData.length);
                int lastGroupLen = tempData.length;
                WCSPCO.WCSP_CO_SymmDecryptFinal(hContext, pDecryptedData);
                decryptedData = pDecryptedData[0];
                if (decryptedData.length != 0) {
                    tempData = Arrays.copyOf(tempData, lastGroupLen + decryptedData.length);
                    System.arraycopy(decryptedData, 0, tempData, lastGroupLen, decryptedData.length);

                    if (isECBPadding) {
                        //判断填充是否正确
                        int paddingLen = tempData[tempData.length - 1];//最后一个字节所填的长度
                        if (paddingLen < 1 || paddingLen > 16) {
                            throw new WCSPException("解密密文异常");
                        }
                        plainDatas[startIndexOutput[0]] = Arrays.copyOfRange(tempData, 0, tempData.length - paddingLen);
                    } else {
                        plainDatas[startIndexOutput[0]] = tempData;
                    }
                }
            } finally {
                hContext = 0L;
                remainedData = null;
            }
        }
    }

    @Override
    public void close() {
        super.close();
    }

    SymmShortDataDecryptorImpl(String padding, String mode, String algorithm, COServiceImpl coService) {
        super(padding, mode, algorithm, coService);
    }

    @Override
    void init(SecretKey secretKey, byte[] iv) throws InvalidParameterException, InvalidKeyException, WCSPException {
        super.init(secretKey, iv);
    }
}
