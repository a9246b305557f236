/*
 * Computes a simulated scattering intensity map for one fit parameter vector. It sums paracrystal
 * lattice terms over a range of in-plane rotation angles, using the lattice sum chosen by a
 * model-type string. compute decodes the vector into a params object, rotates the QX/QY grids at
 * each angle step, and takes basis vectors from getAngleForLattice and shape factors from
 * getShapeParams. It then combines Gaussian disorder damping with closed-form lattice sums. Fixed
 * settings (angle range, lattice, shape, model) are read from the params passed to the
 * two-argument constructor, while fitted values come from the decoded vector, so compute needs
 * both constructor fields set.
 */
package cylavan.algorithms.models.IonBeamOne;

import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import cylavan.algorithms.models.AbstractParacrystalFit;
import cylavan.matlib.CMatrix;
import cylavan.matlib.Matrix;
import cylavan.matlib.Vector;

import org.apache.commons.math3.complex.Complex;
import org.apache.log4j.Logger;

/**
 * class to encapsulate methods for actual data fitting
 */
public class IonBeamOneParacrystalFit extends AbstractParacrystalFit {

	/**
	 * Supplies the Q grids (QX, QY, complex QZ) and the K_TIL and TF matrices that compute reads
	 * on every call.
	 */
	private IonBeamOneInternalParams _ip;
	/**
	 * Settings read during compute: the angle range kut_z1..kut_z3, lattice, shape, cds and
	 * modelType; fitted values are taken from the decoded fit vector instead.
	 */
	private IonBeamOneParams _p;

	static Logger log = Logger
			.getLogger("cylavan.algorithms.models.modelone.ModelOneParacrystalFit");

	/**
	 * Keeps the given objects by reference; compute reads the grids through clones taken on each
	 * call.
	 */
	public IonBeamOneParacrystalFit(IonBeamOneInternalParams internalParams,
			IonBeamOneParams params) {
		_ip = internalParams;
		_p = params;

	}

	/*************************************************
	 * TEST CODE
	 ************************************************/

	public IonBeamOneParacrystalFit() {
	}

	public static void main(String[] args) {
	}

