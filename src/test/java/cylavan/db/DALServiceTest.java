/*
 * Tests the data-access service against a live database, with each test starting from a new
 * project whose folder holds two TIFF frames, a fit-prefixed TIFF and a text file. setUp stores
 * each project id in a shared list, and tearDown deletes every id in that list along with the
 * temporary folder. Tests that open more projects add them to the same list, so those are removed
 * even when an assertion fails. The frame helpers read the current-experiment state that setUp's
 * beginExperiment fills, so they only work after setUp has run.
 */
package cylavan.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cylavan.algorithms.AbstractCylavanParam;
import cylavan.algorithms.models.emptymodel.EmptyModelParams;
import cylavan.algorithms.optim.IOptimAlgorithm;
import cylavan.algorithms.optim.NelderMead;
import cylavan.datamodel.AlgorithmDesc;
import cylavan.datamodel.CurrentExperiment;
import cylavan.db.beans.Batch;
import cylavan.db.beans.Experiment;
import cylavan.db.beans.FitParams;
import cylavan.db.beans.Frame;
import cylavan.db.beans.PaletteColor;
import cylavan.db.beans.Result;
import cylavan.db.beans.Roi;
import cylavan.gui.BatchItem;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs against the database that scripts/db-start.sh starts; every test removes what it made.
 */
public class DALServiceTest {

	/**
	 * Model name that params and batches are saved under and later looked up by; the model-list
	 * assertion expects exactly this name.
	 */
	static final String MODEL = "test.Model";

	File folder;
	/**
	 * Ids of every project the test opened; tearDown deletes each of them, whichever test added
	 * it.
	 */
	LinkedList<Integer> projects = new LinkedList<>();

	@Before
	public void setUp() throws Exception {
		folder = Files.createTempDirectory("dal").toFile();
		// Two frames are expected from these four files, a.tif first and b.tif second, so the sort
		// order and the skipping of fit_a.tif and notes.txt are both checked.
		for (String name : new String[] { "b.tif", "a.tif", "fit_a.tif", "notes.txt" })
			new File(folder, name).createNewFile();
		// The project is made as type 1; the listing test later switches to type 2 and expects the
		// project to drop out of getAllExperiments.
		CurrentExperiment.setIdExperimentType(1);
		CurrentExperiment.beginExperiment("dal test", folder.getPath());
		projects.add(CurrentExperiment.getIdExperiment());
	}

	@After
	public void tearDown() throws Exception {
		// One prepared statement is reused for every id, rebinding the parameter each time.
		PreparedStatement delete = ConnectionManager.getConnection().prepareStatement("delete from experiment where id_experiment = ?");
		for (int id : projects) {
			delete.setInt(1, id);
			delete.executeUpdate();
		}
		// Every file in the temporary folder is removed first, because File.delete fails on a
		// folder that is not empty.
		for (File f : folder.listFiles())
			f.delete();
		folder.delete();
	}

	/**
	 * Frame numbers start at 1, matching the frame numbers the service assigns.
	 */
	private Frame frame(int frameNo) {
		return CurrentExperiment.getFrame(frameNo);
	}

	/**
	 * Builds params that differ only in length; the tests pass 1 and 2 to save two separate param
	 * sets.
	 */
	private static EmptyModelParams params(double length) {
		EmptyModelParams p = new EmptyModelParams(10, 100, 100);
		p.length = length;
		return p;
	}

	private static int idParams(AbstractCylavanParam p) {
		// Looks the params up on frame 1 by their full hash name, so it only finds params saved
		// for frame 1.
		return CurrentExperiment.getParamsForFrameAndParamName(1, p.getFullHashName()).getIdParams();
	}

