/*
 * Panel that shows one image shrunk to a square, with a caption drawn over its top-left corner.
 * Built from an ImagePlus, the image is optionally passed through S.getLogRgbImage and resized
 * with ImageJ to the thumb or big size. Built from a File, it is read with ImageIO, redrawn at the
 * big size by createResizedCopy, and a click fires a frame selection through FrameManager. Both
 * sizes are fixed once per class load from the screen height, and paint only draws the stored
 * image and caption.
 */
package cylavan.gui;

import cylavan.gui.events.FrameManager;
import cylavan.util.S;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * 
 * one image panel
 * so when we load images, we will display in groups of
 * images, which are instantiated by this object 
 * 
 *
 */
public class ImageControl extends JPanel {
	static Logger log = Logger.getLogger("cylavan.gui.ImageStrip");

	private static final long serialVersionUID = -6739455157949916142L;
	BufferedImage image;
	private String _caption;	
	Color _captionColor;
	File _file;
	
	/**
	 * A single dash length alternates for both the drawn and the blank parts, so dashes and gaps
	 * are each 14 units.
	 */
	static final float dashPattern[] = { 14.0f };
	static final BasicStroke dashed = new BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 14.0f, dashPattern, 0.0f);
	
	/**
	 * These starting values are replaced by the static block when the class loads.
	 */
	private static int IMAGE_SIZE_BIG = 100;
	private static int IMAGE_SIZE_THUMB = 100;

	private int _imageSize;
	private ImagePlus _origImagePlus;
	static {
		// insure images are a good part of the screen ratio
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Truncated to int: a 1080-pixel-high screen gives 432 for big and 108 for thumbnails.
		IMAGE_SIZE_BIG = (int) (screenSize.getHeight() * 0.4);
		IMAGE_SIZE_THUMB = (int) (screenSize.getHeight() * 0.1);
	}

	public static int getThumbSize() {
		return IMAGE_SIZE_THUMB;
	}
	
	/**
	 * Overrides all painting: the image goes at 0,0 unscaled and the caption at baseline 20, 10
	 * pixels in.
	 */
	public void paint(Graphics g) {
		g.drawImage(this.image, 0, 0, null);
		g.setColor(this._captionColor);
		g.setFont(new Font("Times New Roman", Font.PLAIN, 16));
		g.drawString(_caption, 10, 20);
	}
	
	public ImagePlus getOriginal() {
		return _origImagePlus;
	}
	
	/**
	 * Delegates with useLogColor set to true; thumb and captionColor change places in the argument
	 * list.
	 */
	public ImageControl(ImagePlus imp, String caption, boolean thumb,Color captionColor) {
		this(imp, caption, captionColor, true, thumb);
	}
	
	public ImageControl(ImagePlus imp, String caption, Color captionColor, boolean useLogColor, boolean thumb) {
		this._caption = caption;
		this._captionColor = captionColor;
		this._origImagePlus = imp;
		
		// The fields are set before this check, but the exception still stops construction.
		if (imp == null) {
			throw new RuntimeException("Cannot instantiate null ImagePlus ImageControl");
		}

		// first build a full size image
		ImageProcessor ipBig;
		if (useLogColor) {
			ipBig = S.getLogRgbImage(imp).getProcessor();			
		} else {
			ipBig = imp.getProcessor();
		}
		
		// Makes the resize below interpolate rather than pick nearest pixels.
		ipBig.setInterpolate(true);

		_imageSize = thumb ? IMAGE_SIZE_THUMB : IMAGE_SIZE_BIG;
			
		// Width and height are equal, so the aspect ratio is dropped: a 400x200 image at thumb
		// size 108 becomes 108x108.
		ImageProcessor ipSmall = ipBig.resize(_imageSize, _imageSize);
		ImagePlus small = new ImagePlus("small", ipSmall);
				
		image = small.getBufferedImage();
		setPreferredSize(new Dimension(_imageSize, _imageSize));
	}

	/**
	 * Zero for panels built from a File, since only the ImagePlus constructor sets it.
	 */
	public int getImageSize() {
		return _imageSize;
	}

	@SuppressWarnings("unused")
	public ImageControl(File f, String caption) {
		try {
			this._caption = caption;
			this._captionColor = Color.WHITE;
			this._file = f;
			log.debug("Loading " + f.getAbsoluteFile() + ". Caption =" + _caption);
			image = ImageIO.read(f);
			// Always passes true, producing a copy that keeps alpha at the big square size.
			image = createResizedCopy(image, IMAGE_SIZE_BIG, IMAGE_SIZE_BIG, true);
			setPreferredSize(new Dimension(IMAGE_SIZE_BIG, IMAGE_SIZE_BIG));
			MouseListener l = new MouseListener() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Here this is the anonymous listener, not the panel, so that listener is the
					// source passed along with 1 and null.
					FrameManager.fireFrameSelected(this, 1, null);					
				}
				@Override public void mousePressed(MouseEvent e) { }
				@Override public void mouseReleased(MouseEvent e) { }
				@Override public void mouseEntered(MouseEvent e) { }
				@Override public void mouseExited(MouseEvent e) { }
			};
			this.addMouseListener(l);
		} catch (IOException ie) {
			System.out.println("Error:" + ie.getMessage() + " for file: " + f.getAbsoluteFile());
			log.error(ie);
		}
	}

	/**
	 * Draws the image scaled to the given size into a new BufferedImage.
	 */
	BufferedImage createResizedCopy(Image originalImage, int scaledWidth, int scaledHeight, boolean preserveAlpha) {
		// With preserveAlpha true the target has an alpha channel and AlphaComposite.Src copies
		// it as is; otherwise the copy is opaque RGB.
		int imageType = preserveAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB; 
		BufferedImage scaledBI = new BufferedImage(scaledWidth, scaledHeight, imageType);
		Graphics2D g = scaledBI.createGraphics();
		if (preserveAlpha) {
			g.setComposite(AlphaComposite.Src);
		}
		// Stretches the whole source to exactly the target width and height.
		g.drawImage(originalImage, 0, 0, scaledWidth, scaledHeight, null);
		g.dispose();
		return scaledBI;
	}

}