	/**
	 * compute (complex) intensities for one set of fit parameters
	 * 
	 * pre-compute anything that does not depend on current fit parameters here!
	 * 
	 * @param fitVector
	 * @return (real) intensity matrix
	 */
	public Matrix compute(Vector fitVector) {

		/*
		 * (re-) calculate current parameter object for easier handling
		 */
		IonBeamOneParams p = IonBeamOne.fitVectorToParamObject(fitVector);

		// The unrotated grids stay available to Model 4, whose xi_3 terms use matQx0/matQy0 rather
		// than the rotated grids.
		Matrix matQx0 = _ip.QX.clone();
		Matrix matQy0 = _ip.QY.clone();
		CMatrix cmatQz = _ip.QZ.clone();
		// The real part of QZ goes into the phase terms; the imaginary part only feeds the real
		// exponentials Gama and matFactor.
		Matrix matQzIm = cmatQz.getImaginary();
		Matrix matQzR = cmatQz.getReal();

		// The imaginary unit; multiplied by -1 or +1 it sets the sign of each phase exponent.
		Complex cxCj = new Complex(0, 1);

		double kutZ1 = _p.kut_z1;
		double kutZ2 = _p.kut_z2;
		double kutZ3 = _p.kut_z3;
		// Number of in-plane rotation steps from kut_z1 to kut_z2 in steps of kut_z3, both ends
		// included. For example, 0 to 1 in steps of 0.25 gives 1 + 4 = 5. The cast truncates, so a
		// range that does not divide evenly drops the last partial step; the small allowance keeps
		// a whole quotient that rounding left just below it. A zero kut_z3 divides by zero.
		int nKutZ = 1 + (int) ((kutZ2 - kutZ1) / kutZ3 + 1e-9);

		// Computes |exp(-sigma^2 K_TIL^2 / 2)|^2 times TF. It is independent of the rotation
		// angle, so it is computed once before the loop.
		Matrix matTitf = _ip.K_TIL.square().times(-0.5 * pow(p.sigma, 2))
				.exp().abs().square().times(_ip.TF);

		double Nx = p.Nx;
		double Ny = p.Ny;
		double Nz = p.Nz;

		// Stays null until the first step assigns it; if nKutZ is below 1 (kut_z2 under kut_z1),
		// the loop never runs and it is still null at the final scaling.
		Matrix matVysl = null;

		for (int zKut = 1; zKut <= nKutZ; zKut++) {

			AbstractParacrystalFit.Angle Arot = getAngleForLattice(_p.lattice,
					fitVector);

			// cos and sin take radians, so the kut values are radians; with kut_z1 = 0 and kut_z3
			// = 0.25, step 3 gives 0.5.
			double kut4 = kutZ1 + (zKut - 1) * kutZ3;
			// Standard 2D rotation of (Qx, Qy) by kut4; QZ is not rotated.
			Matrix matQx = matQx0.times(Math.cos(kut4)).minus(
					matQy0.times(Math.sin(kut4)));
			Matrix matQy = matQx0.times(Math.sin(kut4)).plus(
					matQy0.times(Math.cos(kut4)));

			// |Q| = sqrt(Qz^2 + Qx^2 + Qy^2), kept complex because Qz is complex.
			CMatrix cmatQtot = (cmatQz.square()).plus(matQx.square().plus(
					matQy.square())).sqrt();

			AbstractParacrystalFit.Shape shapeParam = getShapeParams(
					_p.shape,
					fitVector, // fitVector
					matQx, // QX
					matQy, // QY
					matQzR, // QZ real
					zKut, // zKut
					Arot, // angle
					cmatQtot, // QTot
					_p.cds, // CDS
					IonBeamOne.fitVectorToParamObject(fitVector)
							.getCommonShapeArguments());

			/*
			 * xi_1
			 */
			CMatrix cmatXi1 = new CMatrix(matQx.times(Arot.a1.get(0)).plus(
					matQy.times(Arot.a1.get(1))).plus(
					matQzR.times(Arot.a1.get(2)))).times(
					cxCj.multiply(-1) // -i in general exponential formula
					).exp();

			/*
			 * xi_2
			 */
			CMatrix cmatXi2 = new CMatrix(matQx.times(Arot.a2.get(0)).plus(
					matQy.times(Arot.a2.get(1))).plus(
					matQzR.times(Arot.a2.get(2)))).times(
					cxCj.multiply(-1) // -i in general exponential formula
					).exp();

			/*
			 * compute Gama and GamaTil
			 */
			Matrix matGama = matQzIm.times(Arot.a3.get(2)).exp();
			// exp(-2 Nz a3z Im Qz); only Model 4 multiplies its total by this.
			Matrix matFactor = matQzIm.times(-2 * Nz * Arot.a3.get(2)).exp();
			// (1 - Gama^(2Nz)) / (1 - Gama^2), the sum of Gama^(2k) for k = 0..Nz-1; for Nz = 2 it
			// is 1 + Gama^2. The denominator is zero wherever Gama is 1.
			Matrix matGGama = ((matGama.pow(2 * Nz).times(-1)).plus(1))
					.div((matGama.square()).times(-1).plus(1));

			/*
			 * Model 1 (uncorrelated ion tracks)
			 */
			if (_p.modelType
					.equals("Model 1 (uncorrelated ion tracks)")) {

				/*
				 * Xi
				 */
				CMatrix cmatXi2a = new CMatrix(matQx.times(Arot.a1.get(0))
						.times(Nx / 2)).times(
						cxCj.multiply(-1) // -i in general exponential formula
						).exp();
				// The +i twin of the factor above, so that their difference equals -2i sin(u) with
				// u = Nx qx a1x / 2.
				CMatrix cmatXi2b = new CMatrix(matQx.times(Arot.a1.get(0))
						.times(Nx / 2)).times(
						cxCj.multiply(+1) // +i in general exponential formula
						).exp();
				CMatrix cmatXi2c = new CMatrix(matQy.times(Arot.a2.get(1))
						.times(Ny / 2)).times(
						cxCj.multiply(-1) // -i in general exponential formula
						).exp();
				CMatrix cmatXi2d = new CMatrix(matQy.times(Arot.a2.get(1))
						.times(Ny / 2)).times(
						cxCj.multiply(+1) // +i in general exponential formula
						).exp();

				// The denominators 2 Nx qx a1x and 2 Ny qy a2y turn each exponential difference
				// into a sinc-like ratio; they are zero where qx or qy is zero.
				CMatrix cmatXi2e = new CMatrix(matQx.times(Arot.a1.get(0))
						.times(Nx * 2));
				CMatrix cmatXi2f = new CMatrix(matQy.times(Arot.a2.get(1))
						.times(Ny * 2));

				// Works out to -sin(u) sin(v) / (Nx qx a1x · Ny qy a2y), with v = Ny qy a2y / 2.
				CMatrix cmatXi = (((cmatXi2a.minus(cmatXi2b)).div(cmatXi2e)))
						.times(cmatXi2c.minus(cmatXi2d)).div(cmatXi2f);

				/*
				 * DPGFx
				 */
				Matrix matXi1DPx = (matQx.square()
						.times(-1 * pow(p.siga1x, 2) / 2)).exp();

				/*
				 * DPGFy
				 */
				Matrix matXi1DPy = (matQy.square()
						.times(-1 * pow(p.siga1y, 2) / 2)).exp();

				/*
				 * DGFz
				 */
				Matrix matXi1Do = (matQzR.square()
						.times(-1 * pow(p.sigVV, 2) / 2)).exp();

				/*
				 * F1*G1
				 */

				Matrix matF1 = matXi1DPy.square();

				// Ratio M for the sum along a1: the a1 phase damped by the x and z Gaussians.
				CMatrix matMnn = (cmatXi1.times(matXi1DPx)).times(matXi1Do);
				// Closed form of Nx + 2 F1 Re(sum over k = 1..Nx-1 of (Nx-k) M^k). For Nx = 2, (M
				// - M^2)/(1 - M) = M, adding 1 - 2 gives M - 1, and dividing by 1 - 1/M gives M,
				// so G1 = 2 + 2 F1 Re M. Both denominators vanish when M is 1.
				Matrix matG1 = (((matMnn.minus(matMnn.pow(Nx)))
						.div((matMnn.times(-1).plus(1))))
						.plus(-(Nx) + 1)
						.div((((matMnn.rcp()).times(-1)).plus(1))))
						.getReal().times(matF1).times(2).plus(Nx);

				/*
				 * TOTAL
				 */
				Matrix tmp = ((shapeParam.cmatF2.minus(shapeParam.cmatF1))
						.times(Nx * Ny)
						.plus(shapeParam.cmatF1.times(matG1).times(Ny)))
						.times(matTitf).getReal();

				// The first step assigns and later steps add, so matVysl ends as the sum over all
				// rotation steps.
				if (null == matVysl)
					matVysl = tmp;
				else
					matVysl = matVysl.plus(tmp);

				/*
				 * Model 2 (correlated ion tracks)
				 */
			} else if (_p.modelType
					.equals("Model 2 (correlated ion tracks)")) {

				/*
				 * Xi
				 */
				CMatrix cmatXi2A = new CMatrix(matQy.times(Arot.a2.get(1))).plus(
						cmatQz.times(Arot.a2.get(2))).times(
						cxCj.multiply(-1) // -i in general exponential formula
						).exp();

				// Uses complex Qz, so Im Qz adds a real decay to this phase factor; xi_2 in this
				// model does the same but has no x term.
				CMatrix cmatXi3 = new CMatrix(matQx.times(Arot.a3.get(0)).plus(
						matQy.times(Arot.a3.get(1)))).plus(
						cmatQz.times(Arot.a3.get(2))).times(
						cxCj.multiply(-1) // -i in general exponential formula
						).exp();

				/*
				 * DPGFx
				 */
				Matrix matXi1DPx = (matQx.square()
						.times(-1 * pow(p.siga1x, 2) / 2)).exp();
				Matrix matXi2DPx = (matQx.square()
						.times(-1 * pow(p.siga2x, 2) / 2)).exp();
				Matrix matXi3DPx = (matQx.square()
						.times(-1 * pow(p.siga3x, 2) / 2)).exp();

				/*
				 * DPGFy
				 */
				Matrix matXi1DPy = (matQy.square()
						.times(-1 * pow(p.siga1y, 2) / 2)).exp();
				Matrix matXi2DPy = (matQy.square()
						.times(-1 * pow(p.siga2y, 2) / 2)).exp();
				Matrix matXi3DPy = (matQy.square()
						.times(-1 * pow(p.siga3y, 2) / 2)).exp();

				/*
				 * DGFz
				 */
				Matrix matXi1Do = (matQzR.square()
						.times(-1 * pow(p.sigVV, 2) / 2)).exp();
				// Every sum in this model uses the same z Gaussian, so the clones only give each
				// term its own name.
				Matrix matXi2Do = matXi1Do.clone();
				Matrix matXi3Do = matXi1Do.clone(); // == matXi2Do

				/*
				 * F1*G1
				 */
				Matrix matF1 = ((matXi1DPy.times(matXi1Do)).square());
				// Unlike Model 1, the z Gaussian is folded into F1 here rather than into M.
				CMatrix matMnn = (cmatXi1.times(matXi1DPx));
				Matrix matG1 = ((((matMnn.minus(matMnn.pow(Nx))).div((matMnn
						.times(-1).plus(1)))))
						.plus(-(Nx) + 1)
						.div((((matMnn.rcp()).times(-1)).plus(1))))
						.getReal().times(matF1).times(2).plus(Nx);

				/*
				 * F2*G2
				 */
				Matrix matF2 = (matQx.times(Nx).times(Arot.a1.get(0)).div(2)
						.sin().times(2))
						.div(matQx.times(Nx).times(Arot.a1.get(0))).square();
				// The F2 just above is (2 sin(x/2) / x)^2 with x = Nx qx a1x; it tends to 1 as qx
				// goes to 0 but is 0/0 at exactly zero. G2 repeats the G1 closed form along a2
				// with Ny.
				matMnn = (cmatXi2A.times(matXi2DPy));
				Matrix matG2 = ((((matMnn.minus(matMnn.pow(Ny))).div((matMnn
						.times(-1).plus(1)))))
						.plus(-(Ny) + 1)
						.div((((matMnn.rcp()).times(-1)).plus(1))))
						.getReal().times(matF2).times(2).plus(Ny);

				/*
				 * F3*G3
				 */
				Matrix matF3 = matXi3Do.square();
				// Ratio for the sum along a3, damped in x and y; F3 holds the z damping, and G3
				// uses Nz.
				matMnn = cmatXi3.times(matXi3DPx).times(matXi3DPy);
				Matrix matG3 = ((matMnn.minus(matMnn.pow(Nz)))
						.div((matMnn.times(-1).plus(1))))
						.plus(-(Nz) + 1)
						.div((((matMnn.rcp()).times(-1)).plus(1)))
						.getReal()
						.times(matF3)
						.times(2).plus(Nz);

				/*
				 * TOTAL
				 */
				Matrix tmp = ((shapeParam.cmatF2.minus(shapeParam.cmatF1))
						.times(Nx * Ny * Nz).plus(shapeParam.cmatF1
						.times(matG1).times(matG2).times(matG3)))
						.times(matTitf).getReal();

				if (null == matVysl)
					matVysl = tmp;
				else
					matVysl = matVysl.plus(tmp);

				/*
				 * Model 3 (uncorrelated multiple ion tracks)
				 */
			} else if (_p.modelType
					.equals("Model 3 (uncorrelated multiple ion tracks)")) {

				/*
				 * DPGFx
				 */
				Matrix matXi1DPx = (matQx.square()
						.times(-1 * pow(p.siga1x, 2) / 2)).exp();
				// Only F2 uses this; G2 damps its ratio with matXi2DPy.
				Matrix matXi2DPx = (matQx.square()
						.times(-1 * pow(p.siga2x, 2) / 2)).exp();

				/*
				 * DPGFy
				 */
				Matrix matXi1DPy = (matQy.square()
						.times(-1 * pow(p.siga2x, 2) / 2)) // yes, siga2x
						.exp();
				Matrix matXi2DPy = (matQy.square()
						.times(-1 * pow(p.siga2y, 2) / 2)).exp();

				/*
				 * DGFz
				 */
				Matrix matXi1Do = (matQzR.square()
						.times(-1 * pow(p.sigVV, 2) / 2)).exp();
				// G2 damps through F2 with the same z Gaussian that G1 puts into M.
				Matrix matXi2Do = matXi1Do.clone();

				/*
				 * F1*G1
				 */
				Matrix matF1 = (matXi1DPy).square();
				CMatrix matMnn = (cmatXi1.times(matXi1DPx)).times(matXi1Do);
				Matrix matG1 = (((matMnn.minus(matMnn.pow(Nx)))
						.div((matMnn.times(-1).plus(1))))
						.plus(-(Nx) + 1)
						.div((((matMnn.rcp()).times(-1)).plus(1))))
						.getReal().times(matF1).times(2).plus(Nx);

				/*
				 * F2*G2
				 */
				Matrix matF2 = ((matXi2DPx.times(matXi2Do)).square());
				// Uses xi_2 built from real Qz; the total multiplies by Nz as a plain factor, with
				// no lattice sum along a3.
				matMnn = (cmatXi2.times(matXi2DPy));
				Matrix matG2 = (((matMnn.minus(matMnn.pow(Ny)))
						.div((matMnn.times(-1).plus(1))))
						.plus(-(Ny) + 1)
						.div((((matMnn.rcp()).times(-1)).plus(1))))
						.getReal().times(matF2).times(2).plus(Ny);

				/*
				 * TOTAL
				 */
				Matrix tmp = ((shapeParam.cmatF2.minus(shapeParam.cmatF1))
						.times(Nx * Ny * Nz).plus(shapeParam.cmatF1
						.times(matG1).times(matG2).times(Nz)))
						.times(matTitf).getReal();

				if (null == matVysl)
					matVysl = tmp;
				else
					matVysl = matVysl.plus(tmp);

				/*
				 * Model 4 (multilayer irradiation under angle)
				 */
			} else if (_p.modelType
					.equals("Model 4 (multilayer irradiation under angle)")) {

				/*
				 * Xi
				 * 
				 * NOTE: xi_3 (matQ*0) vs. xi_1 xi_2 (matQ*)
				 */
				CMatrix cmatXi3 = (new CMatrix(matQx0.times(Arot.a3.get(0))
						.plus(matQy0.times(Arot.a3.get(1))))).plus(
						cmatQz.times(Arot.a3.get(2))).times(
						cxCj.multiply(-1)).exp();

				/*
				 * DPGFx
				 */
				Matrix matXi1DPx = (matQx.square()
						.times(-1 * pow(p.siga1x, 2) / 2)).exp();
				// xi_1 and xi_2 share the same in-plane damping, so the clones carry equal values.
				Matrix matXi2DPx = matXi1DPx.clone();
				// The damping for xi_3 uses the unrotated grids, matching its phase term.
				Matrix matXi3DPx = (matQx0.square().times(-1 * pow(p.siga3x, 2) / 2))
						.exp();

				/*
				 * DPGFy
				 */
				Matrix matXi1DPy = (matQy.square()
						.times(-1 * pow(p.siga1x, 2) / 2)) // yes, siga1x
						.exp();
				Matrix matXi2DPy = matXi1DPy.clone();
				Matrix matXi3DPy = (matQy0.square()
						.times(-1 * pow(p.siga3x, 2) / 2)) // yes, siga3x
						.exp();

				/*
				 * DGFz
				 */
				Matrix matXi1Do = (matQzR.square()
						.times(-1 * pow(p.sigVV, 2) / 2)).exp();
				Matrix matXi2Do = matXi1Do.clone();
				// Same formula as matXi1Do, computed again rather than cloned.
				Matrix matXi3Do = (matQzR.square()
						.times(-1 * pow(p.sigVV, 2) / 2)).exp();

				/*
				 * G1 (no F1 factor)
				 */
				CMatrix matMnn = (cmatXi1.times(matXi1DPx).times(matXi1DPy))
						.times(matXi1Do);
				// Full complex form of Nx + 2 sum (Nx-k) M^k before the real part is taken: for Nx
				// = 2, (2 - 2M^2 + 2M(M^2 - 1)) / (M - 1)^2 = 2 + 2M. No F1 weight is applied.
				Matrix matG1 = ((matMnn.square().times(-Nx).plus(Nx)).plus(((
						matMnn.pow(Nx).minus(1)).times(matMnn)).times(2))
						.div((matMnn.minus(1)).square())).getReal();

				/*
				 * G2 (no F2 factor)
				 */
				matMnn = (cmatXi2.times(matXi2DPx).times(matXi2DPy))
						.times(matXi2Do);
				// The same sum as in the other models along a2, with no F weight, hence only
				// times(2).
				Matrix matG2 = ((matMnn.minus(matMnn.pow(Ny)))
						.div((matMnn.times(-1).plus(1)))).plus(-(Ny) + 1)
						.div((((matMnn.rcp()).times(-1)).plus(1)))
						.getReal().times(2).plus(Ny);

				/*
				 * F3*G3
				 */
				matMnn = cmatXi3.times(matXi3DPx).times(matXi3DPy);
				Matrix matF3 = matXi3DPx.times(matXi3DPy).times(matXi3Do)
						.square();
				// Uses M·Gama as the ratio. It subtracts the sum of Gama^(2k) for k = 1..Nz-1,
				// given by (Gama^2 - Gama^(2Nz)) / (1 - Gama^2), and adds GGama where the other
				// models add the plain count.
				Matrix matG3 = ((matMnn.times(matGama).minus(matMnn
						.times(matGama).pow(Nz)))
						.div((matMnn.times(-1).times(matGama).plus(1))))
						.minus((((matGama.pow(2))
								.minus((matGama.pow(2 * Nz))))
								.div(((matGama.pow(2)).times(-1).plus(1)))))
						.div((((((matMnn.rcp()).times(matGama)).times(-1))
								.plus(1)))).getReal().times(matF3).times(2)
						.plus(matGGama);

				/*
				 * TOTAL
				 */
				Matrix tmp = ((shapeParam.cmatF2.minus(shapeParam.cmatF1))
						.times(Nx * Ny).times(matGGama)
						.plus(shapeParam.cmatF1.times(matG1).times(matG2)
								.times(matG3))).times(matTitf)
						.times(matFactor).getReal();

				// Here the diffuse term is weighted by GGama and the whole step by matFactor
				// before accumulation.
				if (null == matVysl)
					matVysl = tmp;
				else
					matVysl = matVysl.plus(tmp);
			} // MODEL 4
			else {
				// modelType must equal one of the four strings exactly; anything else aborts the
				// computation on the first step.
				throw new RuntimeException("Unknown model.");
			}
		} // FOR z

		double bckg = p.c_wh;
		// Averages over the nKutZ steps and scales by c_wh × 1e-4, then adds c_wh as background.
		// For example, c_wh = 2 and nKutZ = 5 give scale 4e-5 and offset 2.
		Matrix b = matVysl.times(p.c_wh / nKutZ * 0.0001).plus(
				bckg);

		return b;
	}

