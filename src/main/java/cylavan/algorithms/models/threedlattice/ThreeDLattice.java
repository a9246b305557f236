/*
 * Fits a 3D lattice scattering model to a flipped image. init stores the flipped image and raster,
 * then buildEstimatorAndComputer derives angles, converts probed pixel indices to detector y and z
 * coordinates, and maps them through transformRaster into scattering-vector matrices. It then
 * drops points below the intensity threshold and hands the result to a ThreeDLatticeParacrystalFit
 * and an LsqFitter. compute evaluates the fit on the kept probe points, and getFitImage evaluates
 * it on a regular grid. The 22 fit parameters are addressed by position in _fitParamNames, and
 * init must run before any method that reads the parameters or the computer.
 */
package cylavan.algorithms.models.threedlattice;

import cylavan.algorithms.AbstractCylavanParam;
import cylavan.algorithms.ICylavanModel;
import cylavan.algorithms.LsqFitter;
import cylavan.algorithms.MatrixAndAxis;
import cylavan.algorithms.Probe;
import cylavan.gui.IMessageListener;
import cylavan.matlib.CMatrix;
import cylavan.matlib.Matrix;
import cylavan.matlib.Vector;
import cylavan.matlib.VectorFilterFunctions;
import cylavan.util.S;

import java.lang.reflect.Field;
import java.util.LinkedList;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.complex.Complex;
import org.apache.log4j.Logger;

/**
 * 3D lattice model implementation
 *
 */

public class ThreeDLattice implements ICylavanModel {
	static Logger log = Logger.getLogger("cylavan.algorithms.models.modelone.ModelOne");

	private ThreeDLatticeParams _params;
	/**
	 * Evaluates the model on the filtered probe points; built in buildEstimatorAndComputer and
	 * used by compute.
	 */
	private ThreeDLatticeParacrystalFit _computer;
	private MultivariateFunction _estimator;
	private IMessageListener _listener;
	private Matrix _orig;
	private Matrix _rastermat;


	@Override
	public String getModelName() {
		return "3D Lattice";
	}

	// Convenience method
	@Override
	public Matrix getOrigImage() {
		return _orig;
	}

	/**
	 * NaN fails both comparisons and yields 0, as does zero of either sign.
	 */
	public short signum(double broj) {
		if (broj > 0.) return (short) 1;
		if (broj < 0.) return (short) (-1);
		return 0;

	}

	@Override
	public void init(AbstractCylavanParam params, Matrix orig, Matrix rastermat) {
		log.debug("initializing ThreeDLattice model for:" +params);
		_params = (ThreeDLatticeParams) params;
		// Image and raster are flipped the same way so their pixels stay aligned, and every later
		// step, including getFitImage's row and column counts, uses the flipped forms.
		_orig = orig.flip();
		_rastermat = rastermat.flip();
		buildEstimatorAndComputer();
	}

	private void notify(String msg) {
		if(_listener != null)
			_listener.notify(msg);
	}

	private void buildEstimatorAndComputer() {
		ThreeDLatticeParams p = _params;
		// alpha and the three radian angles are written back into the shared parameter object, so
		// the paracrystal fit built below can read them from there.
		p.alpha = Math.atan((p.sp - p.z0) * p.pix_size / p.el);
		double zl = -1. * (0.5 * (p.sp + p.z0));
		double yl = -1.0 * p.y0;
		// Degrees to radians, for example 90 becomes π/2.
		p.kut_z1 = p.kut_poc * Math.PI / 180.;
		p.kut_z2 = p.kut_kraj * Math.PI / 180.;
		p.kut_z3 = p.step_angle * Math.PI / 180.;
		Probe probe = new Probe(_orig.zScalarMult(_rastermat));
		// Pixel indices become detector coordinates as index plus one, shifted by |yl| or |zl|,
		// times the pixel size; with y0 = 100, column 0 maps to -99·pix_size.
		ThreeDLatticeInternalParams QProbe = transformRaster(new Matrix(probe.getColumnIndexValues().plus(1.0).minus(Math.abs(yl)).times(p.pix_size)), new Matrix(probe.getRowIndexValues().plus(1.0).minus(Math.abs(zl)).times(p.pix_size)), null);
		Vector DataFit = probe.getValues();
		// keep only points whose intensity is at least int_excl
		int[] idxs = DataFit.getFilterIndexes(VectorFilterFunctions.greaterOrEqualTo(p.int_excl));
		// The same index set is applied to all five matrices and to the data, so entry i still
		// refers to the same pixel in each.
		QProbe.QX = QProbe.QX.viewSelection(idxs);
		QProbe.QY = QProbe.QY.viewSelection(idxs);
		QProbe.QZ = QProbe.QZ.viewSelection(idxs);
		QProbe.TF = QProbe.TF.viewSelection(idxs);
		QProbe.K_TIL = QProbe.K_TIL.viewSelection(idxs);
		DataFit = DataFit.viewSelection(idxs);
		// xFit is built only from the number of kept points; the model values come from _computer,
		// which already holds the filtered matrices.
		Vector xFit = new Vector(1, (int) DataFit.size());
		_computer = new ThreeDLatticeParacrystalFit(QProbe, p);
		LsqFitter fitter = new LsqFitter(this, xFit, DataFit);
		fitter.resetCounter();
		_estimator = fitter;
	}

