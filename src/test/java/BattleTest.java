/*
 * Drives the bandit fight with the player's keys: each test reaches the same battle through
 * fightTheBandit, then checks what the fight leaves in canvas.stats, on the enemy and in the
 * menus. The first test wins with an attack, a skill and an item, the second flees and the third
 * loses. Each assert can read the state right after a press because Game.press waits for the tick
 * that reads the key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The bandit's fight.s: a dialog, the battle, then experience, a message and the bandit gone. */
public class BattleTest {

    /**
     * Learns skill 0 and adds one 伤药 so the battle has a skill and an item to pick. Two steps down
     * and FIRE face the bandit, whose dialog must close before actors[4] becomes the enemy and the
     * attack menu is on top.
     */
    private static GameCanvas fightTheBandit(int difficulty) {
        GameCanvas canvas = Game.newJourney(difficulty);
        canvas.learnSkill(0);
        canvas.addItemCount("伤药", 1);
        Game.step(Canvas.DOWN);
        Game.step(Canvas.DOWN);
        Game.press(Canvas.FIRE);
        Game.waitUntil(() -> canvas.dialogLines != null);
        Game.press(Canvas.FIRE);
        Game.waitUntil(() -> canvas.enemy != null);
        assertSame(canvas.actors[4], canvas.enemy);
        assertSame(MenuText.attackLabels, Game.top().items);
        return canvas;
    }

    @Test
    public void attacksASkillAndAnItemWinAndTheScriptGoesOn() {
        GameCanvas canvas = fightTheBandit(1);
        Game.press(Canvas.FIRE);
        // An attack takes 20 off the enemy, and at difficulty 1 the counter takes 10 off stats[0],
        // from 100 to 90.
        assertEquals(80, canvas.enemy.hp);
        assertEquals(90, canvas.stats[0]);
        Game.press(Canvas.DOWN);
        Game.press(Canvas.FIRE);
        // DOWN reaches the skill row, the first FIRE opens the skill list and the second casts:
        // the enemy drops 50 (80 to 30), stats[1] drops to 15 and the counter takes hp to 80.
        Game.press(Canvas.FIRE);
        assertEquals(30, canvas.enemy.hp);
        assertEquals(15, canvas.stats[1]);
        assertEquals(80, canvas.stats[0]);
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        // With only 15 left the skill can't be cast again, so the skill list stays on top and
        // neither stats[1] nor the enemy's hp change.
        assertSame(canvas.skillList, Game.top());
        assertEquals(15, canvas.stats[1]);
        assertEquals(30, canvas.enemy.hp);
        // The soft key closes the skill list; the attack menu kept the skill row, so one DOWN
        // reaches the item row.
        Game.press(-6);
        Game.press(Canvas.DOWN);
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        assertTrue(canvas.items.isEmpty());
        assertEquals(120, canvas.stats[0]);
        // Two attacks take the enemy from 30 to 10, then to nothing; only the first draws a
        // counter, 120 to 110.
        Game.press(Canvas.UP, 2);
        Game.press(Canvas.FIRE, 2);
        assertNull(canvas.enemy);
        assertTrue(canvas.menus.isEmpty());
        assertEquals(110, canvas.stats[0]);
        Game.waitUntil(() -> canvas.dialogLines != null);
        // By the time the victory message shows, stats[3] holds 30 experience; FIRE closes it and
        // the script goes on to remove actors[4].
        assertEquals(30, canvas.stats[3]);
        Game.press(Canvas.FIRE);
        Game.waitUntil(() -> canvas.actors[4] == null);
    }

    @Test
    public void fleeingDropsTheRestOfTheScript() {
        GameCanvas canvas = fightTheBandit(1);
        // The fourth row flees: the battle ends, the script stops before its experience, message
        // and removal.
        Game.press(Canvas.DOWN, 3);
        Game.press(Canvas.FIRE);
        assertNull(canvas.enemy);
        Game.waitUntil(() -> !canvas.runner.running);
        assertEquals(0, canvas.stats[3]);
        assertNull(canvas.dialogLines);
        assertNotNull(canvas.actors[4]);
    }

    @Test
    public void losingReturnsToTheTitle() {
        GameCanvas canvas = fightTheBandit(0);
        canvas.setStat("hp", 10);
        Game.press(Canvas.FIRE);
        // At difficulty 0 the counter takes 15, so 10 hp ends at -5; the loss ends the battle,
        // shows the title menu, stops the script and clears the player's actor.
        assertEquals(-5, canvas.stats[0]);
        assertNull(canvas.enemy);
        assertSame(MenuText.mainMenuLabels, Game.top().items);
        Game.waitUntil(() -> !canvas.runner.running);
        assertEquals(0, canvas.stats[3]);
        assertNull(canvas.actors[0]);
    }
}
