/*
 * Describes one image frame of an experiment: its numbers, raster size, y0 and sp values,
 * intensity range and source file name. It also carries the list of algorithms for the frame. That
 * list is not loaded by either constructor; getAlgorithms fetches it from DALService by idFrame on
 * first use and then keeps it. idFrame must therefore be set before the first getAlgorithms call,
 * and later changes to idFrame do not refresh a list already loaded.
 */
package cylavan.db.beans;

import cylavan.db.DALService;

public class Frame {
    private int idFrame;
    private int idExperiment;
    private int frameNo;
    private int rasterSize;
    private int y0;
    private int sp;
    /**
     * The intensity bounds are longs and are stored as given. Nothing checks that minIntensity is
     * at most maxIntensity.
     */
    private long minIntensity;
    private long maxIntensity;
    /**
     * Null means "not loaded yet". getAlgorithms fills it in on demand.
     */
    private FrameAlgorithm algorithms[];

    public int getRasterSize() {
        return rasterSize;
    }

    public void setRasterSize(int rasterSize) {
        this.rasterSize = rasterSize;
    }

    public int getY0() {
        return y0;
    }

    public void setY0(int y0) {
        this.y0 = y0;
    }

    public int getSp() {
        return sp;
    }

    public void setSp(int sp) {
        this.sp = sp;
    }

    public FrameAlgorithm[] getAlgorithms() {
        // The lookup runs only while the field is null. If DALService returns null, the next call
        // queries again. Calling setAlgorithms(null) likewise forces a fresh load on the next
        // access.
        if(algorithms==null) algorithms = DALService.getAlgorithmsForFrame(idFrame);
        return algorithms;
    }

    public void setAlgorithms(FrameAlgorithm[] algorithms) {
        this.algorithms = algorithms;
    }

    private String origImageFileName;


    /**
     * This constructor leaves every field at its default, so idFrame is 0. A getAlgorithms call
     * before setIdFrame would look up frame 0.
     */
    public Frame() {
    }

    public Frame(
            int idFrame,
            int idExperiment,
            int frameNo,
            int rasterSize,
            int y0,
            int sp,
            String origImageFileName,
            long minIntensity,
            long maxIntensity) {
        this.idFrame = idFrame;
        this.idExperiment = idExperiment;
        this.frameNo = frameNo;
        this.rasterSize = rasterSize;
        this.y0=y0;
        this.sp=sp;
        this.minIntensity = minIntensity;
        this.maxIntensity = maxIntensity;
        this.origImageFileName = origImageFileName;
    }

    @Override
    public String toString() {
        // The algorithms field is left out here, so printing a frame never triggers a DALService
        // lookup.
        return "Frame [idFrame=" + idFrame + ", idExperiment=" + idExperiment + ", frameNo=" + frameNo + ", rasterSize=" +
                rasterSize +  ", y0=" + y0 + ", sp=" + sp +", minIntensity=" + minIntensity + ", maxIntensity=" + maxIntensity + ", origImageFileName="
                + origImageFileName + "]";
    }

    public long getMinIntensity() {
        return minIntensity;
    }

    public void setMinIntensity(long minIntensity) {
        this.minIntensity = minIntensity;
    }

    public long getMaxIntensity() {
        return maxIntensity;
    }

    public void setMaxIntensity(long maxIntensity) {
        this.maxIntensity = maxIntensity;
    }

    public String getOrigImageFileName() {
        return origImageFileName;
    }

    public void setOrigImageFileName(String origImageFileName) {
        this.origImageFileName = origImageFileName;
    }

    public int getIdFrame() {
        return idFrame;
    }

    public void setIdFrame(int idFrame) {
        this.idFrame = idFrame;
    }

    public int getIdExperiment() {
        return idExperiment;
    }

    public void setIdExperiment(int idExperiment) {
        this.idExperiment = idExperiment;
    }

    public int getFrameNo() {
        return frameNo;
    }

    public void setFrameNo(int frameNo) {
        this.frameNo = frameNo;
    }

}
