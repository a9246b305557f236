/*
 * Mutates one randomly chosen gene, moving it up toward its upper bound or down toward its lower
 * bound with equal chance. The step comes from delta and shrinks as the generation t approaches
 * maxGen. Because t only changes through setGeneration, steps never narrow unless that method is
 * called between generations.
 */
package cylavan.algorithms.genetic;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.genetics.Chromosome;
import org.apache.commons.math3.genetics.GeneticAlgorithm;
import org.apache.commons.math3.genetics.MutationPolicy;

public class FloatingPointNonUniformMutation implements MutationPolicy {
	

	
	/**
	 * t is the current generation, T the maximum generation, and b the exponent that sets how fast
	 * steps shrink.
	 */
	private int t, T, b;
	
	private double delta(double LB, double UB){
		
		// Draws r from 0 to 1 inclusive, in steps of 0.0001.
		double r = GeneticAlgorithm.getRandomGenerator().nextInt(10001)/10000.0;
		// For example, a range of 10 with t/T=0.5 and b=2 gives an exponent of 0.25. With r=0.5
		// that is 0.5^0.25≈0.84, so the step is about 1.6. At t=T the exponent is 0 and the step
		// is 0.
		return (UB-LB)*(1-Math.pow(r, Math.pow(1-((double)t/T), b)));
		
	}
	
	public FloatingPointNonUniformMutation(int maxGen){
		this(maxGen, 2);
	}
	
	public FloatingPointNonUniformMutation(int maxGen, int degreeOfNonUniformity){
		
		T = maxGen;
		b = degreeOfNonUniformity;
		
	}
	
	/**
	 * The evolve loop sets the current generation t before each step, so the step shrinks as t
	 * nears T.
	 */
	public void setGeneration(int t){
		this.t = t;
	}

	public Chromosome mutate(Chromosome original)
			throws MathIllegalArgumentException {
		
		
		if (!(original instanceof FloatingPointArrayChromosome)) {
			throw new MathIllegalArgumentException(null, null);
		}
		
		FloatingPointArrayChromosome origChrom = (FloatingPointArrayChromosome) original;
		int geneIndex = GeneticAlgorithm.getRandomGenerator().nextInt(origChrom.getLength());
		double mutatedValue;
		double old = origChrom.getValueAt(geneIndex);
		
		if (GeneticAlgorithm.getRandomGenerator().nextInt(2)==1) {
		
			// The step never exceeds the gap to the bound, so a gene inside its bounds stays
			// inside them.
			mutatedValue = old+delta(old, origChrom.getUBound(geneIndex));
		
		}
		else{
			
			mutatedValue = old-delta(origChrom.getLBound(geneIndex), old);
			
		}
		
		return origChrom.getNewMutated(geneIndex, mutatedValue);
	}

}
