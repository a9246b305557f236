/*
 * Maps the program's projects, frames, ROIs, fit params, results, batches, palettes and per-user
 * settings between the database and bean objects, over the single shared connection. Every public
 * method goes through the private helpers: prepare binds arguments by position, query turns each
 * row into a bean through a RowReader, queryValue reads one cell, update counts changed rows and
 * insert reads back the id an insert returns. Writes that span several rows run between begin and
 * commit, with rollback on failure, so either all rows land or none. These toggle auto-commit on
 * the shared connection, so the order begin, statements, commit must hold. Several lookups read
 * the open project or project type from CurrentExperiment.
 */
package cylavan.db;

import cylavan.algorithms.AbstractCylavanParam;
import cylavan.algorithms.optim.IOptimAlgorithm;
import cylavan.datamodel.AlgorithmDesc;
import cylavan.datamodel.CurrentExperiment;
import cylavan.db.beans.Batch;
import cylavan.db.beans.BatchFitParam;
import cylavan.db.beans.Experiment;
import cylavan.db.beans.FitParams;
import cylavan.db.beans.FitParamsAlgorithm;
import cylavan.db.beans.FitParamsValues;
import cylavan.db.beans.Frame;
import cylavan.db.beans.FrameAlgorithm;
import cylavan.db.beans.Palette;
import cylavan.db.beans.PaletteColor;
import cylavan.db.beans.Result;
import cylavan.db.beans.ResultDetails;
import cylavan.db.beans.Roi;
import cylavan.gui.BatchItem;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * All database work of the program, as static methods over the connection of ConnectionManager.
 * SQL errors are logged and given back as false, null or an empty list; the project set-up methods
 * throw them to their callers instead.
 */
public class DALService {

	static Logger log = Logger.getLogger("cylavan.db.DALService");

	/**
	 * Turns the current row of a result set into one object; query calls it once per row, so it
	 * must read only the current row and never move the cursor itself.
	 */
	private interface RowReader<T> {
		T read(ResultSet rs) throws SQLException;
	}

	/**
	 * Binds args to the placeholders in order, args[0] to the first ?, since JDBC numbers
	 * parameters from 1; setObject lets the driver pick the SQL type from the Java type. The count
	 * of args must match the placeholders, and the caller owns the statement and must close it.
	 */
	private static PreparedStatement prepare(String sql, Object... args) throws SQLException {
		PreparedStatement ps = ConnectionManager.getConnection().prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps;
	}

