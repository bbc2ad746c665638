/*
 * Holds a position and a SpriteSheet, and passes drawing, naming and image swaps to the sheet.
 * load must run before those calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public SpriteSheet sheet;
    public int startX;
    public int startY;
    public int width;
    public int height;
    public int scale = 1;
    public int speed;
    public int x = 0;
    public int y = 0;
    public int delay;
    public int loopCount;
    public int tickCount;
    public int animTime;
    public int flags;
    public int alpha;
    public int centerX;
    public int centerY;

    public final void load(String path) {
        this.sheet = new SpriteSheet(path, 2, 1, true);
        // The anchor is the bottom middle of the image: half its width across and its full height
        // down.
        this.centerX = this.sheet.imageWidth / 2;
        this.centerY = this.sheet.imageHeight;
    }

    public final void draw(Graphics g, byte cell) {
        // Draws at x and y as given, without using centerX, centerY or scale.
        this.sheet.draw(g, this.x, this.y, cell);
    }

    public final String getName() {
        return this.sheet.path;
    }

    public final void setImage(Image image) {
        this.sheet.setImage(image);
    }

    /**
     * Leaves sheet null, so load must run again before draw, getName or setImage.
     */
    public final void release() {
        this.sheet.unload();
        this.sheet = null;
        System.gc();
    }
}
