/*
 * Tree node for one item of a batch, wrapping a BatchFitParam together with the FitParams it
 * references. The FitParams are looked up through CurrentExperiment once, when the node is built.
 * The label depends on whether the item is completed, and the tooltip is an HTML table of the
 * parameter key/value pairs.
 */
package cylavan.gui.frametree;

import cylavan.datamodel.CurrentExperiment;
import cylavan.db.beans.BatchFitParam;
import cylavan.db.beans.FitParams;
import cylavan.db.beans.FitParamsValues;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;

public class BatchItemNode implements ITooltip, ICanRender
{

  BatchFitParam _param;
  FitParams _fparams;

  public BatchFitParam getParam()
  {
    return _param;
  }

  public FitParams getFParams()
  {
    return _fparams;
  }

  private static ImageIcon _icon = new ImageIcon(FrameNode.class.getResource("/cylavan/gui/icons/batch.gif"));

  BatchItemNode(BatchFitParam param)
  {
    this._param = param;
    // Resolves the params at construction, so the label and tooltip reflect the params as they
    // were when the node was created.
    this._fparams = CurrentExperiment.getParams(_param.getIdParams());
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // A completion date equal to the epoch (time 0) marks an item as not yet run.
    Date nullDate = new Date(0);

    if (_param.getDateCompleted().equals(nullDate))
    {
      // Pending items show their full params text. Completed items instead show the description
      // and completion time, for example "2. desc. Done: <yyyy-MM-dd HH:mm:ss>".
      return _param.getOrdinal() + ". Params: " + _fparams.toString();
    }
    else
    {
      DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      return _param.getOrdinal() + ". " + _fparams.getDesc() + ". Done: " + df.format(_param.getDateCompleted());
    }
  }

  /*
   * (non-Javadoc)
   * @see cylavan.gui.frametree.ITooltip#getTooltip()
   */
  @Override
  public String getTooltip()
  {
    // Swing renders tooltips that start with "<html>" as HTML, so each FitParamsValues becomes one
    // table row.
    String rv = "<html><b>" + _fparams.getParamsName() + "</b>" + "<table><tr><th>Key</th><th>Value</th></tr>";
    for (FitParamsValues v : _fparams.getValues())
    {
      rv += "<tr><td>" + v.getParamKey() + "</td><td>" + v.getParamValue() + "</td></tr>";
    }
    rv += "</table>";
    return rv;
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
