/*
 * Holds the user-settable parameters of the 3D lattice model. Each public field carries a @GxParam
 * annotation giving its tab, group, label, default value and an ordinal, and fittable fields also
 * give relative or absolute limits. String choice fields take one of the strings listed in their
 * annotation, several of which are public constants here. The two constructors only forward to
 * AbstractCylavanParam, getName returns a fixed model name, and getCommonShapeArguments copies the
 * nanoparticle shape fields into a CommonShapeArguments object.
 */
package cylavan.algorithms.models.threedlattice;

import cylavan.algorithms.AbstractCylavanParam;
import cylavan.algorithms.CommonShapeArguments;
import cylavan.algorithms.GxParam;
import cylavan.algorithms.GxParam.GxType;

public class ThreeDLatticeParams extends AbstractCylavanParam {
    /**
     * Labels for the four model choices. modelType holds one of these exact strings, so editing a
     * label's text also changes what any comparison against these constants matches.
     */
    public static final String ModelType_SurfaceTrail = "Model 1 (a1-a3: SRO, SRO, SRO)";
    public static final String ModelType_SurfaceTrack2 = "Model 2 (a1-a3:SRO, SRO, LRO)";
    public static final String ModelType_3DLayer = "Model 3 (a1-a3: all x,y SRO, all z LRO)";
    public static final String ModelType_AllRandomOrder = "Model 4 (all random order)";

    /**
     * Its options reuse the constants above, so the offered values and the constants cannot drift
     * apart. Its ordinal 6 is the highest in tab 1.
     */
    @GxParam(tab = "1:Fit params", group = "Fit params", name = "Model type", type = GxType.ListOfValues,
             values = {ModelType_SurfaceTrail, ModelType_SurfaceTrack2, ModelType_3DLayer, ModelType_AllRandomOrder},
             ordinal = 6)
    public String modelType;

    /**
     * Uses absolute bounds of 0 and 1e30 rather than relLimits factors, so in practice only the
     * lower bound of zero constrains it.
     */
    @GxParam(tab = "1:Fit params", group = "Scaling params", name = "Constant", fit = true, absLimits = {0.0, 1e30}, defval = 0.7, ordinal = 3)
    public double c_wh;

    /**
     * The relative window is asymmetric: 0.9 below the value but only 1.03 above it.
     */
    @GxParam(tab = "1:Fit params", group = "Scaling params", name = "Background", fit = true, relLimits = {0.9, 1.03}, defval = 240.19, ordinal = 4)
    public double bckg;

    /**
     * The tightest relative window in this tab, from 0.998 to 1.005.
     */
    @GxParam(tab = "1:Fit params", group = "Surface params", name = "Surface roughness (A)", fit = true, relLimits = {0.998, 1.005}, defval = 11.1934, ordinal = 5)
    public double sigma;

    /**
     * These choices are inline literals with no constants, so any code matching them must repeat
     * the exact text, including the apostrophe in "Don't save".
     */
    @GxParam(tab = "1:Fit params", group = "Fit params", name = "Save option", type = GxType.ListOfValues, values = {"Save", "Don't save"}, ordinal = 2)
    public String saving;

    /**
     * Not marked fit and given no limits, so it stays a plain fixed setting with default 85.
     */
    @GxParam(tab = "1:Fit params", group = "Fit params", name = "Exclude below intensity", defval = 85, ordinal = 1)
    public double int_excl;


    /**
     * Labels for the lattice choices stored in lattice. As with the model labels, the field holds
     * the exact string.
     */
    public static final String Lattice_Square_BCC_for_3D_case = "BCC lattice (ABAB... stacking, square lattice (a1) in xy plane)";
    public static final String Lattice_Square_BCT_for_3D_case = "BCT lattice (ABAB... stacking, rectangular lattice (a1,a2) in xy plane)";
    public static final String Lattice_Hexagonal_FCC_for_3D_case = "FCC lattice (ABCABC... stacking, hexagonal lattice (a1) in xy plane)";
    public static final String Lattice_Hexagonal_FCT_for_3D_case = "FCT lattice (ABCABC... stacking, hexagonal-like lattice (a1,a2) in xy plane)";
    /**
     * Per its label, this is the only choice that uses phi, the a3 tilt angle.
     */
    public static final String Lattice_Defined_Tilt_Angle_3D = "Defined tilt angle (for a3, hexagonal-like lattice (a1,a2) in xy plane)";

