/*
 * Builds IVectorFilterFunction predicates that compare each element with a threshold captured at
 * creation; greaterThan accepts only strictly larger values, and greaterOrEqualTo also accepts
 * equal ones.
 */
package cylavan.matlib;

public class VectorFilterFunctions {
	public static IVectorFilterFunction greaterThan(final double threshold)
	{
		return new IVectorFilterFunction() {
			@Override
			public boolean isOk(double element) {
				if (element > threshold) return true;
				return false;
			}
		};
	}
	
	public static IVectorFilterFunction greaterOrEqualTo(final double threshold)
	{
		return new IVectorFilterFunction() {
			@Override
			public boolean isOk(double element) {
				if (element >= threshold) return true;
				return false;
			}
		};
	}
}
