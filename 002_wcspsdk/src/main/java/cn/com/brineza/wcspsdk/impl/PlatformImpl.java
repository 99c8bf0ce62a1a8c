/*
 * Loads the native libraries once per JVM and manages each platform instance's lifecycle around a
 * native handle. init validates its arguments and loads the libraries from the system path, from a
 * configured directory, or by unpacking classpath resources into a temporary directory. It then
 * merges config-file values with the parameter map and reserves a work directory. Finally it
 * creates the native handle and passes it the URL, HTTP version, CA data and optional HSM
 * endpoint. Within the JVM, instances share a work directory through a reference-counted context
 * map; across processes, a lock on a state file holding a settings fingerprint does the same.
 * finalize undoes this, and both calls serialise on the class monitor and the instance write lock.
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

/**
 * Instances come from getInstance; library load state and the work-directory registry are static
 * and shared by every instance in the JVM.
 */
public class PlatformImpl implements CryptoServicePlatform {

    /**
     * Detected once in the static initializer; UNSPECIFIED makes getInstance throw and forces
     * nosys and nounpack to true.
     */
    private enum OSType {
        WINDOWS,
        LINUX,
        MAC,
        ANDROID,
        UNSPECIFIED
    }

    /**
     * Per-work-directory record shared by all instances in this JVM that use the same directory
     * key; it holds the settings fingerprint and keeps the state file open so its shared lock
     * lasts until the last user releases it.
     */
    private static class WorkdirContext {
        /**
         * Stays 0 while the creating thread is still initialising the context and drops back to 0
         * on the last release; prepareWordir and finalize change it only when it is above 0, so
         * other threads spin until the creator publishes it as 1.
         */
        private AtomicInteger referenceCount = new AtomicInteger(0);
        private volatile byte[] fingerprint = null;
        private volatile FileChannel stateFile = null;
    }

    /**
     * Returns a new instance on every call rather than a singleton; the check rejects operating
     * systems the static initializer could not classify.
     */
    public static PlatformImpl getInstance() {
        if (OSType.UNSPECIFIED == osType) {
            throw new UnsupportedOperationException("Unsupport Operating System");
        }
        return new PlatformImpl();
    }

    @Override
    public void init(String tenantId, String appId, Map<String, Object> params)
            throws InvalidParameterException, WCSPException {
        // Null or empty IDs and a null or empty map raise IllegalArgumentException, not
        // InvalidParameterException, before any library or state is touched.
        if ((null == tenantId || tenantId.isEmpty())
                || (null == appId || appId.isEmpty())
                || (null == params || params.size() < 1)) {
            throw new IllegalArgumentException("Argument \"tenantId\" or \"appId\" or \"params\" is null");
        }

        // Load the libraries
        if (!libraryLoaded) {
            // An unsynchronised fast path; loadLibraries repeats the check under its own monitor,
            // so concurrent first calls load the libraries only once.
            loadLibraries();
        }

        // Initialize the instance
        synchronized (PlatformImpl.class) {
            // The class monitor serialises init and finalize across all instances because both
            // change the shared work-directory map; the write lock also keeps readers such as
            // useHSM out of half-updated fields.
            stateLock.writeLock().lock();
            try {
                // An instance that is already initialised returns without applying the new
                // arguments; finalize must run first to reinitialise it with other settings.
                if (null != this.tenantId && null != this.appId) {
                    return;
                }

                // Make sure the instance is finalized
                finalize();

                // Apply the parameter values
                initParams(params);

                // Initialize the workdir
                prepareWordir();

                // Initialize the native handle
                long[] phPlatform = new long[]{0};
                // Android passes the package name where other systems pass the absolute
                // work-directory path; phPlatform is a one-element out-parameter through which the
                // native call returns the handle.
                if (OSType.ANDROID != osType) {
                    WCSP.WCSP_Init(tenantId, appId, workdirString, phPlatform);
                } else {
                    WCSP.WCSP_Init(tenantId, appId, androidPackage, phPlatform);
                }
                // The handle is stored before tenantId and appId are set, so if a later setup call
                // throws, the instance still counts as uninitialised and the finalize at the start
                // of the next init releases this handle and the work-directory reference.
                handle = phPlatform[0];

                // Setup parameters
                {
                    // Setup url
                    WCSP.WCSP_SetUrl(handle, url);

                    // Setup HTTP protocol version
                    WCSP.WCSP_SetHttpVersion(handle, httpProtocol);

                    // Setup certification data
                    WCSP.WCSP_SetHttpsCert(handle, caCertData);

                    // Setup HSM parameters
                    if (useHSM()) {
                        // useHSM takes the read lock while this thread holds the write lock;
                        // ReentrantReadWriteLock allows the write-lock holder to acquire the read
                        // lock, so this does not deadlock.
                        WCSP.WCSP_SetHsmInfo(handle, hsmIP, hsmPort);
                    }
                }

                // Update the state of this instance
                this.tenantId = tenantId;
                // These two fields are set last and act as the initialised marker checked at the
                // top of init and returned by the accessors.
                this.appId = appId;
            } finally {
                stateLock.writeLock().unlock();
            }
        }
    }

