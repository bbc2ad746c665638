import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean firePressed;
    public static boolean softPressed;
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
        // Both archives are opened once, when the class loads.
        GameUtil.pngArchive = new ResourcePack("/png.pak");
        GameUtil.resArchive = new ResourcePack("/res.pak");
    }

    // splits text into lines no wider than n pixels; '|' forces a line break
    public static final String[] wrapText(final String s, final int n) {
        int index = 0;
        final Vector vector = new Vector(1, 1);
        while (index < s.length()) {
            String string = "";
            int i = 0;
            boolean b = false;
            int index2 = index;
            // A character is added only while the running width stays below n, so with n = 30 and
            // 10-pixel characters each line holds 2, but a line's first character is always added,
            // however wide. The '|' is consumed and not output, and an empty string gives no lines.
            while (!b && index2 < s.length() && (i < n || index2 == index)) {
                int j;
                for (j = index2; j < s.length(); ++j) {
                    if (s.charAt(j) == '|') {
                        b = true;
                        ++j;
                        break;
                    }
                    final String string2 = String.valueOf(s.charAt(j));
                    if ((i += textWidth(string2)) >= n && j > index) {
                        break;
                    }
                    string += string2;
                }
                if (i < n) {
                    index2 = j;
                } else if (index == index2) {
                    index2 = j;
                }
            }
            index = index2;
            vector.addElement(string);
        }
        final String[] array = new String[vector.size()];
        for (int k = 0; k < array.length; ++k) {
            array[k] = (String) vector.elementAt(k);
        }
        return array;
    }

    public static final void applyFont(final Graphics graphics) {
        graphics.setFont(GameUtil.font);
    }

    public static final int textWidth(final String s) {
        return GameUtil.font.stringWidth(s);
    }

    public static final int lineHeight() {
        return GameUtil.font.getHeight() - 1;
    }

    /**
     * flagG is left unchanged.
     */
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

    public static final Image loadImage(final String s) {
        return GameUtil.pngArchive.getImage(s);
    }

    public static final byte[] loadPngBytes(final String s) {
        return GameUtil.pngArchive.getData(s);
    }

    public static final byte[] loadResBytes(final String s) {
        return GameUtil.resArchive.getData(s);
    }

    public static final String bytesToString(final byte[] array, final int n, final int n2) {
        String string = "";
        for (int i = n; i < n + n2; ++i) {
            string += (char) array[i];
        }
        return string;
    }

    /**
     * Null, blank or non-numeric input gives 0. Surrounding spaces are allowed.
     */
    public static final int parseIntSafe(final String s) {
        try {
            if (s.trim().length() <= 0) {
                return 0;
            }
            return Integer.parseInt(s.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Draws an outer fill, a border inset by 1 and an inner fill inset by 3, all with corner arc
     * 5. The clip stays on the panel and the colour stays 0xFFFFFF.
     */
    public static final void drawPanel(final Graphics graphics, final int x, final int y, final int n, final int n2) {
        graphics.setClip(x, y, n, n2);
        graphics.setColor(0x660000);
        graphics.fillRoundRect(x, y, n, n2, 5, 5);
        graphics.setColor(0xFFCC99);
        graphics.drawRoundRect(x + 1, y + 1, n - 2, n2 - 2, 5, 5);
        graphics.setColor(0xFFFFFF);
        graphics.fillRoundRect(x + 3, y + 3, n - 6, n2 - 6, 5, 5);
    }

    /**
     * For 0 <= n < n2 the result is n to n2-1; for example (2, 5) gives 2, 3 or 4. Equal bounds
     * return n without dividing by zero. A negative bound is returned as is.
     */
    public static final int randomRange(final int n, final int n2) {
        if (n < 0) {
            return n;
        }
        if (n2 < 0) {
            return n2;
        }
        if (n2 == n) {
            return n;
        }
        return abs(GameUtil.random.nextInt()) % (n2 - n) + n;
    }

    public static final int readInt(final byte[] array) {
        return readIntAt(array, 0);
    }

    // big-endian 32-bit value
    public static final int readIntAt(final byte[] array, final int n) {
        // Returns 0 for a null or short array, or when 4 bytes don't fit at n, so a missing value
        // looks like a stored 0. Example: 00 00 01 02 gives 258.
        if (array == null || array.length < 4) {
            return 0;
        }
        if (n + 4 > array.length) {
            return 0;
        }
        return (array[n] & 0xFF) * 16777216 + ((array[n + 1] & 0xFF) << 16) + ((array[n + 2] & 0xFF) << 8) + (array[n + 3] & 0xFF);
    }

    // big-endian 16-bit value
    public static final short readShortAt(final byte[] array, final int n) {
        if (array == null || array.length < 2) {
            return 0;
        }
        // Same bounds rule as readIntAt. The result is signed: FF FF gives -1, and values of
        // 0x8000 and above come back negative.
        if (n + 2 > array.length) {
            return 0;
        }
        return (short) ((array[n] & 0xFF) * 256 + (array[n + 1] & 0xFF));
    }

    public static final String spaces(final int n) {
        if (n <= 0) {
            return "";
        }
        String string = "";
        for (int i = 0; i < n; ++i) {
            string += " ";
        }
        return string;
    }

    /**
     * Null gives 0.
     */
    public static final int maxWidth(final String[] array) {
        int n = 0;
        if (array == null) {
            return 0;
        }
        for (int i = 0; i < array.length; ++i) {
            final int width = textWidth(array[i]);
            if (n < width) {
                n = width;
            }
        }
        return n;
    }

    public static final int abs(final int n) {
        if (n < 0) {
            return -n;
        }
        return n;
    }
}
