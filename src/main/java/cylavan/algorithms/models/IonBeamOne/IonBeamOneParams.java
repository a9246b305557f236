/*
 * Holds the inputs of a fit model as public fields. Each field carries a GxParam annotation that
 * records its display name, group, tab, ordinal and default. Fitted values also get a fit flag and
 * a pair of bounds given as absLimits or relLimits. String constants supply the choices for the
 * list-valued fields. The constructors only pass setup to AbstractCylavanParam, and
 * getCommonShapeArguments copies a fixed subset of shape fields into a CommonShapeArguments
 * object.
 */
package cylavan.algorithms.models.IonBeamOne;

import cylavan.algorithms.AbstractCylavanParam;
import cylavan.algorithms.CommonShapeArguments;
import cylavan.algorithms.GxParam;
import cylavan.algorithms.GxParam.GxType;

import org.apache.commons.math3.complex.Complex;

/**
 * Adds no logic of its own beyond getName and getCommonShapeArguments; everything else is
 * annotated data, so changing a default or bound means editing the annotation, not code.
 */
public class IonBeamOneParams extends AbstractCylavanParam {

	/**
	 * These labels are both the text offered for modelType and the value it holds, so code that
	 * branches on modelType should compare against these constants; rewording a label changes the
	 * value being compared.
	 */
	public static final String 
	ModelType_SurfaceTrack1 			= "Model 1 (uncorrelated ion tracks)",
	ModelType_SurfaceTrack2 			= "Model 2 (correlated ion tracks)",
	ModelType_SurfaceTrack3 			= "Model 3 (uncorrelated multiple ion tracks)",
	ModelType_3DLayer   				= "Model 4 (multilayer irradiation under angle)";
	
	
	/*---------------------------- Fit params ----------------------------*/
	@GxParam(values = { 
			ModelType_SurfaceTrack1,
			ModelType_SurfaceTrack2,
			ModelType_SurfaceTrack3,
			ModelType_3DLayer},
			type = GxType.ListOfValues,
			name = "Model type",
			group="Fit params", tab="Fit params", ordinal=6)
	public String modelType;
	
	
	// scaling
	@GxParam(fit = true, defval = 0.007,
	absLimits = { 0, 1E30 },
	name = "Constant",
	group="Scaling params", tab="1:Fit params", ordinal=3)
	public double c_wh;
	
	// scaling
	@GxParam(fit = true, defval = 0.1900,
	relLimits = { 0.9000, 1.0300},
	name = "Background",
	group="Scaling params", tab="1:Fit params", ordinal=2)
	public double bckg;
	
	// sigma
	@GxParam(fit = true, defval = 11.1934,
	relLimits = { 0.998, 1.005},
	name = "Surface roughness (A)",
	group="Surface params", tab="1:Fit params", ordinal=1)
	public double sigma;
	
	
	/**
	 * Unlike the model and lattice choices, the two save options are literals in the annotation
	 * with no named constants behind them.
	 */
	@GxParam(values = {"Save", "Don't save"}, 
			type=GxType.ListOfValues, 
			name="Save option", 
			group="Fit params", tab="1:Fit params", ordinal=4 )
	public String saving;
	
	/**
	 * Declared without a fit flag or limits, unlike the scaling values above it.
	 */
	@GxParam(name="Exclude below intensity", group="Fit params", tab="1:Fit params", defval=85.0, ordinal=5)
	public double int_excl;
	
	
	/*---------------------------- Model params ----------------------------*/
	
	public static final String 
	Lattice_Square						= "Rectangular lattice (basis vectors (a1, a2) in xy plane)",
	Lattice_Hexagonal					= "Hexagonal-like lattice (basis vectors (a1, a2) in xy plane)",
	Lattice_Defined_Tilt_Angle_3D		= "Defined tilt angle (for a3, hexagonal-like lattice (a1,a2) in xy plane)";
	
	/**
	 * Per the labels, only Lattice_Defined_Tilt_Angle_3D uses phi and the a3 direction; the other
	 * two choices describe lattices with a1 and a2 in the xy plane.
	 */
	@GxParam(values = {
			Lattice_Square,
			Lattice_Hexagonal,
			Lattice_Defined_Tilt_Angle_3D },
	type = GxType.ListOfValues,
	name = "Lattice type",
	group="Model params", tab="2:Model params", ordinal=3)
	public String lattice;
	
	/**
	 * Lengths in angstrom; a1 defaults to 60.9 and a2 to 60.0, both bounded by the relLimits pair
	 * 0.95 and 1.20.
	 */
	@GxParam(fit = true, defval = 60.9000,
	relLimits = { 0.9500, 1.20 },
	name = "Length of basis vector a1 (A)",
	group="Model params", tab="2:Model params", ordinal=3)
	public double a1;
	
