/*
 * Loads the logging settings once, held by the single enum constant, from api-log.properties, and
 * decides whether this built-in logger or SLF4J is used. When the built-in logger is on, it
 * resolves console output, size and file-count limits, the log directory, level, time format and
 * extra appenders, and falls back to defaults for missing or bad values. It is also the shared
 * writer for the main log file, with rollover, and it provides the formatted current time and the
 * process id.
 */
package com.dalrevex.logger;

import com.dalrevex.utils.Checker;
import com.dalrevex.utils.UnionStr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Api logger 配置信息
 *
 */
enum ApiLoggerProperties {

    /**
     * The enum constant is built once, on first use of the enum, so all settings and file state
     * live on this one instance.
     */
    INSTANCE;

    // 默认单个日志文件大小限制 50M
    private static final int DEFAULT_MAX_LOGFILE_SIZE = 50 * 1024 * 1024;
    // 默认日志文件限制为 10 个
    private static final int DEFAULT_LOGFILE_COUNT = 10;
    /**
     * Looked up first next to the code source, then on the classpath.
     */
    private static final String CONFIG_FILENAME = "api-log.properties";
    /**
     * True when api.log.force is set or SLF4J cannot be loaded.
     */
    private final boolean enable;

    // 配置信息
    private boolean enableConsole;
    private int maxSizeBytes;
    private String filename;
    private Level level;
    private int maxLogFileCount;
    private DateFormat format;
    /**
     * Filled only from api.log.appender; each entry copies the main size and count limits.
     */
    private final List<ApiLoggerAppender> appender = new ArrayList<ApiLoggerAppender>();

    // 文件写入
    private File logfile;
    /**
     * Opened and closed inside each writeLog call; no handle stays open between messages.
     */
    private OutputStream stream;


