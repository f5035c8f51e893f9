package cc.welbetix.xpclock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Test helper for the Lark webhook stand-in (stubs/lark). start() runs stubs/lark/start.sh once per
 * JVM; the stub then answers https://open.larksuite.com and https://open.feishu.cn on 127.0.0.1:443,
 * reached through surefire's argLine (jdk.net.hosts.file and javax.net.ssl.trustStore, both in
 * target/lark). A stub this JVM started is stopped when the JVM exits; one already running is left.
 * Hook tokens starting with "reject" get code 19024; see stubs/lark/README.md.
 */
final class LarkStubServer {
    static final Path DIR = Path.of(System.getProperty("user.dir"), "target", "lark");
    private static boolean started;

    private LarkStubServer() {}

    static synchronized void start() {
        if (started) return;
        try {
            Process process = new ProcessBuilder("bash", "stubs/lark/start.sh")
                    .directory(new java.io.File(System.getProperty("user.dir")))
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IllegalStateException("Lark stub did not start:\n" + output);
            if (output.contains("started")) {
                long pid = Long.parseLong(Files.readString(DIR.resolve("pid")).trim());
                Runtime.getRuntime().addShutdownHook(new Thread(
                        () -> ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy)));
            }
            started = true;
        } catch (IOException | InterruptedException error) {
            throw new IllegalStateException("Lark stub did not start", error);
        }
    }

    /**
     * Lines logged by the stub, one JSON object per request, oldest first, with the fields time, host,
     * path, status, code, text (the message text, null when malformed) and body (the raw body).
     */
    static List<String> received() {
        try {
            return Files.readAllLines(DIR.resolve("received.log"), StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Empties the log, so that received() shows only what comes after. */
    static void clear() {
        try {
            Files.writeString(DIR.resolve("received.log"), "");
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Makes every following request answer with this HTTP status (the body is unchanged), or
     * restores normal answers when status is 0. HelpContent judges only the HTTP status.
     */
    static void forceStatus(int status) {
        try {
            Path file = DIR.resolve("status");
            if (status == 0) Files.deleteIfExists(file);
            else Files.writeString(file, Integer.toString(status));
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }
}
