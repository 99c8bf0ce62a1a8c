/*
 * Turns native return codes into exceptions: zero, or any listed code to ignore, returns quietly,
 * and any other code throws WCSPException with the function name.
 */
package cn.com.brineza.wcspsdk.impl.jni;

import cn.com.brineza.wcspsdk.WCSPException;

public final class JNIUtils
{
    public static final int WCSP_OK = 0;
    
    public static void WCSP_CHECK(String func, int rc, int... ignores)
        throws WCSPException
    {
        if(rc == WCSP_OK)
            return;

        for(int ignore : ignores)
        {
            if(rc == ignore)
                return;
        }

        throw new WCSPException(func + " failed", rc);
    }
}
