/*
 * Calls the C runtime's putenv and getenv from Java. Each call copies the string into native
 * memory, reaches the OS-specific binding through JNAC and logs its input, and getenv also logs
 * its result.
 */
package cn.com.brineza.wcspsdk.impl.base;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * 库函数
 */
public final class C {
    /**
     * 库函数putenv
     * @param nvString "NAME=VALUE"形式的环境变量字符串
     * @return 0-成功，其他-错误
     */
    public static int putenv(String nvString) {
        Utils.WCSP_LOG_D("IN nvString[{}]", nvString);
        // 按编码后的字节长度分配（含结尾的0）
        final int NVSTRING_SIZE = Native.toByteArray(nvString).length;
        // putenv会保留该指针，此内存不释放
        final Pointer jnaNVString = new Pointer(Native.malloc(NVSTRING_SIZE));
        // setString writes the encoded bytes and the terminating zero, which fill NVSTRING_SIZE
        // exactly.
        jnaNVString.setString(0, nvString);
        return JNAC.putenv(jnaNVString);
    }

    /**
     * 库函数getenv
     * @param name 环境变量名
     * @return 环境变量值，不存在时返回空字符串
     */
    public static String getenv(String name) {
        Utils.WCSP_LOG_D("IN name[{}]", name);
        // 按编码后的字节长度分配（含结尾的0）
        final int NAME_SIZE = Native.toByteArray(name).length;
        // Memory is freed when collected, which suits getenv because the name is only read during
        // the call.
        final Memory jnaMemory = new Memory(NAME_SIZE);
        final Pointer jnaName = jnaMemory.share(0, NAME_SIZE);
        jnaName.setString(0, name);
        final Pointer jnaVar = JNAC.getenv(jnaName);
        // A null or zero pointer becomes "", so an unset variable and an empty one look the same
        // to callers.
        String var = null != jnaVar && 0 != Pointer.nativeValue(jnaVar) ? jnaVar.getString(0) : "";
        Utils.WCSP_LOG_D("OUT [{}]", var);
        return var;
    }

    /**
     * Static helpers only; no instances.
     */
    private C() {}
}
