/*
 * Runs game scripts. A script file from res.pak is a sequence of length-prefixed commands, each a
 * byte array whose first byte is the opcode and whose remaining bytes are arguments read in order.
 * runScript loads a file into the command list at the current position and starts a thread whose
 * run method executes the commands one by one, mostly by calling GameCanvas methods. Integer
 * variables declared by scripts live in a list that outlives each run and feed if/else/endif
 * through the mode and ifState pair. When the list is used up it is cleared and the runner resets.
 */
import java.util.Vector;

public final class ScriptRunner implements Runnable {
    private GameCanvas canvas;

    /**
     * One byte array per command, in execution order; loadScript inserts into it, and run consumes
     * it and finally clears it.
     */
    private Vector commands;
    /**
     * ScriptVariable entries in declaration order. Names may repeat, and only resetVariables
     * zeroes values, so values carry over from one script to the next.
     */
    private Vector variables;

    /**
     * Index of the command being run. loadScript inserts new commands at this index, which is how
     * a jump splices a file into place.
     */
    private int pc;

    /**
     * 0 executes, 1 waits in 50 ms sleeps without moving pc, and 2 skips a false branch. It is
     * public, and nothing in this class sets it to 1.
     */
    public byte mode;
    /**
     * 0 outside any if, 1 inside a branch being run, 2 inside a branch being skipped; only opcode
     * 12 sets it back to 0.
     */
    private byte ifState;

    public String scriptName;

    private Thread thread;
    /**
     * Read cursor into the current command. readOpcode sets it to 1, and every read helper
     * advances it by the bytes it consumed.
     */
    private int readPos;
    /**
     * True from loadScript until run has emptied the list, even when the file was not found.
     */
    public boolean running;

    /**
     * variables and commands must exist before runScript, since loadScript inserts into commands.
     * init.s then starts running at once on its own thread.
     */
    public ScriptRunner(final GameCanvas canvas) {
        this.ifState = 0;
        this.canvas = canvas;
        this.variables = new Vector(1, 1);
        this.commands = new Vector(1, 1);
        this.runScript("init.s");
    }

    public final void runStartScript() {
        this.runScript("start.s");
    }

    /**
     * A null name does nothing. Each call starts a new thread on run; because run is synchronized,
     * a thread started while another run is active waits for that run to end.
     */
    public final void runScript(final String name) {
        if (name != null) {
            this.loadScript(name);
            (this.thread = new Thread(this)).start();
        }
    }

    private final void loadScript(final String scriptName) {
        this.scriptName = scriptName;
        this.running = true;
        final byte[] data = GameUtil.loadResBytes(scriptName);
        if (data == null) {
            System.out.println("Not find SCRIPT " + scriptName);
        } else {
            // Insertion starts at pc and keeps the file's order, so with pc 0 and an empty list
            // the file's commands become the whole list.
            int insertAt = this.pc;
            int offset = 0;
            // each command is stored as a 2-byte length followed by its bytes
            while (offset < data.length) {
                // Example: the bytes 00 02 05 07 make one command {5, 7}, and 5 is its opcode.
                final byte[] command = new byte[GameUtil.readShortAt(data, offset)];
                offset += 2;
                for (int i = 0; i < command.length; ++i) {
                    command[i] = data[offset++];
                }
                this.commands.insertElementAt(command, insertAt++);
            }
        }
    }

