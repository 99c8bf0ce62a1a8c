/*
 * Holds the numeric codes used by the WCSP layer as static constants: service ids, boolean and
 * HTTP-version flags, status codes, key usages, and identifiers and size limits for asymmetric,
 * symmetric, digest, MAC, key-derivation, key-exchange and signature algorithms. It declares no
 * methods, and the private constructor keeps it from being instantiated. Codes with the top bit
 * set are declared long so that they keep a positive value.
 */
package cn.com.brineza.wcspsdk.impl.base;

final class JNIWCSP {
	
	/**
	 * Each service id is distinct. No constant here uses 6, and the three CO2 services use 3, 4
	 * and 9.
	 */
	static final int KM_SERVICE_ID = 1;
	static final int CA_SERVICE_ID = 2;
	static final int CO2_LOCAL_SERVICE_ID = 3;
	static final int CO2_REMOTE_SERVICE_ID = 4;
	static final int CO2_SV_SERVICE_ID = 9;
	static final int TS_SERVICE_ID = 5;
	static final int KE_SERVICE_ID = 7;
	static final int FC_SERVICE_ID = 8;
	
	/**
	 * The boolean flags are 0 for false and 1 for true.
	 */
	static final int WCSP_BOOLEAN_FALSE = 0x00000000;
	static final int WCSP_BOOLEAN_TRUE = 0x00000001;
	static final int WCSP_HTTP_VERSION_1_1 = 0x00000001;
	static final int WCSP_HTTP_VERSION_2_0 = 0x00000002;
	static final int WCSP_CO2_LOCAL_SERVICE_SCM = 0x00000001;
	static final int WCSP_CO2_LOCAL_SERVICE_SKF = 0x00000002;
	static final int WCSP_CO2_LOCAL_SERVICE_SDF = 0x00000003;
	
	/**
	 * 0 means success. Every failure code shown carries 0x000A in the upper half-word, so a caller
	 * compares the returned int against these values exactly.
	 */
	static final int WCSP_OK = 0x00000000;
	static final int WCSP_BUFFER_TOO_SMALL = 0x000A0002;
	static final int WCSP_UNKNOWN = 0x000A0003;
	static final int WCSP_UNSUPPORTED_OPERATION = 0x000A0010;
	static final int WCSP_KEY_NOT_FOUND = 0x000A0070;
	static final int WCSP_VERIFY_FAILED = 0x000AFF01;
	
	/**
	 * These usage codes differ from the ones in JNIWCSPCO, where sign is 0 and encrypt is 1. A
	 * usage value from one class must not be passed where the other class's codes are expected.
	 */
	static final int WCSP_KEY_USAGE_ENC=0x00000002;
	static final int WCSP_KEY_USAGE_SIGN = 0x00000001;
	static final int WCSP_KEY_USAGE_ALL = 0x00000000;
	
	
	/**
	 * WCSP_ALG_UNKNOWN shares the value 0 with WCSP_ALG_DEFAULT, WCSP_KEY_USAGE_ALL and WCSP_OK,
	 * so a zero cannot be told apart by its value alone.
	 */
	static final int WCSP_ALG_UNKNOWN = 0x00000000;
	static final int WCSP_SGD_SM2 = 0x00020100;
	static final int WCSP_ALG_EC = 0x00800000;
	static final int WCSP_SGD_RSA = 0x00010000;
	static final int WCSP_SGD_SM9 = 0x00040100;
	
	static final int WCSP_EC_NAME_SM2P256V1 = 0x00000000; // SM2 的曲线  256bit 
	static final int WCSP_EC_NAME_SECP256K1 = 0x00000001; // Secp256k1 比特币的曲线  256bit 
	static final int WCSP_EC_NAME_SECP256R1 = 0x00000002; // Secp256r1 SSL的曲线  256bit 
	static final int WCSP_SM2_MODULUS_BITS = 0x00000100; // SM2 KEY MODULUS BITS  256bit 
	static final int WCSP_SM2_PUBLIC_KEY_LENGTH = 0x00000041; // SM2 PUBLIC_KEY_LENGTH  65Byte
	static final int WCSP_SM2_PRIVATE_KEY_LENGTH = 0x00000020; // SM2 PRIVATE_KEY_LENGTH 32Byte
	/**
	 * Both maxima are 0x1000, which is 4096 bytes. That is far above the 65-byte SM2 public key
	 * and the 32-byte SM2 private key.
	 */
	static final int WCSP_MAX_PUBLIC_KEY_LENGTH = 0x00001000;      // MAX PUBLIC_KEY_LENGTH 
	static final int WCSP_MAX_PRIVATE_KEY_LENGTH = 0x00001000;     // MAX PRIVATE_KEY_LENGTH  
	
