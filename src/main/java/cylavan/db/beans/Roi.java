/*
 * Holds a named region of interest for a frame as raw bytes linked by idFrame. The bytes are kept
 * and handed out as is, with no parsing or length check.
 */
package cylavan.db.beans;

public class Roi {
    private int idFrame;
    private byte roiBlob[];
    private String roiName;

    public String getRoiName() {
        return roiName;
    }

    public void setRoiName(String roiName) {
        this.roiName = roiName;
    }

    /**
     * The name parameter becomes roiName. The byte array is stored by reference, not copied.
     */
    public Roi(int idFrame, byte[] roiBlob, String name) {
        this.idFrame = idFrame;
        this.roiBlob = roiBlob;
        this.roiName = name;
    }

    public int getIdFrame() {
        return idFrame;
    }

    public void setIdFrame(int idFrame) {
        this.idFrame = idFrame;
    }

    /**
     * Returns the stored array itself, so writes into it by a caller change this object's data.
     */
    public byte[] getRoiBlob() {
        return roiBlob;
    }

    public void setRoiBlob(byte[] roiBlob) {
        this.roiBlob = roiBlob;
    }
}
