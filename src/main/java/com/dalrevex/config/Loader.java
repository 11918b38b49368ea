/*
 * Builds a client's map of servers from a bracketed text configuration. The text comes either from
 * a file that loadConfigFile locates, or from Base64 text passed to getInstance(String,
 * SSLConfiger). Both paths first normalize the text: comment and blank lines are dropped and every
 * kept line ends with a line feed. parseConfigText then walks the text. The first block of rows
 * describes server groups, each group's servers sit under a "{type}" header, and optional {SSL},
 * {GMSSL} and {CUSTOM} headers hold key/value rows. Parsed data fills per-instance maps, and a
 * static LOADER instance is replaced whole under the class lock.
 */
package com.dalrevex.config;

import com.dalrevex.connect.UnionInputStream;
import com.dalrevex.error.InitializationException;
import com.dalrevex.interfaces.UnionServer;
import com.dalrevex.interfaces.UnionServerGroup;
import com.dalrevex.logger.Logger;
import com.dalrevex.logger.LoggerFactory;
import com.dalrevex.tool.SSLTool;
import java.util.Base64;
import com.dalrevex.utils.ByteHelper;
import com.dalrevex.utils.Checker;
import com.dalrevex.utils.UnionStr;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <ul>
 * <li>1.Load connection file to read server info.</li>
 * <li>2.Handler config exception.</li>
 * </ul>
 */
public final class Loader {
    private static final Charset CHARSET = Charset.forName("UTF-8");
    static final String DEFAULT_CONFIG_FILE = "serverList.conf";
    /**
     * System property holding a config file path; loadConfigFile tries it before anything else.
     */
    static final String PROPERTY_NAME = "cn.keyou.platform.api3.config.file";
    /**
     * System property that replaces DEFAULT_CONFIG_FILE as the name searched on the class path and
     * beside the code source.
     */
    private static final String CONFIG_FILE_NAME = "cn.keyou.platform.api3.config.file.name";
    /**
     * Each header flag includes the line feed before and after the header and the opening '[' of
     * the first row. A header therefore matches only on its own line and only when a row follows
     * it, and indexOf(flag) + length - 1 lands on that '['.
     */
    private static final String SSL_FLAG = "\n{SSL}\n[", GMSSL_FLAG = "\n{GMSSL}\n[", annotationCode = "#", lineFeed = "\n";
    /**
     * Environment variable holding a config file path, tried after the JVM property.
     */
    private static final String ENV_FILE = "UNION_API_CONFIG_FILE";
    private static final Logger logger = LoggerFactory.getLogger(Loader.class);
    /**
     * Stays true until either getInstance publishes an instance; getInstance() checks it once
     * without the lock and again inside it.
     */
    private static boolean unInit = true;
    /**
     * Current shared instance; getInstance(String, SSLConfiger) replaces it when the config text
     * changes.
     */
    private static volatile Loader LOADER = null;
    private SSLConfiger sslConfiger;
    /**
     * generateServer clears this on the first server row that is not marked down. That row's
     * attribute count fixes enableLoadBalance for every later row in this instance, across all
     * groups.
     */
    private volatile boolean firstServer = true;
    /**
     * Keyed by the group's server type. Each value is a clone of the group row, made the first
     * time that type is stored, and servers are added to the clone.
     */
    private final Map<String, UnionServerGroup> masterServers = new ConcurrentHashMap<>();
    private final Map<String, UnionServerGroup> backupServers = new ConcurrentHashMap<>();
    /**
     * Key/value rows of the {SSL} block, with PASSWORD stored after SSLTool.decryptPin.
     */
    private final Map<String, String> sslBox = new ConcurrentHashMap<>();
    private final Map<String, String> gmsslBox = new ConcurrentHashMap<>();
    /**
     * Name/value rows of the {CUSTOM} block; a repeated name keeps the last value.
     */
    private final Map<String, String> customServersMap = new ConcurrentHashMap<>();

    /**
     * Set true when any group's connect type is "2" or "3"; nothing resets it to false.
     */
    private boolean enableSSL;
    private boolean enableLoadBalance = false;

