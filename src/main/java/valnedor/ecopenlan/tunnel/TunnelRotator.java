/*
 * Keeps a rotating set of public TCP tunnels in front of a VoiceBridge ingress. start() runs
 * rotate() on one daemon thread. Each pass makes a fresh Ingress, launches one client program per
 * configured provider and waits up to START_SECONDS for each to print its public address. The
 * joined addresses go to ResumeHost, VoiceBridge and the listener through publish(). The previous
 * generation is then handed to a retire thread, and the loop sleeps rotateSeconds. Every
 * generation that may still run sits in live so stop() can end its programs, and the monitor plus
 * stopped keep the listener silent once stop() has run.
 */
package valnedor.ecopenlan.tunnel;

import valnedor.ecopenlan.config.Settings;
import valnedor.ecopenlan.resume.ResumeHost;
import valnedor.ecopenlan.voice.VoiceBridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Публичные TCP-туннели перед прокси {@link VoiceBridge}. Поколение - новый вход прокси и по
 * туннелю на каждого провайдера из {@link Settings#providers}; каждые rotateSeconds поднимается
 * новое поколение, а старое закрывается через overlapSeconds, но не раньше, чем через его вход
 * перестанут идти обычные игровые соединения (у них нет резюма).
 */
public final class TunnelRotator {

    /**
     * Callbacks come from the rotation thread and from per-tunnel reader threads. They always run
     * inside publish() or error(), so under the rotator's monitor.
     */
    public interface Listener {
        /** hp: the generation's public host:port list joined by '|', in providers order. */
        void onAddress(String hp, boolean first);

        /**
         * Called once per failed or dropped tunnel, and once when a whole generation brings up
         * nothing. Rotation goes on after each of these. It ends only when creating the ingress
         * fails.
         */
        void onError(String message);
    }

    /** How long a tunnel program may take to print its public address. */
    private static final int START_SECONDS = 30;
    /** Pause before trying again when no tunnel of a generation came up. */
    private static final int RETRY_SECONDS = 30;

    private final Listener listener;
    /**
     * A generation is added before open() so a stop() during the start-up wait can still destroy
     * its programs. It is removed when retired or when none of its tunnels came up.
     */
    private final List<Generation> live = new CopyOnWriteArrayList<>();
    /**
     * Written only inside the monitor and read without it by the rotation, retire and reader
     * threads.
     */
    private volatile boolean stopped;
    private Thread thread;

    public TunnelRotator(Listener listener) {
        this.listener = listener;
    }

    /**
     * Daemon, so a running rotation never keeps the JVM alive.
     */
    public synchronized void start() {
        thread = new Thread(this::rotate, "ECOpenLan-Tunnel");
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends every tunnel program and the rotation; the listener hears nothing after this. */
    public void stop() {
        // Setting the flag under the monitor waits for any publish() or error() in progress. Once
        // this block is left, their stopped check makes every later callback return early.
        synchronized (this) {
            stopped = true;
            if (thread != null) thread.interrupt();
        }
        // Ending runs outside the lock. Tunnel.end() acts only once, so a generation that a retire
        // thread or a failing reader ends at the same moment is not destroyed twice.
        for (Generation g : live) g.end();
        live.clear();
    }

    private void rotate() {
        // Stays true until the first successful publish, however many empty generations came
        // before it.
        boolean first = true;
        Generation previous = null;
        while (!stopped) {
            Generation g;
            try {
                g = new Generation(VoiceBridge.newIngress());
            } catch (IOException e) {
                error("Туннель не запущен: " + e.getMessage());
                return;
            }
            // Registered before open() because open() may block for up to START_SECONDS.
            live.add(g);
            String hp = g.open();
            // stop() may have run during open(). This generation is then ended at once and never
            // published.
            if (stopped) {
                g.end();
                return;
            }
            // Empty only when no provider printed an address in time. For example, providers
            // "nosuch" yields no tunnel, so hp is "" and the loop retries after RETRY_SECONDS.
            if (hp.isEmpty()) {
                g.end();
                live.remove(g);
                error("Ни один туннель не поднялся, повтор через " + RETRY_SECONDS + " с");
                // pause() is false on interrupt or stop, which ends the rotation.
                if (!pause(RETRY_SECONDS)) return;
                continue;
            }
            publish(hp, first);
            first = false;
            // The old generation is retired only after the new address is out, so its overlap time
            // counts from the publication.
            if (previous != null) retire(previous);
            previous = g;
            if (!pause(Settings.rotateSeconds)) return;
        }
    }

    /**
     * Synchronized with stop(), so nothing is set or announced after stop() returns. The hosts
     * learn the address before the listener hears it.
     */
    private synchronized void publish(String hp, boolean first) {
        if (stopped) return;
        ResumeHost.setCurrentAddr(hp);
        VoiceBridge.setTunnelHost(hp);
        listener.onAddress(hp, first);
    }

    private synchronized void error(String message) {
        if (!stopped) listener.onError(message);
    }

    /** The old generation ends overlapSeconds after the new one is published, once no plain game connection uses it. */
    private void retire(Generation old) {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(Settings.overlapSeconds * 1000L);
                while (!stopped && old.ingress.plainCount() > 0) Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            old.end();
            live.remove(old);
        }, "ECOpenLan-Tunnel-Retire");
        t.setDaemon(true);
        t.start();
    }

    /**
     * For example, pause(30) sleeps 30 000 ms; the long multiply keeps large settings from
     * overflowing int. stop() interrupts the rotation thread, so the sleep ends early and this
     * returns false.
     */
    private boolean pause(int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            return false;
        }
        return !stopped;
    }

    /** A tunnel service: its client program and the line in which it names the public address. */
    private enum Provider {
        /**
         * The first argument is the text that precedes host:port in the program's output. The rest
         * is the command line, in which %d becomes the local ingress port.
         */
        PINGGY("tcp://", "ssh", "-p", "443", "-o", "StrictHostKeyChecking=no", "-o", "ServerAliveInterval=30",
                "-R0:127.0.0.1:%d", "tcp@a.pinggy.io"),
        SERVEO("Forwarding TCP connections from ", "ssh", "-o", "StrictHostKeyChecking=no", "-o",
                "ServerAliveInterval=30", "-R", "0:127.0.0.1:%d", "serveo.net"),
        BORE("listening at ", "bore", "local", "%d", "--to", "bore.pub");

        final Pattern address;
        final String[] command;

        Provider(String lead, String... command) {
            // The lead is quoted so its text matches literally. Group 1 takes host characters, a
            // colon and digits; for example, "listening at bore.pub:41234" gives "bore.pub:41234".
            this.address = Pattern.compile(Pattern.quote(lead) + "([A-Za-z0-9.\\-]+:\\d+)");
            this.command = command;
        }

        List<String> command(int port) {
            return Arrays.stream(command).map(a -> a.replace("%d", String.valueOf(port))).toList();
        }
    }

    /**
     * One ingress and the tunnels pointing at it, always ended as a unit.
     */
    private final class Generation {
        final VoiceBridge.Ingress ingress;
        /**
         * Copy-on-write because stop() or a retire thread may iterate it while open() is still
         * adding.
         */
        final List<Tunnel> tunnels = new CopyOnWriteArrayList<>();

        Generation(VoiceBridge.Ingress ingress) {
            this.ingress = ingress;
        }

        /** Starts a tunnel per provider and returns the addresses that came up, '|'-joined in providers order. */
        String open() {
            // Blank entries are skipped and names trimmed, so "pinggy, ,bore" starts two tunnels.
            // An unknown name still gets a Tunnel, which reports itself failed at once.
            for (String name : Settings.providers.split(",")) {
                if (!name.isBlank()) tunnels.add(new Tunnel(name.trim(), ingress.port));
            }
            // One deadline for all tunnels, which start together. The whole wait is at most
            // START_SECONDS, not that much per provider.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(START_SECONDS);
            StringBuilder hp = new StringBuilder();
            // Awaiting in providers order keeps the joined string in that order. A failed tunnel
            // leaves no placeholder, so with pinggy,bore,serveo and bore down the result is
            // "pinggy address|serveo address".
            for (Tunnel t : tunnels) {
                String a = t.await(deadline);
                if (a == null) continue;
                if (hp.length() > 0) hp.append('|');
                hp.append(a);
            }
            return hp.toString();
        }

        void end() {
            for (Tunnel t : tunnels) t.end();
        }
    }

    /**
     * Owns one client program. Its reader thread sets address and releases up. end() may be
     * reached from the reader, rotation, retire or stop() threads.
     */
    private final class Tunnel {
        final String name;
        /**
         * Released by the first address or by end(), so await() never waits past the tunnel's end.
         */
        final CountDownLatch up = new CountDownLatch(1);
        volatile String address;
        /**
         * Stays null when the provider is unknown or the program could not be started.
         */
        private Process process;
        private boolean ended;

        Tunnel(String name, int port) {
            this.name = name;
            Provider provider;
            try {
                // Upper-casing with the ROOT locale keeps the letter mapping independent of the
                // system language.
                provider = Provider.valueOf(name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                fail("Неизвестный провайдер туннеля: " + name);
                return;
            }
            try {
                // Merging stderr lets one reader see every line, wherever the program prints its
                // address.
                process = new ProcessBuilder(provider.command(port)).redirectErrorStream(true).start();
            } catch (IOException e) {
                fail("Не удалось запустить туннель " + name + ": " + e.getMessage());
                return;
            }
            Thread t = new Thread(() -> read(provider), "ECOpenLan-Tunnel-" + name);
            t.setDaemon(true);
            t.start();
        }

        /**
         * Echoes every line and keeps only the first address match. Reading continues afterwards
         * so the program's output pipe never fills and blocks it.
         */
        private void read(Provider provider) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null;) {
                    System.out.println("[ECOpenLan][tunnel] " + name + ": " + line);
                    Matcher m = provider.address.matcher(line);
                    if (address == null && m.find()) {
                        address = m.group(1);
                        up.countDown();
                    }
                }
            } catch (IOException ignored) {
            }
            // The program ended by itself, not through end().
            fail(address == null ? "Туннель " + name + " не поднялся" : "Туннель " + name + " (" + address + ") оборвался");
        }

        /** The public address, or null when the tunnel did not come up by the deadline. */
        String await(long deadline) {
            // Waits only for what is left of the shared deadline. A deadline already past gives a
            // negative wait, which returns at once.
            try {
                up.await(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the rotation thread's next pause() sees it and
                // stops.
                Thread.currentThread().interrupt();
            }
            // A tunnel that is late is ended here. If it had already failed, fail() stays quiet,
            // so each tunnel reports at most one error.
            if (address == null) fail("Туннель " + name + " не поднялся за " + START_SECONDS + " с");
            return address;
        }

        /** Reports the failure unless this tunnel has already ended, then ends it. */
        private void fail(String message) {
            // end() is true only for the first caller. A program destroyed by end() makes read()
            // call fail() again, and that second call reports nothing.
            if (end()) error(message);
        }

        /** Ends the program; true only for the first call. */
        synchronized boolean end() {
            if (ended) return false;
            ended = true;
            up.countDown();
            // Destroying the process ends its output stream, which lets the reader thread finish.
            if (process != null) process.destroy();
            return true;
        }
    }
}
