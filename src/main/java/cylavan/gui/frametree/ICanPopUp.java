package cylavan.gui.frametree;

/**
 * Supplies the action labels a node offers in its pop-up menu.
 */
public interface ICanPopUp
{
 public String[] getPopUpActions();
}
