/*
 * Keeps an ordered list of image thumbnail controls and shows them left to right in a panel that
 * scrolls only sideways. getImageStrip builds the panel and scroller once and, for ORIGINAL or
 * TO_FIT, loads the experiment's frame images. Every later change to the list (push, pop, single
 * replace, clear) ends in rebuildStrip, which refills the panel from the list, so getImageStrip
 * must run before any of them. _lastImage holds the image most recently pushed or loaded, and
 * TO_FIT draws a frame's ROIs over it.
 */
package cylavan.gui;

import cylavan.datamodel.CurrentExperiment;
import cylavan.gui.events.FrameManager;
import cylavan.gui.events.IFrameListener;
import cylavan.util.S;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.io.Opener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

public class ImageStrip implements IFrameListener {
	/**
	 * ORIGINAL strips get white-captioned controls; INTERMEDIATE_RESULTS gets a dark panel sized
	 * for about twenty thumbnails.
	 */
	public static enum ImageStripType {ORIGINAL, TO_FIT, INTERMEDIATE_RESULTS};
	static Logger log = Logger.getLogger( "cylavan.gui.ImageStrip" );

	/**
	 * The front of the list is laid out first, and pushImage adds at the front, so the newest
	 * image appears leftmost.
	 */
	LinkedList<ImageControl> imageCollection;
	JComponent _imageStrip;
	public static final int IMAGE_DIV_SIZE = 10;
	ImageStripType _type;
	JScrollPane masterScroller;
	/**
	 * Always this object, so getInstance returns the strip it is called on.
	 */
	private ImageStrip instance;
	private JPanel _panel;
	private ImagePlus _lastImage;
	
	ImageStrip(ImageStripType type) {
		_type = type;
		FrameManager.addFrameListener(this);
		instance = this;
	}
	
	public ImageStrip getInstance() {
		return instance;
	}
	
