import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor
{
    public byte moveDirX;
    public byte moveDirY;
    public int hp;
    public String displayName;
    public byte width;
    public byte offsetY;
    public int x;
    public int y;
    public byte frameStride;
    public byte frame;
    public byte speed;
    public boolean moveDone;
    public byte frameOffset;
    public SpriteSheet sprite;
    public String description;
    public boolean selected;
    public byte[] frameSequence;
    public String tag;
    private byte stepCount;
    private int frameCursor;

    public Actor() {
        this.speed = 4;
        this.moveDone = true;
        this.frameOffset = 0;
    }

    public final void advanceFrame() {
        // frameSequence must be set and non-empty. With length 3 the cursor cycles 1, 2, 0, 1.
        if (this.frameCursor < this.frameSequence.length - 1) {
            ++this.frameCursor;
        } else {
            this.frameCursor = 0;
        }
        this.frame = this.frameSequence[this.frameCursor];
    }

    /**
     * b is 0 down, 1 left, 2 up, 3 right, with y growing downward. Each call moves speed pixels.
     * moveDone turns true after moveDirY vertical or moveDirX horizontal calls; for example, speed
     * 4 and moveDirY 8 move 32 pixels. For other b values only the frame advances. stepCount is
     * shared across directions.
     */
    public final synchronized void move(final byte b) {
        this.moveDone = false;
        this.advanceFrame();
        switch (b) {
            case 0: {
                this.y += this.speed;
                if (++this.stepCount >= this.moveDirY) {
                    this.stepCount = 0;
                    this.moveDone = true;
                    break;
                }
                break;
            }
            case 1: {
                this.x -= this.speed;
                if (++this.stepCount >= this.moveDirX) {
                    this.stepCount = 0;
                    this.moveDone = true;
                    break;
                }
                break;
            }
            case 2: {
                this.y -= this.speed;
                if (++this.stepCount >= this.moveDirY) {
                    this.stepCount = 0;
                    this.moveDone = true;
                    break;
                }
                break;
            }
            case 3: {
                this.x += this.speed;
                if (++this.stepCount >= this.moveDirX) {
                    this.stepCount = 0;
                    this.moveDone = true;
                    break;
                }
                break;
            }
        }
    }

    public final void draw(final Graphics graphics, final int n, final int n2) {
        // x is the horizontal centre and y the bottom edge. n and n2 are an offset added to both.
        final int n3 = this.x - (this.width >> 1) + n;
        final int n4 = this.y - this.offsetY + n2;
        // Actors with hp 0 or less get no shadow.
        if (this.hp > 0) {
            // shadow under the actor
            graphics.setClip(n3, n4 + this.offsetY - 2, this.width, 4);
            graphics.setColor(0x222222);
            graphics.fillArc(n3, n4 + this.offsetY - 2, this.width, 4, 0, 359);
        }
        // Example: frame 1, frameStride 4 and frameOffset 2 give cell 9.
        this.sprite.draw(graphics, n3, n4, this.frame + this.frameStride * this.frameOffset);
    }

    public final void drawFrame(final Graphics graphics, final int n, final int n2, final int n3) {
        this.sprite.draw(graphics, n, n2, n3);
    }

    /**
     * Re-grids so each cell is width by offsetY pixels; a 96x64 image with width 24 and offsetY 32
     * gives 4 columns and 2 rows. width and offsetY must be nonzero and the image must load, or
     * setGrid divides by zero.
     */
    public final void loadSprite(final String s) {
        this.sprite = new SpriteSheet(s);
        this.sprite.setGrid(this.sprite.imageWidth / this.width, this.sprite.imageHeight / this.offsetY);
    }

    public final void setSpriteImage(final Image image) {
        this.sprite.setImage(image);
    }

    public final String getSpriteName() {
        return this.sprite.path;
    }

    public final boolean hasNoSprite() {
        return this.sprite == null;
    }

    /**
     * The actor needs a new sprite and frameSequence before it is drawn again.
     */
    public final void release() {
        if (this.sprite != null) {
            this.sprite.unload();
        }
        this.sprite = null;
        this.frameSequence = null;
        this.displayName = null;
        this.description = null;
        this.tag = null;
        System.gc();
    }
}