	/**
	 * Collects one object per row in the order the SQL gives them; a query with no rows gives an
	 * empty list, never null. Statement and result set are closed by try-with-resources even when
	 * the reader throws, and the SQLException goes on to the caller.
	 */
	private static <T> LinkedList<T> query(RowReader<T> reader, String sql, Object... args) throws SQLException {
		LinkedList<T> rv = new LinkedList<>();
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				rv.add(reader.read(rs));
		}
		return rv;
	}

	/**
	 * First column of the first row, or null when there is no row.
	 */
	private static Object queryValue(String sql, Object... args) throws SQLException {
		// Only the first row is read and any further rows are ignored, so callers use this for
		// single-row lookups and for existence checks with select 1.
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/**
	 * Gives the number of rows the statement changed; callers compare it with 0 to tell whether
	 * the targeted row existed.
	 */
	private static int update(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args)) {
			return ps.executeUpdate();
		}
	}

	/**
	 * Runs an insert ending in "returning" the new id and gives that id.
	 */
	private static int insert(String sql, Object... args) throws SQLException {
		// The insert must end in returning one int id column: queryValue reads that first cell and
		// the cast needs it to come back as an Integer.
		return (Integer) queryValue(sql, args);
	}

	/**
	 * Opens a transaction by switching off auto-commit; every statement until commit or rollback
	 * belongs to it, and because the connection is shared, statements from other callers in
	 * between join it too.
	 */
	private static void begin() throws SQLException {
		ConnectionManager.getConnection().setAutoCommit(false);
	}

	private static void commit() throws SQLException {
		// Commits first, then restores auto-commit so later single statements commit on their own
		// again; without the second step every later update would stay inside an open transaction.
		ConnectionManager.getConnection().commit();
		ConnectionManager.getConnection().setAutoCommit(true);
	}

	/**
	 * Undoes the open transaction and restores auto-commit; its own SQLException is only logged,
	 * so the caller's catch can go on to return false or rethrow the original error.
	 */
	private static void rollback() {
		try {
			ConnectionManager.getConnection().rollback();
			ConnectionManager.getConnection().setAutoCommit(true);
		} catch (SQLException e) {
			log.error("rollback", e);
		}
	}

	/**
	 * A missing date reads as 0, e.g. the completion date of a batch item not yet run.
	 */
	private static long millis(Timestamp t) {
		return t == null ? 0 : t.getTime();
	}

	/**
	 * Mappers read columns by name, so they work with select * and with joined select f.* alike; a
	 * renamed column fails at read time with SQLException.
	 */
	private static Experiment toExperiment(ResultSet rs) throws SQLException {
		return new Experiment(rs.getInt("id_experiment"), rs.getString("experiment_name"), rs.getString("images_folder_name"));
	}

	private static Frame toFrame(ResultSet rs) throws SQLException {
		// Unset numeric columns such as raster_size, y0, sp or the intensities read as 0, since
		// ResultSet.getInt and getLong return 0 for SQL NULL.
		return new Frame(rs.getInt("id_frame"), rs.getInt("id_experiment"), rs.getInt("frame_no"), rs.getInt("raster_size"),
				rs.getInt("y0"), rs.getInt("sp"), rs.getString("orig_image_file_name"), rs.getLong("min_intensity"),
				rs.getLong("max_intensity"));
	}

	private static Roi toRoi(ResultSet rs) throws SQLException {
		return new Roi(rs.getInt("id_frame"), rs.getBytes("roi_blob"), rs.getString("roi_name"));
	}

	private static FitParams toFitParams(ResultSet rs) throws SQLException {
		// date_created goes through millis, so a missing date reads as 0.
		return new FitParams(rs.getInt("id_params"), rs.getInt("id_frame"), rs.getString("params_name"),
				millis(rs.getTimestamp("date_created")), rs.getString("description"), rs.getString("model_class_name"));
	}

	// ---------------- version, users, settings ----------------

	public static String getDbVersion() {
		try {
			// Reads only the first row of schema_version, and gives null also when that table is
			// empty.
			return (String) queryValue("select version from schema_version");
		} catch (SQLException e) {
			log.error("getDbVersion", e);
			return null;
		}
	}

	/**
	 * -1 when there is no such user.
	 */
	public static int getIdUserForUsername(String username) {
		try {
			Integer id = (Integer) queryValue("select id_user from app_user where username = ?", username);
			return id == null ? -1 : id;
		} catch (SQLException e) {
			log.error("getIdUserForUsername " + username, e);
			return -1;
		}
	}

	/**
	 * Stores value.toString() under the key, replacing the old value.
	 */
	public static boolean saveSetting(int idUser, String key, Object value) {
		try {
			// Needs a unique constraint over (id_user, setting_key): on conflict the value is
			// updated in place, so saving a key twice keeps one row holding the last value. value
			// must not be null, since toString is called on it before any SQL runs.
			update("insert into setting (id_user, setting_key, setting_value) values (?, ?, ?) "
					+ "on conflict (id_user, setting_key) do update set setting_value = excluded.setting_value",
					idUser, key, value.toString());
			return true;
		} catch (SQLException e) {
			log.error("saveSetting " + key, e);
			return false;
		}
	}

	/**
	 * null when the setting was never saved.
	 */
	public static String getSettingValue(int idUser, String key) {
		try {
			return (String) queryValue("select setting_value from setting where id_user = ? and setting_key = ?", idUser, key);
		} catch (SQLException e) {
			log.error("getSettingValue " + key, e);
			return null;
		}
	}

	// ---------------- projects ----------------

	/**
	 * The projects of the type picked on the splash, most recently used first.
	 */
	public static Experiment[] getAllExperiments() {
		try {
			// Ties on date_modified fall back to the higher id first, so the list order is stable
			// between calls.
			return query(DALService::toExperiment,
					"select * from experiment where id_experiment_type = ? order by date_modified desc, id_experiment desc",
					CurrentExperiment.getIdExperimentType()).toArray(new Experiment[0]);
		} catch (SQLException e) {
			log.error("getAllExperiments", e);
			return new Experiment[0];
		}
	}

	/**
	 * Gives the project with that images folder, or makes a new one whose frames are the .tif images
	 * of the folder in name order, numbered from 1; the "fit_" copies are left out.
	 */
	public static Experiment beginExperiment(String experimentName, String imagesFolderName) throws SQLException, FileNotFoundException {
		// An existing project is matched by folder alone, so a call with another name but the same
		// folder returns the stored project unchanged, under its stored name.
		LinkedList<Experiment> found = query(DALService::toExperiment, "select * from experiment where images_folder_name = ?", imagesFolderName);
		if (!found.isEmpty())
			return found.getFirst();

		// listFiles gives null when the path is not a readable directory, which becomes the
		// FileNotFoundException below; the .tif test ignores case, the fit_ test does not.
		File[] images = new File(imagesFolderName).listFiles((dir, name) -> name.toLowerCase().endsWith(".tif") && !name.startsWith("fit_"));
		if (images == null)
			throw new FileNotFoundException("No images folder: " + imagesFolderName);
		// File ordering compares paths as text, so frames follow file name order; e.g. img10.tif
		// sorts before img2.tif and becomes the earlier frame.
		Arrays.sort(images);
		// The project row and all its frames go in one transaction; on any SQL error rollback
		// removes the partial project and the error is rethrown.
		try {
			begin();
			int idExperiment = insert("insert into experiment (experiment_name, images_folder_name, id_experiment_type) values (?, ?, ?) returning id_experiment",
					experimentName, imagesFolderName, CurrentExperiment.getIdExperimentType());
			// frame_no is i + 1, so the first image in sorted order becomes frame 1.
			for (int i = 0; i < images.length; i++)
				update("insert into frame (id_experiment, frame_no, orig_image_file_name) values (?, ?, ?)", idExperiment, i + 1, images[i].getName());
			commit();
			return new Experiment(idExperiment, experimentName, imagesFolderName);
		} catch (SQLException e) {
			rollback();
			throw e;
		}
	}

	/**
	 * The frames of the project with that images folder, in frame order.
	 */
	public static ArrayList<Frame> initFrames(String imagesFolderName) throws SQLException {
		// Joining on images_folder_name reaches the frames without the project id; the list is
		// empty when no project has that folder.
		return new ArrayList<>(query(DALService::toFrame, "select f.* from frame f join experiment e on e.id_experiment = f.id_experiment "
				+ "where e.images_folder_name = ? order by f.frame_no", imagesFolderName));
	}

	public static boolean updateExperimentModified(int idExperiment) {
		try {
			// now() stamps the database time, which getAllExperiments orders by; false when no
			// project has that id.
			return update("update experiment set date_modified = now() where id_experiment = ?", idExperiment) > 0;
		} catch (SQLException e) {
			log.error("updateExperimentModified " + idExperiment, e);
			return false;
		}
	}

	/**
	 * Renames the project and gives it back as reloaded.
	 */
	public static Experiment updateExperiment(String experimentName, int idExperiment) throws SQLException {
		update("update experiment set experiment_name = ? where id_experiment = ?", experimentName, idExperiment);
		// getFirst throws NoSuchElementException when no project has that id, since the update
		// then changes nothing and the select finds no row.
		return query(DALService::toExperiment, "select * from experiment where id_experiment = ?", idExperiment).getFirst();
	}

	/**
	 * Adds frames to the open project for the given images of its folder.
	 */
	public static boolean saveFramesToDatabase(File[] images) {
		// Uses &= rather than && so every image is tried even after one fails; the result is true
		// only if all inserts succeeded, and true for an empty array.
		boolean rv = true;
		for (File image : images)
			rv &= addFrame(CurrentExperiment.getIdExperiment(), image);
		return rv;
	}

	/**
	 * Adds a frame for the image, numbered after the last frame of the project.
	 */
	public static boolean addFrame(int idExperiment, File image) {
		try {
			// The next number is computed inside the insert: with frames 1..3 the select yields 4,
			// and with no frames coalesce turns the null max into 0, giving 1. idExperiment is
			// bound twice, once as the value and once in the filter.
			update("insert into frame (id_experiment, frame_no, orig_image_file_name) "
					+ "select ?, coalesce(max(frame_no), 0) + 1, ? from frame where id_experiment = ?", idExperiment, image.getName(), idExperiment);
			return true;
		} catch (SQLException e) {
			log.error("addFrame " + image, e);
			return false;
		}
	}

	/**
	 * Refused (false) while any fit result of the project exists; otherwise the project goes with
	 * all that hangs on it.
	 */
	public static boolean deleteExperiment(int idExperiment) {
		try {
			// The check and the delete are one statement: a project with a result on any params of
			// any of its frames matches no row, so 0 rows change and the method gives false, the
			// same as for an unknown id.
			return update("delete from experiment e where id_experiment = ? and not exists (select 1 from result r "
					+ "join fit_params p on p.id_params = r.id_params join frame f on f.id_frame = p.id_frame where f.id_experiment = e.id_experiment)",
					idExperiment) > 0;
		} catch (SQLException e) {
			log.error("deleteExperiment " + idExperiment, e);
			return false;
		}
	}

	// ---------------- frames ----------------

	/**
	 * Deletes the frame and all associated with it; the later frames move down by one so the
	 * numbers stay 1..n.
	 */
	public static boolean deleteFrame(int idFrame) {
		try {
			// Renumbering and delete share one transaction, so a failure leaves every number as it
			// was.
			begin();
			// The later frames move down first, while the deleted row still exists to supply
			// project and number through the self-join on d; e.g. deleting frame 2 of 1..4 turns 3
			// and 4 into 2 and 3.
			update("update frame f set frame_no = f.frame_no - 1 from frame d "
					+ "where d.id_frame = ? and f.id_experiment = d.id_experiment and f.frame_no > d.frame_no", idFrame);
			// Deleted by id, not by number, since after the shift another frame briefly shares its
			// number.
			int n = update("delete from frame where id_frame = ?", idFrame);
			commit();
			// false when no frame had that id; the shift before it then matched no row and changed
			// nothing.
			return n > 0;
		} catch (SQLException e) {
			log.error("deleteFrame " + idFrame, e);
			rollback();
			return false;
		}
	}

	/**
	 * Shared by the three setters below; column is pasted into the SQL text, so only the fixed
	 * column names they pass belong here. The frame is found by project and frame number, and
	 * false means no such frame or an error.
	 */
	private static boolean updateFrameColumn(String column, int idExperiment, int frameNo, int value) {
		try {
			return update("update frame set " + column + " = ? where id_experiment = ? and frame_no = ?", value, idExperiment, frameNo) > 0;
		} catch (SQLException e) {
			log.error("update " + column + " of frame " + frameNo, e);
			return false;
		}
	}

	public static boolean updateRasterSize(int idExperiment, int frameNo, int rasterSize) {
		return updateFrameColumn("raster_size", idExperiment, frameNo, rasterSize);
	}

	public static boolean updateY0(int idExperiment, int frameNo, int y0) {
		return updateFrameColumn("y0", idExperiment, frameNo, y0);
	}

	public static boolean updateSp(int idExperiment, int frameNo, int sp) {
		return updateFrameColumn("sp", idExperiment, frameNo, sp);
	}

	public static boolean updateIntensityRange(int idFrame, long minIntensity, long maxIntensity) {
		try {
			// Unlike the setters above, this finds the frame by its id.
			return update("update frame set min_intensity = ?, max_intensity = ? where id_frame = ?", minIntensity, maxIntensity, idFrame) > 0;
		} catch (SQLException e) {
			log.error("updateIntensityRange " + idFrame, e);
			return false;
		}
	}

	/**
	 * null when the lookup fails.
	 */
	public static FrameAlgorithm[] getAlgorithmsForFrame(int idFrame) {
		try {
			// Sorted by class name so the order is stable between calls; an empty array, not null,
			// when the frame has no saved algorithms.
			return query(rs -> new FrameAlgorithm(rs.getInt("id_frame"), rs.getString("algorithm_class_name")),
					"select * from frame_algorithm where id_frame = ? order by algorithm_class_name", idFrame).toArray(new FrameAlgorithm[0]);
		} catch (SQLException e) {
			log.error("getAlgorithmsForFrame " + idFrame, e);
			return null;
		}
	}

	/**
	 * Replaces the saved algorithms of the frame.
	 */
	public static boolean updateAlgorithmsForFrame(int idFrame, AlgorithmDesc[] algs) {
		try {
			// Delete then insert inside one transaction, so after commit readers see either the
			// whole old set or the whole new one; a null array just clears the set.
			begin();
			update("delete from frame_algorithm where id_frame = ?", idFrame);
			if (algs != null)
				for (AlgorithmDesc a : algs)
					update("insert into frame_algorithm (id_frame, algorithm_class_name) values (?, ?)", idFrame, a.getCanonicalName());
			commit();
			return true;
		} catch (SQLException e) {
			log.error("updateAlgorithmsForFrame " + idFrame, e);
			rollback();
			return false;
		}
	}

	// ---------------- ROIs ----------------

	public static LinkedList<Roi> getRoisForFrame(int idExperiment, int frameNo) {
		try {
			// ROIs are reached through the frame's project and number; an empty list both when
			// there are none and when the lookup fails.
			return query(DALService::toRoi, "select r.* from roi r join frame f on f.id_frame = r.id_frame "
					+ "where f.id_experiment = ? and f.frame_no = ? order by r.roi_name", idExperiment, frameNo);
		} catch (SQLException e) {
			log.error("getRoisForFrame " + frameNo, e);
			return new LinkedList<>();
		}
	}

	public static Roi getRoiForFrame(int idExperiment, int frameNo, String roiName) {
		try {
			// If more than one row matches, the first is taken; null when none matches or on
			// error.
			LinkedList<Roi> rv = query(DALService::toRoi, "select r.* from roi r join frame f on f.id_frame = r.id_frame "
					+ "where f.id_experiment = ? and f.frame_no = ? and r.roi_name = ?", idExperiment, frameNo, roiName);
			return rv.isEmpty() ? null : rv.getFirst();
		} catch (SQLException e) {
			log.error("getRoiForFrame " + roiName, e);
			return null;
		}
	}

	/**
	 * Inserts the ROI, or replaces the blob of the ROI of that frame and name.
	 */
	public static boolean updateRoiForFrame(Roi roi) {
		try {
			// The on conflict clause needs a unique constraint on (id_frame, roi_name); only the
			// blob is replaced and the row stays the same row.
			update("insert into roi (id_frame, roi_name, roi_blob) values (?, ?, ?) "
					+ "on conflict (id_frame, roi_name) do update set roi_blob = excluded.roi_blob",
					roi.getIdFrame(), roi.getRoiName(), roi.getRoiBlob());
			return true;
		} catch (SQLException e) {
			log.error("updateRoiForFrame " + roi.getRoiName(), e);
			return false;
		}
	}

	public static boolean deleteRoi(int idFrame, String roiName) {
		try {
			return update("delete from roi where id_frame = ? and roi_name = ?", idFrame, roiName) > 0;
		} catch (SQLException e) {
			log.error("deleteRoi " + roiName, e);
			return false;
		}
	}

	// ---------------- fit params ----------------

	public static boolean paramsExist(int idFrame, String fullHashName) {
		try {
			// select 1 makes queryValue give 1 or null; a failed lookup also gives false, so an
			// error reads as not saved.
			return queryValue("select 1 from fit_params where id_frame = ? and params_name = ?", idFrame, fullHashName) != null;
		} catch (SQLException e) {
			log.error("paramsExist " + fullHashName, e);
			return false;
		}
	}

	/**
	 * Inserts the params row named by their hash, one value row per key and one row per algorithm
	 * class; gives the new id.
	 */
	private static int insertParams(AbstractCylavanParam params, int idFrame, String desc, String modelClassName, LinkedList<String> algClassNames)
			throws SQLException {
		// params_name is the full hash name, which is how paramsExist and saveBatch find these
		// params again. Runs inside the caller's transaction and starts none itself.
		int idParams = insert("insert into fit_params (id_frame, params_name, description, model_class_name) values (?, ?, ?, ?) returning id_params",
				idFrame, params.getFullHashName(), desc, modelClassName);
		// One row per key, with its field name, value and both bounds as the params give them.
		for (AbstractCylavanParam.CylavanParamKeyValue kv : params.getKeyValueList())
			update("insert into fit_params_value (id_params, param_key, param_value, param_lbound, param_ubound) values (?, ?, ?, ?, ?)",
					idParams, kv.fieldName, kv.value, kv.lbound, kv.ubound);
		for (String alg : algClassNames)
			update("insert into fit_params_algorithm (id_params, algorithm_class_name) values (?, ?)", idParams, alg);
		return idParams;
	}

	public static boolean saveParamsForFrame(AbstractCylavanParam params, int idFrame, String desc, String modelClassName) {
		// Class names are gathered before the transaction; a null algorithm array saves the params
		// with no algorithm rows.
		LinkedList<String> algs = new LinkedList<>();
		if (params.getAlgorithms() != null)
			for (AlgorithmDesc a : params.getAlgorithms())
				algs.add(a.getCanonicalName());
		try {
			begin();
			insertParams(params, idFrame, desc, modelClassName, algs);
			commit();
			return true;
		} catch (SQLException e) {
			log.error("saveParamsForFrame " + idFrame, e);
			rollback();
			return false;
		}
	}

	public static LinkedList<FitParams> getFitParamsForFrame(Frame frame, String modelClassName) {
		// Filters by frame and model only.
		return getFitParamsForFrame(frame, null, null, modelClassName);
	}

	/**
	 * Params with their values and algorithms; a null argument filters nothing.
	 */
	public static LinkedList<FitParams> getFitParamsForFrame(Frame frame, String paramsName, Integer idParams, String modelClassName) {
		// where true lets each filter be appended as "and ...", and args grows in step with the
		// placeholders, so their order must match the order the clauses are added.
		String sql = "select * from fit_params where true";
		LinkedList<Object> args = new LinkedList<>();
		if (frame != null) {
			sql += " and id_frame = ?";
			args.add(frame.getIdFrame());
		}
		if (paramsName != null) {
			sql += " and params_name = ?";
			args.add(paramsName);
		}
		if (idParams != null) {
			sql += " and id_params = ?";
			args.add(idParams);
		}
		if (modelClassName != null) {
			sql += " and model_class_name = ?";
			args.add(modelClassName);
		}
		try {
			// For n params this runs 1 + 2n queries: the params, then for each its values by key
			// and its algorithms by class name. With all four arguments null every params row of
			// every frame is returned.
			LinkedList<FitParams> rv = query(DALService::toFitParams, sql + " order by id_params", args.toArray());
			for (FitParams p : rv) {
				p.setValues(query(rs -> new FitParamsValues(rs.getInt("id_params"), rs.getString("param_key"), rs.getString("param_value"),
						rs.getString("param_lbound"), rs.getString("param_ubound")),
						"select * from fit_params_value where id_params = ? order by param_key", p.getIdParams()));
				p.setAlgorithms(query(rs -> new FitParamsAlgorithm(rs.getInt("id_params"), rs.getString("algorithm_class_name")),
						"select * from fit_params_algorithm where id_params = ? order by algorithm_class_name", p.getIdParams()));
			}
			return rv;
		} catch (SQLException e) {
			log.error("getFitParamsForFrame " + paramsName, e);
			return new LinkedList<>();
		}
	}

	/**
	 * The model class names that have params on the frame.
	 */
	public static LinkedList<String> getModelsForIdFrame(int idFrame) {
		try {
			// distinct gives each model once however many params it has, and order by 1 sorts on
			// that first selected column.
			return query(rs -> rs.getString(1), "select distinct model_class_name from fit_params where id_frame = ? order by 1", idFrame);
		} catch (SQLException e) {
			log.error("getModelsForIdFrame " + idFrame, e);
			return new LinkedList<>();
		}
	}

	/**
	 * Name of the newest params of the model, or null when there are none.
	 */
	public static String getGlobalLastFitParamName(String modelClassName) {
		try {
			// Newest means highest id_params across all frames and projects, since no frame filter
			// is applied.
			return (String) queryValue("select params_name from fit_params where model_class_name = ? order by id_params desc limit 1", modelClassName);
		} catch (SQLException e) {
			log.error("getGlobalLastFitParamName " + modelClassName, e);
			return null;
		}
	}

	/**
	 * Deletes the params with their results; refused (false) while a batch item refers to them.
	 */
	public static boolean deleteFitParams(int idParams) {
		try {
			// false covers an unknown id as well as a refused or failed delete.
			return update("delete from fit_params where id_params = ?", idParams) > 0;
		} catch (SQLException e) {
			log.error("deleteFitParams " + idParams, e);
			return false;
		}
	}

	// ---------------- results ----------------

	/**
	 * One detail per value, its ordinal being the index.
	 */
	public static boolean saveResults(double[] values, String algName, double mse, int idParams) {
		try {
			begin();
			int idResult = insert("insert into result (id_params, alg_name, mse) values (?, ?, ?) returning id_result", idParams, algName, mse);
			// ordinal is the array index from 0, so values[0] is saved as ordinal 0 and read back
			// first by getResultsForParam; an empty array saves a result with no details.
			for (int i = 0; i < values.length; i++)
				update("insert into result_detail (id_result, ordinal, value) values (?, ?, ?)", idResult, i, values[i]);
			commit();
			return true;
		} catch (SQLException e) {
			log.error("saveResults " + idParams, e);
			rollback();
			return false;
		}
	}

	public static LinkedList<Result> getResultsForParam(int idParams) {
		try {
			// One extra query per result loads its details sorted by ordinal; date_created becomes
			// millis, 0 when missing.
			LinkedList<Result> rv = query(rs -> new Result(rs.getInt("id_result"), rs.getInt("id_params"), rs.getString("alg_name"),
					rs.getDouble("mse"), millis(rs.getTimestamp("date_created"))),
					"select * from result where id_params = ? order by id_result", idParams);
			for (Result r : rv)
				r.setDetails(query(rs -> new ResultDetails(rs.getInt("id_result"), rs.getInt("ordinal"), rs.getDouble("value")),
						"select * from result_detail where id_result = ? order by ordinal", r.getIdResult()).toArray(new ResultDetails[0]));
			return rv;
		} catch (SQLException e) {
			log.error("getResultsForParam " + idParams, e);
			return new LinkedList<>();
		}
	}

	// ---------------- batches ----------------

	/**
	 * Saves each item's params for the frame unless the frame has them already, then the batch with
	 * one item per row, numbered from 1 in row order, none of them run yet.
	 */
	public static boolean saveBatch(String batchName, ArrayList<BatchItem> items, int idFrame) {
		try {
			// The batch row, any params it creates and all its items go in one transaction.
			begin();
			int idBatch = insert("insert into batch (id_frame, batch_name) values (?, ?) returning id_batch", idFrame, batchName);
			for (int i = 0; i < items.size(); i++) {
				BatchItem item = items.get(i);
				// Params are looked up by frame and hash name within the same transaction, so
				// params inserted by an earlier item of this loop are found too; two items with
				// equal params share one row, and params saved before are reused with their stored
				// description.
				Integer idParams = (Integer) queryValue("select id_params from fit_params where id_frame = ? and params_name = ?",
						idFrame, item.params.getFullHashName());
				if (idParams == null) {
					LinkedList<String> algs = new LinkedList<>();
					for (Class<? extends IOptimAlgorithm> c : item.algorithms)
						algs.add(c.getCanonicalName());
					idParams = insertParams(item.params, idFrame, item.paramsDesc, item.modelClassName, algs);
				}
				// ordinal i + 1 numbers items from 1 in list order; date_completed stays unset and
				// is read back as 0 by getAllBatchJobs.
				update("insert into batch_item (id_batch, id_params, ordinal) values (?, ?, ?)", idBatch, idParams, i + 1);
			}
			commit();
			return true;
		} catch (SQLException e) {
			log.error("saveBatch " + batchName, e);
			rollback();
			return false;
		}
	}

	/**
	 * The batches of the open project, each with its items in order.
	 */
	public static Batch[] getAllBatchJobs() {
		try {
			// Batches hang on a frame and are found through its project, the one open in
			// CurrentExperiment; the first Batch argument is left null here.
			LinkedList<Batch> rv = query(rs -> new Batch(null, rs.getInt("id_batch"), rs.getString("batch_name"), millis(rs.getTimestamp("date_created"))),
					"select b.* from batch b join frame f on f.id_frame = b.id_frame where f.id_experiment = ? order by b.id_batch",
					CurrentExperiment.getIdExperiment());
			for (Batch b : rv)
				b.setItems(query(rs -> new BatchFitParam(rs.getInt("id_batch"), rs.getInt("id_params"), rs.getInt("ordinal"),
						millis(rs.getTimestamp("date_completed"))),
						"select * from batch_item where id_batch = ? order by ordinal", b.getIdBatch()));
			return rv.toArray(new Batch[0]);
		} catch (SQLException e) {
			log.error("getAllBatchJobs", e);
			return new Batch[0];
		}
	}

	public static boolean updateBatchItemCompleted(int idBatch, int idParams, long time) {
		try {
			// time is in milliseconds; the item is found by batch and params, so if one params row
			// appears twice in a batch, both items are marked.
			return update("update batch_item set date_completed = ? where id_batch = ? and id_params = ?", new Timestamp(time), idBatch, idParams) > 0;
		} catch (SQLException e) {
			log.error("updateBatchItemCompleted " + idBatch, e);
			return false;
		}
	}

	/**
	 * Deletes the batch definition only; its params and results stay.
	 */
	public static boolean deleteBatch(int idBatch) {
		try {
			return update("delete from batch where id_batch = ?", idBatch) > 0;
		} catch (SQLException e) {
			log.error("deleteBatch " + idBatch, e);
			return false;
		}
	}

	// ---------------- palettes ----------------

	public static LinkedList<Palette> getPalettes() {
		try {
			// Palettes come in id order, the id read as a short.
			return query(rs -> new Palette(rs.getShort("id_palette"), rs.getString("palette_name")), "select * from palette order by id_palette");
		} catch (SQLException e) {
			log.error("getPalettes", e);
			return new LinkedList<>();
		}
	}

	/**
	 * The colours in ordinal order; null for an unknown name.
	 */
	public static ArrayList<PaletteColor> getPaletteColors(String paletteName) {
		try {
			LinkedList<PaletteColor> rv = query(rs -> new PaletteColor(rs.getInt("ordinal"), rs.getInt("red"), rs.getInt("green"), rs.getInt("blue")),
					"select c.* from palette_color c join palette p on p.id_palette = c.id_palette where p.palette_name = ? order by c.ordinal", paletteName);
			// An empty result is given as null, so a palette that exists but has no colours also
			// reads as unknown.
			return rv.isEmpty() ? null : new ArrayList<>(rv);
		} catch (SQLException e) {
			log.error("getPaletteColors " + paletteName, e);
			return null;
		}
	}

	public static LinkedList<Color> getPalette(int idPalette) {
		try {
			// Each channel must lie in 0..255, or the Color constructor throws
			// IllegalArgumentException, which this catch does not take.
			return query(rs -> new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue")),
					"select * from palette_color where id_palette = ? order by ordinal", idPalette);
		} catch (SQLException e) {
			log.error("getPalette " + idPalette, e);
			return new LinkedList<>();
		}
	}
}
