/*
 * Checks the title: what start-up leaves, what choosing a new journey sets, and the help and about
 * rows that show a message and come back to the title menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TitleTest {

    @Test
    public void startUpShowsTheTitleAfterInitScript() {
        GameCanvas canvas = Game.start();
        assertSame(MenuText.mainMenuLabels, Game.startMenu.items);
        // The init script leaves exactly two variables declared.
        assertEquals(2, canvas.runner.getVariableCount());
    }

    @Test
    public void newJourneySetsTheDifficultyAndRunsStartScript() {
        GameCanvas canvas = Game.newJourney(2);
        assertEquals(2, canvas.difficulty);
        assertEquals(100, canvas.stats[0]);
        assertEquals("town.s", canvas.pendingScript);
        assertTrue(canvas.menus.isEmpty());
        assertEquals("5,6", Game.playerTile());
    }

    @Test
    public void helpAndAboutShowTheirMessagesUntilFire() {
        GameCanvas canvas = Game.title();
        for (int item = 2; item <= 3; ++item) {
            // Presses DOWN by the distance from the row the menu kept, so the loop reaches row 2,
            // then row 3.
            Game.press(Canvas.DOWN, item - Game.top().selectedIndex);
            Game.press(Canvas.FIRE);
            Game.waitUntil(() -> canvas.dialogLines != null);
            // Help and about show no speaker name; FIRE closes them and the title menu is on top
            // again.
            assertNull(canvas.dialogName);
            Game.press(Canvas.FIRE);
            assertNull(canvas.dialogLines);
            assertSame(MenuText.mainMenuLabels, Game.top().items);
        }
    }
}