    @GxParam(tab = "2:Model params", group = "Model params", name = "Lattice type", type = GxType.ListOfValues,
            values = {
                    Lattice_Square_BCC_for_3D_case,
                    Lattice_Square_BCT_for_3D_case,
                    Lattice_Hexagonal_FCC_for_3D_case,
                    Lattice_Hexagonal_FCT_for_3D_case,
                    Lattice_Defined_Tilt_Angle_3D
            },
            ordinal = 3)
    public String lattice;

    /**
     * a1 and a2 share the relative window 0.95 to 1.2. Lengths here are in Angstrom, while the
     * detector geometry further down is in metres.
     */
    @GxParam(tab = "2:Model params", group = "Model params", name = "Length of basis vector a1 (A)", fit = true, relLimits = {0.95, 1.2}, defval = 60.9, ordinal = 3)
    public double a1;

    @GxParam(tab = "2:Model params", group = "Model params", name = "Length of basis vector a2 (A)", fit = true, relLimits = {0.95, 1.2}, defval = 60.0, ordinal = 4)
    public double a2;

    /**
     * The narrowest window of the lattice lengths, from 0.995 to 1.001.
     */
    @GxParam(tab = "2:Model params", group = "Model params", name = "Vertical period (A)", fit = true, relLimits = {0.995, 1.001}, defval = 53, ordinal = 6)
    public double c0;

    /**
     * Given in degrees. Its label restricts it to the "Defined tilt angle" lattice choice.
     */
    @GxParam(tab = "2:Model params", group = "Model params", name = "Tilt angle of a3 (deg) (Only for 'Defined tilt angle')", fit = true, relLimits = {0.9, 1.1}, defval = 21.0, ordinal =7)
    public double phi;

    /**
     * Integer-typed with absolute bounds 900 to 1100 around the default 1000. Per its label, this
     * one field gives the period count for both in-plane directions.
     */
    @GxParam(tab = "2:Model params", group = "Number of periods", name = "Nx, Ny: number of periods in a1 and a2 directions", fit = true, type = GxType.Int, absLimits = {900, 1100}, defval = 1000, ordinal = 8)
    public int Nx;

    /**
     * Integer-typed with absolute bounds 19 to 22 around the default 20.
     */
    @GxParam(tab = "2:Model params", group = "Number of periods", name = "Nz: number of periods in z direction", fit = true, type = GxType.Int, absLimits = {19, 22}, defval = 20, ordinal =9)
    public int Nz;


    //Deviation params
    @GxParam(tab = "3:Deviation params", group = "Deviation params1", name = "rms x, y dev. of a1 and a2 for M1 and M3 (A)", fit = true, relLimits = {0.98, 1.1}, defval = 4.3, ordinal = 1)
    public double siga1x;

    /**
     * The deviation fields are grouped by basis vector: group 1 for a1, group 2 for a2, group 3
     * for a3. Their labels say which model each x or y value applies to.
     */
    @GxParam(tab = "3:Deviation params", group = "Deviation params1", name = "rms y dev. of a1 for M2 (A)", fit = true, relLimits = {0.98, 1.1}, defval = 4.3, ordinal = 2)
    public double siga1y;

    @GxParam(tab = "3:Deviation params", group = "Deviation params1", name = "rms z deviation of a1 and a2 (A)", fit = true, relLimits = {0.8, 1.1}, defval = 8.6, ordinal = 3)
    public double siga1z;


    @GxParam(tab = "3:Deviation params", group = "Deviation params2", name = "rms x, y dev. of a2 for M2 (A)", fit = true, relLimits = {0.98, 1.1}, defval = 4.3, ordinal = 4)
    public double siga2x;

    @GxParam(tab = "3:Deviation params", group = "Deviation params2", name = "rms y dev. of a2 for M2 (A)", fit = true, relLimits = {0.98, 1.1}, defval = 4.3, ordinal = 5)
    public double siga2y;


    @GxParam(tab = "3:Deviation params", group = "Deviation params3", name = "rms x, y dev. of a3 for M1 and M3 (A)", fit = true, relLimits = {0.98, 1.1}, defval = 14.3, ordinal = 6)
    public double siga3x;

