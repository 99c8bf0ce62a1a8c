/*
 * Stand-in of the maker's native library libWCSPApi (see README): the JNIWCSPCO2 functions of
 * session keys, digests, MACs and symmetric ciphers (JNIWCSPCO2 inherits them).
 */
package wcspapi;

class COCrypto {
}