	/**
	 * Built only on the first call; later calls return the same scroller.
	 */
	public JComponent getImageStrip() {		
		if( _imageStrip == null ) {			
			_panel = new JPanel();
			_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			
			if( _type == ImageStripType.ORIGINAL ) {
				
			}
			else if( _type == ImageStripType.TO_FIT ) {
				
			}			
			else if( _type == ImageStripType.INTERMEDIATE_RESULTS ) {
				_panel.setBackground(Color.DARK_GRAY);
				_panel.setMinimumSize(new Dimension(ImageControl.getThumbSize()+20, ImageControl.getThumbSize()+20));
				// Each slot is a thumbnail plus 20 pixels: with a thumb size of 100 the preferred
				// size is 20*120 = 2400 by 120.
				_panel.setPreferredSize(new Dimension(20*(ImageControl.getThumbSize()+20), ImageControl.getThumbSize()+20));
			}
			
			imageCollection = new LinkedList<ImageControl>();
			
			// loadImages replaces the list created just above with the loaded frames.
			loadImages();

			rebuildStrip();
			
			masterScroller = new JScrollPane(_panel, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			masterScroller.setAlignmentX(JComponent.LEFT_ALIGNMENT);

			_imageStrip = masterScroller;
		}
		return _imageStrip;
	}
	
	public ImagePlus getLastImage() {
		return _lastImage;
	}
	
	public void pushImage(ImagePlus imp, String caption) {
		_lastImage = imp;
		if( imageCollection == null ) {
			imageCollection = new LinkedList<ImageControl>();
		}
		// The index in the caption is the count before adding, so the first push is captioned "0:
		// ..." and the next "1: ...".
		int size = imageCollection.size();
		ImageControl ic = new ImageControl(
				imp, 
				size+": "+caption, 
				true, 
				_type==ImageStripType.ORIGINAL?Color.WHITE : Color.YELLOW);
		imageCollection.addFirst(ic);
		rebuildStrip();
	}
	
	/**
	 * Drops all earlier controls, so the caption index is always 0.
	 */
	public void setSingleImage(ImagePlus imp, String caption) {
		_lastImage = imp;
		imageCollection = new LinkedList<ImageControl>();
		int size = imageCollection.size();
		ImageControl ic = new ImageControl(
				imp, 
				size+": "+caption, 
				true,
				_type==ImageStripType.ORIGINAL?Color.WHITE : Color.YELLOW);
		imageCollection.addFirst(ic);
		rebuildStrip();
		
		// For TO_FIT the control just added is at once replaced by the overlay image of the
		// current frame.
		if( _type == ImageStripType.TO_FIT ) {
			redrawFitImage();
		}
	}	

	public void redrawFitImage() {
		int frameNo = ControlPanel.getInstance().getCurrentFrameNo();
		redrawFitImage(frameNo);
	}
	
	private void redrawFitImage(int frameNo) {
		// recreate the image with the frame's ROIs overlaid
		int rasterSize = CurrentExperiment.getFrame(frameNo).getRasterSize();
		UnionRoiWithLabels rois = CurrentExperiment.getUnionRoiForFrame(frameNo);
		// The overlay is drawn on _lastImage, so it must already be set.
		ImagePlus imp = S.getToFitOverlayImage(_lastImage, rasterSize, rois);
		// the list is rebuilt here directly; setSingleImage would call redrawFitImage again
		imageCollection = new LinkedList<ImageControl>();
		ImageControl ic = new ImageControl(
				imp, 
				_lastImage.getTitle(), 
				false, 
				_type==ImageStripType.ORIGINAL?Color.WHITE : Color.DARK_GRAY);
		imageCollection.addFirst(ic);

		rebuildStrip();
	}
	
	private void rebuildStrip() {
		// Uses _panel, which exists only after getImageStrip has run.
		_panel.removeAll();
		if( imageCollection != null ) {
			for( ImageControl x : imageCollection ) {
				if( x != null ) {
					_panel.add(x);
					_panel.add(Box.createRigidArea(new Dimension(0, IMAGE_DIV_SIZE)));
				}
			}
		}
		
		// The layout is recomputed and repainted because the panel's children were just replaced.
		_panel.invalidate();
		_panel.revalidate();
		_panel.repaint();
	}
	
	/**
	 * Removes the newest control and points _lastImage at the new front; needs at least one
	 * control, and if the list becomes empty _lastImage keeps the removed image.
	 */
	public void popImage() {
		if( imageCollection != null ) {
			imageCollection.removeFirst();
			if( imageCollection.size() > 0 ) {
				_lastImage = imageCollection.getFirst().getOriginal();
			}
			rebuildStrip();			
		}		
	}
	
	/**
	 * With the list null the rebuilt panel is empty; a later pushImage creates a new list.
	 */
	public void clear() {
		if( imageCollection != null ) {
			imageCollection = null;
			rebuildStrip();
		}
	}
	
	/**
	 * Frames are numbered from 1 to getFrameCount inclusive. For TO_FIT a frame whose file cannot
	 * be opened is skipped, and frame 1's overlay is then drawn on the first image that opened.
	 */
	private void loadImages() {

		imageCollection = new LinkedList<ImageControl>();

		for( int i  = 1; i <= CurrentExperiment.getFrameCount(); i++ ) {
			ImageControl ic = null;
			if( _type == ImageStripType.ORIGINAL ) {
				// For ORIGINAL, _lastImage ends as the last frame's image.
				ImagePlus ip = new Opener().openImage(CurrentExperiment.getFrameAbsFilename(i));
				_lastImage = ip;				
				ic = new ImageControl(ip, "original", true, Color.WHITE);
			}
			else if( _type == ImageStripType.TO_FIT ) {
				ImagePlus ip = new Opener().openImage(CurrentExperiment.getFrameToFitAbsFilename(i));
				if( ip != null ) {
					_lastImage = ip;
					ic = new ImageControl(ip, "to fit", true, Color.WHITE);
				}
			}
			if( ic != null ) {
				imageCollection.addLast(ic);			
			}
		}	
		
		// For TO_FIT, the loaded list is then replaced by the overlay image of frame 1, drawn on
		// the first loaded image rather than the last.
		if( imageCollection.size() > 0 ) {
			if( _type == ImageStripType.TO_FIT ) {
				_lastImage = imageCollection.getFirst().getOriginal();
				redrawFitImage(1);
			}
		}
	}

	/**
	 * Frame selections are ignored by this strip.
	 */
	@Override
	public void frameSelected(Object source, int frameNo, List<Roi> rois) {	}
	
}
