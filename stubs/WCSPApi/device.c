/*
 * Stand-in of the maker's crypto device libraries libscmsdk and libhsmapi (see README).
 * PlatformImpl only copies them into the workdir and loads them; the device itself is
 * played by the stand-in of libWCSPApi, so these libraries export nothing.
 */