    /**
     * SHA-256 of the last decoded text given to differConfigText. The empty array means no text
     * yet or a failed parse, and it can never equal a 32-byte digest.
     */
    private static byte[] CONFIG_FILE_DIGEST = new byte[0];

    /**
     * Created on demand by getHolder and tied to this instance.
     */
    private LoadBalanceHolder holder;


    /**
     * Builds the instance from the config file on first use. If init throws, unInit stays true, so
     * the next call tries the file again.
     */
    public static Loader getInstance() {
        if (unInit) {
            synchronized (Loader.class) {
                if (unInit) {
                    LOADER = new Loader(true);
                    UnionStr.initClientIpAddr(LOADER);
                    unInit = false;
                }
            }
        }
        return LOADER;
    }

    /**
     * Reads nothing; getInstance(String, SSLConfiger) sets sslConfiger on it before parsing, so
     * parseSSL can see it.
     */
    Loader() {
    }

    private Loader(boolean readConfigFile) {
        if (readConfigFile) {
            init();
        }
    }

    /**
     * Rebuilds only when the decoded text differs from the last text loaded; configText must be
     * Base64. Code holding the previous instance keeps its old data. A text that fails to parse
     * leaves the previous instance in place, and is parsed again when it is given again.
     */
    public static Loader getInstance(String configText, SSLConfiger configer) {
        // Uses the same class lock as the first-use path of getInstance(), so a text load and a
        // file load do not overlap.
        synchronized (Loader.class) {
            // The digest is stored before parsing. On the first call the stored value is the empty
            // array, so any text counts as different.
            if (differConfigText(configText)) {
                logger.info("Load configuration with : " + configText);
                Loader loader = new Loader();
                loader.sslConfiger = configer;
                try {
                    loader.parseConfigText(trimNotes(configText).toString());
                } catch (RuntimeException e) {
                    // Clearing the digest makes a repeat of this same text compare as different,
                    // so it is parsed again instead of silently keeping the previous instance.
                    CONFIG_FILE_DIGEST = new byte[0];
                    throw e;
                }
                // LOADER is swapped only after parseConfigText returns, so a failed parse leaves
                // the previous instance published.
                LOADER = loader;
                UnionStr.initClientIpAddr(LOADER);
                logger.info("Load configuration success.");
                unInit = false;
            }
        }
        return LOADER;
    }

    /**
     * Creates the LoadBalanceHolder on first call, checking again under the class lock before
     * creating it; later calls return the same holder.
     */
    public LoadBalanceHolder getHolder() {
        if (holder == null) {
            synchronized (Loader.class) {
                if (holder == null) {
                    holder = new LoadBalanceHolder(this);
                }
            }
        }
        return holder;
    }

    /**
     * Hashes the decoded bytes rather than the Base64 string, then compares in constant time with
     * MessageDigest.isEqual and records the new digest whatever the result.
     */
    static boolean differConfigText(String configText) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // Base64 decoding throws IllegalArgumentException for invalid text, before
            // CONFIG_FILE_DIGEST is changed.
            byte[] digest = messageDigest.digest(Base64.getDecoder().decode(configText));
            boolean same = MessageDigest.isEqual(CONFIG_FILE_DIGEST, digest);
            CONFIG_FILE_DIGEST = digest;
            return !same;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads the stream located by loadConfigFile, which readfully closes. Any read or parse
     * failure is logged and rethrown as InitializationException; failures inside loadConfigFile
     * propagate unchanged.
     */
    private void init() {
        InputStream inputStream = loadConfigFile();
        try {
            String configText = readfully(inputStream).toString();
            parseConfigText(configText);
        } catch (Exception e) {
            logger.error(" API :: load config file exception.", e);
            throw new InitializationException(e);
        }
    }

    private void parseConfigText(String text) {
        // After normalization the first kept line must be a group row, because parseServers reads
        // its block from offset 0.
        Checker.checkArgument(text.startsWith("["), " API :: illegal config file info:" + text);
        parseServers(text);
        parseSSL(text);
        parseGMSSL(text);
        parseCustomServer(text);
    }