    @GxParam(tab = "3:Deviation params", group = "Deviation params3", name = "rms y dev. of a3 for M2 (A)", fit = true, relLimits = {0.98, 1.1}, defval = 4.3, ordinal = 7)
    public double siga3y;

    /**
     * The z deviation of a3. It allows a wider upper factor, 1.2, than the other a3 deviations.
     */
    @GxParam(tab = "3:Deviation params", group = "Deviation params3", name = "rms z dev. of a3 (A)", fit = true, relLimits = {0.98, 1.2}, defval = 5.1, ordinal = 8)
    public double a3z;

    //Nanoparticle Shape Params
    @GxParam(tab = "4:Nanoparticle Shape Params", group = "Nanoparticle Shape Params", name = "Shape", type = GxType.ListOfValues,
            values = {"Sphere","Spheroid","Ellipsoid","Ellipsoid tilted along a3","CoreShell"}, ordinal = 1)
    public String shape;

    /**
     * The shape choices above are inline literals. For "CoreShell" this field serves as the core
     * radius and Rv serves as the shell 2 radius, per their labels.
     */
    @GxParam(tab = "4:Nanoparticle Shape Params", group = "Nanoparticle Shape Params", name = "QD radius in x direction /Core radius (A)", fit = true, relLimits = {0.9, 1.2}, defval = 23.3, ordinal = 2)
    public double Rlx;

    @GxParam(tab = "4:Nanoparticle Shape Params", group = "Nanoparticle Shape Params", name = "QD radius in y direction (A)", fit = true, relLimits = {0.9, 1.2}, defval = 23.3, ordinal = 3)
    public double Rly;

    @GxParam(tab = "4:Nanoparticle Shape Params", group = "Nanoparticle Shape Params", name = "QD radius in z direction /Shell 2 radius (A)", fit = true, relLimits = {0.9, 1.2}, defval = 23.3, ordinal = 4)
    public double Rv;

    /**
     * Fittable order of the Gamma size distribution, default 96.2.
     */
    @GxParam(tab = "4:Nanoparticle Shape Params", group = "Nanoparticle Shape Params", name = "Order of the Gamma distribution of the sizes", fit = true, relLimits = {0.9, 1.5}, defval = 96.2, ordinal = 5)
    public double em;

    /**
     * The refraction components set relLimits but not fit, unlike the fittable shape radii.
     */
    @GxParam(tab = "4:Nanoparticle Shape Params", group = "Nanoparticle Shape Params", name = "REAL part of: Refraction index of QDs (core)", defval = 0.00001449, relLimits = {0.5, 1.5}, ordinal = 6)
    public double cdd_core_real;

    /**
     * The imaginary parts default to negative values, matching the sign of the matrix index in
     * cds.
     */
    @GxParam(tab = "4:Nanoparticle Shape Params", group = "Nanoparticle Shape Params", name = "IMGNRY part of: Refraction index of QDs (core)", defval = -0.0000004309, relLimits = {0.5, 1.5}, ordinal = 7)
    public double cdd_core_im;

    @GxParam(tab = "4:Nanoparticle Shape Params", group = "Nanoparticle Shape Params", name = "REAL part of: Refraction index of QDs (shell1)", defval = 0.000013, relLimits = {0.5, 1.5}, ordinal = 8)
    public double cdd_shell1_real;

    @GxParam(tab = "4:Nanoparticle Shape Params", group = "Nanoparticle Shape Params", name = "IMGNRY part of: Refraction index of QDs (shell1)", defval = -0.00000023, relLimits = {0.5, 1.5}, ordinal = 9)
    public double cdd_shell1_im;

    @GxParam(tab = "4:Nanoparticle Shape Params", group = "Nanoparticle Shape Params", name = "REAL part of: Refraction index of QDs (shell2)", defval = 0.000013, relLimits = {0.5, 1.5}, ordinal = 10)
    public double cdd_shell2_real;

    @GxParam(tab = "4:Nanoparticle Shape Params", group = "Nanoparticle Shape Params", name = "IMGNRY part of: Refraction index of QDs (shell2)", defval = -0.00000023, relLimits = {0.5, 1.5}, ordinal = 11)
    public double cdd_shell2_im;

