/*
 * Reads a packed resource that starts with an index of named entries, then returns one entry's
 * bytes, or an Image built from them, by name. The constructor reads a little-endian count. For
 * each entry it then reads a one-byte name length, the name bytes, an offset and a size. getData
 * reopens the resource for every lookup and reads just that entry.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourcePack {

    private String[] names;
    private int[] offsets;
    private int[] sizes;
    private int count;
    private String path;

    public ResourcePack(String pkgPath) {
        this.path = pkgPath;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(this.path));
        try {
            byte[] buf = new byte[4];
            stream.readFully(buf);
            this.count = this.bytesToInt(buf);
            this.names = new String[this.count];
            this.offsets = new int[this.count];
            this.sizes = new int[this.count];
            int i = 0;
            while (i < this.count) {
                buf = new byte[1];
                stream.readFully(buf);
                // The length byte is signed, so names of up to 127 bytes are read.
                byte[] nameBuf = new byte[buf[0]];
                stream.readFully(nameBuf);
                this.names[i] = this.bytesToString(nameBuf);
                buf = new byte[4];
                stream.readFully(buf);
                this.offsets[i] = this.bytesToInt(buf);
                buf = new byte[4];
                stream.readFully(buf);
                this.sizes[i] = this.bytesToInt(buf);
                ++i;
            }
            stream.close();
            System.gc();
        }
        catch (IOException e) {
            return;
        }
    }

    public final Image getImage(String fileName) {
        byte[] data = this.getData(fileName);
        return Image.createImage(data, 0, data.length);
    }

    public final byte[] getData(String fileName) {
        int i = 0;
        while (i < this.count) {
            if (fileName.compareTo(this.names[i]) == 0) {
                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(this.path));
                byte[] buf = new byte[this.sizes[i]];
                try {
                    // Offsets count from the start of the whole resource, index included, because
                    // each lookup opens a fresh stream.
                    stream.skipBytes(this.offsets[i]);
                    stream.readFully(buf);
                    stream.close();
                    System.gc();
                    return buf;
                }
                catch (IOException e) {
                    // fall through to try next index
                }
            }
            ++i;
        }
        // Returns null when no name matches.
        return null;
    }

    private String bytesToString(byte[] data) {
        String result = "";
        int i = 0;
        while (i < data.length) {
            // Each byte becomes one char, so names are read as single-byte text.
            result += (char) data[i];
            ++i;
        }
        return result;
    }

    private int bytesToInt(byte[] data) {
        // Buffers shorter than 4 bytes give 0. Otherwise data[0] is the low byte, so bytes 10 0 0
        // 0 give 10. Masking after each shift keeps a negative byte's sign extension out of the
        // higher bits.
        if (data.length < 4) {
            return 0;
        }
        // little-endian
        return (data[3] << 24 & 255 << 24) | (data[2] << 16 & 255 << 16) | (data[1] << 8 & 255 << 8) | (data[0] & 255);
    }
}
