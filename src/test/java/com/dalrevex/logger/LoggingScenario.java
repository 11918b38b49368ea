package com.dalrevex.logger;

import com.dalrevex.config.Loader;
import com.dalrevex.service.ServiceExecutor;
import com.dalrevex.stub.StubPlatformServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Runs in a class loader of its own (see LoggingTest), so that the logger settings are read
 * afresh: logs a few lines, sends an E140 request with fields that must be masked, then logs the
 * given number of numbered lines.
 */
public final class LoggingScenario {

    private LoggingScenario() {
    }

    /** Returns the accNo that the stand-in server received and echoed. */
    public static String run(int lines) throws Exception {
        Logger log = LoggerFactory.getLogger("com.dalrevex.scenario.Caller");
        log.debug("hidden {}", 1);
        log.info("shown {} and {}", "a", 2);
        log.error("failed", new IllegalStateException("boom"));
        String accNo;
        try (StubPlatformServer server = new StubPlatformServer(0, 2, null, false)) {
            String config = "[CSSP][sys][app][2000][2][30][0][10]\n{CSSP}\n[127.0.0.1][" + server.getPort() + "]\n";
            Loader.getInstance(Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8)), null);
            accNo = ServiceExecutor.service("E140").addBody("accNo", "6222020200112233445")
                    .addBody("pinBlock", new byte[]{1, 2, 3}).execute().getBody().getAsString("accNo");
        }
        for (int i = 0; i < lines; i++) {
            log.info("line {} of a rotated log file", i);
        }
        return accNo;
    }
}