	/**
	 * The mode codes below are built on these cipher bases. For example, WCSP_ALG_AES_ECB is
	 * 0x8001, the AES base 0x8000 plus 1. Likewise SM4-ECB is 0x401 and 3DES-ECB is 0x8101.
	 */
	static final int WCSP_ALG_SM4 = 0x00000400;
	static final int WCSP_ALG_AES = 0x00008000;
	static final int WCSP_ALG_3DES = 0x00008100;
	/**
	 * 0x80 is 128 bits, which is 16 bytes, the same as WCSP_CO_SM4_KEY_LENGTH in JNIWCSPCO.
	 */
	static final int WCSP_SM4_KEY_BITS = 0x00000080;
	static final int WCSP_MAX_KEY_LENGTH = 0x00000040;
	
	/**
	 * These values exceed Integer.MAX_VALUE, so they are long. As an int, 0x90000001 would read as
	 * -1879048191. The low byte of each code matches a digest id: HKDF_SHA256 ends in 0x04, like
	 * WCSP_SGD_SHA256.
	 */
	static final long WCSP_ALG_HKDF_SM3 = 0x90000001L;
	static final long WCSP_ALG_HKDF_SHA1 = 0x90000002L;
	static final long WCSP_ALG_HKDF_SHA256 = 0x90000004L;
	static final long WCSP_ALG_HKDF_SHA512 = 0x90000008L;
	/**
	 * Each GPKDF code ends with a cipher-mode code. For example, 0x91000401 carries 0x401, which
	 * is the value of WCSP_SGD_SM4_ECB, and 0x91008002 carries WCSP_ALG_AES_CBC.
	 */
	static final long WCSP_ALG_GPKDF_SM4_ECB = 0x91000401L;
	static final long WCSP_ALG_GPKDF_SM4_CBC = 0x91000402L;
	static final long WCSP_ALG_GPKDF_AES_ECB = 0x91008001L;
	static final long WCSP_ALG_GPKDF_AES_CBC = 0x91008002L;
	static final long WCSP_ALG_GPKDF_3DES_ECB = 0x91008101L;
	static final long WCSP_ALG_GPKDF_3DES_CBC = 0x91008102L;

	
	
	
	/*KEY DERIVE ALG */
	static final long WCSP_ALG_PBKDF_SM3 = 0x92000001L;
	/**
	 * Like the HKDF group, the PBKDF codes end in the digest ids 1, 2, 4 and 8, and they are long
	 * for the same sign reason.
	 */
	static final long WCSP_ALG_PBKDF_SHA1 = 0x92000002L;
	static final long WCSP_ALG_PBKDF_SHA256 = 0x92000004L;
	static final long WCSP_ALG_PBKDF_SHA512 = 0x92000008L;

	
	

	static final int WCSP_SGD_SM2_2 = 0x00020400;      /* SM2 key exchange protocol  SM2密钥交换协议 */
	static final int WCSP_ALG_ECDH = 0x00800400;       /* ECC algorithm  ECC算法  */ 
	static final int WCSP_ALG_ECDHE = 0x00800401;      /* ECC algorithm  ECC算法  */
	static final int WCSP_ALG_DH = 0x00010400;         /* DH algorithm  DH算法  */ 
	static final int WCSP_ALG_DHE = 0x00010401;        /* DHE algorithm  DHE算法 */ 
	static final int WCSP_SGD_SM9_2 = 0x00040400;
	
	/** Default digest algorithm */
	static final int WCSP_ALG_DEFAULT = 0x00000000;
	/**
	 * Each digest id is a single bit (1, 2, 4 or 8). The same bit appears in the low byte of the
	 * HMAC, HKDF, PBKDF and hash-plus-signature codes.
	 */
	static final int WCSP_SGD_SM3 = 0x00000001;
	static final int WCSP_SGD_SHA1 = 0x00000002;
	static final int WCSP_SGD_SHA256 = 0x00000004;       
	static final int WCSP_ALG_SHA512 = 0x00000008;      
	/**
	 * WCSP_ALG_SM2_SM3 equals WCSP_SGD_SM3_SM2 (0x00020201), and WCSP_ALG_RSA_SM3 equals
	 * WCSP_ALG_SM3_RSASSA_PKCS1_V1_5 (0x00010201). Either name of a pair selects the same code.
	 */
	static final int WCSP_ALG_SM2_SM3 = 0x00020201;       
	static final int WCSP_ALG_RSA_SM3 = 0x00010201;     
	
