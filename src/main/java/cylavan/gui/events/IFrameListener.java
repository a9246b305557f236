/*
 * Callback receiving a selected frame number and its ROI list.
 */
package cylavan.gui.events;

import ij.gui.Roi;

import java.util.List;

public interface IFrameListener
{
  public void frameSelected(Object source, int frameNo, List<Roi> rois);
}
