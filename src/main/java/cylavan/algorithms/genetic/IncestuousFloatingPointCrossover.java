/*
 * Produces one child that is the gene-wise average of both parents and pairs it with a copy of the
 * fitter parent. Both parents' fitness is evaluated on each call.
 */
package cylavan.algorithms.genetic;

import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.genetics.Chromosome;
import org.apache.commons.math3.genetics.ChromosomePair;
import org.apache.commons.math3.genetics.CrossoverPolicy;

public class IncestuousFloatingPointCrossover implements CrossoverPolicy {

	public ChromosomePair crossover(final Chromosome first, final Chromosome second)
			throws MathIllegalArgumentException {

		FloatingPointArrayChromosome p1 = (FloatingPointArrayChromosome) first;
		FloatingPointArrayChromosome p2 = (FloatingPointArrayChromosome) second;

		final int length = p1.getLength();
		if (length != p2.getLength()) {
			throw new DimensionMismatchException(p2.getLength(), length);
		}

		final double[] c1values = new double[length];
		
		FloatingPointArrayChromosome parent;
		// When fitness is equal, the second parent is the one copied.
		if(p1.fitness() > p2.fitness()){
			
			parent = p1.getClone();
			
		}
		else{
			
			parent = p2.getClone();
			
		}
		

		for (int i = 0; i < length; i++) {
			double v1 = p1.getValueAt(i);
			double v2 = p2.getValueAt(i);
			// For example, genes 3 and 7 give 5.
			c1values[i] = ((v1+v2)/2);
		}

		return new ChromosomePair(
				p1.getNewAssigned(c1values), parent);
	}
	
}
