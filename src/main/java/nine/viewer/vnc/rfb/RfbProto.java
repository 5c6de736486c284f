/*
 * Speaks the client side of RFB over one TCP socket, in the order the protocol needs. First
 * readVersionMsg and writeVersionMsg settle the version, then negotiateSecurity picks a scheme.
 * For Tight, setupTunneling and negotiateAuthenticationTight follow. Then authenticateNone,
 * authenticateVNC or authenticateDH runs, then writeClientInit and readServerInit, and then the
 * request and read loop. The clientMinor chosen in writeVersionMsg steers later branches. Header
 * values land in public fields for the caller to read before the next read replaces them.
 */
package nine.viewer.vnc.rfb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RFB client side (RFC 6143) on one socket. Reads run on the session thread; writes can also
 * come from the input thread, so every write method is synchronized and sends one whole message.
 */
public class RfbProto {
    // Client to server message types
    private static final int SetPixelFormat = 0, SetEncodings = 2, FramebufferUpdateRequest = 3,
            KeyEvent = 4, PointerEvent = 5, ClientCutText = 6;
    // Server to client message type consumed here
    private static final int SetColourMapEntries = 1;

    /**
     * Public so rectangle decoders read their payload from the same buffered stream; every read
     * must consume exactly what the message defines or the stream falls out of step.
     */
    public DataInputStream is;
    private DataOutputStream os;
    private Socket sock;

    /**
     * Both server values come from readVersionMsg; clientMinor is set by writeVersionMsg and picks
     * the 3.3 or 3.7+ security path and whether a failed SecurityResult carries a reason.
     */
    private int serverMajor, serverMinor;
    private int clientMinor;
    // Set by initCapabilities(): ServerInit is then followed by the Tight interaction capabilities.
    private boolean tightCaps;
    // UltraVNC MS-Logon: the server's generator, modulus and public value.
    private BigInteger dhGen, dhMod, dhResp;

    /**
     * Set by readServerInit, readFramebufferUpdate and readFramebufferUpdateRectHdr; each new
     * rectangle header overwrites the updateRect values.
     */
    public int framebufferWidth, framebufferHeight;
    public int updateNRects;
    public int updateRectX, updateRectY, updateRectW, updateRectH, updateRectEncoding;

    // Total time spent decoding rectangles, in nanoseconds.
    public long decodeNanos;
    /**
     * Paired with startTiming; each stopTiming adds the time since the latest start.
     */
    private long timingStart;

    public RfbProto(String host, int port) throws IOException {
        sock = new Socket(host, port);
        // Nagle is off so small pointer and key messages leave at once.
        sock.setTcpNoDelay(true);
        is = new DataInputStream(new BufferedInputStream(sock.getInputStream(), 16384));
        // Buffered output; every write path flushes at its end so each message leaves whole.
        os = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
    }

