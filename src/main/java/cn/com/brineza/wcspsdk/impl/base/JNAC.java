/*
 * Chooses the Windows or POSIX C runtime binding for putenv and getenv, checking JNA's OS type on
 * every call.
 */
package cn.com.brineza.wcspsdk.impl.base;

import com.sun.jna.Platform;
import com.sun.jna.Pointer;

/**
 * 库函数，按操作系统选择实现
 */
final class JNAC {
    /**
     * 库函数putenv
     * @param nvString "NAME=VALUE"形式的环境变量字符串
     * @return 0-成功，其他-错误
     */
    static int putenv(Pointer nvString) {
        if (Platform.WINDOWS == Platform.getOSType()) {
            // Windows takes the underscore-prefixed _putenv from its C runtime.
            return JNAWindowsC._putenv(nvString);
        }
        return JNAPOSIXC.putenv(nvString);
    }

    /**
     * 库函数getenv
     * @param name 环境变量名
     * @return 环境变量值的指针
     */
    static Pointer getenv(Pointer name) {
        if (Platform.WINDOWS == Platform.getOSType()) {
            return JNAWindowsC.getenv(name);
        }
        return JNAPOSIXC.getenv(name);
    }
}
