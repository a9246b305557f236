/*
 * Runs genetic-algorithm experiments on the commons-math framework. The JUnit test evolves 50-bit
 * chromosomes whose fitness is their count of ones, and it checks that the best individual
 * improves. test2, test3 and test4 each search the square [-100, 100]^2 with one of three
 * floating-point crossovers and return the best final fitness. main repeats each of these 1000
 * times and prints the average and the best. myEvolve steps the generations by hand so that a
 * non-uniform mutation policy learns the current generation index.
 */
package cylavan.test;

import cylavan.algorithms.genetic.ArithmeticalFloatingPointCrossover;
import cylavan.algorithms.genetic.FloatingPointArrayChromosome;
import cylavan.algorithms.genetic.FloatingPointNonUniformMutation;
import cylavan.algorithms.genetic.IncestuousFloatingPointCrossover;
import cylavan.algorithms.genetic.OnePointFloatingPointCrossover;
import cylavan.util.S;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.genetics.AbstractListChromosome;
import org.apache.commons.math3.genetics.BinaryChromosome;
import org.apache.commons.math3.genetics.BinaryMutation;
import org.apache.commons.math3.genetics.Chromosome;
import org.apache.commons.math3.genetics.ElitisticListPopulation;
import org.apache.commons.math3.genetics.FixedGenerationCount;
import org.apache.commons.math3.genetics.GeneticAlgorithm;
import org.apache.commons.math3.genetics.OnePointCrossover;
import org.apache.commons.math3.genetics.Population;
import org.apache.commons.math3.genetics.StoppingCondition;
import org.apache.commons.math3.genetics.TournamentSelection;
import org.junit.Assert;
import org.junit.Test;

public class TestGA {
	private static final int DIMENSION = 50;
	private static final int POPULATION_SIZE = 100;
	private static final int NUM_GENERATIONS = 100;
	/**
	 * In an ElitisticListPopulation, this rate keeps the fittest 20% (20 of 100) unchanged in the
	 * next generation.
	 */
	private static final double ELITISM_RATE = 0.2;
	/**
	 * A rate of 1 applies crossover to every selected pair.
	 */
	private static final double CROSSOVER_RATE = 1;
	private static final double MUTATION_RATE = 0.1;
	private static final int TOURNAMENT_ARITY = 3;

	@Test
	public void test() {
		GeneticAlgorithm ga = new GeneticAlgorithm(new OnePointCrossover(),
				CROSSOVER_RATE, new BinaryMutation(), MUTATION_RATE,
				new TournamentSelection(
				TOURNAMENT_ARITY));

		// A freshly built GA has evolved no generations.
		Assert.assertEquals(0, ga.getGenerationsEvolved());

		Population initial = randomPopulation();
		StoppingCondition stopCond = new FixedGenerationCount(NUM_GENERATIONS);

		Chromosome bestInitial = initial.getFittestChromosome();
		Population finalPopulation = myEvolve(ga, initial, stopCond);
		Chromosome bestFinal = finalPopulation.getFittestChromosome();

		// compareTo orders chromosomes by fitness, so a positive result means the final best has
		// strictly more ones than the initial best.
		Assert.assertTrue(bestFinal.compareTo(bestInitial) > 0);

		// Only evolve advances the GA's own generation counter, so the generations stepped by
		// myEvolve are read from the stopping condition.
		Assert.assertEquals(NUM_GENERATIONS, ((FixedGenerationCount) stopCond).getNumGenerations());
	}

	public double test2() {
		GeneticAlgorithm ga = new GeneticAlgorithm(new ArithmeticalFloatingPointCrossover(),
				CROSSOVER_RATE, new FloatingPointNonUniformMutation(NUM_GENERATIONS),
				MUTATION_RATE, new TournamentSelection(
				TOURNAMENT_ARITY));

		MultivariateFunction evaluator = new MultivariateFunction() {
			@Override
			public double value(double[] point) {
				// The function depends only on the squared radius r; at the origin, sin^2(0) = 0
				// and the divisor is 1, so f = 0.5 - (-0.5) = 1. Since sin^2 lies in [0, 1] and
				// the divisor is at least 1, every value lies in [0, 1].
				double xy2 = point[0] * point[0] + point[1] * point[1];
				double f = Math.pow(Math.sin(Math.sqrt(xy2)), 2) - 0.5;
				f = 0.5 - (f / Math.pow(1 + 0.001 * xy2, 2));
				return f;
			}
		};

		double[] lower = { -100, -100 };
		double[] upper = { 100, 100 };
		Population initial = FloatingPointArrayChromosome.randomFloatingPointPopulation(lower, upper, POPULATION_SIZE, null, ELITISM_RATE, evaluator);
		StoppingCondition stopCond = new FixedGenerationCount(NUM_GENERATIONS);

		// myEvolve is used so that the non-uniform mutation receives the generation index before
		// each step.
		Population finalPopulation = myEvolve(ga, initial, stopCond);
		Chromosome bestFinal = finalPopulation.getFittestChromosome();

		S.out("Arithmetic best final " + bestFinal + " fitness = " + bestFinal.fitness());
		return bestFinal.fitness();
	}

