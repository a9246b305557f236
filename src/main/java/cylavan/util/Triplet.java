package cylavan.util;

/**
 * Three values kept together, e.g. a range value with its lower and upper limit.
 */
public class Triplet<A, B, C> {

	/**
	 * All three fields are set once in the constructor and are only read afterwards.
	 */
	private A first;
	private B second;
	private C third;

	public Triplet(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public C getThird() {
		return third;
	}
}
