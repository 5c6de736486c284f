package nine.viewer.view;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nine.viewer.VncServer;
import nine.viewer.activity.MainActivity;
import nine.viewer.hotkey.KeyManager;
import nine.viewer.hotkey.ModPref;
import nine.viewer.manager.InputManager;
import nine.viewer.manager.VncFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A loopback RFB 3.8 server (security None, 64x48) for the input tests: the app connects to it
 * as MainActivity does, and it records the client's KeyEvents ("+ffe1" down, "-ffe1" up),
 * PointerEvents ("ptr" + button mask) and ClientCutText ("cut " + text).
 */
public class RfbPeer implements Closeable {
    private final List<String> events = new ArrayList<>();
    public MainActivity activity;
    private final ServerSocket server;

    /** Starts the app and connects it to a new peer as a PC of the given OS (0 Windows, 1 Mac). */
    public static RfbPeer connect(int os) throws Exception {
        RfbPeer peer = new RfbPeer();
        peer.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle pc = new Bundle();
        for (String key : new String[]{"pass", "label", "username"}) pc.putString(key, "");
        pc.putString("ip", "127.0.0.1");
        pc.putString("port", "" + peer.server.getLocalPort());
        pc.putInt("os", os);
        ((VncFragment) peer.activity.getSupportFragmentManager().findFragmentByTag("vnc")).connect(pc);
        // connected once ViewFragment.onConnected has set the PC's modifier names
        ModPref.ShiftLabel = null;
        if (!VncServer.poll(15000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ModPref.ShiftLabel != null;
        })) throw new AssertionError("no connection");
        peer.take();    // the pointer events of the app's start
        return peer;
    }

    public <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private RfbPeer() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve);
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        try (Socket s = server.accept()) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeBytes("RFB 003.008\n");
            in.readFully(new byte[12]);
            out.write(new byte[]{1, 1});
            in.readByte();
            out.writeInt(0);
            in.readByte();
            out.writeShort(64);
            out.writeShort(48);
            out.write(new byte[]{32, 24, 0, 1, 0, -1, 0, -1, 0, -1, 16, 8, 0, 0, 0, 0});
            out.writeInt(1);
            out.writeBytes("t");
            out.flush();
            for (; ; ) {
                switch (in.readUnsignedByte()) {
                    case 0: in.readFully(new byte[19]); break;
                    case 2: in.readByte(); in.readFully(new byte[4 * in.readUnsignedShort()]); break;
                    case 3: in.readFully(new byte[9]); break;
                    case 4:
                        boolean down = in.readByte() != 0;
                        in.readShort();
                        add((down ? "+" : "-") + Integer.toHexString(in.readInt()));
                        break;
                    case 5: add("ptr" + in.readUnsignedByte()); in.readInt(); break;
                    case 6:
                        in.readFully(new byte[3]);
                        byte[] text = new byte[in.readInt()];
                        in.readFully(text);
                        add("cut " + new String(text, "ISO-8859-1"));
                        break;
                    default: return;
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void add(String event) {
        synchronized (events) {
            events.add(event);
        }
    }

    /** Checks the events sent so far, and forgets them. */
    public void expect(String... expected) throws Exception {
        assertEquals(Arrays.asList(expected), take());
    }

    /** The events sent so far; then forgets them. */
    public List<String> take() throws InterruptedException {
        // a marker: InputManager sends in order, so every event sent before it comes first
        InputManager.KeyRelease(0);
        assertTrue(VncServer.poll(10000, () -> { synchronized (events) { return events.contains("-0"); } }));
        synchronized (events) {
            List<String> got = new ArrayList<>(events.subList(0, events.indexOf("-0")));
            events.clear();
            return got;
        }
    }

    @Override
    public void close() {
        KeyManager.GetInstance().ForceReleaseModifiers();
        VncFragment.EndSession();
        try {
            server.close();
            // the ended session's thread clears InputManager and the screen as it stops: let it
            // stop before another test's session starts
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().equals("vncthread")) t.join(3000);
        } catch (Exception ignored) {
        }
    }
}
