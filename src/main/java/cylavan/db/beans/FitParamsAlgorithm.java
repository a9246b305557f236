/*
 * Holds one algorithm class name linked to a parameter set by idParams, with plain getters and
 * setters and no checks on either value.
 */
package cylavan.db.beans;

public class FitParamsAlgorithm {
    private int idParams;
    private String algorithmClassName;

    @Override
    public String toString() {
        // Only the class name appears in the text. idParams is left out, so two entries that
        // differ only in parameter set print the same.
        return "FitParamsAlgorithm [" + algorithmClassName + "]";
    }

    public FitParamsAlgorithm(int idParams, String algorithmClassName) {
        this.idParams = idParams;
        this.algorithmClassName = algorithmClassName;
    }

    public int getIdParams() {
        return idParams;
    }

    public void setIdParams(int idParams) {
        this.idParams = idParams;
    }

    public String getAlgorithmClassName() {
        return algorithmClassName;
    }

    public void setAlgorithmClassName(String algorithmClassName) {
        this.algorithmClassName = algorithmClassName;
    }
}
