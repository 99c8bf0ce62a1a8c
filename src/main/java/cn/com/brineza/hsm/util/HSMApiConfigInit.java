/*
 * Loads connection settings from a properties file and weak-PIN words from a key=value file into
 * static fields, and builds an FCService from those settings. Callers are expected to run
 * initConfig and setWorkDir before getFcService, because it reads url, tenantId, appId, secret and
 * workDir as they stand, null if never set. initPinBlockConfig fills checkWords, which
 * getCheckWords hands back. Every field is static, so one loaded configuration is shared by all
 * callers in the JVM.
 */
package cn.com.brineza.hsm.util;

import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class HSMApiConfigInit {
    /**
     * Set only by initConfig; each stays null until it succeeds.
     */
    private static String url;
    private static String tenantId;
    private static String appId;
    private static String secret;
    private static String workDir;
    private static int pinblockNum = 0;
    /**
     * Stays null until initPinBlockConfig has read its file without error.
     */
    private static String[] checkWords;

    /**
     * Default paths are relative, so they resolve against the process working directory.
     */
    private static final String initFileName = "ini" + File.separatorChar + "hsmapi.ini";
    private static final String logFileName = "ini" + File.separatorChar + "hsmlog4j.properties";
    private static final String pinBlockFileName = "ini" + File.separatorChar + "weakpin.conf";

    /**
     * A null or empty argument falls back to the default ini path. Any IOException is only
     * printed, leaving earlier values in place.
     */
    public static void initConfig(String initFileName) {
        String fileName = initFileName;
        if(null == initFileName || initFileName.length() == 0) {
            fileName = HSMApiConfigInit.initFileName;
        }
        Properties props = new Properties();
        try(InputStream in = new FileInputStream(fileName)) {
            props.load(in);
            // stringPropertyNames returns a snapshot, so adding upper-cased copies while looping
            // is allowed. Keys can then be written in any case: "url" becomes reachable as "URL".
            for (String key : props.stringPropertyNames()) {
                props.setProperty(key.toUpperCase(), props.getProperty(key));
            }
            // URL, TENANTID and APPID must be present: getProperty returns null for a missing key,
            // trim then throws NullPointerException, and the catch only handles IOException.
            url = props.getProperty("URL").trim();
            tenantId = props.getProperty("TENANTID").trim();
            appId = props.getProperty("APPID").trim();
            // SECRET is optional and falls back to a built-in default.
            secret = props.getProperty("SECRET", "tmp").trim();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty path falls back to the default ini file path.
     */
    public static void setWorkDir(String workDirPath) {
        if(workDirPath == null || workDirPath.isEmpty()) {
            workDirPath = initFileName;
        }
        File file = new File(workDirPath);
        if(!file.exists()) {
            if(file.isFile()){
                file.getParentFile().mkdirs();
            } else {
                file.mkdirs();
            }
        }
        // When the path names an existing file, its parent directory becomes workDir; otherwise
        // the path itself is used.
        if(file.isFile()) {
            workDir = file.getParent();
        } else {
            workDir = workDirPath;
        }
    }

    /**
     * Reads the weak-PIN list; a null or empty name falls back to the default conf path. Lines are
     * decoded in the platform default charset.
     */
    public static void initPinBlockConfig(String pinBlockFileName) {
        String fileName = pinBlockFileName;
        if(null == pinBlockFileName || pinBlockFileName.length() == 0) {
            fileName = HSMApiConfigInit.pinBlockFileName;
        }
        Set<String> set = new HashSet<String>();
        try(InputStream in = new FileInputStream(fileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));) {
            String line;

            while ((line = br.readLine()) != null) {
                // Only the text between the first and second "=" is kept, so "a=1234=x" yields
                // "1234".
                String[] split = line.split("=");
                // skip lines that carry no "key=value" pair
                if (split.length < 2) {
                    continue;
                }
                // The set drops duplicate values.
                set.add(split[1].trim());
            }
            // Array order follows HashSet iteration, not file order.
            checkWords = new String[set.size()];
            int i=0;
            for (String s : set) {
                checkWords[i] = s;
                i++;
            }

        } catch (Exception e) {
            // On any failure the error is only printed and checkWords keeps its previous value,
            // which is null on first load.
            e.printStackTrace();
        }
    }

    private HSMApiConfigInit(){

    }

    /**
     * Each call runs init and authorize again on the instance from
     * CryptoServicePlatform.getInstance and returns a newly initialised FCService.
     */
    public static FCService getFcService() {
        Map<String, Object> params = new HashMap<>();
        FCService fcService = null;
        params.put("url", url);
        params.put("workdir", workDir);
        CryptoServicePlatform platform = CryptoServicePlatform.getInstance();
        try {
            platform.init(tenantId, appId, params);
            platform.authorize(new AuthSecretParameterSpec.Builder().setSecret(secret).build());
            fcService = FCService.getInstance(platform);
            fcService.init();

        } catch (InvalidParameterException | WCSPException e) {
            // SDK failures are rethrown unchecked, with the cause kept.
            throw new IllegalStateException("FCService initialization failed", e);
        }
        return fcService;
    }

    /**
     * Returns the stored array itself, so writes by a caller are seen by later callers; it is null
     * before a successful load.
     */
    public static String[] getCheckWords() {
        return checkWords;
    }


}
