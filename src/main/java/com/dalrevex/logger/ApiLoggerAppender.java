/*
 * Appends log lines to one file and rolls it over by size. Each writeLog call checks the live
 * file's length. When it is over the limit, the call shifts the numbered backups and renames the
 * live file to .0, then appends the message and a newline and closes the stream again. The name,
 * filename and classes values are only stored and returned.
 */
package com.dalrevex.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ApiLoggerAppender {

    private final String name;
    private final String filename, classes;
    /**
     * Live file that is written to and renamed away on rotation; its path is the same as filename.
     */
    private File logfile;
    private OutputStream stream;
    /**
     * Both limits are copied from the main logger configuration when the appender is built.
     */
    private int maxSizeBytes, maxLogFileCount;

    public ApiLoggerAppender(String name, String filename, String classes, File file, int maxSize, int maxLogFileCount) {
        this.name = name;
        this.classes = classes;
        this.logfile = file;
        this.filename = filename;
        this.maxSizeBytes = maxSize;
        this.maxLogFileCount = maxLogFileCount;
    }

    public String getName() {
        return this.name;
    }

    public String getFilename() {
        return this.filename;
    }

    public String getClasses() {
        return this.classes;
    }

    /**
     * Rotation only happens when the length is already greater than maxSizeBytes, so a file can
     * pass the limit by one message. For example, with a limit of 100, a 90-byte file takes a
     * 20-byte message and becomes 111 bytes, and the next call rotates it.
     */
    synchronized void writeLog(String message) {
        try {
            // 判断文件是否已到最大尺寸
            if (logfile.isFile() && logfile.exists() && logfile.length() > maxSizeBytes) {
                // Every backup moves up one, the oldest (.maxLogFileCount-1) being overwritten. For
                // example, with 3 backups .1 moves to .2, then .0 to .1, and the live file becomes .0.
                // 此时需要将文件重命名
                // 重命名文件，循环 maxLogFileCount - 1 到 1 之间的范围
                for (int i = maxLogFileCount - 1; i > 0; i--) {
                    // 目标文件，例如 api.log.2
                    File rename = new File(filename + "." + i);
                    // 上级文件，例如 api.log.1
                    File exist = new File(filename + "." + (i - 1));
                    if (exist.isFile() && exist.exists()) {
                        exist.renameTo(rename);
                    }
                }
                // 最后重名原始日志文件 api.log -> api.log.0
                logfile.renameTo(new File(filename + ".0"));
            }

            // 写入新的文件
            stream = new FileOutputStream(logfile, true);
            // getBytes uses the platform default charset, so the bytes on disk depend on the JVM's
            // encoding.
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

}