	/**
	 * Digest lengths are in bytes: 32 for SM3 and SHA-256, 20 for SHA-1 and 64 for SHA-512. The
	 * maximum equals the SHA-512 length, so a 64-byte buffer holds any of these digests.
	 */
	static final int WCSP_SM3_DIGEST_LENGTH = 0x00000020;      
	static final int WCSP_SHA1_DIGEST_LENGTH = 0x00000014;     
	static final int WCSP_SHA256_DIGEST_LENGTH = 0x00000020;    
	static final int WCSP_SHA512_DIGEST_LENGTH = 0x00000040;     
	static final int WCSP_MAX_DIGEST_LENGTH = 0x00000040;       
	
	static final int WCSP_SGD_SM2_3 = 0x00020800; 
	static final int WCSP_ALG_ECIES_SHA256 = 0x00800804;    
	/**
	 * Both variants keep the low bits 0x00800804 of WCSP_ALG_ECIES_SHA256 and differ only in the
	 * top byte (0x90 or 0xD0). That top byte pushes them past the int range, so they are long.
	 */
	static final long WCSP_ALG_ECIES_SHA256_AESCBC = 0x90800804L;
	static final long WCSP_ALG_ECIES_SHA256_AESGCM = 0xD0800804L;
	static final int WCSP_ALG_RSAES_PKCS1_V1_5 = 0x00010800; 
	static final long WCSP_ALG_RSAES_OAEP = 0x80010800L;  
	static final int WCSP_SGD_SM9_3 = 0x00040800;

	

	
	/**
	 * The 97 bytes equal WCSP_SM2_PUBLIC_KEY_LENGTH (65) plus WCSP_SM3_DIGEST_LENGTH (32).
	 */
	static final int WCSP_SM2_CIPHER_HEADER_LENGTH =            97;    /* SM2 CIPHER HEADER  65+32 */
	