    /**
     * Overrides Object.finalize but is also called directly, including from init on a fresh
     * instance; each step checks its own state, so it can run on an instance that was never or
     * only partly initialised.
     */
    @Override
    public void finalize() {
        synchronized (PlatformImpl.class) {
            stateLock.writeLock().lock();
            try {
                tenantId = null;
                appId = null;

                // Finalize native API handle
                if (0L != handle) {
                    // Errors from the native release are ignored so the work-directory reference
                    // and parameters are still released and reset.
                    try {
                        WCSP.WCSP_Finalize(handle);
                    } catch (Exception e) {
                    }
                    handle = 0L;
                }

                // Finalize the current workdir
                if (workdirPrepared) {
                    // Drops this instance's reference with a compare-and-set that only succeeds
                    // while the count is above 0; a count of 0 means another thread is creating
                    // the context, so the loop spins, and a missing context ends it.
                    WorkdirContext context;
                    int count = 0;
                    while (true) {
                        context = workdirContextMap.get(workdirString);
                        if (null != context) {
                            count = context.referenceCount.get();
                            if (count > 0 && context.referenceCount.compareAndSet(count, count - 1)) break;
                            continue;
                        }
                        break;
                    }
                    // count is the value before the decrement, so 1 means this was the last user:
                    // for example, two instances on one directory take the count from 2 to 1 and
                    // then from 1 to 0, and only the second closes the state file, releasing its
                    // shared lock, and drops the entry.
                    if (null != context && 1 == count) {
                        if (null != context.stateFile) {
                            try {
                                context.stateFile.close();
                            } catch (Exception e) {
                            }
                        }
                        // The two-argument remove deletes the entry only if it still maps to this
                        // context, so a newer context registered by another thread is kept.
                        workdirContextMap.remove(workdirString, context);
                    }
                    workdirPrepared = false;
                }

                // Reset the parameter values
                initParams();
            } finally {
                stateLock.writeLock().unlock();
            }
        }
    }

    /**
     * Dispatches on the spec's runtime type: a null or empty secret or authCode raises
     * IllegalArgumentException, userId is checked only for null, and any other spec subtype raises
     * InvalidParameterException; the native call receives the handle as it stands.
     */
    @Override
    public void authorize(AuthParameterSpec authParameterSpec)
            throws InvalidParameterException, WCSPException {
        if (null == authParameterSpec) {
            throw new IllegalArgumentException("Argument \"authParameterSpec\" is null");
        }
        if (authParameterSpec instanceof AuthSecretParameterSpec) {
            AuthSecretParameterSpec authSecretParameterSpec = (AuthSecretParameterSpec) authParameterSpec;
            if (null == authSecretParameterSpec.secret()
                    || authSecretParameterSpec.secret().isEmpty()) {
                throw new IllegalArgumentException("Argument \"secret\" is null");
            }
            WCSP.WCSP_AuthSecret(handle, authSecretParameterSpec.secret());
        } else if (authParameterSpec instanceof AuthAppUserParameterSpec) {
            AuthAppUserParameterSpec authAppUserParameterSpec = (AuthAppUserParameterSpec) authParameterSpec;
            if (null == authAppUserParameterSpec.userId()
                    || null == authAppUserParameterSpec.authCode()
                    || authAppUserParameterSpec.authCode().isEmpty()) {
                throw new IllegalArgumentException("Argument \"userId\" or \"authCode\" is null");
            }
            WCSP.WCSP_AuthAppUser(handle, authAppUserParameterSpec.userId(), authAppUserParameterSpec.authCode());
        } else {
            throw new InvalidParameterException("Unknown authParameterSpec object");
        }
    }

    /**
     * Null before init completes and again after finalize.
     */
    @Override
    public String tenantId() {
        return tenantId;
    }

    @Override
    public String appId() {
        return appId;
    }

    /**
     * Throws until loadLibraries has succeeded; on desktop systems it reports true whenever
     * libraryStateMap has any entry for the first HSM library name, including a false entry
     * recorded when the file was found in a scanned directory but not loaded.
     */
    public boolean isServerSDK() {
        if (!libraryLoaded) {
            throw new IllegalStateException("SDK has not been loaded");
        }
        switch (osType) {
            case WINDOWS:
            case LINUX:
            case MAC:
                return (null != libraryStateMap.get(hsmLibraries[0]));
            default:
                return false;
        }
    }

    /**
     * Returns the configured value, or the fixed fallback when the cosvcLocalPIN parameter was not
     * supplied.
     */
    public String cosvcLocalPIN() {
        return null != cosvcLocalPIN ? cosvcLocalPIN : "123456";
    }

    /**
     * The read lock keeps hsmIP and hsmPort consistent with each other while init or finalize may
     * be rewriting them; both a non-empty address and a positive port are required.
     */
    public boolean useHSM() {
        stateLock.readLock().lock();
        try {
            return ((null != hsmIP && !hsmIP.isEmpty()) && (hsmPort > 0));
        } finally {
            stateLock.readLock().unlock();
        }
    }

    /**
     * Exposes the instance lock to package code; init and finalize change the handle only while
     * holding its write lock.
     */
    ReentrantReadWriteLock stateLock() {
        return stateLock;
    }

    long handle() {
        return handle;
    }

    // OS type
    private static OSType osType;

    // OS prefix
    private static String osPrefix;

    // Do not load libraries from the system library path
    private static boolean nosys;

    // Library directory path
    private static final Path libraryPath;

    // Do not unpack library
    private static boolean nounpack;

    // The workdir key used on Android system
    private static final String ANDROID_WORKDIR_STRING = "AndroidApplication";

    // The name of state file in workdir
    private static final String STATEFILE_NAME = "state";

    // WCSP libraries
    private static final String[] wcspLibraries;

    // JNA libraries
    private static final String[] jnaLibraries;

    // SKF libraries
    private static final String[] skfLibraries;

    // SCM libraries
    private static final String[] scmLibraries;

    // HSM libraries
    private static final String[] hsmLibraries;

    // All libraries
    private static final String[] allLibraries;

    // All libraries has been loaded into current java virtual machine
    private static volatile boolean libraryLoaded;

    // Suffix of the marker file of a directory pending deletion
    private static final String DELETED_MARKER = ".xxx";

    // Load state of each known library
    private static HashMap<String, Boolean> libraryStateMap;

    // The context of registered temporary WCSP runtime directories
    private static ConcurrentHashMap<String, WorkdirContext> workdirContextMap;

