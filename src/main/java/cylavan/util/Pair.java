package cylavan.util;

/**
 * Two values kept together, e.g. a model class and its display name.
 */
public class Pair<K, V> {

	/**
	 * Set only by the constructor; the class has no setters.
	 */
	private K key;
	private V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
