/*
 * Holds one named batch with its id, name, creation date and the BatchFitParam entries it groups.
 * All state is set through the constructor or plain setters, with no checks on any value.
 */
package cylavan.db.beans;

import java.sql.Date;
import java.util.LinkedList;

public class Batch {
    private LinkedList<BatchFitParam> items;
    private int idBatch;
    private String batchName;
    private Date dateCreated;

    /**
     * The creation time arrives as epoch milliseconds and is wrapped in a java.sql.Date. The item
     * list is stored by reference, so later changes the caller makes to that list show through
     * getItems.
     */
    public Batch(LinkedList<BatchFitParam> items, int idBatch, String batchName, long dateCreated) {
        this.items = items;
        this.idBatch = idBatch;
        this.batchName = batchName;
        this.dateCreated = new Date(dateCreated);
    }

    public LinkedList<BatchFitParam> getItems() {
        return items;
    }

    public void setItems(LinkedList<BatchFitParam> items) {
        this.items = items;
    }

    public int getIdBatch() {
        return idBatch;
    }

    public void setIdBatch(int idBatch) {
        this.idBatch = idBatch;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

}
