/*
 * Runs one VNC connection on its own thread. setup reads the connection details and must be called
 * before start, because run uses the listener and those fields. run performs the handshake and
 * authentication through RfbProto, builds BitmapData and Encoder for the desktop size, then reads
 * server messages until the thread is interrupted or rfb is cleared. Framebuffer rectangles go to
 * Encoder by encoding number. After each update, an incremental full-screen request is sent while
 * updates are enabled. close releases the bitmap, the protocol, InputManager and the
 * ScreenDrawable reference.
 */
package nine.viewer.vnc;

import android.os.Bundle;

import java.io.IOException;

import nine.viewer.manager.InputManager;
import nine.viewer.manager.ScreenDrawable;
import nine.viewer.pc.PcPref;
import nine.viewer.vnc.rfb.RfbProto;

public class Session extends Thread {
    private String ip;
    private String pass;
    private String label;
    private String port;
    private String username;

    private BitmapData bitmapData;
    private Encoder encoder;
    private RfbProto rfb;
    private SessionListener listener;
    private boolean enableScreenUpdate;

    public Session(String name) {
        super(name);
    }

    /**
     * A missing or empty label falls back to the ip, and a missing or empty port falls back to
     * 5900.
     */
    public void setup(SessionListener listener, Bundle extras) {
        enableScreenUpdate = true;
        this.listener = listener;

        ip = extras.getString("ip");
        pass = extras.getString("pass");
        label = extras.getString("label");
        port = extras.getString("port");
        username = extras.getString("username");
        if (label == null || label.length() == 0)
            label = "" + ip;
        if (port == null || port.length() == 0) {
            port = "5900";
        }
        listener.onConnecting("Connecting " + label + "\n[" + ip + ":" + port + "]");
    }

    /**
     * The session thread calls this with false on failure; other callers pass true to also
     * interrupt the thread, which stops the loop in process. Each resource is set to null after
     * release, so a second call skips it.
     */
    public void close(boolean interrupt) {
        if (interrupt)
            interrupt();

        if (bitmapData != null) {
            bitmapData.dispose();
            bitmapData = null;
        }

        if (rfb != null) {
            rfb.close();
            rfb = null;
        }

        InputManager.Close();

        ScreenDrawable.GetInstance().clearBitmapData();
    }

