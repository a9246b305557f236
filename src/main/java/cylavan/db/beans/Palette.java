/*
 * Holds a palette id and a palette name, set at construction and changeable through setters.
 */
package cylavan.db.beans;

public class Palette {
    /**
     * The id is a short, so it stays within -32768 to 32767. Callers with an int id must narrow
     * it.
     */
    private short idPalette;
    private String paletteName;

    public Palette(short idPalette, String paletteName) {
        this.idPalette = idPalette;
        this.paletteName = paletteName;
    }

    public short getIdPalette() {
        return idPalette;
    }

    public void setIdPalette(short idPalette) {
        this.idPalette = idPalette;
    }

    public String getPaletteName() {
        return paletteName;
    }

    public void setPaletteName(String paletteName) {
        this.paletteName = paletteName;
    }
}
