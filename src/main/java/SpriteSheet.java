import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The image is split into equal cells. Cell indexes run left to right, then top to bottom.
 */
public final class SpriteSheet
{
    public int cellWidth;
    public int cellHeight;
    public int imageWidth;
    public int imageHeight;
    public Image image;
    public boolean loaded;
    public String path;
    private int columns;
    private int rows;

    public SpriteSheet(final String path, final int columns, final int rows, final boolean loadNow) {
        this.init(path, columns, rows, loadNow);
    }

    public SpriteSheet(final String path) {
        this.init(path, 1, 1, true);
    }

    /**
     * Cell size comes from the current image size, so call this after loading. Zero columns or
     * rows throws ArithmeticException.
     */
    public final void setGrid(final int columns, final int rows) {
        this.columns = columns;
        this.rows = rows;
        this.cellWidth = this.imageWidth / this.columns;
        this.cellHeight = this.imageHeight / this.rows;
    }

    private final void init(final String path, final int columns, final int rows, final boolean loadNow) {
        this.columns = 1;
        this.rows = 1;
        this.imageWidth = 0;
        this.imageHeight = 0;
        this.cellWidth = 1;
        this.cellHeight = 1;
        this.path = path;
        this.columns = columns;
        this.rows = rows;
        this.image = null;
        this.loaded = false;
        // With loadNow false, the image loads on first draw.
        if (loadNow) {
            this.load();
        }
    }

    public final void unload() {
        this.image = null;
        System.gc();
        this.loaded = false;
    }

    // draws the given cell of the sheet, clipped to one cell at (x, y)
    public final void draw(final Graphics graphics, final int x, final int y, final int cell) {
        if (!this.loaded) {
            this.load();
        }
        if (this.loaded) {
            graphics.setClip(x, y, this.cellWidth, this.cellHeight);
            int column = cell % this.columns;
            if (column < 0) {
                column = -column;
            }
            // Shifts the whole image so the wanted cell lands in the clip. With 4 columns and
            // 24x32 cells, cell 5 is column 1, row 1, and the image goes to (x-24, y-32). The
            // clip is left set.
            graphics.drawImage(this.image, x - column * this.cellWidth, y - (cell / this.columns) * this.cellHeight, 0);
        }
    }

    public final boolean load() {
        // Any failure, including a missing image, leaves loaded false, and draw then retries on
        // every call.
        try {
            this.image = null;
            System.gc();
            this.image = GameUtil.loadImage(this.path);
            this.imageWidth = this.image.getWidth();
            this.imageHeight = this.image.getHeight();
            this.cellWidth = this.imageWidth / this.columns;
            this.cellHeight = this.imageHeight / this.rows;
            this.loaded = true;
        } catch (Exception ex) {
            this.loaded = false;
        }
        return this.loaded;
    }

    /**
     * Width, height and cell size keep their previous values.
     */
    public final void setImage(final Image image) {
        this.image = null;
        System.gc();
        if ((this.image = image) != null) {
            this.loaded = true;
        } else {
            this.loaded = false;
        }
    }
}
