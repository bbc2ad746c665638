import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor
{
    public byte moveStepsX;
    public byte moveStepsY;
    public int hp;
    public String displayName;
    public byte width;
    public byte height;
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
     * direction is 0 down, 1 left, 2 up, 3 right, with y growing downward. Each call moves speed
     * pixels. moveDone turns true after moveStepsY vertical or moveStepsX horizontal calls; for
     * example, speed 4 and moveStepsY 8 move 32 pixels. For other directions only the frame
     * advances. stepCount is shared across directions.
     */
    public final synchronized void move(final byte direction) {
        this.moveDone = false;
        this.advanceFrame();
        switch (direction) {
            case 0: {
                this.y += this.speed;
                if (++this.stepCount >= this.moveStepsY) {
                    this.stepCount = 0;
                    this.moveDone = true;
                    break;
                }
                break;
            }
            case 1: {
                this.x -= this.speed;
                if (++this.stepCount >= this.moveStepsX) {
                    this.stepCount = 0;
                    this.moveDone = true;
                    break;
                }
                break;
            }
            case 2: {
                this.y -= this.speed;
                if (++this.stepCount >= this.moveStepsY) {
                    this.stepCount = 0;
                    this.moveDone = true;
                    break;
                }
                break;
            }
            case 3: {
                this.x += this.speed;
                if (++this.stepCount >= this.moveStepsX) {
                    this.stepCount = 0;
                    this.moveDone = true;
                    break;
                }
                break;
            }
        }
    }

    public final void draw(final Graphics graphics, final int dx, final int dy) {
        // x is the horizontal centre and y the bottom edge. dx and dy are an offset added to both.
        final int left = this.x - (this.width >> 1) + dx;
        final int top = this.y - this.height + dy;
        // Actors with hp 0 or less get no shadow.
        if (this.hp > 0) {
            // shadow under the actor
            graphics.setClip(left, top + this.height - 2, this.width, 4);
            graphics.setColor(0x222222);
            graphics.fillArc(left, top + this.height - 2, this.width, 4, 0, 359);
        }
        // Example: frame 1, frameStride 4 and frameOffset 2 give cell 9.
        this.sprite.draw(graphics, left, top, this.frame + this.frameStride * this.frameOffset);
    }

    public final void drawFrame(final Graphics graphics, final int left, final int top, final int cell) {
        this.sprite.draw(graphics, left, top, cell);
    }

    /**
     * Re-grids so each cell is width by height pixels; a 96x64 image with width 24 and height 32
     * gives 4 columns and 2 rows. width and height must be nonzero and the image must load, or
     * setGrid divides by zero.
     */
    public final void loadSprite(final String name) {
        this.sprite = new SpriteSheet(name);
        this.sprite.setGrid(this.sprite.imageWidth / this.width, this.sprite.imageHeight / this.height);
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
