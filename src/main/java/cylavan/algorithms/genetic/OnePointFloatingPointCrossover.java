/*
 * Swaps the tails of two floating-point chromosomes at a random cut. Genes before the cut stay
 * with their own parent, and genes from the cut onward come from the other. Both children keep the
 * first parent's bounds and evaluator.
 */
package cylavan.algorithms.genetic;

import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.genetics.Chromosome;
import org.apache.commons.math3.genetics.ChromosomePair;
import org.apache.commons.math3.genetics.CrossoverPolicy;
import org.apache.commons.math3.genetics.GeneticAlgorithm;

public class OnePointFloatingPointCrossover implements CrossoverPolicy {

	public ChromosomePair crossover(final Chromosome first, final Chromosome second)
			throws MathIllegalArgumentException {

		FloatingPointArrayChromosome p1 = (FloatingPointArrayChromosome) first;
		FloatingPointArrayChromosome p2 = (FloatingPointArrayChromosome) second;

		final int length = p1.getLength();
		if (length != p2.getLength()) {
			throw new DimensionMismatchException(p2.getLength(), length);
		}

		// The cut lies in [0, length). A cut of 0 swaps every gene, so the children are simply the
		// parents exchanged.
		final int crossoverIndex = GeneticAlgorithm.getRandomGenerator().nextInt(length);
		

		final double[] c1values = new double[length];
		final double[] c2values = new double[length];

		for (int i = 0; i < length; i++) {
			double v1 = p1.getValueAt(i);
			double v2 = p2.getValueAt(i);
			// For example, length 4 with cut 2 turns [a,b,c,d] and [e,f,g,h] into [a,b,g,h] and
			// [e,f,c,d].
			if(i<crossoverIndex){
				c1values[i] = v1;
				c2values[i] = v2;
			}
			else{
				c1values[i] = v2;
				c2values[i] = v1;
			}
		}

		return new ChromosomePair(
				p1.getNewAssigned(c1values), p1.getNewAssigned(c2values));
	}
	
}
