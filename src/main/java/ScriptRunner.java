import java.util.Vector;

/**
 * Runs a script on its own thread. Each command is a byte array with the opcode in byte 0, then
 * its arguments. Declared variables survive between scripts, while the command list is cleared
 * when a run ends.
 */
public final class ScriptRunner implements Runnable {
    private GameCanvas canvas;

    private Vector commands;
    private Vector variables;

    /**
     * Index of the command being executed. run advances it after every command except while
     * paused.
     */
    private int pc;

    /**
     * 0 executes, 1 pauses on the current command, and 2 skips commands until an else or endif.
     * Any other value makes run step past commands without executing them.
     */
    public byte mode;
    /**
     * 0 outside an if, 1 inside a taken branch, 2 inside a branch being skipped. Only one level is
     * tracked, so nested ifs share this state.
     */
    private byte ifState;

    public String scriptName;

    private Thread thread;
    private int readPos;
    public boolean running;

    public ScriptRunner(final GameCanvas canvas) {
        this.ifState = 0;
        this.canvas = canvas;
        this.variables = new Vector(1, 1);
        this.commands = new Vector(1, 1);
        // init.s starts at once on its own thread.
        this.runScript("init.s");
    }

    public final void runStartScript() {
        this.runScript("start.s");
    }

    /**
     * A null name is ignored. A missing script still starts a thread, which runs whatever is
     * already queued.
     */
    public final void runScript(final String s) {
        if (s != null) {
            this.loadScript(s);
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
            // Commands go in at pc rather than at the end. A script loaded mid-run therefore
            // executes next, and the rest of the current list follows it.
            int insertAt = this.pc;
            int n = 0;
            // each command is stored as a 2-byte length followed by its bytes
            while (n < data.length) {
                final byte[] array = new byte[GameUtil.readShortAt(data, n)];
                n += 2;
                for (int i = 0; i < array.length; ++i) {
                    array[i] = data[n++];
                }
                this.commands.insertElementAt(array, insertAt++);
            }
        }
    }