	@Test
	public void projectsAreCreatedListedRenamedAndDeleted() throws Exception {
		int id = projects.getFirst();
		// Reading the folder again gives the same two frames, sorted by name and numbered from 1:
		// a.tif is frame 1 and b.tif is frame 2.
		ArrayList<Frame> frames = DALService.initFrames(folder.getPath());
		assertEquals(2, frames.size());
		assertEquals("a.tif", frames.get(0).getOrigImageFileName());
		assertEquals(2, frames.get(1).getFrameNo());
		// Beginning a project on a folder that already has one returns that project's id instead
		// of creating a new one.
		assertEquals(id, DALService.beginExperiment("again", folder.getPath()).getIdExperiment());

		File other = Files.createTempDirectory("dal").toFile();
		try {
			projects.add(DALService.beginExperiment("other", other.getPath()).getIdExperiment());
			// The newest project comes first; after updateExperimentModified the older project
			// moves back to the front, so the listing is ordered by modification.
			assertEquals(projects.getLast().intValue(), DALService.getAllExperiments()[0].getIdExperiment());
			DALService.updateExperimentModified(id);
			assertEquals(id, DALService.getAllExperiments()[0].getIdExperiment());
			CurrentExperiment.setIdExperimentType(2);
			for (Experiment e : DALService.getAllExperiments())
				assertTrue(e.getIdExperiment() != id);
		} finally {
			// The second folder stays empty, so a single delete removes it.
			other.delete();
		}
		assertEquals("renamed", DALService.updateExperiment("renamed", id).getExperimentName());

		// refused while a result exists, then goes with ROIs, params and batches
		EmptyModelParams withResult = params(1);
		DALService.saveParamsForFrame(withResult, frame(1).getIdFrame(), "d", MODEL);
		DALService.saveResults(new double[] { 1 }, "alg", 0.5, idParams(withResult));
		DALService.updateRoiForFrame(new Roi(frame(1).getIdFrame(), new byte[] { 1 }, "r"));
		ArrayList<BatchItem> items = new ArrayList<>();
		items.add(new BatchItem(new LinkedList<>(), params(2), "b", MODEL));
		DALService.saveBatch("batch", items, frame(2).getIdFrame());
		DALService.updateAlgorithmsForFrame(frame(2).getIdFrame(), new AlgorithmDesc[] { new AlgorithmDesc("NM", NelderMead.class.getCanonicalName(), NelderMead.class) });
		// Refused here; deleting the params and their result lifts the block, and the project
		// delete then succeeds.
		assertFalse(DALService.deleteExperiment(id));
		assertTrue(DALService.deleteFitParams(idParams(withResult)));
		assertTrue(DALService.deleteExperiment(id));
		// With the project gone, reading its folder finds no frames, where the same call found two
		// earlier.
		assertTrue(DALService.initFrames(folder.getPath()).isEmpty());
		assertNull(DALService.getRoiForFrame(id, 1, "r"));
		assertEquals(0, DALService.getAllBatchJobs().length);
		assertEquals(0, DALService.getAlgorithmsForFrame(frame(2).getIdFrame()).length);
	}

	@Test
	public void framesAndRoisAreKept() throws Exception {
		int id = projects.getFirst();
		// The blob changes between the two saves under the same name "r"; the count of 1 and blob
		// {3} show the second save replaced the row instead of adding one.
		Roi roi = new Roi(frame(1).getIdFrame(), new byte[] { 1, 2 }, "r");
		assertTrue(DALService.updateRoiForFrame(roi));
		roi.setRoiBlob(new byte[] { 3 });
		assertTrue(DALService.updateRoiForFrame(roi));
		assertEquals(1, DALService.getRoisForFrame(id, 1).size());
		assertArrayEquals(new byte[] { 3 }, DALService.getRoiForFrame(id, 1, "r").getRoiBlob());
		assertTrue(DALService.deleteRoi(frame(1).getIdFrame(), "r"));
		assertNull(DALService.getRoiForFrame(id, 1, "r"));

		// an ImageJ ROI drawn by the user comes back from its blob, and bounds the probe
		assertTrue(CurrentExperiment.saveROI(new ij.gui.Roi(2, 3, 10, 5), 1, "box"));
		// The user ROI is rebuilt from its stored blob with its bounds intact; (11, 7) is the
		// bottom-right pixel of the box x 2..11, y 3..7, so the union must cover it.
		assertEquals(new Rectangle(2, 3, 10, 5), CurrentExperiment.getRoiForFrame("box", 1).getBounds());
		assertTrue(CurrentExperiment.getUnionRoiForFrame(1).unionRoi.contains(11, 7));
		assertTrue(DALService.deleteRoi(frame(1).getIdFrame(), "box"));

		AlgorithmDesc nm = new AlgorithmDesc("NM", NelderMead.class.getCanonicalName(), NelderMead.class);
		DALService.updateAlgorithmsForFrame(frame(2).getIdFrame(), new AlgorithmDesc[] { nm });
		// Saving the same list a second time still returns true and leaves a single algorithm on
		// the frame.
		assertTrue(DALService.updateAlgorithmsForFrame(frame(2).getIdFrame(), new AlgorithmDesc[] { nm }));
		assertEquals(1, DALService.getAlgorithmsForFrame(frame(2).getIdFrame()).length);
		// Sets y0 of frame 2 to 55; after frame 1 is deleted, b.tif becomes frame 1 and still has
		// 55, so the value follows the frame.
		assertTrue(DALService.updateY0(id, 2, 55));

		// a deleted frame takes its ROIs along, later frames move down, an added one goes last
		DALService.updateRoiForFrame(roi);
		assertTrue(DALService.deleteFrame(frame(1).getIdFrame()));
		// Reloading is needed because the cached frames still hold the old numbering.
		CurrentExperiment.reloadFrames();
		assertEquals(1, CurrentExperiment.getFrameCount());
		assertEquals("b.tif", frame(1).getOrigImageFileName());
		assertEquals(1, frame(1).getFrameNo());
		assertEquals(55, frame(1).getY0());
		assertTrue(DALService.getRoisForFrame(id, 1).isEmpty());
		// The new frame is numbered 2, after the single frame that remains.
		assertTrue(CurrentExperiment.addFrame(new File(folder, "c.tif")));
		assertEquals("c.tif", frame(2).getOrigImageFileName());
	}

