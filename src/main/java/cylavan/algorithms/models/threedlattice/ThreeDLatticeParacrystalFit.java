/*
 * Computes a model scattering intensity on the Q grids held in the internal parameters, for a 3D
 * paracrystal built from three lattice vectors. compute takes fitted values from fitVector and
 * fixed settings from the params given to the constructor. For each in-plane rotation angle it
 * rotates Qx and Qy, takes lattice vectors from getAngleForLattice and shape terms from the
 * inherited getShapeParams, and combines them with paracrystal lattice sums chosen by modelType.
 * The per-angle results are summed, divided by the angle count, scaled and offset by a background.
 */
package cylavan.algorithms.models.threedlattice;

import cylavan.algorithms.models.AbstractParacrystalFit;
import cylavan.matlib.CMatrix;
import cylavan.matlib.Matrix;
import cylavan.matlib.Vector;

import org.apache.commons.math3.complex.Complex;
import org.apache.log4j.Logger;

/**
 * Paracrystal CYLAVAN model for a 3D lattice. The intensity is averaged over a range of in-plane
 * rotation angles. The lattice vectors come from the chosen lattice and the order type from
 * modelType.
 */
public class ThreeDLatticeParacrystalFit extends AbstractParacrystalFit {

    /**
     * Supplies the QX, QY and complex QZ grids and the K_TIL and TF matrices that compute works
     * on.
     */
    private ThreeDLatticeInternalParams _ip;
    /**
     * Settings that are not fitted: the angle range, Nz, and the lattice, shape, cds and modelType
     * values. All fitted values come from fitVector instead.
     */
    private ThreeDLatticeParams _p;
    
    static Logger log = Logger
            .getLogger("cylavan.algorithms.models.modelone.ModelOneParacrystalFit");

    public ThreeDLatticeParacrystalFit(ThreeDLatticeInternalParams internalParams, ThreeDLatticeParams params) {
        _ip = internalParams;
        _p = params;
    }

    /**
     * compute dereferences _ip and _p, so it cannot run on an instance built with this
     * constructor.
     */
    public ThreeDLatticeParacrystalFit() {
    } 
    
