package nine.viewer.vnc;

import android.graphics.Paint;
import android.graphics.Rect;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import nine.viewer.vnc.rfb.RfbProto;

/**
 * Decodes rectangles into BitmapData. The pixel format is the one Session sets: 32 bpp,
 * little-endian, true colour, shifts 16/8/0, so each pixel arrives as the bytes b, g, r, x.
 */
public class Encoder {
    private RfbProto rfb;
    private DataInputStream is;
    private BitmapData bitmapData;
    private Paint paint = new Paint();
    private byte[] buf = new byte[16384];
    // Zlib and ZRLE each keep one compression stream for the whole session.
    private Inflater zlibInflater = new Inflater();
    private Inflater zrleInflater = new Inflater();
    private byte[] zbuf = new byte[65536];
    // Read position in zbuf while a ZRLE rectangle is decoded.
    private int zpos;

    public Encoder(RfbProto rfb, BitmapData bitmapData) {
        this.rfb = rfb;
        this.is = rfb.is;
        this.bitmapData = bitmapData;
    }

    /**
     * Asks for the preferred encoding, with CopyRect (1) beside it.
     */
    public void setEncodings(int preferred) throws IOException {
        rfb.writeSetEncodings(preferred == 1 ? new int[]{1} : new int[]{preferred, 1});
    }

    public void handleRawRect(int x, int y, int w, int h) throws IOException {
        byte[] b = read(w * h * 4);
        setPixels(b, 0, 4, x, y, w, h);
    }

    public void handleCopyRect(int x, int y, int w, int h) throws IOException {
        int srcX = is.readUnsignedShort();
        int srcY = is.readUnsignedShort();
        bitmapData.copyRect(new Rect(srcX, srcY, srcX + w, srcY + h), new Rect(x, y, x + w, y + h), paint);
    }

    public void handleRRERect(int x, int y, int w, int h) throws IOException {
        int n = is.readInt();
        fill(x, y, w, h, pixel(read(4), 0));
        byte[] b = read(n * 12);
        for (int i = 0; i < n * 12; i += 12)
            fill(x + u16(b, i + 4), y + u16(b, i + 6), u16(b, i + 8), u16(b, i + 10), pixel(b, i));
    }

    public void handleCoRRERect(int x, int y, int w, int h) throws IOException {
        int n = is.readInt();
        fill(x, y, w, h, pixel(read(4), 0));
        byte[] b = read(n * 8);
        for (int i = 0; i < n * 8; i += 8)
            fill(x + (b[i + 4] & 0xff), y + (b[i + 5] & 0xff), b[i + 6] & 0xff, b[i + 7] & 0xff, pixel(b, i));
    }

    public void handleHextileRect(int x, int y, int w, int h) throws IOException {
        int bg = 0, fg = 0;
        for (int ty = y; ty < y + h; ty += 16) {
            int th = Math.min(16, y + h - ty);
            for (int tx = x; tx < x + w; tx += 16) {
                int tw = Math.min(16, x + w - tx);
                int sub = is.readUnsignedByte();
                if ((sub & 1) != 0) { // Raw
                    setPixels(read(tw * th * 4), 0, 4, tx, ty, tw, th);
                    continue;
                }
                if ((sub & 2) != 0) // BackgroundSpecified
                    bg = pixel(read(4), 0);
                fill(tx, ty, tw, th, bg);
                if ((sub & 4) != 0) // ForegroundSpecified
                    fg = pixel(read(4), 0);
                if ((sub & 8) == 0) // no subrectangles
                    continue;
                int n = is.readUnsignedByte();
                boolean coloured = (sub & 16) != 0;
                int size = coloured ? 6 : 2;
                byte[] b = read(n * size);
                for (int i = 0; i < n * size; i += size) {
                    if (coloured)
                        fg = pixel(b, i);
                    int xy = b[i + size - 2] & 0xff, wh = b[i + size - 1] & 0xff;
                    fill(tx + (xy >> 4), ty + (xy & 15), (wh >> 4) + 1, (wh & 15) + 1, fg);
                }
            }
        }
    }

    public void handleZlibRect(int x, int y, int w, int h) throws IOException {
        inflate(zlibInflater);
        setPixels(zbuf, 0, 4, x, y, w, h);
    }