	@GxParam(fit = true, defval = 60.0000,
	relLimits = { 0.9500, 1.20 },
	name = "Length of basis vector a2 (A)",
	group="Model params", tab="2:Model params", ordinal=4)
	public double a2;
	
	/**
	 * Uses a much tighter relLimits pair (0.995 to 1.001) than the in-plane lengths.
	 */
	@GxParam(fit = true, defval = 53.0000,
	relLimits = { 0.9950, 1.0010 },
	name = "Vertical period of multilayer (A)",
	group="Model params", tab="2:Model params", ordinal=7)
	public double c0;
	
	/**
	 * In degrees, not radians; labelled as used only by the defined-tilt-angle lattice.
	 */
	@GxParam(fit = true, defval = 21.0000,
	relLimits = { 0.9000, 1.1},
	name = "Tilt angle of a3 (deg) (Only for 'Defined tilt angle')",
	group="Model params", tab="2:Model params", ordinal=7)
	public double phi;
	
	
	/*---------------------------- Deviation params ----------------------------*/
		
	@GxParam(fit = true, defval = 4.3000,
	relLimits = { 0.9800, 1.1000 },
	name = "rms x dev. of a1 (A)",
	group="Deviation params1", tab="3:Deviation params", ordinal=1)
	public double siga1x;

	/**
	 * The seven deviation values are rms spreads in angstrom, grouped into three annotation groups
	 * by the basis vector they belong to.
	 */
	@GxParam(fit = true, defval = 4.3000,
	relLimits = { 0.9800, 1.1000 },
	name = "rms y dev. of a1 (A)",
	group="Deviation params1", tab="3:Deviation params", ordinal=2)
	public double siga1y;

	@GxParam(fit = true, defval = 4.3000,
	relLimits = { 0.9800, 1.1000 },
	name = "rms x dev. of a2  (A)",
	group="Deviation params2", tab="3:Deviation params", ordinal=3)
	public double siga2x;

	@GxParam(fit = true, defval = 4.3000,
	relLimits = { 0.9800, 1.1000 },
	name = "rms y dev. of a2  (A)",
	group="Deviation params2", tab="3:Deviation params", ordinal=4)
	public double siga2y;
	
	/**
	 * Defaults to 14.3, while the other x and y deviations default to 4.3.
	 */
	@GxParam(fit = true, defval = 14.3000,
	relLimits = { 0.9800, 1.1000 },
	name = "rms x dev. of a3=Nx*a1 (A)",
	group="Deviation params3", tab="3:Deviation params", ordinal=5)
	public double siga3x;
	
	@GxParam(fit = true, defval = 4.300,
	relLimits = { 0.9800, 1.1000 },
	name = "rms y dev. of a3=Nx*a1 (A)",
	group="Deviation params3", tab="3:Deviation params", ordinal=6)
	public double siga3y;
	
	/**
	 * A single z deviation is labelled as shared by a1 through a4, in place of one per vector.
	 */
	@GxParam(fit = true, defval = 5.1000,
	relLimits = { 0.9800, 1.2000 },
	name = "rms z dev. of a1-a4 (A)",
	group="Deviation params1", tab="3:Deviation params", ordinal=7)
	public double sigVV;
	
	/*---------------------------- Number of particles in layers ----------------------------*/
	@GxParam(fit = true, type = GxType.Int, defval = 1000,
	absLimits = { 900, 1100 },
	name = "Nx:number of periods in a1 direction",
	group="Number of layers", tab="2:Model params", ordinal=11)
	public int Nx; 
	
	/**
	 * Each count is a fitted integer with absLimits one period either side of its default of 30,
	 * so it can take only the values 29, 30 or 31; Nx instead spans 900 to 1100 around 1000.
	 */
	@GxParam(fit = true, type = GxType.Int, defval = 30,
	absLimits = { 29, 31},
	name = "Ny: number of periods in a2 direction",
	group="Number of layers", tab="2:Model params", ordinal=12)
	public int Ny;
	
	@GxParam(fit = true, type = GxType.Int, defval = 30,
	absLimits = { 29, 31},
	name = "Nz: number of periods in a3 direction",
	group="Number of layers", tab="2:Model params", ordinal=13)
	public int Nz;
	
	@GxParam(fit = true, type = GxType.Int, defval = 30,
	absLimits = { 29, 31},
	name = "Nl: number of periods in a4 direction",
	group="Number of layers", tab="2:Model params", ordinal=14)
	public int Nl;
	
	
	/*---------------------------- Nanoparticle Shape Params ----------------------------*/
	@GxParam(values = { "Sphere", "Spheroid", "Ellipsoid", "Ellipsoid tilted along a3",  "CoreShell" },
	type = GxType.ListOfValues,
	name = "Shape",
	group="Nanoparticle Shape Params", tab="4:Nanoparticle Shape Params", ordinal=1)
	public String shape;
	