    /* Computes the model with additional fit parameters whose values are
    * contained in fitVector
    */
    public Matrix compute(Vector fitVector) {

        // The fitted values are decoded once here. getAngleForLattice and the shape call below
        // decode fitVector again on their own.
        ThreeDLatticeParams p = ThreeDLattice.fitVectorToParamObject(fitVector);

        // The Q grids are cloned before the rotation and arithmetic below. The imaginary part of
        // QZ drives the a3 attenuation, and the real part drives the phases of Xi1 and Xi2.
        Matrix matQx0 = _ip.QX.clone();
        Matrix matQy0 = _ip.QY.clone();
        CMatrix cmatQz = _ip.QZ.clone();
        Matrix matQzIm = cmatQz.getImaginary();
        Matrix matQzR = cmatQz.getReal();
        
        // cxCj is the imaginary unit. Times −1, it turns q·a into the phase factor exp(−i q·a).
        Complex cxCj = new Complex(0, 1);
        
        // angle controlling
        double kutZ1 = _p.kut_z1;
        double kutZ2 = _p.kut_z2;
        double kutZ3 = _p.kut_z3;
        // This is the number of azimuthal angles from kutZ1 to kutZ2 in steps of kutZ3, ends
        // included. For example, 0, 1 and 0.25 give 1 + 4 = 5 angles. The final sum is divided by
        // this count. The small allowance keeps a whole quotient that rounding left just below it.
        int nKutZ = (1 + (int)((kutZ2 - kutZ1) / kutZ3 + 1e-9));
        
        // common variable for all models
        Matrix matTitf = _ip.K_TIL.square()._times(-0.5 * Math.pow(p.sigma, 2))
                ._exp()._times(_ip.TF)
                .abs()._square();
        // matTitf above is |exp(−σ²·K_TIL²/2)·TF|² elementwise. It does not depend on the rotation
        // angle, so it is built once.
        double Nx = p.Nx;
        double Ny = p.Nx;
        // Nz comes from the fixed params, not from fitVector.
        double Nz = _p.Nz;
        CMatrix cmatQtot = cmatQz.square()
                ._plus(matQx0.square()._plus(matQy0.square()))._sqrt();

        // cmatQtot above is the length sqrt(Qx²+Qy²+Qz²) of q. Rotating about z leaves that length
        // unchanged, so it is computed once from the unrotated grids. matVysl stays null until the
        // first pass stores its term.
        Matrix matVysl = null;
        // If nKutZ is zero or less, for example when kutZ2 is below kutZ1, this loop never runs
        // and matVysl is still null at the final scaling. A kutZ3 of zero with equal ends gives
        // 0/0. That NaN casts to 0, so there is exactly one angle.
        for (int zKut = 1; zKut <= nKutZ; zKut++) {

            // main rotation angle variation
            AbstractParacrystalFit.Angle Arot = getAngleForLattice(_p.lattice, fitVector);

            // rotation calculations
            double kut4 = kutZ1 + (zKut - 1) * kutZ3;
            // Rotates (Qx, Qy) by kut4 radians about z, using Qx' = Qx·cos − Qy·sin and Qy' =
            // Qx·sin + Qy·cos. The lattice vectors stay fixed and q turns instead. With kutZ1 = 0
            // and kutZ3 = 0.25, the third pass uses kut4 = 0.5.
            Matrix matQx = matQx0.times(Math.cos(kut4))._minus(matQy0.times(Math.sin(kut4)));
            Matrix matQy = matQx0.times(Math.sin(kut4))._plus(matQy0.times(Math.cos(kut4)));

            // getShapeParams gets the rotated in-plane grids, the real Qz, the pass index, the
            // lattice vectors and |q|. Its cmatF1 and cmatF2 enter every model below.
            AbstractParacrystalFit.Shape shapeParam = getShapeParams(_p.shape, fitVector,
                    matQx, matQy, matQzR, zKut, Arot, cmatQtot, _p.cds, ThreeDLattice.fitVectorToParamObject(fitVector).getCommonShapeArguments());
                    
            // paracrystalline model generation
            CMatrix cmatXi1 = ( new CMatrix(
                  ( matQx.times(Arot.a1.get(0))._plus(matQy.times(Arot.a1.get(1)))._plus(matQzR.times(Arot.a1.get(2))) )
                    )
                ._times(cxCj.multiply(-1)) )._exp();
            
            // single coherence of a2 vector in the reciprocal space
            CMatrix cmatXi2 = ( new CMatrix(
                    ( matQx.times(Arot.a2.get(0))._plus(matQy.times(Arot.a2.get(1)))._plus(matQzR.times(Arot.a2.get(2))) )
                    )
                ._times(cxCj.multiply(-1)) )._exp();
            
            // a3 vector coherence matrix in the reciprocal space
            Matrix matGama = matQzIm.times(Arot.a3.get(2))._exp();
            // Xi1 and Xi2 above are exp(−i q·a) built from the real part of Qz only. matGama is γ
            // = exp(a3_z·Im Qz), and matFactor equals γ^(−2Nz).
            Matrix matFactor = matQzIm.times(-2*Nz*Arot.a3.get(2))._exp();
            // GGama sums the geometric series γ^0 + γ^2 + … + γ^(2Nz−2). For Nz = 3 it is 1 + γ² +
            // γ⁴. The quotient needs γ ≠ 1.
            Matrix matGGama = ( matGama.pow(2 * Nz)._times(-1)._plus(1) )
                    ._div( matGama.square()._times(-1)._plus(1) );

            // modelType selects the lattice sum by exact string match. The match is tested inside
            // the loop, so an unknown value throws on the first pass.
            if (_p.modelType.equals("Model 1 (a1-a3: SRO, SRO, SRO)")) {

                // distance correlation and coherence of the unit cell in the
                // reciprocal space
                CMatrix cmatXi3 = new CMatrix(
                        ( matQx.times(Arot.a3.get(0))._plus(matQy.times(Arot.a3.get(1))) ) )
                            ._plus(cmatQz.times(Arot.a3.get(2)))
                    ._times(cxCj.multiply(-1))._exp();

                // distance correlation functions in the real space
                Matrix matXi1DPx = matQx.square()._times(-1*Math.pow(p.siga1x, 2) / 2)._exp();
                // Xi3 above uses the full complex Qz, so unlike Xi1 and Xi2 its modulus carries γ.
                // Each damping factor is exp(−σ²Q²/2) for one Q component, and the a2 factors
                // reuse the a1 widths.
                Matrix matXi2DPx = matXi1DPx.clone();
                Matrix matXi3DPx = matQx.square()._times(-1*Math.pow(p.siga3x, 2) / 2)._exp();
                Matrix matXi1DPy = matQy.square()._times(-1*Math.pow(p.siga1x, 2) / 2)._exp();
                Matrix matXi2DPy = matXi1DPy.clone();
                Matrix matXi3DPy = matQy.square()._times(-1*Math.pow(p.siga3x, 2) / 2)._exp();
                
                // disorder in the real space
                Matrix matXi1Do = matQzR.square()._times(-1*Math.pow(p.siga1z, 2) / 2)._exp();
                Matrix matXi2Do = matXi1Do.clone();
                Matrix matXi3Do = matQzR.square()._times(-1*Math.pow(p.a3z, 2) / 2)._exp();
                
                // matG1
                CMatrix matMnn = cmatXi1.times(matXi1DPx)._times(matXi1DPy)._times(matXi1Do);
                // G1 is the real part of the closed form of Σ M^|m−n| over m, n = 1..Nx. For Nx =
                // 1 the quotient is (M−1)²/(M−1)² = 1, and for Nx = 2 it reduces to 2 + 2M.
                Matrix matG1 = ( ( matMnn.square()._times(-Nx)._plus(Nx) )
                        ._plus( ( (matMnn.pow(Nx)._minus(1)._times(matMnn))._times(2) ) )
                        ._div( matMnn.minus(1)._square() ) ).getReal();
                        
                // matG2
                matMnn = cmatXi2.times(matXi2DPx)._times(matXi2DPy)._times(matXi2Do);
                // G2 reaches the same kind of sum in another form, Ny + 2·Re Σ_{k=1}^{Ny−1}
                // (Ny−k)·M^k. For Ny = 1 the bracket is 0, so G2 = 1. For Ny = 2 the bracket is M
                // − 1 divided by (M − 1)/M, which is M, so G2 = 2 + 2·Re M.
                Matrix matG2 = ( matMnn.minus(matMnn.pow(Ny))._div( matMnn.times(-1)._plus(1) )
                        ._plus(-Ny + 1)._div(matMnn.rcp()._times(-1)._plus(1) ) )
                        .getReal()._times(2)._plus(Ny);
                    
                // matG3
                matMnn = cmatXi3.times(matXi3DPx)._times(matXi3DPy)._times(matXi3Do);
                // G3 weights each pair of a3 layers by γ^(m+n) as well as M^|m−n|, with GGama as
                // the diagonal. For Nz = 1 the bracket is zero and G3 = 1. For Nz = 2 it gives 1 +
                // γ² + 2·Re(γM).
                Matrix matG3 = ( matMnn.times(matGama)._minus(matMnn.times(matGama)._pow(Nz))
                        ._div( matMnn.times(-1)._times(matGama)._plus(1) )
                        ._minus( matGama.pow(2)._minus(matGama.pow(2*Nz))._div( matGama.pow(2)._times(-1)._plus(1) ) )
                        ._div( matMnn.rcp()._times(matGama)._times(-1)._plus(1) ) )
                        .getReal()._times(2)._plus(matGGama);
                
                // As every M goes to zero, G1·G2·G3 tends to Nx·Ny·GGama, and the two terms add to
                // F2·Nx·Ny·GGama. Correlation moves weight from that uniform term into F1 times
                // the lattice sums. matTitf, matFactor and 1/(a1²·c0) then scale the result.
                Matrix tmp = 
                        ( ( ( (shapeParam.cmatF2.minus(shapeParam.cmatF1))._times(Nx * Ny)._times(matGGama) )
                      ._plus( (shapeParam.cmatF1.times(matG1)._times(matG2)._times(matG3)) ) )
                      ._times(matTitf) )
                  ._times(matFactor).getReal()
                  ._times(1/(p.a1 * p.a1 * p.c0));
                
                // The first pass stores its term, and later passes add theirs into matVysl.
                if (matVysl == null) {
                    matVysl = tmp;
                } else {
                    matVysl._plus(tmp);
                }
            } else if(_p.modelType.equals("Model 2 (a1-a3:SRO, SRO, LRO)")) {
                
                // distance correlation and coherence of the unit cell in the
                // reciprocal space
                CMatrix cmatXi3 = new CMatrix(
                        ( matQx0.times(Arot.a3.get(0))._plus(matQy0.times(Arot.a3.get(1))) ) )
                            ._plus(cmatQz.times(Arot.a3.get(2)))
                    ._times(cxCj.multiply(-1))._exp();

                // distance correlation functions in the real space
                Matrix matXi1DPx = matQx.square()._times(-1*Math.pow(p.siga1x, 2) / 2)._exp();
                // Here cmatXi3 above and the a3 damping factors use the unrotated Qx0 and Qy0, so
                // a3 correlation does not follow the in-plane rotation. a2 gets its own width,
                // siga2x.
                Matrix matXi2DPx = matQx.square()._times(-1*Math.pow(p.siga2x, 2) / 2)._exp();
                Matrix matXi3DPx = matQx0.square()._times(-1*Math.pow(p.siga3x, 2) / 2)._exp();
                Matrix matXi1DPy = matQy.square()._times(-1*Math.pow(p.siga1x, 2) / 2)._exp();
                Matrix matXi2DPy = matQy.square()._times(-1*Math.pow(p.siga2x, 2) / 2)._exp();
                Matrix matXi3DPy = matQy0.square()._times(-1*Math.pow(p.siga3x, 2) / 2)._exp();
                
                // disorder in the real space
                Matrix matXi1Do = matQzR.square()._times(-1*Math.pow(p.siga1z, 2) / 2)._exp();
                Matrix matXi2Do = matXi1Do.clone();
                Matrix matXi3Do = matQzR.square()._times(-1*Math.pow(p.a3z, 2) / 2)._exp();
                
                // matG1
                CMatrix matMnn = cmatXi1.times(matXi1DPx)._times(matXi1DPy)._times(matXi1Do);
                Matrix matG1 = ( ( matMnn.square()._times(-Nx)._plus(Nx) )
                        ._plus( ( (matMnn.pow(Nx)._minus(1)._times(matMnn))._times(2) ) )
                        ._div( matMnn.minus(1)._square() ) ).getReal();
                        
                // matG2
                matMnn = cmatXi2.times(matXi2DPx)._times(matXi2DPy)._times(matXi2Do);
                Matrix matG2 = ( matMnn.minus(matMnn.pow(Ny))._div( matMnn.times(-1)._plus(1) )
                        ._plus(-Ny + 1)._div(matMnn.rcp()._times(-1)._plus(1) ) )
                        .getReal()._times(2)._plus(Ny);
                    
                // matG3
                Matrix matF3 = ( matXi3DPx.times(matXi3DPy)._times(matXi3Do) )
                        ._square();
                
                // The a3 sum uses Xi3 alone. The squared damping F3 is applied after the real part
                // is taken, so it damps only the off-diagonal part and leaves GGama as it is. For
                // Nz = 1, GGama is 1 and (ξ−1)/(ξ−1) is 1, so G3 = 1.
                Matrix matG3 = new CMatrix(matGGama)
                        ._minus( cmatXi3.pow(Nz)._minus(1)._div(cmatXi3.minus(1)) )
                        ._times( cmatXi3.conj()._minus(1)._rcp() )
                        .getReal()._times(2)._times(matF3)
                        ._plus(matGGama);
                
                // Same combination as in Model 1, with this model's G2 width and G3.
                Matrix tmp =
                        ( ( (shapeParam.cmatF2.minus(shapeParam.cmatF1))._times(Nx * Ny)._times(matGGama) )
                      ._plus((shapeParam.cmatF1.times(matG1)._times(matG2)._times(matG3) ) )
                      ._times(matTitf) )
                  ._times(matFactor).getReal()
                  ._times(1/(p.a1 * p.a1 * p.c0));

                if (matVysl == null) {
                    matVysl = tmp;
                } else {
                    matVysl._plus(tmp);
                }
                
            } else if (_p.modelType.equals("Model 3 (a1-a3: all x,y SRO, all z LRO)")) {
                
                // distance correlation and coherence of the unit cell in the
                // reciprocal space
                CMatrix cmatXi3 = new CMatrix(
                        ( matQx.times(Arot.a3.get(0))._plus(matQy.times(Arot.a3.get(1))) ) )
                            ._plus(cmatQz.times(Arot.a3.get(2)))
                    ._times(cxCj.multiply(-1))._exp();

                // distance correlation functions in the real space
                Matrix matXi1DPx = matQx.square()._times(-1*Math.pow(p.siga1x, 2) / 2)._exp();
                // As in Model 1, Xi3 above uses the rotated grids and the a2 damping reuses the a1
                // widths. Only G3 differs.
                Matrix matXi2DPx = matXi1DPx.clone();
                Matrix matXi3DPx = matQx.square()._times(-1*Math.pow(p.siga3x, 2) / 2)._exp();
                Matrix matXi1DPy = matQy.square()._times(-1*Math.pow(p.siga1x, 2) / 2)._exp();
                Matrix matXi2DPy = matXi1DPy.clone();
                Matrix matXi3DPy = matQy.square()._times(-1*Math.pow(p.siga3x, 2) / 2)._exp();
                
                // disorder in the real space
                Matrix matXi1Do = matQzR.square()._times(-1*Math.pow(p.siga1z, 2) / 2)._exp();
                Matrix matXi2Do = matXi1Do.clone();
                Matrix matXi3Do = matQzR.square()._times(-1*Math.pow(p.a3z, 2) / 2)._exp();
                
                // matG1
                CMatrix matMnn = cmatXi1.times(matXi1DPx)._times(matXi1DPy)._times(matXi1Do);
                Matrix matG1 = ( ( matMnn.square()._times(-Nx)._plus(Nx) )
                        ._plus( ( (matMnn.pow(Nx)._minus(1)._times(matMnn))._times(2) ) )
                        ._div( matMnn.minus(1)._square() ) ).getReal();
                        
                // matG2
                matMnn = cmatXi2.times(matXi2DPx)._times(matXi2DPy)._times(matXi2Do);
                Matrix matG2 = ( matMnn.minus(matMnn.pow(Ny))._div( matMnn.times(-1)._plus(1) )
                        ._plus(-Ny + 1)._div(matMnn.rcp()._times(-1)._plus(1) ) )
                        .getReal()._times(2)._plus(Ny);
                    
                // matG3

                matMnn = cmatXi3.times(matXi3DPx)._times(matXi3DPy);
                // The z disorder factor for a3 is left out of matMnn. It is applied as F3 after
                // the real part, on the off-diagonal terms only, so GGama stays undamped.
                Matrix matF3 = matXi3Do;
                Matrix matG3 = ( matMnn.times(matGama)._minus(matMnn.times(matGama)._pow(Nz))
                        ._div( matMnn.times(-1)._times(matGama)._plus(1) )
                        ._minus( matGama.pow(2)._minus(matGama.pow(2*Nz))._div( matGama.pow(2)._times(-1)._plus(1) ) )
                        ._div( matMnn.rcp()._times(matGama)._times(-1)._plus(1) ) )
                        .getReal()._times(matF3)._times(2)
                        ._plus(matGGama);
                
                Matrix tmp = 
                        ( ( ( (shapeParam.cmatF2.minus(shapeParam.cmatF1))._times(Nx * Ny)._times(matGGama) )
                      ._plus( (shapeParam.cmatF1.times(matG1)._times(matG2)._times(matG3)) ) )
                      ._times(matTitf) )
                  ._times(matFactor).getReal()
                  ._times(1/(p.a1 * p.a1 * p.c0));
                
                if (matVysl == null) {
                    matVysl = tmp;
                } else {
                    matVysl._plus(tmp);
                }
                
            } else if (_p.modelType.equals("Model 4 (all random order)")) {

                // No lattice sum here: each angle adds Re(F2·matTitf), without matFactor or the
                // 1/(a1²·c0) scale used by the other models.
                Matrix tmp = shapeParam.cmatF2.times(matTitf).getReal();

                if (matVysl == null) {
                    matVysl = tmp;
                } else {
                    matVysl = matVysl.plus(tmp);
                }

            } else {
                // Reached for any modelType other than the four strings above.
                throw new RuntimeException("Unknown model.");
            }
        }
        
        double bckg = p.bckg;
        
        // Divides the angle sum by nKutZ to average it, scales by c_wh·1e-3 and adds the constant
        // bckg. Example: three angles summing to 6 at a pixel, with c_wh = 2 and bckg = 0.1, give
        // 6·(2/3)·0.001 + 0.1 = 0.104.
        Matrix b = matVysl.times((p.c_wh/nKutZ)*1e-3).plus(bckg);
        
        return b;
    } 
    
