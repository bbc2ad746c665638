/*
 * Checks what reaches the soft-key menu's screens and what a save slot keeps. The first test runs
 * gift.s and reads the status, items, equipment and skills screens as label arrays. The other two
 * go through openSlots to save and load, then compare every piece of state they changed against
 * what was saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PartyTest {
    private static final int SOFT_KEY = -6;

    @Test
    public void whatTheScriptsGiveShowsInTheStatusItemsAndSkillsScreens() {
        GameCanvas canvas = Game.newJourney(1);
        // gift.s is run directly; its message must be closed with FIRE before the soft key can
        // open the menu.
        canvas.runner.runScript("gift.s");
        Game.waitUntil(() -> canvas.dialogLines != null);
        Game.press(Canvas.FIRE);

        Game.press(SOFT_KEY);
        assertSame(MenuText.menuLabels, Game.top().items);
        Game.press(Canvas.FIRE);
        // The status screen lists hp, mp, atk and exp, then a label for the difficulty; exp 20
        // here is what gift.s gave.
        assertArrayEquals(new String[]{"hp 100", "mp 50", "atk 20", "exp 20", "中"}, Game.top().items);
        Game.press(SOFT_KEY);
        Game.press(Canvas.DOWN);
        Game.press(Canvas.FIRE);
        assertArrayEquals(new String[]{"伤药 x3"}, Game.top().items);
        // RIGHT turns the items screen to the equipment page.
        Game.press(Canvas.RIGHT);
        assertArrayEquals(new String[]{"木剑"}, Game.top().items);
        Game.press(SOFT_KEY);
        Game.press(Canvas.DOWN, 2);
        Game.press(Canvas.FIRE);
        assertArrayEquals(new String[]{"月光刃 50/35"}, Game.top().items);
        Game.press(SOFT_KEY);
        // One soft key closes the skills screen, the next closes the menu itself, leaving none
        // open.
        Game.press(SOFT_KEY);
        assertTrue(canvas.menus.isEmpty());
    }

    /**
     * Opens the menu, goes to row 4 for the save menu, then picks row saveMenuItem of it: the
     * tests use 0 to save and 1 to load. Either way the slot list must end up on top.
     */
    private static void openSlots(int saveMenuItem) {
        Game.press(SOFT_KEY);
        Game.press(Canvas.DOWN, 4);
        Game.press(Canvas.FIRE);
        Game.press(Canvas.DOWN, saveMenuItem);
        Game.press(Canvas.FIRE);
        assertSame(MenuText.slotLabels, Game.top().items);
    }

    @Test
    public void oldMemoriesLoadWhatASlotSavedAndRebuildTheScene() {
        GameCanvas canvas = Game.newJourney(1);
        canvas.runner.setVariable("mood", 3);
        canvas.addItemCount("伤药", 1);
        canvas.addItem("木剑");
        canvas.learnSkill(1);
        openSlots(0);
        // FIRE writes the first slot and goes back to the save menu; two soft keys close it and
        // the menu.
        Game.press(Canvas.FIRE);
        assertSame(MenuText.saveMenuLabels, Game.top().items);
        Game.press(SOFT_KEY, 2);

        // Every change made after saving, including the step to 5,7, has to be undone by loading.
        canvas.runner.setVariable("mood", 7);
        canvas.addItemCount("伤药", 4);
        canvas.addItem("铁甲");
        canvas.learnSkill(2);
        canvas.setStat("exp", 99);
        canvas.setDifficulty(3);
        Game.step(Canvas.DOWN);
        assertEquals("5,7", Game.playerTile());

        Game.title();
        // The title's second row opens the slot list for loading.
        Game.press(Canvas.DOWN);
        Game.press(Canvas.FIRE);
        assertSame(MenuText.slotLabels, Game.top().items);
        Game.press(Canvas.FIRE);
        Game.waitUntil(() -> !canvas.runner.running && canvas.actors[4] != null);
        assertTrue(canvas.menus.isEmpty());
        // Loading closes the menus and restores what was saved: the tile 5,6, mood 3, one 伤药, one
        // piece of equipment, only skill 1, stats with exp still 0, difficulty 1 and town.s as the
        // pending script.
        assertEquals("5,6", Game.playerTile());
        assertEquals(3, canvas.runner.getVariable("mood"));
        assertEquals(Integer.valueOf(1), canvas.items.get("伤药"));
        assertEquals(1, canvas.equipment.size());
        assertArrayEquals(new boolean[]{false, true, false, false, false}, canvas.skills);
        assertArrayEquals(new int[]{100, 50, 20, 0}, canvas.stats);
        assertEquals(1, canvas.difficulty);
        assertEquals("town.s", canvas.pendingScript);
    }

    @Test
    public void loadingAnEmptySlotChangesNothing() {
        GameCanvas canvas = Game.newJourney(1);
        Game.step(Canvas.DOWN);
        canvas.setStat("exp", 5);
        openSlots(1);
        // The third slot, which no test here writes; choosing it leaves the slot list on top and
        // exp and the tile as they were.
        Game.press(Canvas.DOWN, 2);
        Game.press(Canvas.FIRE);
        assertSame(MenuText.slotLabels, Game.top().items);
        assertEquals(5, canvas.stats[3]);
        assertEquals("5,7", Game.playerTile());
    }
}
