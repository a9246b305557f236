/*
 * Holds the open experiment, its cached frame list, the default palette and the user id in static
 * fields, and sends persistence work to DALService. Frame-based methods take 1-based frame numbers
 * and resolve them through the cached frame list. So beginExperiment or updateCurrentExperiment
 * must run first, and successful adds or deletes reload that list. Classes implementing
 * IOptimAlgorithm and ICylavanModel are found at runtime by scanning packages with Reflections.
 * Each is instantiated through its no-arg constructor to read its name or type.
 */
package cylavan.datamodel;

import cylavan.algorithms.AbstractCylavanParam;
import cylavan.algorithms.ICylavanModel;
import cylavan.algorithms.optim.IOptimAlgorithm;
import cylavan.db.DALService;
import cylavan.db.beans.Batch;
import cylavan.db.beans.BatchFitParam;
import cylavan.db.beans.Experiment;
import cylavan.db.beans.FitParams;
import cylavan.db.beans.Frame;
import cylavan.db.beans.FrameAlgorithm;
import cylavan.db.beans.PaletteColor;
import cylavan.db.beans.Result;
import cylavan.gui.BatchItem;
import cylavan.gui.ControlPanel;
import cylavan.gui.UnionRoiWithLabels;
import cylavan.util.Pair;
import cylavan.util.S;

import ij.IJ;
import ij.ImagePlus;
import ij.io.Opener;
import ij.io.RoiDecoder;
import ij.io.RoiEncoder;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ClasspathHelper;

public class CurrentExperiment {
	
	static Logger log = Logger.getLogger("cylavan.datamodel.CurrentExperiment");
	
	/**
	 * Null until beginExperiment or updateCurrentExperiment runs. While null, getIdExperiment
	 * gives -1 and hasData gives false.
	 */
	private static Experiment _experiment;
	
	private static int idExperimentType;

	/**
	 * Index 0 holds frame number 1. The whole list is replaced by each reload, not edited in
	 * place.
	 */
	private static ArrayList<Frame> _frames;
	
	/**
	 * Loaded lazily by getDefaultPalette and replaced by setDefaultPalette, so later reads skip
	 * the database.
	 */
	private static ArrayList<PaletteColor> _palette;
	
	public static int getIdExperimentType() {
		return idExperimentType;
	}
	
	/**
	 * Only type ids 1 and 2 have labels. Any other value, including the default 0, gives
	 * "Unknown?".
	 */
	public static String getIdExperimentTypeDesc() {		
		if(idExperimentType==1)
			return "iBeam"; 
		else
			if(idExperimentType==2)
				return "3D Lattice";
			else
				return "Unknown?";
	}
	
	public static void setIdExperimentType(int id) {
		idExperimentType = id;
	}

	/**
	 * Vraca sve algoritme iz paketa algorithms/optim
	 * */
	public static AlgorithmDesc[] getAllAlgorithms() {
		ArrayList<AlgorithmDesc> algs= new ArrayList<>();
        
		// Only classes under the given package are scanned. Abstract classes are skipped because
		// they can't be instantiated.
		Reflections reflections = new Reflections(
			    ClasspathHelper.forPackage("cylavan.algorithms.optim"), new SubTypesScanner());
		
		Set<Class<? extends IOptimAlgorithm>> classes = reflections.getSubTypesOf(IOptimAlgorithm.class);
		
		for(Class<? extends IOptimAlgorithm> c:classes) {			
			if(!Modifier.isAbstract(c.getModifiers())) {
				try {
			    	// getDeclaredMethod sees only methods declared on c itself. A class that
			    	// inherits getName, or lacks a public no-arg constructor, throws here and is
			    	// left out after its stack trace is printed.
			    	Method m = c.getDeclaredMethod("getName");
			    	
			    	String name = (String) m.invoke(c.newInstance());
			    	
			    	algs.add(new AlgorithmDesc(name,c.getCanonicalName(),c));
				} catch (Exception e) {
					e.printStackTrace();
				}							
			} 			
		}
		
		// Sorting uses AlgorithmDesc.compareTo, so the array is in display-name order.
		Collections.sort(algs);
		return algs.toArray(new AlgorithmDesc[0]);
	}
	
