package cylavan.algorithms.optim;

public interface IOptimAlgorithmListener {
	void start(IOptimAlgorithm worker);
	void notify(String msg);
	void tick(int percent);
	/**
	 * @param err - resulting fitness function value
	 */
	void done(IOptimAlgorithm worker, double[] result,double err);
}
