package cylavan.gui.frametree;

import javax.swing.ImageIcon;

/**
 * Supplies the label text and icon used to draw a tree node.
 */
public interface ICanRender
{
  public String getRenderString();

  public ImageIcon getIcon();
}
