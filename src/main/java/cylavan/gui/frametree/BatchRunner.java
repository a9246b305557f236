/*
 * Runs the pending items of a batch one after another. The batch is a tree node whose children
 * hold BatchItemNode objects. popBatchItem picks the first child whose completion date is the
 * epoch, loads its image and ROIs, builds the model and its params, and starts one OptimizerPanel
 * per fit algorithm in a new tab. All panels share one OptimListener that holds this runner.
 * allDone stores the completion time, reloads the tree and moves on through runNext, until no item
 * is left pending.
 */
package cylavan.gui.frametree;

import cylavan.algorithms.AbstractCylavanParam;
import cylavan.algorithms.ICylavanModel;
import cylavan.algorithms.optim.IOptimAlgorithm;
import cylavan.algorithms.optim.IOptimAlgorithmListener;
import cylavan.datamodel.CurrentExperiment;
import cylavan.db.beans.FitParams;
import cylavan.db.beans.FitParamsAlgorithm;
import cylavan.gui.ControlPanel;
import cylavan.gui.OptimizerPanel;
import cylavan.matlib.Matrix;
import cylavan.util.S;

import ij.ImagePlus;
import ij.gui.ShapeRoi;
import ij.io.Opener;

import java.awt.GridLayout;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jfree.util.Log;

public class BatchRunner
{
  /**
   * Batch node whose children are scanned for the next pending item; currBatchItemNode is the item
   * currently running.
   */
  private DefaultMutableTreeNode _selectedNode;
  BatchItemNode currBatchItemNode;

  public BatchRunner(DefaultMutableTreeNode selectedNode)
  {
    _selectedNode = selectedNode;
    currBatchItemNode = null;
  }

  public void runNext()
  {
    // Keeps the tab count from growing across a long batch by dropping the oldest tab once more
    // than six are open.
    if (ControlPanel.getInstance().getTabCount() > 6)
    {
      ControlPanel.getInstance().removeOldestTab();
    }
    popBatchItem();
  }

  /**
   * Records the item as done both in storage and in the in-memory bean, so the next scan skips it,
   * then starts the next item.
   */
  public void allDone()
  {
    ControlPanel.addStatusMessage("Batch job item done.");
    long time = new java.util.Date().getTime();
    CurrentExperiment.updateBatchItemCompleted(currBatchItemNode.getParam(), time);
    currBatchItemNode.getParam().setDateCompleted(new java.sql.Date(time));
    ControlPanel.getInstance().reloadTree();
    runNext();
  }

  /**
   * Reflectively creates a model from its class name; it returns null on failure after posting a
   * cancel message.
   */
  private ICylavanModel getModel(String modelClassName)
  {
    try
    {
      return (ICylavanModel) Class.forName(modelClassName).newInstance();
    }
    catch (InstantiationException | IllegalAccessException | ClassNotFoundException e2)
    {
      e2.printStackTrace();
      Log.error(e2);
      ControlPanel.addStatusMessage("Could not instantiate:" + modelClassName + "\nBatch canceled.");
      return null;
    }
  }

