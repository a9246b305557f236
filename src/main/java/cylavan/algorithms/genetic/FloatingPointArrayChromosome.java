/*
 * Holds a real-valued genome together with per-gene lower and upper bounds and a
 * MultivariateFunction that scores it, and fitness is that function's value on the genome. The
 * constructor and the instance factory methods share the bounds arrays and the evaluator they are
 * given, so only the values differ between copies. The static builder fills an elitist population
 * first with the supplied guesses, then with random genomes drawn within the bounds.
 */
package cylavan.algorithms.genetic;

import cern.colt.Arrays;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.genetics.Chromosome;
import org.apache.commons.math3.genetics.ElitisticListPopulation;

/**
 * Chromosome for Floating Point Arrays
 * 
 */
public class FloatingPointArrayChromosome extends Chromosome {

	/**
	 * getValues returns this array itself, so a caller that changes it changes this chromosome.
	 */
	private double[] values;
	private double[] lbounds;
	private double[] ubounds;
	private MultivariateFunction evaluator;

	private FloatingPointArrayChromosome(double[] values, double[] lbounds,
			double[] ubounds, MultivariateFunction evaluator) {
		this.values = values;
		this.lbounds = lbounds;
		this.ubounds = ubounds;
		this.evaluator = evaluator;
	}

	private static FloatingPointArrayChromosome getNewRandom(double[] lbounds,
			double[] ubounds, MultivariateFunction evaluator) {
		int len = lbounds.length;
		double[] rvalues = new double[len];

		// Each gene is uniform in [lbound, ubound) because Math.random lies in [0,1). For example,
		// bounds 2 and 6 with a draw of 0.25 give 3.
		for (int i = 0; i < len; i++) {
			rvalues[i] = Math.random() * (ubounds[i] - lbounds[i])
					+ lbounds[i];
		}

		return new FloatingPointArrayChromosome(rvalues, lbounds,
				ubounds, evaluator);
	}

	/**
	 * The array is stored as given and not copied, so the caller should not reuse it.
	 */
	public FloatingPointArrayChromosome getNewAssigned(double[] newValues) {
		return new FloatingPointArrayChromosome(newValues, lbounds,
				ubounds, evaluator);
	}

	public FloatingPointArrayChromosome getNewMutated(int mutIndex,
			double mutValue) {
		// The genes are cloned first so the source chromosome keeps its values. mutValue is stored
		// as given.
		double[] mutValues = values.clone();
		mutValues[mutIndex] = mutValue;

		return new FloatingPointArrayChromosome(mutValues, lbounds,
				ubounds, evaluator);
	}
	
	public FloatingPointArrayChromosome getClone(){
		
		return new FloatingPointArrayChromosome(values.clone(), lbounds,
				ubounds, evaluator);
		
	}

	public double getUBound(int index) {
		return ubounds[index];
	}

	public double getLBound(int index) {

		return lbounds[index];

	}

	public double getValueAt(int index) {
		return values[index];
	}
	
	public double[] getValues(){
		
		return values;
		
	}

	/**
	 * Runs the evaluator on the current genes every time this method is called.
	 */
	public double fitness() {
		return evaluator.value(values);
	}
	
	public int getLength(){
		return values.length;
	}

	public String toString() {
		return Arrays.toString(values);
	}

	public static ElitisticListPopulation randomFloatingPointPopulation(
			double[] lbounds, double[] ubounds, int size,
			LinkedList<double[]> initialGuesses, double elitismRate,
			MultivariateFunction evaluator) {
		List<Chromosome> popList = new LinkedList<Chromosome>();

		// add all initialGuess Chromosomes to population
		if (initialGuesses != null && initialGuesses.size() > 0) {
			for (double[] guess : initialGuesses) {
				popList.add(new FloatingPointArrayChromosome(guess, lbounds,
						ubounds, evaluator));
				size--;
			}
		}

		// add remaining chromosomes to population
		for (int i = 0; i < size; i++) {
			FloatingPointArrayChromosome randChrom = FloatingPointArrayChromosome
					.getNewRandom(lbounds, ubounds, evaluator);
			popList.add(randChrom);
		}

		// The population limit is set to the list's actual length, which can exceed the requested
		// size.
		return new ElitisticListPopulation(popList, popList.size(), elitismRate);
	}

}
