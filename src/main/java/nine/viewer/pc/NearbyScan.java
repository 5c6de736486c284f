/*
 * Runs on its own thread: it turns the range into IPv4 addresses held as longs and queues a
 * connect attempt to each on a pool of 16 threads. Each success posts store.addNearby to the main
 * thread, so the store and its adapter are only changed there. When the pool finishes, or the wait
 * is interrupted, onDone is posted to the main thread as well.
 */
package nine.viewer.pc;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Looks for VNC servers nearby: tries a TCP connect to PcPref.ScanPort on each address of the
 * range, off the UI thread, and lists each host that answers as a Nearby PC. The range is
 * ScanFrom..ScanTo with manual scan, else the device's own /24 ("Auto").
 */
public class NearbyScan extends Thread {
    private final ProfileStore store;
    private final Runnable onDone;
    /**
     * Posts go to the main thread, where the store and the button belong.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    public NearbyScan(ProfileStore store, Runnable onDone) {
        super("scan");
        this.store = store;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        long from, to;
        // A malformed address gives 0, and with from greater than to the loop runs no times.
        if (PcPref.ScanManual) {
            from = ToLong(PcPref.ScanFrom);
            to = ToLong(PcPref.ScanTo);
        } else {
            long own = OwnAddress();
            from = (own & ~0xffL) + 1;
            to = own == 0 ? 0 : (own & ~0xffL) + 254;
        }
        // At most 16 connects run at once, each waiting up to ScanTimeout ms.
        ExecutorService pool = Executors.newFixedThreadPool(16);
        for (long ip = from; ip <= to; ip++) {
            final String host = ToString(ip);
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    // try-with-resources closes the socket whether connect succeeds or throws.
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(host, PcPref.ScanPort), PcPref.ScanTimeout);
                        ui.post(new Runnable() {
                            @Override
                            public void run() {
                                // addNearby skips an ip and port already listed, so hosts found
                                // twice appear once.
                                store.addNearby(host, PcPref.ScanPort);
                            }
                        });
                    } catch (IOException ignored) {
                    }
                }
            });
        }
        // No new tasks are taken; the wait lets the queued ones finish, and an interrupt cancels
        // the rest.
        pool.shutdown();
        try {
            pool.awaitTermination(1, TimeUnit.HOURS);
        } catch (InterruptedException e) {
            pool.shutdownNow();
        }
        // After a normal finish, every addNearby post was queued before this one, so onDone runs
        // after all of them.
        ui.post(onDone);
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or 0 when there is none.
     */
    private static long OwnAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback())
                    continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address)
                        return ToLong(address.getHostAddress());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    static long ToLong(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4)
            return 0;
        long value = 0;
        for (String part : parts)
            value = (value << 8) | (Integer.parseInt(part) & 0xff);
        return value;
    }

    private static String ToString(long ip) {
        return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
    }
}
