/*
 * Runs the whole game on one canvas, driven by a thread that ticks about every 100 ms while the
 * MIDlet that made it is still the current one. Each tick advances fades, delays and the moving
 * actor, then hands key input to exactly one layer: a shown image, the dialog, the top menu, or
 * the map. Script commands such as showDialog, fadeOut or moveActor put the ScriptRunner on hold,
 * and the tick that finishes the effect releases it. Menus form a stack whose top alone takes
 * input, and select dispatches on which label array or menu was chosen. Player progress (stats,
 * items, equipment, skills, difficulty) is serialized to a record slot and read back in the same
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's one screen: the scene of tiles and actors, the dialogs, pictures and menus over it,
 * and the battle. A game-loop thread ticks about ten times a second. A command that takes time sets
 * the script runner's mode to 1, and the tick that finishes it sets the mode back to 0.
 */
public final class GameCanvas extends Canvas implements Runnable, MenuListener {
    /**
     * Pixel size of one map tile; tile and pixel coordinates convert through it everywhere,
     * including actor placement and camera position.
     */
    private static final int TILE = 16;
    /**
     * The fade runs from 0 to this value, and paint blackens fade lines out of each band of this
     * many lines, so at this value the screen is fully black.
     */
    private static final int FADE_STEPS = 8;
    /**
     * Number of dialog lines shown at once; each fire press pages forward by this many.
     */
    private static final int DIALOG_ROWS = 3;
    /**
     * setStat matches these names, and their index is the stats slot: 0 hp, 1 mp, 2 atk, 3 exp.
     */
    private static final String[] STAT_NAMES = new String[]{"hp", "mp", "atk", "exp"};
    // A step in direction d (0 down, 1 left, 2 up, 3 right) moves by DX[d], DY[d] tiles.
    private static final int[] DX = new int[]{0, -1, 0, 1};
    /**
     * With DX, both moving the player and looking ahead for an actor to talk to rely on these
     * offsets.
     */
    private static final int[] DY = new int[]{1, 0, -1, 0};

    /**
     * Mode 1 holds the script, 0 resumes it, and 3 is written where a running script is to be
     * dropped (title, load, fleeing a battle).
     */
    public ScriptRunner runner;
    /** The MIDlet that made this canvas; when the MIDlet is started anew, this loop ends. */
    private final Main midlet = Main.instance;
    /** The script that builds the current scene; a loaded game runs it again. */
    public String pendingScript;
    /** Ticks finished so far. */
    public int ticks;

    /**
     * While null, paint draws no scene; showTitle clears it.
     */
    public SpriteSheet tiles;
    /** Each layer is its columns, its rows, then one tile byte a cell, row by row. */
    public byte[][] layers = new byte[4][];
    /** Slot 0 is the player. */
    public Actor[] actors = new Actor[16];
    /**
     * Per slot, what fire on that actor shows; actorScripts, when set, wins over this text.
     */
    public String[] actorTexts = new String[16];
    public String[] actorScripts = new String[16];
    /**
     * The actor most recently made by addActor; setActorFrames and setFacing act on it, not on a
     * slot id.
     */
    private Actor lastActor;
    /**
     * Sprites placed by placeSprite; all share the two-cell animation clock in paintScene.
     */
    public Vector sprites = new Vector(1, 1);
    /**
     * Top-left of the view in world pixels; paintScene translates by its negative, and stepMover
     * recenters it on the player.
     */
    public int cameraX;
    public int cameraY;

    /** The actor walking or jumping to the waypoints, one at a time. */
    public Actor mover;
    /**
     * Waypoint tile coordinates, paired by index, and the position of the next one to reach.
     */
    private int[] moverXs;
    private int[] moverYs;
    private int moverIndex;
    /**
     * Chooses between walking each waypoint and being set on it.
     */
    private boolean moverJumps;
    /**
     * The direction of the current one-tile step, chosen when the previous step ended.
     */
    private byte moverDirection;

    /**
     * With a name the box sits at the bottom with an extra row for it; without one it is centered.
     */
    public String dialogName;
    /**
     * While non-null, the dialog takes the fire key; dialogLine is the first line now shown.
     */
    public String[] dialogLines;
    public int dialogLine;
    /**
     * A shown image takes input before the dialog, and fire dismisses it.
     */
    public Image image;
    private int imageX;
    private int imageY;
    /** 0 is clear and FADE_STEPS black; fadeStep is the change each tick while fading. */
    public int fade;
    /**
     * +1 while fading out, -1 while fading in, 0 when still.
     */
    public int fadeStep;
    /**
     * Ticks left before the held script resumes.
     */
    public int delay;
    /**
     * Only the looping music player is kept, so the next playMusic can close it.
     */
    private Player music;