	/**
	 * With k = 2π/λ and detector distance el, psi = atan(y/el), zc = z·cos(aj) and af =
	 * atan(zc/√(y²+el²)) give the exit angles, from which QX and QY follow directly.
	 */
	private ThreeDLatticeInternalParams transformRaster(Matrix inParamY, Matrix inParamZ, String dumpCSVFolder) {
		double eL = _params.el;
		// aj uses the same formula as alpha in buildEstimatorAndComputer.
		double aj = Math.atan((_params.sp - _params.z0) *_params.pix_size/eL);
		double ak = 2 * Math.PI / _params.lamda;
		Complex cmpxCdsq = _params.cds;
		Matrix matPsi = inParamY.div(eL).atan();
		Matrix matZc = inParamZ.times(Math.cos(aj));
		Matrix matAf = matZc.div(inParamY.square().plus(eL * eL).sqrt()).atan();
		ThreeDLatticeInternalParams result = new ThreeDLatticeInternalParams();
		result.QX = matAf.cos().times(matPsi.cos()).minus(Math.cos(aj)).times(ak);
		result.QY = matAf.cos().times(matPsi.sin()).times(ak);
		Matrix matAkfz = matAf.sin().times(ak);
		// Incident z-component -k·√(sin²aj − 2·cds + cds²), a complex scalar because cds is
		// complex.
		Complex ckiz = cmpxCdsq.multiply(-2).add(Math.pow(Math.sin(aj), 2.0)).add(cmpxCdsq.pow(2.0)).sqrt().multiply(-1.0 * ak);
		Matrix signumZ = matZc.signum();
		// Exit z-component k·√(sin²af − 2·cds + cds²), signed by zc so that points with negative
		// zc get the negative root.
		CMatrix cmatCkfz = new CMatrix(matAf.sin().square()).plus(cmpxCdsq.multiply(-2).add(cmpxCdsq.pow(2.0))).sqrt().times(ak).times(signumZ);
		// QZ is exit minus incident z-component; TF = 2·akfz/(akfz+ckfz) and K_TIL = ckfz − akfz
		// compare the complex exit component with the real one, akfz = k·sin af.
		result.QZ = cmatCkfz.minus(ckiz);
		result.TF = new CMatrix(matAkfz).div(new CMatrix(matAkfz).plus(cmatCkfz)).times(2.0);
		result.K_TIL = cmatCkfz.minus(matAkfz);
		return result;
	}

	@Override
	public MultivariateFunction getEstimator() {
		return _estimator;
	}

	/**
	 * Order matters: position i in every fit vector, bound array and guess array belongs to the
	 * name at i, and each name must be a public field of ThreeDLatticeParams.
	 */
	private static String[] _fitParamNames = new String[] {"c_wh", "bckg", "a1", "a2", "c0", 
			"phi", "siga1x", "siga2x", "siga3x",
			"Rlx", "Rly", "Rv", "em", 
			"sigma", "a3z", "Nx",
			"cdd_shell1_real", "cdd_shell2_real",
			"qd_rad_shell_a", "oc_shell_shift", "cdd_core_real",
			"ans_fact_f"}; // must match fields to be used in fitting exactly
	