    /**
     * Synchronized, so a second runScript thread waits until the running one returns before it
     * executes anything.
     */
    public final synchronized void run() {
        while (pc < this.commands.size()) {
            final byte[] array = (byte[]) this.commands.elementAt(pc);
            final byte op = readOpcode(array);
            switch (mode) {
                case 0: {
                    // Java evaluates arguments left to right, so the read calls in each case
                    // consume arguments in stored order. Keep that order when editing a call.
                    switch (op) {
                        case 1: {
                            this.canvas.showDialog(this.readText(array), this.readText(array));
                            break;
                        }
                        case 2: {
                            this.canvas.addActor(this.readText(array), this.readByte(array), this.readByte(array), this.readByte(array));
                            break;
                        }
                        case 3: {
                            this.canvas.removeActor(readByte(array));
                            break;
                        }
                        case 4: {
                            this.canvas.setActorText(this.readByte(array), this.readText(array));
                            break;
                        }
                        case 5: {
                            this.canvas.setActorName(this.readByte(array), this.readText(array));
                            break;
                        }
                        case 6: {
                            this.canvas.setActorTag(this.readByte(array), this.readText(array));
                            break;
                        }
                        case 7: {
                            // jump: replace this command with the commands of another script
                            commands.removeElementAt(pc);
                            loadScript(readText(array));
                            // Example: [A, J, B] with pc 1 becomes [A, X, Y, B] after loading X
                            // and Y. pc drops to 0, so the ++pc below lands on X.
                            --pc;
                            break;
                        }
                        case 8: {
                            this.canvas.moveActor(this.readByte(array), this.readByte(array), this.readByte(array));
                            break;
                        }
                        case 9: {
                            final ScriptVariable variable = new ScriptVariable();
                            variable.name = this.readString(array);
                            variable.value = 0;
                            this.variables.addElement(variable);
                            break;
                        }
                        case 10: {
                            if (evalCondition(readString(array))) {
                                this.ifState = 1;
                                break;
                            }
                            this.ifState = 2;
                            // A false condition switches to skip mode until the next else or
                            // endif.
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
                                    // The taken branch reached its else, so the else branch is
                                    // skipped.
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
                            ifState = 0;
                            break;
                        }
                        case 13: {
                            // Setting an undeclared name changes nothing; it must be declared with
                            // opcode 9 first.
                            setVariable(readString(array), readInt(array));
                            break;
                        }
                        case 14: {
                            final String string = this.readString(array);
                            // An undeclared name reads 0 and cannot be set, so this has no effect
                            // on it.
                            this.setVariable(string, this.getVariable(string) + this.readInt(array));
                            break;
                        }
                        case 15: {
                            this.canvas.showMessage(this.readText(array));
                            break;
                        }
                        case 16: {
                            this.canvas.placeSprite(this.readText(array), this.readByte(array), this.readByte(array));
                            break;
                        }
                        case 17: {
                            this.canvas.setActorFrames(this.readByteArray(array));
                            break;
                        }
                        case 18: {
                            this.canvas.setPlayerFrames(this.readByteArray(array));
                            break;
                        }
                        case 19: {
                            this.canvas.redrawScene();
                            break;
                        }
                        case 20: {
                            this.canvas.setFacing(this.readByte(array));
                            break;
                        }
                        case 21: {
                            this.canvas.loadMap(this.readText(array));
                            break;
                        }
                        case 22: {
                            this.canvas.loadMapLayer(this.readText(array), this.readByte(array));
                            break;
                        }
                        case 23: {
                            this.canvas.setCameraPosition(this.readByte(array), this.readByte(array));
                            break;
                        }
                        case 24: {
                            this.canvas.fadeOut();
                            break;
                        }
                        case 25: {
                            this.canvas.showImage(this.readText(array), this.readByte(array), this.readByte(array));
                            break;
                        }
                        case 26: {
                            this.canvas.delayFrames(this.readByte(array));
                            break;
                        }
                        case 27: {
                            this.canvas.fadeIn();
                            break;
                        }
                        case 28: {
                            this.canvas.setActorSprite(this.readByte(array), this.readText(array), this.readByte(array));
                            break;
                        }
                        case 29: {
                            this.canvas.playMusic(this.readText(array));
                            break;
                        }
                        case 30: {
                            this.canvas.playSound(this.readText(array));
                            break;
                        }
                        case 31: {
                            this.canvas.setPlayerDirection(this.readByte(array));
                            break;
                        }
                        case 32: {
                            this.canvas.setSpeed(this.readByte(array));
                            break;
                        }
                        case 33: {
                            this.readText(array);
                            break;
                        }
                        case 34: {
                            break;
                        }
                        case 35: {
                            this.canvas.setActorFacing(this.readByte(array), this.readByte(array));
                            break;
                        }
                        case 36: {
                            this.canvas.addItem(this.readText(array));
                            break;
                        }
                        case 37: {
                            this.canvas.addItemCount(this.readText(array), this.readByte(array));
                            break;
                        }
                        case 38: {
                            this.canvas.setStat(this.readText(array), this.readInt(array));
                            break;
                        }
                        case 39: {
                            this.canvas.showChoice(this.readText(array), this.readText(array));
                            break;
                        }
                        case 40:
                        case 48: {
                            final byte b = this.readByte(array);
                            final int[] intArray = this.readIntArray(array);
                            final int[] array2 = new int[intArray.length / 2];
                            final int[] array3 = new int[intArray.length / 2];
                            for (int i = 0; i < array2.length; ++i) {
                                array2[i] = intArray[2 * i];
                                array3[i] = intArray[2 * i + 1];
                            }
                            if (op == 40) {
                                this.canvas.walkPath(b, array2, array3);
                            } else {
                                this.canvas.jumpPath(b, array2, array3);
                            }
                            break;
                        }
                        case 41: {
                            this.canvas.setActorScript(this.readByte(array), this.readText(array));
                            break;
                        }
                        case 42: {
                            this.canvas.pendingScript = this.readText(array);
                            break;
                        }
                        case 43: {
                            // end of script: stop executing the remaining commands
                            pc = commands.size();
                            // continue bypasses ++pc, so the loop ends and everything queued is
                            // discarded. That includes commands left after a jump.
                            continue;
                        }
                        case 44: {
                            this.readText(array);
                            break;
                        }
                        case 45: {
                            this.canvas.setActorDescription(this.readByte(array), this.readString(array));
                            break;
                        }
                        case 46: {
                            this.canvas.setActorAnimation(this.readByte(array), this.readText(array), this.readByteArray(array));
                            break;
                        }
                        case 47: {
                            this.canvas.startBattle();
                            break;
                        }
                        case 49: {
                            this.canvas.addExperience(this.readInt(array));
                            break;
                        }
                        case 50: {
                            this.canvas.learnSkill(this.readByte(array));
                            break;
                        }
                        case 51: {
                            this.canvas.setDifficulty(this.readByte(array));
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
                        Thread.sleep(50L);
                    } catch (InterruptedException ex) {
                    }
                    // pc stays put, so the command at pc runs once mode is back to 0.
                    continue;
                }
                case 2: {
                    // skipping a false branch until the next else/endif
                    if (ifState == 2 && op != 11 && op != 12) {
                        break;
                    }
                    this.mode = 0;
                    break;
                }
            }
            ++pc;
        }
        // Reset for the next runScript; variables are kept.
        commands.removeAllElements();
        System.gc();
        pc = 0;
        mode = 0;
        running = false;
    }

    private final byte readOpcode(final byte[] array) {
        // Arguments start right after the opcode byte.
        readPos = 1;
        return array[0];
    }

    private final String readText(final byte[] array) {
        return this.readString(array);
    }

    private final String readString(final byte[] array) {
        try {
            // Stored as a 2-byte big-endian length, then UTF-8 bytes. Any exception, such as
            // reading past the array, gives null.
            final byte[] array2 = new byte[GameUtil.readShortAt(array, readPos)];
            readPos += 2;
            for (int i = 0; i < array2.length; ++i) {
                array2[i] = array[readPos++];
            }
            return new String(array2, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public final int readInt(final byte[] array) {
        // readIntAt gives 0 when fewer than 4 bytes remain, yet readPos still moves by 4.
        final int readIntAt = GameUtil.readIntAt(array, readPos);
        readPos += 4;
        return readIntAt;
    }

    public final byte readByte(final byte[] array) {
        return array[readPos++];
    }

    public final int[] readIntArray(final byte[] array) {
        // The count is one signed byte, so there are at most 127 entries of 4 bytes each.
        final int[] array2 = new int[array[readPos++]];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = this.readInt(array);
        }
        return array2;
    }

    public final int[] readByteArray(final byte[] array) {
        final int[] array2 = new int[array[readPos++]];
        for (int i = 0; i < array2.length; ++i) {
            // Values are signed, -128 to 127.
            array2[i] = this.readByte(array);
        }
        return array2;
    }

    /**
     * Expects the form name, operator, number, with operator one of < = > !, where ! means not
     * equal (e.g. "gold>10", "key!0"). Operators are tried in the order <, =, >, !, not by
     * position in the string. No operator gives false. An unknown name and a non-numeric right
     * side both read as 0.
     */
    public final boolean evalCondition(final String s) {
        int i = 0;
        final String[] array = {"<", "=", ">", "!"};
        int n = 0;
        int j = 0;
        while (j < array.length) {
            if ((i = s.indexOf(array[j])) >= 0) {
                n = j;
                break;
            }
            ++j;
        }
        if (i < 0) {
            return false;
        }
        final int variable = this.getVariable(s.substring(0, i).trim());
        final int intSafe = GameUtil.parseIntSafe(s.substring(i + 1, s.length()));
        switch (n) {
            case 0: {
                if (variable < intSafe) {
                    return true;
                }
                break;
            }
            case 1: {
                if (variable == intSafe) {
                    return true;
                }
                break;
            }
            case 2: {
                if (variable > intSafe) {
                    return true;
                }
                break;
            }
            case 3: {
                if (variable != intSafe) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Case-insensitive; the first matching entry wins. An unknown name reads 0, the same as a
     * stored 0.
     */
    public final int getVariable(final String s) {
        for (int i = 0; i < this.variables.size(); ++i) {
            final ScriptVariable variable = (ScriptVariable) this.variables.elementAt(i);
            if (variable.name.toLowerCase().compareTo(s.toLowerCase()) == 0) {
                return variable.value;
            }
        }
        return 0;
    }

    /**
     * Case-insensitive and trimmed on both sides. Every entry with that name is updated, and an
     * unknown name changes nothing.
     */
    public final void setVariable(final String s, final int n) {
        for (int i = 0; i < this.variables.size(); ++i) {
            if (((ScriptVariable) this.variables.elementAt(i)).name.toLowerCase().trim().compareTo(s.toLowerCase().trim()) == 0) {
                this.setVariableAt(i, n);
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
     * Declared names stay; only values return to 0.
     */
    public final void resetVariables() {
        for (int index = 0; index < this.variables.size(); ++index) {
            ((ScriptVariable) this.variables.elementAt(index)).value = 0;
        }
    }

    /**
     * Blocks until the most recently started script thread ends. An interrupt returns early.
     */
    public final void waitForFinish() {
        try {
            this.thread.join();
        } catch (InterruptedException ex) {
        }
    }
}