    ApiLoggerProperties() {
        // 加载默认配置
        Properties properties = new Properties();
        // A file next to the code source wins, and the classpath is tried only when that returns
        // null. A load failure is reported and leaves properties empty, so every key then falls
        // back to its default.
        InputStream in = loadWithRelativePath();
        try {
            if (in != null) {
                // 加载项目根路径下第一个配置文件 api-log.properties
                properties.load(in);
            } else {
                // 加载项目 classpath:/ 下第一个配置文件 api-log.properties
                in = loadWithClassLoader();
                if (in != null) {
                    properties.load(in);
                }
            }
        } catch (Exception e) {
            Util.report("Load api-log.properties failed.", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        // Only the text "true", in any case, forces the built-in logger.
        boolean forceUseApiLogger = "true".equalsIgnoreCase(properties.getProperty("api.log.force"));
        // When SLF4J loads and force is off, the constructor stops here. Level, format, filename
        // and logfile stay null, the limits stay 0 and the appender list stays empty.
        if (!forceUseApiLogger && !noneSlf4j()) {
            enable = false;
            return;
        } else {
            enable = true;
        }
        // 是否输出到控制台
        this.enableConsole = !"false".equalsIgnoreCase(properties.getProperty("api.log.enable-console"));

        // 单个文件限制
        try {
            // A value that does not parse, such as "abc", falls into the catch; "0" or "-5" is
            // replaced on the next line. Both cases end at the default of 52,428,800 bytes.
            this.maxSizeBytes = Integer.parseInt(getProperty(properties, "api.log.max-size", "" + DEFAULT_MAX_LOGFILE_SIZE));
            this.maxSizeBytes = this.maxSizeBytes <= 0 ? DEFAULT_MAX_LOGFILE_SIZE : this.maxSizeBytes;
        } catch (Exception e) {
            Util.report("api.log.max-size config error, use default.", e);
            this.maxSizeBytes = DEFAULT_MAX_LOGFILE_SIZE;
        }

        // 日志文件名
        this.filename = createLogDir(properties) + getProperty(properties, "api.log.filename", "api.log");
        this.logfile = new File(filename);

        // 日志记录级别
        this.level = convertLevel(properties);

        // 日志文件数量限制
        try {
            // Same fallback as the size limit. For example, "3" lets rotation keep the backups .0,
            // .1 and .2 beside the live file.
            this.maxLogFileCount = Integer.parseInt(getProperty(properties, "api.log.max-logfile", "" + DEFAULT_LOGFILE_COUNT));
            this.maxLogFileCount = this.maxLogFileCount <= 0 ? DEFAULT_LOGFILE_COUNT : this.maxLogFileCount;
        } catch (Exception e) {
            Util.report("api.log.max-logfile config error, use default.", e);
            this.maxLogFileCount = DEFAULT_LOGFILE_COUNT;
        }

        // 输出格式
        try {
            // SimpleDateFormat rejects an invalid pattern with an exception, which is caught and
            // replaced by the default pattern.
            this.format = new SimpleDateFormat(getProperty(properties, "api.log.time-format", "yyyy-MM-dd HH:mm:ss.SSS"));
        } catch (Exception e) {
            Util.report("api.log.time-format config error, use default.", e);
            this.format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        }

        // Must run after maxSizeBytes and maxLogFileCount are set, because each appender copies
        // them.
        try {
            // api.log.appender=appender,client
            String appenderName = getProperty(properties, "api.log.appender", "");
            if (appenderName != null && appenderName.length() > 0) {
                // Names are not trimmed, so "appender, client" yields " client", and the space
                // becomes part of that appender's property keys.
                String[] names = appenderName.split(",");
                for (String name : names) {
                    // Appenders share the main log directory, and the file name defaults to the
                    // appender name plus ".log", for example client.log.
                    String filename = createLogDir(properties) + getProperty(properties, "api.log.appender." + name + ".filename", name + ".log");
                    String classes = getProperty(properties, "api.log.appender." + name + ".classes", "");
                    this.appender.add(new ApiLoggerAppender(name, filename, classes,
                            new File(filename), maxSizeBytes, maxLogFileCount));
                }
            }
        } catch (Exception e) {
            // A failure partway through the loop keeps the appenders already added.
            Util.report("api.log.appender config error, use default.", e);
        }
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<ApiLoggerAppender> getAppender() {
        return this.appender;
    }

    /**
     * Class.forName either returns the class or throws, so the result is false when SLF4J is
     * loadable and true when the lookup throws.
     */
    static boolean noneSlf4j() {
        try {
            return Class.forName("org.slf4j.LoggerFactory") == null;
        } catch (Exception ignore) {
        }
        return true;
    }

    /**
     * A whitespace-only value counts as missing; any other value is returned as is, without
     * trimming.
     */
    private String getProperty(Properties properties, String key, String defaultValue) {
        String value = properties.getProperty(key);
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        return value;
    }

    enum Level {

        /**
         * Declaration order sets the ordinals, from TRACE at 0 to ERROR at 4.
         */
        TRACE, DEBUG, INFO, WARN, ERROR;

        /**
         * Compares ordinals: DEBUG.lessThanOrEqual(WARN) is true (1 <= 4), and
         * ERROR.lessThanOrEqual(INFO) is false.
         */
        public boolean lessThanOrEqual(Level level) {
            return this.ordinal() <= level.ordinal();
        }
    }

    /**
     * The match ignores case. An unknown or blank value, such as "verbose" or "", matches no
     * constant and gives INFO.
     */
    private Level convertLevel(Properties properties) {
        String level = properties.getProperty("api.log.level", "info");
        for (Level l : Level.values()) {
            if (l.name().equalsIgnoreCase(level)) {
                return l;
            }
        }
        // default return INFO
        return Level.INFO;
    }

    /**
     * With no api.log.path, the directory is log/ beside the code source. The directory is created
     * when it is missing or when the path names a file, and the result is absolute and ends in a
     * separator.
     */
    private String createLogDir(Properties properties) {
        String path = properties.getProperty("api.log.path");
        if (path == null || path.trim().isEmpty()) {
            String temp = UnionStr.codeSourcePath(ApiLoggerProperties.class);
            // A jar or zip path keeps only its folder: /opt/app/lib/app.jar becomes
            // /opt/app/lib/log/, while a classes directory /opt/app/classes becomes
            // /opt/app/classes/log/.
            if (temp.endsWith(".zip") || temp.endsWith(".jar")) {
                path = temp.substring(0, temp.lastIndexOf("/") + 1);
            } else {
                path = temp.endsWith("/") ? temp : temp + "/";
            }
            path = path + "log/";
        }
        File file = new File(path);
        // The mkdirs result is passed to Checker.checkState with the given message; an existing
        // directory skips this step.
        if (!file.exists() || file.isFile()) {
            boolean result = file.mkdirs();
            Checker.checkState(result, "create log dir failed, please use plain English path.");
        }
        return file.getAbsolutePath() + File.separator;
    }

    // return null if config file not found.
    static InputStream loadWithRelativePath() {
        // 获取项目的根目录
        String path = UnionStr.codeSourcePath(ApiLoggerProperties.class);
        // Same derivation as createLogDir but without log/: /opt/app/lib/app.jar gives
        // /opt/app/lib/api-log.properties.
        String realPath = (!path.endsWith(".zip") && !path.endsWith(".jar")) ? ((path.endsWith("/") ? path : path + "/") + CONFIG_FILENAME) :
                (path.substring(0, path.lastIndexOf("/") + 1) + CONFIG_FILENAME);
        try {
            return new FileInputStream(realPath);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    static InputStream loadWithClassLoader() {
        // The null slot is skipped by the check below. The loaders are tried in order, each with
        // the plain name and then with a leading slash, and the first stream found is returned.
        final ClassLoader[] classLoaders = new ClassLoader[]{
                null,
                Thread.currentThread().getContextClassLoader(),
                ApiLoggerProperties.class.getClassLoader(),
                ClassLoader.getSystemClassLoader()
        };

        for (final ClassLoader classLoader : classLoaders) {
            if (null != classLoader) {
                InputStream returnValue = classLoader.getResourceAsStream(CONFIG_FILENAME);
                if (null != returnValue) {
                    return returnValue;
                }
                returnValue = classLoader.getResourceAsStream("/" + CONFIG_FILENAME);
                if (null != returnValue) {
                    return returnValue;
                }
            }
        }
        return null;
    }

    public Level getLevel() {
        return this.level;
    }

    /**
     * Console output comes first and sits outside the try, so file errors never stop it.
     */
    synchronized void writeLog(String message) {
        // 是否需要控制台输出
        if (this.enableConsole) {
            System.out.println(message);
        }
        try {
            // 判断文件是否已到最大尺寸
            if (logfile.isFile() && logfile.exists() && logfile.length() > maxSizeBytes) {
                // Rotation follows the same rules as ApiLoggerAppender.writeLog, applied to the
                // main log file.
                // 此时需要将文件重命名
                // 重命名文件，循环 maxLogFileCount - 1 到 1 之间的范围，最旧的备份被覆盖
                for (int i = this.maxLogFileCount - 1; i > 0; i--) {
                    // 目标文件，例如 api.log.2
                    File rename = new File(this.filename + "." + i);
                    // 上级文件，例如 api.log.1
                    File exist = new File(this.filename + "." + (i - 1));
                    if (exist.isFile() && exist.exists()) {
                        exist.renameTo(rename);
                    }
                }
                // 最后重名原始日志文件 api.log -> api.log.0
                logfile.renameTo(new File(this.filename + ".0"));
            }

            // 写入新的文件
            stream = new FileOutputStream(logfile, true);
            stream.write(message.getBytes());
            stream.write('\n');
            stream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignore) {
                }
            }
        }
    }


    // SimpleDateFormat isn't thread-safe, and every logger shares this one.
    synchronized String getCurrentTimeWithFormat() {
        return this.format.format(new Date(System.currentTimeMillis()));
    }

    String getProcessId() {
        final String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        // The runtime name is commonly "pid@host", for example "12345@server" gives "12345"; a
        // name with no "@" comes back whole.
        return jvmName.split("@")[0];
    }

    /**
     * LoggerFactory reads this to choose between the built-in and the SLF4J adapter.
     */
    public boolean useApiLogger() {
        return this.enable;
    }
}
