package cn.com.brineza.wcspsdk.impl.base;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

/**
 * POSIX库函数
 */
final class JNAPOSIXC {
    static {
        // Binds the native methods below by their exact names to the platform C library when the
        // class initializes. A binding failure shows up at that point.
        Native.register(Platform.C_LIBRARY_NAME);
    }
    /**
     * POSIX库函数putenv
     * @param nvString "NAME=VALUE"形式的环境变量字符串
     * @return 0-成功，其他-错误
     */
    static native int putenv(Pointer nvString);

    /**
     * POSIX库函数getenv
     * @param name 环境变量名
     * @return 环境变量值的指针
     */
    static native Pointer getenv(Pointer name);

    private JNAPOSIXC() {}
}
