/*
 * Keeps the raw bytes of a PNG so that palette colors can be swapped and the Image rebuilt. create
 * finds the PLTE chunk once and records where its entries and CRC lie. replaceColor edits the byte
 * array passed to create in place and marks it dirty. getImage then rewrites the chunk CRC and
 * decodes a new Image lazily, so several swaps cost a single decode.
 */
import javax.microedition.lcdui.Image;

public final class PaletteImage {

    private byte[] data;
    private int paletteStart;
    private int paletteEnd;
    private int paletteSize;
    private boolean dirty;
    private Image image;

    private PaletteImage() {
    }

    public static final PaletteImage create(byte[] rawData) {
        if (rawData == null) {
            return null;
        }
        PaletteImage result = new PaletteImage();
        result.data = rawData;
        result.parseChunks();
        result.image = Image.createImage(result.data, 0, result.data.length);
        return result;
    }

    public final Image getImage() {
        if (this.dirty) {
            this.rebuild();
        }
        return this.image;
    }

    public final void replaceColor(int color, int newColor) {
        // Both sides are compared as signed bytes, so channels above 127 still match. For example,
        // 0xFF is -1 in both the split value and the palette byte.
        byte oldR = (byte)(color >> 16 & 255);
        byte oldG = (byte)(color >> 8 & 255);
        byte oldB = (byte)(color & 255);
        int i = 0;
        int offset = this.paletteStart;
        while (i < this.paletteSize) {
            if (oldR == this.data[offset] && oldG == this.data[offset + 1] && oldB == this.data[offset + 2]) {
                this.data[offset] = (byte)(newColor >> 16 & 255);
                this.data[offset + 1] = (byte)(newColor >> 8 & 255);
                this.data[offset + 2] = (byte)(newColor & 255);
                this.dirty = true;
                // Only the first matching entry changes, even when the palette holds the same
                // color more than once.
                break;
            }
            ++i;
            offset += 3;
        }
    }

    private final void rebuild() {
        this.updateCrc();
        this.image = Image.createImage(this.data, 0, this.data.length);
        this.dirty = false;
    }

    // Walks the PNG chunks until the "PLTE" chunk is found
    private final void parseChunks() {
        // Parsing starts past the 8-byte PNG signature. Each chunk takes 4 length bytes, 4 type
        // bytes, its data and 4 CRC bytes, so a chunk with 13 data bytes advances offset by 25.
        int offset = 8;
        int chunkLength = 0;
        while (this.data[offset + 4] != 80 || this.data[offset + 5] != 76 || this.data[offset + 6] != 84 || this.data[offset + 7] != 69) {
            chunkLength = this.readInt(offset);
            offset += 4 + 4 + chunkLength + 4;
        }
        chunkLength = this.readInt(offset);
        // Palette entries are 3 bytes each, so a length of 48 gives 16 colors. paletteEnd lands on
        // the chunk's CRC field.
        this.paletteSize = chunkLength / 3;
        this.paletteStart = offset + 8;
        this.paletteEnd = offset + 8 + chunkLength;
    }

    private final int readInt(int offset) {
        return (this.data[offset] & 255) << 24 | (this.data[offset + 1] & 255) << 16 | (this.data[offset + 2] & 255) << 8 | this.data[offset + 3] & 255;
    }

    private final void updateCrc() {
        // The CRC covers the 4 type bytes and the palette data, so it starts 4 bytes before
        // paletteStart.
        int crc = Crc32.compute(this.data, this.paletteStart - 4, this.paletteSize * 3 + 4);
        this.data[this.paletteEnd] = (byte)(crc >> 24 & 255);
        this.data[this.paletteEnd + 1] = (byte)(crc >> 16 & 255);
        this.data[this.paletteEnd + 2] = (byte)(crc >> 8 & 255);
        this.data[this.paletteEnd + 3] = (byte)(crc & 255);
    }
}
