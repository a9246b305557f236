/*
 * Blends two floating-point chromosomes gene by gene. The first child takes weight a of the first
 * parent plus 1-a of the second, and the second child takes the mirrored weighting. Both children
 * get the first parent's bounds and evaluator through getNewAssigned.
 */
package cylavan.algorithms.genetic;

import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.genetics.Chromosome;
import org.apache.commons.math3.genetics.ChromosomePair;
import org.apache.commons.math3.genetics.CrossoverPolicy;

public class ArithmeticalFloatingPointCrossover implements CrossoverPolicy {
	
	/**
	 * This is the blend weight. For example, with a=0.4, genes 10 and 20 give children 16 and 14.
	 */
	private double a;
	
	public ArithmeticalFloatingPointCrossover(double weight){
		
		// At exactly 0.5 both formulas reduce to the plain average, so the two children would be
		// identical. Only that exact value is rejected.
		if(weight==0.5)
			throw new IllegalArgumentException("weight cannot be 0.5 -> that would spawn twins");
		
		a = weight;
		
	}
	
	public ArithmeticalFloatingPointCrossover(){
		
		this(0.4);
		
	}

	public ChromosomePair crossover(final Chromosome first, final Chromosome second)
			throws MathIllegalArgumentException {

		// Any other Chromosome type makes these casts throw ClassCastException.
		FloatingPointArrayChromosome p1 = (FloatingPointArrayChromosome) first;
		FloatingPointArrayChromosome p2 = (FloatingPointArrayChromosome) second;

		final int length = p1.getLength();
		if (length != p2.getLength()) {
			throw new DimensionMismatchException(p2.getLength(), length);
		}
		
		

		final double[] c1values = new double[length];
		final double[] c2values = new double[length];
		
		

		for (int i = 0; i < length; i++) {
			double v1 = p1.getValueAt(i);
			double v2 = p2.getValueAt(i);
			c1values[i] = ((a*v1)+((1-a)*v2));
			c2values[i] = ((a*v2)+((1-a)*v1));
		}

		return new ChromosomePair(
				p1.getNewAssigned(c1values), p1.getNewAssigned(c2values));
	}
}