    @Override
    public void run() {
        // The constructor takes only a name and no Runnable, so this call runs no target.
        super.run();
        try {
            // connect returns false only when the scheme needs a password and pass is empty; the
            // listener is then asked for one.
            if (connect()) {
                init();
                process();
            } else {
                listener.onRequirePassword(label);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt status so later isInterrupted checks still see it.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
            close(false);
            if(!isInterrupted())
                listener.onInterrupted(e);
        }
    }

    private boolean connect() throws Exception {
        rfb = new RfbProto(ip, Integer.parseInt(port));
        rfb.readVersionMsg();
        rfb.writeVersionMsg();
        // A non-empty username passes 1 to negotiateSecurity. Result 16 goes through the Tight
        // capability path, which negotiates the real scheme; -6 prepares DH and continues as
        // scheme 17; any other result is used as the scheme directly.
        int tryUltra = (this.username.length() > 0) ? 1 : 0;
        int result = rfb.negotiateSecurity(tryUltra);
        int authScheme;
        switch (result) {
            case 16: // Tight
                rfb.initCapabilities();
                rfb.setupTunneling();
                authScheme = rfb.negotiateAuthenticationTight();
                break;
            case -6: // Ultra, continues as MS-Logon
                rfb.prepareDH();
                authScheme = 17;
                break;
            default:
                authScheme = result;
                break;
        }

        // Schemes 2 and 17 return false without authenticating when pass is empty. An unknown
        // scheme throws, which ends in run's catch.
        switch (authScheme) {
            case 1: // None
                rfb.authenticateNone();
                return true;
            case 2: // VNC
                if (pass.equals(""))
                    return false;
                rfb.authenticateVNC(pass);
                return true;
            case 17: // MS-Logon
                if (pass.equals(""))
                    return false;
                rfb.authenticateDH(username, pass);
                return true;
            default:
                throw new Exception("Unknown authentication scheme " + authScheme);
        }    }

    private void init() throws OutOfMemoryError, IOException {
        rfb.writeClientInit();
        rfb.readServerInit();
        int DesktopWidth = rfb.framebufferWidth;
        int DesktopHeight = rfb.framebufferHeight;
        // Asks for 32-bit pixels with 255-level channels at shifts 16, 8 and 0, which matches the
        // ARGB int layout that BitmapData stores.
        rfb.writeSetPixelFormat(32, 24, false, true, 255, 255, 255, 16, 8, 0, false);

        if (DesktopWidth <= 0 || DesktopHeight <= 0)
            throw new IOException("Screen size error");
        listener.onKnowDesktopSize(DesktopWidth, DesktopHeight);

        // The bitmap is built before the Encoder that writes into it, and is handed to
        // ScreenDrawable last.
        bitmapData = new BitmapData(DesktopWidth, DesktopHeight);
        encoder = new Encoder(rfb, bitmapData);

        InputManager.Init(rfb, DesktopWidth, DesktopHeight);
        ScreenDrawable.GetInstance().setBitmapData(bitmapData);
    }

    /**
     * The first request is non-incremental, so the whole screen is sent. The loop ends on
     * interrupt or when close sets rfb to null.
     */
    private void process() throws Exception {
        encoder.setEncodings(PcPref.Encoder);
        requestScreenUpdate(false);
        listener.onConnected(label);

        while (!isInterrupted() && rfb != null) {
            readServerMessage();
        }
    }

    private void readServerMessage() throws Exception {
        int msgType = rfb.readServerMessageType();

        switch (msgType) {
            case 0: // FramebufferUpdate
                rfb.readFramebufferUpdate();
                // Each rectangle header fills the updateRect fields read just after it. Encoding
                // numbers not listed below have no handler here.
                for (int i = 0; i < rfb.updateNRects; i++) {
                    rfb.readFramebufferUpdateRectHdr();
                    int rx = rfb.updateRectX, ry = rfb.updateRectY;
                    int rw = rfb.updateRectW, rh = rfb.updateRectH;
                    rfb.startTiming();
                    switch (rfb.updateRectEncoding) {
                        case 0:
                            encoder.handleRawRect(rx, ry, rw, rh);
                            break;
                        case 1:
                            encoder.handleCopyRect(rx, ry, rw, rh);
                            break;
                        case 2:
                            encoder.handleRRERect(rx, ry, rw, rh);
                            break;
                        case 4:
                            encoder.handleCoRRERect(rx, ry, rw, rh);
                            break;
                        case 5:
                            encoder.handleHextileRect(rx, ry, rw, rh);
                            break;
                        case 16:
                            encoder.handleZRLERect(rx, ry, rw, rh);
                            break;
                        case 6:
                            encoder.handleZlibRect(rx, ry, rw, rh);
                            break;
                    }
                    rfb.stopTiming();
                }
                // The next request is sent only after every rectangle of this update is handled;
                // it is incremental, so only changed areas come back.
                if (enableScreenUpdate)
                    requestScreenUpdate(true);
                break;
            case 3: // ServerCutText
                String cutText = rfb.readServerCutText();
                listener.onCopyText(cutText);
                break;
            // Message types other than 0 and 3 are ignored.
            default:
                break;
        }
    }

    private void requestScreenUpdate(boolean incremental) throws IOException {
        // isAlive turns false once run has ended, so no request is written after the session
        // thread finishes.
        if (rfb != null && enableScreenUpdate && isAlive())
            rfb.writeFramebufferUpdateRequest(0, 0, rfb.framebufferWidth, rfb.framebufferHeight, incremental);
    }

    public boolean isScreenUpdateEnable() {
        return enableScreenUpdate;
    }

    public void setEnableScreenUpdate(boolean enableScreenUpdate) {
        // Only a change from false to true triggers a fresh full-screen request. It is sent from a
        // new thread, not the caller's; failures there are handled like run's catch, and
        // isInterrupted refers to the session thread.
        boolean requestFlag = !this.enableScreenUpdate;
        this.enableScreenUpdate = enableScreenUpdate;
        if (requestFlag && enableScreenUpdate) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        encoder.setEncodings(PcPref.Encoder);
                        requestScreenUpdate(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        close(false);
                        if(!isInterrupted())
                            listener.onInterrupted(e);
                    }
                }
            }).start();
        }
    }

    public interface SessionListener {
        void onConnecting(String msg);

        void onRequirePassword(String host);

        void onInterrupted(Exception e);

        void onConnected(String host);

        void onKnowDesktopSize(int DesktopWidth, int DesktopHeight);

        void onCopyText(String cutText);
    }
}
