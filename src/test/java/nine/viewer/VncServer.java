/*
 * Starts a real VNC server as child processes for the tests and stops it on close. The constructor
 * picks a display and a port, optionally writes a password file with the matching passwd tool, and
 * launches the chosen server; for x11vnc it starts Xvfb first. It then blocks until the port is
 * listening. Started processes are kept in start order in procs so that close can stop them in
 * reverse, while x runs shell commands against the display and poll lets tests wait for effects
 * that arrive later.
 */
package nine.viewer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A real Debian VNC server on loopback for the tests: "tiger" (Xtigervnc), "tight" (Xtightvnc) or
 * "x11vnc" (x11vnc on Xvfb), on a free display and port, with an optional password.
 */
public class VncServer implements Closeable {
    /**
     * X display number; freeDisplay chose it by checking the display's lock and socket paths, and
     * close reuses the lock path.
     */
    public final int display;
    public final int port;
    /**
     * Processes in the order they were started; close stops them newest first, so x11vnc goes down
     * before the Xvfb it reads.
     */
    private final List<Process> procs = new ArrayList<>();

    public VncServer(String kind, String password) throws Exception {
        display = freeDisplay();
        port = freePort();
        String dp = ":" + display;
        File pw = null;
        if (password != null) {
            // Removed only at JVM exit, because the server reads it when it starts, after the
            // constructor has returned.
            pw = File.createTempFile("vncpw", ".bin");
            pw.deleteOnExit();
            String tool = kind.equals("tiger") ? "tigervncpasswd" : "vncpasswd";
            // The password is piped into the tool and its output is redirected into the temp file;
            // run returns only after the shell has finished, so the file is complete before the
            // server starts.
            run(new ProcessBuilder("bash", "-c", "echo '" + password + "' | " + tool + " -f > " + pw));
        }
        List<String> cmd = new ArrayList<>();
        switch (kind) {
            case "tiger":
                cmd.addAll(Arrays.asList("/usr/bin/Xtigervnc", dp, "-geometry", "320x240", "-depth", "24",
                        "-rfbport", "" + port, "-localhost", "-UseIPv6=0", "-nolisten", "tcp", "-UseBlacklist=0"));
                // Without a password, clients connect with no authentication; with one, the server
                // demands VNC authentication checked against the file.
                cmd.addAll(pw == null ? Arrays.asList("-SecurityTypes", "None")
                        : Arrays.asList("-SecurityTypes", "VncAuth", "-PasswordFile", pw.getPath()));
                break;
            case "tight":
                cmd.addAll(Arrays.asList("/usr/bin/Xtightvnc", dp, "-geometry", "320x240", "-depth", "24",
                        "-rfbport", "" + port, "-localhost", "-nolisten", "tcp", "-fp", "/usr/share/fonts/X11/misc/"));
                if (pw != null) cmd.addAll(Arrays.asList("-rfbauth", pw.getPath()));
                break;
            default:
                procs.add(new ProcessBuilder("Xvfb", dp, "-screen", "0", "320x240x24", "-nolisten", "tcp", "-noreset")
                        .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start());
                // x11vnc needs the display to exist, so Xvfb's socket file must appear before
                // x11vnc is started.
                waitFor("test -e /tmp/.X11-unix/X" + display);
                cmd.addAll(Arrays.asList("x11vnc", "-display", dp, "-rfbport", "" + port, "-localhost", "-no6",
                        "-forever", "-shared", "-nopw", "-norc", "-nocursor", "-o", "/dev/null"));
        }
        procs.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start());
        // The constructor returns only once something is listening on the port; if that times out,
        // waitFor stops the processes and throws.
        waitFor("ss -Hltn 'sport = :" + port + "' | grep -q LISTEN");
    }

    /**
     * Runs the shell check every 50 ms for up to 15 s, and succeeds on exit status 0.
     */
    private void waitFor(String check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (new ProcessBuilder("bash", "-c", check).start().waitFor() == 0) return;
            Thread.sleep(50);
        }
        close();
        throw new IOException("VNC server did not start: " + check);
    }

    /** Runs a shell command against this server's X display and returns its output. */
    public String x(String command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", "-c", command);
        pb.environment().put("DISPLAY", ":" + display);
        return run(pb);
    }

    /**
     * All merged output is read before waitFor, so a child that prints a lot cannot block on a
     * full pipe; the result is decoded as UTF-8.
     */
    private static String run(ProcessBuilder pb) throws Exception {
        Process p = pb.redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        p.waitFor();
        return out.toString("UTF-8");
    }

    private static synchronized int freeDisplay() {
        // The starting point spreads parallel JVMs apart: pid 12345 gives 20 + 45 = display 65. A
        // display counts as taken if either its lock file or its socket exists; synchronized only
        // orders callers inside one JVM.
        for (int d = 20 + (int) (ProcessHandle.current().pid() % 50); ; d++) {
            if (!new File("/tmp/.X" + d + "-lock").exists() && !new File("/tmp/.X11-unix/X" + d).exists())
                return d;
        }
    }

    private static int freePort() throws IOException {
        // Binds an ephemeral port, closes the socket again, and returns the number for the server
        // to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Override
    public void close() {
        // The display's lock file is marked for deletion when the JVM exits, so a lock left behind
        // does not keep the number taken for later runs.
        new File("/tmp/.X" + display + "-lock").deleteOnExit();
        for (int i = procs.size() - 1; i >= 0; i--) {
            Process p = procs.get(i);
            p.destroy();
            try {
                // Each process gets 3 s to exit after destroy before it is killed forcibly; an
                // interrupt skips the wait for that process and the loop goes on.
                if (!p.waitFor(3, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** Polls until the condition holds or the timeout passes; VNC updates come at no fixed time. */
    public static boolean poll(long timeoutMs, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return condition.getAsBoolean();
    }
}