	/**
	 * Builds basis vectors a1, a2 and in-plane vectors a3, a4 = (Nx a1, 0, 0) and (0, Ny a2, 0)
	 * from the lattice name. It decodes the fit vector again for lattice constants, and an
	 * unmatched name returns an Angle whose vectors were not assigned here.
	 */
	private AbstractParacrystalFit.Angle getAngleForLattice(String lattice,
			Vector fitVector) {

		IonBeamOneParams p = IonBeamOne.fitVectorToParamObject(fitVector);

		AbstractParacrystalFit.Angle rv = new AbstractParacrystalFit.Angle();

		if (lattice
				.equals("Rectangular lattice (basis vectors (a1, a2) in xy plane)")) {
			rv.a1 = new Vector(new double[] { 1, 0, 0 }).times(p.a1);
			rv.a2 = new Vector(new double[] { 0, 1, 0 }).times(p.a2);
			rv.a3 = new Vector(new double[] { p.Nx * p.a1, 0, 0 });
			rv.a4 = new Vector(new double[] { 0, p.Ny * p.a2, 0 });
		} else if (lattice
				.equals("Hexagonal-like lattice (basis vectors (a1, a2) in xy plane)")) {
			// Both hexagonal vectors have length p.a2, at 60° and 120° from x, so they meet at
			// 60°; p.a1 only enters a3.
			rv.a1 = new Vector(new double[] { 0.5, sqrt(3) / 2, 0 }).times(p.a2);
			rv.a2 = new Vector(new double[] { -0.5, sqrt(3) / 2, 0 })
					.times(p.a2);
			rv.a3 = new Vector(new double[] { p.Nx * p.a1, 0, 0 });
			rv.a4 = new Vector(new double[] { 0, p.Ny * p.a2, 0 });
		} else if (lattice
				.equals("Defined tilt angle (for a3, hexagonal-like lattice (a1,a2) in xy plane)")) {
			// In the tilt case, both in-plane vectors are scaled by p.a2 and lie along x and y.
			rv.a1 = new Vector(new double[] { 1, 0, 0 }).times(p.a2);
			rv.a2 = new Vector(new double[] { 0, 1, 0 }).times(p.a2);
			// In the tilt case, a3 is c0 long, tilted by phi (given in degrees) out of the xy plane
			// in the yz plane. a4 is not set.
			rv.a3 = new Vector(new double[] { 0, p.c0 * cos(p.phi * Math.PI / 180),
					p.c0 * sin(p.phi * Math.PI / 180) });
		}

		return rv;
	}
}