	@Test
	public void paramsResultsAndBatches() {
		int idFrame = frame(1).getIdFrame();
		EmptyModelParams p1 = params(1);
		p1.setAlgorithms(new AlgorithmDesc[] { new AlgorithmDesc("NM", NelderMead.class.getCanonicalName(), NelderMead.class) });
		assertTrue(DALService.saveParamsForFrame(p1, idFrame, "first", MODEL));
		assertTrue(DALService.paramsExist(idFrame, p1.getFullHashName()));
		// Only the hash name is given, so the params are found whatever frame, model or
		// description they have.
		FitParams saved = DALService.getFitParamsForFrame(null, p1.getFullHashName(), null, null).getFirst();
		// One stored value per key-value pair of the params object.
		assertEquals(p1.getKeyValueList().size(), saved.getValues().size());
		assertEquals(NelderMead.class.getCanonicalName(), saved.getAlgorithms().getFirst().getAlgorithmClassName());
		// The model lookup is per frame: frame 1 holds the saved params and frame 2 holds none.
		assertEquals(1, DALService.getFitParamsForFrame(frame(1), MODEL).size());
		assertEquals(0, DALService.getFitParamsForFrame(frame(2), MODEL).size());
		assertEquals(Arrays.asList(MODEL), DALService.getModelsForIdFrame(idFrame));

		assertTrue(DALService.saveResults(new double[] { 3, 2, 1 }, "alg", 0.1, saved.getIdParams()));
		Result r = DALService.getResultsForParam(saved.getIdParams()).getFirst();
		// Each result value is kept with its index as ordinal: {3, 2, 1} stores value 1 at ordinal
		// 2.
		assertEquals(2, r.getDetails()[2].getOrdinal());
		assertEquals(1, r.getDetails()[2].getValue(), 0);

		// the batch reuses p1, saves p2 with its algorithms, keeps row order and starts not run
		EmptyModelParams p2 = params(2);
		LinkedList<Class<? extends IOptimAlgorithm>> algs = new LinkedList<>();
		algs.add(NelderMead.class);
		ArrayList<BatchItem> items = new ArrayList<>();
		items.add(new BatchItem(algs, p2, "second", MODEL));
		items.add(new BatchItem(algs, p1, "ignored", MODEL));
		assertTrue(DALService.saveBatch("batch", items, idFrame));
		// The last fit-param name for the model is now p2's, which the batch saved last.
		assertEquals(p2.getFullHashName(), DALService.getGlobalLastFitParamName(MODEL));
		FitParams second = CurrentExperiment.getParams(idParams(p2));
		assertEquals("second", second.getDesc());
		assertEquals(1, second.getAlgorithms().size());
		Batch batch = DALService.getAllBatchJobs()[0];
		assertEquals(second.getIdParams(), batch.getItems().get(0).getIdParams());
		assertEquals(saved.getIdParams(), batch.getItems().get(1).getIdParams());
		// An item that has not run reports a completion date of 0 ms.
		assertEquals(0, batch.getItems().get(1).getDateCompleted().getTime());
		// The completion time is passed in milliseconds and read back unchanged through getTime.
		assertTrue(DALService.updateBatchItemCompleted(batch.getIdBatch(), saved.getIdParams(), 12345000L));
		assertEquals(12345000L, DALService.getAllBatchJobs()[0].getItems().get(1).getDateCompleted().getTime());

		// A result alone does not block deleting params, as the project test shows, so this
		// refusal comes from the batch item that uses them; once the batch is gone the delete
		// succeeds and takes the result with it.
		assertFalse(DALService.deleteFitParams(saved.getIdParams()));
		assertTrue(DALService.deleteBatch(batch.getIdBatch()));
		assertEquals(1, DALService.getResultsForParam(saved.getIdParams()).size());
		assertTrue(DALService.deleteFitParams(saved.getIdParams()));
		assertTrue(DALService.getResultsForParam(saved.getIdParams()).isEmpty());
	}

	@Test
	public void settingsAndPalettes() throws Exception {
		// Settings are stored for the user named "everybody".
		int idUser = DALService.getIdUserForUsername("everybody");
		String key = "DALServiceTest setting";
		try {
			assertNull(DALService.getSettingValue(idUser, key));
			assertTrue(DALService.saveSetting(idUser, key, 5));
			// Saving the key again overwrites it; the value is read back as the string "7".
			assertTrue(DALService.saveSetting(idUser, key, 7));
			assertEquals("7", DALService.getSettingValue(idUser, key));
		} finally {
			// Removed by key in finally, so the setting row goes even when an assertion fails.
			PreparedStatement delete = ConnectionManager.getConnection().prepareStatement("delete from setting where setting_key = ?");
			delete.setString(1, key);
			delete.executeUpdate();
		}

		ArrayList<PaletteColor> colors = DALService.getPaletteColors("Alex's palette");
		// Colors come back in strictly increasing ordinal order.
		for (int i = 1; i < colors.size(); i++)
			assertTrue(colors.get(i - 1).getOrdinal() < colors.get(i).getOrdinal());
		// An unknown palette gives null rather than an empty list.
		assertNull(DALService.getPaletteColors("no such palette"));
		assertTrue(DALService.getPalettes().size() > 1);
	}
}
