/*
 * Checks walking, plain actor text and actor scripts on the village map built by start.s, where
 * the player starts on 5,6. Game.step waits for each step to end, so tiles and camera can be read
 * right after. The last test polls the third actor's tile while its script runs to check the path
 * it walks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SceneTest {

    @Test
    public void theArrowsWalkUntilAnActorOrTheMapsEdgeBlocks() {
        GameCanvas canvas = Game.newJourney(1);
        // One step takes the player from 5,6 to 5,7, and the camera keeps the player's x at the
        // middle of the screen's width.
        Game.step(Canvas.DOWN);
        assertEquals("5,7", Game.playerTile());
        assertEquals(canvas.actors[0].x - canvas.getWidth() / 2, canvas.cameraX);
        Game.step(Canvas.DOWN);
        // Two more presses move only one tile: 5,8 is as far down as the player gets here.
        Game.step(Canvas.DOWN);
        assertEquals("5,8", Game.playerTile());
        assertEquals(0, canvas.actors[0].frameOffset);
        for (int i = 0; i < 6; ++i) {
            Game.step(Canvas.LEFT);
        }
        // Six lefts move five tiles and stop at column 0; frameOffset goes from 0 after facing
        // down to 1 after facing left.
        assertEquals("0,8", Game.playerTile());
        assertEquals(1, canvas.actors[0].frameOffset);
    }

    @Test
    public void fireShowsTheTextOfTheActorFacedUnderItsName() {
        GameCanvas canvas = Game.newJourney(1);
        Game.press(Canvas.FIRE);
        assertEquals("长老", canvas.dialogName);
        assertEquals("村外的山贼又来了,小心些。", String.join("", canvas.dialogLines));
        assertTrue(canvas.actors[1].selected);
        // While the dialog is open the arrows don't walk, so the player stays on 5,6 until FIRE
        // closes it.
        Game.press(Canvas.DOWN);
        assertEquals("5,6", Game.playerTile());
        Game.press(Canvas.FIRE);
        Game.step(Canvas.DOWN);
        assertEquals("5,7", Game.playerTile());
    }

    @Test
    public void fireRunsTheScriptOfTheActorFacedWhosePathsVisitEachWaypoint() throws InterruptedException {
        GameCanvas canvas = Game.newJourney(1);
        // LEFT only turns the player, as actors[2] stands on 4,6; FIRE then runs that actor's
        // script, and the name shown is the script's, with actors[1] not selected.
        Game.press(Canvas.LEFT);
        Game.press(Canvas.FIRE);
        assertTrue(canvas.runner.running);
        Game.waitUntil(() -> canvas.dialogLines != null);
        assertEquals("阿行", canvas.dialogName);
        assertFalse(canvas.actors[1].selected);
        Game.press(Canvas.FIRE);
        List<String> visited = new ArrayList<>();
        visited.add(Game.tile(canvas.actors[2]));
        // Polls every 5 ms and records each new tile of actors[2] until the script has ended and
        // the last step is done. walkPath goes across before up or down: from 2,3 to 4,2 it passes
        // 3,3 and 4,3.
        while (canvas.runner.running || canvas.mover != null) {
            String tile = Game.tile(canvas.actors[2]);
            if (!tile.equals(visited.get(visited.size() - 1))) {
                visited.add(tile);
            }
            Thread.sleep(5);
        }
        assertEquals(Arrays.asList("4,6", "3,6", "2,6", // moveActor left 2
                "2,5", "2,4", "2,3", "3,3", "4,3", "4,2", "3,2", "3,3", "3,4", // walkPath 2,3 4,2 3,4
                "3,5", "4,5", "4,6"), visited); // jumpPath 3,5 4,5 4,6
    }
}
