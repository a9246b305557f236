/*
 * Sets up a least-squares fit of an ion-beam scattering model to a measured image. init stores the
 * parameters and flipped images, then buildEstimatorAndComputer maps each pixel to
 * wavevector-transfer components through transformRaster, keeps only points bright enough, and
 * wraps them in an LsqFitter returned by getEstimator. compute and getFitImage both evaluate
 * IonBeamOneParacrystalFit, over the kept points or over a fresh square grid. The order of
 * _fitParamNames fixes which index of a parameter vector holds which parameter, for lookup, bounds
 * and initial guesses alike. Every method that reads _params or _computer needs init to have run
 * first.
 */
package cylavan.algorithms.models.IonBeamOne;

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

public class IonBeamOne implements ICylavanModel
{
	static Logger log = Logger.getLogger("cylavan.algorithms.models.modelone.ModelOne");
	
	private IonBeamOneParams _params;
    private IonBeamOneParacrystalFit _computer;
    private MultivariateFunction _estimator;
    private IMessageListener _listener;
    
    private Matrix _orig;
    private Matrix _rastermat;
    
    public String getModelName()
    { return "Ion Beam One"; }
    
    public Matrix getOrigImage()
    { return _orig; }
    
    /**
     * Stores the parameters and the flipped images, then builds the estimator used for fitting.
     */
	public void init(AbstractCylavanParam params, Matrix orig, Matrix rastermat)
    {
        log.debug("initializing OneModel model for:" + params);
        
        // A params object of any other subclass fails this cast with a ClassCastException.
        _params = (IonBeamOneParams) params;
        
        
        // From here on getOrigImage returns the flipped matrix, not the one passed in.
        _orig = orig.flip();
        _rastermat = rastermat.flip();
        // Must run after the three fields are set, since it reads all of them.
        buildEstimatorAndComputer();
    }
    
    /**
     * Messages are silently dropped while no listener is set.
     */
    private void notify(String msg)
    {
        if (_listener != null)
            _listener.notify(msg);
    }
    
    private void buildEstimatorAndComputer()
    {
    	IonBeamOneParams p = _params;
    	
        // This writes derived values back into the shared params object; the three angles go from
        // degrees to radians, e.g. 180 becomes π.
        p.alpha = Math.atan((p.sp - p.z0) * p.pix_size / p.el);

        // zl is minus the midpoint of sp and z0, e.g. sp=100, z0=20 gives zl=-60, so row index 59
        // becomes 59+1-60=0 before scaling by pix_size.
        double zl = -0.5 * (p.sp + p.z0);
        double yl = -(p.y0);
        p.kut_z1 = p.kut_poc * Math.PI / 180;
        p.kut_z2 = p.kut_kraj * Math.PI / 180;
        p.kut_z3 = p.step_angle * Math.PI / 180;
        
        Probe probe = new Probe(_orig.zScalarMult(_rastermat));
        
        // Column indices become the Y axis and row indices the Z axis, each shifted to 1-based,
        // offset and scaled to physical units.
        IonBeamOneInternalParams QProbe = transformRaster(
        		new Matrix(probe.getColumnIndexValues().plus(1.0).minus(Math.abs(yl)).times(p.pix_size)),
        		new Matrix(probe.getRowIndexValues().plus(1.0).minus(Math.abs(zl)).times(p.pix_size)),
        		null
        	);
        
        Vector DataFit = probe.getValues();
        
        // Filter all the arrays for to select only sufficently large intensities
        int[] idxs = DataFit.getFilterIndexes(VectorFilterFunctions.greaterOrEqualTo(p.int_excl));
        
        QProbe.QX = QProbe.QX.viewSelection(idxs);
        QProbe.QY = QProbe.QY.viewSelection(idxs);
        QProbe.QZ = QProbe.QZ.viewSelection(idxs);
        QProbe.TF = QProbe.TF.viewSelection(idxs);
        QProbe.K_TIL = QProbe.K_TIL.viewSelection(idxs);
        DataFit = DataFit.viewSelection(idxs);
        
        // Build x-vector with a sequential integers.
        Vector xFit = new Vector (1,(int)DataFit.size());
        
        _computer = new IonBeamOneParacrystalFit(QProbe,p);
        LsqFitter fitter = new LsqFitter(this, xFit, DataFit);
        fitter.resetCounter();
        _estimator = fitter;
    }
    