    /**
     * A stack of open menus; only the last element is painted and gets input.
     */
    public Vector menus = new Vector(1, 1);
    /**
     * The menu made by showChoice; the soft key cannot close it, and it still gets input while a
     * script runs.
     */
    public ListMenu choiceMenu;
    private String choiceVariable;
    public ListMenu itemList;
    public ListMenu skillList;
    /**
     * 0 for counted items, 1 for equipment; also picks which tab label is drawn white.
     */
    private int itemTab;
    /**
     * The name behind each row of itemList, so a chosen index maps back to an item.
     */
    private String[] listedItems;
    /**
     * Maps a row of skillList to its skill index; only the first rows are filled, the rest stay 0.
     */
    private int[] listedSkills;
    /**
     * Chooses what picking a slot in the slot menu does: true saves, false loads.
     */
    private boolean saving;

    /** hp, mp, atk and exp, in the order of STAT_NAMES. */
    public int[] stats = new int[4];
    /**
     * Item name to Integer count; entries with no count left are removed.
     */
    public Hashtable items = new Hashtable();
    /**
     * Equipment names in the order gained; the same name can appear more than once.
     */
    public Vector equipment = new Vector(1, 1);
    /**
     * Learned flags, parallel to MenuText.skillNames and its power and cost tables.
     */
    public boolean[] skills = new boolean[MenuText.skillNames.length];
    /**
     * Index into MenuText.difficultyLabels; it also sets enemy damage in endTurn.
     */
    public int difficulty;
    /**
     * Non-null exactly while a battle is on; paint then draws the battle instead of the scene.
     */
    public Actor enemy;

    public GameCanvas() {
        this.setFullScreenMode(true);
        this.runner = new ScriptRunner(this);
        // The thread's run first waits for the runner to finish before showing the title.
        new Thread(this).start();
    }

