package cylavan.matlib;

/**
 * Predicate on a single vector element, used by Vector.getFilterIndexes.
 */
public interface IVectorFilterFunction {
	/**
	 * Return true to keep the element's index. It is called once per element, in index order.
	 */
	public boolean isOk(double element);
}
