/*
 * Connects the app's Session, and also RfbProto with Encoder and BitmapData directly, to TigerVNC,
 * Xtightvnc and x11vnc servers run by VncServer, and to a scripted MS-Logon peer. The tests check
 * handshakes, authentication errors, input, clipboard and decoded pixels. Pixel checks rest on a
 * Tcl script that paints two windows whose pixels picture() recomputes, so shows() can compare a
 * 320-wide frame pixel by pixel. Each encoding's frame is compared to the one received in Raw, and
 * the second window is shown only after the first has arrived, so its pixels come in a later
 * update. end() stops the Session after each test and also between connections within one test.
 */
package nine.viewer.vnc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nine.viewer.VncServer;
import nine.viewer.manager.InputManager;
import nine.viewer.manager.ScreenDrawable;
import nine.viewer.pc.PcPref;
import nine.viewer.vnc.rfb.RfbProto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * RfbProto, Encoder and BitmapData.copyRect through Session against real servers on a red root
 * with two Tk windows showing a known picture (256x64 each, clear of the screen centre where
 * Xtightvnc draws the X pointer), and MS-Logon against a scripted peer.
 */
@RunWith(RobolectricTestRunner.class)
public class RfbTest {
    /**
     * Opaque red, the root colour set by xsetroot; shows() checks it at the frame's corners, just
     * left of grad, and where pal would be when pal should be hidden.
     */
    private static final int RED = 0xFFFF0000;
    // Window "grad" (rows 0-63): a colour per pixel, then runs of 8 of many colours. Window "pal"
    // (rows 64-127): 2, 3, 5 colours mixed, then 4 colours in bands of 16; it is shown while the
    // file palOn exists, so it comes in an update of its own.
    private static final int[] P = {0x102030, 0x405060, 0x708090, 0xA0B0C0, 0xD0E0F0};
    /**
     * Tcl that fills photo image a (rows 0-63) and image b (rows 64-127, stored at y - 64) by the
     * same formulas as picture(), and shows them borderless at +20+4 and +32+160. pal starts
     * withdrawn, and poll, rerun every 30 ms, flips it whenever the existence of the script path
     * plus .on differs from its state.
     */
    private static final String TK = "set P {#102030 #405060 #708090 #a0b0c0 #d0e0f0}\n"
            + "image create photo a -width 256 -height 64\nimage create photo b -width 256 -height 64\n"
            + "for {set y 0} {$y < 128} {incr y} {\n set row {}\n for {set x 0} {$x < 256} {incr x} {\n"
            + "  if {$y < 64} {if {$x < 128} {set c [format #%02x%02x40 [expr {$x*2}] [expr {$y*4}]]} "
            + "else {set c [format #%02x%02xc0 [expr {($x/8*16)&255}] [expr {$y*4}]]}} "
            + "elseif {$x < 192} {set c [lindex $P [expr {($x+$y)%($x/64+2+$x/128)}]]} "
            + "else {set c [lindex $P [expr {$x/16%4}]]}\n  lappend row $c\n }\n"
            + " if {$y < 64} {a put [list $row] -to 0 $y} else {b put [list $row] -to 0 [expr {$y-64}]}\n}\n"
            + "label .l -image a -bd 0 -highlightthickness 0 -padx 0 -pady 0\npack .l\n"
            + "wm title . grad\nwm geometry . +20+4\ntoplevel .p\nwm title .p pal\n"
            + "label .p.l -image b -bd 0 -highlightthickness 0 -padx 0 -pady 0\npack .p.l\nwm geometry .p +32+160\n"
            + "wm withdraw .p\nset on 0\nset f [info script].on\nproc poll {} {global on f; if {[file exists $f] != $on} "
            + "{set on [expr {!$on}]; if {$on} {wm deiconify .p} {wm withdraw .p}}; after 30 poll}\npoll\n";

    private Session session;
    private Listener listener;
    private File palOn;