    /**
     * Loops while pc is inside the list, reading its size again on each pass because opcode 7
     * grows the list. The opcode is read before mode is checked, so skipping still sees it.
     */
    public final synchronized void run() {
        while (pc < this.commands.size()) {
            final byte[] command = (byte[]) this.commands.elementAt(pc);
            final byte op = readOpcode(command);
            switch (mode) {
                case 0: {
                    switch (op) {
                        case 1: {
                            // Java evaluates arguments left to right, so each call takes its
                            // values from the command in parameter order; here the first string
                            // read goes to the first parameter.
                            this.canvas.showDialog(this.readText(command), this.readText(command));
                            break;
                        }
                        case 2: {
                            this.canvas.addActor(this.readText(command), this.readByte(command), this.readByte(command), this.readByte(command));
                            break;
                        }
                        case 3: {
                            this.canvas.removeActor(readByte(command));
                            break;
                        }
                        case 4: {
                            this.canvas.setActorText(this.readByte(command), this.readText(command));
                            break;
                        }
                        case 5: {
                            this.canvas.setActorName(this.readByte(command), this.readText(command));
                            break;
                        }
                        case 6: {
                            this.canvas.setActorTag(this.readByte(command), this.readText(command));
                            break;
                        }
                        case 7: {
                            // jump: replace this command with the commands of another script
                            commands.removeElementAt(pc);
                            loadScript(readText(command));
                            // With [A, J, B] and J jumping to a file of [X, Y], the list becomes
                            // [A, X, Y, B]. --pc cancels the ++pc below, so X runs next and B
                            // still runs after Y. A missing file inserts nothing, and B runs next.
                            --pc;
                            break;
                        }
                        case 8: {
                            this.canvas.moveActor(this.readByte(command), this.readByte(command), this.readByte(command));
                            break;
                        }
                        case 9: {
                            // Declaring adds a new entry at 0 even when the name already exists.
                            // getVariable then returns the first match, while setVariable writes
                            // every match.
                            final ScriptVariable variable = new ScriptVariable();
                            variable.name = this.readString(command);
                            variable.value = 0;
                            this.variables.addElement(variable);
                            break;
                        }
                        case 10: {
                            // A true test runs the following commands normally. A false one sets
                            // mode 2, so run steps over commands until it meets an else or an
                            // endif.
                            if (evalCondition(readString(command))) {
                                this.ifState = 1;
                                break;
                            }
                            this.ifState = 2;
                            this.mode = 2;
                            break;
                        }
                        case 11: {
                            switch (ifState) {
                                case 0: {
                                    System.out.println("else without if");
                                    break;
                                }
                                case 1: {
                                    this.ifState = 2;
                                    this.mode = 2;
                                    break;
                                }
                                case 2: {
                                    this.ifState = 1;
                                    break;
                                }
                            }
                            break;
                        }
                        case 12: {
                            // The only place ifState returns to 0; it is left unchanged when run
                            // ends.
                            ifState = 0;
                            break;
                        }
                        case 13: {
                            // Only declared names change. Setting an undeclared name does nothing,
                            // and that name still reads as 0.
                            setVariable(readString(command), readInt(command));
                            break;
                        }
                        case 14: {
                            final String name = this.readString(command);
                            // Adds the signed 32-bit argument, so 10 plus -3 gives 7. The name is
                            // read once and used for both the read and the write.
                            this.setVariable(name, this.getVariable(name) + this.readInt(command));
                            break;
                        }
                        case 15: {
                            this.canvas.showMessage(this.readText(command));
                            break;
                        }
                        case 16: {
                            this.canvas.placeSprite(this.readText(command), this.readByte(command), this.readByte(command));
                            break;
                        }
                        case 17: {
                            this.canvas.setActorFrames(this.readByteArray(command));
                            break;
                        }
                        case 18: {
                            this.canvas.setPlayerFrames(this.readByteArray(command));
                            break;
                        }
                        case 19: {
                            this.canvas.redrawScene();
                            break;
                        }
                        case 20: {
                            this.canvas.setFacing(this.readByte(command));
                            break;
                        }
                        case 21: {
                            this.canvas.loadMap(this.readText(command));
                            break;
                        }
                        case 22: {
                            this.canvas.loadMapLayer(this.readText(command), this.readByte(command));
                            break;
                        }
                        case 23: {
                            this.canvas.setCameraPosition(this.readByte(command), this.readByte(command));
                            break;
                        }
                        case 24: {
                            this.canvas.fadeOut();
                            break;
                        }
                        case 25: {
                            this.canvas.showImage(this.readText(command), this.readByte(command), this.readByte(command));
                            break;
                        }
                        case 26: {
                            this.canvas.delayFrames(this.readByte(command));
                            break;
                        }
                        case 27: {
                            this.canvas.fadeIn();
                            break;
                        }
                        case 28: {
                            this.canvas.setActorSprite(this.readByte(command), this.readText(command), this.readByte(command));
                            break;
                        }
                        case 29: {
                            this.canvas.playMusic(this.readText(command));
                            break;
                        }
                        case 30: {
                            this.canvas.playSound(this.readText(command));
                            break;
                        }
                        case 31: {
                            this.canvas.setPlayerDirection(this.readByte(command));
                            break;
                        }
                        case 32: {
                            this.canvas.setSpeed(this.readByte(command));
                            break;
                        }
                        case 33: {
                            this.readText(command);
                            break;
                        }
                        case 34: {
                            break;
                        }
                        case 35: {
                            this.canvas.setActorFacing(this.readByte(command), this.readByte(command));
                            break;
                        }
                        case 36: {
                            this.canvas.addItem(this.readText(command));
                            break;
                        }
                        case 37: {
                            this.canvas.addItemCount(this.readText(command), this.readByte(command));
                            break;
                        }
                        case 38: {
                            this.canvas.setStat(this.readText(command), this.readInt(command));
                            break;
                        }
                        case 39: {
                            this.canvas.showChoice(this.readText(command), this.readText(command));
                            break;
                        }
                        case 40:
                        case 48: {
                            final byte id = this.readByte(command);
                            // Points are stored interleaved as x, y pairs after a count byte. A
                            // count of 4 with 10, 20, 30, 40 gives xs {10, 30} and ys {20, 40},
                            // and an odd count drops the last value.
                            final int[] points = this.readIntArray(command);
                            final int[] xs = new int[points.length / 2];
                            final int[] ys = new int[points.length / 2];
                            for (int i = 0; i < xs.length; ++i) {
                                xs[i] = points[2 * i];
                                ys[i] = points[2 * i + 1];
                            }
                            if (op == 40) {
                                this.canvas.walkPath(id, xs, ys);
                            } else {
                                this.canvas.jumpPath(id, xs, ys);
                            }
                            break;
                        }
                        case 41: {
                            this.canvas.setActorScript(this.readByte(command), this.readText(command));
                            break;
                        }
                        case 42: {
                            // Only stores the name on the canvas; nothing here runs it.
                            this.canvas.pendingScript = this.readText(command);
                            break;
                        }
                        case 43: {
                            // end of script: stop executing the remaining commands
                            pc = commands.size();
                            // continue skips the ++pc below, so the loop ends. The cleanup after
                            // the loop then clears the whole list, including any commands that
                            // followed.
                            continue;
                        }
                        case 44: {
                            this.readText(command);
                            break;
                        }
                        case 45: {
                            this.canvas.setActorDescription(this.readByte(command), this.readString(command));
                            break;
                        }
                        case 46: {
                            this.canvas.setActorAnimation(this.readByte(command), this.readText(command), this.readByteArray(command));
                            break;
                        }
                        case 47: {
                            this.canvas.startBattle();
                            break;
                        }
                        case 49: {
                            this.canvas.addExperience(this.readInt(command));
                            break;
                        }
                        case 50: {
                            this.canvas.learnSkill(this.readByte(command));
                            break;
                        }
                        case 51: {
                            this.canvas.setDifficulty(this.readByte(command));
                            break;
                        }
                        default: {
                            System.out.println("Unknow command: " + op + " in file: " + this.scriptName);
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    // paused: wait without advancing until the mode changes
                    try {
                        // Sleeps 50 ms per check and leaves pc where it is. This thread still
                        // holds the object's lock while it waits, until another thread changes
                        // mode.
                        Thread.sleep(50L);
                    } catch (InterruptedException ex) {
                    }
                    continue;
                }
                case 2: {
                    // skipping a false branch until the next else/endif
                    if (ifState == 2 && op != 11 && op != 12) {
                        break;
                    }
                    // Skipping does not track nesting, so the first else (11) or endif (12) ends
                    // it. That command passes without running, because mode returns to 0 and pc
                    // still advances. ifState stays 2, so the commands after a skipped-to else run
                    // as the else branch.
                    this.mode = 0;
                    break;
                }
            }
            ++pc;
        }
        // Empties the list and returns pc and mode to 0, so the next runScript starts from an
        // empty list; variables and ifState are kept.
        commands.removeAllElements();
        System.gc();
        pc = 0;
        mode = 0;
        running = false;
    }

    private final byte readOpcode(final byte[] command) {
        // Arguments start right after the opcode byte, so each command's reads don't depend on the
        // previous command.
        readPos = 1;
        return command[0];
    }

    private final String readText(final byte[] command) {
        return this.readString(command);
    }

    private final String readString(final byte[] command) {
        try {
            // Stored as a 2-byte big-endian length, then UTF-8 bytes. Any exception, such as
            // reading past the command, gives null.
            final byte[] bytes = new byte[GameUtil.readShortAt(command, readPos)];
            readPos += 2;
            for (int i = 0; i < bytes.length; ++i) {
                bytes[i] = command[readPos++];
            }
            return new String(bytes, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public final int readInt(final byte[] command) {
        final int value = GameUtil.readIntAt(command, readPos);
        // readPos advances by 4 whether or not the 4 bytes were there.
        readPos += 4;
        return value;
    }

    public final byte readByte(final byte[] command) {
        // Returns the signed value, -128 to 127; reading past the command throws
        // ArrayIndexOutOfBoundsException.
        return command[readPos++];
    }

    public final int[] readIntArray(final byte[] command) {
        // The count is one signed byte, followed by that many 4-byte ints; a count of 0 gives an
        // empty array.
        final int[] values = new int[command[readPos++]];
        for (int i = 0; i < values.length; ++i) {
            values[i] = this.readInt(command);
        }
        return values;
    }

    public final int[] readByteArray(final byte[] command) {
        // Same layout with 1-byte entries; each entry keeps its sign, so 0xFF becomes -1.
        final int[] values = new int[command[readPos++]];
        for (int i = 0; i < values.length; ++i) {
            values[i] = this.readByte(command);
        }
        return values;
    }

    /**
     * Operators are tried in the order <, =, >, !, and the first one present splits the text.
     * "gold<10" compares the variable gold with 10, and "hp!3" is true when hp is not 3. "a<=5"
     * splits at '<', so its right side "=5" parses to 0. Text with no operator gives false.
     */
    public final boolean evalCondition(final String condition) {
        int position = 0;
        final String[] operators = {"<", "=", ">", "!"};
        int operator = 0;
        int j = 0;
        while (j < operators.length) {
            if ((position = condition.indexOf(operators[j])) >= 0) {
                operator = j;
                break;
            }
            ++j;
        }
        if (position < 0) {
            return false;
        }
        // The left side is trimmed and looked up ignoring case; an unknown name reads as 0.
        final int value = this.getVariable(condition.substring(0, position).trim());
        final int number = GameUtil.parseIntSafe(condition.substring(position + 1, condition.length()));
        switch (operator) {
            case 0: {
                if (value < number) {
                    return true;
                }
                break;
            }
            case 1: {
                if (value == number) {
                    return true;
                }
                break;
            }
            case 2: {
                if (value > number) {
                    return true;
                }
                break;
            }
            case 3: {
                if (value != number) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Compares lowercased names without trimming the stored one and returns the first match's
     * value. No match gives 0, the same as a declared variable set to 0.
     */
    public final int getVariable(final String name) {
        for (int i = 0; i < this.variables.size(); ++i) {
            final ScriptVariable variable = (ScriptVariable) this.variables.elementAt(i);
            if (variable.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return variable.value;
            }
        }
        return 0;
    }

    /**
     * Matches ignoring case and surrounding spaces, and updates every entry that matches; no match
     * leaves everything unchanged.
     */
    public final void setVariable(final String name, final int value) {
        for (int i = 0; i < this.variables.size(); ++i) {
            if (((ScriptVariable) this.variables.elementAt(i)).name.toLowerCase().trim().compareTo(name.toLowerCase().trim()) == 0) {
                this.setVariableAt(i, value);
            }
        }
    }

    public final void setVariableAt(final int index, final int value) {
        final ScriptVariable variable = (ScriptVariable) this.variables.elementAt(index);
        variable.value = value;
        this.variables.setElementAt(variable, index);
    }

    public final int getVariableCount() {
        return this.variables.size();
    }

    public final int getVariableAt(final int index) {
        return ((ScriptVariable) this.variables.elementAt(index)).value;
    }

    /**
     * Zeroes the values but keeps every declared name.
     */
    public final void resetVariables() {
        for (int index = 0; index < this.variables.size(); ++index) {
            ((ScriptVariable) this.variables.elementAt(index)).value = 0;
        }
    }

    /**
     * Blocks the caller until the most recently started thread ends; an interrupt ends the wait
     * early.
     */
    public final void waitForFinish() {
        try {
            this.thread.join();
        } catch (InterruptedException ex) {
        }
    }
}