    /**
     * Fills customServersMap from the {CUSTOM} block; each row must hold exactly two bracketed
     * values, name then value.
     */
    void parseCustomServer(String text) {
        logger.info("load custom services.");
        String customFlag = "\n{CUSTOM}\n[";
        boolean hasCustom = text.contains(customFlag);
        if (hasCustom) {
            // For example, with the 12-character flag found at offset 40, start is 51: the '[' of
            // the first row.
            int start = text.indexOf(customFlag) + customFlag.length() - 1;
            List<String> infos = parseBlockData(text, start);
            for (String string : infos) {
                List<String> attributes = parseRowData(string);
                Checker.checkArgument(attributes != null && attributes.size() == 2, " API :: illegal custom service attribute:%s", attributes);
                customServersMap.put(attributes.get(0), attributes.get(1));
            }
        } else {
            logger.info(" API :: have not custom services.");
        }
    }

    /**
     * Fills gmsslBox from the {GMSSL} block; each row must hold exactly two bracketed values, and
     * some password keys are passed through SSLTool.decryptPin.
     */
    private void parseGMSSL(String text) {
        logger.info("load GMSSL configuration.");
        if (text.contains(GMSSL_FLAG)) {
            int start = text.indexOf(GMSSL_FLAG) + GMSSL_FLAG.length() - 1;
            List<String> infos = parseBlockData(text, start);
            for (String string : infos) {
                List<String> attributes = parseRowData(string);
                Checker.checkArgument(attributes != null && attributes.size() == 2, " API :: illegal GMSSL attribute:%s", attributes);
                if ("SIGNPASSWORD".equals(attributes.get(0)) ||
                        "ENCRYPTPASSWORD".equals(attributes.get(0)) && !"".equals(attributes.get(1))) {
                    gmsslBox.put(attributes.get(0), SSLTool.decryptPin(attributes.get(1)));
                } else {
                    gmsslBox.put(attributes.get(0), attributes.get(1));
                }
            }
        } else {
            logger.info("GMSSL was not enabled.");
        }
    }

    // Reads the {SSL} block unless an available SSLConfiger was given; the PASSWORD value is stored decrypted.
    void parseSSL(String text) {
        logger.info(" API :: load SSL configer.");
        if (this.sslConfiger == null || !this.sslConfiger.available()) {
            boolean hasSSLConfig = text.contains(SSL_FLAG);
            if (hasSSLConfig) {
                // The same arithmetic as parseGMSSL: the 8-character flag found at offset 20 gives
                // start 27, the first row's '['.
                int start = text.indexOf(SSL_FLAG) + SSL_FLAG.length() - 1;
                List<String> infos = parseBlockData(text, start);
                for (String string : infos) {
                    List<String> attributes = parseRowData(string);
                    Checker.checkArgument(attributes != null && attributes.size() == 2, " API :: illegal SSL attribute:%s", attributes);
                    if ("PASSWORD".equals(attributes.get(0))) {
                        sslBox.put(attributes.get(0), SSLTool.decryptPin(attributes.get(1)));
                    } else {
                        sslBox.put(attributes.get(0), attributes.get(1));
                    }
                }
            } else {
                logger.info(" API :: SSL was not enabled.");
            }
        }
    }

    /**
     * Collects consecutive lines that start with '[' beginning at start, and stops at the first
     * line that doesn't or at the end of the text. Callers pass start at a row's '[', so the first
     * line is always taken.
     */
    final List<String> parseBlockData(String text, int start) {
        int end = start;
        List<String> list = new ArrayList<String>();
        do {
            end = text.indexOf(lineFeed, start);
            String info;
            if (end == -1) {
                info = text.substring(start);
                end = info.length();
            } else {
                info = text.substring(start, end);
            }
            // Example: for "[a][b]\n{X}\n[c]\n" from 0, line "[a][b]" is added, the next line
            // "{X}" ends the block, and [c] belongs to the {X} block instead.
            if (!info.startsWith("[") && end != -1) {
                return list;
            } else {
                logger.info(" API :: load row information:{}", info);
                list.add(info);
            }
            // Moves to the character after the next line feed. Both normalizers end every line
            // with one, so the final row leaves start equal to text.length().
            start = text.indexOf(lineFeed, end) + 1;
        } while (start != text.length());
        return list;
    }

