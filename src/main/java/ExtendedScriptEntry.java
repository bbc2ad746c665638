/**
 * Plain record of a kind byte, a label, three ints and two bytes.
 */
public final class ExtendedScriptEntry
{
    public byte kind;
    public String label;
    public int arg1;
    public int arg2;
    public int arg3;
    public byte flag;
    public byte extra;
}
