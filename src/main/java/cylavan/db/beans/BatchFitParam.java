/*
 * Holds one entry of a batch: the batch id, the parameter-set id, an ordinal and a completion
 * date. Nothing here keeps the ordinal unique within a batch.
 */
package cylavan.db.beans;

import java.sql.Date;

public class BatchFitParam {
    private int idBatch;
    private int idParams;
    private int ordinal;
    private Date dateCompleted;

    public int getIdBatch() {
        return idBatch;
    }

    public void setIdBatch(int idBatch) {
        this.idBatch = idBatch;
    }

    public int getIdParams() {
        return idParams;
    }

    public void setIdParams(int idParams) {
        this.idParams = idParams;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public Date getDateCompleted() {
        return dateCompleted;
    }

    public void setDateCompleted(Date dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    /**
     * The constructor always wraps dateCompleted in a new Date, so an entry built here never has a
     * null date. A value of 0 gives the epoch start, not "not completed".
     */
    public BatchFitParam(int idBatch, int idParams, int ordinal, long dateCompleted) {
        this.idBatch = idBatch;
        this.idParams = idParams;
        this.ordinal = ordinal;
        this.dateCompleted = new Date(dateCompleted);
    }
}