    /*
     * The axes of the given Matrix parameters are assumed to be in pixel scale.
     * This method transform to Q units.
     */
    private IonBeamOneInternalParams transformRaster(Matrix inParamY, Matrix inParamZ, String dumpCSVFolder)
	{
		double eL = _params.el;
		// aj is the same angle stored as alpha in buildEstimatorAndComputer, and ak=2π/λ is the
		// wavenumber.
		double aj = Math.atan((_params.sp - _params.z0) * _params.pix_size / eL);
		double ak = 2 * Math.PI / _params.lamda;
		Complex cmpxCdsq = _params.cds;

		// Define orientation matrices for CYLAVAN image
		Matrix matPsi = inParamY.div(eL).atan();
		// matPsi is atan(y/eL); matAf is atan(z·cos(aj)/sqrt(y²+eL²)).
		Matrix matZc = inParamZ.times(Math.cos(aj));
		Matrix matAf = (matZc.div(((inParamY.square().plus(eL*eL)).sqrt()))).atan();

		IonBeamOneInternalParams result = new IonBeamOneInternalParams();

		// Calculate three independent componenets of wavevector transfer
		result.QX = ((matAf.cos().times(matPsi.cos())).minus(Math.cos(aj))).times(ak); // qX
		result.QY = (matAf.cos().times(matPsi.sin())).times(ak);	// qY
		Matrix matAkfz = (matAf.sin()).times(ak);		// K_FZ
		// K_IZ=−ak·sqrt(sin²aj−2cds+cds²) in complex arithmetic, since cds is complex; the K_FZ
		// line below uses sin²af in place of sin²aj.
		Complex ckiz = cmpxCdsq.multiply(-2).add(Math.pow(Math.sin(aj), 2.0)).add(cmpxCdsq.pow(2.0)).sqrt().multiply(-1.0 * ak);	// K_IZ
		CMatrix cmatCkfz = (new CMatrix(matAf.sin().square())).plus(cmpxCdsq.multiply(-2).add(cmpxCdsq.pow(2.0))).sqrt().times(ak); // K_FZ
		result.QZ = cmatCkfz.minus(ckiz);

		// Transmission function
		result.TF = (new CMatrix(matAkfz)).div(new CMatrix(matAkfz).plus(cmatCkfz)).times(2.0).abs().square();
		result.K_TIL = cmatCkfz.minus(matAkfz);		// K_TILDE_FZ
		return result;
	}

    public MultivariateFunction getEstimator()
    { return _estimator; }

    
	
    // Older, longer list of fit parameter names.
    public String[] oldGetFitParamNames()
    {
		return new String[] {
			"c_wh", "a1", "a2", "c0", "phi", "siga1x", "siga1y", "Rlx", "Rv", "em", "sigma", "siga2y", "sigVV", "Nx",
			"siga2x", "bckg", "Rly", "Ny", "Nz", "Nl", "siga3x", "siga3y"
		};
    }
    
	/**
	 * Index i of every fit vector is the parameter named at i, e.g. "phi" is index 4; there are 21
	 * names.
	 */
	private static String[] _fitParamNames =
		new String[] { "c_wh", "a1", "a2", "c0", "phi", "Rlx", "Rv", "em", "sigma",
				       "sigVV", "Nx", "bckg", "Rly", "Ny", "Nz", "Nl", "siga3x", "siga3y",
				       "cdd_shell1_real", "cdd_shell2_real", "cdd_core_real" };

    public String[] getFitParamNames()
    {	 return _fitParamNames; }

    
    /**
     * Linear search; an unknown name throws, listing all valid names.
     */
    public double getFitParamByName(Vector p, String name)
    {
    	for (int i = 0; i < _fitParamNames.length; i++)
		{
    		if (name.equals(_fitParamNames[i]))
    		{
    			return p.get(i);
    		}
		}
    	throw new RuntimeException("Unknown fit param name: " + name + ". Must be one of these: "
    			+ S.arrayToCommaDelimitedString(_fitParamNames));
    }
    