    /**
     * Shell 1 radius in Angstrom, default 45.
     */
    @GxParam(tab = "4:Nanoparticle Shape Params", group = "Nanoparticle Shape Params", name = "Shell 1 radius (A)", defval = 45, relLimits = {0.5, 1.5}, ordinal = 12)
    public double qd_rad_shell_a;

    @GxParam(tab = "4:Nanoparticle Shape Params", group = "Nanoparticle Shape Params", name = "Origin core to shell shift (A)", defval = 5, relLimits = {0.5, 1.5}, ordinal = 13)
    public double oc_shell_shift;

    @GxParam(tab = "4:Nanoparticle Shape Params", group = "Nanoparticle Shape Params", name = "Anisotropy factor F of core-shell QD (Rz=F*Rx)", defval = 0.98, relLimits = {0.5, 1.5}, ordinal = 14)
    public double ans_fact_f;

    //Fixed params
    @GxParam(tab = "5:Fixed Params", group = "Fixed Params", name = "Refraction index of matrix: real, imaginary part", type = GxType.Complex, real = 0.000009655, imaginary = -0.000000113, ordinal = 2)
    public org.apache.commons.math3.complex.Complex cds;

    /**
     * The averaging angles are in degrees, and none of them is fittable.
     */
    @GxParam(tab = "5:Fixed Params", group = "Fixed Params", name = "Averaging: start angle (deg)", defval = 0, ordinal = 6)
    public double kut_poc;

    @GxParam(tab = "5:Fixed Params", group = "Fixed Params", name = "Averaging: end angle (deg)", defval = 359, ordinal = 7)
    public double kut_kraj;

    @GxParam(tab = "5:Fixed Params", group = "Fixed Params", name = "Averaging: step angle (deg)", defval = 20, ordinal = 8)
    public double step_angle;

    public double kut_z1;
    public double kut_z2;
    public double kut_z3;

    /**
     * Given in metres, like the sample-detector distance and pixel size below.
     */
    @GxParam(tab = "5:Fixed Params", group = "Fixed Params", name = "Step determining the final image resolution (m)", defval = 0.0025, ordinal = 9)
    public double step_yz;

    //Exp params
    @GxParam(tab = "6:Experiment Params", group = "Experiment Params", name = "Sample-detector distance (m)", defval = 1.7628, ordinal = 1)
    public double el;

    /**
     * A pixel index, not a length.
     */
    @GxParam(tab = "6:Experiment Params", group = "Experiment Params", name = "Z0: position of zero pix in z direction", defval = 154, ordinal = 2)
    public double z0;

    /**
     * Wavelength in Angstrom, unlike the metre-based detector values around it.
     */
    @GxParam(tab = "6:Experiment Params", group = "Experiment Params", name = "Wavelength (A)", defval = 1.54, ordinal = 3)
    public double lamda;

    @GxParam(tab = "6:Experiment Params", group = "Experiment Params", name = "Pixel size (m)", defval = 0.00016477734375, ordinal = 4)
    public double pix_size;


    /**
     * Package-private and unannotated, so it is not one of the listed parameters.
     */
    double alpha;


    /**
     * Passes rasterSize, y0 and sp unchanged to AbstractCylavanParam.
     */
    public ThreeDLatticeParams(int rasterSize, int y0, int sp) {
        super(rasterSize, y0, sp);
    }

    public ThreeDLatticeParams() {
        super();
    }

    @Override
    public String getName() {
        // A fixed identifier that is not tied to any field value.
        return "3DLattice";
    }

    @Override
    public CommonShapeArguments getCommonShapeArguments() {
        // Arguments are passed by position, and all of them are doubles, so swapping two still
        // compiles and silently misassigns values. Only the real parts of the core and shell
        // indices are passed. kut_poc, the averaging start angle, sits between oc_shell_shift and
        // qd_rad_shell_a.
        return new CommonShapeArguments(
                this.ans_fact_f, this.cdd_core_real,
                this.cdd_shell1_real, this.cdd_shell2_real,
                this.em,this.oc_shell_shift, this.kut_poc, this.qd_rad_shell_a, this.Rlx, this.Rly, this.Rv);
    }
}
