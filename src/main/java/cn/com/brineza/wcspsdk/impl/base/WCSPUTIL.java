/*
 * Copies two working-directory paths, a user name and a PIN into one native buffer as consecutive
 * NUL-terminated strings. It then hands a pointer to each slice to the native
 * WCSP_UTIL_GenSoftData call and checks that call's status against 0.
 */
package cn.com.brineza.wcspsdk.impl.base;

import cn.com.brineza.wcspsdk.WCSPException;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public final class WCSPUTIL {

    public static void WCSP_UTIL_GenSoftData(String softmodeworkdir, String softcardworkdir, String username, String pin)
            throws WCSPException {
        Utils.WCSP_LOG_D("IN softmodeworkdir[{}] softcardworkdir[{}] username[{}]  pin[{}]",
                "0x", softmodeworkdir, softcardworkdir, username, "******");

        // Each size is the encoded string length plus the terminating NUL that Native.toByteArray
        // appends, so each setString below fits exactly in its zeroed slice.
        final int MODE_SIZE = Native.toByteArray(softmodeworkdir).length;
        final int CARD_SIZE = Native.toByteArray(softcardworkdir).length;
        final int USERNAME_SIZE = Native.toByteArray(username).length;
        final int PIN_SIZE = Native.toByteArray(pin).length;

        long offset = 0;
        Memory jnaMemory = new Memory(MODE_SIZE + CARD_SIZE + USERNAME_SIZE + PIN_SIZE);

        // Slices are laid out in argument order: for sizes 5, 4, 3 and 7 the buffer is 19 bytes
        // and the slices start at 0, 5, 9 and 12.
        Pointer jnaMODE = jnaMemory.share(offset, MODE_SIZE);
        offset += MODE_SIZE;
        jnaMODE.clear(MODE_SIZE);
        jnaMODE.setString(0, softmodeworkdir);

        Pointer jnaCARD = jnaMemory.share(offset, CARD_SIZE);
        offset += CARD_SIZE;
        jnaCARD.clear(CARD_SIZE);
        jnaCARD.setString(0, softcardworkdir);

        Pointer jnaUSRNAME = jnaMemory.share(offset, USERNAME_SIZE);
        offset += USERNAME_SIZE;
        jnaUSRNAME.clear(USERNAME_SIZE);
        jnaUSRNAME.setString(0, username);

        Pointer jnaPIN = jnaMemory.share(offset, PIN_SIZE);
        jnaPIN.clear(PIN_SIZE);
        jnaPIN.setString(0, pin);

        Utils.WCSP_CHECK(JNAWCSPSDK.WCSP_UTIL_GenSoftData(jnaMODE, jnaCARD, jnaUSRNAME, jnaPIN), 0);
    }
}
