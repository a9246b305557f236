package cylavan.db.beans;

/**
 * One project: its name and the folder holding its images.
 */
public class Experiment {
	/**
	 * The fields are set only by the constructor. updateExperiment returns a newly read object
	 * instead of changing this one.
	 */
	private int idExperiment;
	private String experimentName;
	private String imagesFolderName;

	public Experiment(int idExperiment, String experimentName, String imagesFolderName) {
		this.idExperiment = idExperiment;
		this.experimentName = experimentName;
		this.imagesFolderName = imagesFolderName;
	}

	public int getIdExperiment() {
		return idExperiment;
	}

	public String getExperimentName() {
		return experimentName;
	}

	public String getImagesFolderName() {
		return imagesFolderName;
	}

	/**
	 * Shown in the Load and Delete lists; the folder tells apart projects of the same name.
	 */
	@Override
	public String toString() {
		return experimentName + " (" + imagesFolderName + ")";
	}
}
