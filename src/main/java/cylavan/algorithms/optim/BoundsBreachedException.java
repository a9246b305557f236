/*
 * Checked exception that NelderMead.checkBounds throws when a mapped-back point lies outside its
 * bounds.
 */
package cylavan.algorithms.optim;

public class BoundsBreachedException extends Exception{
	private static final long serialVersionUID = -6118526500088625083L;

	public BoundsBreachedException() {
	}

	public BoundsBreachedException(String message) {
		super(message);
	}

	public BoundsBreachedException(String message, Throwable cause) {
		super(message, cause);
	}

	public BoundsBreachedException(Throwable cause) {
		super(cause);
	}

}
