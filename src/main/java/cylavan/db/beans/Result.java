/*
 * Holds one result row: its id, the parameter-set id, an algorithm name, an mse value and a
 * creation date, plus an optional array of ResultDetails. The array is not set by the constructor
 * and stays null until setDetails runs. The fields apart from dateCreated have package access, so
 * same-package code can read or write them directly, bypassing the setters.
 */
package cylavan.db.beans;

import java.sql.Date;

public class Result {
    int idResult;
    int idParams;
    String algName;
    double mse;
    private Date dateCreated;
    /**
     * Null until setDetails is called. The array is stored and returned by reference.
     */
    ResultDetails details[];

    /**
     * The creation time arrives as epoch milliseconds and is wrapped in a java.sql.Date. The mse
     * is stored as given, so a NaN or negative value passes through unchanged.
     */
    public Result(int idResult, int idParams, String algName, double mse, long dateCreated) {
        this.idResult = idResult;
        this.idParams = idParams;
        this.algName = algName;
        this.mse = mse;
        this.dateCreated = new Date(dateCreated);
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public ResultDetails[] getDetails() {
        return details;
    }

    public void setDetails(ResultDetails[] details) {
        this.details = details;
    }

    public int getIdResult() {
        return idResult;
    }

    public void setIdResult(int idResult) {
        this.idResult = idResult;
    }

    public int getIdParams() {
        return idParams;
    }

    public void setIdParams(int idParams) {
        this.idParams = idParams;
    }

    public String getAlgName() {
        return algName;
    }

    public void setAlgName(String algName) {
        this.algName = algName;
    }

    public double getMse() {
        return mse;
    }

    public void setMse(double mse) {
        this.mse = mse;
    }

}