	/**
	 *Vraca defaultnu paletu, ako je u experiment settings zapamćena korisnikova, vraća u prioritetu tu
	 * */
	public static ArrayList<PaletteColor> getDefaultPalette() {
		
		// Fallback order is the user's saved palette name, then the palette named "Alex's
		// palette", then the first palette DALService lists. Each step runs only if the one before
		// gave null.
		if(_palette==null) {
			String defaultPalette = getSettingValue(AppParams.DEFAULT_PALETTE_NAME);
			if(defaultPalette!=null) {
				_palette = DALService.getPaletteColors(defaultPalette);
			} 
			if(_palette==null) {
				_palette = DALService.getPaletteColors("Alex's palette");
			} 
			if(_palette==null) {
				_palette = DALService.getPaletteColors(DALService.getPalettes().getFirst().getPaletteName());
			}
		}		
		
		return _palette;
	}
	
	public static void setDefaultPalette(String paletteName){		
		// The name is saved before the palette is loaded, so a later getDefaultPalette with an
		// empty cache finds the same choice.
		saveSetting(AppParams.DEFAULT_PALETTE_NAME, paletteName);
		ControlPanel.addStatusMessage("Default palette set to: "+paletteName);
		_palette=DALService.getPaletteColors(paletteName);
	}
	
	public static String getUserName() {
		return "everybody";
	}
	
	/**
	 * -1 means the id has not been looked up yet. The first getIdUser call replaces it, and later
	 * calls skip the database.
	 */
	private static int idUser=-1;
	
	private static int getIdUser() {
		if(idUser==-1)
			idUser = DALService.getIdUserForUsername(getUserName());
		return idUser;
	}
	
	public static boolean saveSetting(String key, Object value) {
		// Settings are stored per user id. That id always resolves from the fixed name returned by
		// getUserName.
		return DALService.saveSetting(getIdUser(), key, value);
	}
	
	public static String getSettingValue(String key) {
		return DALService.getSettingValue(getIdUser(), key);
	}

	public static int getIdExperiment() {
		return (_experiment==null)? -1 : _experiment.getIdExperiment();
	}

	public static String getDbVersion() {
		return DALService.getDbVersion();
	}
	
	public static Experiment getExperiment() {
		return _experiment;
	}

	public static boolean hasData() {

		if (_experiment != null)
			return true;
		return false;
	}
	
	public static Batch[] getAllBatchJobs() {
		return DALService.getAllBatchJobs();
	}

	public static void beginExperiment(String expName, String imagesFolderName) throws Exception {
		// The experiment must be set before initFrames and updateExperimentModified, because
		// getIdExperiment reads _experiment and would otherwise give -1.
		_experiment = DALService.beginExperiment(expName, imagesFolderName);
		_frames = DALService.initFrames(imagesFolderName);
		DALService.updateExperimentModified(getIdExperiment());
	}

