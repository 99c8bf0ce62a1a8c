package cn.com.brineza.wcspsdk.impl.base;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

/**
 * Windows库函数
 */
final class JNAWindowsC {
    static {
        // Direct mapping binds by method name, so _putenv and getenv must match the exports of the
        // C runtime exactly.
        Native.register(Platform.C_LIBRARY_NAME);
    }
    /**
     * Windows库函数_putenv
     * @param nvString "NAME=VALUE"形式的环境变量字符串
     * @return 0-成功，其他-错误
     */
    // 属于C运行时库（msvcrt.dll）而不是内核库（kernel32.dll），所以对应的JNA库是"C"
    static native int _putenv(Pointer nvString);

    /**
     * Windows库函数getenv
     * @param name 环境变量名
     * @return 环境变量值的指针
     */
    static native Pointer getenv(Pointer name);

    private JNAWindowsC() {}
}