    /**
     * Returns the text between each '[' and the following ']', in order; "[host][8000]" gives
     * [host, 8000]. Anything outside brackets is ignored, and a '[' with no later ']' ends the
     * scan. It returns null instead of a list for a four-value server row marked down, so callers
     * that require a count fail their check on such a row.
     */
    final List<String> parseRowData(String text) {
        int end = 0, start = 0;
        List<String> list = new ArrayList<String>();
        while (true) {
            //获取属性开始的位置
            start = text.indexOf("[", end);
            //获取属性结束的位置
            end = text.indexOf("]", start);
            //防止开始、结束位置越界
            if (start == -1 || end == -1 || start == text.length()) {
                break;
            } else {
                String info = text.substring(start + 1, end);
                logger.info(" API :: load attribute:{}", info);
                list.add(info);
            }
        }
        // servers configured as down are skipped
        if (list.size() == 4 && ConfigParams.SERVER_TYPES.contains(list.get(2)) && "down".equalsIgnoreCase(list.get(3))) {
            logger.warn(" API :: Loader will not load and use server which is configured as down !");
            return null;
        }
        return list;
    }

    // Each row of the first block describes a server group; its servers follow under {serverType}.
    private void parseServers(String text) {
        logger.info(" API :: load servers information.");
        // The group block is every row from the start of the text up to the first header line.
        List<String> servers = parseBlockData(text, 0);
        for (String string : servers) {
            UnionServerGroup serverGroup = generateServerGroup(string);
            parseServer(serverGroup, text);
        }
    }

    /**
     * Expects exactly eight values. Values 3, 4, 5 and 7 must parse as int, otherwise
     * NumberFormatException is thrown. Value 5, the interval, must be zero or more, and value 6
     * must be one of ConfigParams.CONNECT_TYPES.
     */
    UnionServerGroup generateServerGroup(String info) {
        logger.info(" API :: generate server group.");
        List<String> infos = parseRowData(info);
        Checker.checkArgument(infos != null && infos.size() == 8, "illegal server group config:%s", infos);
        Checker.checkArgument(ConfigParams.CONNECT_TYPES.contains(infos.get(6)), "the connect type of %s server group must be one of 0/1/2/3.", infos.get(0));
        int intervalTime = Integer.parseInt(infos.get(5));
        Checker.checkArgument(intervalTime >= 0, "interval time must be >= 0.");
        return new UnionServerGroup(
                infos.get(0),
                infos.get(1),
                infos.get(2),
                Integer.parseInt(infos.get(3)),
                Integer.parseInt(infos.get(4)),
                intervalTime,
                infos.get(6),
                Integer.parseInt(infos.get(7)));
    }

    /**
     * Finds the "{type}" block for this group, turns each row into a server and stores it. Connect
     * types "2" and "3" switch on enableSSL for the whole instance.
     */
    void parseServer(UnionServerGroup group, String text) {
        logger.info("load server information.");
        boolean enableSSL = "2".equals(group.getConnType()) || "3".equals(group.getConnType());
        boolean hasSSLConfig = text.contains(SSL_FLAG) || text.contains(GMSSL_FLAG);
        if (enableSSL) {
            logger.info(" API :: ServerGroup {} enable SSL", group.getServerType());
            this.enableSSL = true;
        }
        if (enableSSL && !hasSSLConfig) {
            this.enableSSL = true;
            logger.warn(" API :: ServerGroup {} enable SSL, but has none SSL configer.", group.getServerType());
        }
        // For server type X the header searched is "\n{X}\n[", and indexOf takes its first
        // occurrence in the text.
        String index = lineFeed + "{" + group.getServerType() + "}" + lineFeed + "[";
        int start = text.indexOf(index);
        List<String> servers = new ArrayList<String>();
        if (start == -1) {
            logger.warn(" API :: can not find server belong server-group:{}", group.getServerType());
        } else {
            servers = parseBlockData(text, start + index.length() - 1);
        }
        // A group with no header or no rows is still registered: both maps get an empty clone of
        // it, so its type appears in them.
        if (servers.size() == 0) {
            logger.warn(" API :: load a null or empty server from group {}", group.getServerType());
            storeServerWithNoPool(group, null);
        }
        for (String string : servers) {
            UnionServer server = generateServer(string);
            if (server != null) {
                storeServerWithNoPool(group, server);
            }
        }
    }