    public void handleZRLERect(int x, int y, int w, int h) throws IOException {
        inflate(zrleInflater);
        byte[] b = zbuf;
        zpos = 0;
        int[] palette = new int[128];
        int[] pixels = bitmapData.bitmapPixels;
        for (int ty = y; ty < y + h; ty += 64) {
            int th = Math.min(64, y + h - ty);
            for (int tx = x; tx < x + w; tx += 64) {
                int tw = Math.min(64, x + w - tx);
                int sub = b[zpos++] & 0xff;
                if (sub == 0) { // Raw CPIXELs
                    setPixels(b, zpos, 3, tx, ty, tw, th);
                    zpos += tw * th * 3;
                    continue;
                }
                if (sub == 1) { // Solid
                    fill(tx, ty, tw, th, nextCPixel());
                    continue;
                }
                int paletteSize = sub & 127;
                for (int i = 0; i < paletteSize; i++)
                    palette[i] = nextCPixel();
                if (sub < 128) { // Packed palette, each row starting on a byte
                    int bits = paletteSize == 2 ? 1 : paletteSize <= 4 ? 2 : 4;
                    int mask = (1 << bits) - 1;
                    for (int j = 0; j < th; j++) {
                        int o = bitmapData.offset(tx, ty + j);
                        int shift = 8;
                        for (int i = 0; i < tw; i++) {
                            if (shift == 0) {
                                shift = 8;
                                zpos++;
                            }
                            shift -= bits;
                            pixels[o + i] = palette[(b[zpos] >> shift) & mask];
                        }
                        zpos++;
                    }
                    continue;
                }
                // Plain RLE (128) or palette RLE (130 and up); a run may cross rows of the tile.
                for (int i = 0, count = tw * th; i < count; ) {
                    int colour, run = 1;
                    if (paletteSize == 0) {
                        colour = nextCPixel();
                        run = nextRunLength();
                    } else {
                        int index = b[zpos++] & 0xff;
                        colour = palette[index & 127];
                        if (index >= 128)
                            run = nextRunLength();
                    }
                    for (int end = i + run; i < end; i++)
                        pixels[bitmapData.offset(tx + i % tw, ty + i / tw)] = colour;
                }
            }
        }
    }

    private int nextCPixel() {
        zpos += 3;
        return pixel(zbuf, zpos - 3);
    }

    // A run length is 1 plus the sum of its bytes; every byte but the last is 255.
    private int nextRunLength() {
        int run = 1, v;
        do {
            v = zbuf[zpos++] & 0xff;
            run += v;
        } while (v == 255);
        return run;
    }

    /**
     * Reads one u32-length block of compressed data and inflates all of it into zbuf. The server
     * flushes the stream after each rectangle, so the whole rectangle is there.
     */
    private void inflate(Inflater inflater) throws IOException {
        int length = is.readInt();
        inflater.setInput(read(length), 0, length);
        int n = 0;
        try {
            while (true) {
                n += inflater.inflate(zbuf, n, zbuf.length - n);
                // Inflate stops short of a full buffer only when its input is used up.
                if (n < zbuf.length)
                    break;
                byte[] bigger = new byte[zbuf.length * 2];
                System.arraycopy(zbuf, 0, bigger, 0, n);
                zbuf = bigger;
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        }
    }

    private byte[] read(int n) throws IOException {
        if (buf.length < n)
            buf = new byte[n];
        is.readFully(buf, 0, n);
        return buf;
    }

    private void fill(int x, int y, int w, int h, int colour) {
        paint.setColor(colour);
        bitmapData.drawRect(x, y, w, h, paint);
    }

    /**
     * Stores w x h pixels of bpp bytes each (4, or 3 for a ZRLE CPIXEL), in the order b, g, r.
     */
    private void setPixels(byte[] b, int p, int bpp, int x, int y, int w, int h) {
        int[] pixels = bitmapData.bitmapPixels;
        for (int j = 0; j < h; j++) {
            int o = bitmapData.offset(x, y + j);
            for (int i = 0; i < w; i++, p += bpp)
                pixels[o + i] = pixel(b, p);
        }
    }

    // The pixel (4 bytes) or CPIXEL (3 bytes) at p: b, g, r.
    private static int pixel(byte[] b, int p) {
        return 0xFF000000 | (b[p + 2] & 0xff) << 16 | (b[p + 1] & 0xff) << 8 | (b[p] & 0xff);
    }

    private static int u16(byte[] b, int p) {
        return (b[p] & 0xff) << 8 | (b[p + 1] & 0xff);
    }
}
