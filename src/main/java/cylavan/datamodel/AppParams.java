package cylavan.datamodel;

import cylavan.util.S;

/**
 * Used for storing experiment independent application settings.
 * */

public interface AppParams {
	
	public final static String FRAMETREE_VIS_GUESS_SIZE="Frametree's vis. guess size";
	public final static String FRAMETREE_MODEL="Frametree's last used model";
	
	public final static String CP_VERTICAL_SPLIT_PANE="Control Panel V split pane";
	public final static String CP_HORIZONTAL_SPLIT_PANE="Control Panel H split pane";
	
	public final static String DEFAULT_PALETTE_NAME="default palette name";
	
	/**
	 * Returns machine specific storage key for key.
	 * */
	default String getMachineDepKey(String key) {	
		// Prefixing the computer name keeps a setting such as a split pane position separate for
		// each machine that shares the same settings store.
		return S.getComputerName()+":"+key;
	}
}
