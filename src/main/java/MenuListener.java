/**
 * Told by ListMenu which row FIRE chose.
 */
public interface MenuListener
{
    void select(ListMenu menu, int index);
}
