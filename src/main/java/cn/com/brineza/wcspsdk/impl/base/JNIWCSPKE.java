/*
 * Declares one native call that lists key ids with their sign and enc certificate fields by
 * pageSize and pageIndex, each field through its own String[][] holder, plus length constants.
 */
package cn.com.brineza.wcspsdk.impl.base;

final class JNIWCSPKE {
    static final int WCSP_KE_KEYID_LENGTH = 128;
    static final int WCSP_KE_SM2_PUBLIC_KEY_LENGTH = 65;
    static final int WCSP_KE_SM2_SIGNATURE_LENGTH = 64;

    static native int WCSP_KE_GetCertList(long hKEService, int pageSize, int pageIndex, String[][] pKeyIds, String[][] pSignSNs, String[][] pSignIssuers, String[][] pSignSubjects, String[][] pSignNotBefores, String[][] pSignNotAfters, String[][] pEncSNs, String[][] pEncIssuers, String[][] pEncSubjects, String[][] pEncNotBefores, String[][] pEncNotAfters);

    private JNIWCSPKE() {
    }
}
