/*
 * Holds one named parameter of a parameter set: its key, value, lower bound and upper bound,
 * linked to the parent by idParams. All four are kept as strings, and nothing here parses them or
 * checks that the value lies between the bounds. The bounds may be null, and toString then prints
 * "null".
 */
package cylavan.db.beans;

public class FitParamsValues {
    private int idParams;
    private String paramKey;
    private String paramValue;
    private String paramLBound;
    private String paramUBound;

    @Override
    public String toString() {
        // idParams is left out of the text, so only the key, value and bounds show.
        return "FitParamsValues [paramKey=" + paramKey + ", paramValue=" + paramValue + ", paramLBound=" + paramLBound + ", paramUBound=" + paramUBound + "]";
    }

    public String getParamLBound() {
        return paramLBound;
    }

    public void setParamLBound(String paramLBound) {
        this.paramLBound = paramLBound;
    }

    public String getParamUBound() {
        return paramUBound;
    }

    public void setParamUBound(String paramUBound) {
        this.paramUBound = paramUBound;
    }

    public int getIdParams() {
        return idParams;
    }

    public void setIdParams(int idParams) {
        this.idParams = idParams;
    }

    public String getParamKey() {
        return paramKey;
    }

    public void setParamKey(String paramKey) {
        this.paramKey = paramKey;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    /**
     * The arguments are stored as given, with no trimming, parsing or null checks.
     */
    public FitParamsValues(int idParams, String paramKey, String paramValue, String paramLBound, String paramUBound) {
        this.idParams = idParams;
        this.paramKey = paramKey;
        this.paramValue = paramValue;
        this.paramLBound = paramLBound;
        this.paramUBound = paramUBound;
    }
}
