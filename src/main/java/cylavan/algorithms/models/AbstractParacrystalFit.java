/*
 * Builds the two per-pixel form-factor matrices F1 and F2 that getShapeParams returns in a Shape,
 * choosing the formula by an exact shape name. Each closed-form branch turns the Qx, Qy and Qz
 * grids into a scaled radius psi and evaluates both terms elementwise with exponent p.em. The
 * core-shell branch instead loops over pixels and sums a layered amplitude over a gamma-weighted
 * set of sizes. gamma, built on logGamma, supplies that weight's normalising constant, and main
 * prints sample values of it.
 */
package cylavan.algorithms.models;

import cylavan.algorithms.CommonShapeArguments;
import cylavan.matlib.CMatrix;
import cylavan.matlib.CVector;
import cylavan.matlib.Matrix;
import cylavan.matlib.Vector;
import cylavan.util.S;

import org.apache.commons.math3.complex.Complex;

public class AbstractParacrystalFit {
    
    /**
     * Holds four direction vectors; getShapeParams reads only a3, as the axis of the tilted
     * ellipsoid.
     */
    public class Angle {
        public Vector a1,a2,a3,a4;
        
    }
    
    
    /**
     * Result pair; cmatF1 and cmatF2 take the row and column counts of the Q grids.
     */
    public class Shape {
        public CMatrix cmatF1,cmatF2;
    }

