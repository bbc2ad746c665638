/*
 * Walks through the sage's talk.s: talkToTheSage opens its dialog, and answerTheSage pages through
 * it, answers the choice and waits for the branch's message. Each test then checks one kind of
 * script command that holds the script until the player or a timer ends it: dialog pages, a choice
 * that sets a variable, and a picture, fade and delay.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The sage's talk.s: a two-page dialog, a choice, a picture, a fade, a delay, then gift.s. */
public class ShowTest {

    private static GameCanvas talkToTheSage() {
        GameCanvas canvas = Game.newJourney(1);
        Game.press(Canvas.RIGHT);
        Game.press(Canvas.FIRE);
        Game.waitUntil(() -> canvas.dialogLines != null);
        return canvas;
    }

    /** Pages through the dialog, answers the choice and waits for the message of the branch. */
    private static GameCanvas answerTheSage(int answer) {
        GameCanvas canvas = talkToTheSage();
        // The first FIRE turns to the second page and the second closes the dialog, after which
        // the choice appears.
        Game.press(Canvas.FIRE, 2);
        Game.waitUntil(() -> canvas.choiceMenu != null);
        Game.press(Canvas.DOWN, answer);
        Game.press(Canvas.FIRE);
        Game.waitUntil(() -> canvas.dialogLines != null);
        return canvas;
    }

    @Test
    public void aDialogPagesAndClosesOnFireBeforeTheScriptGoesOn() {
        GameCanvas canvas = talkToTheSage();
        assertEquals("贤者", canvas.dialogName);
        assertTrue(canvas.dialogLines.length > 3);
        Game.press(Canvas.FIRE);
        // A page holds three lines: after one FIRE, dialogLine points at the fourth, and the
        // choice waits until the dialog closes.
        assertEquals(3, canvas.dialogLine);
        assertNotNull(canvas.dialogLines);
        assertNull(canvas.choiceMenu);
        Game.press(Canvas.FIRE);
        assertNull(canvas.dialogLines);
        Game.waitUntil(() -> canvas.choiceMenu != null);
    }

    @Test(timeout = 10000)
    public void aLineTakesItsFirstCharacterEvenWhenItIsWiderThanTheLine() {
        Game.start();
        // Even when no character fits, each line takes one, so wrapping moves on through the text;
        // the timeout fails the test instead of letting it hang.
        assertArrayEquals(new String[]{"年", "轻"}, GameUtil.wrapText("年轻", 1));
        assertArrayEquals(new String[]{"年", "轻"}, GameUtil.wrapText("年轻", 0));
    }

    @Test
    public void theChoicesIndexGoesIntoTheVariableThatPicksTheBranch() {
        GameCanvas canvas = answerTheSage(1);
        // The chosen index, 1, goes into the variable answer, whose branch shows its own message
        // and sets mood to 1.
        assertEquals(1, canvas.runner.getVariable("answer"));
        assertEquals("那也罢,先收下这些东西。", String.join("", canvas.dialogLines));
        assertEquals(1, canvas.runner.getVariable("mood"));
    }

    @Test
    public void aPictureAFadeAndADelayHoldTheScriptUntilTheyEnd() {
        GameCanvas canvas = answerTheSage(0);
        // FIRE closes the branch's message and the picture appears; the next FIRE closes the
        // picture, and the fade out begins with fadeStep 1.
        Game.press(Canvas.FIRE);
        Game.waitUntil(() -> canvas.image != null);
        Game.press(Canvas.FIRE);
        Game.waitUntil(() -> canvas.fadeStep == 1);
        assertEquals(0, canvas.delay);
        Game.waitUntil(() -> canvas.delay > 0);
        // The delay starts only after the fade out has reached 8 and fadeStep is back to 0.
        assertEquals(8, canvas.fade);
        assertEquals(0, canvas.fadeStep);
        Game.waitUntil(() -> canvas.fadeStep == -1);
        assertEquals(0, canvas.delay);
        // During the fade in, gift.s hasn't given anything yet; its one item is there once fade is
        // back at 0.
        assertTrue(canvas.items.isEmpty());
        Game.waitUntil(() -> canvas.fade == 0 && canvas.items.size() == 1);
    }
}