    /**
     * Records the session's callbacks; the fields are volatile and the cut list is copy-on-write
     * because the session thread writes them while the test thread polls them.
     */
    static class Listener implements Session.SessionListener {
        volatile boolean connected, needPass;
        volatile Exception error;
        final List<String> cut = new CopyOnWriteArrayList<>();

        public void onConnecting(String msg) {}
        public void onRequirePassword(String host) { needPass = true; }
        public void onInterrupted(Exception e) { error = e; }
        public void onConnected(String host) { connected = true; }
        public void onKnowDesktopSize(int w, int h) {}
        public void onCopyText(String text) { cut.add(text); }
    }

    /** Starts a Session as VncFragment does and waits for its handshake; true when connected. */
    private boolean connect(int port, String pass, String user) throws Exception {
        Bundle b = new Bundle();
        b.putString("ip", "127.0.0.1");
        b.putString("port", "" + port);
        b.putString("pass", pass);
        b.putString("label", "pc");
        b.putString("username", user);
        listener = new Listener();
        session = new Session("vnc");
        session.setup(listener, b);
        session.start();
        // Waits up to 5 s for any of the three outcomes; a timeout simply leaves connected false.
        VncServer.poll(5000, () -> listener.connected || listener.needPass || listener.error != null);
        return listener.connected;
    }

    @After
    public void end() throws InterruptedException {
        // Closes the session and waits up to 3 s for it to finish, so the next connect does not
        // overlap it.
        if (session != null) {
            session.close(true);
            session.join(3000);
            session = null;
        }
    }

    private void showPicture(VncServer s) throws Exception {
        File f = File.createTempFile("grad", ".tcl");
        f.deleteOnExit();
        // Same path as the script plus .on, the file the Tcl poll reads as [info script].on.
        palOn = new File(f + ".on");
        palOn.deleteOnExit();
        Files.write(f.toPath(), TK.getBytes());
        // wish runs in the background, so the call returns while the windows stay up.
        s.x("xsetroot -solid red; wish " + f + " >/dev/null 2>&1 &");
    }

    private static int picture(int x, int y) {
        if (y < 64)
            return x < 128 ? 0xFF000040 | x * 2 << 16 | y * 4 << 8 : 0xFF0000C0 | (x / 8 * 16 & 255) << 16 | y * 4 << 8;
        // Rows 64-127 keep the script's y: columns 0-63 cycle 2 entries, 64-127 cycle 3, 128-191
        // cycle 5 (2 + 2 + 1), and from 192 one of 4 entries per band of 16.
        return 0xFF000000 | (x < 192 ? P[(x + y) % (x / 64 + 2 + x / 128)] : P[x / 16 % 4]);
    }

    /** True when f (320 wide) is red with "grad" at ox, oy and, if pal, "pal" at 32, 160. */
    private static boolean shows(int[] f, int ox, int oy, boolean pal) {
        // Index ox - 1 + oy * 320 is the pixel just left of grad's origin; the pixel at 32, 160
        // must still be red when pal is meant to be hidden.
        if (f == null || f[0] != RED || f[f.length - 1] != RED || f[ox - 1 + oy * 320] != RED
                || !pal && f[32 + 160 * 320] != RED)
            return false;
        for (int y = 0; y < (pal ? 128 : 64); y++)
            for (int x = 0; x < 256; x++)
                if (f[(y < 64 ? ox + (oy + y) * 320 : 32 + (96 + y) * 320) + x] != picture(x, y)) return false;
        return true;
    }

