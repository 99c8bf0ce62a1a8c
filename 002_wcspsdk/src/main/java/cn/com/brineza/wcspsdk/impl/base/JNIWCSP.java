/*
 * Holds int constants used with the native WCSP library: service ids, HTTP protocol versions, and
 * status codes. WCSP_OK is 0, and the other status values are nonzero hex codes.
 */
package cn.com.brineza.wcspsdk.impl.base;

final class JNIWCSP {
    static final int WCSP_KM_SERVICE_ID = 1;
    static final int WCSP_CA_SERVICE_ID = 2;
    static final int WCSP_CO_LOCAL_SERVICE_ID = 3;
    static final int WCSP_CO_REMOTE_SERVICE_ID = 4;
    static final int WCSP_TS_SERVICE_ID = 5;
    static final int WCSP_KE_SERVICE_ID = 7;
    static final int WCSP_SKE_SERVICE_ID = 7;
    static final int WCSP_FC_SERVICE_ID = 8;

    static final int WCSP_HTTP_PROTOCOL_1_1 = 1;
    static final int WCSP_HTTP_PROTOCOL_2_0 = 2;

    static final int WCSP_OK = 0;
    static final int WCSP_BUFFER_TOO_SMALL = 0x000a0002;
    static final int WCSP_UNKNOWN = 0x000a0003;
    static final int WCSP_UNSUPPORTED_ALG = 0x000a0013;
    static final int WCSP_USAGE_ERROR = 0x000a0015;

    private JNIWCSP() {

    }
}
