/*
 * Runs the same Hooke and Jeeves pattern search in an unbounded space: func wraps the fitter in a
 * Commons Math mapping adapter, so any trial point maps into the box and no clamping is needed.
 * optimImpl maps the first guess into that space, runs hooke with rho 0.4, 0.5 and 0.6, keeps the
 * lowest-valued result and maps it back to bounded coordinates. hooke and bestNearBy read the func
 * and listener fields that optimImpl sets, and stop raises the volatile flag both loops check.
 */
package cylavan.algorithms.optim;

import cylavan.matlib.Rosenbrock;

import java.util.Arrays;
import java.util.LinkedList;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.MultivariateFunctionMappingAdapter;

public class HookeJeeves extends AbstractOptimAlgorithm{
 
    MultivariateFunction func;
    IOptimAlgorithmListener listener;
    private volatile boolean shouldStop;

	@Override
	public boolean canStop() {
		return true;
	}

	@Override
	public void stop() {
		shouldStop = true;
	}
	
	@Override
	public double[] optimImpl(MultivariateFunction fitter, double[] lbounds,
			double[] ubounds,LinkedList<double[]> initialGuesses, IOptimAlgorithmListener listener) {
        
        // func holds the adapter, so every value hooke sees, and the comparison of results below,
        // is in unbounded coordinates; the casts further down depend on this.
        func = new MultivariateFunctionMappingAdapter(fitter, lbounds, ubounds);
		shouldStop = false;
		this.listener = listener;
		double[] best = null;
		for (double rho = 0.4; rho <= 0.6 && !shouldStop; rho += 0.1) {
            listener.notify("Running for RHO = "+rho);
            // The first guess is converted from bounded coordinates into the mapped space.
            double[] result = hooke(guessToUnbounded((MultivariateFunctionMappingAdapter) func, initialGuesses.getFirst(), lbounds, ubounds), rho, 0.000001, 5000);
			if(best == null || func.value(best) > func.value(result)){
				best = Arrays.copyOf(result, result.length);
                listener.notify("Best@RHO=" + rho + " for: " + Arrays.toString(((MultivariateFunctionMappingAdapter) func).unboundedToBounded(best)));
			}
		}
        return ((MultivariateFunctionMappingAdapter) func).unboundedToBounded(best);
	}
	
    /**
     * Exploratory move around point: each coordinate tries +delta, then -delta, keeping the first
     * that beats the best value so far; if neither does, the coordinate stays put and delta keeps
     * its flipped sign. The kept coordinates are copied into point and the lowest value is
     * returned.
     */
    double bestNearBy(double delta[], double point[], double prevbest) {
    	int nvars = delta.length;
        double z[] = new double[nvars];
        double minf = prevbest;
 
        for (int i = 0; i < nvars; i++)
                z[i] = point[i];
 
        for (int i = 0; i < nvars; i++) {
                z[i] = point[i] + delta[i];
 
                double ftmp = func.value(z);
                if (ftmp < minf)
                        minf = ftmp;
                else {
                        delta[i] = 0.0 - delta[i];
                        z[i] = point[i] + delta[i];
                        ftmp = func.value(z);
                        if (ftmp < minf)
                                minf = ftmp;
                        else
                                z[i] = point[i];
                }
        }

        for (int i = 0; i < nvars; i++)
        	point[i] = z[i];
 
        return (minf);
    } /* bestNearBy */
 
    double[] hooke(double startpt[], double rho, double epsilon, int itermax) {
    	int nvars = startpt.length;
        double delta[] = new double[nvars];
        double xbefore[] = new double[nvars];
        double newx[] = new double[nvars];
        int i;


        // Step sizes are set in unbounded coordinates: a mapped start of 0 gives delta equal to
        // rho, while 2.0 with rho 0.5 gives 1.0.
        for (i = 0; i < nvars; i++) {
        	newx[i] = xbefore[i] = startpt[i];
            delta[i] = Math.abs(startpt[i] * rho);
            if (delta[i] == 0.0)
                    delta[i] = rho;
        }
        double steplength = rho;
        int iters = 0;
        double fbefore = func.value(newx);
        double newf = fbefore;
        // Stops after itermax iterations, on stop, or once steplength drops to epsilon; rho 0.5
        // with epsilon 1e-6 needs 19 shrinks.
        while ((iters < itermax) && (steplength > epsilon) && !shouldStop) {
            iters++;
            listener.notify(String.format("After %4d iterations, delta = %s, rho = %.4f, f(x) =  %.4f at:%s", iters, Arrays.toString(delta), rho, fbefore, Arrays.toString(xbefore)));
 
            for (i = 0; i < nvars; i++)
                 newx[i] = xbefore[i];
 
            newf = bestNearBy(delta, newx, fbefore);
        
           int keep = 1;
          // Pattern move: deltas take the sign of the last move, xbefore advances to newx, and
          // newx extrapolates as far again, e.g. 1.0 to 1.3 gives 1.6.
          while ((newf < fbefore) && (keep == 1) && !shouldStop) {
            for (i = 0; i < nvars; i++) {
              if (newx[i] <= xbefore[i]) {
                delta[i] = 0.0 - Math.abs(delta[i]);
              }
              else {
                delta[i] = Math.abs(delta[i]);
              }
              double tmp = xbefore[i];
              xbefore[i] = newx[i];
              newx[i] = newx[i] + newx[i] - tmp;
            }
            fbefore = newf;
            newf = bestNearBy(delta, newx, fbefore);
        
            /*  if the further (optimistic) move
                was bad.... */
            if (newf >= fbefore)
                  break; 
        
            /* make sure that the differences between the new
                and the old points are due to actual
                displacements; beware of roundoff errors that
                might cause newf < fbefore */
            keep = 0;
            // Continues only while some coordinate moved more than half its step, so tiny
            // round-off gains end the pattern.
            for (i = 0; i < nvars; i++) {
              keep = 1;
              if ( Math.abs(newx[i] - xbefore[i]) > (0.5*Math.abs(delta[i])) )
                      break;
              else
                      keep = 0;
            }
          }
    
          // Without improvement, steplength and every delta shrink by the factor rho.
          if ((steplength >= epsilon) && (newf >= fbefore)) {
            steplength = steplength * rho;
            for (i = 0; i < nvars; i++)
              delta[i] *= rho;
          }
    
        }

        return (xbefore);
    } /* hooke */

	@Override
	public String getName() {
		return "Hooke & Jeeves";
	}
    
    /**
     * The start -1.2 is below the lower bound 0, so guessToUnbounded moves it to 0.1, a thousandth
     * of the range 100, before mapping; the printed result is in bounded coordinates.
     */
    private static void testRosenbrock(){
		LinkedList<double[]> initalGuess = new LinkedList<double[]>();
		initalGuess.add(new double[]{-1.2,1.0});
		Rosenbrock rosenbrock = new Rosenbrock();
    	IOptimAlgorithm optimizer = new HookeJeeves();
    	optimizer.optim(rosenbrock, new double[]{0,0}, new double[]{100,100}, initalGuess, new IOptimAlgorithmListener(){

			@Override
			public void start(IOptimAlgorithm worker) {
				
			}

			@Override
			public void notify(String msg) {
				System.out.println(msg);
			}

			@Override
			public void done(IOptimAlgorithm worker, double[] result, double err) {
				System.out.println("done:"+Arrays.toString(result)+" err = "+err);
			}

			@Override
			public void tick(int percent) {
				
			}});
    }

	public static void main(String[] args) {
		testRosenbrock();
	}
    
    
}
