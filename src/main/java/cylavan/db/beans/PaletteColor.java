package cylavan.db.beans;

/**
 * One colour of a palette; ordinal gives its place within the palette.
 */
public class PaletteColor {
	/**
	 * The ordinal is kept as read. getPaletteColors already sorts by it, so list order matches the
	 * ordinals.
	 */
	private int ordinal;
	private int red;
	private int green;
	private int blue;

	public PaletteColor(int ordinal, int red, int green, int blue) {
		this.ordinal = ordinal;
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}
}