    /** The session's screen as the app draws it. */
    private static int[] frame() {
        Bitmap[] drawn = new Bitmap[1];
        // An anonymous Canvas keeps the bitmap that ScreenDrawable hands to drawBitmap instead of
        // drawing it; if none is passed, frame() returns null and shows() rejects it.
        ScreenDrawable.GetInstance().draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap b, float left, float top, Paint paint) {
                drawn[0] = b;
            }
        });
        if (drawn[0] == null) return null;
        int[] px = new int[drawn[0].getWidth() * drawn[0].getHeight()];
        drawn[0].getPixels(px, 0, drawn[0].getWidth(), 0, 0, drawn[0].getWidth(), drawn[0].getHeight());
        return px;
    }

    private static String sh(VncServer s, String cmd) {
        try {
            return s.x(cmd);
        } catch (Exception e) {
            // Wraps the checked exception so that the call can sit inside a poll lambda.
            throw new RuntimeException(e);
        }
    }

    /** Connects with Raw, waits for "grad", then for "pal", each checked pixel by pixel. */
    private int[] rawScreen(VncServer s) throws Exception {
        return screen(s, 0, null);
    }

    /** Decodes the screen in each encoding, "pal" in an update of its own: equal to the Raw one. */
    private void sameScreen(VncServer s, int[] raw, int... encodings) throws Exception {
        for (int enc : encodings) {
            // Each encoding gets a fresh session, so its first update carries the whole screen in
            // that encoding.
            end();
            screen(s, enc, raw);
        }
    }

    private int[] screen(VncServer s, int encoding, int[] raw) throws Exception {
        // Hides pal so that it appears only after grad has been seen, in an update of its own.
        palOn.delete();
        PcPref.Encoder = encoding;
        assertTrue(connect(s.port, "", ""));
        assertTrue(VncServer.poll(8000, () -> shows(frame(), 20, 4, false)));
        assertTrue(palOn.createNewFile());
        if (raw == null) {
            assertTrue(VncServer.poll(5000, () -> shows(frame(), 20, 4, true)));
            return frame();
        }
        // The poll's result is ignored; the assert below then fails with the encoding named in its
        // message.
        VncServer.poll(5000, () -> Arrays.equals(raw, frame()));
        assertArrayEquals("encoding " + encoding, raw, frame());
        return raw;
    }

    @Test
    public void tigerDecodesEncodingsAndCarriesInput() throws Exception {
        try (VncServer s = new VncServer("tiger", null)) {
            showPicture(s);
            int[] raw = rawScreen(s);
            InputManager.SetPointerEnable(true);
            InputManager.SetMousePositionFromView(100, 50);
            InputManager.Hover();
            // After SetMousePositionFromView and Hover, the X pointer must reach 100, 50.
            assertTrue(VncServer.poll(3000, () -> sh(s, "xdotool getmouselocation").startsWith("x:100 y:50 ")));
            // xsel holds the X clipboard for 3 s, long enough for the text to reach the listener
            // through onCopyText.
            s.x("printf fromX | xsel -b -i -t 3000 >/dev/null 2>&1");
            assertTrue(VncServer.poll(3000, () -> listener.cut.contains("fromX")));
            InputManager.SendText("toX \u00e9");
            // The text, which includes a non-ASCII character, must arrive unchanged in the X
            // clipboard.
            assertTrue(VncServer.poll(3000, () -> sh(s, "xsel -b -o").equals("toX \u00e9")));
            sameScreen(s, raw, 2, 5, 16);
        }
    }

    /** Moving the Tk window makes TigerVNC send CopyRect; the moves overlap down-right, then up-left. */
    @Test
    public void tigerCopyRectOverlapping() throws Exception {
        try (VncServer s = new VncServer("tiger", null)) {
            showPicture(s);
            RfbProto rfb = new RfbProto("127.0.0.1", s.port);
            // A daemon timer closes the connection after 15 s, so a blocked read fails instead of
            // hanging the test; it is cancelled once both moves have been seen.
            Timer watchdog = new Timer(true);
            watchdog.schedule(new TimerTask() {
                public void run() {
                    rfb.close();
                }
            }, 15000);
            rfb.readVersionMsg();
            rfb.writeVersionMsg();
            // The security type returned must be 1 for authenticateNone to follow.
            assertEquals(1, rfb.negotiateSecurity(0));
            rfb.authenticateNone();
            rfb.writeClientInit();
            rfb.readServerInit();
            rfb.writeSetPixelFormat(32, 24, false, true, 255, 255, 255, 16, 8, 0, false);
            BitmapData bd = new BitmapData(rfb.framebufferWidth, rfb.framebufferHeight);
            Encoder encoder = new Encoder(rfb, bd);
            encoder.setEncodings(0);
            // A full update first, then incremental ones until grad is at its starting place, 20,
            // 4.
            update(rfb, encoder, false);
            while (!shows(bd.bitmapPixels, 20, 4, false)) update(rfb, encoder, true);
            for (int[] to : new int[][]{{40, 10}, {25, 6}}) {
                // From 20, 4 to 40, 10 the window moves down-right over its old area; then to 25,
                // 6 it moves up-left, still overlapping.
                s.x("xdotool search --name '^grad$' windowmove " + to[0] + " " + to[1]);
                boolean copied = false;
                while (!shows(bd.bitmapPixels, to[0], to[1], false))
                    copied |= update(rfb, encoder, true);
                // At least one update before the picture settled must have held a CopyRect
                // rectangle.
                assertTrue(copied);
            }
            watchdog.cancel();
            rfb.close();
        }
    }

    /** Reads one FramebufferUpdate with Raw and CopyRect rectangles; true when one was CopyRect. */
    private static boolean update(RfbProto rfb, Encoder encoder, boolean incremental) throws IOException {
        rfb.writeFramebufferUpdateRequest(0, 0, rfb.framebufferWidth, rfb.framebufferHeight, incremental);
        while (rfb.readServerMessageType() != 0) ;
        rfb.readFramebufferUpdate();
        boolean copied = false;
        for (int i = 0; i < rfb.updateNRects; i++) {
            rfb.readFramebufferUpdateRectHdr();
            if (rfb.updateRectEncoding == 1)
                encoder.handleCopyRect(rfb.updateRectX, rfb.updateRectY, rfb.updateRectW, rfb.updateRectH);
            else
                encoder.handleRawRect(rfb.updateRectX, rfb.updateRectY, rfb.updateRectW, rfb.updateRectH);
            // Encoding 1 marks CopyRect; every other rectangle is decoded as Raw, the only other
            // encoding the caller sets.
            copied |= rfb.updateRectEncoding == 1;
        }
        return copied;
    }

    @Test
    public void tigerVncAuth() throws Exception {
        try (VncServer s = new VncServer("tiger", "secret")) {
            assertTrue(connect(s.port, "secret", ""));
            end();
            assertFalse(connect(s.port, "wrong", ""));
            // A wrong password fails, and the message carries the server's reason.
            assertTrue(listener.error.getMessage(), listener.error.getMessage().contains("Authentication failure"));
            end();
            // An empty password makes the session ask for one instead of failing.
            connect(s.port, "", "");
            assertTrue(listener.needPass);
        }
    }

    /** Xtightvnc (RFB 3.7) offers Tight security (16): no auth, or VNC auth with a bare failure. */
    @Test
    public void tightSecurityAndEncodings() throws Exception {
        try (VncServer s = new VncServer("tight", null)) {
            showPicture(s);
            sameScreen(s, rawScreen(s), 4, 6);
        }
        try (VncServer s = new VncServer("tight", "secret")) {
            PcPref.Encoder = 0;
            assertTrue(connect(s.port, "secret", ""));
            end();
            assertFalse(connect(s.port, "wrong", ""));
            // Xtightvnc's failure carries no reason text, so the message must be exactly this
            // string.
            assertEquals("Authentication failed", listener.error.getMessage());
        }
    }

    /** x11vnc picks a ZRLE subencoding per tile: raw, solid, packed 1/2/4-bit, plain and palette RLE. */
    @Test
    public void x11vncZrleTiles() throws Exception {
        try (VncServer s = new VncServer("x11vnc", null)) {
            showPicture(s);
            sameScreen(s, rawScreen(s), 16);
        }
    }

    /**
     * MS-Logon on 3.8 (type 17) and on 3.3 (-6) against a peer that does the server's side; the
     * 3.3 peer then sends Bell and SetColourMapEntries before a ServerCutText. A 3.8 peer with an
     * empty type list gives its reason.
     */
    @Test
    public void msLogonScriptedPeer() throws Exception {
        // Mode 0 is 3.8 with type 17, mode 1 is 3.3 with type -6, mode 2 is 3.8 with an empty type
        // list and a reason.
        for (int mode = 0; mode < 3; mode++) {
            ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            int m = mode;
            // The peer runs on its own thread; its result, the decrypted logon, is read only after
            // the session ends and the peer has drained to end of stream.
            FutureTask<String> peer = new FutureTask<>(() -> serve(ss, m));
            new Thread(peer).start();
            boolean connected = connect(ss.getLocalPort(), "pw123", "alice");
            if (mode == 2) {
                // In mode 2 the peer's result stays unread; the client fails with the reason the
                // peer sent.
                assertEquals("no logons today", listener.error.getMessage());
            } else {
                assertTrue(connected);
                if (mode == 1) assertTrue(VncServer.poll(3000, () -> listener.cut.contains("hi")));
                end();
                assertEquals("alice/pw123", peer.get(5, TimeUnit.SECONDS));
            }
            ss.close();
        }
    }

    private static String serve(ServerSocket ss, int mode) throws Exception {
        try (Socket c = ss.accept()) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            out.writeBytes(mode == 1 ? "RFB 003.003\n" : "RFB 003.008\n");
            in.readFully(new byte[12]);
            if (mode == 2) {
                // A count of 0 security types, followed by the reason's length and its text.
                out.writeByte(0);
                out.writeInt(15);
                out.writeBytes("no logons today");
                return null;
            }
            if (mode == 1) {
                // A 3.3 server picks the type itself and sends it as a 32-bit integer, with no
                // list.
                out.writeInt(-6);
            } else {
                out.write(new byte[]{2, 1, 17});
                assertEquals(17, in.readUnsignedByte());
            }
            SecureRandom rnd = new SecureRandom();
            // Diffie-Hellman over a 63-bit prime: generator, modulus and the peer's public value
            // go out as 8-byte fields, and the client's public value comes back.
            BigInteger p = BigInteger.probablePrime(63, rnd), g = BigInteger.valueOf(5);
            BigInteger priv = new BigInteger(60, rnd);
            out.write(u64(g));
            out.write(u64(p));
            out.write(u64(g.modPow(priv, p)));
            byte[] pub = new byte[8];
            in.readFully(pub);
            // The shared secret, the client's value raised to priv mod p and packed into 8 bytes,
            // serves as both the DES key and the IV.
            byte[] key = u64(new BigInteger(1, pub).modPow(priv, p));
            // The client sends 256 bytes and then 64; joined with a slash, they must equal the
            // logon the test expects.
            String logon = decrypt(in, key, 256) + "/" + decrypt(in, key, 64);
            // 0 reports success and 1 reports failure, so a wrong logon makes the connect fail.
            out.writeInt(logon.equals("alice/pw123") ? 0 : 1);
            in.readUnsignedByte(); // ClientInit
            out.writeInt(8 << 16 | 8);
            out.write(new byte[]{32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0});
            out.writeInt(1);
            out.writeBytes("p");
            if (mode == 1) {
                // In mode 1, further server messages follow ServerInit, ending in cut text that
                // the listener must record.
                out.write(new byte[]{2, 1, 0, 0, 0, 0, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 2});
                out.writeBytes("hi");
            }
            while (in.read() >= 0) ;
            return logon;
        }
    }

    private static byte[] u64(BigInteger v) {
        // Example: 5 gives {5} and becomes 0,0,0,0,0,0,0,5; a 9-byte array with a leading sign
        // byte keeps its last 8 bytes.
        byte[] b = v.toByteArray(), out = new byte[8];
        int n = Math.min(8, b.length);
        System.arraycopy(b, b.length - n, out, 8 - n, n);
        return out;
    }

    private static String decrypt(DataInputStream in, byte[] key, int size) throws Exception {
        byte[] b = new byte[size];
        in.readFully(b);
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        // CBC with no padding needs sizes that are multiples of 8, and both 256 and 64 are.
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(key));
        String s = new String(des.doFinal(b), "ISO-8859-1");
        // Keeps the text up to its first NUL byte.
        return s.substring(0, s.indexOf(0));
    }
}
