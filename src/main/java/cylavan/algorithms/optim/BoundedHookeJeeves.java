/*
 * Runs a Hooke and Jeeves pattern search that keeps every trial point inside the box by clamping
 * each coordinate to its bound. optimImpl stores the function, listener and bounds in fields, then
 * calls hooke from the first guess with rho 0.4, 0.5 and 0.6 and keeps the lowest-valued result.
 * hooke alternates exploratory moves from bestNearBy with pattern moves along the last
 * improvement, shrinking the step when neither helps. The volatile shouldStop flag, checked by
 * both loops, lets stop end a search early.
 */
package cylavan.algorithms.optim;

import cylavan.matlib.Rosenbrock;

import java.util.Arrays;
import java.util.LinkedList;

import org.apache.commons.math3.analysis.MultivariateFunction;

public class BoundedHookeJeeves extends AbstractOptimAlgorithm{
 
    MultivariateFunction func;
    IOptimAlgorithmListener listener;
    private volatile boolean shouldStop;
    private double[] lbounds;
    private double[] ubounds;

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
		this.func = fitter;
		// Cleared before the runs so that a stop left over from an earlier call does not end this
		// one at once.
		shouldStop = false;
		this.listener = listener;
		this.lbounds = lbounds;
		this.ubounds = ubounds;
		double[] best = null;
		// rho sets both the first step sizes and the factor the step shrinks by, so each pass
		// searches at a different scale; results are compared by evaluating func again on both
		// points.
		for (double rho = 0.4; rho <= 0.6 && !shouldStop; rho += 0.1) {
            listener.notify("Running for RHO = "+rho);
            double[] result = hooke(initialGuesses.getFirst(), rho, 0.000001, 5000);
			if(best == null || func.value(best) > func.value(result)){
				best = Arrays.copyOf(result, result.length);
                listener.notify("Best@RHO=" + rho + " for: " + Arrays.toString(best));
			}
		}
        return best;
	}
	
    /**
     * Exploratory move: each coordinate in turn tries point+delta, then point-delta, keeping the
     * first that beats the best value so far, or neither. A failed first try leaves delta's sign
     * flipped for the caller. The kept coordinates are written into point and the lowest value is
     * returned, or prevbest if nothing improved. Trials are clamped: point 0.5, delta 0.2 and
     * upper bound 0.6 is evaluated at 0.6.
     */
    double bestNearBy(double delta[], double point[], double prevbest) {
    	int nvars = delta.length;
        double z[] = new double[nvars];
        double minf = prevbest;
 
        for (int i = 0; i < nvars; i++)
                z[i] = point[i];

        for (int i = 0; i < nvars; i++) {
                z[i] = point[i] + delta[i];
		forceBound(z, i);
 
                double ftmp = func.value(z);
                if (ftmp < minf)
                        minf = ftmp;
                else {
                        delta[i] = 0.0 - delta[i];
                        z[i] = point[i] + delta[i];
			forceBound(z, i);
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

	private void forceBounds(double[] point) {
		for (int i = 0; i < point.length; i++) {
			forceBound(point, i);
		}
	}

	/**
	 * Clamps one coordinate to [lbounds[i], ubounds[i]]; the bounds come from the fields optimImpl
	 * sets, so this only works after that call.
	 */
	private void forceBound(double[] point, int i) {
		if(point[i] > ubounds[i]){
			point[i] = ubounds[i];
		}else if (point[i] < lbounds[i]){
			point[i] = lbounds[i];
		}
	}
 
    double[] hooke(double startpt[], double rho, double epsilon, int itermax) {
    	int nvars = startpt.length;
        double delta[] = new double[nvars];
        double xbefore[] = new double[nvars];
        double newx[] = new double[nvars];
        int i;


        // Each delta is rho times the size of its start coordinate, or rho itself when that is
        // zero: rho 0.4 and start -1.2 give 0.48. The start is clamped only afterwards, so delta
        // reflects the unclamped value.
        for (i = 0; i < nvars; i++) {
        	newx[i] = xbefore[i] = startpt[i];
            delta[i] = Math.abs(startpt[i] * rho);
            if (delta[i] == 0.0)
                    delta[i] = rho;
        }
        forceBounds(xbefore);
        forceBounds(newx);
        double steplength = rho;
        int iters = 0;
        double fbefore = func.value(newx);
        double newf = fbefore;
        // Ends after itermax iterations, on stop, or once steplength falls to epsilon; with rho
        // 0.5 and epsilon 1e-6 that takes 19 shrinks, since 0.5^20 is about 9.5e-7.
        while ((iters < itermax) && (steplength > epsilon) && !shouldStop) {
            iters++;
            listener.notify(String.format("After %4d iterations, delta = %s, rho = %.4f, f(x) =  %.4f at:%s", iters, Arrays.toString(delta), rho, fbefore, Arrays.toString(xbefore)));
 
            for (i = 0; i < nvars; i++)
                 newx[i] = xbefore[i];
 
            newf = bestNearBy(delta, newx, fbefore);
        
           int keep = 1;
          // Pattern move: each delta takes the sign of the last move, xbefore advances to newx,
          // and newx goes as far again (1.0 to 1.3 gives 1.6), then is clamped back into bounds
          // before exploring around it.
          while (newf < fbefore && keep==1 && !shouldStop) {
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
		forceBounds(newx);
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
            // The pattern goes on only while some coordinate moved more than half its step, so
            // round-off gains alone cannot keep it running.
            for (i = 0; i < nvars; i++) {
              keep = 1;
              if ( Math.abs(newx[i] - xbefore[i]) > (0.5*Math.abs(delta[i])) )
                      break;
              else
                      keep = 0;
            }
          }
    
          // No improvement this iteration, so steplength and every delta shrink by the factor rho.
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
		return "Bounded Hooke & Jeeves";
	}
    
    /**
     * The start -1.2 lies below the lower bound 0, so hooke clamps it to 0 before the first
     * evaluation; progress and the result go to standard output.
     */
    private static void testRosenbrock(){
		LinkedList<double[]> initalGuess = new LinkedList<double[]>();
		initalGuess.add(new double[]{-1.2,1.0});
		Rosenbrock rosenbrock = new Rosenbrock();
    	IOptimAlgorithm optimizer = new BoundedHookeJeeves();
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
