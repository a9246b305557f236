package cylavan.algorithms.optim;

import cern.colt.Arrays;

import java.util.LinkedList;
import java.util.Random;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.log4j.Logger;

/**
 * Random single-coordinate annealing that returns the best point seen, not the last accepted one.
 */
public class SimulatedAnnealing extends AbstractOptimAlgorithm {

    static Logger log = Logger.getLogger("cylavan.algorithms.optim.SimulatedAnnealing");

    @Override
    public double[] optimImpl(MultivariateFunction fitter, double[] lbounds, double[] ubounds, LinkedList<double[]> initialGuesses, IOptimAlgorithmListener listener) {
        int dim = lbounds.length;
        double coolingRate = 0.001;
        
        // The first guess is used without bounds checks, and an empty list throws here.
        double[] currentSolution = initialGuesses.getFirst();
        double currentEnergy = fitter.value(currentSolution);
        // Cloned so that later changes to the current solution cannot alter the recorded best.
        double[] bestSolution = currentSolution.clone();
        double bestEnergy = currentEnergy;

        Random randGen = new Random();
        // Loop until system has cooled
        int i = 0;
        int j = 0;
        // Starting at 1000 and multiplying by 0.999 each step, the loop runs about ln(1000)/0.001
        // ≈ 6900 iterations unless stopped.
        for (double temp = 1000.0; temp > 1 && !stop; temp *= 1 - coolingRate) {
            // Create new neighbour solution
            double[] nextSolution = currentSolution.clone();
            // Get a random positon 
            int idx = randGen.nextInt(dim);
            //Get a new value for the idx-position
            nextSolution[idx] = Math.random() * (ubounds[idx]-lbounds[idx]) + lbounds[idx];

            // Get energy of solution
            double neighbourEnergy = fitter.value(nextSolution);

            // Decide if we should accept the neighbour
            if (acceptanceProbability(currentEnergy, neighbourEnergy, temp) > Math.random()) {
                j++;
                currentSolution = nextSolution;
                currentEnergy = neighbourEnergy;
                // Keep track of the best solution found
                if (currentEnergy < bestEnergy) {
                    bestEnergy = currentEnergy;
                    bestSolution = currentSolution.clone();
                    listener.notify("\t\t\tSA: found one better (temp="+temp+"):"+bestEnergy + " for: " + Arrays.toString(bestSolution));
                }
            }
            i++;
            if (i % 1000 == 0) {
                listener.notify("SA: step: "+i+" temp = "+temp+" accepted solutions: "+j);
            }
        }
        return bestSolution;
    }

    @Override
    public boolean canStop() {
        return true;
    }
    /**
     * Volatile so that a stop request from another thread is seen by the running loop.
     */
    private volatile boolean stop = false;

    @Override
    public void stop() {
        stop = true;
    }

    // Calculate the acceptance probability
    public static double acceptanceProbability(double energy, double newEnergy, double temperature) {
        // If the new solution is better, accept it
        if (newEnergy < energy) {
            // Strictly better moves are always taken; equal energy gets exp(0) = 1 below, so it is
            // accepted too.
            return 1.0;
        }
        // If the new solution is worse, calculate an acceptance probability
        return Math.exp((energy - newEnergy) / temperature);
    }


    
    @Override
    public String getName() {
        return "Simulated Annealing";
    }
}