    /**
     * The name must match one of five literals exactly and case-sensitively; any other name
     * throws, and a null name fails in equals. rot and cmatQtot are read only by the tilted
     * branch, and cds only by CoreShell.
     */
    protected Shape  getShapeParams(String shape, Vector fitVector,
            Matrix matQx, Matrix matQy, Matrix matQzR, int z, 
            Angle rot, CMatrix cmatQtot, Complex cds,CommonShapeArguments p)
    {
        Shape rv=new Shape();
        if (shape.equals("Sphere")) {
            // psi is the Q magnitude scaled by the radius Rlx, so all three axes share one radius.
            Matrix psi=matQx.square()._plus(matQy.square())._plus(matQzR.square())._times(Math.pow(p.Rlx,2))._sqrt();
            // Since pom is atan(psi/em), pp equals 1/cos²(pom); F1 combines sin(em·pom) and
            // cos((em+1)·pom) terms over powers of pp, times 4πRlx³/psi³, then squares and divides
            // by Rlx³.
            Matrix pom=psi.div(p.em)._atan();
            Matrix pp=psi.div(p.em)._square()._plus(1);
            Matrix F1=pom.times(p.em)._sin()._div(pp.pow(p.em/2))._minus(psi.times(pom.times(p.em+1)._cos())._div(pp.pow((p.em+1)/2)))._times(4*Math.PI*p.Rlx*p.Rlx*p.Rlx)._div(psi.pow(3))._square()._times(1.0/p.Rlx/p.Rlx/p.Rlx);

            // F2 repeats the pattern with psi doubled inside atan and pp, and uses a 16π²
            // radius-product over psi⁶ factor.
            pom=psi.div(p.em)._times(2)._atan();
            pp=psi.div(p.em)._times(2)._square()._plus(1);
            Matrix F2=pom.times(p.em)._cos()._times(-0.5)._div(pp.pow(p.em/2))._plus(psi.square()._times((p.em+1)/p.em)._div(2))._plus(psi.square()._times((p.em+1)/p.em)._div(2)._times(pom.times(p.em+2)._cos())._div(pp.pow((p.em+2)/2)))._minus(psi.times(pom.times(p.em+1)._sin())._div(pp.pow((p.em+1)/2)))._plus(0.5)._times(4*4*Math.pow(Math.PI,2)*Math.pow(p.Rlx,2)*Math.pow(p.Rlx,2)*Math.pow(p.Rlx,2))._div(psi.pow(6))._times(1.0/p.Rlx/p.Rlx/p.Rlx);

            rv.cmatF1=new CMatrix(F1);
            rv.cmatF2=new CMatrix(F2);

        } else if (shape.equals("Spheroid")) {
            // Spheroid: Qx and Qy share radius Rlx and Qz uses Rv, so the volume factor becomes
            // Rlx²·Rv.
            Matrix psi=matQx.square().plus(matQy.square()).times(Math.pow(p.Rlx,2)).plus(matQzR.square().times(Math.pow(p.Rv,2))).sqrt();
            
            Matrix pom=psi.div(p.em).atan();
            Matrix pp=psi.div(p.em).square().plus(1);
            Matrix F1=pom.times(p.em).sin().div(pp.pow(p.em/2)).minus(psi.times(pom.times(p.em+1).cos()).div(pp.pow((p.em+1)/2))).times(4*Math.PI*p.Rlx*p.Rlx*p.Rv).div(psi.pow(3)).square().times(1.0/p.Rlx/p.Rlx/p.Rv);
            
            pom=psi.div(p.em).times(2).atan();
            pp=psi.div(p.em).times(2).square().plus(1);
            Matrix F2=pom.times(p.em).cos().times(-0.5).div(pp.pow(p.em/2)).plus(psi.square().times((p.em+1)/p.em).div(2)).plus(psi.square().times((p.em+1)/p.em).div(2).times(pom.times(p.em+2).cos()).div(pp.pow((p.em+2)/2))).minus(psi.times(pom.times(p.em+1).sin()).div(pp.pow((p.em+1)/2))).plus(0.5).times(4*4*Math.pow(Math.PI,2)*Math.pow(p.Rlx,2)*Math.pow(p.Rlx,2)*Math.pow(p.Rv,2)).div(psi.pow(6)).times(1.0/p.Rlx/p.Rlx/p.Rv);
            
            rv.cmatF1=new CMatrix(F1);
            rv.cmatF2=new CMatrix(F2);
            
        } else if (shape.equals("Ellipsoid")) {
            
            // Ellipsoid: each axis has its own radius, Rlx, Rly and Rv.
            Matrix psi=matQx.square()._times(Math.pow(p.Rlx,2))._plus(matQy.square()._times(Math.pow(p.Rly,2)))._plus(matQzR.square()._times(Math.pow(p.Rv,2)))._sqrt();

            Matrix pom=psi.div(p.em)._atan();
            Matrix pp=psi.div(p.em)._square()._plus(1);
            Matrix F1=pom.times(p.em)._sin()._div(pp.pow(p.em/2))._minus(psi.times(pom.times(p.em+1)._cos())._div(pp.pow((p.em+1)/2)))._times(4*Math.PI*p.Rlx*p.Rly*p.Rv)._div(psi.pow(3))._square()._times(1.0/p.Rlx/p.Rly/p.Rv);
            
            pom=psi.div(p.em)._times(2)._atan();
            pp=psi.div(p.em)._times(2)._square()._plus(1);
            Matrix F2=pom.times(p.em)._cos()._times(-0.5)._div(pp.pow(p.em/2))._plus(psi.square()._times((p.em+1)/p.em)._div(2))._plus(psi.square()._times((p.em+1)/p.em)._div(2)._times(pom.times(p.em+2)._cos())._div(pp.pow((p.em+2)/2)))._minus(psi.times(pom.times(p.em+1)._sin())._div(pp.pow((p.em+1)/2)))._plus(0.5)._times(4*4*Math.pow(Math.PI,2)*Math.pow(p.Rlx,2)*Math.pow(p.Rly,2)*Math.pow(p.Rv,2))._div(psi.pow(6))._times(1.0/p.Rlx/p.Rly/p.Rv);
            
            rv.cmatF1=new CMatrix(F1);
            rv.cmatF2=new CMatrix(F2);
            
        } else if (shape.equals("Ellipsoid tilted along a3")) {
            // matQOk is the component of Q along a3, divided by a3's length so a3 need not be a
            // unit vector; for a3 = (0,0,2) it reduces to matQzR.
            Matrix matQOk=matQx.times(rot.a3.get(0)).plus(matQy.times(rot.a3.get(1))).plus(matQzR.times(rot.a3.get(2))).div(Math.sqrt(rot.a3.square().sum()));
            
            // The remaining perpendicular component is taken from the total Q in cmatQtot, so from
            // here on the arithmetic is complex.
            CMatrix matQPar=cmatQtot.square().minus(matQOk.square()).sqrt();
            
            // Rlx scales the component across the axis and Rv the one along it.
            CMatrix psi=matQPar.square().times(Math.pow(p.Rlx,2)).plus(matQOk.square().times(Math.pow(p.Rv,2))).sqrt();
            
            CMatrix pom=psi.div(p.em).atan();
            CMatrix pp=psi.div(p.em).square().plus(1);
            
            rv.cmatF1=pom.times(p.em).sin().div(pp.pow(p.em/2)).minus(psi.times(pom.times(p.em+1).cos()).div(pp.pow((p.em+1)/2))).times(4*Math.PI*Math.pow(p.Rlx,2)*p.Rv).div(psi.pow(3)).square().times(1.0/p.Rlx/p.Rlx/p.Rv);

            pom=psi.div(p.em).times(2).atan();
            // Multiplying by 2 before dividing by em gives the same 2·psi/em as the other
            // branches.
            pp=psi.times(2).div(p.em).square().plus(1);
            rv.cmatF2=pom.times(p.em).cos().times(-0.5).div(pp.pow(p.em/2)).plus(psi.square().times((p.em+1)/p.em/2)).plus(psi.square().times((p.em+1)/p.em/2).times(pom.times(p.em+2).cos()).div(pp.pow((p.em+2)/2))).minus(psi.times(pom.times(p.em+1).sin()).div(pp.pow((p.em+1)/2))).plus(0.5).times(4*4*Math.pow(Math.PI,2)*Math.pow(p.Rlx,4)*Math.pow(p.Rv,2)).div(psi.pow(6)).times(1.0/p.Rlx/p.Rlx/p.Rv);
            
        }else if (shape.equals("CoreShell")) {
            // sampled particle sizes, weighted by a gamma size distribution below
            Vector xxx=new Vector(1+(int)((p.Rv*2.5-0.1)/2));
            // Sizes start at 0.1 and step by 2 up to 2.5·Rv; for Rv = 2 the limit is 5, the vector
            // has 1+(int)(4.9/2) = 3 slots, and the loop writes 0.1, 2.1 and 4.1.
            int index=0;
            for (double x=0.1;x<=p.Rv*2.5;x+=2.) {
                xxx.setQuick(index++, x);
            }
            
            // Core and inner-shell radii are expressed as fractions of Rv, so each sampled size x
            // scales all three layers together.
            double f_R1=p.Rlx/p.Rv;
            double f_R3=p.qd_rad_shell_a/p.Rv;
            
            // Gamma probability density with shape em and mean Rv:
            // x^(em-1)·(em/Rv)^em·exp(-em·x/Rv)/Γ(em).
            Vector wx=xxx.pow(p.em-1).times(Math.pow(p.em/p.Rv, p.em)).times(xxx.times(-p.em/p.Rv).exp()).div(gamma(p.em));
            Complex cxCj=new Complex(0,1); 
            rv.cmatF1=new CMatrix(matQx.rows(),matQx.columns());
            rv.cmatF2=new CMatrix(matQx.rows(),matQx.columns());
            for (int row=0;row<matQx.rows();row++) {
                Vector f1v=new Vector(matQx.columns());
                for (int kkk=0;kkk<matQx.columns();kkk++) {
                    double QxSquarePlusQySquare=Math.pow(matQx.getQuick(row,kkk),2)+Math.pow(matQy.getQuick(row,kkk),2);
                    double QzKkkSquare=Math.pow(matQzR.getQuick(row,kkk),2);
                    // Each layer's psi weights the in-plane Q² by its radius and Qz² by that
                    // radius times ans_fact_f.
                    Vector psi_core=xxx.times(f_R1).square().times(QxSquarePlusQySquare).plus(xxx.times(f_R1*p.ans_fact_f).square().times(QzKkkSquare)).sqrt();
                    Vector psi_shell1=xxx.times(f_R3).square().times(QxSquarePlusQySquare).plus(xxx.times(f_R3*p.ans_fact_f).square().times(QzKkkSquare)).sqrt();
                    Vector psi_shell2=xxx.square().times(QxSquarePlusQySquare).plus(xxx.times(p.ans_fact_f).square().times(QzKkkSquare)).sqrt();
                    
                    // Amplitude of a filled body: (sin ψ/ψ³ − cos ψ/ψ²)·r³·4π·ans_fact_f, with r
                    // the layer radius.
                    Vector f1core=psi_core.sin().div(psi_core.pow(3)).minus(psi_core.cos().div(psi_core.square())).times(xxx.times(f_R1).pow(3)).times(4*p.ans_fact_f*Math.PI);
                    Vector f1shell1=psi_shell1.sin().div(psi_shell1.pow(3)).minus(psi_shell1.cos().div(psi_shell1.square())).times(xxx.times(f_R3).pow(3)).times(4*p.ans_fact_f*Math.PI);
                    Vector f1shell2=psi_shell2.sin().div(psi_shell2.pow(3)).minus(psi_shell2.cos().div(psi_shell2.square())).times(xxx.pow(3)).times(4*p.ans_fact_f*Math.PI);
                    
                    // Each layer is weighted by its density step to the next layer out (outermost
                    // against cds), the inner two get a phase exp(i·Qz·shift), and the weighted
                    // sum is squared in magnitude, scaled by 1e7 and summed over sizes.
                    double d1=f1shell2.times(cds.multiply(-1).add(p.cdd_shell2_real)).plus(f1shell1.times(p.cdd_shell1_real-p.cdd_shell2_real).times(cxCj.multiply(matQzR.getQuick(row,kkk)*(p.Rv-p.qd_rad_shell_a)).exp())).plus(f1core.times(p.cdd_core_real-p.cdd_shell1_real).times(cxCj.multiply(matQzR.getQuick(row,kkk)*p.oc_shell_shift).exp())).times(wx).abs().square().times(1e7).sum();
                    f1v.setQuick(kkk,d1);
                }
                CVector cf1v=new CVector(f1v);
                // The same row is written to both matrices, so for CoreShell F1 and F2 are
                // identical.
                rv.cmatF1.assignRow(row, cf1v);
                rv.cmatF2.assignRow(row, cf1v);
            }
        }else {
            throw new RuntimeException("Unknown shape:"+shape);
        }
        
        
        return rv;
    }
    /**
     * Series approximation of ln Γ(x) for positive x: a Stirling-like tmp plus the log of a
     * six-term sum in 1/(x+k) times √(2π).
     */
    static double logGamma(double x) {
        double tmp = (x - 0.5) * Math.log(x + 4.5) - (x + 4.5);
        double ser = 1.0 + 76.18009173     / (x + 0)   - 86.50532033    / (x + 1)
        + 24.01409822    / (x + 2)   -  1.231739516   / (x + 3)
        +  0.00120858003 / (x + 4)   -  5.36382e-6    / (x + 5);
        return tmp + Math.log(ser * Math.sqrt(2 * Math.PI));
    }
    
    /**
     * Exponentiates logGamma, so for integer n it approximates (n−1)!; gamma(4) ≈ 6.
     */
    public static double gamma(double x) { return Math.exp(logGamma(x)); }
    /** test */
    public static void main(String[] args) {
        // Steps x by 0.1 from 0 toward 10, printing each value; x accumulates by repeated
        // addition.
        for (double x = 0.0; x < 10.0; x += 0.1)
            S.out("gamma(" + x + ") = " + gamma(x));
    }
}