	/**
	 * Adds one frame-data
	 */
	public static boolean addFrame(File imageFileName) {
		boolean res =  DALService.addFrame(getIdExperiment(), imageFileName);
		
		// The frame list is reloaded only when the insert succeeded. A reload failure is logged,
		// and the insert result is still returned.
		if(res)
			try {
				reloadFrames();
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		
		return res;
	}

	/**
	 * Saves new images, if any, and reloads the current experiment and its frames.
	 */
	public static void updateCurrentExperiment(String expName, File[] newImages) throws Exception {
		
		// A null or empty array skips saving images. The experiment row is updated in both cases.
		if(newImages!=null && newImages.length > 0) {
			DALService.saveFramesToDatabase(newImages);
		}
		
		_experiment = DALService.updateExperiment(expName, getIdExperiment());
		// Frames are reloaded from the folder of the experiment returned by the update, not from
		// the old one.
		_frames = DALService.initFrames(_experiment.getImagesFolderName());
		
	}

	public static boolean deleteExperiment(int idExperiment) {
		return DALService.deleteExperiment(idExperiment);
	}
	
	/**
	 * Deletes frame and all associated with it.
	 * */
	public static boolean deleteFrame(int frameNo) {
		// frameNo must lie in 1..getFrameCount(). Otherwise getFrame returns null and this line
		// throws NullPointerException.
		boolean res = DALService.deleteFrame(getFrame(frameNo).getIdFrame());
		
		if(res)
			try {
				reloadFrames();
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		
		return res;
	}

	
	/**
	 * Tries to delete Roi name roiName from database.
	 * */
	public static boolean deleteRoi(int frameNo, String roiName) {
		int idFrame = getFrame(frameNo).getIdFrame();
		return DALService.deleteRoi(idFrame, roiName);
	}
	
	public static boolean deleteBatch(int idBatch) {
		return DALService.deleteBatch(idBatch);
	}
	
	public static boolean deleteFitParams(int idParams) {
		return DALService.deleteFitParams(idParams);
	}

	public static void reloadFrames() throws Exception {
		// Needs an open experiment, since getExperiment() is dereferenced directly.
		_frames = DALService.initFrames(getExperiment().getImagesFolderName());
	}

	public static int getFrameCount() {
		// Gives 0 before any experiment is loaded, so it is safe to call at startup.
		return (_frames == null) ? 0 : _frames.size();
	}

	// vraca model i name modela koji pripada tipu eksperimenta
	public static LinkedList<Pair<Class<? extends ICylavanModel>, String>> getModels() {
		// Finds concrete, non-anonymous ICylavanModel types whose model type equals the current
		// experiment type.
		LinkedList<Pair<Class<? extends ICylavanModel>, String>> rv = new LinkedList<>();

						
		// The whole cylavan.algorithms package is scanned. For each class, one fresh instance
		// supplies getModelType, and a second one supplies getModelName only when the type
		// matches. For example, with experiment type 2, only models whose getModelType returns 2
		// are listed. A class that throws, or that inherits either method instead of declaring it,
		// is skipped after its stack trace is printed.
		Reflections reflections = new Reflections(ClasspathHelper.forPackage("cylavan.algorithms"),new SubTypesScanner());
			    		
		Set<Class<? extends ICylavanModel>> classes = reflections.getSubTypesOf(ICylavanModel.class);
		
		for(Class<? extends ICylavanModel> c:classes) {			
			if(!Modifier.isAbstract(c.getModifiers()) && c.isAnonymousClass()==false) {
				try {
					
					Method m = c.getDeclaredMethod("getModelType");			
			    	int type = (Integer) m.invoke(c.newInstance());
			    	
			    	if(type==getIdExperimentType()) {
			    		m = c.getDeclaredMethod("getModelName");			
				    	String name = (String) m.invoke(c.newInstance());
						
						Pair<Class<? extends ICylavanModel>, String> p = new Pair(c,name);
						rv.add(p);			    		
			    	}
								
				} catch (Exception e) {
					e.printStackTrace();
				}							
			} 			
		}			

		return rv;
	}

	public static LinkedList<String> getModelsForFrame(int frameNo) {
		return DALService.getModelsForIdFrame(getFrame(frameNo).getIdFrame());
	}
	
	public static Frame getFrame(int frameNo) {
		// Converts the 1-based frame number to a list index. For example, frameNo 1 reads index 0,
		// and 0 or a number above the count gives null.
		return (frameNo > 0 && frameNo <= _frames.size()) ? _frames.get(frameNo - 1) : null;
	}
	
	public static Frame getFrameForFrameId(int idFrame) {
		// Linear search by database id rather than by frame number. Gives null when no frame has
		// that id.
		for(Frame f:_frames) {
			if(f.getIdFrame()==idFrame)
				return f;
		}		
		return null;
	}

	// Vraca sve Rois koji pripadaju dotičnom Frameu
	public static LinkedList<cylavan.db.beans.Roi> getRoisForFrame(int frameNo) {
		return DALService.getRoisForFrame(getIdExperiment(), frameNo);
	}

	// Vraca sve Parametre koji pripadaju dotičnom Frameu
	public static LinkedList<FitParams> getParamsForFrame(int frameNo, String modelClassName) {		
		return DALService.getFitParamsForFrame(getFrame(frameNo), modelClassName);
	}

	// Vraca sve Rezultate koji pripadaju dotičnom Parametru
	public static LinkedList<Result> getResultsForParam(int idParams) {
		return DALService.getResultsForParam(idParams);
	}

	public static FitParams getParamsForFrameAndParamName(int frameNo, String paramName) {
		// Exactly one match is required. No match or several matches both give null.
		LinkedList<FitParams> rv = DALService.getFitParamsForFrame(getFrame(frameNo), paramName, null,null);
		if(rv.size()==1)
			return rv.getFirst();
		
		return null;
	}

	public static FitParams getLastParamsForModel(String modelCannonicalName) {
		// Finds the parameter name last used for the model anywhere, then searches with a null
		// frame so every frame counts. The result is kept only if it is unique.
		String paramName = DALService.getGlobalLastFitParamName(modelCannonicalName);
		if(paramName!=null) {
			LinkedList<FitParams> rv = DALService.getFitParamsForFrame(null, paramName, null,null);
			if(rv.size()==1)
				return rv.getFirst();			
		}else
			return null;
		
		return null;
	}
	
	public static FitParams getParams(int idParams) {
		
		// Lookup by primary key through the same query, with all other filters null.
		LinkedList<FitParams> rv= DALService.getFitParamsForFrame(null, null,idParams,null);		
		if(rv.size()==1)
			return rv.getFirst();
		
		return null;
	}
	/**
	 * Returns ImageJ Rois for provided frame.
	 * */
	public static LinkedList<ij.gui.Roi> getImageJRoisForFrame(int frameNo) {
		
		LinkedList<ij.gui.Roi> rv = new LinkedList<>();
					
		// The list may contain null entries, because decodeRoi gives null for a row without a blob
		// or one that fails to decode.
		LinkedList<cylavan.db.beans.Roi> dbrois = DALService.getRoisForFrame(getIdExperiment(),frameNo);
				
		for(cylavan.db.beans.Roi r:dbrois) {				
			rv.add(decodeRoi(r));
		}
		return rv;
	}
	
	public static UnionRoiWithLabels getUnionRoiForFrame(int frameNo) {
		
		LinkedList<ij.gui.Roi> rois = getImageJRoisForFrame(frameNo);		
		
		return new UnionRoiWithLabels(rois);
	}

	public static boolean updateBatchItemCompleted(BatchFitParam item, long time) {
		return DALService.updateBatchItemCompleted(item.getIdBatch(),item.getIdParams(),time);
	}


	public static boolean updateRasterSize(int frameNo, int rasterSize) {
		
		// The database is written first. The cached Frame changes only on success, so memory never
		// shows a value the database rejected. The same order holds for updateY0, updateSp and
		// updateIntensityRange.
		boolean rv = DALService.updateRasterSize(getIdExperiment(),frameNo,rasterSize);
		if(rv) {
			getFrame(frameNo).setRasterSize(rasterSize);
		}
		return rv;
	}
	
	public static boolean updateY0(int frameNo, int y0) {
		
		boolean rv = DALService.updateY0(getIdExperiment(),frameNo,y0);
		if(rv) {
			getFrame(frameNo).setY0(y0);
		}
		return rv;
	}
	
	public static boolean updateSp(int frameNo, int sp) {
		
		boolean rv = DALService.updateSp(getIdExperiment(),frameNo,sp);
		if(rv) {
			getFrame(frameNo).setSp(sp);
		}
		return rv;
	}
	
	

	public static boolean updateIntensityRange(int frameNo, long minIntensity, long maxIntensity) {
		
		boolean rv = DALService.updateIntensityRange(getFrame(frameNo).getIdFrame(),minIntensity,maxIntensity);
		if(rv) {
			getFrame(frameNo).setMinIntensity(minIntensity);
			getFrame(frameNo).setMaxIntensity(maxIntensity);
		}
		return rv;
	}

	public static boolean updateAlgorithmsForFrame(int frameNo, AlgorithmDesc[] algs) {
		Frame f = getFrame(frameNo);
		// After a successful save, the frame's cached algorithms are rebuilt from algs. A null or
		// empty array leaves an empty array, not null.
		boolean rv = DALService.updateAlgorithmsForFrame(f.getIdFrame(),algs);
		if(rv) {
			LinkedList<FrameAlgorithm> arr = new LinkedList<>();

			if(algs!=null && algs.length>0) {
				for(AlgorithmDesc a:algs)
					arr.add(a.toFrameAlgorithm(f.getIdFrame()));
			}
						
			f.setAlgorithms(arr.toArray(new FrameAlgorithm[0]));
		}
		
		return rv;
	}
	
	/**
	 * Return the algorithms that are saved for frame 
	 * */
	public static AlgorithmDesc[] getSavedFrameAlgorithms(int frameNo) {
	
		LinkedList<AlgorithmDesc> algsToRestore = new LinkedList<AlgorithmDesc>();
		
		FrameAlgorithm[] savedAlgs =  getFrame(frameNo).getAlgorithms();				
		// match against all possible Algs
		if(savedAlgs!=null && savedAlgs.length>0) {
			
			// Looping over the discovered algorithms first keeps the result in display-name order.
			// The break adds each candidate at most once, even when its name is saved twice. Saved
			// class names that match no discovered class are dropped.
			for(AlgorithmDesc candidate : getAllAlgorithms()) {					
				for(FrameAlgorithm saved : savedAlgs) {
					
					if(candidate.getCanonicalName().equals(saved.getAlgorithmClassName())) {
						
						algsToRestore.add(candidate);
						break;
					}					
				}			
			}			
			
	    }
		
		return algsToRestore.toArray(new AlgorithmDesc[0]);
	}

	/**
	 * Checks if there are parameteres in DB, if there aren't saves them.
	 * @return True if saved, False otherwise.
	 */
	public static boolean checkSave(AbstractCylavanParam params, String modelClassName, int frameNo, boolean guessName) {
		
		// Existence is checked by the frame id plus the full hash name of the parameters.
		if(DALService.paramsExist(getFrame(frameNo).getIdFrame(),params.getFullHashName()) == false) {
			
			ControlPanel.addStatusMessage("New parametars, saving to DB...");
			
			String desc;
			if(guessName) {
				desc = "Guess "+params.getAbbrHashName(); 
			} else {
				// If the user cancels, JOptionPane returns null, and that null is passed on as the
				// description.
				desc = JOptionPane.showInputDialog("Please give a friendly description of these params:", "(none)");
			}
						
			return (DALService.saveParamsForFrame(params, getFrame(frameNo).getIdFrame(), desc, modelClassName));			
		} else {
			ControlPanel.addStatusMessage("Existing parametars, saving not necessary."); 
			// Returns false both here and when the save fails, so false alone doesn't show which
			// case happened.
			return false;
		}
		
	}
	
	public static boolean saveResults(double[] result, String algName, double mse, int idParams) {
		return DALService.saveResults(result,algName,mse,idParams);
	}

	public static boolean saveBatch(String batchName, ArrayList<BatchItem> items, int idFrame) {
		return DALService.saveBatch(batchName,items,idFrame);
	}
	
	public static boolean saveROI(ij.gui.Roi roi, int frameNo, String name) {
		cylavan.db.beans.Frame frame = getFrame(frameNo);
		try {
	        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
	        // The ROI is serialised to bytes in ImageJ's ROI format. The database stores those
	        // bytes under the given name for the frame, and decodeRoi reverses this.
	        RoiEncoder encoder = new RoiEncoder(bStream);
	          
			encoder.write(roi);
			return (DALService.updateRoiForFrame(new cylavan.db.beans.Roi(frame.getIdFrame(), bStream.toByteArray(), name)));
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}		
	}
	
	public static LinkedList<Color> getPalette(int idPalette) {
		return DALService.getPalette(idPalette);
	}
	

	private static ImagePlus getImageForPath(String absolutePathName, int frameNo) {		
		try {

			log.debug("getImageForPath: loading "+absolutePathName);

			// Opener returns null for an unreadable or missing file. The user is told, and a blank
			// 400x400 8-bit image stands in. Only an exception makes this method return null.
			ImagePlus ip = new Opener().openImage(absolutePathName);
			if (ip != null)
				ip.setTitle("Frame:" + frameNo);
			else {
				JOptionPane.showMessageDialog(null, "Cannot find image: "+absolutePathName, "Info",
						JOptionPane.INFORMATION_MESSAGE);
				ip = IJ.createImage("Cannot find image: "+absolutePathName, 400, 400, 1, 8);
			}
			return ip;
		} catch (Exception e) {
			log.error("getImageForPath absolutePathName = "+absolutePathName, e);
			e.printStackTrace();
		}
		return null;
		
	}

	public static ImagePlus getOrigImageImagePlus(int frameNo, @SuppressWarnings("unused") String altFormat) {
		return getImageForPath(getFrameAbsFilename(frameNo),frameNo);
	}

	public static String getFrameAbsFilename(int frameNo) {
		return getExperiment().getImagesFolderName() + File.separatorChar + getFrame(frameNo).getOrigImageFileName();
	}
	
	private static String TO_FIT_PREFIX="fit_";
	
	public static String getFrameToFitAbsFilename(int frameNo) {
		// The image to fit sits beside the original with a "fit_" prefix. For example, a.tif maps
		// to fit_a.tif in the same folder.
		return getExperiment().getImagesFolderName() + File.separatorChar + TO_FIT_PREFIX +getFrame(frameNo).getOrigImageFileName();
	}

	public static ImagePlus getNewColorImagePlusWindow(int frameNo) {
		ImagePlus ip;
		
		try {
			// If the file can't be opened, setTitle on a null result throws. The catch then builds
			// a 100x100 color placeholder, so this method never returns null.
			ip = new Opener().openImage(getFrameAbsFilename(frameNo));
			ip.setTitle("Frame:" + frameNo + " File:" +getFrame(frameNo).getOrigImageFileName() );
		} catch(Exception e) {
			//creating dummy imageplus
			ImageProcessor proc = new ColorProcessor(100,100);
			ip = new ImagePlus("Frame:" + frameNo + " missing, error, could not open.",proc);
		}
		
					
		return ip;
	}
	
	public static ImagePlus getNewToFitColorImagePlus(int frameNo) {
		// Unlike getNewColorImagePlusWindow, this returns null when the file can't be opened.
		ImagePlus ip = new Opener().openImage(getFrameToFitAbsFilename(frameNo)); 
		if (ip != null)
			ip.setTitle("To fit, frame:" + frameNo + " File:" +getFrameToFitAbsFilename(frameNo) );
		
		return ip;
	}
	
	public static ij.gui.Roi getRoiForFrame(String name, int frameNo) {
		return decodeRoi(DALService.getRoiForFrame(getIdExperiment(),frameNo, name));
		
	}
	
	private static ij.gui.Roi decodeRoi(cylavan.db.beans.Roi dbRoi) {
		if(dbRoi!=null && dbRoi.getRoiBlob()!=null) {
			// Appending "" turns a null ROI name into the text "null" instead of passing null to
			// the decoder.
			RoiDecoder decoder = new RoiDecoder(dbRoi.getRoiBlob(),dbRoi.getRoiName()+"");
			
			try {
				return decoder.getRoi();
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null, "Error restoring ROI.", "Info",
						JOptionPane.INFORMATION_MESSAGE);
				log.error(e);				
				e.printStackTrace();
				return null;
			}
			
		}
		return null;
	
	}
	
	

	public static void main(String[] args) {
		new CurrentExperiment();
		// Prints the discovered algorithms to the console, which checks classpath scanning without
		// the GUI.
		S.out(S.arrayToString(getAllAlgorithms(), 1000));
	}
}
