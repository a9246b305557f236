/*
 * Pairs a frame id with one algorithm class name. Frame.getAlgorithms returns arrays of these as
 * loaded from DALService.
 */
package cylavan.db.beans;

public class FrameAlgorithm {
    private int idFrame;
    private String algorithmClassName;

    /**
     * Both values are stored as given, with no check that the class name is non-null.
     */
    public FrameAlgorithm(int idFrame, String algorithmClassName) {
        this.idFrame = idFrame;
        this.algorithmClassName = algorithmClassName;
    }

    public int getIdFrame() {
        return idFrame;
    }

    public void setIdFrame(int idFrame) {
        this.idFrame = idFrame;
    }

    public String getAlgorithmClassName() {
        return algorithmClassName;
    }

    public void setAlgorithmClassName(String algorithmClassName) {
        this.algorithmClassName = algorithmClassName;
    }
}
