package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataEncryptor;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

import java.util.Arrays;

public class SymmShortDataEncryptorImpl extends SymmCipherImpl implements ShortDataEncryptor {
    private long hContext = 0L;
    //加密的过程中对称加密，该分组模式分包加密使用的变量
    private byte[] remainedData;
    private int missingDataLen;

    @Override
    public byte[] encrypt(byte[] data) throws InvalidParameterException, WCSPException {
        if (null == data || data.length < 1) {
            throw new IllegalArgumentException("Argument \"data\" is null");
        } else if (data.length > 1023) {
            throw new InvalidParameterException("Input data is too long");
        }

        byte[][] pEncryptedData = new byte[1][];
        WCSPCO.WCSP_CO_SymmEncrypt(hSecretKey(), iv(), paddingType(), data, pEncryptedData);
        return pEncryptedData[0];
    }

    @Override
    public byte[][] encrypt(byte[][] datas) throws InvalidParameterException, WCSPException {
        if (null == datas || datas.length < 1) {
            throw new IllegalArgumentException("Argument \"datas\" is null");
        }

        byte[][] encryptedDatas = new byte[datas.length][];
        //CBC,单分组
        if (mode().equals("CBC")) {
            for (int i = 0; i < datas.length; i++) {
                encryptedDatas[i] = encrypt(datas[i]);
            }
        } else {//ECB
            try {
                long[] phContext = new long[1];
                //ecb模式不考虑填充，后面自己计算填充
                WCSPCO.WCSP_CO_SymmEncryptInit(hSecretKey(), iv(), 0/*SMCE_PADDING_TYPE_NO*/, phContext);
                hContext = phContext[0];

                boolean isECBNoPadding = mode().equals("ECB") && paddingType() == 0;//SMCE_PADDING_TYPE_NO
                boolean isECBPadding = mode().equals("ECB") && paddingType() == 1;//SMCE_PADDING_TYPE_PKCS

                int wholeLength = 0;
                int lastIndex = 0;
                int[] lastIndexOutput = new int[1];
                for (int i = 0; i < datas.length; i++) {
                    byte[] tempData = datas[i];
                    if (null == tempData || tempData.length < 1) {
                        throw new IllegalArgumentException("输入数据异常，请检查");
                    } else if (tempData.length > 1023) {
                        throw new InvalidParameterException("Input data is too long");
                    }
                    int tempLength = tempData.length;
                    if (isECBNoPadding && tempLength % 16 != 0) {
                        throw new WCSPException("输入数据长度异常，请检查");
                    }
                    if (isECBPadding) {
                        int difL = 16 - tempLength % 16;//长度不足一组的字节数
                        tempLength += difL;
                    }

                    wholeLength += tempLength;
                    if (wholeLength > 0x0000FC00) { // >63K
                        wholeLength -= tempLength;
                        encryptECBSplicedData(lastIndex, i - 1, lastIndexOutput, wholeLength, datas, encryptedDatas);
                        lastIndex = i;
                        wholeLength = tempLength;
                    }
                }
                encryptECBSplicedData(lastIndex, datas.length - 1, lastIndexOutput, wholeLength, datas, encryptedDatas);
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
        return encryptedDatas;
    }

    //如果加密了的数据不足applen时，后续的数据加密会导致错误，防止错误，把加密了但数据不足applen的数据单独保存，然后拼上后面加密的数据
    private void encryptECBSplicedData(int startIndexInput, int endIndex, int[] startIndexOutput, int wholeLength, byte[][] datas, byte[][] encryptedDatas) throws WCSPException {
        boolean isECBNoPadding = mode().equals("ECB") && paddingType() == 0;//SMCE_PADDING_TYPE_NO
        boolean isECBPadding = mode().equals("ECB") && paddingType() == 1;//SMCE_PADDING_TYPE_PKCS

        int currentGroups = endIndex - startIndexInput + 1;
        int offset = 0;
        int[] dataLengths = new int[currentGroups];

        //拼接数据，供底层加密
        byte[] splicedData = new byte[wholeLength];
        if (isECBNoPadding) {
            for (int i = 0, k = startIndexInput; k <= endIndex; k++, i++) {
                byte[] tempData = datas[k];
                int tempLength = tempData.length;
                dataLengths[i] = tempLength;
                System.arraycopy(tempData, 0, splicedData, offset, tempLength);
                offset += tempLength;
            }
        } else if (isECBPadding) {
            for (int i = 0, k = startIndexInput; k <= endIndex; k++, i++) {
                byte[] tempData = datas[k];
                int tempLength = tempData.length;
                int difL = 16 - tempLength % 16;
                tempLength += difL;
                dataLengths[i] = tempLength;
                byte[] tempPadding = new byte[difL];
                for (int j = 0; j < difL; j++) {
                    tempPadding[j] = (byte) difL;
                }
                System.arraycopy(tempData, 0, splicedData, offset, tempData.length);
                System.arraycopy(tempPadding, 0, splicedData, offset + tempData.length, tempPadding.length);
                offset += tempLength;
            }
        }

        offset = 0;
        if (0L == this.hContext) {
            throw new IllegalStateException("Encryptor object has been finished");
        }
        byte[][] pEncryptedData = new byte[1][];
        WCSPCO.WCSP_CO_SymmEncryptUpdate(this.hContext, splicedData, pEncryptedData);
        byte[] encryptedData = pEncryptedData[0];
        if (startIndexOutput[0] == 0) {
            startIndexOutput[0] = startIndexInput;
        }
        if (null != remainedData) {//上一次传进来的数据加密后数据不足，此次补齐
            byte[] missingData = Arrays.copyOfRange(encryptedData, 0, missingDataLen);

            byte[] tempData = Arrays.copyOf(remainedData, missingDataLen + remainedData.length);
            System.arraycopy(missingData, 0, tempData, remainedData.length, missingDataLen);

            encryptedDatas[startIndexOutput[0]] = tempData;
            startIndexOutput[0]++;
            offset += missingDataLen;
            remainedData = null;
        }
        for (int dataLength : dataLengths) {
            if (encryptedData.length >= offset + dataLength) {
                encryptedDatas[startIndexOutput[0]] = Arrays.copyOfRange(encryptedData, offset, offset + dataLength);
                offset += dataLength;
                startIndexOutput[0]++;
            } else {//数据不足
                missingDataLen = offset + dataLength - encryptedData.length;
                remainedData = Arrays.copyOfRange(encryptedData, offset, encryptedData.length);
            }
        }
        //调用SymmEncryptUpdate()之后如果已经加满了所有数据也要调用Final
        if (datas.length - 1 == endIndex) {
            try {
                byte[] tempData = Arrays.copyOfRange(encryptedData, offset, encryptedData.length);
                int lastGroupLen = tempData.length;
                WCSPCO.WCSP_CO_SymmEncryptFinal(hContext, pEncryptedData);
                encryptedData = pEncryptedData[0];
                if (encryptedData.length != 0) {
                    tempData = Arrays.copyOf(tempData, lastGroupLen + encryptedData.length);
                    System.arraycopy(encryptedData, 0, tempData, lastGroupLen, encryptedData.length);
                    encryptedDatas[startIndexOutput[0]] = tempData;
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

    SymmShortDataEncryptorImpl(String padding, String mode, String algorithm, COServiceImpl coService) {
        super(padding, mode, algorithm, coService);
    }

    /**
     * 初始化
     */
    @Override
    void init(SecretKey secretKey, byte[] iv) throws InvalidParameterException, InvalidKeyException, WCSPException {
        super.init(secretKey, iv);
    }
}
