/*
 * Implements CryptoServicePlatform on top of the native WCSP library. A one-time static loader
 * finds the native libraries, copies them out of the classpath when needed, and loads them. Each
 * instance then validates its parameters, claims a working directory and opens a native handle.
 * Libraries come from the system path, from the directory in wcsp.library.path, or from classpath
 * resources copied into a temporary directory; that directory is deleted afterwards or marked for
 * deletion on a later load. Instances in one JVM that share a working directory share one
 * WorkdirContext holding a reference count and a configuration fingerprint, while separate
 * processes coordinate through file locks on a state file in that directory. init must succeed
 * before authorize or the package-private accessors are used, and finalize undoes it.
 */
package cn.com.brineza.wcspsdk.impl;

import cn.com.brineza.wcspsdk.AuthAppUserParameterSpec;
import cn.com.brineza.wcspsdk.AuthParameterSpec;
import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.impl.base.WCSP;
import cn.com.brineza.wcspsdk.util.ConversionUtils;
import cn.com.brineza.wcspsdk.util.DigestUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class PlatformImpl implements CryptoServicePlatform {

    /**
     * Returns a new, uninitialized instance on each call. The OS check relies on the static
     * initializer having classified os.name, and UNSPECIFIED is rejected here rather than when the
     * class loads.
     */
    public static PlatformImpl getInstance() {
        if (OSType.UNSPECIFIED == osType)
            throw new UnsupportedOperationException("Unsupport Operating System");

        return new PlatformImpl();
    }

    @Override
    public void init(String tenantId, String appId, Map<String, Object> params)
            throws InvalidParameterException, WCSPException {
        // An empty params map is rejected as well, because the required url must arrive either
        // directly or through cfgFile.
        if (null == tenantId || tenantId.isEmpty()
                || null == appId || appId.isEmpty()
                || null == params || params.size() < 1)
            throw new IllegalArgumentException(
                    "Argument \"tenantId\" or \"appId\" or \"params\" is null");

        // Libraries are loaded at most once per JVM. loadLibraries rechecks the flag under its own
        // monitor, so concurrent first calls still load only once.
        if (!libraryLoaded)
            loadLibraries();

        // The class monitor serializes init and finalize across every instance. The write lock
        // keeps useHSM and other read-lock holders from seeing half-set fields.
        synchronized (PlatformImpl.class) {
            stateLock.writeLock().lock();

            try {
                // A second init on an already initialized instance returns silently, even when
                // tenantId or appId differ; finalize must run first to re-initialize.
                if (null != this.tenantId && null != this.appId)
                    return;

                // Resets fields to their defaults. It also releases any native handle or workdir
                // reference left behind by an earlier init that threw before tenantId and appId
                // were set.
                finalize();

                initParams(params);

                // Must follow initParams, because workdirString and the fingerprint computed in
                // prepareWordir come from the parsed parameters.
                prepareWordir();

                // One-element array used as an out parameter that receives the native handle.
                long[] phPlatform = new long[] { 0 };
                // On Android the native layer receives the package name in place of a directory
                // path.
                if (OSType.ANDROID != osType)
                    WCSP.WCSP_Init(tenantId, appId, workdirString, phPlatform);
                else
                    WCSP.WCSP_Init(tenantId, appId, androidPackage, phPlatform);

                handle = phPlatform[0];

                WCSP.WCSP_SetUrl(handle, url);
                WCSP.WCSP_SetHttpVersion(handle, httpProtocol);
                WCSP.WCSP_SetHttpsCert(handle, caCertData);

                // Any value other than "SKF" or "SDF", including the default empty string, selects
                // the WSTSCM local type.
                if (cosvcLocalType.equals("SKF"))
                    WCSP.WCSP_SetCOSVCLocalType(handle, WCSP.WCSP_COSVC_LOCAL_TYPE_SKF);
                else if (cosvcLocalType.equals("SDF"))
                    WCSP.WCSP_SetCOSVCLocalType(handle, WCSP.WCSP_COSVC_LOCAL_TYPE_SDF);
                else
                    WCSP.WCSP_SetCOSVCLocalType(handle, WCSP.WCSP_COSVC_LOCAL_TYPE_WSTSCM);

                // Only an SDF configuration fills hsmIP and hsmPort in initParams, so HSM info is
                // sent only in that case.
                if (useHSM())
                    WCSP.WCSP_SetHsmInfo(handle, hsmIP, hsmPort);

                WCSP.WCSP_SetTransLog(handle, transLogOn ? 1 : 0);

                // The ids are set last, so non-null tenantId and appId mean init completed.
                // tenantId() and appId() return null until then.
                this.tenantId = tenantId;
                this.appId = appId;
            }
            finally {
                stateLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void finalize() {
        synchronized (PlatformImpl.class) {
            stateLock.writeLock().lock();

            try {
                tenantId = null;
                appId = null;

                if (0 != handle) {
                    try { WCSP.WCSP_Finalize(handle); } catch (Exception ignored) { }
                    handle = 0;
                }

                if (workdirPrepared) {
                    // Decrements the shared reference count with compare-and-set and retries on
                    // contention. Example: two instances share a workdir with a count of 2. The
                    // first finalize moves it to 1 and keeps the entry; the second moves it from 1
                    // to 0, closes the state file to release its shared file lock, and removes the
                    // entry.
                    while (true) {
                        WorkdirContext workdirContext = workdirContextMap.get(workdirString);
                        if (null != workdirContext) {
                            int refcount = workdirContext.referenceCount.get();
                            if (refcount <= 0
                                    || !workdirContext.referenceCount.compareAndSet(refcount, refcount - 1))
                                continue;

                            if (1 == refcount) {
                                if (null != workdirContext.stateFile) {
                                    try { workdirContext.stateFile.close(); } catch (Exception ignored) { }
                                }

                                // The two-argument remove drops the entry only if it still maps to
                                // this context, so a newer context under the same key is kept.
                                workdirContextMap.remove(workdirString, workdirContext);
                            }
                        }

                        // When no context is found for the key, the flag is still cleared.
                        workdirPrepared = false;
                        break;
                    }
                }

                initParams();
            }
            finally {
                stateLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void authorize(AuthParameterSpec authParameterSpec)
            throws InvalidParameterException, WCSPException {
        // A null spec throws the unchecked IllegalArgumentException, while an unknown subtype
        // throws the checked InvalidParameterException.
        if (null == authParameterSpec)
            throw new IllegalArgumentException("Argument \"authParameterSpec\" is null");

        if (authParameterSpec instanceof AuthSecretParameterSpec) {
            AuthSecretParameterSpec authSecretParameterSpec
                    = (AuthSecretParameterSpec)authParameterSpec;
            if (null == authSecretParameterSpec.secret()
                    || authSecretParameterSpec.secret().isEmpty())
                throw new IllegalArgumentException("Argument \"secret\" is null");

            // Secret authorization is serialized through the static authLock across all instances;
            // app-user authorization below takes no such lock.
            synchronized (authLock) {
                // Uses the handle set by init; authorize itself does not check that init ran.
                WCSP.WCSP_AuthSecret(handle, authSecretParameterSpec.secret());
            }
        }
        else if (authParameterSpec instanceof AuthAppUserParameterSpec) {
            AuthAppUserParameterSpec authAppUserParameterSpec
                    = (AuthAppUserParameterSpec)authParameterSpec;
            // userId is only checked for null and may be empty, while authCode must also be
            // non-empty.
            if (null == authAppUserParameterSpec.userId() || null == authAppUserParameterSpec.authCode()
                    || authAppUserParameterSpec.authCode().isEmpty())
                throw new IllegalArgumentException("Argument \"userId\" or \"authCode\" is null");

            WCSP.WCSP_AuthAppUser(handle, authAppUserParameterSpec.userId(),
                    authAppUserParameterSpec.authCode());
        }
        else
            throw new InvalidParameterException("Unknown authParameterSpec object");
    }

    @Override
    public String tenantId() {
        return tenantId;
    }

    @Override
    public String appId() {
        return appId;
    }

    public boolean isServerSDK() {
        // Returns true only on desktop systems, and only when hsmLibraries[0] has any entry in
        // libraryStateMap. The directory loader records an entry for every recognized file it
        // finds, even one it skipped. The system-path loader records one only after a successful
        // load.
        if (!libraryLoaded)
            throw new IllegalStateException("SDK has not been loaded");

        switch (osType) {
        case WINDOWS:
        case LINUX:
        case MAC:
            return null != libraryStateMap.get(hsmLibraries[0]);
        default:
            return false;
        }
    }

    public String cosvcLocalPIN() {
        // An explicit cosvcLocalPIN parameter wins. Otherwise a fixed built-in default is
        // returned, and that default differs between HSM and non-HSM configurations.
        return null != cosvcLocalPIN ? cosvcLocalPIN : useHSM() ? "11111111" : "123456";
    }

    public boolean useHSM() {
        // Reads under the read lock, so it waits for any running init or finalize. It is true only
        // after an SDF init, the one path that sets hsmIP and hsmPort.
        stateLock.readLock().lock();

        try {
            return null != hsmIP && !hsmIP.isEmpty() && hsmPort > 0;
        }
        finally {
            stateLock.readLock().unlock();
        }
    }

    ReentrantReadWriteLock stateLock() {
        // Holding this lock's read lock keeps init and finalize, which take the write lock, from
        // replacing handle while it is in use.
        return stateLock;
    }

    long handle() {
        // Zero means no native handle exists, either before init or after finalize.
        return handle;
    }

    /**
     * Static and shared by every instance, so no two secret authorizations run concurrently in the
     * JVM.
     */
    private static final Object authLock = new Object();

    private static enum OSType {
        WINDOWS, LINUX, MAC, ANDROID, UNSPECIFIED
    }

    /**
     * Set once in the static initializer from os.name and java.vm.name.
     */
    private static OSType osType;
    /**
     * Subfolder name under the classpath jniLibs resource directory: the OS name joined with
     * os.arch, or plain "darwin" on macOS.
     */
    private static String osPrefix;
    /**
     * When true, the system library path is skipped and libraries come from libraryPath or the
     * classpath.
     */
    private static boolean nosys;
    /**
     * Taken from the wcsp.library.path property; null when the property is unset or blank.
     */
    private static final Path libraryPath;
    /**
     * When true, classpath library resources must be plain file URLs rather than jar entries, and
     * stale temporary directories are not cleaned up.
     */
    private static boolean nounpack;


    /**
     * Used as the workdirContextMap key on Android, which has no workdir path, so all Android
     * instances in the JVM share one context.
     */
    private static final String ANDROID_WORKDIR_STRING = "AndroidApplication";

    /**
     * Name of the file inside the workdir that holds the configuration fingerprint and carries the
     * cross-process file locks.
     */
    private static final String STATEFILE_NAME = "state";

    /**
     * Suffix for marker files that name temporary directories which could not be deleted;
     * clearDeletedDir removes both the directory and its marker on a later load.
     */
    private static final String DELETED_MARKER = ".xxx";


    /**
     * copyLibraries and compareLibraries only ever require the first name of the list they
     * receive, so list order decides which library is mandatory.
     */
    private static final String[] wcspLibraries;

    /**
     * Loaded through WCSP.loadJNA rather than System.load or System.loadLibrary.
     */
    private static final String[] jnaLibraries;

    private static final String[] skfLibraries;

    private static final String[] scmLibraries;

    private static final String[] hsmLibraries;

    /**
     * Order matters: parseLibraryName returns the first entry that the matched file name starts
     * with.
     */
    private static final String[] allLibraries;

    /**
     * The scm and hsm libraries. initWordir may copy these into the workdir, and
     * loadLibrariesFromPath leaves them out of its first pass.
     */
    private static final String[] skfDeviceLibraries;

    /**
     * Volatile so the unlocked checks in init and isServerSDK see the write, which happens under
     * libraryStateMap's monitor.
     */
    private static volatile boolean libraryLoaded;

    /**
     * Maps a library name to whether it has been loaded. It is changed only inside
     * loadLibraries(), which holds this map's monitor.
     */
    private static HashMap<String, Boolean> libraryStateMap;


    /**
     * One per workdir per JVM. A referenceCount of 0 means the context is still being initialized
     * or is being released, so other instances spin instead of using it.
     */
    private static class WorkdirContext {
        private AtomicInteger referenceCount;
        /**
         * Set before the count first becomes 1, so any instance that raises the count from a
         * positive value sees it.
         */
        private volatile byte[] fingerprint;
        /**
         * Kept open with a shared lock for the context's lifetime; closing it drops this process's
         * claim on the workdir.
         */
        private volatile FileChannel stateFile;

        private WorkdirContext() {
            referenceCount = new AtomicInteger(0);
            fingerprint = null;
            stateFile = null;
        }
    }

    /**
     * Keyed by workdirString: the absolute workdir path, or the Android constant.
     */
    private static ConcurrentHashMap<String, WorkdirContext> workdirContextMap;


    static {
        // Classifies by os.name prefix: Windows, Linux, Mac or Darwin. A Linux VM named dalvik
        // counts as Android.
        String osName = System.getProperty("os.name");

        if (osName.startsWith("Windows")) {
            osType = OSType.WINDOWS;
            osPrefix = "win32-" + System.getProperty("os.arch");
        }
        else if (osName.startsWith("Linux")) {
            if ("dalvik".equals(System.getProperty("java.vm.name").toLowerCase())) {
                osType = OSType.ANDROID;
                osPrefix = "android-" + System.getProperty("os.arch");
            }
            else {
                osType = OSType.LINUX;
                osPrefix = "linux-" + System.getProperty("os.arch");
            }
        }
        else if (osName.startsWith("Mac") || osName.startsWith("Darwin")) {
            osType = OSType.MAC;
            osPrefix = "darwin";
        }
        else {
            osType = OSType.UNSPECIFIED;
            osPrefix = null;
        }

        String value = System.getProperty("wcsp.library.path", "").trim();
        libraryPath = value.isEmpty() ? null : Paths.get(value);

        // Desktop systems read both properties, with nosys defaulting to true; nounpack's blank
        // default parses as false. Android always loads from the system path, and unknown systems
        // get both flags set.
        switch (osType) {
        case WINDOWS:
        case LINUX:
        case MAC:
            nosys = Boolean.parseBoolean(System.getProperty("wcsp.library.nosys", "true").trim());
            nounpack = Boolean.parseBoolean(System.getProperty("wcsp.library.nounpack", "").trim());
            break;
        case ANDROID:
            nosys = false;
            nounpack = true;
            break;
        default:
            nosys = true;
            nounpack = true;
            break;
        }


        wcspLibraries = new String[]{ "WCSPApi" };

        jnaLibraries = new String[]{ "jnidispatch" };

        skfLibraries = new String[]{ "SKFApi", "wvcmUtil", "wcmLog" };

        scmLibraries = new String[]{ "scmsdk" };

        hsmLibraries = new String[]{ "hsmapi", "syslog" };

        allLibraries = Utils.arrayConcatenate(wcspLibraries, jnaLibraries, skfLibraries, scmLibraries,
                hsmLibraries);

        skfDeviceLibraries = Utils.arrayConcatenate(scmLibraries, hsmLibraries);


        libraryLoaded = false;

        libraryStateMap = new HashMap<String, Boolean>();

        workdirContextMap = new ConcurrentHashMap<String, WorkdirContext>();
    }


    /**
     * 删除文件或目录
     *
     * @param path 文件或目录名
     * @exception IOException IO异常
     */
    private static void delete(final Path path) throws IOException {
        // Deletes a single file, or a directory tree bottom-up. Failures on files and
        // subdirectories are ignored so that as much as possible is removed. A failure to delete
        // the starting directory, or an error while listing a directory, propagates, letting
        // callers fall back to markDeleted.
        if (!Files.isDirectory(path)) {
            Files.deleteIfExists(path);
        }
        else {
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    try {
                        Files.deleteIfExists(file);
                    } catch (Exception ignored) { }

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException ioe) throws IOException {
                    // An error while iterating a directory is rethrown and ends the walk.
                    if (null != ioe)
                        throw ioe;

                    try {
                        Files.deleteIfExists(dir);
                    }
                    catch (Exception e) {
                        // Only a failure to delete the starting directory itself is reported.
                        if (path.equals(dir))
                            throw e;
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * 标记文件或目录已被删除
     *
     * @param path 文件或目录名
     * @exception IOException IO异常
     */
    private static void markDeleted(final Path path) throws IOException {
        try {
            // The marker is a sibling named after the path plus the suffix, so a directory
            // "tmp123" gets "tmp123.xxx". An already existing marker counts as success.
            Path markFile = Paths.get(path.toString() + DELETED_MARKER);
            Files.createFile(markFile);
        } catch (FileAlreadyExistsException ignored) {}
    }

    /**
     * 获得运行时文件目录下的临时目录
     *
     * @return 临时目录名
     * @exception IOException IO异常
     */
    private static Path getTempDir() throws IOException {
        // The wcsp.tmpdir property wins. Otherwise Linux and macOS use a WCSP/temp folder under
        // the user cache directory. If that directory cannot be created, or on other systems, the
        // fallback is a wcsp folder under java.io.tmpdir.
        Path tempDir = null;

        String dir = System.getProperty("wcsp.tmpdir");
        if (null != dir && !dir.trim().isEmpty()) {
            tempDir = Paths.get(dir.trim());
        }
        else {
            switch (osType) {
            case LINUX:
                dir = System.getenv("XDG_CACHE_HOME");
                if (null != dir && !dir.trim().isEmpty())
                    tempDir = Paths.get(dir.trim(), "WCSP/temp");
                else
                    tempDir = Paths.get(System.getProperty("user.home").trim(), ".cache/WCSP/temp");

                // A failure to create the cache directory is not fatal here; it only switches to
                // the java.io.tmpdir fallback below.
                try { Files.createDirectories(tempDir); } catch (Exception e) { tempDir = null; }
                break;
            case MAC:
                tempDir = Paths.get(System.getProperty("user.home").trim(),
                        "Library/Caches/WCSP/temp");

                try { Files.createDirectories(tempDir); } catch (Exception e) { tempDir = null; }
                break;
            default:
                break;
            }

            // Windows and Android always end up here unless wcsp.tmpdir is set.
            if (null == tempDir)
                tempDir = Paths.get(System.getProperty("java.io.tmpdir").trim(), "wcsp");
        }

        // A creation failure for the chosen directory propagates as IOException.
        Files.createDirectories(tempDir);

        return tempDir;
    }

    /**
     * 查找文件或目录，遇到符号链接只报告符号链接名称
     *
     * @param start 查找起始目录名
     * @param matcher 查找匹配条件
     * @return 一组匹配文件或目录名
     * @exception IOException IO异常
     */
    private static Path[] findFiles(Path start, BiPredicate<Path, BasicFileAttributes> matcher)
            throws IOException {
        // Without FOLLOW_LINKS, a symbolic link is matched on its own attributes and is not
        // descended into. The stream is closed because Files.find keeps directory handles open.
        try (Stream<Path> stream = Files.find(start, Integer.MAX_VALUE, matcher)) {
            return stream.toArray(Path[]::new);
        }
    }

    /**
     * 查找文件或目录
     *
     * @param start 查找起始目录名
     * @param matcher 查找匹配条件
     * @param option 查找选项
     * @return 一组匹配文件或目录名
     * @exception IOException IO异常
     */
    private static Path[] findFiles(Path start, BiPredicate<Path, BasicFileAttributes> matcher,
            FileVisitOption option) throws IOException {
        try (Stream<Path> stream = Files.find(start, Integer.MAX_VALUE, matcher, option)) {
            return stream.toArray(Path[]::new);
        }
    }

    /**
     * 清理运行时文件目录下临时目录中已被标记删除的目录
     *
     * @exception WCSPException 清理失败
     */
    private static void clearDeletedDir() throws WCSPException {
        try {
            // Each marker found anywhere under the temp dir names its target by stripping the
            // suffix, so "abc.xxx" targets the sibling "abc". The target is deleted before the
            // marker, so a failed target deletion keeps the marker for another try on a later
            // load.
            Path tempDir = getTempDir();

            Path[] markFiles = findFiles(tempDir, (path, attrs) ->
                    attrs.isRegularFile() && path.getFileName().toString().endsWith(DELETED_MARKER));
            for (Path markFile : markFiles) {
                String markFileName = markFile.getFileName().toString();
                String deletedName
                        = markFileName.substring(0, markFileName.length() - DELETED_MARKER.length());

                try {
                    delete(markFile.resolveSibling(deletedName));
                    delete(markFile);
                } catch (Exception ignored) { }
            }
        } catch (Exception e) {
            throw new WCSPException("Clear deleted directory failed", e);
        }
    }

    /**
     * 从文件名称中提取库文件名称
     *
     * @param file 库文件路径
     * @return Library库文件名称
     */
    private static String parseLibraryName(final Path file) {
        // The pattern comes from the platform naming rule; on Linux it becomes "lib(.*)\.so.*".
        // Thus "libSKFApi.so.1" gives "SKFApi", and "libwcmLog2.so" gives "wcmLog" by prefix. A
        // name matching no known library is returned as captured, and a file that fits no pattern
        // gives "".
        Matcher matcher = Pattern.compile(System.mapLibraryName("(.*)\\")
                + ".*").matcher(file.getFileName().toString());
        if (!matcher.matches())
            return "";

        String matchedName = matcher.group(1);
        for (String libraryName : allLibraries) {
            if (matchedName.startsWith(libraryName))
                return libraryName;
        }

        return matchedName;
    }

    /**
     * 根据库文件名称、库文件目录名称获取库文件流
     *
     * @param libraryName 库文件名称
     * @param path 库文件目录名称
     * @return 库文件流
     * @exception IOException IO异常
     */
    private static InputStream getLibraryStream(String libraryName, Path path)
            throws IOException {
        if (null == path) {
            // A null path means the libraries are read from the classpath resource folder for
            // osPrefix.
            URL url = PlatformImpl.class.getResource("/cn/com/brineza/wcspsdk/impl/jniLibs/"
                        + osPrefix + "/");
            if (null == url)
                throw new UnsupportedOperationException("OS " + osPrefix + " is not supported");

            // With nounpack set, a non-file URL such as a jar entry raises
            // UnsupportedOperationException, which callers rethrow unwrapped.
            if (nounpack && !url.getProtocol().equalsIgnoreCase("file"))
                throw new UnsupportedOperationException();

            // A missing resource yields null rather than an exception.
            try { return new URL(url, System.mapLibraryName(libraryName)).openStream(); }
            catch (IOException e) { return null; }
        }
        else {
            // Searches recursively, following links, and takes the first file whose parsed library
            // name matches. It returns null when none matches, and the caller must close the
            // stream.
            Path[] files = findFiles(path, (p, attrs) ->
                    !attrs.isDirectory() && libraryName.equals(parseLibraryName(p)),
                    FileVisitOption.FOLLOW_LINKS);
            if (files.length < 1)
                return null;

            return Files.newInputStream(files[0]);
        }
    }

    /**
     * 拷贝运行时库文件
     *
     * @param libraryNames 库文件名称
     * @param sourcePath 源库文件路径
     * @param targetDir 目标目录
     * @param present 必须存在
     * @exception WCSPException 拷贝失败
     */
    private static void copyLibraries(String[] libraryNames, Path sourcePath, Path targetDir,
            boolean present) throws WCSPException {
        // When present is true, only index 0 must exist; any other missing library is skipped. The
        // copy is always named by mapLibraryName, so a source "libSKFApi.so.1" is written as
        // "libSKFApi.so" on Linux.
        for (int i = 0; i < libraryNames.length; i++) {
            try (InputStream sourceFile = getLibraryStream(libraryNames[i], sourcePath)) {
                if (null == sourceFile) {
                    if (!present || 0 < i)
                        continue;

                    if (null != sourcePath)
                        throw new WCSPException("Library " + libraryNames[i] + " not found");
                    else
                        throw new WCSPException("Library " + libraryNames[i] + " not found in classpath");
                }

                Files.copy(sourceFile, targetDir.resolve(System.mapLibraryName(libraryNames[i])),
                        StandardCopyOption.REPLACE_EXISTING);

            } catch (UnsupportedOperationException | WCSPException e) {
                // UnsupportedOperationException and WCSPException pass through unchanged. Other
                // failures are wrapped with a message that says whether the library came from a
                // path or the classpath.
                throw e;
            } catch (Exception e) {
                if (null != sourcePath)
                    throw new WCSPException("Copy library " + libraryNames[i] + " failed", e);
                else
                    throw new WCSPException("Extract library " + libraryNames[i] + " from classpath failed", e);
            }
        }
    }

    /**
     * 比较运行时库文件
     *
     * @param libraryNames 库文件名称
     * @param sourcePath 源库文件路径
     * @param targetDir 目标目录
     * @exception WCSPException 比较失败或库文件不一致
     */
    private static void compareLibraries(String[] libraryNames, Path sourcePath, Path targetDir)
            throws WCSPException {
        // Only a missing first source library is an error; the others are skipped. A missing
        // target file fails through the wrapped open exception.
        for (int i = 0; i < libraryNames.length; i++) {
            try (InputStream sourceFile = getLibraryStream(libraryNames[i], sourcePath)) {
                if (null == sourceFile) {
                    if (0 == i) {
                        if (null != sourcePath)
                            throw new WCSPException("Library " + libraryNames[i] + " not found");
                        else
                            throw new WCSPException("Library " + libraryNames[i] + " not found in classpath");
                    }
                    else
                        continue;
                }

                try (InputStream targetFile = Files.newInputStream(
                            targetDir.resolve(System.mapLibraryName(libraryNames[i])))) {
                    byte[] buf1 = new byte[8129];
                    byte[] buf2 = new byte[buf1.length];
                    boolean areEqual = true;
                    int len1, len2 = 0;
                    // For each source chunk, the target is read repeatedly until it has supplied
                    // the same byte count or reached its end. Example: an 8129-byte source chunk
                    // may arrive as 4096 plus 4033 target bytes before the comparison.
                    while ((len1 = sourceFile.read(buf1)) > -1) {
                        for (int r = 0; len1 > len2 && (r = targetFile
                                .read(buf2, len2, len1 - len2)) > -1; len2 += r) {
                        }

                        if (len1 != len2 || !Utils.arrayEquals(buf1, 0, buf2, 0, len1)) {
                            areEqual = false;
                            break;
                        }

                        len2 = 0;
                    }

                    // Bytes left in the target after the source ends also count as a mismatch.
                    if (!areEqual || targetFile.read() > -1) {
                        if (null != sourcePath)
                            throw new WCSPException("Compare library " + libraryNames[i] + " failed");
                        else
                            throw new WCSPException("Compare library " + libraryNames[i] + " from classpath failed");
                    }
                }
            } catch (UnsupportedOperationException | WCSPException e) {
                throw e;
            } catch (Exception e) {
                if (null != sourcePath)
                    throw new WCSPException("Compare library " + libraryNames[i] + " failed", e);
                else
                    throw new WCSPException("Compare library " + libraryNames[i] + " from classpath failed", e);
            }
        }
    }

    /**
     * 从系统路径中加载库
     *
     * @param libraryNames 库名称
     * @return 加载失败的库名称
     * @exception WCSPException 加载失败
     */
    private static String loadLibraries(String[] libraryNames) throws WCSPException {
        // Repeats whole passes while a pass both loaded and failed something, so a library that
        // depends on a later one gets another try. Example: [A, B] where A needs B; pass one fails
        // A and loads B, pass two loads A and the loop stops. Returns the last failure of the
        // final pass, or null.
        String loaded, failed;

        do {
            loaded = failed = null;

            for (String libraryName : libraryNames) {
                if (libraryStateMap.getOrDefault(libraryName, false))
                    continue;

                try {
                    // jnidispatch goes through WCSP.loadJNA. WCSPApi is first handed to
                    // WCSP.loadWCSP and then loaded with System.loadLibrary.
                    if (libraryName.equals(jnaLibraries[0])) {
                        WCSP.loadJNA();
                    }
                    else {
                        if (libraryName.equals(wcspLibraries[0]))
                            WCSP.loadWCSP(libraryName);
                        System.loadLibrary(libraryName);
                    }

                    loaded = libraryName;
                    libraryStateMap.put(libraryName, true);
                }
                catch (UnsatisfiedLinkError e) {
                    failed = libraryName;
                }
                catch (Exception e) {
                    throw new WCSPException("Load library " + libraryName + " from syspath failed", e);
                }
            }
        }
        while (null != loaded && null != failed);

        return failed;
    }

    /**
     * 加载库
     *
     * @param libraryFiles 库文件名称
     * @param excludingLibraryNames 不加载的库名称
     * @return 加载失败的库名称
     * @exception WCSPException 加载失败
     */
    private static String loadLibraries(Path[] libraryFiles, String[] excludingLibraryNames)
            throws WCSPException {
        // Same retry loop as the name-based overload, but driven by files found on disk. Every
        // recognized file records a false entry, so libraryStateMap lists what was found.
        // Unrecognized, excluded or already loaded files are skipped.
        String loaded, failed, libraryName;

        do {
            loaded = failed = null;

            for (Path libraryFile : libraryFiles) {
                libraryName = parseLibraryName(libraryFile);
                if (libraryName.isEmpty())
                    continue;
                libraryStateMap.putIfAbsent(libraryName, false);

                if (Utils.arrayContains(excludingLibraryNames, libraryName)
                        || libraryStateMap.get(libraryName))
                    continue;

                try {
                    if (libraryName.equals(jnaLibraries[0]))
                        WCSP.loadJNA(libraryFile.getParent().toString());
                    else {
                        if (libraryName.equals(wcspLibraries[0]))
                            WCSP.loadWCSP(libraryFile.toAbsolutePath().toString());
                        System.load(libraryFile.toAbsolutePath().toString());
                    }

                    loaded = libraryName;
                    libraryStateMap.replace(libraryName, true);
                }
                catch (UnsatisfiedLinkError e) {
                    failed = libraryName;
                }
                catch (Exception e) {
                    throw new WCSPException("Load library " + libraryName + " failed", e);
                }
            }
        }
        while (null != loaded && null != failed);

        return failed;
    }

    /**
     * 加载库
     *
     * @exception WCSPException 加载失败
     */
    private static void loadLibrariesFromSyspath() throws WCSPException {
        // SKF libraries are tried first and HSM libraries last, and failures in either are
        // ignored. Only WCSPApi and jnidispatch are required.
        try { loadLibraries(skfLibraries); } catch (Exception ignored) { }

        String failedLibrary = loadLibraries(Utils.arrayConcatenate(wcspLibraries, jnaLibraries));
        if (null != failedLibrary)
            throw new WCSPException("Cannot load library: " + failedLibrary);

        try { loadLibraries(hsmLibraries); } catch (Exception ignored) { }
    }

    /**
     * 加载库
     *
     * @param path 库路径
     * @exception WCSPException 加载失败
     */
    private static void loadLibrariesFromPath(Path path) throws WCSPException {
        try {
            // Collects every non-directory file, following links. The first pass leaves out the
            // scm and hsm libraries; if SKFApi is still not loaded, a second pass tries
            // everything, and its result replaces the first.
            Path[] files = findFiles(path, (p, attrs) ->
                    !attrs.isDirectory(), FileVisitOption.FOLLOW_LINKS); // Follow sym link
            String failedLibrary = loadLibraries(files, skfDeviceLibraries);
            if (!libraryStateMap.getOrDefault(skfLibraries[0], false))
                failedLibrary = loadLibraries(files, new String[0]);
            if (null != failedLibrary)
                throw new WCSPException("Cannot load library: " + failedLibrary);

            // loadLibraries only reports failures for files that exist, so the absence of the two
            // required libraries is checked here.
            for (String libraryName : Utils.arrayConcatenate(wcspLibraries, jnaLibraries)) {
                if (!libraryStateMap.getOrDefault(libraryName, false))
                    throw new WCSPException("Library " + libraryName + " not found");
            }
        }
        catch (UnsupportedOperationException | WCSPException e) {
            throw e;
        }
        catch (Exception e) {
            throw new WCSPException("Load libraries failed", e);
        }
    }

    /**
     * 加载库
     *
     * @exception WCSPException 加载失败
     */
    private static void loadLibrariesFromClasspath() throws WCSPException {
        Path tempDir;
        try {
            tempDir = getTempDir();
            // Files.createTempDirectory gives each load its own uniquely named subdirectory.
            tempDir = Files.createTempDirectory(tempDir, "");
        } catch (Exception e) {
            throw new WCSPException("Get WCSP runtime temporary directory failed", e);
        }

        try {
            // WCSPApi and jnidispatch are required. With present false, every library in the
            // combined third list is optional.
            copyLibraries(wcspLibraries, null, tempDir, true);
            copyLibraries(jnaLibraries, null, tempDir, true);
            copyLibraries(Utils.arrayConcatenate(skfLibraries, scmLibraries, hsmLibraries), null, tempDir,
                    false);

            loadLibrariesFromPath(tempDir);
        }
        finally {
            try {
                delete(tempDir);
            } catch (Exception e) {
                try { markDeleted(tempDir); }
                catch (Exception e2) {
                    throw new WCSPException("Mark WCSP runtime temporary directory deleted failed", e2);
                }
            }
        }
    }

    /**
     * 加载库
     *
     * @exception WCSPException 加载失败
     */
    private static void loadLibraries() throws WCSPException {
        // Checked again under the monitor. The source is the system path when nosys is false, else
        // libraryPath, else the classpath. If loading throws, libraryLoaded stays false and a
        // later init retries, with already loaded libraries still recorded in libraryStateMap.
        synchronized (libraryStateMap) {
            if (libraryLoaded)
                return;

            if (!nounpack)
                clearDeletedDir();

            if (!nosys)
                loadLibrariesFromSyspath();
            else if (null != libraryPath)
                loadLibrariesFromPath(libraryPath);
            else
                loadLibrariesFromClasspath();

            libraryLoaded = true;
        }
    }


    /**
     * 根据配置文件内容提取配置参数
     *
     * @param config 配置文件名
     * @return 配置参数Map
     * @exception InvalidParameterException 非法的配置文件
     */
    private static Map<String, String> readConfig(String config)
            throws InvalidParameterException {
        // Parses an INI-style file and keeps only keys from sections named WCSP, compared
        // case-insensitively after trimming.
        Map<String, String> configMap = new HashMap<String, String>();

        try (BufferedReader configReader = new BufferedReader(new FileReader(config))) {
            boolean inSection = false;

            int lineNo = 1;
            // lineNo counts every physical line, including skipped ones, so error messages match
            // the file.
            for (String line; null != (line = configReader.readLine()); ++lineNo) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;

                // Each section header switches matching on or off; lines before any header, or in
                // other sections, are ignored.
                if (line.startsWith("[") && line.endsWith("]")) {
                    if (line.substring(1, line.length() - 1).trim().equalsIgnoreCase("WCSP"))
                        inSection = true;
                    else
                        inSection = false;
                    continue;
                }

                if (!inSection)
                    continue;

                // Splits at the first '='. An unquoted line "a = b = c" has value "b = c", which
                // is rejected because it contains '=' and spaces.
                int index = line.indexOf("=");
                if (index < 0)
                    throw new InvalidParameterException("Config file format error in line " + lineNo);

                String key = line.substring(0, index).trim();
                if (key.isEmpty() || key.matches(".*[=#\"\\[\\] ].*"))
                    throw new InvalidParameterException("Config file format error in line " + lineNo);

                String value = line.substring(index + 1).trim();
                // Double quotes allow otherwise forbidden characters: name = "a b" yields a b.
                // This applies only when the value both starts and ends with a quote.
                if (value.startsWith("\"") && value.endsWith("\""))
                    value = value.substring(1, value.length() - 1);
                else if (value.matches(".*[=#\"\\[\\] ].*"))
                    throw new InvalidParameterException("Config file format error in line " + lineNo);

                // The first occurrence of a key wins.
                configMap.putIfAbsent(key, value);
            }

            return configMap;
        } catch (InvalidParameterException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidParameterException("Read config file failed", e);
        }
    }

    private PlatformImpl() {
        // The instance stays unusable until init succeeds.
        initParams();
    }

    private void initParams() {
        // Defaults, restored by the constructor and by finalize. The empty workdir Path later
        // resolves to the JVM's current directory.
        url = null;
        httpProtocol = WCSP.WCSP_HTTP_PROTOCOL_2_0;
        workdir = OSType.ANDROID != osType ? Paths.get("") : null;
        workdirString = OSType.ANDROID != osType ? "" : ANDROID_WORKDIR_STRING;
        // Built-in default CA data, used unless caCertData or caCertFile is given.
        caCertData = ConversionUtils.Data.fromBase64String(
                "MIICBDCCAaqgAwIBAgIJAPuNNgWsUsI9MAoGCCqBHM9VAYN1MHgxDjAMBgNVBAMMBWVjY2NhMQswCQYDVQQGEwJDTjELMAkG"
                + "A1UECAwCU0gxCzAJBgNVBAcMAlNIMRIwEAYDVQQKDAlLb2FsIFNvZnQxDDAKBgNVBAsMA1NTTDEdMBsGCSqGSIb3DQEJARYOZWNjY"
                + "2FAa29hbC5jb20wHhcNMTcwMTA4MjIyMDE1WhcNMjcwMTA2MjIyMDE1WjB4MQ4wDAYDVQQDDAVlY2NjYTELMAkGA1UEBhMCQ04xCz"
                + "AJBgNVBAgMAlNIMQswCQYDVQQHDAJTSDESMBAGA1UECgwJS29hbCBTb2Z0MQwwCgYDVQQLDANTU0wxHTAbBgkqhkiG9w0BCQEWDmVjY"
                + "2NhQGtvYWwuY29tMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAE7Xayxv9pyv/AeUiSvVC6odH0rupRbSGdygq7yJrgoNrVi2GJfBQS"
                + "WVrp+sjJh0odn84e//BxRvZcWCMxqEZE0qMdMBswDAYDVR0TBAUwAwEB/zALBgNVHQ8EBAMCAuQwCgYIKoEcz1UBg3UDSAAwRQIgAV"
                + "In9NfHzfdq/oLvSaZZYIX+/Rv0ePD8S2zhlnDxFkoCIQDZ9GBYpPH1GJYdSrLdCgZc88IuCg+XaNIW30QwSdwwxg==");
        cosvcLocalType = "";
        cosvcLocalPIN = null;
        // An empty hsmIP and port 0 keep useHSM false.
        hsmIP = "";
        hsmPort = 0;
        transLogOn = true;
        androidPackage = "";
    }

    private void initParams(Map<String, Object> params) throws InvalidParameterException {
        // Copying lets config values be merged with putIfAbsent without touching the caller's map,
        // so entries passed in directly take precedence over the config file.
        params = new HashMap<String, Object>(params);

        Object paramValue = null;

        if (OSType.ANDROID != osType) {
            // cfgFile is only honoured off Android.
            if (null != (paramValue = params.get("cfgFile"))) {
                if (!(paramValue instanceof String) || ((String)paramValue).isEmpty())
                    throw new InvalidParameterException("Invalid parameter INIT_PARAM_CFGFILE");

                Map<String, String> config = readConfig((String)paramValue);

                String value = config.get("url");
                if (null != value && !value.isEmpty())
                    params.putIfAbsent("url", value);

                value = config.get("workdir");
                if (null != value && !value.isEmpty())
                    params.putIfAbsent("workdir", value);

                value = config.get("ca");
                if (null != value && !value.isEmpty()) {
                    // ca is used as given when it names a readable regular file or the config has
                    // no workdir. Otherwise it is resolved against the config's workdir, so
                    // workdir = data with ca = ca.pem gives data/ca.pem.
                    if (Files.isRegularFile(Paths.get(value)) && Files.isReadable(Paths.get(value)) || null == config.get("workdir"))
                        params.putIfAbsent("caCertFile", value);
                    else
                        params.putIfAbsent("caCertFile", Paths.get(config.get("workdir"), value).toString());

                }

                value = config.get("hsmIP");
                if (null != value && !value.isEmpty())
                    params.putIfAbsent("hsmIP", value);

                value = config.get("hsmPort");
                if (null != value && !value.isEmpty())
                    params.putIfAbsent("hsmPort", Integer.valueOf(value));
            }

            // A workdir parameter must be a String. A config workdir is only used when params did
            // not already contain one.
            if (null != (paramValue = params.get("workdir"))) {
                if (!(paramValue instanceof String))
                    throw new InvalidParameterException("Invalid parameter INIT_PARAM_WORKDIR");

                workdir = Paths.get((String)paramValue);
            }

            // A relative path is resolved against the current directory, and the directory must
            // exist and be readable and writable.
            workdir = workdir.toAbsolutePath();
            if (!Files.isDirectory(workdir) || !Files.isReadable(workdir) || !Files.isWritable(workdir))
                throw new InvalidParameterException("Parameter INIT_PARAM_WORKDIR is a invalid directory");

            // The absolute string becomes the workdirContextMap key, so different relative
            // spellings of one directory share a context.
            workdirString = workdir.toString();
        }
        else {
            if (null == (paramValue = params.get("androidPackage")))
                throw new InvalidParameterException("Missing parameter INIT_PARAM_ANDROID_PACKAGE");

            if (!(paramValue instanceof String) || ((String)paramValue).isEmpty())
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_ANDROID_PACKAGE");

            androidPackage = (String)paramValue;
        }

        if (null != (paramValue = params.get("url"))) {
            if (!(paramValue instanceof String) || ((String)paramValue).isEmpty())
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_URL");

            url = (String)paramValue;
        }
        else {
            throw new InvalidParameterException("Missing parameter INIT_PARAM_URL");
        }

        if (null != (paramValue = params.get("httpProtocol"))) {
            if (!(paramValue instanceof Integer) || (Integer)paramValue <= 0)
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_HTTP_PROTOCOL");

            httpProtocol = ((Integer)paramValue).intValue();
        }

        // caCertData wins over caCertFile and may be a byte array or a Base64 string. caCertFile
        // is read as PEM.
        if (null != (paramValue = params.get("caCertData"))) {
            if (paramValue instanceof byte[] && ((byte[])paramValue).length > 0)
                caCertData = (byte[])paramValue;
            else if (paramValue instanceof String && !((String)paramValue).isEmpty())
                caCertData = ConversionUtils.Data.fromBase64String((String)paramValue);
            else
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_CACERTDATA");
        }
        else if (null != (paramValue = params.get("caCertFile"))) {
            if (!(paramValue instanceof String) || ((String)paramValue).isEmpty())
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_CACERTFILE");

            try (FileReader reader = new FileReader((String)paramValue)) {
                caCertData = ConversionUtils.CertData.fromPEM(reader);
            } catch (Exception e) {
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_CACERTFILE", e);
            }
        }

        if (null != (paramValue = params.get("cosvcLocalType"))) {
            if (!(paramValue instanceof String) || ((String)paramValue).isEmpty())
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_COSVC_LOCAL_TYPE");

            cosvcLocalType = (String)paramValue;
        }

        if (null != (paramValue = params.get("cosvcLocalPIN"))) {
            if (!(paramValue instanceof String) || ((String)paramValue).isEmpty())
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_COSVC_LOCAL_PIN");

            cosvcLocalPIN = (String)paramValue;
        }

        // HSM settings are read and required only for SDF; otherwise an hsmIP or hsmPort from
        // params or config is ignored.
        if (cosvcLocalType.equals("SDF")) {
            if (null == (paramValue = params.get("hsmIP")))
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_HSM_IP");

            if (!(paramValue instanceof String) || ((String)paramValue).isEmpty())
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_HSM_IP");

            hsmIP = (String)paramValue;

            if (null == (paramValue = params.get("hsmPort")))
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_HSM_PORT");

            if (!(paramValue instanceof Integer) || (Integer)paramValue <= 0)
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_HSM_PORT");

            hsmPort = (Integer)paramValue;
        }

        if (null != (paramValue = params.get("transLogOn"))) {
            if (!(paramValue instanceof Boolean))
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_TRANS_LOG_ON");

            transLogOn = (Boolean)paramValue;
        }
    }

    private byte[] getWordirFingerprint() {
        // SM3 digest of the fields joined without separators. Example: url "u", type "SDF", hsmIP
        // "h", port 9, transLogOn true and an empty package hash "uSDFh9true". CA data and
        // httpProtocol are not included.
        return DigestUtils.sm3(ConversionUtils.Data.fromUTF8String(url + cosvcLocalType
                    + hsmIP + hsmPort + transLogOn + androidPackage));
    }

    private String[] getSKFDeviceLibraries() {
        // Same test as useHSM, but without taking the lock; callers run under init's write lock.
        return null != hsmIP && !hsmIP.isEmpty() && hsmPort > 0 ? hsmLibraries : scmLibraries;
    }

    private void initWordir(WorkdirContext context) throws WCSPException {
        // Runs only for the first instance in this JVM to claim the workdir. On Android only the
        // fingerprint is set.
        try {
            context.fingerprint = getWordirFingerprint();

            if (OSType.ANDROID == osType)
                return;

            context.stateFile = FileChannel.open(workdir.resolve(STATEFILE_NAME),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock asks for an exclusive lock on the whole file. It returns null when another
            // process holds a lock on it, and then this process skips writing and only verifies.
            if (null != context.stateFile.tryLock()) {
                context.stateFile.truncate(0);
                context.stateFile.write(ByteBuffer.wrap(context.fingerprint));

                // With nosys set, any scm and hsm copies in the workdir are replaced by the set
                // this configuration needs. They are copied from libraryPath, or from the
                // classpath when that is null, and the first of the set is required.
                if (nosys) {
                    String[] removingLibraries = Utils.arrayConcatenate(scmLibraries, hsmLibraries);
                    for (String libraryName : removingLibraries) {
                        try { delete(workdir.resolve(System.mapLibraryName(libraryName))); }
                        catch (Exception ignored) { }
                    }

                    copyLibraries(getSKFDeviceLibraries(), libraryPath, workdir, true);
                }
            }
            // Closing the channel releases the exclusive lock before the shared lock is requested.
            context.stateFile.close();
            context.stateFile = null;

            context.stateFile = FileChannel.open(workdir.resolve(STATEFILE_NAME));
            // The shared lock waits while another process holds the exclusive lock and is writing.
            // The channel stays open until finalize or a failed prepareWordir closes it.
            context.stateFile.lock(0, Long.MAX_VALUE, true);

            byte[] buf = new byte[context.fingerprint.length];
            // The file must hold exactly this configuration's fingerprint; otherwise another
            // process set up the workdir differently.
            if (context.stateFile.size() != context.fingerprint.length
                    || context.stateFile.read(ByteBuffer.wrap(buf)) != context.fingerprint.length
                    || !Utils.arrayEquals(buf, context.fingerprint))
                throw new WCSPException("Workdir is being used by different process");

            // Checks the workdir's device libraries byte-for-byte against the source they would be
            // copied from.
            if (nosys)
                compareLibraries(getSKFDeviceLibraries(), libraryPath, workdir);
        } catch (UnsupportedOperationException | WCSPException e) {
            throw e;
        } catch (Exception e) {
            throw new WCSPException("Initialize workdir failed", e);
        }
    }

    private void prepareWordir() throws WCSPException {
        // Claims the shared WorkdirContext for workdirString. It either creates and initializes
        // one, or joins an existing one whose fingerprint matches this configuration.
        if (workdirPrepared)
            return;

        WorkdirContext initContext = new WorkdirContext(), context;

        while (true) {
            // Only the instance whose putIfAbsent inserts the fresh context initializes it.
            context = workdirContextMap.putIfAbsent(workdirString, initContext);
            if (null == context) {
                try {
                    initWordir(initContext);
                    // The count goes from 0 to 1 only after initWordir has finished, so instances
                    // waiting on a count of 0 never use a half-initialized context.
                    if (!initContext.referenceCount.compareAndSet(0, 1))
                        throw new RuntimeException("Unexpected failure");
                } catch (Exception e) {
                    // On failure the state file is closed to drop its file lock, and the entry is
                    // removed so a later attempt starts over.
                    if (null != initContext.stateFile) {
                        try { initContext.stateFile.close(); } catch (Exception ignored) { }
                    }
                    workdirContextMap.remove(workdirString, initContext);

                    throw e;
                }

                break;
            }

            int refcount = context.referenceCount.get();
            // A count of 0 or less means the context is still being initialized or is being
            // released, so the loop spins and retries putIfAbsent. A failed compare-and-set means
            // a concurrent change, so it retries too.
            if (refcount <= 0
                    || !context.referenceCount.compareAndSet(refcount, refcount + 1))
                continue;

            try {
                if (!Utils.arrayEquals(getWordirFingerprint(), context.fingerprint))
                    throw new WCSPException("Workdir is being used by different instances");
            } catch (Exception e) {
                // A fingerprint mismatch undoes the increment before rethrowing.
                context.referenceCount.decrementAndGet();
                throw e;
            }

            break;
        }

        workdirPrepared = true;
    }


    /**
     * Per-instance lock guarding the fields below; init and finalize take its write lock.
     */
    private ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();

    private String url;
    private int httpProtocol;
    private Path workdir;
    private String workdirString;
    private byte[] caCertData;
    private String cosvcLocalType;
    private String cosvcLocalPIN;
    private String hsmIP;
    private int hsmPort;
    private boolean transLogOn;
    private String androidPackage;

    /**
     * True while this instance holds a reference on its workdir context; finalize clears it after
     * dropping that reference.
     */
    private boolean workdirPrepared = false;

    /**
     * Native platform handle from WCSP_Init, or 0 when there is none.
     */
    private long handle = 0;

    /**
     * Volatile so tenantId() and appId() see the values set by init or cleared by finalize.
     */
    private volatile String tenantId = null;
    private volatile String appId = null;
}