	/**
	 * The three radii share the default 23.3 A, so the shape starts out equal in x, y and z
	 * whichever shape is chosen.
	 */
	@GxParam(fit = true, defval = 23.3000,
	relLimits = { 0.9000, 1.2000},
	name = "QD radius in x direction (A)",
	group="Nanoparticle Shape Params", tab="4:Nanoparticle Shape Params", ordinal=2)
	public double Rlx;
	
	@GxParam(fit = true, defval = 23.3000,
	relLimits = { 0.9000, 1.2000},
	name = "QD radius in y direction (A)",
	group="Nanoparticle Shape Params", tab="4:Nanoparticle Shape Params", ordinal=3)
	public double Rly;
	
	@GxParam(fit = true, defval = 23.3000,
	relLimits = { 0.9000, 1.2000},
	name = "QD radius in z direction (A)",
	group="Nanoparticle Shape Params", tab="4:Nanoparticle Shape Params", ordinal=4)
	public double Rv;
	
	/**
	 * Order of the gamma size distribution, default 96.2, with an upper relLimits factor of 1.5,
	 * looser than the radii.
	 */
	@GxParam(fit = true, defval = 96.2000,
	relLimits = { 0.9000, 1.5000 },
	name = "Order of the Gamma distribution of the sizes",
	group="Nanoparticle Shape Params", tab="4:Nanoparticle Shape Params", ordinal=5)
	public double em;
	
	/**
	 * The core index is held twice: here as one Complex, and as separate real and imaginary
	 * doubles further down with the same defaults.
	 */
	@GxParam(type = GxType.Complex,
	real=0.00001449, imaginary = -0.0000004309,
	name = "Refraction index of QDs (core)",
	group="Nanoparticle Shape Params", tab="4:Nanoparticle Shape Params", ordinal=6)
	public Complex cdd_core;
	
	@GxParam(type = GxType.Complex,
	real=0.000013, imaginary = -0.00000023,
	name = "Refraction index of QDs (shell)",
	group="Nanoparticle Shape Params", tab="4:Nanoparticle Shape Params", ordinal=7)
	public Complex cdd_shell;
	
	/**
	 * Shell radius 45 A against a default core radius of 23.3 A; neither shell value is fitted.
	 */
	@GxParam(defval=45.0,
	name = "QD radius of shell (A)",
	group="Nanoparticle Shape Params", tab="4:Nanoparticle Shape Params", ordinal=8)
	public double qd_rad_shell_a;
	
	@GxParam(defval=5.0,
	name = "Origin core to shell shift (A)",
	group="Nanoparticle Shape Params", tab="4:Nanoparticle Shape Params", ordinal=9)
	public double oc_shell_shift;
	
	/**
	 * Example: with Rx = 23.3 A and F = 0.98 the z radius is 0.98 * 23.3 = 22.834 A.
	 */
	@GxParam(defval=0.98,
	name = "Anisotropy factor F of core-shell model (Rz=F*Rx)",
	group="Nanoparticle Shape Params", tab="4:Nanoparticle Shape Params", ordinal=10)
	public double ans_fact_f;  //af=Rz/Rx
	
	/* non-fitting params */
	@GxParam(defval=0.00001449, relLimits={0.5, 1.5},
	name = "REAL part of: Refraction index of QDs (core)",group="Nanoparticle Shape Params", tab="4:Nanoparticle Shape Params", ordinal=11)
	public double cdd_core_real;
	
	/**
	 * Imaginary parts are negative by default, matching the sign used in the Complex fields.
	 */
	@GxParam(defval=-0.0000004309, relLimits={0.5, 1.5},
	name = "IMGNRY part of: Refraction index of QDs (core)",group="Nanoparticle Shape Params", tab="4:Nanoparticle Shape Params", ordinal=12)
	public double cdd_core_im;
	
	@GxParam(defval=0.000013, relLimits={0.5, 1.5},
	name = "REAL part of: Refraction index of QDs (shell1)",group="Nanoparticle Shape Params", tab="4:Nanoparticle Shape Params", ordinal=13)
	public double cdd_shell1_real;
	
	@GxParam(defval=-0.00000023, relLimits={0.5, 1.5},
	name = "IMGNRY part of: Refraction index of QDs (shell1)",group="Nanoparticle Shape Params", tab="4:Nanoparticle Shape Params", ordinal=14)
	public double cdd_shell1_im;
	
