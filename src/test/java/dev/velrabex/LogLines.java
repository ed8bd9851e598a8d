/*
 * Collects what a start logs so tests can wait for given lines. One factory hangs a handler on a
 * named java.util.logging logger and the other tees standard error; both append to an in-memory
 * buffer that await polls. Nothing is ever detached, so handlers and the tee stay in place for the
 * rest of the run.
 */
package dev.velrabex;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What a start logs: through java.util.logging (Bukkit), or on standard error (SLF4J, and log4j through it). */
public final class LogLines {

    private final ByteArrayOutputStream text = new ByteArrayOutputStream();
    /**
     * Held here because java.util.logging keeps loggers only weakly; without this reference the
     * logger and its handler could be collected and lines lost.
     */
    private Logger logger;

    private LogLines() {
    }

    public static LogLines of(String loggerName) {
        LogLines lines = new LogLines();
        lines.logger = Logger.getLogger(loggerName);
        lines.logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Records the raw message, without filling any {0}-style parameters, as one line
                // per record.
                lines.text.writeBytes((record.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return lines;
    }

    public static LogLines ofStandardError() {
        LogLines lines = new LogLines();
        PrintStream original = System.err;
        // Every byte still reaches the previous standard error, so output stays visible while it
        // is captured; autoflush is on.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                lines.text.write(b);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                original.write(bytes, offset, length);
                lines.text.write(bytes, offset, length);
            }
        }, true, StandardCharsets.UTF_8));
        return lines;
    }

    public String text() {
        return text.toString(StandardCharsets.UTF_8);
    }

    /** Waits for a line matching the pattern; gives its first group, or the whole match. */
    public String await(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        // Polls up to 600 times at 100 ms, about a minute, and rescans the whole text each time,
        // so a line logged before the call also matches.
        for (int i = 0; i < 600; i++) {
            Matcher matcher = pattern.matcher(text());
            if (matcher.find()) {
                return matcher.group(matcher.groupCount() > 0 ? 1 : 0);
            }
            Thread.sleep(100);
        }
        // fail always throws; the return only gives the method its value type.
        return fail("No line matching " + regex + " in:\n" + text());
    }
}