    /**
     * Puts a clone of the group into each map the first time its server type is seen. A later
     * group row with the same type keeps the first clone, and its servers are added to that clone.
     */
    private void storeServerWithNoPool(UnionServerGroup group, UnionServer server) {
        if (masterServers.get(group.getServerType()) == null) {
            masterServers.put(group.getServerType(), group.clone());
        }
        if (backupServers.get(group.getServerType()) == null) {
            backupServers.put(group.getServerType(), group.clone());
        }

        if (server != null) {
            if ("master".equals(server.getType())) {
                UnionServerGroup serverGroup = masterServers.get(group.getServerType()) == null ? group : masterServers.get(group.getServerType());
                serverGroup.addServer(server);
                masterServers.put(serverGroup.getServerType(), serverGroup);
                // Without load balancing, each master group may hold one server; a second one
                // stops loading with ExceptionInInitializerError.
                if (!enableLoadBalance) {
                    if (serverGroup.getServers().size() > 1) {
                        logger.error(" API :: Loadbalance is not enable, the size of serverGroup's servers must be equals 1.");
                        throw new ExceptionInInitializerError(" API :: Loadbalance is not enable, the size of serverGroup's servers must be equals 1.");
                    }
                }
            } else {
                // Any type other than "master" goes to backupServers; four-value rows are limited
                // to ConfigParams.SERVER_TYPES before this point.
                UnionServerGroup serverGroup = backupServers.get(group.getServerType()) == null ? group : backupServers.get(group.getServerType());
                serverGroup.addServer(server);
                backupServers.put(serverGroup.getServerType(), serverGroup);
            }
        }
    }

    /**
     * Returns null for a row marked down. Otherwise every row must match the count set by the
     * first server row: two values (host, port) or four (host, port, type, state). A two-value row
     * becomes a master server in state "up". A non-numeric port throws NumberFormatException.
     */
    UnionServer generateServer(String serverInfo) {
        logger.info("generate server.");
        List<String> attributes = parseRowData(serverInfo);
        if (attributes == null) {
            return null;
        }
        if (firstServer) {
            firstServer = false;
            // Because this flag is set here, storeServerWithNoPool, which runs only after this
            // method, always sees the mode of the first server row.
            enableLoadBalance = attributes.size() == 4;
        }
        Checker.checkArgument(enableLoadBalance ? attributes.size() == 4 : attributes.size() == 2,
                " API :: server config error: %s. servers in %s version API must have %s configurations.",
                attributes, enableLoadBalance ? "Loadbalance" : "Basic", enableLoadBalance ? 4 : 2);
        if (attributes.size() == 2) {
            return new UnionServer(attributes.get(0), Integer.parseInt(attributes.get(1)), "master", "up");
        } else if (attributes.size() == 4) {
            Checker.checkArgument(ConfigParams.SERVER_TYPES.contains(attributes.get(2)), " API :: server cofig error: %s. server type must be master / backup.", attributes);
            return new UnionServer(attributes.get(0), Integer.parseInt(attributes.get(1)), attributes.get(2), attributes.get(3));
        } else {
            throw new InitializationException(" API :: server config error:" + attributes);
        }
    }