	/**
	 * Shell2 has the same defaults as shell1, so the two shells start out optically identical.
	 */
	@GxParam(defval=0.000013, relLimits={0.5, 1.5},
	name = "REAL part of: Refraction index of QDs (shell2)",group="Nanoparticle Shape Params", tab="4:Nanoparticle Shape Params", ordinal=15)
	public double cdd_shell2_real;
	
	@GxParam(defval=-0.00000023, relLimits={0.5, 1.5},
	name = "IMGNRY part of: Refraction index of QDs (shell2)",group="Nanoparticle Shape Params", tab="4:Nanoparticle Shape Params", ordinal=16)
	public double cdd_shell2_im;
	
	/*---------------------------- Fixed Params ----------------------------*/
	
	@GxParam(type = GxType.Complex,
	real=0.000009655, imaginary = -0.000000113,
	name = "Refraction index of matrix: real, imaginary part",
	group="Fixed Params", tab="5:Fixed Params", ordinal=5)
	public Complex cds;
	
	/**
	 * Averaging runs from the start angle to the end angle, 5 to 359 degrees by default.
	 */
	@GxParam(defval=5.0,
	name = "Averaging: start angle (deg)",
	group="Fixed Params", tab="5:Fixed Params", ordinal=6)
	public double kut_poc;
	
	@GxParam(defval=359.0,
	name = "Averaging: end angle (deg)",
	group="Fixed Params", tab="5:Fixed Params", ordinal=7)
	public double kut_kraj;
	
	@GxParam(defval=2000.0,
	name = "Averaging: step angle (deg)",
	group="Fixed Params", tab="5:Fixed Params", ordinal=8)
	public double step_angle;
	
	/**
	 * These three angles carry no GxParam annotation, unlike the fields around them.
	 */
	public double kut_z1;
	public double kut_z2;
	public double kut_z3;
	
	/**
	 * Shares ordinal 8 with the averaging step angle in the same group.
	 */
	@GxParam(defval=0.0025,
	name = "Step determining the final image resolution",
	group="Fixed Params", tab="5:Fixed Params", ordinal=8)
	public double step_yz;
	
	/**
	 * Min and max thresholds default to 1.0 and 50.8 on the image intensity scale.
	 */
	@GxParam(defval=1.0,
	name = "Image's min intensity threshold",
	group="Fixed Params", tab="5:Fixed Params", ordinal=9)
	public double min_Int;
	
	@GxParam(defval=50.8,
	name = "Image's max intensity threshold",
	group="Fixed Params", tab="5:Fixed Params", ordinal=10)
	public double max_Int;
	
	/*---------------------------- Experiment Params ----------------------------*/
	@GxParam(defval=2.2881,
	name = "Sample-detector distance (m)",
	group="Experiment Params", tab="6:Experiment Params", ordinal=1)
	public double el; //probe to detector distance in m
	
	/**
	 * Row position of the zero pixel, in pixels, default 129.
	 */
	@GxParam(defval=129,
	name = "z position of zero pixel (pixel)",
	group="Experiment Params", tab="6:Experiment Params", ordinal=3)
	public double z0;
	
	@GxParam(defval=1.54, 
	name = "Wavelength (A)",
	group="Experiment Params", tab="6:Experiment Params", ordinal=4)
	public double lamda;
	
	/**
	 * Default is 0.000172 m, i.e. 172 micrometres per pixel; the label describes it as detector
	 * length divided by pixel count.
	 */
	@GxParam(defval=0.00017199999999999998,
	name = "Pixel size = DL / pix_num (m)",
	group="Experiment Params", tab="6:Experiment Params", ordinal=5)
	public double pix_size;
	
	/**
	 * Package-private and unannotated, unlike the public annotated fields.
	 */
	double alpha;
	
	/**
	 * Passes raster size, y0 and sp straight to the parent constructor; no field here is set.
	 */
	public IonBeamOneParams(int rasterSize, int y0, int sp) {
		super(rasterSize, y0, sp);
	}
	
	/**
	 * Relies only on the parent's no-argument constructor.
	 */
	public IonBeamOneParams() {}
	
	@Override
	public String getName() {
		// Fixed name string returned for this parameter set.
		return "Cylavan simple fit v0.2.";
	}
	
	@Override
	public CommonShapeArguments getCommonShapeArguments(){
		// Arguments are positional, so the order here must match the CommonShapeArguments
		// constructor. Only the real parts of the core and shell indices are passed; the imaginary
		// doubles and the Complex fields are not. kut_poc, the averaging start angle, is passed
		// along with the shape values.
		return  new CommonShapeArguments(ans_fact_f, cdd_core_real, cdd_shell1_real, cdd_shell2_real, 
				em, oc_shell_shift, kut_poc, qd_rad_shell_a, Rlx, Rly, Rv);
	}
}