	public double test3() {
		GeneticAlgorithm ga = new GeneticAlgorithm(new OnePointFloatingPointCrossover(),
				CROSSOVER_RATE, new FloatingPointNonUniformMutation(NUM_GENERATIONS),
				MUTATION_RATE, new TournamentSelection(
				TOURNAMENT_ARITY));

		MultivariateFunction evaluator = new MultivariateFunction() {
			@Override
			public double value(double[] point) {
				double xy2 = point[0] * point[0] + point[1] * point[1];
				double f = Math.pow(Math.sin(Math.sqrt(xy2)), 2) - 0.5;
				f = 0.5 - (f / Math.pow(1 + 0.001 * xy2, 2));
				return f;
			}
		};

		double[] lower = { -100, -100 };
		double[] upper = { 100, 100 };
		Population initial = FloatingPointArrayChromosome.randomFloatingPointPopulation(lower, upper, POPULATION_SIZE, null, ELITISM_RATE, evaluator);
		StoppingCondition stopCond = new FixedGenerationCount(NUM_GENERATIONS);

		Population finalPopulation = myEvolve(ga, initial, stopCond);
		Chromosome bestFinal = finalPopulation.getFittestChromosome();

		S.out("Single point best final " + bestFinal + " fitness = " + bestFinal.fitness());
		return bestFinal.fitness();
	}

	public double test4() {
		GeneticAlgorithm ga = new GeneticAlgorithm(new IncestuousFloatingPointCrossover(),
				CROSSOVER_RATE, new FloatingPointNonUniformMutation(NUM_GENERATIONS),
				MUTATION_RATE, new TournamentSelection(
				TOURNAMENT_ARITY));

		MultivariateFunction evaluator = new MultivariateFunction() {
			@Override
			public double value(double[] point) {
				double xy2 = point[0] * point[0] + point[1] * point[1];
				double f = Math.pow(Math.sin(Math.sqrt(xy2)), 2) - 0.5;
				f = 0.5 - (f / Math.pow(1 + 0.001 * xy2, 2));
				return f;
			}
		};

		double[] lower = { -100, -100 };
		double[] upper = { 100, 100 };
		Population initial = FloatingPointArrayChromosome.randomFloatingPointPopulation(lower, upper, POPULATION_SIZE, null, ELITISM_RATE, evaluator);
		StoppingCondition stopCond = new FixedGenerationCount(NUM_GENERATIONS);

		Population finalPopulation = myEvolve(ga, initial, stopCond);
		Chromosome bestFinal = finalPopulation.getFittestChromosome();

		S.out("Single point best final " + bestFinal + " fitness = " + bestFinal.fitness());
		return bestFinal.fitness();
	}

	/**
	 * Loops until the stopping condition holds. FixedGenerationCount advances its own counter on
	 * each unsatisfied check, so NUM_GENERATIONS steps run, with indices 0 to 99. The mutation
	 * policy object is shared across the whole run, so its generation is set before each
	 * nextGeneration call. Other policy types are stepped without this.
	 */
	public Population myEvolve(GeneticAlgorithm ga, Population initial,
			StoppingCondition condition) {
		Population current = initial;
		int generation = 0;
		while (!condition.isSatisfied(current)) {
			if (ga.getMutationPolicy() instanceof FloatingPointNonUniformMutation)
				((FloatingPointNonUniformMutation) ga.getMutationPolicy()).setGeneration(generation++);
			// nextGeneration carries over the elite, then fills the rest by tournament selection,
			// crossover and mutation.
			current = ga.nextGeneration(current);
		}
		return current;
	}

	/**
	 * Builds 100 random 50-bit FindOnes chromosomes. The population limit equals the list size, so
	 * the population starts full.
	 */
	private static ElitisticListPopulation randomPopulation() {
		List<Chromosome> popList = new LinkedList<Chromosome>();
		for (int i = 0; i < POPULATION_SIZE; i++) {
			BinaryChromosome randChrom = new FindOnes(
					BinaryChromosome.randomBinaryRepresentation(DIMENSION));
			popList.add(randChrom);
		}
		return new ElitisticListPopulation(popList, popList.size(), ELITISM_RATE);
	}

	private static class FindOnes extends BinaryChromosome {
		public FindOnes(List<Integer> representation) {
			super(representation);
		}

		@Override
		public double fitness() {
			int num = 0;
			for (int val : getRepresentation()) {
				if (val != 0) {
					num++;
				}
			}
			return num;
		}

		@Override
		public AbstractListChromosome<Integer> newFixedLengthChromosome(
				List<Integer> chromosomeRepresentation) {
			return new FindOnes(chromosomeRepresentation);
		}
	}

	public static void main(String[] args)
	{
		// best can start at 0 because evaluator values never drop below 0; each block resets sum
		// and best before its 1000 runs.
		double best = 0;
		final int NUM = 1000;
		double sum = 0;


		for (int i = 0; i < NUM; ++i) {
			double res = new TestGA().test2();
			if (res > best) best = res;
			sum += res;
		}

		S.out("-----------------------  avg = " + (sum/NUM) + " best = " + best + " ---------------------------------");
		S.out("-----------------------------------------------------------");

		sum = 0;
		best = 0;

		for (int i = 0; i < NUM; ++i) {
			double res = new TestGA().test3();
			if (res > best) best = res;
			sum += res;
		}

		S.out("-----------------------  avg = " + (sum/NUM) + " best = " + best + " ---------------------------------");
		S.out("-----------------------------------------------------------");

		sum = 0;
		best = 0;

		for (int i = 0; i < NUM; ++i) {
			double res = new TestGA().test4();
			if (res > best) best = res;
			sum += res;
		}

		S.out("-----------------------  avg = " + (sum/NUM) + " best = " + best + " ---------------------------------");
	}
}
