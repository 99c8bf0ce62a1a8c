/*
 * Declares the Java side of a native certificate-authority service: integer codes for certificate
 * types, revocation reasons and certificate status, plus static native calls that issue, renew,
 * extend, freeze, unfreeze, revoke and check certificates. Each native call takes a service handle
 * as a long and returns an int status, where 0 means success as tested by JNIUtils.WCSP_CHECK.
 * Results come back through one-element out arrays. Certificate and chain handles obtained that
 * way are passed to the GetCertData, GetCertChainData, GetCertSerial and Close calls.
 */
package cn.com.brineza.wcspsdk.impl.jni;

public class CAServiceJNI {

    /**
     * Certificate type codes; the native calls take certType as a long, so these int values are
     * widened when passed.
     */
    public static final int CA_CERT_TYPE_PERSONAL = 0;
    public static final int CA_CERT_TYPE_DEVICE = 1;
    public static final int CA_CERT_TYPE_ORGANIZATION = 2;

    /**
     * Revocation reason codes for the int revReason parameter of the Revoke calls; the set skips
     * 7, so no constant here has that value.
     */
    public static final int CA_CRL_REASON_UNSPECIFIED = 0;
    public static final int CA_CRL_REASON_KEY_COMPROMISE = 1;
    public static final int CA_CRL_REASON_CA_COMPROMISE = 2;
    public static final int CA_CRL_REASON_AFFILIATION_CHANGED = 3;
    public static final int CA_CRL_REASON_SUPERSEDED = 4;
    public static final int CA_CRL_REASON_CESSATION_OF_OPERATION = 5;
    public static final int CA_CRL_REASON_CERTIFICATE_HOLD = 6;
    public static final int CA_CRL_REASON_REMOVE_FROM_CRL = 8;
    public static final int CA_CRL_REASON_PERMISSION = 9;
    public static final int CA_CRL_REASON_AA_COMPROMISE = 10;

    /**
     * Status codes as plain ints, next to the int[] revStatus out-parameter of
     * wcsp_CA_CheckCertVaild.
     */
    public static final int CA_CERT_STATUS_GOOD = 0;
    public static final int CA_CERT_STATUS_REVOKED = 1;
    public static final int CA_CERT_STATUS_UNKNOWN = 2;

    /**
     * On success the issued certificate's handle is written into pCertHandle, which the caller
     * allocates as a long[] before the call.
     */
    public static native int wcsp_CA_IssueSignCert(long hCAService,
                                                   byte[] pCertRequest,
                                                   long validDays,
                                                   long certType,
                                                   long[] pCertHandle);

    /**
     * Parameter order here is certType then validDays, the reverse of wcsp_CA_IssueSignCert, so
     * positional arguments must be swapped when switching between them.
     */
    public static native int wcsp_CA_UpdateSignCert(long hCAService,
                                                   String keySerial,
                                                   byte[] pCertRequest,
                                                   long certType,
                                                   long validDays,
                                                   long[] pCertHandle);

    public static native int wcsp_CA_DelaySignCert(long hCAService,
                                                   String keySerial,
                                                   long validDays,
                                                   long[] pCertHandle);

    public static native int wcsp_CA_FreezeSignCert(long hCAService,
                                                    String certSerial);

    public static native int wcsp_CA_UnfreezeSignCert(long hCAService,
                                                      String certSerial);

    public static native int wcsp_CA_RevokeSignCert(long hCAService,
                                                    String certSerial,
                                                    int revReason);

    /**
     * Issues a signing and an encryption certificate together; the two handles and the encrypted
     * private key come back through the three caller-allocated out arrays.
     */
    public static native int wcsp_CA_IssueSignAndEncCert(long hCAService,
                                                         byte[] pCertRequest,
                                                         long validDays,
                                                         long certType,
                                                         long[] pktSignCertHandle,
                                                         long[] pktEncryptCertHandle,
                                                         byte[][] pkbEncryptedPrivateKey);

    public static native int wcsp_CA_RestoreSignAndEncCert(long hCAService,
                                                           String certSerial,
                                                           byte[] pCertRequest,
                                                           long[] pktSignCertHandle,
                                                           long[] pktEncryptCertHandle,
                                                           byte[][] pkbEncryptedPrivateKey);

    /**
     * Unlike wcsp_CA_UpdateSignCert, this takes validDays before certType.
     */
    public static native int wcsp_CA_UpdateSignAndEncCert(long hCAService,
                                                          String certSerial,
                                                          byte[] pCertRequest,
                                                          long validDays,
                                                          long certType,
                                                          long[] pktSignCertHandle,
                                                          long[] pktEncryptCertHandle,
                                                          byte[][] pkbEncryptedPrivateKey);

    public static native int wcsp_CA_DelaySignAndEncCert(long hCAService,
                                                         String certSerial,
                                                         long validDays,
                                                         long[] pktSignCertHandle,
                                                         long[] pktEncryptCertHandle);

    public static native int wcsp_CA_FreezeSignAndEncCert(long hCAService,
                                                          String certSerial);

    public static native int wcsp_CA_UnfreezeSignAndEncCert(long hCAService,
                                                            String certSerial);

    public static native int wcsp_CA_RevokeSignAndEncCert(long hCAService,
                                                          String certSerial,
                                                          int revReason);

    /**
     * The certificate's status is written into revStatus, which the caller supplies as an int[].
     */
    public static native int wcsp_CA_CheckCertVaild(long hCAService,
                                                    String certSerial,
                                                    int[] revStatus);

    /**
     * Fills pCertChainHandle with a chain handle that wcsp_CA_GetCertChainData and
     * wcsp_CA_CloseCertChainHandle accept.
     */
    public static native int wcsp_CA_GetCertChain(long hCAService, long[] pCertChainHandle);

    /**
     * Takes a certificate handle from the Issue, Update, Delay or Restore calls and writes its
     * encoded bytes into pCertData.
     */
    public static native int wcsp_CA_GetCertData(long hCertHandle, byte[][] pCertData);

    public static native int wcsp_CA_GetCertChainData(long hCertChainHandle, byte[][] pCertChainData);

    public static native int wcsp_CA_GetCertSerial(long hCertHandle, String[] pkbCertSerial);

    /**
     * Certificate handles and chain handles have separate close calls, so each handle must go to
     * the matching one.
     */
    public static native int wcsp_CA_CloseCertHandle(long hCertHandle);

    public static native int wcsp_CA_CloseCertChainHandle(long hCertChainHandle);
}
