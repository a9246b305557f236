/*
 * Tree node for one image frame. It renders as the zero-padded frame number, the original file
 * name and the frame's sp and y0 values, and it offers a single "Delete image" pop-up action. Its
 * tooltip is the file name, followed by the event description when an event is attached.
 */
package cylavan.gui.frametree;

import cylavan.db.beans.ExperimentEvent;
import cylavan.db.beans.Frame;

import javax.swing.ImageIcon;

public class FrameNode implements ITooltip, ICanRender, ICanPopUp
{
  Frame _frame;
  ExperimentEvent _event;

  private static ImageIcon _icon = new ImageIcon(FrameNode.class.getResource("/cylavan/gui/icons/frame.png"));

  FrameNode(Frame frame)
  {
    this._frame = frame;

  }

  public String toString()
  {
    return formatFrameNumber(_frame.getFrameNo()) + ":" + _frame.getOrigImageFileName() + " [sp=" + _frame.getSp()
        + ", y0=" + _frame.getY0() + "]";
  }

  /**
   * Pads single-digit numbers with a leading zero, so 7 becomes "07", while 12 stays "12" and 100
   * stays "100".
   */
  private String formatFrameNumber(int fn)
  {
    return (fn < 10 ? "0" : "") + fn;
  }

  public String getTooltip()
  {
    // The event description is appended directly, with no separator, and only when _event is
    // non-null.
    return _frame.getOrigImageFileName() + (_event == null ? "" : _event.getEventDesc());
  }

  public int getFrameNo()
  {
    return _frame.getFrameNo();
  }

  public static final String DELETE_FRAME = "Delete image";

  /*
   * (non-Javadoc)
   * @see cylavan.gui.frametree.ICanRender#getRenderString()
   */
  @Override
  public String getRenderString()
  {
    return this.toString();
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
   * @see cylavan.gui.frametree.ICanPopUp#getPopUpActions()
   */
  public String[] getPopUpActions()
  {
    return new String[] { DELETE_FRAME };
  }
}
