/*
 * Tree node for a fit model, built from the model's class name by creating an instance through
 * reflection. If that fails, the error is logged and the node renders as "error". It offers pop-up
 * actions to delete all params, delete params with no results and sort by MSE.
 */
package cylavan.gui.frametree;

import cylavan.algorithms.ICylavanModel;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class ModelNode implements ITooltip, ICanRender, ICanPopUp
{
  static Logger log = Logger.getLogger("cylavan.gui.FrameTree");

  /**
   * The menu labels also act as the action identifiers passed to the pop-up handler.
   */
  public static String DELETE_ALL_PARAMS = "Delete all params", DELETE_ALL_EMPTY_PARAMS = "Delete all empty (no results) params", 
      SORT_MSE_ASC = "Sort by MSE";
  ICylavanModel _model;

  private static ImageIcon _icon = new ImageIcon(FrameNode.class.getResource("/cylavan/gui/icons/model.png"));

  /**
   * The class must have an accessible no-argument constructor, or _model stays null.
   */
  public ModelNode(String className)
  {
    try
    {
      this._model = (ICylavanModel) Class.forName(className).newInstance();
    }
    catch (ClassNotFoundException | InstantiationException | IllegalAccessException e)
    {
      log.error(e);
      e.printStackTrace();
    }
  }

  /**
   * Assumes the constructor succeeded, since it dereferences _model without a null check.
   */
  public String getModelCannonicalName()
  {
    return _model.getClass().getCanonicalName();
  }

  /*
   * (non-Javadoc)
   * @see cylavan.gui.frametree.ICanRender#getRenderString()
   */
  @Override
  public String getRenderString()
  {
    // Falls back to "error" so a failed instantiation still gives the node a visible label.
    return (_model != null) ? _model.getModelName() : "error";
  }

  /*
   * (non-Javadoc)
   * @see cylavan.gui.frametree.ICanRender#getIcon()
   */
  @Override
  public ImageIcon getIcon()
  {
    return _icon;
  }

  /*
   * (non-Javadoc)
   * @see cylavan.gui.frametree.ITooltip#getTooltip()
   */
  @Override
  public String getTooltip()
  {
    return "Model used to fit values.";
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return getRenderString();
  }

  /*
   * (non-Javadoc)
   * @see cylavan.gui.frametree.ICanPopUp#getPopUpActions()
   */
  @Override
  public String[] getPopUpActions()
  {
    return new String[] { DELETE_ALL_PARAMS, DELETE_ALL_EMPTY_PARAMS, SORT_MSE_ASC };
  }
}
