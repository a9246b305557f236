/*
 * Holds one named parameter set tied to a frame id, with a description, a model class name, a
 * creation date, and two optional lists of key/value entries and algorithm entries. The
 * constructor sets only the scalar fields, so both lists stay null until their setters run.
 * toString builds a short summary from the name, description, formatted date and both lists.
 */
package cylavan.db.beans;

import cylavan.util.S;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

public class FitParams {
    private int idParams;
    private int idFrame;
    private String paramsName;
    private String modelClassName;
    /**
     * The capitalised field name is used unchanged by the getter, the setter and the constructor
     * parameter.
     */
    private String Desc;
    private Date dateCreated;
    /**
     * Both lists stay null until setValues or setAlgorithms is called.
     */
    private LinkedList<FitParamsValues> values;
    private LinkedList<FitParamsAlgorithm> algorithms;

    public String getDesc() {
        return Desc;
    }

    public void setDesc(String desc) {
        Desc = desc;
    }

    public FitParams(int idParams, int idFrame, String paramsName, long dateCreated, String Desc, String modelClassName) {
        this.idParams = idParams;
        this.idFrame = idFrame;
        this.paramsName = paramsName;
        this.dateCreated = new Date(dateCreated);
        this.Desc = Desc;
        this.modelClassName = modelClassName;
    }

    public String getModelClassName() {
        return modelClassName;
    }

    public void setModelClassName(String modelClassName) {
        this.modelClassName = modelClassName;
    }

    public LinkedList<FitParamsAlgorithm> getAlgorithms() {
        return algorithms;
    }

    public void setAlgorithms(LinkedList<FitParamsAlgorithm> algorithms) {
        this.algorithms = algorithms;
    }

    /**
     * This overload takes a Date as given. The one further down takes epoch milliseconds and wraps
     * them.
     */
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public LinkedList<FitParamsValues> getValues() {
        return values;
    }

    public void setValues(LinkedList<FitParamsValues> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        // The pattern gives, for example, "2020-01-02 03:04:05" in the default time zone. A new
        // formatter is built on each call. The summary leaves out idParams, idFrame and
        // modelClassName.
        java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The name is cut to its first five characters; a null or shorter name is shown whole.
        return
                (paramsName == null ? null : paramsName.substring(0, Math.min(5, paramsName.length())))+
                ", Desc=" + Desc +
                ", dateCreated=" + df.format(dateCreated) +
                ", values=" + S.linkedListToString(values,0) +
                ", algorithms=" + S.linkedListToString(algorithms,0);
    }

    public int getIdParams() {
        return idParams;
    }

    public void setIdParams(int idParams) {
        this.idParams = idParams;
    }

    public int getIdFrame() {
        return idFrame;
    }

    public void setIdFrame(int idFrame) {
        this.idFrame = idFrame;
    }

    public String getParamsName() {
        return paramsName;
    }

    public void setParamsName(String paramsName) {
        this.paramsName = paramsName;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Same effect as the Date overload, but it builds the Date from a millisecond count.
     */
    public void setDateCreated(long dateCreated) {
        this.dateCreated = new Date(dateCreated);
    }
    /**
     * Formats one fixed millisecond value with the pattern and also passes the raw java.sql.Date
     * to S.out. Its own toString shows only the year-month-day part.
     */
    public static void main(String[] args) {
        java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.sql.Date d = new Date(1405593481279l);
        S.out(df.format(d));
        S.out(d);
    }
}