    /**
     * Reads the whole stream into memory and closes it even when a read fails. It then decodes
     * UTF-8 lines, trims each, and drops blank lines and lines whose trimmed text starts with '#'.
     * Every kept line is followed by a line feed, so a non-empty result ends with one.
     */
    public static StringBuilder readfully(InputStream stream) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader br = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024 * 8];
            int i;
            do {
                i = stream.read(buffer);
                if (i > 0) {
                    outputStream.write(buffer, 0, i);
                }
            } while (i != -1);
        } finally {
            stream.close();
        }
        UnionInputStream unionInputStream = new UnionInputStream(new ByteArrayInputStream(outputStream.toByteArray()));
        try {
            byte[] b = new byte[1];
            // skip leading invisible bytes
            do {
                // Marks before each single-byte read. When a visible byte is read, reset returns
                // to just before it so it is kept; if every byte is invisible, the reader starts
                // at the end and the result is empty.
                unionInputStream.mark(10);
                if (unionInputStream.read(b) == -1) {
                    break;
                }
            } while (!ByteHelper.visible(b[0]));
            unionInputStream.reset();
            br = new BufferedReader(new InputStreamReader(unionInputStream, Loader.CHARSET));
            String tmp = br.readLine();
            do {
                if (tmp != null && !tmp.trim().startsWith(annotationCode) && !tmp.trim().isEmpty()) {
                    builder.append(tmp.trim()).append(lineFeed);
                }
                tmp = br.readLine();
            } while (tmp != null);
            return builder;
        } finally {
            unionInputStream.close();
        }
    }

    /**
     * Unlike readfully, it does not trim lines and keeps lines of spaces; each kept line is
     * followed by a line feed.
     */
    private static StringBuilder trimNotes(String configText) {
        // Decodes with the platform default charset, unlike readfully, which uses UTF-8. Lines
        // aren't trimmed (only a carriage return before the line feed is dropped), so only a '#'
        // in the first column marks a comment.
        String configStr = new String(Base64.getDecoder().decode(configText));
        StringBuilder builder = new StringBuilder();
        // Splitting on an optional carriage return before the line feed handles both CRLF and LF
        // text; empty pieces are then skipped.
        String[] strings = configStr.split("\r?" + lineFeed);
        for (String string : strings) {
            if (!string.startsWith(annotationCode) && string.length() != 0) {
                builder.append(string).append(lineFeed);
            }
        }
        return builder;
    }

    /**
     * Returns null when the property is unset or does not name an existing regular file; any
     * failure while checking or opening it is wrapped in InitializationException.
     */
    static InputStream loadConfigFileFromJVMProperty() {
        try {
            String configFilePath = System.getProperty(PROPERTY_NAME);
            logger.info(" API :: Try to load config file from JVM property [{}]:{}", PROPERTY_NAME, configFilePath);
            if (configFilePath != null && new File(configFilePath).exists() && new File(configFilePath).isFile()) {
                logger.info(" API :: Loaded config file:{}", configFilePath);
                return new BufferedInputStream(new FileInputStream(configFilePath));
            }
        } catch (Exception e) {
            throw new InitializationException(" API :: load config file failed.", e);
        }
        return null;
    }

    /**
     * Same checks as the JVM property lookup, using the UNION_API_CONFIG_FILE environment
     * variable.
     */
    private static InputStream loadConfigFileFromEnv() {
        try {
            String configFilePath = System.getenv(ENV_FILE);
            logger.info("Try to load config file from Env property [{}]:{}", ENV_FILE, configFilePath);
            if (configFilePath != null && new File(configFilePath).exists() && new File(configFilePath).isFile()) {
                logger.info(" API :: Loaded config file:{}", configFilePath);
                return new BufferedInputStream(new FileInputStream(configFilePath));
            }
        } catch (Exception e) {
            throw new InitializationException(" API :: load config file failed.", e);
        }
        return null;
    }

    /**
     * Looks beside the code source of Loader. For a path ending in .jar or .zip, the file name is
     * joined to the archive's directory, so "/lib/api.jar" gives "/lib/" + fileName. Any other
     * path is treated as a directory. Returns null when nothing is there.
     */
    static InputStream loadConfigFileFromLoaderClass(String fileName) {
        String configFilePath = "";
        String path = UnionStr.codeSourcePath(Loader.class);
        logger.info(" API :: Try to load config file path from Loader.class path:{}", path);
        //API jar package config
        if (path.endsWith(".zip") || path.endsWith(".jar")) {
            configFilePath = path.substring(0, path.lastIndexOf("/") + 1) + fileName;
        } else {
            configFilePath = (path.endsWith("/") ? path : path + "/") + fileName;
        }
        File file = new File(configFilePath);
        if (file.exists() && file.isFile()) {
            try {
                return new BufferedInputStream(new FileInputStream(configFilePath));
            } catch (FileNotFoundException e) {
                throw new InitializationException(" API :: load config file failed.");
            }
        } else {
            logger.info(" API :: {} is not file or nonexists.", configFilePath);
        }
        return null;
    }

    static InputStream loadConfigFileFromClassLoader(String fileName) {
        logger.info(" API :: try to load config file from ClassLoader.");
        // The null entry is skipped by the loop. The rest are tried in order: the thread's context
        // loader, Loader's own loader, then the system loader.
        ClassLoader[] classLoaders = new ClassLoader[]{
                null,
                Thread.currentThread().getContextClassLoader(),
                Loader.class.getClassLoader(),
                ClassLoader.getSystemClassLoader()
        };
        for (ClassLoader classLoader : classLoaders) {
            if (null != classLoader) {
                logger.info(" API :: try to load config file with name:{}, classloader:{}", fileName, classLoader.toString());
                InputStream returnValue = classLoader.getResourceAsStream(fileName);
                logger.info(" API :: try to load config file with name:/{}, classloader:{}", fileName, classLoader.toString());
                if (null != returnValue) {
                    logger.info(" API :: found resource: {}", classLoader.getResource(fileName));
                    return new BufferedInputStream(returnValue);
                }
                // Each loader is also asked for the name with a leading '/', before moving on to
                // the next loader.
                returnValue = classLoader.getResourceAsStream("/" + fileName);
                if (null != returnValue) {
                    logger.info(" API :: found resource: {}", classLoader.getResource("/" + fileName));
                    return new BufferedInputStream(returnValue);
                }
            }
        }
        logger.info(" API :: can not load config file from ClassLoader.");
        return null;
    }

    /**
     * serverList.conf 配置文件加载顺序：
     * JVM property --> UNION_API_CONFIG_FILE --> classpath --> Loader.class path
     *
     * @return the config file stream
     */
    public static InputStream loadConfigFile() {
        InputStream inputStream;
        //1.options of JVM property
        inputStream = loadConfigFileFromJVMProperty();
        if (inputStream != null) {
            return inputStream;
        }
        //2.options of env
        inputStream = loadConfigFileFromEnv();
        if (inputStream != null) {
            return inputStream;
        }
        String filename;
        try {
            //3.options of filename
            filename = System.getProperty(CONFIG_FILE_NAME, DEFAULT_CONFIG_FILE);
        } catch (Exception e) {
            logger.error(" API :: load config file failed.", e);
            throw new InitializationException(" API :: load config file failed.", e);
        }
        //4.options of classpath
        inputStream = loadConfigFileFromClassLoader(filename);
        if (inputStream != null) {
            return inputStream;
        }
        //5.options of Loader.class.path
        inputStream = loadConfigFileFromLoaderClass(filename);
        if (inputStream != null) {
            return inputStream;
        }
        // Reached only when all four lookups return null.
        logger.error(" API :: load config file failed.");
        throw new InitializationException(" API :: load config file failed.");
    }


    /**
     * Returns the instance's own map rather than a copy; the same holds for the other map getters
     * below.
     */
    public final Map<String, UnionServerGroup> getMasterServers() {
        return masterServers;
    }

    public final Map<String, UnionServerGroup> getBackupServers() {
        return backupServers;
    }

    public Map<String, String> getSslBox() {
        return sslBox;
    }

    public boolean isEnableSSL() {
        return this.enableSSL;
    }

    public SSLConfiger getSSLConfiger() {
        return sslConfiger;
    }

    public boolean isEnableLoadBalance() {
        return enableLoadBalance;
    }

    Map<String, String> getCustomServersMap() {
        return customServersMap;
    }

    public Map<String, String> getGmsslBox() {
        return gmsslBox;
    }
}
