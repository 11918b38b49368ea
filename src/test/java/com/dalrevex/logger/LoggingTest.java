/*
 * Runs LoggingScenario in a fresh URLClassLoader with a null parent. Every library class,
 * including LoggerFactory and its static settings, is therefore loaded anew from library and reads
 * the api-log.properties written into a per-test temporary folder. run writes that file, builds
 * the class path, optionally adds SLF4J with its simple binding, and invokes the scenario
 * reflectively. read then inspects the files the logger produced under the same folder.
 */
package com.dalrevex.logger;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each case loads the library in a class loader of its own, with its own api-log.properties and
 * with or without SLF4J, as a caller's program would start.
 */
public class LoggingTest {

    private File dir;
    /**
     * Not final because the space-in-path test points it at a copied folder before calling run.
     */
    private URL library = location(LoggerFactory.class);

    @Before
    public void folder() throws Exception {
        // A new temporary folder per test keeps each case's properties and log files apart.
        dir = Files.createTempDirectory("logging").toFile();
    }

    private static URL location(Class<?> clazz) {
        return clazz.getProtectionDomain().getCodeSource().getLocation();
    }

    private String run(String properties, boolean slf4j, int lines) throws Exception {
        // The log path is set inside the temp folder and console output is turned off. The case's
        // own lines follow, so an api.log.path= given by a case comes after the default one.
        Files.write(new File(dir, "api-log.properties").toPath(),
                ("api.log.path=" + new File(dir, "log").getPath() + "\napi.log.enable-console=false\n" + properties)
                        .getBytes(StandardCharsets.UTF_8));
        // dir comes first so its api-log.properties is found before any copy on a later entry, and
        // the test classes are there because LoggingScenario lives in them. With slf4j false,
        // SLF4J is absent from the loader and the library must work without it.
        URL[] urls = slf4j
                ? new URL[]{dir.toURI().toURL(), library, location(LoggingTest.class),
                location(org.slf4j.LoggerFactory.class), location(org.slf4j.simple.SimpleLogger.class)}
                : new URL[]{dir.toURI().toURL(), library, location(LoggingTest.class)};
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // With a null parent only bootstrap classes are shared, so the library classes the
        // scenario uses are separate copies whose static state starts empty.
        try (URLClassLoader loader = new URLClassLoader(urls, null)) {
            // Code that looks up resources or classes through the thread's context loader sees the
            // new loader; finally restores the old one even when the scenario throws.
            thread.setContextClassLoader(loader);
            // Reflection is needed because this LoggingScenario is a different class from the one
            // compiled here; the cast works because String comes from the bootstrap loader in
            // both.
            return (String) loader.loadClass(LoggingScenario.class.getName()).getMethod("run", int.class).invoke(null, lines);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fileLoggerWritesItsLevelAndFormatToTheFileAndAppenders() throws Exception {
        // Level info hides debug, the time format fixes the date prefix, and appender svc routes
        // loggers under com.dalrevex.service into log/svc.log.
        String accNo = run("api.log.force=true\napi.log.level=info\napi.log.time-format=yyyy/MM/dd\n"
                + "api.log.appender=svc\napi.log.appender.svc.classes=com.dalrevex.service\n", true, 0);
        String log = read("log/api.log");
        // The first line must be the info line, with a yyyy/MM/dd date, a bracketed number, the
        // level, the logger name and the filled-in message. The debug line before it is absent.
        assertTrue(log, log.matches("(?s)\\d{4}/\\d\\d/\\d\\d \\[\\d+\\] INFO com\\.dalrevex\\.scenario\\.Caller - shown a and 2\n.*"));
        assertTrue(log, log.contains("ERROR com.dalrevex.scenario.Caller - failed\njava.lang.IllegalStateException: boom"));
        assertFalse(log, log.contains("hidden"));

        // Both sensitive fields appear as name, a five-digit length and six asterisks in the
        // logged request, while the server still received and echoed the real account number.
        assertTrue(log, log.contains("accNo00006******") && log.contains("pinBlock00006******"));
        assertFalse(log, log.contains("6222020200112233445"));
        assertEquals("6222020200112233445", accNo);

        // The appender file gets the library's request line but no Caller line, since only loggers
        // under com.dalrevex.service go to it.
        String appender = read("log/svc.log");
        assertTrue(appender, appender.contains("INFO com.dalrevex.service.ServiceExecutor - Request Message::"));
        assertFalse(appender, appender.contains("Caller"));
    }

    @Test
    public void everyRotationKeepsTheNewestLinesInTheFileAndTheAppendersFile() throws Exception {
        run("api.log.max-size=10\napi.log.max-logfile=3\n"
                + "api.log.appender=caller\napi.log.appender.caller.classes=com.dalrevex.scenario\n", false, 8);
        // The appender for com.dalrevex.scenario rotates the same way in its own caller.log.
        for (String name : new String[]{"log/api.log", "log/caller.log"}) {
            String[] files = {name, name + ".0", name + ".1", name + ".2"};
            for (int i = 0; i < files.length; i++) {
                String text = read(files[i]);
                assertTrue(files[i] + ": " + text, text.matches("[^\n]* - line " + (7 - i) + " of a rotated log file\n"));
            }
            assertFalse(new File(dir, name + ".3").exists());
        }
    }

    @Test
    public void withoutAPathTheLogGoesInsideAClassesFolderWhoseNameHasASpace() throws Exception {
        // Assumes library is a folder. Files.walk lists each directory before its contents, so
        // every directory is copied before the files inside it.
        Path from = Paths.get(library.toURI()), to = new File(dir, "my classes").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(from.relativize(file).toString()));
            }
        }
        // The scenario now loads the library from the copy, so an empty api.log.path puts the log
        // under that copied folder, whose URL spells the space as %20.
        library = to.toUri().toURL();
        run("api.log.path=\n", false, 0);
        assertTrue(read("my classes/log/api.log").contains("shown a and 2"));
    }

    @Test
    public void anUnknownLevelGivesInfoAndABadSizeTheDefault() throws Exception {
        // An unknown level falls back to info, so debug stays hidden. An unreadable max-size keeps
        // a default limit that 40 short lines do not reach, so no .0 file appears.
        run("api.log.level=verbose\napi.log.max-size=abc\n", false, 40);
        String log = read("log/api.log");
        assertTrue(log.contains("shown a and 2"));
        assertFalse(log.contains("hidden"));
        assertFalse(new File(dir, "log/api.log.0").exists());
    }

    @Test
    public void withSlf4jTheMessagesGoThroughSlf4j() throws Exception {
        File slf4jLog = new File(dir, "slf4j.log");
        // SLF4J's simple logger reads these system properties when it starts in the new class
        // loader. Afterwards the file setting is cleared and the level is set to off for the rest
        // of the JVM.
        System.setProperty("org.slf4j.simpleLogger.logFile", slf4jLog.getPath());
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        try {
            run("", true, 0);
        } finally {
            System.clearProperty("org.slf4j.simpleLogger.logFile");
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "off");
        }
        String log = read("slf4j.log");
        assertTrue(log, log.contains("INFO com.dalrevex.scenario.Caller - shown a and 2"));
        assertTrue(log, log.contains("accNo00006******"));
        assertFalse(log, log.contains("hidden"));
        // With SLF4J present, the library's own file logger creates no api.log.
        assertFalse(new File(dir, "log/api.log").exists());
    }
}