    /**
     * Builds the three real-space lattice vectors for the named lattice from the fitted a1, a2, c0
     * and phi, matching lattice by exact string. For a name that matches none, rv is returned with
     * a1, a2 and a3 not set by this method.
     */
    private AbstractParacrystalFit.Angle getAngleForLattice(String lattice, Vector fitVector) {
        ThreeDLatticeParams p = ThreeDLattice.fitVectorToParamObject(fitVector);
        AbstractParacrystalFit.Angle rv = new AbstractParacrystalFit.Angle();
        // a1 lies along x and a2 along y, forming a rectangular base. a3 sits over the cell centre
        // (a1/2, a2/2) at height c0, which gives the ABAB stacking.
        if(lattice.equals("BCT lattice (ABAB... stacking, rectangular lattice (a1,a2) in xy plane)")) {
            rv.a1 = new Vector(new double[]{1.0,0,0}).times(p.a1);
            rv.a2 = new Vector(new double[]{0,1.0,0}).times(p.a2);
            rv.a3 = new Vector(new double[]{p.a1/2.,p.a2/2.,p.c0});
        } else if(lattice.equals("BCC lattice (ABAB... stacking, square lattice (a1) in xy plane)")) {
            // Same as BCT with a2 replaced by a1, so the base is square.
            rv.a1 = new Vector(new double[]{1.0,0,0}).times(p.a1);
            rv.a2 = new Vector(new double[]{0,1.0,0}).times(p.a1);
            rv.a3 = new Vector(new double[]{p.a1/2.,p.a1/2.,p.c0});
        } else if(lattice.equals("FCT lattice (ABCABC... stacking, hexagonal-like lattice (a1,a2) in xy plane)")) {
            // a1 and a2 are 60 degrees from the x axis and 120 degrees apart. The x and y
            // components of a1 and a2 have unit length before scaling. a3 is offset to the centre
            // (a1 + a2)/3 of the triangle they span, a1/sqrt(3) along y when a1 = a2, as for FCC.
            rv.a1 = new Vector(new double[]{0.5,Math.sqrt(3.0)/2.,0}).times(p.a1);
            rv.a2 = new Vector(new double[]{-0.5,Math.sqrt(3.0)/2.,0}).times(p.a2);
            rv.a3 = new Vector(new double[]{(p.a1-p.a2)/6.,(p.a1+p.a2)/(2.*Math.sqrt(3.0)),p.c0});
        } else if(lattice.equals("FCC lattice (ABCABC... stacking, hexagonal lattice (a1) in xy plane)")) {
            // Both in-plane vectors have length a1 here, since 0.25 + 0.75 = 1 before scaling, so
            // the base is hexagonal.
            rv.a1 = new Vector(new double[]{0.5,Math.sqrt(3.0)/2.,0}).times(p.a1);
            rv.a2 = new Vector(new double[]{-0.5,Math.sqrt(3.0)/2.,0}).times(p.a1);
            rv.a3 = new Vector(new double[]{0,p.a1/Math.sqrt(3.0),p.c0});
        } else if(lattice.equals("Defined tilt angle (for a3, hexagonal-like lattice (a1,a2) in xy plane)")) {
            // a1 and a2 are orthogonal and share the length a1. a3 has length c0 and lies in the
            // y–z plane, tilted phi degrees up from the y axis. With phi = 90 it is (0, ≈0, c0),
            // because cos(π/2) rounds to about 6e-17.
            rv.a1 = new Vector(new double[]{1.,0,0}).times(p.a1);
            rv.a2 = new Vector(new double[]{0,1.,0}).times(p.a1);
            rv.a3 = new Vector(new double[]{0,p.c0*Math.cos(p.phi*Math.PI/180),p.c0*Math.sin(p.phi*Math.PI/180)});
        }
        return rv;
    }  
    
}
