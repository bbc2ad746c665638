/**
 * A variable that a script declares; ScriptRunner keeps them from one script to the next.
 */
public final class ScriptVariable
{
    public String name;
    public int value;
}
