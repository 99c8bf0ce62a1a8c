package cn.com.brineza.wcspsdk.impl.base;

final class JNIWCSPKE {
    static final int WCSP_KE_KEYID_LENGTH = 128;
    static final int WCSP_KE_SM2_PUBLIC_KEY_LENGTH = 65;
    static final int WCSP_KE_SM2_SIGNATURE_LENGTH = 64;

    static native int WCSP_KE_GetCertList(long context, int certFilterFlag, int signKeyAlgorithm, String[][] signCertificateChain, String[][] encryptKeyAlgorithm, String[][] encryptCertificateChain, String[][] csrInfo, String[][] keyRange, String[][] derivationData, String[][] derivationDataSet, String[][] domain, String[][] validity, String[][] transportKeyList, String[][] validityInfo);

    private JNIWCSPKE() {
    }
}