	/* MAX CIPHER HEADER LENGTH   byte[] = new byte[1024] */
	static final int WCSP_MAX_CIPHER_HEADER_LENGTH =            0x00000400;  

	
	/**
	 * Each mode adds the same suffix to its cipher base for SM4, AES and 3DES alike: 0x01 ECB,
	 * 0x02 CBC, 0x04 CFB, 0x08 OFB, 0x80 CTR and 0x81 GCM.
	 */
	static final int WCSP_SGD_SM4_ECB = 0x00000401;    /* SM4-ECB */
	static final int WCSP_SGD_SM4_CBC = 0x00000402;    /* SM4-CBC */
	static final int WCSP_SGD_SM4_CFB = 0x00000404;    /* SM4-CFB */
	static final int WCSP_SGD_SM4_OFB = 0x00000408;    /* SM4-OFB */
	static final int WCSP_ALG_SM4_CTR = 0x00000480;    /* SM4-CTR */
	static final int WCSP_ALG_SM4_GCM = 0x00000481;    /* SM4-GCM */
	static final int WCSP_ALG_AES_ECB = 0x00008001;    
	static final int WCSP_ALG_AES_CBC = 0x00008002;    
	static final int WCSP_ALG_AES_CFB = 0x00008004;   
	static final int WCSP_ALG_AES_OFB = 0x00008008;    
	static final int WCSP_ALG_AES_CTR = 0x00008080;    
	static final int WCSP_ALG_AES_GCM = 0x00008081;    
	static final int WCSP_ALG_3DES_ECB = 0x00008101;  
	static final int WCSP_ALG_3DES_CBC = 0x00008102;   
	static final int WCSP_ALG_3DES_CFB = 0x00008104;  
	static final int WCSP_ALG_3DES_OFB = 0x00008108;   
	static final int WCSP_ALG_3DES_CTR = 0x00008180;   
	static final int WCSP_ALG_3DES_GCM = 0x00008181;   
	/* block paddings */
	static final int WCSP_BLOCK_PADDING_NO = 0x00000001;    /* no padding, input steam length should be  multiple times of block size */
	/**
	 * PKCS7 is 0 and no padding is 1 here. This is the reverse of JNIWCSPCO, where
	 * WCSP_CO_PADDING_NO is 0 and WCSP_CO_PADDING_PKCS7 is 1.
	 */
	static final int WCSP_BLOCK_PADDING_PKCS7 = 0x00000000; /* PKCS5 or PKCS7 padding */
	static final int WCSP_BLOCK_PADDING_ISO7816_4 = 0x00000002;
	/**
	 * Block lengths are in bytes: 16 for SM4 and AES, 8 for 3DES. The maximum of 16 covers all
	 * three.
	 */
	static final int WCSP_SM4_BLOCK_LENGTH =                0x00000010;
	static final int WCSP_AES_BLOCK_LENGTH =                0x00000010;
	static final int WCSP_3DES_BLOCK_LENGTH =               0x00000008;
	static final int WCSP_MAX_BLOCK_LENGTH =                0x00000010;

	
	static final int WCSP_SGD_SM2_1 = 0x00020200;      /* SM2 signature algorithm SM2签名算法 */
	static final int WCSP_SGD_SM3_SM2 = 0x00020201;    /* SM2 signature algorithm with SM3 pre-processing SM2签名算法,内置SM3预处理 */
	static final int WCSP_ALG_ECDSA = 0x00800200;      /* ECC signature/verification algorithm ECC 签名/验证算法 */
	static final int WCSP_ALG_SHA1_ECDSA = 0x00800202; 
	static final int WCSP_ALG_SHA256_ECDSA = 0x00800204;
	static final int WCSP_ALG_SHA512_ECDSA = 0x00800208;      
	static final int WCSP_ALG_RSASSA_PKCS1_V1_5 = 0x00010200;  
	static final int WCSP_ALG_SM3_RSASSA_PKCS1_V1_5 = 0x00010201;
	static final int WCSP_ALG_SHA1_RSASSA_PKCS1_V1_5 =  0x00010202; 
	static final int WCSP_ALG_SHA256_RSASSA_PKCS1_V1_5 =  0x00010204; 
	static final int WCSP_ALG_SHA512_RSASSA_PKCS1_V1_5 =  0x00010208; 
	/**
	 * Each PSS code repeats the matching PKCS#1 v1.5 signature code with the top bit 0x80000000
	 * set. For example, 0x00010200 becomes 0x80010200, which is why these are long.
	 */
	static final long WCSP_ALG_RSASSA_PSS = 0x80010200L;
	static final long WCSP_ALG_SM3_RSASSA_PSS = 0x80010201L;
	static final long WCSP_ALG_SHA1_RSASSA_PSS = 0x80010202L;
	static final long WCSP_ALG_SHA256_RSASSA_PSS = 0x80010204L;
	static final long WCSP_ALG_SHA512_RSASSA_PSS = 0x80010208L;      


	
	static final int WCSP_SGD_SM9_1 = 0x00040200;      /* SM9 signature algorithm */
	static final int WCSP_SGD_SM3_SM9 = 0x00040201;    /* SM9 signature algorithm with SM3 pre-processing */

	/* TYPE buff >= signature */	
	static final int WCSP_SM2_SIGNATURE_LENGTH = 64;   /* SM2 签名Signature长度 */

	
	/* TYPE byte[] = byte[1024] */
	static final int WCSP_MAX_SIGNATURE_LENGTH = 0x00000400;         /* MAX SIGNATURE LENGTH  */


	/* HMAC*/
	static final long WCSP_ALG_HMAC_SM3 = 0x80000001L;
	static final long WCSP_ALG_HMAC_SHA1 = 0x80000002L;
	static final long WCSP_ALG_HMAC_SHA256 = 0x80000004L;
	static final long WCSP_ALG_HMAC_SHA512 = 0x80000008L;      
	/* MAC */
	static final int WCSP_SGD_SM4_MAC = 0x00000410;
    /**
     * The ISO8583 MAC code sets the top bit, so it is long like the HMAC codes. The maximum MAC
     * length is 0x40, or 64.
     */
    static final long WCSP_ALG_MAC_ISO8583 = 0x81000000L;  
    static final int WCSP_MAX_MAC_LENGTH = 0x00000040;
    
    /**
     * Both codes sit just below 0xFFFFFFFF and are long, like every other value here above
     * 0x7FFFFFFF.
     */
    static final long WCSP_ALG_TLSv12 = 0xFFFFFFFDL;       /* TLS 1.2 PRF */
    static final long WCSP_ALG_DCI = 0xFFFFFFFEL;          /* DCI shared key generation */
    
    static final int WCSP_COMMON_CERTDATA_LENGTH = 0x00000800;  /* 2k */
	



	/**
	 * The class only carries constants and is never instantiated.
	 */
	private JNIWCSP() {}

}
