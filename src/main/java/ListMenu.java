/*
 * Draws a list of strings in a framed panel and moves a selection with up and down input,
 * reporting fire presses to a listener. The constructor sizes the box from the widest item plus 10
 * and from the line height plus 1. paint shows a window of visibleCount rows that scrolls so the
 * selection stays in view. handleInput is meant to be called once per frame before paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu {

    public String[] items;
    public int visibleCount = 5;
    public int width;
    public int rowHeight;
    public byte selectedIndex;
    public Image cursorImage;
    public MenuListener listener;

    public ListMenu(String[] items) {
        this.setItems(items, GameUtil.maxWidth(items) + 10, GameUtil.lineHeight() + 1);
    }

    public final void setItems(String[] items, int width, int lineHeight) {
        this.items = items;
        this.width = width;
        this.rowHeight = lineHeight;
    }

    public final void paint(Graphics g, int x, int y) {
        g.setClip(x, y, this.width + 10, this.rowHeight * this.visibleCount + 10);
        GameUtil.drawPanel(g, x, y, this.width + 10, this.rowHeight * this.visibleCount + 10);
        // The window starts scrolling only once the selection passes it. With visibleCount 5 and
        // selectedIndex 7, start is 3, so rows 3 to 7 are shown and the selection is on the bottom
        // row.
        int start = this.selectedIndex + 1 <= this.visibleCount ? 0 : this.selectedIndex - this.visibleCount + 1;
        // A list shorter than the window draws every item from 0. A longer list draws exactly
        // visibleCount rows from start.
        int end = this.items.length < this.visibleCount ? this.items.length : start + this.visibleCount;
        int i = start;
        while (i < end) {
            if (i == this.selectedIndex) {
                // The selected row gets a new random color on every paint, so it flickers while
                // the rest stay green-grey.
                g.setColor(GameUtil.randomRange(0, 0xffffff));
            } else {
                g.setColor(0x608060);
            }
            g.drawString(this.items[i], x + 12, y + (i - start) * this.rowHeight + 5, 0);
            ++i;
        }
        if (this.cursorImage != null) {
            g.drawImage(this.cursorImage, x, y + (this.selectedIndex - start) * this.rowHeight + 5, 0);
        }
    }

    public final void handleInput() {
        if (GameUtil.upPressed && this.selectedIndex > 0) {
            --this.selectedIndex;
        }
        if (GameUtil.downPressed && this.selectedIndex < this.items.length - 1) {
            ++this.selectedIndex;
        }
        if (GameUtil.firePressed && this.listener != null) {
            this.listener.select(this, this.selectedIndex);
        }
        // The reset runs after all three flags are read, so one call sees a press exactly once.
        GameUtil.resetFlags();
    }

    public final int getBoxWidth() {
        return this.width + 10;
    }

    public final int getBoxHeight() {
        return this.rowHeight * this.visibleCount + 10;
    }

    public final String getSelectedItem() {
        return this.items[this.selectedIndex];
    }
}
