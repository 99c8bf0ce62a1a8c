package cn.com.brineza.wcspsdk.impl.jni;

/**
 * Native calls for encrypted files. Open calls return a long file handle, and the other calls
 * return an int status. The plain variants pair with Open, and the WithKey variants pair with
 * OpenWithkey. A handle from one open call is used with the read, write, eof and close calls of
 * the same family. Read returns data through the first element of ppDecInfo.
 */
public final class FileJNI
{
    /**
     * Read an encrypted file with a private key; used with the private key open calls.
     */
    public static final String FILE_MODE_RP = "rp";
    
    /**
     * Write an encrypted file; the documented open call sets the private key to null in this mode.
     */
    public static final String FILE_MODE_WP = "wp";

    /**
     * Read an encrypted file with a session key handle; used with wcsp_File_OpenWithSessionkey.
     */
    public static final String FILE_MODE_RC = "rc";
    
    /**
     * Write an encrypted file with wcsp_File_OpenWithSessionkey; the session key handle is set to
     * null.
     */
    public static final String FILE_MODE_WC = "wc";
    
    /**
     * 指定文件名称和访问模式，通过该私钥打开密态文件，返回一个文件句柄
     * 
     * @param fileName
     *            操作的文件名称
     * @param hService
     *            密码服务句柄
     * @param hPrivateKey
     *            读密态文件时的私钥句柄。写密态文件时，PrivateKey置 null
     * @param mode
     *            操作类型 rp:通过私钥 读密态文件 wp:通过私钥 写密态文件
     * 
     * @return
     */
    public static native long wcsp_File_Open(String fileName, long hService, long hPrivateKey, String mode);

    /**
     * 指定文件名称和访问模式，通过该私钥对称会话密钥打开密态文件，返回一个文件句柄
     * 
     * @param fileName
     *            操作的文件名称
     * @param hService
     *            密码服务句柄
     * @param hSessionKeyHandle
     *            读密态文件时的对称密码管理句柄。写密态文件时，hSessionKeyHandle置 null
     * @param pMode
     *            操作类型 rc:通过sessionKey 读密态文件 wc:通过sessionKey 写密态文件
     * 
     * @return
     */
    public static native long wcsp_File_OpenWithSessionkey(String fileName,
                                                           long hService,
                                                           long hSessionKeyHandle,
                                                           String pMode);

    /**
     * 用于将数据写入一个密态文件中，参数是文件句柄和需要写入的数据的首地址
     * 
     * @param hFile
     * @param pEncInfo
     * @return
     */
    public static native int wcsp_File_Write(long hFile, byte[] pEncInfo);

    /**
     * 读密态文件，参数是hFileHandle（文件句柄）以及需要读出的数据的长度iLen
     * 
     * @param hFile
     * @param ppDecInfo
     * @param iLen
     * @return
     */
    public static native int wcsp_File_Read(long hFile, byte[][] ppDecInfo, int iLen);

    /**
     * 查看文件中是否还有数据可以读
     * 
     * @param hFile
     * @return
     */
    public static native int wcsp_File_Eof(long hFile);

    /**
     * 关闭处理一个密态文件，参数是文件句柄
     * 
     * @param hFile
     * @return
     */
    public static native int wcsp_File_Close(long hFile);

    /**
     * 指定文件名称和访问模式，通过该私钥打开密态文件，返回一个文件句柄
     * 
     * @param fileName
     *            操作的文件名称
     * @param hService
     *            密码服务句柄
     * @param hPrivateKey
     *            读密态文件时的私钥句柄。写密态文件时，PrivateKey置 null
     * @param pMode
     *            操作类型 rp:通过私钥 读密态文件 wp:通过私钥 写密态文件
     * 
     * @return
     */
    public static native long wcsp_File_OpenWithkey(String fileName, long hService, long hPrivateKey, String pMode);

    /**
     * 用于将数据写入一个密态文件中，参数是文件句柄和需要写入的数据的首地址
     * 
     * @param hFile
     * @param pEncInfo
     * @return
     */
    public static native int wcsp_File_WriteWithKey(long hFile, byte[] pEncInfo);

    /**
     * 读密态文件，参数是hFileHandle（文件句柄）以及需要读出的数据的长度iLen
     * 
     * @param hFile
     * @param ppDecInfo
     * @param iLen
     * @return
     */
    public static native int wcsp_File_ReadWithKey(long hFile, byte[][] ppDecInfo, int iLen);

    /**
     * 查看文件中是否还有数据可以读
     * 
     * @param hFile
     * @return
     */
    public static native int wcsp_File_EofWithKey(long hFile);

    /**
     * 关闭处理一个密态文件，参数是文件句柄
     * 
     * @param hFile
     * @return
     */
    public static native int wcsp_File_CloseWithKey(long hFile);
}
