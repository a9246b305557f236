/*
 * Tree node for a whole batch. It supplies the "Delete batch" and "Run batch" pop-up actions and a
 * label that counts completed items. The label, tooltip and render string are the same text, and
 * it is recomputed from the batch items on every call.
 */
package cylavan.gui.frametree;

import cylavan.db.beans.Batch;
import cylavan.db.beans.BatchFitParam;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;

public class BatchNode implements ITooltip, ICanRender, ICanPopUp
{
  private Batch _batch;

  public Batch getBatch()
  {
    return _batch;
  }

  /**
   * The pop-up menu labels double as the action identifiers handed back to whoever handles the
   * menu.
   */
  public static String DELETE_BATCH = "Delete batch", RUN_BATCH = "Run batch";
  private static ImageIcon _icon = new ImageIcon(FrameNode.class.getResource("/cylavan/gui/icons/batch.gif"));

  BatchNode(Batch batch)
  {
    this._batch = batch;
  }

  /*
   * (non-Javadoc)
   * @see cylavan.gui.frametree.ICanPopUp#getPopUpActions()
   */
  @Override
  public String[] getPopUpActions()
  {
    return new String[] { DELETE_BATCH, RUN_BATCH };
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // Counts items whose completion date differs from the epoch. For example, three items with one
    // completed give "[1/3]".
    int all = 0;
    int done = 0;
    Date nullDate = new Date(0);
    for (BatchFitParam bitem : this._batch.getItems())
    {
      all++;
      done += bitem.getDateCompleted().equals(nullDate) ? 0 : 1;
    }
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return _batch.getBatchName() + " [" + done + "/" + all + "]" + ", date:" + df.format(_batch.getDateCreated());
  }

  /*
   * (non-Javadoc)
   * @see cylavan.gui.frametree.ITooltip#getTooltip()
   */
  @Override
  public String getTooltip()
  {
    return this.toString();
  }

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
}
