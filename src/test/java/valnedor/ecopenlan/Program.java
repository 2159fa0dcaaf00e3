/*
 * Starts a program from stubs/bin with stderr merged. A daemon thread pushes each output line into
 * lines, and await() scans a queue for a matching line within 20 s. The static await() also serves
 * other queues filled by the tests, and close() destroys the program and waits for it.
 */
package valnedor.ecopenlan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.fail;

/** A stand-in program from stubs/bin, its output lines as they come. */
public final class Program implements AutoCloseable {
    public final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final Process process;

    public Program(String... command) throws IOException {
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread t = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null;) lines.add(line);
            } catch (IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** The gateway stand-in with these arguments, on the SSDP port the tests point the mod at. */
    public static Program router(String... args) throws Exception {
        // The router listens on the port of the same property the mod searches, so both meet.
        String ssdp = System.getProperty("ecopenlan.ssdp");
        String[] command = new String[args.length + 2];
        command[0] = "stubs/bin/router";
        System.arraycopy(args, 0, command, 1, args.length);
        command[args.length + 1] = ssdp.substring(ssdp.indexOf(':') + 1);
        Program router = new Program(command);
        // Waiting for this line keeps the mod's search from going out before the router listens.
        router.await("gateway for");
        return router;
    }

    public Matcher await(String regex) throws InterruptedException {
        return await(lines, regex);
    }

    /** Skips lines until one matches, for at most 20 s. */
    public static Matcher await(BlockingQueue<String> lines, String regex) throws InterruptedException {
        Pattern p = Pattern.compile(regex);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // Polls with the time left. When the deadline passes, poll returns null and the loop ends.
        for (String line; (line = lines.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null;) {
            Matcher m = p.matcher(line);
            if (m.find()) return m;
        }
        // fail() throws; the return only satisfies the compiler.
        return fail("no line matching " + regex);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waiting for the exit ensures the router is gone before the next test starts its own.
        process.waitFor();
    }
}
