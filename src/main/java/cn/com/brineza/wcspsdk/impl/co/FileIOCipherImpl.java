/*
 * Reads or writes a file through a native file handle that encrypts or decrypts the data with a
 * session key. init turns the key into a native key handle, either taken from a SecretKeyImpl or
 * imported from the key management service for a KMSecretKey, and then opens the file in the
 * chosen mode. write and read then go through hFile. close shuts the file and releases an imported
 * key handle, and finalize calls close unless the service has already been finalized.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMSecretKey;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;
import cn.com.brineza.wcspsdk.impl.jni.FileJNI;
import cn.com.brineza.wcspsdk.impl.jni.JNIUtils;

/**
 * Reads or writes a file while encrypting or decrypting it with a session key.<br>
 * <p>
 */
public class FileIOCipherImpl implements AutoCloseable {

    /**
     * Each mode carries a short mode string that init passes unchanged to the native open call.
     */
    public enum OPMode {
        EncryptFileInput("rp"),
        EncryptFileOutput("wc"),
        DecryptFileInput("rc"),
        DecryptFileOutput("wp");

        private final String value;

        OPMode(String value) {
            this.value = value;
        }
    }

    public void write(byte[] data) throws WCSPException {
        if (0 == hFile) {
            throw new IllegalStateException("FileCipher object has been finished");
        }
        Utils.WCSP_LOG_D("WCSP_File_Write IN hFile[{}{}] data[{}]", "0x", hFile, data);
        JNIUtils.WCSP_CHECK("WCSP_File_Write", FileJNI.wcsp_File_Write(hFile, data));
    }

    public byte[] read(int length) throws WCSPException {
        if (0 == hFile) {
            throw new IllegalStateException("FileCipher object has been finished");
        }
        Utils.WCSP_LOG_D("WCSP_File_Eof IN");
        // Returns null at end of file; the check runs before reading, so a caller can loop until
        // it gets null.
        if (0 != FileJNI.wcsp_File_Eof(hFile))
            return null;
        Utils.WCSP_LOG_D("WCSP_File_Eof OUT 0");
        byte[][] pData = new byte[1][];
        Utils.WCSP_LOG_D("WCSP_File_Read IN hFile[{}{}] length[{}]", "0x", hFile, length);
        // The native call fills pData[0] and returns a status code that WCSP_CHECK inspects.
        int result = FileJNI.wcsp_File_Read(hFile, pData, length);
        JNIUtils.WCSP_CHECK("WCSP_File_Read", result);
        Utils.WCSP_LOG_D("WCSP_File_Read OUT data[{}]", new Object[]{pData[0]});
        return pData[0];
    }

    @Override
    public void close() {
        // Native close errors are ignored and the handle is zeroed anyway, so calling close again
        // does nothing.
        if (0 != hFile) {
            try {
                Utils.WCSP_LOG_D("WCSP_File_Close IN hFile[{}{}]", "0x", hFile);
                JNIUtils.WCSP_CHECK("WCSP_File_Close", FileJNI.wcsp_File_Close(hFile));
            } catch (Exception e) {
                // ignored
            }
            hFile = 0;
        }

        if (0 != hSecretKey) {
            try {
                // Only handles imported here are owned by this object
                if (!(secretKey instanceof SecretKeyImpl)) {
                    WCSPCO.WCSP_CO_CloseKeyHandle(hSecretKey);
                }
            } catch (Exception e) {
                // ignored
            }
            hSecretKey = 0;
        }
    }

    @Override
    protected void finalize() {
        try (ServiceImpl.StateKeeper keeper = coService.keepState()) {
            if (keeper.hasFinalized())
                return;
            close();
        }
    }

    FileIOCipherImpl(COServiceImpl coService) {
        this.coService = coService;
    }

    void init(SecretKey secretKey, String fileName, OPMode opMode) throws InvalidKeyException, WCSPException {
        // An empty file name is rejected the same way as null.
        if (null == secretKey || null == fileName || fileName.isEmpty() || null == opMode)
            throw new IllegalArgumentException("Argument \"secretKey\" or \"fileName\" or \"opMode\" is null");
        if (secretKey instanceof SecretKeyImpl) {
            // Taken from the key object, which keeps ownership of the handle.
            hSecretKey = ((SecretKeyImpl) secretKey).handle();
        } else if (secretKey instanceof KMSecretKey) {
            long[] phSecretKey = new long[1];
            // Imports the KMS key by its keyId into a new handle under this service; close later
            // releases that handle because it belongs to this object.
            WCSPCO1.WCSP_CO1_ImportSessionKeyFromKms(coService.handle(),
                    1025, ((KMSecretKey) secretKey).keyId(),
                    phSecretKey);
            hSecretKey = phSecretKey[0];
        } else {
            throw new InvalidKeyException("Invalid secretKey object");
        }
        // Stored before the file is opened, so if opening fails close still knows whether
        // hSecretKey must be released.
        this.secretKey = secretKey;
        Utils.WCSP_LOG_D("WCSP_File_OpenWithSessionkey IN fileName[{}] hCOService[{}{}] hKey[{}{}] mode[{}]", fileName,
                "0x", coService.handle(), "0x", hSecretKey, opMode.value);
        long hFileRes = FileJNI.wcsp_File_OpenWithSessionkey(fileName,
                coService.handle(), hSecretKey, opMode.value);
        // A zero handle from the native open is the only failure signal checked here.
        if (0 == hFileRes) {
            throw new WCSPException("WCSP_File_OpenWithSessionkey failed");
        }
        Utils.WCSP_LOG_D("WCSP_File_OpenWithSessionkey OUT hFile[{}{}]", "0x", hFileRes);
        hFile = hFileRes;
    }

    /**
     * 0 when no key handle is held.
     */
    private long hSecretKey = 0;
    /**
     * Native file handle; 0 before init and after close.
     */
    private long hFile = 0;
    private SecretKey secretKey = null;
    private COServiceImpl coService;
}
