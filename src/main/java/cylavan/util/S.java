package cylavan.util;

import cylavan.datamodel.CurrentExperiment;
import cylavan.db.beans.PaletteColor;
import cylavan.gui.ControlPanel;
import cylavan.gui.UnionRoiWithLabels;
import cylavan.matlib.Matrix;

import ij.ImagePlus;
import ij.gui.ShapeRoi;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.apache.commons.math3.complex.Complex;
import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

/**
 * Static helpers shared by the whole program: printing and formatting, threads, files, and the
 * image/matrix conversions used for fitting.
 */
public class S {

	static Logger log = Logger.getLogger("cylavan.util.S");

	public static void out(Object o) {
		System.out.println(o);
	}

	public static String rep(char c, int times) {
		char[] chars = new char[times];
		Arrays.fill(chars, c);
		return new String(chars);
	}

	/**
	 * Boxes the (multi-line) text with a border, for dumps to the status log. Tabs become four
	 * spaces so the right border lines up.
	 */
	public static String frame(String text) {
		// Tabs are replaced before measuring, so width counts printed characters. Lines "ab" and
		// "cde" give width 3 and the border +-----+.
		String[] lines = text.replace("\t", "    ").split("\n");
		int width = 0;
		for (String line : lines) {
			width = Math.max(width, line.length());
		}
		// The + 2 covers the space after "| " and the space before " |".
		String border = "+" + rep('-', width + 2) + "+";
		StringBuilder sb = new StringBuilder(border);
		for (String line : lines) {
			sb.append("\n| ").append(line).append(rep(' ', width - line.length())).append(" |");
		}
		return sb.append("\n").append(border).toString();
	}

	/**
	 * Always uses a decimal point and no grouping, so the text can be read back with
	 * Double.parseDouble.
	 */
	public static String formatNumber(double value, int decimals) {
		// For example, formatNumber(2.5, 2) gives "2.50".
		return String.format(Locale.US, "%." + decimals + "f", value);
	}

	/**
	 * Parses a real or complex number, ignoring whitespace: "2.5", "1+2i", "-3i", "1e-5-2E-7i", and
	 * the "(re, im)" form written by Complex.toString (also without the parentheses, "re,im").
	 * Throws NumberFormatException for anything else.
	 */
	public static Complex tryParse(String value) {
		String v = value.replaceAll("\\s+", "");
		// Parentheses are removed only when both are present.
		if (v.startsWith("(") && v.endsWith(")")) {
			v = v.substring(1, v.length() - 1);
		}
		int comma = v.indexOf(',');
		if (comma >= 0) {
			// A comma selects the re,im form, so "(1.0, 2.0)" gives 1+2i.
			return new Complex(Double.parseDouble(v.substring(0, comma)), Double.parseDouble(v.substring(comma + 1)));
		}
		if (!v.endsWith("i")) {
			return new Complex(Double.parseDouble(v));
		}
		// Take "1e-5-2E-7" after the i is dropped. The minus before 7 follows E and is skipped, so
		// the split falls before "-2E-7", giving re = 1e-5.
		v = v.substring(0, v.length() - 1);
		// The imaginary part starts at the last sign that is not an exponent's sign.
		int split = 0;
		// k stops at 1, so a leading sign stays with the imaginary part: "-3" leaves split 0 and
		// re 0.
		for (int k = v.length() - 1; k > 0; k--) {
			char c = v.charAt(k);
			if ((c == '+' || c == '-') && Character.toLowerCase(v.charAt(k - 1)) != 'e') {
				split = k;
				break;
			}
		}
		double re = split > 0 ? Double.parseDouble(v.substring(0, split)) : 0;
		String im = v.substring(split);
		// "i", "+i" and "-i" have an implicit 1
		if (im.isEmpty() || im.equals("+") || im.equals("-")) {
			im += "1";
		}
		return new Complex(re, Double.parseDouble(im));
	}

	public static String getMD5Hex(String text) {
		try {
			// UTF-8 fixes the bytes regardless of the platform charset. MD5 gives 16 bytes, which
			// is 32 hex digits.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps leading zeros and prints a negative byte unsigned, so -1 becomes ff.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5.
			throw new RuntimeException(e);
		}
	}

	/**
	 * maxItems caps the items shown (0 shows all); a cut list ends with "...".
	 */
	public static String arrayToString(Object[] array, int maxItems) {
		return listToString(Arrays.asList(array), maxItems);
	}

