package cylavan.gui.frametree;

/**
 * Supplies the tooltip text shown for a tree node.
 */
public interface ITooltip
{
  public String getTooltip();
}
