/*
 * Root tree node for an experiment. It shows the experiment name as its label and tooltip, and it
 * offers refresh, expand, collapse and add-frame actions in its pop-up menu.
 */
package cylavan.gui.frametree;

import javax.swing.ImageIcon;

public class ExperimentNode implements ITooltip, ICanRender, ICanPopUp
{
  /**
   * These labels are returned by getPopUpActions and serve as the menu action identifiers.
   */
  public static String REFRESH = "Refresh", EXPAND_ALL = "Expand all", COLLAPSE_ALL = "Collapse all",
      ADD_FRAME = "Add frame";

  String _name;

  public ExperimentNode(String name)
  {
    this._name = name;
  }

  /*
   * (non-Javadoc)
   * @see cylavan.gui.frametree.ICanRender#getRenderString()
   */
  @Override
  public String getRenderString()
  {
    return _name;
  }

  /*
   * (non-Javadoc)
   * @see cylavan.gui.frametree.ICanRender#getIcon()
   */
  @Override
  public ImageIcon getIcon()
  {
    // The experiment node supplies no icon of its own.
    return null;
  }

  /*
   * (non-Javadoc)
   * @see cylavan.gui.frametree.ITooltip#getTooltip()
   */
  @Override
  public String getTooltip()
  {
    return this.getRenderString();
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return this.getRenderString();
  }

  /*
   * (non-Javadoc)
   * @see cylavan.gui.frametree.ICanPopUp#getPopUpActions()
   */
  @Override
  public String[] getPopUpActions()
  {
    return new String[] { REFRESH, EXPAND_ALL, COLLAPSE_ALL, ADD_FRAME };
  }
}
