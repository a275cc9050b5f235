/**
 * Pairs a menu label with the integer value it carries.
 */
public final class MenuItem
{
    public String label;
    public int value;

    public MenuItem( MenuScreen parent, String label, int value )
    {
        this.label = label;
        this.value = value;
    }
}