    static {
        // The os.name prefix selects the type, and a Linux host running the Dalvik VM counts as
        // Android; osPrefix names the resource subdirectory used by getLibraryStream, such as
        // linux-amd64 for Linux on amd64, while macOS uses darwin with no architecture.
        String osName = System.getProperty("os.name");
        // Initialize OS type and prefix
        if (osName.startsWith("Windows")) {
            osType = OSType.WINDOWS;
            osPrefix = new StringBuilder()
                    .append("win32-").append(System.getProperty("os.arch")).toString();
        } else if (osName.startsWith("Linux")) {
            if ("dalvik".equals(System.getProperty("java.vm.name").toLowerCase())) {
                osType = OSType.ANDROID;
                osPrefix = new StringBuilder()
                        .append("android-").append(System.getProperty("os.arch")).toString();
            } else {
                osType = OSType.LINUX;
                osPrefix = new StringBuilder()
                        .append("linux-").append(System.getProperty("os.arch")).toString();
            }
        } else if (osName.startsWith("Mac") || osName.startsWith("Darwin")) {
            osType = OSType.MAC;
            osPrefix = "darwin";
        } else {
            osType = OSType.UNSPECIFIED;
            osPrefix = null;
        }

        // Initialize libraryPath
        {
            // A blank or whitespace-only property yields null, which with nosys makes
            // loadLibraries unpack from the classpath instead.
            String value = System.getProperty("wcsp.library.path", "").trim();
            libraryPath = (!value.isEmpty()) ? Paths.get(value) : null;
        }

        // Initialize nosys and nounpack
        switch (osType) {
            case WINDOWS:
            case LINUX:
            case MAC:
                // On desktop systems nosys defaults to true, so the system library path is used
                // only when the property is explicitly false; an unset nounpack parses as false.
                // Android uses the system path and never unpacks.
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

        // Initialize library names
        {
            // Index 0 of each group is its required library: copyLibraries with present set and
            // compareLibraries fail when that entry is missing but skip missing later entries.
            wcspLibraries = new String[]{"WCSPApi"};

            jnaLibraries = new String[]{"jnidispatch"};

            skfLibraries = new String[]{"SKFApi", "wvcmUtil"};

            scmLibraries = new String[]{"scmsdk"};

            hsmLibraries = new String[]{"hsmapi", "syslog"};

            // The order here decides parseLibraryName's prefix match: the first listed name that
            // prefixes a captured file name wins.
            allLibraries = Utils.arrayConcatenate(
                    wcspLibraries, jnaLibraries, skfLibraries, scmLibraries, hsmLibraries);

            libraryLoaded = false;
        }

        // A plain HashMap whose monitor guards library loading in loadLibraries; it records true
        // for loaded libraries and false for ones only found on disk.
        libraryStateMap = new HashMap<String, Boolean>();

        workdirContextMap = new ConcurrentHashMap<String, WorkdirContext>();
    }

    /**
     * Non-directories are deleted directly, and a missing path is accepted. Directories are walked
     * depth-first, and failures on files and subdirectories are ignored. Only a failure to list a
     * directory or to delete the root itself is rethrown, so the caller knows the root still
     * exists.
     */
    private static void delete(final Path path) throws IOException {
        if (!Files.isDirectory(path)) {
            Files.deleteIfExists(path);
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                try {
                    Files.deleteIfExists(file);
                } catch (Exception e) {
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException ioe) throws IOException {
                if (null != ioe) {
                    throw ioe;
                }
                try {
                    Files.deleteIfExists(dir);
                } catch (Exception e) {
                    if (path.equals(dir)) {
                        throw e;
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Creates an empty sibling file named after the path plus the marker suffix; an existing
     * marker is accepted, and clearDeletedDir later removes both the marked path and the marker.
     */
    private static void markDeleted(final Path path) throws IOException {
        try {
            Path markFile = Paths.get(new StringBuilder().append(path.toString()).append(DELETED_MARKER).toString());
            Files.createFile(markFile);
        } catch (FileAlreadyExistsException e) {
        }
    }

    /**
     * Resolution order is the wcsp.tmpdir property; otherwise XDG_CACHE_HOME/WCSP/temp or
     * ~/.cache/WCSP/temp on Linux, or ~/Library/Caches/WCSP/temp on macOS. If that creation fails,
     * or on other systems, it is java.io.tmpdir/wcsp; only the final createDirectories may throw.
     */
    private static Path getTempDir() throws IOException {
        Path tempDir = null;

        String dir = System.getProperty("wcsp.tmpdir");
        if (null != dir && !dir.trim().isEmpty()) {
            tempDir = Paths.get(dir.trim());
        } else {
            switch (osType) {
                case LINUX:
                    dir = System.getenv("XDG_CACHE_HOME");
                    if (null != dir && !dir.trim().isEmpty()) {
                        tempDir = Paths.get(dir.trim(), "WCSP/temp");
                    } else {
                        tempDir = Paths.get(System.getProperty("user.home").trim(), new StringBuilder(".cache").append("/WCSP/temp").toString());
                    }
                    try {
                        Files.createDirectories(tempDir);
                    } catch (Exception e) {
                        tempDir = null;
                    }
                    break;
                case MAC:
                    tempDir = Paths.get(System.getProperty("user.home").trim(), "Library/Caches/WCSP/temp");
                    try {
                        Files.createDirectories(tempDir);
                    } catch (Exception e) {
                        tempDir = null;
                    }
                    break;
            }
            if (null == tempDir) {
                tempDir = Paths.get(System.getProperty("java.io.tmpdir").trim(), "wcsp");
            }
        }

        Files.createDirectories(tempDir);
        return tempDir;
    }

    /**
     * Searches to unlimited depth; the try-with-resources closes the Files.find stream, releasing
     * its open directory handles before returning the array.
     */
    private static Path[] findFiles(Path start, BiPredicate<Path, BasicFileAttributes> matcher)
            throws IOException {
        try (Stream<Path> stream = Files.find(start, Integer.MAX_VALUE, matcher)) {
            return stream.toArray(Path[]::new);
        }
    }

    /**
     * Same search with a visit option; the callers pass FOLLOW_LINKS so symbolic links to library
     * files or directories are traversed.
     */
    private static Path[] findFiles(
            Path start, BiPredicate<Path, BasicFileAttributes> matcher, FileVisitOption option)
            throws IOException {
        try (Stream<Path> stream = Files.find(start, Integer.MAX_VALUE, matcher, option)) {
            return stream.toArray(Path[]::new);
        }
    }

    /**
     * For every marker file at any depth under the temp directory, strips the suffix to get the
     * marked sibling, for example abc.xxx marks abc, then deletes the sibling and the marker.
     * Per-entry failures are ignored, leaving the marker for a later run; only failures to locate
     * or scan the temp directory are reported.
     */
    private static void clearDeletedDir() throws WCSPException {
        try {
            Path tempDir = getTempDir();
            Path[] markFiles = findFiles(
                    tempDir,
                    (p, a) -> a.isRegularFile() && p.getFileName().toString().endsWith(DELETED_MARKER));
            for (Path markFile : markFiles) {
                try {
                    String markFileName = markFile.getFileName().toString();
                    String deletedName = markFileName.substring(0, markFileName.length() - DELETED_MARKER.length());
                    delete(markFile.resolveSibling(deletedName));
                    delete(markFile);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            throw new WCSPException("Clear deleted directory failed", e);
        }
    }

    /**
     * Builds the platform's library-file pattern from mapLibraryName with a capturing group as the
     * name, so on Linux the regex is lib(.*)\.so.* and libscmsdk.so.1 captures scmsdk. A captured
     * name starting with a known library name maps to that name, so hsmapi64 becomes hsmapi;
     * unknown names are returned as captured, and non-matching files give an empty string.
     */
    private static String parseLibraryName(Path file) {
        Matcher matcher = Pattern
                .compile(new StringBuilder().append(System.mapLibraryName("(.*)\\")).append(".*").toString()).matcher(file.getFileName().toString());
        if (!matcher.matches()) {
            return "";
        }
        String matchedName = matcher.group(1);
        for (String libraryName : allLibraries) {
            if (matchedName.startsWith(libraryName)) {
                return libraryName;
            }
        }
        return matchedName;
    }

    /**
     * With no path, the library is read from the jniLibs resource directory for osPrefix. A
     * missing directory, or nounpack with a non-file URL such as a jar entry, raises
     * UnsupportedOperationException, and a missing library file returns null. With a path, the
     * first file found whose parsed name matches is opened; the caller must close the stream.
     */
    private static InputStream getLibraryStream(String libraryName, Path path) throws IOException {
        if (null == path) {
            URL url = PlatformImpl.class.getResource(
                    new StringBuilder()
                            .append("/cn/com/brineza/wcspsdk/impl/jniLibs/")
                            .append(osPrefix)
                            .append("/")
                            .toString());
            if (null == url) {
                throw new UnsupportedOperationException("OS " + osPrefix + " is not supported");
            }
            if (nounpack && !url.getProtocol().equalsIgnoreCase("file")) {
                throw new UnsupportedOperationException();
            }

            try {
                return new URL(
                        url,
                        System.mapLibraryName(libraryName)).openStream();
            } catch (IOException e) {
            }
            return null;
        }

        Path[] files =
                findFiles(
                        path,
                        (p, a) -> !a.isDirectory() && libraryName.equals(parseLibraryName(p)),
                        FileVisitOption.FOLLOW_LINKS);
        if (files.length < 1) {
            return null;
        }
        return Files.newInputStream(files[0]);
    }

    /**
     * Copies each library into targetDir under its platform file name, replacing existing files; a
     * missing library fails only when present is set and it is the group's first entry, and other
     * missing ones are skipped. Unexpected errors are wrapped with a message that says whether the
     * source was a directory or the classpath.
     */
    private static void copyLibraries(
            String[] libraryNames,
            Path sourcePath,
            Path targetDir,
            boolean present) throws WCSPException {
        for (int i = 0; i < libraryNames.length; ++i) {
            try (InputStream sourceFile =
                         getLibraryStream(libraryNames[i], sourcePath)) {
                if (null == sourceFile) {
                    if (present && 0 == i) {
                        if (null != sourcePath) {
                            throw new WCSPException("Library " + libraryNames[i] + " not found");
                        }
                        throw new WCSPException(
                                "Library " + libraryNames[i] + " not found in classpath");
                    }
                    continue;
                }
                Files.copy(sourceFile, targetDir.resolve(System.mapLibraryName(libraryNames[i])),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (UnsupportedOperationException | WCSPException e) {
                throw e;
            } catch (Exception e) {
                if (null != sourcePath) {
                    throw new WCSPException("Copy library " + libraryNames[i] + " failed", e);
                }
                throw new WCSPException("Extract library " + libraryNames[i] + " from classpath failed", e);
            }
        }
    }

    /**
     * Checks byte for byte that each library in targetDir equals its source. A missing first
     * source entry fails, while other missing sources are skipped. A missing or unreadable target
     * file surfaces as a wrapped compare failure.
     */
    private static void compareLibraries(
            String[] libraryNames,
            Path sourcePath,
            Path targetDir) throws WCSPException {
        for (int i = 0; i < libraryNames.length; ++i) {
            try (InputStream sourceFile =
                         getLibraryStream(libraryNames[i], sourcePath)) {
                if (null == sourceFile) {
                    if (0 == i) {
                        if (null != sourcePath) {
                            throw new WCSPException("Library " + libraryNames[i] + " not found");
                        }
                        throw new WCSPException(
                                "Library " + libraryNames[i] + " not found in classpath");
                    }
                    continue;
                }

                try (InputStream targetFile =
                             Files.newInputStream(targetDir.resolve(System.mapLibraryName(libraryNames[i])))) {
                    byte[] buf1 = new byte[8129];
                    byte[] buf2 = new byte[buf1.length];
                    boolean areEqual = true;
                    // For each chunk read from the source, the target is read into buf2 until it
                    // holds the same count or ends; len2 resets per chunk. For example, 8129
                    // source bytes against target reads of 5000 and 3129 give len2 8129 before the
                    // byte comparison, while an early target end leaves len2 short and marks a
                    // mismatch.
                    for (int len1, len2 = 0, r; (len1 = sourceFile.read(buf1)) > -1; len2 = 0) {
                        // Fill buf2 with as many bytes as were read into buf1
                        for (r = 0; len1 > len2 && (r = targetFile.read(buf2, len2, len1 - len2)) > -1; len2 += r)
                            ;
                        if (len1 != len2 || !Utils.arrayEquals(buf1, 0, buf2, 0, len1)) {
                            areEqual = false;
                            break;
                        }
                    }
                    // Once the source is exhausted, any further target byte means the target file
                    // is longer than the source.
                    if (!areEqual || targetFile.read() > -1) {
                        if (null != sourcePath) {
                            throw new WCSPException("Compare library " + libraryNames[i] + " failed");
                        }
                        throw new WCSPException("Compare library " + libraryNames[i] + " from classpath failed");
                    }
                }
            } catch (UnsupportedOperationException | WCSPException e) {
                throw e;
            } catch (Exception e) {
                if (null != sourcePath) {
                    throw new WCSPException("Compare library " + libraryNames[i] + " failed", e);
                }
                throw new WCSPException("Compare library " + libraryNames[i] + " from classpath failed", e);
            }
        }
    }

    /**
     * Loads by name from the system library path: the JNA library goes through WCSP.loadJNA, and
     * the main library is also registered with WCSP.loadWCSP when JNA loaded earlier, before
     * System.loadLibrary. Only success records true, and UnsatisfiedLinkError, being an Error,
     * gets its own catch.
     */
    private static void loadLibrary(String libraryName) throws WCSPException {
        try {
            if (libraryName.equals(jnaLibraries[0])) {
                WCSP.loadJNA();
            } else {
                if (libraryName.equals(wcspLibraries[0])
                        && libraryStateMap.getOrDefault(jnaLibraries[0], false)) {
                    WCSP.loadWCSP(libraryName);
                }
                System.loadLibrary(libraryName);
            }
            libraryStateMap.put(libraryName, true);
        } catch (UnsatisfiedLinkError e) {
            throw new WCSPException("Cannot load library: " + libraryName, e);
        } catch (Exception e) {
            throw new WCSPException("Load library " + libraryName + " from syspath failed", e);
        }
    }

    /**
     * Same as the system-path variant but from a specific file: JNA receives the file's parent
     * directory and the main library its absolute path.
     */
    private static void loadLibrary(String libraryName, Path libraryFile) throws WCSPException {
        try {
            if (libraryName.equals(jnaLibraries[0])) {
                WCSP.loadJNA(libraryFile.getParent().toString());
            } else {
                if (libraryName.equals(wcspLibraries[0])
                        && libraryStateMap.getOrDefault(jnaLibraries[0], false)) {
                    WCSP.loadWCSP(libraryFile.toAbsolutePath().toString());
                }
                System.load(libraryFile.toAbsolutePath().toString());
            }
            libraryStateMap.put(libraryName, true);
        } catch (UnsatisfiedLinkError e) {
            throw new WCSPException("Cannot load library: " + libraryName, e);
        } catch (Exception e) {
            throw new WCSPException("Load library " + libraryName + " failed", e);
        }
    }

    /**
     * The first SKF library, JNA and the first HSM library are optional and their failures
     * ignored, while a failure of the main library propagates; JNA is attempted before the main
     * library because loadLibrary checks its recorded state.
     */
    private static void loadLibrariesFromSyspath() throws WCSPException {
        try {
            loadLibrary(skfLibraries[0]);
        } catch (Exception e) {
        }
        try {
            loadLibrary(jnaLibraries[0]);
        } catch (Exception e) {
        }
        loadLibrary(wcspLibraries[0]);
        try {
            loadLibrary(hsmLibraries[0]);
        } catch (Exception e) {
        }
    }

    /**
     * Scans the directory recursively, recording every recognised library as false; if several
     * files map to one name, the last in walk order is used. Loading runs in a fixed order: second
     * SKF entry, first SKF entry, JNA, then the required main library. SCM and HSM files are only
     * recorded here.
     */
    private static void loadLibrariesFromPath(Path path) throws WCSPException {
        try {
            Path skfLibraryFile = null;
            Path skf1LibraryFile = null;
            Path jnaLibraryFile = null;
            Path wcspLibraryFile = null;

            Path[] files =
                    findFiles(
                            path,
                            (p, a) -> !a.isDirectory(),
                            FileVisitOption.FOLLOW_LINKS);
            for (Path file : files) {
                String libraryName = parseLibraryName(file);
                if (!libraryName.isEmpty()) {
                    libraryStateMap.putIfAbsent(libraryName, false);
                    if (libraryName.equals(skfLibraries[1])) {
                        skf1LibraryFile = file;
                    } else if (libraryName.equals(skfLibraries[0])) {
                        skfLibraryFile = file;
                    } else if (libraryName.equals(jnaLibraries[0])) {
                        jnaLibraryFile = file;
                    } else if (libraryName.equals(wcspLibraries[0])) {
                        wcspLibraryFile = file;
                    }
                }
            }
            if (null != skf1LibraryFile) {
                loadLibrary(skfLibraries[1], skf1LibraryFile);
            }
            if (null != skfLibraryFile) {
                loadLibrary(skfLibraries[0], skfLibraryFile);
            }
            if (null != jnaLibraryFile) {
                loadLibrary(jnaLibraries[0], jnaLibraryFile);
            }
            if (null == wcspLibraryFile) {
                throw new WCSPException("Library " + wcspLibraries[0] + " not found");
            }
            loadLibrary(wcspLibraries[0], wcspLibraryFile);
        } catch (UnsupportedOperationException | WCSPException e) {
            throw e;
        } catch (Exception e) {
            throw new WCSPException("Load libraries failed", e);
        }
    }

    /**
     * Unpacks into a fresh, uniquely named subdirectory of the temp directory: the main library is
     * required and the rest optional, and they are loaded from there. The directory is removed in
     * every case; if removal fails, a marker is left for clearDeletedDir. An exception from the
     * marker step replaces any exception from the loading step.
     */
    private static void loadLibrariesFromClasspath() throws WCSPException {
        Path tempDir;
        try {
            tempDir = getTempDir();
            tempDir = Files.createTempDirectory(tempDir, "");
        } catch (Exception e) {
            throw new WCSPException("Get WCSP runtime temporary directory failed", e);
        }
        try {
            copyLibraries(
                    wcspLibraries, null, tempDir, true);
            copyLibraries(
                    Utils.arrayConcatenate(jnaLibraries, skfLibraries, scmLibraries, hsmLibraries),
                    null, tempDir, false);
            loadLibrariesFromPath(tempDir);
        } finally {
            try {
                delete(tempDir);
            } catch (Exception e) {
                try {
                    markDeleted(tempDir);
                } catch (Exception e2) {
                    throw new WCSPException("Mark WCSP runtime temporary directory deleted failed", e2);
                }
            }
        }
    }

    /**
     * Stale unpack directories are cleared only when unpacking is allowed. libraryLoaded is set
     * only after a source loaded without error, so a failed attempt lets a later init retry.
     */
    private static void loadLibraries() throws WCSPException {
        synchronized (libraryStateMap) {
            if (libraryLoaded) {
                return;
            }
            if (!nounpack) {
                clearDeletedDir();
            }
            if (!nosys) {
                loadLibrariesFromSyspath();
            } else {
                if (null != libraryPath) {
                    loadLibrariesFromPath(libraryPath);
                } else {
                    loadLibrariesFromClasspath();
                }
            }
            libraryLoaded = true;
        }
    }

    /**
     * Reads an INI-style file and keeps only keys in the WCSP section, matched case-insensitively;
     * blank and # lines are skipped, and reported line numbers count every physical line. A
     * missing or unreadable file becomes InvalidParameterException, and the first occurrence of a
     * key wins.
     */
    private static Map<String, String> readConfig(String config)
            throws InvalidParameterException {
        Map<String, String> configMap = new HashMap<>();
        try (BufferedReader configReader = new BufferedReader(new FileReader(config))) {
            boolean inSection = false;
            int lineNo = 0;
            for (String line, key, value, sectionName;
                 null != (line = configReader.readLine()); ) {
                lineNo++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    sectionName = line.substring(1, line.length() - 1).trim();
                    if (sectionName.equalsIgnoreCase("WCSP")) {
                        inSection = true;
                    } else {
                        inSection = false;
                    }
                    continue;
                }
                if (inSection) {
                    int index;
                    if ((index = line.indexOf("=")) >= 0) {
                        key = line.substring(0, index).trim();
                        if (key.isEmpty() || key.matches(".*[=#\"\\[\\] ].*")) {
                            throw new InvalidParameterException(
                                    "Config file format error in line " + lineNo);
                        }
                    } else {
                        throw new InvalidParameterException(
                                "Config file format error in line " + lineNo);
                    }
                    value = line.substring(index + 1).trim();
                    // A value wrapped in double quotes is taken verbatim without them, so it may
                    // contain spaces or #; an unquoted value containing =, #, a quote, a bracket
                    // or a space is rejected.
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    } else if (value.matches(".*[=#\"\\[\\] ].*")) {
                        throw new InvalidParameterException(
                                "Config file format error in line " + lineNo);
                    }
                    configMap.putIfAbsent(key, value);
                }
            }
        } catch (InvalidParameterException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidParameterException("Read config file failed", e);
        }
        return configMap;
    }

    /**
     * Sets the defaults so that finalize and a later init start from the same baseline.
     */
    private PlatformImpl() {
        initParams();
    }

    /**
     * Defaults are no URL and HTTP protocol 2, plus the built-in CA certificate decoded from the
     * Base64 constant, with no HSM endpoint and no PIN. Non-Android systems use the empty path,
     * later made absolute as the current directory; Android uses the fixed work-directory key.
     * finalize calls this to reset an instance.
     */
    private void initParams() {
        url = null;
        httpProtocol = 2;
        workdir =
                (OSType.ANDROID != osType) ? Paths.get("") : null;
        workdirString =
                (OSType.ANDROID != osType) ? ""
                        : ANDROID_WORKDIR_STRING;
        caCertData =
                ConversionUtils.Data.fromBase64String(
                        "MIICBDCCAaqgAwIBAgIJAPuNNgWsUsI9MAoGCCqBHM9VAYN1MHgxDjAMBgNVBAMMBWVjY2NhMQswCQYDVQQGEwJDTjELMAkGA1UECAwCU0gxCzAJBgNVBAcMAlNIMRIwEAYDVQQKDAlLb2FsIFNvZnQxDDAKBgNVBAsMA1NTTDEdMBsGCSqGSIb3DQEJARYOZWNjY2FAa29hbC5jb20wHhcNMTcwMTA4MjIyMDE1WhcNMjcwMTA2MjIyMDE1WjB4MQ4wDAYDVQQDDAVlY2NjYTELMAkGA1UEBhMCQ04xCzAJBgNVBAgMAlNIMQswCQYDVQQHDAJTSDESMBAGA1UECgwJS29hbCBTb2Z0MQwwCgYDVQQLDANTU0wxHTAbBgkqhkiG9w0BCQEWDmVjY2NhQGtvYWwuY29tMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAE7Xayxv9pyv/AeUiSvVC6odH0rupRbSGdygq7yJrgoNrVi2GJfBQSWVrp+sjJh0odn84e//BxRvZcWCMxqEZE0qMdMBswDAYDVR0TBAUwAwEB/zALBgNVHQ8EBAMCAuQwCgYIKoEcz1UBg3UDSAAwRQIgAVIn9NfHzfdq/oLvSaZZYIX+/Rv0ePD8S2zhlnDxFkoCIQDZ9GBYpPH1GJYdSrLdCgZc88IuCg+XaNIW30QwSdwwxg==");
        hsmIP = "";
        cosvcLocalPIN = null;
        hsmPort = 0;
        androidPackage = "";
    }

    /**
     * Copies the map so the caller's map is untouched and config values can be added with
     * putIfAbsent, which lets explicit map entries override the config file. A failure partway
     * leaves the fields already assigned in place until the next finalize resets them.
     */
    private void initParams(Map<String, Object> params) throws InvalidParameterException {
        Object object;
        params = new HashMap<>(params);

        if (OSType.ANDROID != osType) {
            if (null != (object = params.get("cfgFile"))) {
                if (!(object instanceof String) || ((String) object).isEmpty()) {
                    throw new InvalidParameterException("Invalid parameter INIT_PARAM_CFGFILE");
                }
                Map<String, String> config = readConfig((String) object);
                String value = null;
                if (null != (value = config.get("url"))
                        && !value.isEmpty()) {
                    params.putIfAbsent("url", value);
                }
                if (null != (value = config.get("workdir"))
                        && !value.isEmpty()) {
                    params.putIfAbsent("workdir", value);
                }
                if (null != (value = config.get("ca"))
                        && !value.isEmpty()) {
                    // The config's ca path is used as given when it is a readable regular file or
                    // the config has no workdir; otherwise it is resolved against the config's
                    // workdir, so ca=ca.pem with workdir=/opt/w becomes /opt/w/ca.pem.
                    String configWorkdir = config.get("workdir");
                    if ((Files.isRegularFile(Paths.get(value)) && Files.isReadable(Paths.get(value)))
                            || null == configWorkdir || configWorkdir.isEmpty()) {
                        params.putIfAbsent("caCertFile", value);
                    } else {
                        params.putIfAbsent("caCertFile", Paths.get(configWorkdir, value).toString());
                    }
                }
                if (null != (value = config.get("hsmIP"))
                        && !value.isEmpty()) {
                    params.putIfAbsent("hsmIP", value);
                }
                if (null != (value = config.get("hsmPort"))
                        && !value.isEmpty()) {
                    // A non-numeric hsmPort in the config makes Integer.valueOf throw
                    // NumberFormatException here.
                    params.putIfAbsent("hsmPort", Integer.valueOf(value));
                }
            }
            if (null != (object = params.get("workdir"))) {
                if (!(object instanceof String)) {
                    throw new InvalidParameterException("Invalid parameter INIT_PARAM_WORKDIR");
                }
                this.workdir = Paths.get((String) object);
            }
            // A relative or default empty path resolves against the process's current directory.
            // The result must be an existing, readable and writable directory, and its string form
            // becomes the key into workdirContextMap.
            workdir =
                    workdir.toAbsolutePath();
            if (!Files.isDirectory(workdir) || !Files.isReadable(workdir) || !Files.isWritable(workdir)) {
                throw new InvalidParameterException(
                        "Parameter INIT_PARAM_WORKDIR is a invalid directory");
            }
            workdirString = workdir.toString();
        } else {
            // On Android the package name is mandatory and replaces the work directory.
            if (null == (object = params.get("androidPackage"))) {
                throw new InvalidParameterException("Missing parameter INIT_PARAM_ANDROID_PACKAGE");
            }
            if (!(object instanceof String) || ((String) object).isEmpty()) {
                throw new InvalidParameterException(
                        "Invalid parameter INIT_PARAM_ANDROID_PACKAGE");
            }
            androidPackage = (String) object;
        }

        // url is mandatory on every system and may come from the map or the config file.
        if (null != (object = params.get("url"))) {
            if (!(object instanceof String) || ((String) object).isEmpty()) {
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_URL");
            }
            this.url = (String) object;
        } else {
            throw new InvalidParameterException("Missing parameter INIT_PARAM_URL");
        }

        // Only a positive Integer is accepted; other numeric types such as Long are rejected.
        if (null != (object = params.get("httpProtocol"))) {
            if (!(object instanceof Integer) || (Integer) object <= 0) {
                throw new InvalidParameterException(
                        "Invalid parameter INIT_PARAM_HTTP_PROTOCOL");
            }
            this.httpProtocol = (Integer) object;
        }

        // caCertData takes precedence over caCertFile. It may be raw bytes or a Base64 string, and
        // the file is parsed as PEM; without either, the built-in default stays.
        if (null != (object = params.get("caCertData"))) {
            if (object instanceof byte[] && ((byte[]) object).length > 0) {
                caCertData = (byte[]) object;
            } else if (object instanceof String && !((String) object).isEmpty()) {
                caCertData = ConversionUtils.Data.fromBase64String((String) object);
            } else {
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_CACERTDATA");
            }
        } else if (null != (object = params.get("caCertFile"))) {
            if (object instanceof String && !((String) object).isEmpty()) {
                try (FileReader reader = new FileReader((String) object)) {
                    caCertData = ConversionUtils.CertData.fromPEM(reader);
                } catch (Exception e) {
                    throw new InvalidParameterException("Invalid parameter INIT_PARAM_CACERTFILE", e);
                }
            } else {
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_CACERTFILE");
            }
        }

        // Address and port are validated independently; the HSM is used only when both end up set.
        if (null != (object = params.get("hsmIP"))) {
            if (!(object instanceof String) || ((String) object).isEmpty()) {
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_HSM_IP");
            }
            this.hsmIP = (String) object;
        }

        if (null != (object = params.get("hsmPort"))) {
            if (!(object instanceof Integer) || (Integer) object <= 0) {
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_HSM_PORT");
            }
            this.hsmPort = (Integer) object;
        }

        if (null != (object = params.get("cosvcLocalPIN"))) {
            if (!(object instanceof String) || ((String) object).isEmpty()) {
                throw new InvalidParameterException("Invalid parameter INIT_PARAM_COSVC_LOCAL_PIN");
            }
            this.cosvcLocalPIN = (String) object;
        }
    }

    private byte[] getWordirFingerprint() {
        return DigestUtils.sm3(
                ConversionUtils.Data.fromUTF8String(
                        new StringBuilder().append(url).append(hsmIP).append(hsmPort).append(androidPackage).toString()));
    }

    /**
     * Picks which device libraries belong in the work directory: none unless the first SKF library
     * was loaded, the HSM set when an HSM endpoint is configured, and the SCM set otherwise.
     */
    private String[] getSKFDeviceLibraries() {
        if (!libraryStateMap.getOrDefault(skfLibraries[0], false)) {
            return new String[0];
        }
        if (null != hsmIP && !hsmIP.isEmpty() && hsmPort > 0) {
            return hsmLibraries;
        }
        return scmLibraries;
    }

    /**
     * On Android only the fingerprint is recorded. Elsewhere, the process that wins a non-blocking
     * exclusive lock on the state file writes the fingerprint and, with nosys, refreshes the
     * device libraries. Every process then reopens the file read-only, takes a shared lock held
     * until finalize closes it, and verifies the fingerprint.
     */
    private void initWordir(WorkdirContext context) throws WCSPException {
        try {
            context.fingerprint = getWordirFingerprint();

            if (OSType.ANDROID == osType) {
                return;
            }

            context.stateFile =
                    FileChannel.open(workdir.resolve(STATEFILE_NAME), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // A null result means another process holds a lock on the file, so this process skips
            // writing and only verifies below.
            if (null != context.stateFile.tryLock()) {
                context.stateFile.truncate(0);
                context.stateFile.write(ByteBuffer.wrap(context.fingerprint));
                if (nosys) {
                    // Old SCM and HSM files are removed first so a library set chosen for other
                    // settings does not linger; individual delete failures are ignored before the
                    // chosen set is copied from libraryPath or the classpath.
                    for (String libraryName : Utils.arrayConcatenate(scmLibraries, hsmLibraries)) {
                        try {
                            delete(workdir.resolve(System.mapLibraryName(libraryName)));
                        } catch (Exception e) {
                        }
                    }
                    copyLibraries(
                            getSKFDeviceLibraries(),
                            libraryPath, workdir, true);
                }
            }
            // Closing releases the exclusive lock; another process may write its own fingerprint
            // before the shared lock is taken, and the comparison below catches that case.
            context.stateFile.close();
            context.stateFile = null;
            context.stateFile =
                    FileChannel.open(workdir.resolve(STATEFILE_NAME));
            // Blocks while any process holds an exclusive lock, so the contents read afterwards
            // are not being rewritten.
            context.stateFile.lock(0L, Long.MAX_VALUE, true);
            byte[] buf = new byte[context.fingerprint.length];
            // The file must be exactly the fingerprint length and equal to it byte for byte; any
            // other content means another process with different settings owns the directory.
            if (context.stateFile.size() != context.fingerprint.length
                    || context.stateFile.read(ByteBuffer.wrap(buf)) != context.fingerprint.length
                    || !Utils.arrayEquals(buf, context.fingerprint)) {
                throw new WCSPException("Workdir is being used by different process");
            }
            // With nosys, every process checks that the device libraries in the work directory
            // match its own source, even when another process copied them.
            if (nosys) {
                compareLibraries(
                        getSKFDeviceLibraries(), libraryPath, workdir);
            }
        } catch (UnsupportedOperationException | WCSPException e) {
            throw e;
        } catch (Exception e) {
            throw new WCSPException("Initialize workdir failed", e);
        }
    }

    /**
     * Creates or joins the context for this instance's work-directory key and sets workdirPrepared
     * only after holding a reference, so finalize releases exactly one reference.
     */
    private void prepareWordir() throws WCSPException {
        if (workdirPrepared) {
            return;
        }
        // Created once and reused across loop passes; it enters the map only if no context exists
        // for the key.
        final WorkdirContext initContext = new WorkdirContext();
        while (true) {
            // A null result means this thread registered initContext and must initialise it. On
            // failure, its state file is closed and the entry removed so other threads waiting on
            // the count stop spinning and retry.
            WorkdirContext context = workdirContextMap.putIfAbsent(workdirString, initContext);
            if (null == context) {
                try {
                    initWordir(initContext);
                    // Moving the count from 0 to 1 publishes the context as ready; joiners and
                    // finalize act only on counts above 0.
                    if (!initContext.referenceCount.compareAndSet(0, 1)) {
                        throw new RuntimeException("Unexpected failure");
                    }
                } catch (Exception e) {
                    if (null != initContext.stateFile) {
                        try {
                            initContext.stateFile.close();
                        } catch (Exception e2) {
                        }
                    }
                    workdirContextMap.remove(workdirString, initContext);
                    throw e;
                }
                break;
            }
            // A count of 0 means the context is being created or torn down, so the loop repeats
            // until it is published or removed; a positive count is incremented and the settings
            // fingerprint must match, otherwise the reference is returned and an error raised.
            int count = context.referenceCount.get();
            if (count > 0 && context.referenceCount.compareAndSet(count, count + 1)) {
                try {
                    if (Utils.arrayEquals(getWordirFingerprint(), context.fingerprint)) {
                        break;
                    } else {
                        throw new WCSPException("Workdir is being used by different instances");
                    }
                } catch (Exception e) {
                    context.referenceCount.decrementAndGet();
                    throw e;
                }
            }
        }
        workdirPrepared = true;
    }

    // Lock guarding the internal states
    private ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();

    // BASE URL of WebService
    private String url;

    // The protocol of HTTP(S) requests
    private int httpProtocol;

    // The work directory
    private Path workdir;

    /**
     * Key into workdirContextMap: the absolute work-directory path on desktop systems and a fixed
     * constant on Android.
     */
    private String workdirString;

    // CA certification
    private byte[] caCertData;

    // The IP address of HSM
    private String hsmIP;
    /**
     * Null unless supplied as an init parameter, in which case cosvcLocalPIN() returns its
     * fallback.
     */
    private String cosvcLocalPIN;

    // The port of HSM
    private int hsmPort;

    // The package name of Android application
    private String androidPackage;

    // The working directory has been prepared
    private boolean workdirPrepared = false;

    // Native API handle
    private long handle = 0L;

    // Tenant ID
    private volatile String tenantId = null;

    // Application ID
    private volatile String appId = null;
}
