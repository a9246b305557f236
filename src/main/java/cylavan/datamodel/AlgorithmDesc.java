/*
 * Describes one optimisation algorithm class found on the classpath by its display name, its
 * canonical class name and its class reference. Instances sort by display name, and
 * toFrameAlgorithm stores only the canonical name against a frame.
 */
package cylavan.datamodel;

import cylavan.algorithms.optim.IOptimAlgorithm;
import cylavan.db.beans.FrameAlgorithm;

public class AlgorithmDesc implements Comparable<AlgorithmDesc>{
	
	String name;
	String canonicalName;
	Class<? extends IOptimAlgorithm> classRef;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public FrameAlgorithm toFrameAlgorithm(int idFrame) {
		return new FrameAlgorithm(idFrame,this.canonicalName);
	}
	
	public AlgorithmDesc(String name, String canonicalName,
			Class<? extends IOptimAlgorithm> classRef) {
		this.name = name;
		this.canonicalName = canonicalName;
		this.classRef = classRef;
	}
	
	public String getCanonicalName() {
		return canonicalName;
	}
	public void setCanonicalName(String canonicalName) {
		this.canonicalName = canonicalName;
	}
	public Class<? extends IOptimAlgorithm> getClassRef() {
		return classRef;
	}
	public void setClassRef(Class<? extends IOptimAlgorithm> classRef) {
		this.classRef = classRef;
	}
	
	public String toString() {
		return this.name;
	}
	
	@Override
	public int compareTo(AlgorithmDesc o) {
		// Ordering is case-sensitive String order on the display name. A null name on either side
		// throws NullPointerException.
		return (this.name.compareTo(o.getName()));
	}
	
}