	public static String arrayListToString(ArrayList<?> list, int maxItems) {
		return listToString(list, maxItems);
	}

	public static String linkedListToString(LinkedList<?> list, int maxItems) {
		return listToString(list, maxItems);
	}

	private static String listToString(List<?> list, int maxItems) {
		// A null list prints as "null" instead of throwing.
		if (list == null) {
			return "null";
		}
		// A maxItems of 0 or less shows everything. With maxItems 2, [1, 2, 3] gives "[1, 2,
		// ...]".
		int shown = maxItems > 0 ? Math.min(maxItems, list.size()) : list.size();
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < shown; i++) {
			sb.append(i > 0 ? ", " : "").append(list.get(i));
		}
		if (shown < list.size()) {
			sb.append(", ...");
		}
		return sb.append("]").toString();
	}

	public static String arrayToCommaDelimitedString(String[] array) {
		return String.join(", ", array);
	}

	/**
	 * Runs the job at once when already on the event dispatch thread, otherwise queues it there.
	 */
	public static void executeInEDTThread(Runnable job) {
		if (SwingUtilities.isEventDispatchThread()) {
			job.run();
		} else {
			SwingUtilities.invokeLater(job);
		}
	}

	/**
	 * Like executeInEDTThread, but returns only after the job has run.
	 */
	public static void executeInEDTAndWait(Runnable job) {
		// invokeAndWait throws an Error when called on the event dispatch thread itself, so the
		// job is run inline there.
		if (SwingUtilities.isEventDispatchThread()) {
			job.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(job);
			} catch (InterruptedException | InvocationTargetException e) {
				log.error(e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the job in a new thread and returns at once.
	 */
	public static void executeInCThread(Runnable job) {
		// No handle is kept, so the caller cannot join or stop this thread.
		new Thread(job).start();
	}

	public static void HourGlassOn() {
		ControlPanel.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public static void HourGlassOff() {
		ControlPanel.getInstance().setCursor(Cursor.getDefaultCursor());
	}

	public static void reportError(String msg) {
		log.error(msg);
		ControlPanel.addStatusMessage("Error: " + msg);
	}

	public static void reportError(Exception e) {
		log.error(e);
		e.printStackTrace();
		ControlPanel.addStatusMessage("Error: " + e);
	}

	/**
	 * Returns false, after reporting the error, when the copy fails.
	 */
	public static boolean copyFileUsingStream(File source, File dest) {
		// Both streams are closed even when the copy fails, and an existing dest is overwritten.
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
			byte[] buffer = new byte[8192];
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			return true;
		} catch (IOException e) {
			reportError(e);
			return false;
		}
	}

	/**
	 * The folder the program runs in; relative project folders are resolved against it.
	 */
	public static String getAppFolder() {
		return System.getProperty("user.dir");
	}

	public static String getRelativeProjectsFolder() {
		return "projects";
	}

	public static String getDbPropertiesAbsFileName() {
		return getAppFolder() + File.separator + "db.properties";
	}

	public static String getComputerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			log.error(e);
			// This name is the fallback when the local host cannot be resolved.
			return "localhost";
		}
	}

	/**
	 * Gives XY charts the Times New Roman fonts used by the heat maps.
	 */
	public static void setJFreeChartFont(JFreeChart chart) {
		Font font = new Font("Times New Roman", Font.PLAIN, 10);
		chart.getTitle().setFont(new Font("Times New Roman", Font.BOLD, 16));
		chart.getLegend().setItemFont(font);
		XYPlot plot = chart.getXYPlot();
		plot.getDomainAxis().setLabelFont(font);
		plot.getDomainAxis().setTickLabelFont(font);
		plot.getRangeAxis().setLabelFont(font);
		plot.getRangeAxis().setTickLabelFont(font);
	}

	/**
	 * Colours the image with the default palette on a log scale: the image minimum gets the first
	 * colour, the maximum the last, by log(1 + value - min).
	 */
	public static ImagePlus getLogRgbImage(ImagePlus imp) {
		ImageProcessor ip = imp.getProcessor();
		int width = ip.getWidth();
		int height = ip.getHeight();
		double min = Double.MAX_VALUE;
		// The start uses -Double.MAX_VALUE, not Double.MIN_VALUE, because the latter is the
		// smallest positive double.
		double max = -Double.MAX_VALUE;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				min = Math.min(min, ip.getPixelValue(x, y));
				max = Math.max(max, ip.getPixelValue(x, y));
			}
		}

		ArrayList<PaletteColor> palette = CurrentExperiment.getDefaultPalette();
		int[] rgb = new int[palette.size()];
		for (int i = 0; i < rgb.length; i++) {
			PaletteColor c = palette.get(i);
			// This packs the colour as 0xRRGGBB, so (255, 128, 0) gives 0xFF8000.
			rgb[i] = (c.getRed() << 16) | (c.getGreen() << 8) | c.getBlue();
		}

		// log1p maps the minimum to log(1) = 0. When all pixels are equal, logRange is 0 and every
		// pixel gets the first colour.
		double logRange = Math.log1p(max - min);
		ColorProcessor cp = new ColorProcessor(width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double t = logRange > 0 ? Math.log1p(ip.getPixelValue(x, y) - min) / logRange : 0;
				// t runs from 0 to 1, so the index runs from the first to the last colour; t = 0.5
				// with 9 colours picks index 4.
				cp.set(x, y, rgb[(int) Math.round(t * (rgb.length - 1))]);
			}
		}
		return new ImagePlus(imp.getTitle(), cp);
	}

	/**
	 * 1 at every rasterSize-th pixel in both directions (counted from the image's top left) that
	 * lies inside the ROI union, or anywhere in the image when rois is null; 0 elsewhere.
	 */
	public static Matrix getProbeMatrixForImage(ImagePlus imp, int rasterSize, ShapeRoi rois) {
		Matrix m = new Matrix(imp.getHeight(), imp.getWidth());
		// rasterSize must be positive. With 10 columns and rasterSize 4, columns 0, 4 and 8 are
		// probed.
		for (int r = 0; r < m.rows(); r += rasterSize) {
			for (int c = 0; c < m.columns(); c += rasterSize) {
				// contains takes (x, y), so the column goes first.
				if (rois == null || rois.contains(c, r)) {
					m.setQuick(r, c, 1);
				}
			}
		}
		return m;
	}

	/**
	 * The log colour image with the probe points, the ROI outlines and the ROI labels drawn on it.
	 */
	public static ImagePlus getToFitOverlayImage(ImagePlus imp, int rasterSize, UnionRoiWithLabels rois) {
		ImagePlus rv = getLogRgbImage(imp);
		ImageProcessor ip = rv.getProcessor();

		// The probe is built from the same image, so its points line up with the coloured copy of
		// the same size.
		Matrix probe = getProbeMatrixForImage(imp, rasterSize, rois.unionRoi);
		ip.setColor(Color.WHITE);
		ip.setLineWidth(3);
		for (int r = 0; r < probe.rows(); r++) {
			for (int c = 0; c < probe.columns(); c++) {
				// Probe cells hold only 0 or 1.
				if (probe.getQuick(r, c) > 0) {
					ip.drawDot(c, r);
				}
			}
		}

		ip.setColor(Color.GREEN);
		if (rois.unionRoi != null) {
			ip.draw(rois.unionRoi);
		}
		// The line width goes back to 1 for the labels after the thick probe dots.
		ip.setLineWidth(1);
		ip.setFont(new Font("Times New Roman", Font.PLAIN, 26));
		for (UnionRoiWithLabels.LabelPosition label : rois.labels) {
			ip.drawString(label.label, label.x, label.y);
		}
		return rv;
	}

	/**
	 * Clamps the image's pixels, in place, to the intensity window [min, max].
	 */
	public static void setMinMaxIntensityMask(ImagePlus imp, double min, double max) {
		// ImageJ's min raises pixels below min up to min, and max lowers pixels above max down to
		// max.
		imp.getProcessor().min(min);
		imp.getProcessor().max(max);
	}

	/**
	 * Inverse of new Matrix(ImageProcessor): a float image with pixel (x = c, y = r) = cell (r, c).
	 */
	public static ImagePlus getImageFromMatrix(Matrix m, String title) {
		// FloatProcessor takes width, then height, so columns come before rows. Cell values are
		// narrowed to float.
		FloatProcessor fp = new FloatProcessor(m.columns(), m.rows());
		for (int r = 0; r < m.rows(); r++) {
			for (int c = 0; c < m.columns(); c++) {
				fp.setf(c, r, (float) m.getQuick(r, c));
			}
		}
		return new ImagePlus(title, fp);
	}
}