    public void close() {
        try {
            sock.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void readVersionMsg() throws IOException {
        byte[] b = new byte[12];
        is.readFully(b);
        // ISO-8859-1 maps each byte to one char, so the pattern checks all 12 bytes. For example,
        // "RFB 003.008\n" gives major 3, minor 8.
        String v = new String(b, "ISO-8859-1");
        if (!v.matches("RFB \\d{3}\\.\\d{3}\n"))
            throw new IOException("Not an RFB server");
        serverMajor = Integer.parseInt(v.substring(4, 7));
        serverMinor = Integer.parseInt(v.substring(8, 11));
        if (serverMajor < 3)
            throw new IOException("RFB server version " + serverMajor + "." + serverMinor + " not supported");
    }

    /**
     * Answers 3.8, 3.7 or 3.3, never above the server's version.
     */
    public synchronized void writeVersionMsg() throws IOException {
        // Server 3.8 or 4.x gives 8, 3.7 gives 7, and 3.3 or 3.5 gives 3.
        if (serverMajor > 3 || serverMinor >= 8)
            clientMinor = 8;
        else if (serverMinor == 7)
            clientMinor = 7;
        else
            clientMinor = 3;
        // clientMinor is one digit, so this is always 12 bytes, e.g. "RFB 003.007\n".
        os.write(("RFB 003.00" + clientMinor + "\n").getBytes("ISO-8859-1"));
        os.flush();
    }

    /**
     * Returns the chosen scheme: 1 None, 2 VNC, 16 Tight, 17 MS-Logon (only when tryUltra is 1),
     * or -6 when an RFB 3.3 server asks for UltraVNC MS-Logon.
     */
    public int negotiateSecurity(int tryUltra) throws Exception {
        // In 3.3 the server sends one u32 type and the client sends nothing back.
        if (clientMinor < 7) {
            // 3.3: the server decides.
            int type = is.readInt();
            if (type == 0)
                throw new Exception(readString());
            if (type == 1 || type == 2 || type == -6)
                return type;
            throw new Exception("Unknown security type " + type);
        }
        // In 3.7+ a count byte precedes the offered types; a zero count is followed by the failure
        // reason.
        int n = is.readUnsignedByte();
        if (n == 0)
            throw new Exception(readString());
        byte[] types = new byte[n];
        is.readFully(types);
        // Our order wins over the server's. For example, an offer of [2, 16] with tryUltra 0 picks
        // 16.
        int[] prefer = tryUltra == 1 ? new int[]{17, 16, 2, 1} : new int[]{16, 2, 1};
        for (int p : prefer) {
            for (byte t : types) {
                if ((t & 0xff) == p) {
                    // The method itself is not synchronized so its blocking reads hold no lock;
                    // only the one-byte reply takes it.
                    synchronized (this) {
                        os.writeByte(p);
                        os.flush();
                    }
                    return p;
                }
            }
        }
        throw new Exception("No supported security type");
    }

    // A u32 length, then that many Latin-1 bytes.
    private String readString() throws IOException {
        byte[] b = new byte[is.readInt()];
        is.readFully(b);
        return new String(b, "ISO-8859-1");
    }

    /**
     * Must run before readServerInit, which then also skips the Tight capability lists.
     */
    public void initCapabilities() {
        tightCaps = true;
    }

    /**
     * Reads the Tight tunnelling capabilities and picks NOTUNNEL when any are offered.
     */
    public void setupTunneling() throws IOException {
        // Each capability is 16 bytes and is skipped; with none offered, nothing is sent back.
        int n = is.readInt();
        if (n > 0) {
            is.readFully(new byte[n * 16]);
            synchronized (this) {
                os.writeInt(0);
                os.flush();
            }
        }
    }

    /**
     * Reads the Tight authentication capabilities; returns 1 (none) or 2 (VNC).
     */
    public int negotiateAuthenticationTight() throws Exception {
        // A zero count means no authentication step, and nothing is written.
        int n = is.readInt();
        if (n == 0)
            return 1;
        boolean none = false, vnc = false;
        for (int i = 0; i < n; i++) {
            // Each capability is a u32 code plus 12 bytes that are skipped; None is chosen over
            // VNC when both appear.
            int code = is.readInt();
            is.readFully(new byte[12]);
            none |= code == 1;
            vnc |= code == 2;
        }
        if (!none && !vnc)
            throw new Exception("No supported Tight authentication");
        int code = none ? 1 : 2;
        synchronized (this) {
            os.writeInt(code);
            os.flush();
        }
        return code;
    }

    public void authenticateNone() throws Exception {
        // Before 3.8 the None scheme has no SecurityResult.
        if (clientMinor >= 8)
            readSecurityResult();
    }

    public void authenticateVNC(String pw) throws Exception {
        // The 16-byte challenge is two DES blocks, each encrypted on its own under ECB.
        byte[] challenge = new byte[16];
        is.readFully(challenge);
        byte[] key = new byte[8];
        // Bytes past 8 are ignored and a shorter password leaves zero bytes. For example, 'a' is
        // 0x61 (01100001), and reversed it becomes 0x86 (10000110).
        byte[] p = pw.getBytes("ISO-8859-1");
        // The key is the password's first 8 bytes, each with its bits in reverse order.
        for (int i = 0; i < 8 && i < p.length; i++)
            key[i] = (byte) (Integer.reverse(p[i] & 0xff) >>> 24);
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        byte[] response = des.doFinal(challenge);
        synchronized (this) {
            os.write(response);
            os.flush();
        }
        readSecurityResult();
    }

    /**
     * Reads the server's Diffie-Hellman values (generator, modulus, public value) for MS-Logon.
     */
    public void prepareDH() throws IOException {
        // Each value is 8 bytes, big-endian, read as unsigned.
        dhGen = readU64();
        dhMod = readU64();
        dhResp = readU64();
    }

    /**
     * UltraVNC MS-Logon: a Diffie-Hellman exchange, then the user name (256 bytes) and password
     * (64 bytes) DES-CBC encrypted with the shared key as key and IV.
     */
    public void authenticateDH(String user, String pw) throws Exception {
        // prepareDH may already have run; otherwise the values are read here.
        if (dhMod == null)
            prepareDH();
        // The private exponent lies in 1 to modulus-1: a random 62-bit number, reduced mod
        // (modulus-1), plus 1.
        BigInteger priv = new BigInteger(62, new SecureRandom()).mod(dhMod.subtract(BigInteger.ONE)).add(BigInteger.ONE);
        // pub is g^priv mod m and goes to the server; key is the server's value ^priv mod m, the
        // shared secret.
        byte[] pub = u64(dhGen.modPow(priv, dhMod));
        byte[] key = u64(dhResp.modPow(priv, dhMod));
        byte[] userBuf = encryptCBC(key, user, 256);
        byte[] passBuf = encryptCBC(key, pw, 64);
        synchronized (this) {
            os.write(pub);
            os.write(userBuf);
            os.write(passBuf);
            os.flush();
        }
        readSecurityResult();
    }

    private BigInteger readU64() throws IOException {
        byte[] b = new byte[8];
        is.readFully(b);
        return new BigInteger(1, b);
    }

    private static byte[] u64(BigInteger v) {
        // toByteArray may add a sign byte or give fewer than 8 bytes. The low 8 bytes are
        // right-aligned, so 0x80, as [0x00, 0x80], becomes six zeros, 0x00, 0x80.
        byte[] b = v.toByteArray();
        byte[] out = new byte[8];
        int n = Math.min(8, b.length);
        System.arraycopy(b, b.length - n, out, 8 - n, n);
        return out;
    }

    private static byte[] encryptCBC(byte[] key, String s, int size) throws GeneralSecurityException, IOException {
        // The text is cut to size-1 bytes so the last byte stays zero; 256 and 64 are multiples of
        // the 8-byte DES block, as NoPadding needs.
        byte[] buf = new byte[size];
        byte[] b = s.getBytes("ISO-8859-1");
        System.arraycopy(b, 0, buf, 0, Math.min(b.length, size - 1));
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(key));
        return des.doFinal(buf);
    }

    private void readSecurityResult() throws Exception {
        // Any non-zero result is a failure; only 3.8 follows it with a reason string.
        if (is.readInt() != 0) {
            if (clientMinor >= 8)
                throw new Exception(readString());
            throw new Exception("Authentication failed");
        }
    }

    public synchronized void writeClientInit() throws IOException {
        // Shared: other clients stay connected.
        os.writeByte(1);
        os.flush();
    }

    public void readServerInit() throws IOException {
        framebufferWidth = is.readUnsignedShort();
        // Width and height are u16 values, then 16 bytes of pixel format and the name follow.
        framebufferHeight = is.readUnsignedShort();
        // The server's pixel format is replaced by writeSetPixelFormat, so it is skipped.
        is.readFully(new byte[16]);
        // Desktop name
        is.readFully(new byte[is.readInt()]);
        if (tightCaps) {
            // Three u16 counts (server messages, client messages, encodings) and a u16 pad, then
            // 16 bytes per capability; counts 2, 3 and 5 skip 160 bytes.
            int n = is.readUnsignedShort() + is.readUnsignedShort() + is.readUnsignedShort();
            is.readUnsignedShort();
            is.readFully(new byte[n * 16]);
        }
    }

    /**
     * The last flag does not change the message.
     */
    public synchronized void writeSetPixelFormat(int bitsPerPixel, int depth, boolean bigEndian, boolean trueColour,
                                                 int redMax, int greenMax, int blueMax,
                                                 int redShift, int greenShift, int blueShift,
                                                 boolean fullColour) throws IOException {
        // A 20-byte message: the type, 3 pad bytes and the 16-byte format, with maxima as u16 and
        // shifts as single bytes.
        os.writeByte(SetPixelFormat);
        os.write(new byte[3]);
        os.writeByte(bitsPerPixel);
        os.writeByte(depth);
        os.writeByte(bigEndian ? 1 : 0);
        os.writeByte(trueColour ? 1 : 0);
        os.writeShort(redMax);
        os.writeShort(greenMax);
        os.writeShort(blueMax);
        os.writeByte(redShift);
        os.writeByte(greenShift);
        os.writeByte(blueShift);
        os.write(new byte[3]);
        os.flush();
    }

    public synchronized void writeSetEncodings(int[] encodings) throws IOException {
        os.writeByte(SetEncodings);
        os.writeByte(0);
        // Each encoding goes out as a signed 32-bit value after a pad byte and a u16 count.
        os.writeShort(encodings.length);
        for (int e : encodings)
            os.writeInt(e);
        os.flush();
    }

    public synchronized void writeFramebufferUpdateRequest(int x, int y, int w, int h, boolean incremental)
            throws IOException {
        os.writeByte(FramebufferUpdateRequest);
        // With 1 the server sends only areas changed since the last update.
        os.writeByte(incremental ? 1 : 0);
        os.writeShort(x);
        os.writeShort(y);
        os.writeShort(w);
        os.writeShort(h);
        os.flush();
    }

    /**
     * Bell and SetColourMapEntries are consumed here, so the caller can ignore them.
     */
    public int readServerMessageType() throws IOException {
        int type = is.readUnsignedByte();
        if (type == SetColourMapEntries) {
            is.readUnsignedByte();
            is.readUnsignedShort();
            // After a pad byte and the first-colour u16 comes a count of 6-byte entries (red,
            // green and blue as u16), all skipped.
            is.readFully(new byte[is.readUnsignedShort() * 6]);
        }
        // Bell has no payload.
        return type;
    }

    public void readFramebufferUpdate() throws IOException {
        // A pad byte comes before the u16 rectangle count.
        is.readUnsignedByte();
        updateNRects = is.readUnsignedShort();
    }

    public void readFramebufferUpdateRectHdr() throws IOException {
        // A 12-byte header: four u16 values and an s32 encoding.
        updateRectX = is.readUnsignedShort();
        updateRectY = is.readUnsignedShort();
        updateRectW = is.readUnsignedShort();
        updateRectH = is.readUnsignedShort();
        updateRectEncoding = is.readInt();
    }

    public String readServerCutText() throws IOException {
        // 3 pad bytes, then a u32 length and Latin-1 text.
        is.readFully(new byte[3]);
        return readString();
    }

    public void startTiming() {
        timingStart = System.nanoTime();
    }

    public void stopTiming() {
        decodeNanos += System.nanoTime() - timingStart;
    }

    public synchronized void writePointerEvent(int x, int y, int modifiers, int buttonMask) throws IOException {
        os.writeByte(PointerEvent);
        // A 6-byte message: the type, the button mask and a u16 x and y.
        os.writeByte(buttonMask);
        os.writeShort(x);
        os.writeShort(y);
        os.flush();
    }

    public synchronized void writeKeyEvent(int keysym, int meta, boolean down) throws IOException {
        // An 8-byte message: the type, a down flag, 2 pad bytes and a u32 keysym.
        os.writeByte(KeyEvent);
        os.writeByte(down ? 1 : 0);
        os.writeShort(0);
        os.writeInt(keysym);
        os.flush();
    }

    public synchronized void writeClientCutText(String text) throws IOException {
        // Characters outside Latin-1 are replaced by '?' when encoded.
        byte[] b = text.getBytes("ISO-8859-1");
        os.writeByte(ClientCutText);
        os.write(new byte[3]);
        os.writeInt(b.length);
        os.write(b);
        os.flush();
    }
}
