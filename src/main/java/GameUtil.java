/*
 * Static helpers shared across the game: key and flag state, text measuring and word wrapping with
 * one large system font, resource loading from two packs, big-endian number readers, bounded
 * random numbers and a framed panel drawer. The static block runs on first use of the class, so
 * both packs are opened and the font and random generator are made before any helper runs.
 * wrapText measures each character with textWidth. Drawing wrapped lines with a Graphics set
 * through applyFont therefore keeps drawn widths equal to measured ones.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
    /**
     * Key states are public statics that any code can read or write. resetFlags clears all six of
     * them together with the entries of flags.
     */
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean firePressed;
    public static boolean softPressed;
    /**
     * Always ten entries, created in the static block; the loop in resetFlags relies on that
     * length.
     */
    public static boolean[] flags;
    public static boolean flagG;
    private static Font font;
    private static Random random;
    private static ResourcePack pngArchive;
    private static ResourcePack resArchive;

    static {
        GameUtil.flags = new boolean[10];
        // All text measuring here uses this one font.
        GameUtil.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        GameUtil.random = new Random(System.currentTimeMillis());
        // Images and their raw bytes come from png.pak. Other data, such as the script files that
        // ScriptRunner reads, comes from res.pak.
        GameUtil.pngArchive = new ResourcePack("/png.pak");
        GameUtil.resArchive = new ResourcePack("/res.pak");
    }

    // splits text into lines no wider than maxWidth pixels; '|' forces a line break
    public static final String[] wrapText(final String text, final int maxWidth) {
        int start = 0;
        final Vector lines = new Vector(1, 1);
        // Each pass of this outer loop builds one line. start only moves forward, to the end
        // position found for that line.
        while (start < text.length()) {
            String line = "";
            int lineWidth = 0;
            boolean lineBreak = false;
            int end = start;
            // A character is added only while the running width stays below maxWidth, so with
            // maxWidth = 30 and 10-pixel characters each line holds 2, but a line's first character
            // is always added, however wide. The '|' is consumed and not output, and an empty text
            // gives no lines.
            while (!lineBreak && end < text.length() && (lineWidth < maxWidth || end == start)) {
                int j;
                for (j = end; j < text.length(); ++j) {
                    if (text.charAt(j) == '|') {
                        lineBreak = true;
                        ++j;
                        break;
                    }
                    final String character = String.valueOf(text.charAt(j));
                    if ((lineWidth += textWidth(character)) >= maxWidth && j > start) {
                        break;
                    }
                    line += character;
                }
                // end moves to j, which is then past a '|', at the end of the text, or on the
                // first character that did not fit; that character starts the next line.
                if (lineWidth < maxWidth) {
                    end = j;
                } else if (start == end) {
                    end = j;
                }
            }
            start = end;
            lines.addElement(line);
        }
        final String[] result = new String[lines.size()];
        for (int k = 0; k < result.length; ++k) {
            result[k] = (String) lines.elementAt(k);
        }
        return result;
    }

    public static final void applyFont(final Graphics graphics) {
        graphics.setFont(GameUtil.font);
    }

    public static final int textWidth(final String text) {
        return GameUtil.font.stringWidth(text);
    }

    public static final int lineHeight() {
        return GameUtil.font.getHeight() - 1;
    }

    public static final void resetFlags() {
        GameUtil.upPressed = false;
        GameUtil.downPressed = false;
        GameUtil.leftPressed = false;
        GameUtil.rightPressed = false;
        GameUtil.firePressed = false;
        GameUtil.softPressed = false;
        for (int index = 0; index < 10; ++index) {
            GameUtil.flags[index] = false;
        }
    }

    public static final Image loadImage(final String name) {
        return GameUtil.pngArchive.getImage(name);
    }

    public static final byte[] loadPngBytes(final String name) {
        return GameUtil.pngArchive.getData(name);
    }

    public static final byte[] loadResBytes(final String name) {
        return GameUtil.resArchive.getData(name);
    }

    public static final String bytesToString(final byte[] data, final int offset, final int length) {
        String result = "";
        for (int i = offset; i < offset + length; ++i) {
            // Each signed byte is widened to a char, so only bytes 0 to 127 map to their ASCII
            // characters; a byte of 0x80 or above becomes a char from 0xFF80 up.
            result += (char) data[i];
        }
        return result;
    }

    public static final int parseIntSafe(final String text) {
        try {
            // A null text throws on trim and, like non-numeric text such as "12a", lands in the
            // catch and gives 0.
            if (text.trim().length() <= 0) {
                return 0;
            }
            return Integer.parseInt(text.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    public static final void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
        // The clip is set to the panel and is left set for the caller.
        graphics.setClip(x, y, width, height);
        graphics.setColor(0x660000);
        // Three layers: an outer rounded fill, an outline inset 1 pixel, and an inner fill inset 3
        // pixels. A 40x20 panel therefore has a 34x14 inner area, framed by the outer colour and
        // the outline.
        graphics.fillRoundRect(x, y, width, height, 5, 5);
        graphics.setColor(0xFFCC99);
        graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 5, 5);
        graphics.setColor(0xFFFFFF);
        graphics.fillRoundRect(x + 3, y + 3, width - 6, height - 6, 5, 5);
    }

    /**
     * For 0 <= min < max the result is min to max-1; for example (2, 5) gives 2, 3 or 4. Equal
     * bounds return min without dividing by zero. A negative bound is returned as is.
     */
    public static final int randomRange(final int min, final int max) {
        if (min < 0) {
            return min;
        }
        if (max < 0) {
            return max;
        }
        if (max == min) {
            return min;
        }
        return abs(GameUtil.random.nextInt()) % (max - min) + min;
    }

    public static final int readInt(final byte[] data) {
        // Reads the first four bytes; null or shorter input gives 0.
        return readIntAt(data, 0);
    }

    // big-endian 32-bit value
    public static final int readIntAt(final byte[] data, final int offset) {
        // Returns 0 for a null or short array, or when 4 bytes don't fit at offset, so a missing
        // value looks like a stored 0. Example: 00 00 01 02 gives 258.
        if (data == null || data.length < 4) {
            return 0;
        }
        if (offset + 4 > data.length) {
            return 0;
        }
        // Multiplying by 16777216 is a left shift by 24, so the top byte lands in the sign bit and
        // 80 00 00 00 gives Integer.MIN_VALUE.
        return (data[offset] & 0xFF) * 16777216 + ((data[offset + 1] & 0xFF) << 16) + ((data[offset + 2] & 0xFF) << 8) + (data[offset + 3] & 0xFF);
    }

    // big-endian 16-bit value
    public static final short readShortAt(final byte[] data, final int offset) {
        if (data == null || data.length < 2) {
            return 0;
        }
        if (offset + 2 > data.length) {
            return 0;
        }
        // Same length checks as readIntAt. 01 02 gives 258, and values of 0x8000 or more turn
        // negative in the cast, so FF FF gives -1.
        return (short) ((data[offset] & 0xFF) * 256 + (data[offset + 1] & 0xFF));
    }

    public static final String spaces(final int count) {
        if (count <= 0) {
            return "";
        }
        String result = "";
        for (int i = 0; i < count; ++i) {
            result += " ";
        }
        return result;
    }

    public static final int maxWidth(final String[] strings) {
        int max = 0;
        if (strings == null) {
            return 0;
        }
        for (int i = 0; i < strings.length; ++i) {
            final int width = textWidth(strings[i]);
            if (max < width) {
                max = width;
            }
        }
        return max;
    }

    public static final int abs(final int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }
}