  private void popBatchItem()
  {
    Date nullDate = new Date(0);

    boolean empty = true;
    // Stops at the first pending child. If none is pending, empty stays true and the batch ends.
    for (int i = 0; i < _selectedNode.getChildCount(); i++)
    {
      currBatchItemNode = (BatchItemNode) ((DefaultMutableTreeNode) _selectedNode.getChildAt(i)).getUserObject();
      if (nullDate.equals(currBatchItemNode.getParam().getDateCompleted()))
      {
        empty = false;
        break;
      }
    }

    if (empty)
    {
      ControlPanel.addStatusMessage("Batch done!");
      return;
    }

    int idParamsImageLoaded = -1;
    ImagePlus ip = null;
    ShapeRoi rois = null;

    FitParams fp = currBatchItemNode.getFParams();
    int frameNo = CurrentExperiment.getFrameForFrameId(fp.getIdFrame()).getFrameNo();

    // idParamsImageLoaded is -1 here, so the image and ROIs load for any item whose params id is
    // not -1.
    if (fp.getIdParams() != idParamsImageLoaded)
    {
      String filename = CurrentExperiment.getFrameToFitAbsFilename(frameNo);
      ControlPanel.addStatusMessage("Loading image...");
      ip = new Opener().openImage(filename);
      if (ip == null)
      {
        ControlPanel.addStatusMessage("Could not open image:" + filename + "\nBatch canceled.");
        return;
      }
      ControlPanel.addStatusMessage("Loading image ROIs...");
      rois = CurrentExperiment.getUnionRoiForFrame(frameNo).unionRoi;
    }

    ICylavanModel model = getModel(fp.getModelClassName());
    // the batch is canceled when the model class cannot be instantiated
    if (model == null)
      return;

    // Creates an empty params object of the model's type, which deserialize then fills from the
    // stored FitParams.
    AbstractCylavanParam params = model.getNewParamsInstance(0, 0, 0);

    try
    {
      params.deserialize(fp);
    }
    catch (SecurityException e)
    {
      ControlPanel.addStatusMessage(
          "Cannot find deserialize the params class from the DB. Have you changed params class field names?");
      e.printStackTrace();
      return;
    }

    ControlPanel.addStatusMessage("Params:" + params);

    // The raster size from the restored params sets the probe matrix built from the image and
    // ROIs.
    int rasterSize = params.rasterSize;

    ControlPanel.addStatusMessage("Initializing model(s)...");
    Matrix orig = new Matrix(ip.getProcessor());
    Matrix raster = S.getProbeMatrixForImage(ip, rasterSize, rois);
    model.init(params, orig, raster);

    // Descriptions longer than 20 characters are cut to their first 19. A 25-character description
    // keeps 19 characters, and a 20-character one stays whole.
    String fitName = "Batch for: f=" + frameNo + ", ord=" + currBatchItemNode.getParam().getOrdinal() + ", params:"
        + (fp.getDesc().length() > 20 ? fp.getDesc().substring(0, 19) : fp.getDesc()) + ", "
        + params.getAbbrHashName();

    ControlPanel.addStatusMessage("Instantiating fit algorithms, please wait...");
    LinkedList<IOptimAlgorithm> algorithms = new LinkedList<IOptimAlgorithm>();
    // Algorithms that fail to instantiate are skipped with a message; the item is cancelled only
    // if none succeed.
    for (FitParamsAlgorithm alg : fp.getAlgorithms())
    {
      try
      {
        IOptimAlgorithm a = (IOptimAlgorithm) Class.forName(alg.getAlgorithmClassName()).newInstance();
        algorithms.add(a);
      }
      catch (InstantiationException | IllegalAccessException | ClassNotFoundException e1)
      {
        e1.printStackTrace();
        ControlPanel.addStatusMessage("Could not instantiate " + alg.getAlgorithmClassName());
      }
    }
    if (algorithms.isEmpty())
    {
      ControlPanel.addStatusMessage("No fit algorithm could be instantiated.\nBatch canceled.");
      return;
    }

    JPanel optimPanel = new JPanel(new GridLayout(0, 2));
    LinkedList<OptimizerPanel> optPanels = new LinkedList<>();

    // A single listener is shared by every panel of this item, built with the first model and
    // matrices.
    IOptimAlgorithmListener allDoneListener = new OptimListener(model, orig, raster, rasterSize, ip, rois,
        ControlPanel.getInstance(), fitName, fp, this, frameNo);
    // Each algorithm gets freshly built matrices and its own model instance, initialised with the
    // same params.
    for (IOptimAlgorithm alg : algorithms)
    {
      orig = new Matrix(ip.getProcessor());
      raster = S.getProbeMatrixForImage(ip, rasterSize, rois);

      ControlPanel.addStatusMessage("Init model " + fp.getModelClassName() + " for: " + alg.getName());
      ICylavanModel model2 = getModel(fp.getModelClassName());
      model2.init(params, orig, raster);
      OptimizerPanel op = new OptimizerPanel(alg, model2, orig, raster, allDoneListener);
      optimPanel.add(op);
      optPanels.add(op);
    }
    ControlPanel.getInstance().addTab("Fit: " + fitName, optimPanel);
    ControlPanel.addStatusMessage("Running batch job item: " + this.currBatchItemNode.toString());
    // Panels are started only after the tab is added, so each worker runs inside a displayed
    // panel.
    for (OptimizerPanel worker : optPanels)
      worker.run();
  }
}
