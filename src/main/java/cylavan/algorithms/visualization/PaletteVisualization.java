/*
 * Paints a palette as a horizontal strip of colour bars, centred in the panel, with the minimum
 * value printed to its left and the maximum to its right. One constructor takes the range from the
 * caller and the palette from the current experiment; the other takes a palette and uses its first
 * and last ordinals as the range.
 */
package cylavan.algorithms.visualization;

import cylavan.datamodel.CurrentExperiment;
import cylavan.db.beans.PaletteColor;
import cylavan.util.S;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Draws the palette as a color bar labelled with its min and max values
 *
 */
public class PaletteVisualization extends JPanel  {

	private static final long serialVersionUID = -2139288918348390913L;
	private ArrayList<PaletteColor> _palette;
	
	/**
	 * Only used as label text; the bars themselves are drawn one per palette entry regardless of
	 * these values.
	 */
	private double _min, _max;
	
	public PaletteVisualization(double min, double max) {
		_palette = CurrentExperiment.getDefaultPalette();
		_min = min;
		_max = max;	
		setOpaque(false);
	}
	
	public PaletteVisualization(ArrayList<PaletteColor> palette) {
		_palette = palette;
		// The palette must hold at least one colour, since its first and last entries supply the
		// range.
		_min = palette.get(0).getOrdinal();
		_max = palette.get(palette.size()-1).getOrdinal();
		setOpaque(false);
	}
	
	static BasicStroke basicStroke = new BasicStroke(1);
	
	@Override public void paintComponent(Graphics graphics){
		setBackground(Color.WHITE);
        Graphics2D g = (Graphics2D)graphics; 
        g.setColor(Color.BLACK);
        
		int width  = this.getWidth();
		int height = this.getHeight();


		// Centres a strip about 15 pixels tall vertically, e.g. height 40 gives from 12 and to 28.
		int from = (height-15)/2;
		int to = height-from;
		
		
		// Bars together take about three quarters of the width, at least one pixel each, e.g.
		// width 400 and 10 colours give 30-pixel bars.
		int barWidth = (int)(0.75*width/_palette.size());
		if (barWidth < 1) barWidth = 1;
		// Integer halving of the size centres the strip, e.g. width 400 and 10 colours give offset
		// 50, so bars span 50 to 350.
		int offset = width/2 - _palette.size()/2 * barWidth;
		
		g.setStroke(basicStroke);
		
		for(int i=0; i<_palette.size(); i++) {
			g.setColor(new Color(_palette.get(i).getRed(), _palette.get(i).getGreen(), _palette.get(i).getBlue()));
			// Each bar is filled by drawing barWidth adjacent one-pixel vertical lines.
			for (int j=0; j<barWidth; j++) {
				g.drawLine(offset + i*barWidth + j, from, offset + i*barWidth + j, to);
			}
			
 
			if (i==0) {
				g.setColor(Color.BLACK);
				// The min label is right-aligned 5 pixels left of the first bar, on the strip's
				// bottom line.
				g.drawString(""+S.formatNumber(_min, 1), offset-5-g.getFontMetrics().stringWidth(""+S.formatNumber(_min, 1)), to);
			} else if(i==_palette.size()-1) { 
				g.setColor(Color.BLACK);
				g.drawString(""+S.formatNumber(_max, 1), offset + (i+1)*barWidth + 5, to);
			}
		}		
		
	}
}