    /**
     * Each field is set by reflection on a new params object, so getField finds only public
     * fields. Int fields are rounded by adding 0.5 and truncating, e.g. 3.6 gives 4, 3.4 gives 3.
     * A missing field is printed and skipped, while an unsupported type throws out of the loop,
     * since RuntimeException is not caught.
     */
    public static IonBeamOneParams fitVectorToParamObject(Vector p)
    {
    	IonBeamOneParams obj = new IonBeamOneParams();
    	
		for (int i = 0; i < _fitParamNames.length; i++)
		{
			try
			{
				Field f = obj.getClass().getField(_fitParamNames[i]);
				if (f.getType().getName() == "double")
				{
	    			obj.setDoubleValue(_fitParamNames[i], p.get(i));
				}
				else if (f.getType().getName() == "int")
				{
	    			obj.setIntValue(_fitParamNames[i], (int)(p.get(i) + 0.5));
				}
				else
				{
					throw new RuntimeException("Type " + f.getType().getName() + " not supported for fitting.");
				}
				
			}
			catch (NoSuchFieldException | SecurityException | IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
    	
    	return obj;
    }

    /*
     * @see cylavan.algorithms.ICylavanModel#getUBounds()
     */
    public double[] getUBounds()
    {
    	// Bounds come from the params object, in _fitParamNames order.
    	IonBeamOneParams p = _params;
        double[] rv = new double[getFitParamNames().length];
        for (int i = 0; i < getFitParamNames().length; i++)
        {
        	rv[i] = p.ub(getFitParamNames()[i]);
        }
        return rv;
    }

    /*
     * @see cylavan.algorithms.ICylavanModel#getLBounds()
     */
    public double[] getLBounds()
    {
    	IonBeamOneParams p = _params;
        double[] rv = new double[getFitParamNames().length];
        for (int i = 0; i < getFitParamNames().length; i++)
        {
        	rv[i] = p.lb(getFitParamNames()[i]);
        }
        return rv;
    }

    public LinkedList<double[]> getInitialGuesses()
    {
    	IonBeamOneParams p = _params;
        
        double[] rv = new double[getFitParamNames().length];
        
        for (int i = 0; i < getFitParamNames().length; i++)
        {
        	try
			{
				// Each guess is the parameter's current value parsed from its string form; one
				// that fails to parse stays 0.0 after the stack trace is printed.
				rv[i] = Double.parseDouble(p.getValue(getFitParamNames()[i]).toString());
			}
        	catch (NumberFormatException e)
			{
        		S.out("Param " + getFitParamNames()[i] + " value " + p.getValue(getFitParamNames()[i]).toString() +
        			" cannot be parsed as double?");
				e.printStackTrace();
			}
        }

        // Only one starting point is returned.
        LinkedList<double[]> guesses = new LinkedList<double[]>();
        guesses.add(rv);
        return guesses;
    }

    public void setListener(IMessageListener l)
    { _listener = l; }

    /**
     * Evaluates the model only at the points kept by the intensity filter.
     */
    public double[] compute(double[] params)
    { return _computer.compute(new Vector(params)).toVector(); }

    
    
    
    public MatrixAndAxis getFitImage(int resolution, double[] params)
    {
        // A negative resolution means the larger image dimension, e.g. 300×200 gives 300.
        if (resolution < 0)
            resolution = Math.max(getOrigImage().rows(), getOrigImage().columns());
        
    	IonBeamOneParams p = _params;
    	// The grid step for both axes is based on the column count, e.g. 200 columns, resolution
    	// 100, pix_size 0.1 gives s3=0.2.
    	double s3 = (double)_orig.columns() / (double)resolution * p.pix_size;
        double zl = -0.5 * (p.sp + p.z0);
        double zr = (double)_orig.columns() - Math.abs(zl);
        
    	double yl = -(p.y0);
        double yr = (double)_orig.rows() - Math.abs(yl);
        
        
        
        Vector y_l = new Vector(new double[] { p.pix_size * yl, p.pix_size * yr, p.step_yz } );
        double y1 = y_l.get(0);
        
        Vector z_l = new Vector(new double[] { p.pix_size * zl, p.pix_size * zr, p.step_yz } );
        double z1 = z_l.get(0);
        
        
        
        

        Matrix y = new Matrix(resolution, resolution);
        { double d = y1;
        // Each column of y holds one value, starting at pix_size·yl and growing by s3 per column;
        // z does the same per row.
        for (int col = 0; col < resolution; col++)
        {
            y.assignRange(0, resolution-1, col, col, d);
            d += s3;
        } }
        
        Matrix z = new Matrix(resolution, resolution);
        { double d = z1;
        for (int row = 0; row < resolution; row++)
        {
            z.assignRange(row, row, 0, resolution-1, d);
            d += s3;
        } }

        IonBeamOneInternalParams QAll = transformRaster(y, z, null);
        IonBeamOneParacrystalFit fitter = new IonBeamOneParacrystalFit(QAll,p);
        Matrix image = fitter.compute(new Vector(params));
        // The axes are the first row of QY and the real part of the first column of QZ.
        return new MatrixAndAxis(image, QAll.QY.rowToVector(0), QAll.QZ.getReal().colToVector(0));
    }

	public AbstractCylavanParam getNewParamsInstance(int rasterSize, int y0, int sp)
	{ return new IonBeamOneParams(rasterSize, y0, sp); }

	/*
	 * @see cylavan.algorithms.ICylavanModel#getModelType()
	 */
	@Override
	public int getModelType()
	{ return MODEL_TYPE_IBEAM; }

}
