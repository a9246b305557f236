/*
 * Plain holder of eleven double shape quantities, filled by position in its constructor and
 * returned by AbstractCylavanParam.getCommonShapeArguments.
 */
package cylavan.algorithms;

public class CommonShapeArguments {
	public double ans_fact_f;
	public double cdd_core_real;
	public double cdd_shell1_real;
	public double cdd_shell2_real;
	public double em;
	public double oc_shell_shift;
	public double pow;
	public double qd_rad_shell_a;
	public double Rlx, Rly, Rv;

	/**
	 * Arguments follow the field order, with rlx, rly and rv going to Rlx, Rly and Rv. Since all
	 * are doubles, a swapped pair still compiles.
	 */
	public CommonShapeArguments(double ans_fact_f, double cdd_core_real, double cdd_shell1_real,
			double cdd_shell2_real, double em, double oc_shell_shift, double pow, double qd_rad_shell_a, double rlx,
			double rly, double rv) {
		super();
		this.ans_fact_f = ans_fact_f;
		this.cdd_core_real = cdd_core_real;
		this.cdd_shell1_real = cdd_shell1_real;
		this.cdd_shell2_real = cdd_shell2_real;
		this.em = em;
		this.oc_shell_shift = oc_shell_shift;
		this.pow = pow;
		this.qd_rad_shell_a = qd_rad_shell_a;
		this.Rlx = rlx;
		this.Rly = rly;
		this.Rv = rv;
	}

}
