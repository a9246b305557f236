/*
 * Holds one batch run: the param set to fit, the algorithm classes to apply, a readable
 * description of the varied values, and the model's canonical class name, stored as given.
 */
package cylavan.gui;

import cylavan.algorithms.AbstractCylavanParam;
import cylavan.algorithms.optim.IOptimAlgorithm;

import java.util.LinkedList;

public class BatchItem{
	public String paramsDesc;/* list of param values! */
	public LinkedList<Class<? extends IOptimAlgorithm>> algorithms;
	public AbstractCylavanParam params;
	public String modelClassName;
	
	
	public BatchItem(LinkedList<Class<? extends IOptimAlgorithm>> algorithms, AbstractCylavanParam params, String paramsDesc, String modelClassName){
		this.algorithms = algorithms;
		this.params = params;
		this.paramsDesc = paramsDesc;
		this.modelClassName = modelClassName;
	}
	
}
