package cylavan.algorithms.optim;

import cylavan.algorithms.InvertedLsqFitter;
import cylavan.algorithms.LsqFitter;
import cylavan.algorithms.genetic.FloatingPointArrayChromosome;
import cylavan.algorithms.genetic.FloatingPointNonUniformMutation;
import cylavan.algorithms.genetic.OnePointFloatingPointCrossover;

import java.util.LinkedList;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.genetics.FixedGenerationCount;
import org.apache.commons.math3.genetics.GeneticAlgorithm;
import org.apache.commons.math3.genetics.Population;
import org.apache.commons.math3.genetics.StoppingCondition;
import org.apache.commons.math3.genetics.TournamentSelection;

public class GA extends AbstractOptimAlgorithm{
	private static final int POPULATION_SIZE = 400;
	
	private static final int NUM_GENERATIONS = 30;

    private static final double ELITISM_RATE = 0.2;

	private static final double CROSSOVER_RATE = 1.0;

	private static final double MUTATION_RATE = 0.1;

	private static final int TOURNAMENT_ARITY = 4;

	@Override
	public double[] optimImpl(MultivariateFunction fitter, double[] lbounds,
			double[] ubounds, LinkedList<double[]> initialGuesses, IOptimAlgorithmListener listener) {
		stop = false;
        // initialize a new genetic algorithm
        GeneticAlgorithm ga = new GeneticAlgorithm(new OnePointFloatingPointCrossover(), CROSSOVER_RATE, new FloatingPointNonUniformMutation(NUM_GENERATIONS), MUTATION_RATE, new TournamentSelection(TOURNAMENT_ARITY));

        // initial population
        Population initial = FloatingPointArrayChromosome.randomFloatingPointPopulation(lbounds, ubounds, POPULATION_SIZE, initialGuesses, ELITISM_RATE, new InvertedLsqFitter((LsqFitter) fitter));

        // stopping condition
        StoppingCondition stopCond = new FixedGenerationCount(NUM_GENERATIONS);

        // run the algorithm
        FloatingPointArrayChromosome bestInitial = (FloatingPointArrayChromosome) initial.getFittestChromosome();
        // Each report re-evaluates the fitter once on the chosen chromosome.
        listener.notify("GA: Best initial "+bestInitial +"\n fitness = "+fitter.value(bestInitial.getValues()) );
        Population finalPopulation = myEvolve(ga, initial, stopCond, listener);

        // best chromosome from the final population
        FloatingPointArrayChromosome bestFinal = (FloatingPointArrayChromosome) finalPopulation.getFittestChromosome();
        listener.notify("GA: OnePointFloatingPointCrossover best final " + bestFinal +"\n fitness = "+fitter.value(bestFinal.getValues()));

        return bestFinal.getValues();
	}

	@Override
	public boolean canStop() {
		return true;
	}
	
	/**
	 * Volatile so a stop request from another thread is seen by the evolve loop.
	 */
	private volatile boolean stop = false;

	@Override
	public void stop() {
		stop = true;
	}
	
    /**
     * Evolve the given population. Evolution stops when the stopping condition is satisfied
     * or when {@link #stop()} has been called.
     *
     * @param ga
     *            the genetic algorithm producing each next generation.
     * @param initial
     *            the initial population.
     * @param condition
     *            the stopping condition, a <code>true</code> value indicates that evolution should stop.
     * @param listener
     *            receives a progress message for every generation.
     * @return the stopping population.
     */
    public Population myEvolve(GeneticAlgorithm ga, final Population initial, final StoppingCondition condition, IOptimAlgorithmListener listener) {
        Population current = initial;
        int generationsEvolved = 0;
        while (!condition.isSatisfied(current) && !stop) {
        	// Reports the fitness of the population before it is evolved, so the final generation
        	// is not reported.
        	listener.notify("GA: gen "+generationsEvolved+" fitness = "+current.getFittestChromosome().fitness());
            if (ga.getMutationPolicy() instanceof FloatingPointNonUniformMutation)
            	((FloatingPointNonUniformMutation) ga.getMutationPolicy()).setGeneration(generationsEvolved);
            current = ga.nextGeneration(current);
            ++generationsEvolved;
        }
        return current;
    }

	@Override
	public String getName() {
		return "Steady State GA";
	}
}
