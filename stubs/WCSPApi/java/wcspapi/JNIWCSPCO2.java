/*
 * Stand-in of the maker's native library libWCSPApi (see README): the Java side of the JNI
 * functions of impl/base/JNIWCSPCO2, each with the same name and arguments. Those of session
 * keys, digests, MACs and symmetric ciphers are inherited from COCrypto.
 */
package wcspapi;

final class JNIWCSPCO2 extends COCrypto {
}