	/**
	 * Fills all 22 named fields from p in order. int fields get p+0.5 cast to int, so 2.4 becomes
	 * 2 and 2.6 becomes 3, while -2.6 gives -2.1, truncated to -2. Field errors are printed and
	 * leave the default, and any other field type throws.
	 */
	public static ThreeDLatticeParams fitVectorToParamObject(Vector p) {
		ThreeDLatticeParams obj = new ThreeDLatticeParams();
		for (int i = 0; i < _fitParamNames.length; i++) {
			try {
				Field f = obj.getClass().getField(_fitParamNames[i]);
				if (f.getType().getName() == "double") { // TODO Generalize
					obj.setDoubleValue(_fitParamNames[i], p.get(i));
				}
				else if(f.getType().getName() == "int") {
					obj.setIntValue(_fitParamNames[i], (int)(p.get(i)+0.5));
				}	
				else throw new RuntimeException("Type "+f.getType().getName() + " not supported for fitting.");
			} catch (NoSuchFieldException | SecurityException
							| IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}

	@Override
	public String[] getFitParamNames() {
		return _fitParamNames;
	}

	@Override
	public double getFitParamByName(Vector p, String name) {
		// Linear search; the returned value is taken from p at the name's index.
		for (int i = 0; i < _fitParamNames.length; i++) {
			if(name.equals(_fitParamNames[i])){
				return p.get(i);
			}
		}
		throw new RuntimeException("Unknown fit param name: "+name+". Must be one of these: "+S.arrayToCommaDelimitedString(_fitParamNames));
	}

	@Override
	public double[] getUBounds() {
		ThreeDLatticeParams p = _params;
		// Each bound is read from the parameter object by name, in _fitParamNames order.
		double[] rv = new double[getFitParamNames().length];
		for(int i = 0; i < getFitParamNames().length; i++) {
			rv[i] = p.ub(getFitParamNames()[i]);
		}
		return rv;
	}

	@Override
	public double[] getLBounds() {
		ThreeDLatticeParams p = _params;
		double[] rv = new double[getFitParamNames().length];
		for(int i = 0; i < getFitParamNames().length; i++) {
			rv[i] = p.lb(getFitParamNames()[i]);
		}
		return rv;
	}

	@Override
	public LinkedList<double[]> getInitialGuesses() {
		ThreeDLatticeParams p = _params;
		double[] rv = new double[getFitParamNames().length];
		for(int i = 0; i < getFitParamNames().length; i++) {
			try {
				// Each value is read as an object and parsed from its text; a value that cannot be
				// parsed is reported and its slot stays 0.0.
				rv[i] = Double.parseDouble(p.getValue(getFitParamNames()[i]).toString());
			}
			catch(NumberFormatException e) {
				S.out("Param "+getFitParamNames()[i]+
						" value " + p.getValue(getFitParamNames()[i]).toString() + 
						" cannot be parsed as double?");
				e.printStackTrace();
			}
		}
		LinkedList<double[]> guesses = new LinkedList<>();
		guesses.add(rv);
		return guesses;
	}

	@Override
	public void setListener(IMessageListener l) {
		_listener = l;
	}

	@Override
	public double[] compute(double[] params) {
		// Valid only after init, since _computer is created there; the model matrix is returned
		// flattened to an array.
		return _computer.compute(new Vector(params)).toVector();
	}

	@Override
	public MatrixAndAxis getFitImage(int resolution, double[] params) {
		ThreeDLatticeParams p = _params;
		// Grid step chosen so that resolution samples span the image width; for example 512
		// columns, resolution 256 and pixel size 0.1 give 0.2.
		double s3 = (((double) _orig.columns()) / ((double) resolution)) * p.pix_size;
		double yl = -p.y0;
		double yr = _orig.rows() - Math.abs(yl);
		Vector y_l = new Vector(new double[]{p.pix_size * yl, p.pix_size * yr, p.step_yz});
		double y1 = y_l.get(0);
		double zl = -1. * (0.5 * (p.sp + p.z0));
		double zr = _orig.columns() - Math.abs(zl);
		Vector z_l = new Vector(new double[]{p.pix_size * zl, p.pix_size * zr, p.step_yz});
		double z1 = z_l.get(0);
		// Each column holds one y value, starting at pix_size·yl = -pix_size·y0 and rising by s3
		// per column.
		Matrix y = new Matrix(resolution, resolution);
		double d = y1;
		for(int col = 0; col < resolution; col++) {
			y.assignRange(0, resolution - 1, col, col, d);
			d += s3;
		}
		// Each row holds one z value, starting at pix_size·zl and rising by s3 per row.
		Matrix z = new Matrix(resolution, resolution);
		double d1 = z1;
		for(int row = 0; row < resolution; row++) {
			z.assignRange(row, row, 0, resolution - 1, d1);
			d1 += s3;
		}
		ThreeDLatticeInternalParams QAll = transformRaster(y, z, null);
		// A separate paracrystal fit over the full grid; no intensity threshold is applied here,
		// unlike for the probe points.
		ThreeDLatticeParacrystalFit fitter = new ThreeDLatticeParacrystalFit(QAll, p);
		Matrix image = fitter.compute(new Vector(params));
		// Negative model values are clamped to 0 before the image is returned.
		for(int r = 0; r < image.rows(); r++)
			for(int c = 0; c < image.columns(); c++)
				if(image.getQuick(r,c)<0)
					image.setQuick(r, c, 0);
		// The axes are QY along row 0 and the real part of QZ down column 0, both multiplied by
		// 10.
		return new MatrixAndAxis(image,  QAll.QY.times(10.).rowToVector(0), QAll.QZ.getReal().times(10.).colToVector(0));
	}

	@Override
	public AbstractCylavanParam getNewParamsInstance(int rasterSize, int y0, int sp) {
		return new ThreeDLatticeParams(rasterSize, y0, sp);
	}

	@Override
	public int getModelType() {
		return MODEL_TYPE_3DLATTICE;
	}

}
