package cylavan.db.beans;

/**
 * Something that happened to a frame of a project, told by its description.
 */
public class ExperimentEvent {
	/**
	 * Set once by the constructor; there is no setter.
	 */
	private String eventDesc;

	public ExperimentEvent(String eventDesc) {
		this.eventDesc = eventDesc;
	}

	public String getEventDesc() {
		return eventDesc;
	}
}
