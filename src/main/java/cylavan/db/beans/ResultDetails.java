/*
 * Holds one ordinal-indexed double value of a Result, linked to it by idResult. The three fields
 * have package access, so same-package code can change them without the setters, and nothing
 * checks that ordinals are unique or in order.
 */
package cylavan.db.beans;

public class ResultDetails {
    int idResult;
    int ordinal;
    double value;

    public ResultDetails(int idResult, int ordinal, double value) {
        this.idResult = idResult;
        this.ordinal = ordinal;
        this.value = value;
    }

    public int getIdResult() {
        return idResult;
    }

    public void setIdResult(int idResult) {
        this.idResult = idResult;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