    public final void run() {
        this.runner.waitForFinish();
        this.showTitle();
        // Ends once Main.instance has been replaced by another MIDlet start.
        while (Main.instance == this.midlet) {
            // tick and the flag reset run under the same lock keyPressed takes, so a press cannot
            // land between them and be lost unseen.
            synchronized (this) {
                this.tick();
                GameUtil.resetFlags();
                ++this.ticks;
            }
            // Painting happens outside the lock, so paint reads fields the tick thread may change.
            this.repaint();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Synchronized with the tick, so a key pressed between two ticks is seen by the next one.
     */
    protected final synchronized void keyPressed(final int keyCode) {
        // These two raw codes set softPressed before any game-action mapping is tried.
        if (keyCode == -6 || keyCode == -7) {
            GameUtil.softPressed = true;
            return;
        }
        // Game actions other than the five below are ignored.
        switch (this.getGameAction(keyCode)) {
            case UP:
                GameUtil.upPressed = true;
                break;
            case DOWN:
                GameUtil.downPressed = true;
                break;
            case LEFT:
                GameUtil.leftPressed = true;
                break;
            case RIGHT:
                GameUtil.rightPressed = true;
                break;
            case FIRE:
                GameUtil.firePressed = true;
                break;
        }
    }

    /**
     * Fade, delay and movement advance every tick; only one of image, dialog, menus or map then
     * gets the keys, in that order of priority.
     */
    private final void tick() {
        if (this.fadeStep != 0) {
            this.fade += this.fadeStep;
            // The fade is clamped and the script released on the tick it reaches either end;
            // fading out from 0 takes 8 ticks.
            if (this.fade <= 0 || this.fade >= FADE_STEPS) {
                this.fade = this.fade <= 0 ? 0 : FADE_STEPS;
                this.fadeStep = 0;
                this.resume();
            }
        }
        // The decrement only happens while delay is positive, so a delay of 3 resumes on the third
        // tick.
        if (this.delay > 0 && --this.delay == 0) {
            this.resume();
        }
        if (this.mover != null) {
            this.stepMover();
        }
        if (this.image != null) {
            if (GameUtil.firePressed) {
                this.image = null;
                this.resume();
            }
        } else if (this.dialogLines != null) {
            if (GameUtil.firePressed) {
                // For 7 lines the first shown line goes 0, 3, 6, and the third press reaches 9,
                // closing the dialog.
                this.dialogLine += DIALOG_ROWS;
                if (this.dialogLine >= this.dialogLines.length) {
                    this.dialogLines = null;
                    this.resume();
                }
            }
        } else if (!this.menus.isEmpty()) {
            this.menuInput();
        } else if (!this.runner.running && this.mover == null && this.actors[0] != null) {
            this.mapInput();
        }
    }

    private final void hold() {
        this.runner.mode = 1;
    }

    private final void resume() {
        this.runner.mode = 0;
    }

    /**
     * A direction key turns the player and steps one tile; with no direction, fire talks to the
     * actor on the tile the player faces.
     */
    private final void mapInput() {
        final Actor player = this.actors[0];
        if (GameUtil.softPressed) {
            this.openMenu(MenuText.menuLabels);
            return;
        }
        // When several direction keys are down, down wins over left, then up, then right.
        int direction = -1;
        if (GameUtil.downPressed) {
            direction = 0;
        } else if (GameUtil.leftPressed) {
            direction = 1;
        } else if (GameUtil.upPressed) {
            direction = 2;
        } else if (GameUtil.rightPressed) {
            direction = 3;
        }
        // Without a direction the look-ahead uses the player's facing; at tile (3,5) facing left
        // (1) it checks (2,5).
        final int x = tileX(player) + DX[direction < 0 ? player.frameOffset : direction];
        final int y = tileY(player) + DY[direction < 0 ? player.frameOffset : direction];
        final int id = this.actorAt(x, y);
        if (direction >= 0) {
            player.frameOffset = (byte) direction;
            // Layer 0's first two bytes are the map's columns and rows, and they bound where the
            // player can step; a tile with an actor on it blocks the step.
            if (x >= 0 && y >= 0 && x < this.layers[0][0] && y < this.layers[0][1] && id < 0) {
                // The player's own step is not a script command, so nothing is held here.
                this.startMove(player, new int[]{x}, new int[]{y}, false);
            }
        } else if (GameUtil.firePressed && id > 0) {
            // Only the actor talked to stays selected; startBattle picks its enemy by this flag.
            for (int i = 0; i < this.actors.length; ++i) {
                if (this.actors[i] != null) {
                    this.actors[i].selected = i == id;
                }
            }
            if (this.actorScripts[id] != null) {
                this.runner.runScript(this.actorScripts[id]);
            } else if (this.actorTexts[id] != null) {
                this.showDialog(this.actors[id].displayName, this.actorTexts[id]);
            }
        }
    }

    /**
     * Returns the lowest slot whose actor stands on tile (x, y), or -1 when none does.
     */
    private final int actorAt(final int x, final int y) {
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] != null && tileX(this.actors[i]) == x && tileY(this.actors[i]) == y) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An actor's x is its horizontal center, so x / TILE is its column.
     */
    private static final int tileX(final Actor actor) {
        return actor.x / TILE;
    }

    /**
     * An actor's y is its bottom edge, one past its tile; for tile 5, y is 96 and (96 - 1) / 16
     * gives 5, where 96 / 16 would give 6.
     */
    private static final int tileY(final Actor actor) {
        return (actor.y - 1) / TILE;
    }

    /**
     * Sets x to the tile's center and y to its bottom edge; tile (2,3) gives x 40, y 64.
     */
    private static final void place(final Actor actor, final int x, final int y) {
        actor.x = x * TILE + TILE / 2;
        actor.y = y * TILE + TILE;
    }

    /**
     * Replaces any move in progress and restarts at the first waypoint.
     */
    private final void startMove(final Actor actor, final int[] xs, final int[] ys, final boolean jumps) {
        this.moverXs = xs;
        this.moverYs = ys;
        this.moverIndex = 0;
        this.moverJumps = jumps;
        this.mover = actor;
    }

    /**
     * Walks across, then down, to each waypoint in turn, one Actor.move a tick, or sets the actor
     * on the next waypoint when it jumps.
     */
    private final void stepMover() {
        final Actor actor = this.mover;
        // Waypoints already reached are skipped only between steps, so a walk never turns partway
        // through a tile.
        if (actor.moveDone) {
            while (!this.moverJumps && this.moverIndex < this.moverXs.length && tileX(actor) == this.moverXs[this.moverIndex]
                    && tileY(actor) == this.moverYs[this.moverIndex]) {
                ++this.moverIndex;
            }
            // Once every waypoint is passed, the move ends and a held script resumes.
            if (this.moverIndex == this.moverXs.length) {
                this.mover = null;
                this.resume();
                return;
            }
        }
        // A jump sets the actor on one waypoint a tick, with no walking in between.
        if (this.moverJumps) {
            place(actor, this.moverXs[this.moverIndex], this.moverYs[this.moverIndex]);
            ++this.moverIndex;
        } else {
            if (actor.moveDone) {
                final int x = this.moverXs[this.moverIndex] - tileX(actor);
                // Horizontal first, then vertical: from (2,2) to (4,1) the actor walks right until
                // x is 4, then up.
                this.moverDirection = (byte) (x != 0 ? (x > 0 ? 3 : 1) : (this.moverYs[this.moverIndex] > tileY(actor) ? 0 : 2));
                actor.frameOffset = this.moverDirection;
            }
            actor.move(this.moverDirection);
        }
        // Only the player moves the camera; at (40,64) on a 176x208 screen it gives cameraX -48
        // and cameraY 64 - 8 - 104 = -48.
        if (actor == this.actors[0]) {
            this.cameraX = actor.x - this.getWidth() / 2;
            this.cameraY = actor.y - TILE / 2 - this.getHeight() / 2;
        }
    }

    private final void menuInput() {
        // While a script runs outside a battle, only a choice menu reacts, so other menus wait.
        final ListMenu top = (ListMenu) this.menus.lastElement();
        if (this.runner.running && this.enemy == null && top != this.choiceMenu) {
            return;
        }
        if (GameUtil.softPressed) {
            // The title menu, the battle menu and a choice cannot be closed with the soft key.
            if (top.items != MenuText.mainMenuLabels && top.items != MenuText.attackLabels && top != this.choiceMenu) {
                this.menus.removeElement(top);
            }
        } else if (top == this.itemList && this.enemy == null && (GameUtil.leftPressed || GameUtil.rightPressed)) {
            this.menus.removeElement(top);
            this.openItems(GameUtil.leftPressed ? 0 : 1);
        } else {
            // Other keys go to the menu itself, which reports a choice back through select.
            top.handleInput();
        }
    }

    /**
     * Pushes the new menu on top, with this canvas as its listener, and returns it.
     */
    private final ListMenu openMenu(final String[] labels) {
        final ListMenu menu = new ListMenu(labels);
        menu.listener = this;
        this.menus.addElement(menu);
        return menu;
    }

    /** The items with their counts (tab 0) or the equipment by name (tab 1). */
    private final void openItems(final int tab) {
        this.itemTab = tab;
        // Both listedItems and rows follow the enumeration order of the table or vector, so row i
        // and listedItems[i] name the same thing.
        this.listedItems = new String[tab == 0 ? this.items.size() : this.equipment.size()];
        final String[] rows = new String[this.listedItems.length];
        final Enumeration names = tab == 0 ? this.items.keys() : this.equipment.elements();
        for (int i = 0; i < rows.length; ++i) {
            this.listedItems[i] = (String) names.nextElement();
            // Counted items read like "name x3"; equipment shows just the name.
            rows[i] = tab == 0 ? this.listedItems[i] + " x" + this.items.get(this.listedItems[i]) : this.listedItems[i];
        }
        this.itemList = this.openMenu(rows);
    }

    /** The learned skills with their power and cost. */
    private final void openSkills() {
        final Vector rows = new Vector(1, 1);
        // With skills 1 and 4 learned, listedSkills[0] is 1 and listedSkills[1] is 4.
        this.listedSkills = new int[this.skills.length];
        for (int i = 0; i < this.skills.length; ++i) {
            if (this.skills[i]) {
                this.listedSkills[rows.size()] = i;
                rows.addElement(MenuText.skillNames[i] + " " + MenuText.attackPowers[i] + "/" + MenuText.attackCosts[i]);
            }
        }
        final String[] labels = new String[rows.size()];
        rows.copyInto(labels);
        this.skillList = this.openMenu(labels);
    }

    /**
     * Dispatches on the identity of the chosen menu or its label array, so each MenuText array is
     * compared by reference.
     */
    public final void select(final ListMenu menu, final int index) {
        final String[] labels = menu.items;
        // An empty list has no valid index, so nothing happens.
        if (labels.length == 0) {
            return;
        }
        // The choice index becomes the script variable before the script resumes.
        if (menu == this.choiceMenu) {
            this.menus.removeElement(menu);
            this.choiceMenu = null;
            this.runner.setVariable(this.choiceVariable, index);
            this.resume();
        } else if (labels == MenuText.mainMenuLabels) {
            if (index == 0) {
                this.openMenu(MenuText.difficultyLabels);
            } else if (index == 1) {
                this.saving = false;
                this.openMenu(MenuText.slotLabels);
            } else if (index == 2) {
                this.runner.runScript("help.s");
            } else if (index == 3) {
                this.runner.runScript("about.s");
            } else {
                Main.instance.exit();
            }
        } else if (labels == MenuText.difficultyLabels) {
            this.setDifficulty(index);
            this.runner.resetVariables();
            this.items.clear();
            this.equipment.removeAllElements();
            this.skills = new boolean[this.skills.length];
            this.stats = new int[this.stats.length];
            this.menus.removeAllElements();
            this.runner.runStartScript();
        } else if (labels == MenuText.slotLabels) {
            // After a save the slot menu closes; after a load, load itself clears the menus, so an
            // empty slot leaves the slot menu open.
            if (this.saving) {
                this.save(index);
                this.menus.removeElement(menu);
            } else {
                this.load(index);
            }
        } else if (labels == MenuText.menuLabels) {
            // Row 0 shows the four stats and the difficulty; rows 1 and 2 open the item tabs 0 and
            // 1.
            if (index == 0) {
                final String[] rows = new String[STAT_NAMES.length + 1];
                for (int i = 0; i < STAT_NAMES.length; ++i) {
                    rows[i] = STAT_NAMES[i] + " " + this.stats[i];
                }
                rows[STAT_NAMES.length] = MenuText.difficultyLabels[this.difficulty];
                this.openMenu(rows);
            } else if (index <= 2) {
                this.openItems(index - 1);
            } else if (index == 3) {
                this.openSkills();
            } else {
                this.openMenu(MenuText.saveMenuLabels);
            }
        } else if (labels == MenuText.saveMenuLabels) {
            if (index == 2) {
                Main.instance.exit();
            } else {
                // Row 0 saves and row 1 loads, both through the slot menu.
                this.saving = index == 0;
                this.openMenu(MenuText.slotLabels);
            }
        } else if (labels == MenuText.attackLabels) {
            // Attack subtracts the atk stat from the enemy's hp.
            if (index == 0) {
                this.enemy.hp -= this.stats[2];
                this.endTurn();
            } else if (index == 1) {
                this.openSkills();
            } else if (index == 2) {
                this.openItems(0);
            } else {
                // Fleeing closes the battle and drops the script that started it.
                this.endBattle();
                this.runner.mode = 3;
            }
        } else if (this.enemy != null && menu == this.skillList) {
            final int skill = this.listedSkills[index];
            // Without enough mp nothing happens and the skill list stays open.
            if (MenuText.attackCosts[skill] <= this.stats[1]) {
                this.stats[1] -= MenuText.attackCosts[skill];
                this.enemy.hp -= MenuText.attackPowers[skill];
                this.menus.removeElement(menu);
                this.endTurn();
            }
        } else if (this.enemy != null && menu == this.itemList) {
            // Any item used in battle spends one and heals 50 hp, whatever its name.
            this.addItemCount(this.listedItems[index], -1);
            this.stats[0] += 50;
            this.menus.removeElement(menu);
            this.endTurn();
        }
    }

    /** After the player's turn a living enemy strikes; then the battle is won, lost or goes on. */
    private final void endTurn() {
        // Only a living enemy strikes back: 15 hp at difficulty 0, 10 at 1, 5 at 2.
        if (this.enemy.hp > 0) {
            this.stats[0] -= 5 * (3 - this.difficulty);
        }
        // A win lets the held script go on; a loss goes to the title; otherwise the battle menu is
        // still on the stack for the next turn.
        if (this.enemy.hp <= 0) {
            this.endBattle();
            this.resume();
        } else if (this.stats[0] <= 0) {
            this.endBattle();
            this.showTitle();
        }
    }

    /**
     * Closes every menu, the battle menu included.
     */
    private final void endBattle() {
        this.enemy = null;
        this.menus.removeAllElements();
    }

    /** Drops any running script, clears the scene and shows the title menu. */
    public final void showTitle() {
        // Mode 3 is only written while a script is actually running.
        if (this.runner.running) {
            this.runner.mode = 3;
        }
        this.clearScene();
        // With no tileset, paint shows only black and the menus.
        this.tiles = null;
        this.mover = null;
        this.enemy = null;
        this.dialogLines = null;
        this.image = null;
        this.fade = 0;
        this.fadeStep = 0;
        this.delay = 0;
        this.menus.removeAllElements();
        this.openMenu(MenuText.mainMenuLabels);
    }

    /**
     * Writes variables, stats, items, equipment, skills, difficulty and the scene script, in the
     * order load reads them back.
     */
    private final void save(final int slot) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(this.runner.getVariableCount());
            for (int i = 0; i < this.runner.getVariableCount(); ++i) {
                out.writeInt(this.runner.getVariableAt(i));
            }
            for (int i = 0; i < this.stats.length; ++i) {
                out.writeInt(this.stats[i]);
            }
            out.writeInt(this.items.size());
            for (final Enumeration names = this.items.keys(); names.hasMoreElements(); ) {
                final String name = (String) names.nextElement();
                out.writeUTF(name);
                out.writeInt(((Integer) this.items.get(name)).intValue());
            }
            out.writeInt(this.equipment.size());
            for (int i = 0; i < this.equipment.size(); ++i) {
                out.writeUTF((String) this.equipment.elementAt(i));
            }
            for (int i = 0; i < this.skills.length; ++i) {
                out.writeBoolean(this.skills[i]);
            }
            out.writeInt(this.difficulty);
            // A null scene script is stored as the empty string.
            out.writeUTF(this.pendingScript == null ? "" : this.pendingScript);
        } catch (IOException ex) {
            return;
        }
        final RecordStorage storage = new RecordStorage();
        storage.saveRecord(bytes.toByteArray(), slot);
        storage.closeStore();
    }

    /** An empty slot loads nothing. */
    private final void load(final int slot) {
        // A null record means the slot is empty.
        final byte[] data = new RecordStorage().loadRecord(slot);
        if (data == null) {
            return;
        }
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // The stored variable count may differ from the runner's; extra values are still read
            // so the following fields stay aligned.
            for (int i = 0, count = in.readInt(); i < count; ++i) {
                final int value = in.readInt();
                if (i < this.runner.getVariableCount()) {
                    this.runner.setVariableAt(i, value);
                }
            }
            for (int i = 0; i < this.stats.length; ++i) {
                this.stats[i] = in.readInt();
            }
            this.items.clear();
            for (int i = in.readInt(); i > 0; --i) {
                this.items.put(in.readUTF(), new Integer(in.readInt()));
            }
            this.equipment.removeAllElements();
            for (int i = in.readInt(); i > 0; --i) {
                this.equipment.addElement(in.readUTF());
            }
            // Skills are read one per entry of the current skills array.
            for (int i = 0; i < this.skills.length; ++i) {
                this.skills[i] = in.readBoolean();
            }
            this.difficulty = in.readInt();
            this.pendingScript = in.readUTF();
        } catch (IOException ex) {
            return;
        }
        // Any running script is stopped and waited for before the scene script rebuilds the saved
        // scene.
        this.menus.removeAllElements();
        if (this.runner.running) {
            this.runner.mode = 3;
            this.runner.waitForFinish();
        }
        this.runner.runScript(this.pendingScript);
    }

    protected final void paint(final Graphics g) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        GameUtil.applyFont(g);
        // A battle replaces the scene; the fade, image, menus and dialog still draw on top of
        // either.
        if (this.enemy != null) {
            this.paintBattle(g, width, height);
        } else if (this.tiles != null) {
            this.paintScene(g, width, height);
        }
        g.setClip(0, 0, width, height);
        g.setColor(0);
        // Fading blackens that many lines of every FADE_STEPS.
        for (int y = 0; y < height; y += FADE_STEPS) {
            g.fillRect(0, y, width, this.fade);
        }
        if (this.image != null) {
            // Anchor 0 places the image's top-left corner at (imageX, imageY).
            g.drawImage(this.image, this.imageX, this.imageY, 0);
        }
        if (!this.menus.isEmpty()) {
            final ListMenu top = (ListMenu) this.menus.lastElement();
            final int x = (width - top.getBoxWidth()) / 2;
            // In battle the menu sits at the bottom, below the enemy text; otherwise it is
            // centered.
            final int y = this.enemy != null ? height - top.getBoxHeight() : (height - top.getBoxHeight()) / 2;
            if (top == this.itemList && this.enemy == null) {
                // The tab labels sit a third of the screen width apart, just above the item list,
                // with the current tab in white.
                for (int i = 0; i < MenuText.itemTabLabels.length; ++i) {
                    g.setColor(i == this.itemTab ? 0xFFFFFF : 0x808080);
                    g.drawString(MenuText.itemTabLabels[i], x + i * width / 3, y - GameUtil.lineHeight() - 2, 0);
                }
            }
            top.paint(g, x, y);
        }
        // Taken once into a local, since the tick thread can clear dialogLines while this paint
        // runs.
        final String[] lines = this.dialogLines;
        if (lines != null) {
            final int lineHeight = GameUtil.lineHeight();
            // Three text rows plus a name row when named, with 5 pixels of padding above and
            // below.
            final int boxHeight = lineHeight * (DIALOG_ROWS + (this.dialogName != null ? 1 : 0)) + 10;
            int y = this.dialogName != null ? height - boxHeight : (height - boxHeight) / 2;
            GameUtil.drawPanel(g, 0, y, width, boxHeight);
            y += 5;
            if (this.dialogName != null) {
                g.setColor(0x660000);
                g.drawString(this.dialogName, 8, y, 0);
                y += lineHeight;
            }
            g.setColor(0);
            for (int i = this.dialogLine; i < lines.length && i < this.dialogLine + DIALOG_ROWS; ++i) {
                g.drawString(lines[i], 8, y, 0);
                y += lineHeight;
            }
        }
    }

    /**
     * Draws in world pixels: the translation maps the camera's corner to the screen's top-left.
     */
    private final void paintScene(final Graphics g, final int width, final int height) {
        g.translate(-this.cameraX, -this.cameraY);
        for (int n = 0; n < this.layers.length; ++n) {
            final byte[] layer = this.layers[n];
            // Bytes from index 2 on are cells; for a 20-column layer, byte 45 is cell 43, column
            // 3, row 2, drawn at (48,32).
            for (int i = 2; layer != null && i < layer.length; ++i) {
                // Tile 0 is left empty; & 0xFF keeps tile numbers above 127 from turning negative.
                if (layer[i] != 0) {
                    this.tiles.draw(g, (i - 2) % layer[0] * TILE, (i - 2) / layer[0] * TILE, layer[i] & 0xFF);
                }
            }
        }
        // ticks / 4 % 2 switches every sprite's cell every four ticks.
        for (int i = 0; i < this.sprites.size(); ++i) {
            ((Sprite) this.sprites.elementAt(i)).draw(g, (byte) (this.ticks / 4 % 2));
        }
        // Actors draw in slot order, so higher slots cover lower ones.
        for (int i = 0; i < this.actors.length; ++i) {
            final Actor actor = this.actors[i];
            if (actor != null) {
                actor.draw(g, 0, 0);
                if (actor.tag != null) {
                    // The clip is given in world coordinates because of the translation; it spans
                    // the whole screen.
                    g.setClip(this.cameraX, this.cameraY, width, height);
                    g.setColor(0xFFFFFF);
                    // The tag sits just above the actor's head, since y is its bottom edge.
                    g.drawString(actor.tag, actor.x, actor.y - actor.height, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
        }
        // Undoes the translation so later painting uses screen coordinates.
        g.translate(this.cameraX, this.cameraY);
    }

    private final void paintBattle(final Graphics g, final int width, final int height) {
        final Actor foe = this.enemy;
        // The enemy is drawn centered 8 pixels from the top, with its name, hp, description and
        // the player's hp and mp in rows below it.
        foe.drawFrame(g, (width - foe.width) / 2, 8, foe.frame);
        g.setClip(0, 0, width, height);
        g.setColor(0xFFFFFF);
        final int lineHeight = GameUtil.lineHeight();
        g.drawString(foe.displayName + " hp " + foe.hp, width / 2, foe.height + 10, Graphics.HCENTER | Graphics.TOP);
        if (foe.description != null) {
            g.drawString(foe.description, width / 2, foe.height + 10 + lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        g.drawString("hp " + this.stats[0] + " mp " + this.stats[1], width / 2, foe.height + 10 + 2 * lineHeight, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * The script stays held until fire pages past the last line.
     */
    public final void showDialog(final String name, final String text) {
        this.hold();
        this.dialogName = name;
        this.dialogLine = 0;
        // 16 pixels less than the screen width leaves the 8-pixel margin paint uses on each side.
        this.dialogLines = GameUtil.wrapText(text, this.getWidth() - 16);
    }

    /**
     * With no name, the box is centered instead of at the bottom.
     */
    public final void showMessage(final String text) {
        this.showDialog(null, text);
    }

    /** A menu of the '|'-separated items; the chosen index goes into the script variable. */
    public final void showChoice(final String items, final String variable) {
        this.hold();
        this.choiceVariable = variable;
        // The largest int as the width means the screen width plays no part in how entries are
        // split.
        this.choiceMenu = this.openMenu(GameUtil.wrapText(items, Integer.MAX_VALUE));
    }

    /**
     * Held until fire clears the image.
     */
    public final void showImage(final String name, final int x, final int y) {
        this.hold();
        this.imageX = x;
        this.imageY = y;
        this.image = GameUtil.loadImage(name);
    }

    public final void fadeOut() {
        this.hold();
        this.fadeStep = 1;
    }

    public final void fadeIn() {
        this.hold();
        this.fadeStep = -1;
    }

    /**
     * Zero or fewer frames return at once without holding the script.
     */
    public final void delayFrames(final int frames) {
        if (frames > 0) {
            this.hold();
            this.delay = frames;
        }
    }

    /**
     * Any previous music is closed first, so only one loop plays.
     */
    public final void playMusic(final String name) {
        if (this.music != null) {
            this.music.close();
        }
        // A loop count of -1 repeats the music until it is closed; if it cannot play, music is
        // null.
        this.music = this.play(name, -1);
    }

    public final void playSound(final String name) {
        // The sound player is not kept; it plays once.
        this.play(name, 1);
    }

    /** Plays a res.pak file, MIDI or WAV by its ending; without a sound device, play goes on silent. */
    private final Player play(final String name, final int loops) {
        try {
            final Player player = Manager.createPlayer(new ByteArrayInputStream(GameUtil.loadResBytes(name)),
                    name.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
            return player;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Every slot goes through removeActor, which also clears its text and script; the tileset is
     * kept.
     */
    private final void clearScene() {
        this.layers = new byte[4][];
        for (int i = 0; i < this.actors.length; ++i) {
            this.removeActor(i);
        }
        this.sprites.removeAllElements();
    }

    /** A new scene on the tileset name, whose 16x16 cells are numbered left to right, top to bottom. */
    public final void loadMap(final String name) {
        this.clearScene();
        final SpriteSheet sheet = new SpriteSheet(name);
        // A 320x240 tileset gives a 20-by-15 grid.
        sheet.setGrid(sheet.imageWidth / TILE, sheet.imageHeight / TILE);
        this.tiles = sheet;
    }

    /**
     * n is 0 to 3; layer 0 also sets the bounds the player can walk in.
     */
    public final void loadMapLayer(final String name, final int n) {
        this.layers[n] = GameUtil.loadResBytes(name);
    }

    /**
     * Takes tiles and stores pixels; the camera then follows the player once it moves.
     */
    public final void setCameraPosition(final int x, final int y) {
        this.cameraX = x * TILE;
        this.cameraY = y * TILE;
    }

    /**
     * serviceRepaints makes the pending paint happen before this returns.
     */
    public final void redrawScene() {
        this.repaint();
        this.serviceRepaints();
    }

    private static final void setSheet(final Actor actor, final String sheet) {
        actor.loadSprite(sheet);
        // The frame stride is the number of 16-pixel columns in the sheet.
        actor.frameStride = (byte) (actor.sprite.imageWidth / TILE);
    }

    private static final byte[] toBytes(final int[] values) {
        final byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; ++i) {
            // Keeps the low 8 bits, so values above 127 become negative.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** A new actor in slot id at tile (x, y), with 16x24 cells, one row a facing. */
    public final void addActor(final String sheet, final int id, final int x, final int y) {
        // The new actor also becomes lastActor for setActorFrames and setFacing.
        final Actor actor = new Actor();
        actor.width = TILE;
        actor.height = 24;
        setSheet(actor, sheet);
        actor.frameSequence = new byte[]{0};
        actor.hp = 100;
        // moveSteps is TILE divided by the actor's speed; a speed of 4 gives 4.
        actor.moveStepsX = actor.moveStepsY = (byte) (TILE / actor.speed);
        place(actor, x, y);
        this.actors[id] = actor;
        this.lastActor = actor;
    }

    public final void removeActor(final int id) {
        // The old actor is released before its slot and its talk data are cleared.
        if (this.actors[id] != null) {
            this.actors[id].release();
        }
        this.actors[id] = null;
        this.actorTexts[id] = null;
        this.actorScripts[id] = null;
    }

    public final void setActorName(final int id, final String name) {
        this.actors[id].displayName = name;
    }

    public final void setActorText(final int id, final String text) {
        this.actorTexts[id] = text;
    }

    public final void setActorScript(final int id, final String script) {
        this.actorScripts[id] = script;
    }

    public final void setActorTag(final int id, final String tag) {
        this.actors[id].tag = tag;
    }

    public final void setActorDescription(final int id, final String description) {
        this.actors[id].description = description;
    }

    /**
     * One fixed frame: the sequence holds only that frame.
     */
    public final void setActorSprite(final int id, final String sheet, final int frame) {
        setSheet(this.actors[id], sheet);
        this.actors[id].frame = (byte) frame;
        this.actors[id].frameSequence = new byte[]{(byte) frame};
    }

    public final void setActorAnimation(final int id, final String sheet, final int[] frames) {
        setSheet(this.actors[id], sheet);
        this.actors[id].frameSequence = toBytes(frames);
    }

    public final void setActorFacing(final int id, final int direction) {
        this.actors[id].frameOffset = (byte) direction;
    }

    public final void setActorFrames(final int[] frames) {
        this.lastActor.frameSequence = toBytes(frames);
    }

    public final void setFacing(final int direction) {
        this.lastActor.frameOffset = (byte) direction;
    }

    public final void setPlayerFrames(final int[] frames) {
        this.actors[0].frameSequence = toBytes(frames);
    }

    public final void setPlayerDirection(final int direction) {
        this.actors[0].frameOffset = (byte) direction;
    }

    public final void setSpeed(final int pixels) {
        this.actors[0].speed = (byte) pixels;
        // Same rule as in addActor: 4 pixels gives 16 / 4 = 4 steps.
        this.actors[0].moveStepsX = this.actors[0].moveStepsY = (byte) (TILE / pixels);
    }

    /**
     * From tile (3,3), direction 3 and 2 tiles target (5,3); unlike the player's step, this checks
     * neither map bounds nor other actors.
     */
    public final void moveActor(final int id, final int direction, final int tiles) {
        this.hold();
        final Actor actor = this.actors[id];
        this.startMove(actor, new int[]{tileX(actor) + DX[direction] * tiles}, new int[]{tileY(actor) + DY[direction] * tiles}, false);
    }

    /**
     * xs and ys are paired by index; the actor walks across, then down, to each in turn.
     */
    public final void walkPath(final int id, final int[] xs, final int[] ys) {
        this.hold();
        this.startMove(this.actors[id], xs, ys, false);
    }

    /**
     * The actor is set on each waypoint in turn, one a tick.
     */
    public final void jumpPath(final int id, final int[] xs, final int[] ys) {
        this.hold();
        this.startMove(this.actors[id], xs, ys, true);
    }

    /** A two-cell Sprite standing on tile (x, y), switching cells every few ticks. */
    public final void placeSprite(final String sheet, final int x, final int y) {
        final Sprite sprite = new Sprite();
        sprite.load(sheet);
        sprite.x = x * TILE;
        // The sprite's y sits centerY above the tile's bottom edge; tile row 2 with centerY 8
        // gives 40.
        sprite.y = y * TILE + TILE - sprite.centerY;
        this.sprites.addElement(sprite);
    }

    public final void setStat(final String name, final int value) {
        // An unknown name changes no stat.
        for (int i = 0; i < STAT_NAMES.length; ++i) {
            if (STAT_NAMES[i].equals(name)) {
                this.stats[i] = value;
            }
        }
    }

    public final void addExperience(final int amount) {
        this.stats[3] += amount;
    }

    /** Changes how many of an item the player carries; with none left it is gone. */
    public final void addItemCount(final String name, final int count) {
        // Carrying 1 and adding -1 gives 0, so the entry is removed; a total below zero is removed
        // the same way.
        final Integer carried = (Integer) this.items.get(name);
        final int total = (carried == null ? 0 : carried.intValue()) + count;
        if (total > 0) {
            this.items.put(name, new Integer(total));
        } else {
            this.items.remove(name);
        }
    }

    /**
     * Equipment is a list, so the same name can be added again.
     */
    public final void addItem(final String name) {
        this.equipment.addElement(name);
    }

    public final void learnSkill(final int index) {
        this.skills[index] = true;
    }

    public final void setDifficulty(final int level) {
        this.difficulty = level;
    }

    /** The enemy is the actor the player talked to last. */
    public final void startBattle() {
        // The script stays held until the enemy dies, the player flees or loses.
        this.hold();
        // If several actors are selected, the highest slot wins; with none, enemy keeps its
        // previous value.
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] != null && this.actors[i].selected) {
                this.enemy = this.actors[i];
            }
        }
        this.openMenu(MenuText.attackLabels);
    }
}
