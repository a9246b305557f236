/*
 * Holds a particle model's parameters as public fields marked with GxParam and reaches them by
 * name through reflection, so values can be parsed from strings, stored and listed without code
 * for each field. The constructor reads each annotated field's limits into boundsBag, and the
 * bound getters resolve them to absolute numbers. deserialize fills values and bounds from
 * FitParams, and getKeyValueList and _toString turn them back into text. An MD5 of that text gives
 * a hash name that changes whenever any value or stored bound changes.
 */
package cylavan.algorithms;

import cylavan.datamodel.AlgorithmDesc;
import cylavan.db.beans.FitParams;
import cylavan.db.beans.FitParamsValues;
import cylavan.gui.ControlPanel;
import cylavan.util.S;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * This class stores particle's shape parameters.
 */
public abstract class AbstractCylavanParam implements Cloneable {
    static Logger log = Logger.getLogger("cylavan.algorithms.AbstractCylavanParam");
    /**
     * Field name mapped to a two-entry [lower, upper] array. For absLimits fields the entries are
     * absolute. For relLimits fields they are factors that absLBound and absUBound multiply by the
     * field's current value.
     */
    public Hashtable<String, double[]> boundsBag = new Hashtable<>();

    @GxParam(defval = 10, name = "Raster size", group = "Internal", ordinal = 1, type = GxParam.GxType.Int)
    public int rasterSize;
    @GxParam(defval = 100, name = "y0", group = "Internal", ordinal = 2, type = GxParam.GxType.Int)
    public int y0;
    @GxParam(defval = 100, name = "Position of specular", group = "Internal", ordinal = 3, type = GxParam.GxType.Int)
    public int sp;

    public static final String ShapeSphere = "Sphere";
    public static final String ShapeSpheroid = "Spheroid";
    public static final String ShapeEllipsoid = "Ellipsoid";
    public static final String ShapeElongatedEllipsoid = "Ellipsoid tilted along a3";
    public static final String ShapeCoreShell = "CoreShell";

    private AlgorithmDesc[] algorithms;

    public abstract CommonShapeArguments getCommonShapeArguments();

    public AlgorithmDesc[] getAlgorithms() {
        return algorithms;
    }

    public void setAlgorithms(AlgorithmDesc[] algorithms) {
        this.algorithms = algorithms;
    }

    /**
     * Uses getField, so only public fields, inherited ones included, are found. A missing name is
     * logged and gives null.
     */
    protected GxParam getAnnotation(String fieldOrParamName) {
        try {
            Field field = getClass().getField(fieldOrParamName);
            return field.getAnnotation(GxParam.class);
        } catch (NoSuchFieldException | SecurityException e) {
            log.error(e);
            e.printStackTrace();
            return null;
        }
    }

    public Object getValue(String fieldName) {
        try {
            Field field = getClass().getField(fieldName);
            return field.get(this);
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            log.error(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True when the annotation declares either kind of limit, which decides whether the
     * constructor and deserialize store bounds for the field.
     */
    public boolean hasBounds(String fieldName) {
        GxParam ann = getAnnotation(fieldName);
        if (ann.absLimits().length + ann.relLimits().length > 0) {
            return true;
        } else {
            return false;
        }
    }

    public Double lb(String fieldOrParamName) {
        return absLBound(fieldOrParamName);
    }

    /**
     * A relative bound is turned into an absolute one at call time: relLimits {0.5, 2} on a field
     * holding 10 give a lower bound of 0.5 * 10 = 5. The value is read through toString, so it
     * must print as a plain number.
     */
    public Double absLBound(String fieldName) {
        double bounds[] = boundsBag.get(fieldName);
        if (bounds != null) {
            GxParam ann = getAnnotation(fieldName);
            if (ann.absLimits().length > 0) {
                return bounds[0];
            } else {
                return bounds[0] * Double.parseDouble(getValue(fieldName).toString());
            }
        } else {
            throw new NoSuchFieldError(fieldName);
        }
    }

    /**
     * Returns the stored entry unchanged, so for a relative field this is the factor, not the
     * resolved bound.
     */
    public Double origLBound(String fieldName) {
        double bounds[] = boundsBag.get(fieldName);
        if (bounds != null) {
            return bounds[0];
        } else {
            throw new NoSuchFieldError(fieldName);
        }
    }

    public Double ub(String fieldName) {
        return absUBound(fieldName);
    }

    /**
     * Mirrors absLBound: relLimits {0.5, 2} with value 10 give an upper bound of 2 * 10 = 20.
     */
    public Double absUBound(String fieldName) {
        double bounds[] = boundsBag.get(fieldName);
        if (bounds != null) {
            GxParam ann = getAnnotation(fieldName);
            if (ann.absLimits().length > 0) {
                return bounds[1];
            } else {
                return bounds[1] * Double.parseDouble(getValue(fieldName).toString());
            }
        } else {
            throw new NoSuchFieldError(fieldName);
        }
    }

    public Double origUBound(String fieldName) {
        double bounds[] = boundsBag.get(fieldName);
        if (bounds != null) {
            return bounds[1];
        } else {
            throw new NoSuchFieldError(fieldName);
        }
    }

    /**
     * Puts a fresh array in place of any earlier entry instead of writing into the existing one,
     * which keeps clones from sharing later changes.
     */
    public void setBounds(String fieldName, double lbound, double ubound) {
        boundsBag.put(fieldName, new double[] { lbound, ubound });
    }

    /**
     * Scales the resolved bounds, e.g. absolute [1, 4] with m = 2 gives [2, 8]. Dividing by q = 0
     * gives infinities rather than an exception.
     */
    public double[] normBoundsTimes(String paramName, double m) {
        return new double[] { absLBound(paramName) * m, absUBound(paramName) * m };
    }

    public double[] normBoundsDiv(String paramName, double q) {
        return new double[] { absLBound(paramName) / q, absUBound(paramName) / q };
    }

    public abstract String getName();

    @Override
    public String toString() {
        String rv = _toString();
        return "Hash:" + getFullHashName() + rv;
    }

    /**
     * This text is also the input to getFullHashName, so changing its format changes every hash
     * name. Bounds appear as stored, meaning factors for relative fields.
     */
    public String _toString() {
        String rv = getName();
        rv += "\nGeneric: Raster size = " + rasterSize + ", sp = " + sp + " y0 = " + y0 + "\nModel specific:";
        for (CylavanParamKeyValue kv : getKeyValueList()) {
            rv += "\n" + kv.paramName + " (" + kv.fieldName + "): " + kv.value;
            if (kv.lbound != null) {
                rv += "  having BOUNDS: [" + kv.lbound + ", " + kv.ubound + "]";
            }
        }
        return rv;
    }

    /**
     * Keys with no public field of that name only raise a status message and are skipped. Bound
     * strings are parsed only for fields whose annotation declares limits, and a bad number there
     * throws NumberFormatException out of this method.
     */
    public void deserialize(FitParams fitParams) throws SecurityException {
        for (FitParamsValues val : fitParams.getValues()) {
            try {
                Field field = getClass().getField(val.getParamKey());
                parseAndSetFieldValue(field.getName(), val.getParamValue());
                if (hasBounds(field.getName())) {
                    double lbound = Double.parseDouble(val.getParamLBound());
                    double ubound = Double.parseDouble(val.getParamUBound());
                    setBounds(field.getName(), lbound, ubound);
                }
            } catch (NoSuchFieldException e) {
                ControlPanel.addStatusMessage(
                        "Warning (on deserialization): no such field '" + val.getParamKey() + "'. Ignored.");
            }
        }
    }

    /**
     * Covers every public annotated field, inherited ones included, in the order Class.getFields
     * returns them. Bounds are the raw stored pairs, not resolved ones.
     */
    public LinkedList<CylavanParamKeyValue> getKeyValueList() {
        LinkedList<CylavanParamKeyValue> rv = new LinkedList<>();
        for (Field f : getClass().getFields()) {
            if (f.isAnnotationPresent(GxParam.class)) {
                GxParam param = f.getAnnotation(GxParam.class);
                try {
                    String ub = null;
                    String lb = null;
                    if (hasBounds(f.getName())) {
                        lb = "" + origLBound(f.getName());
                        ub = "" + origUBound(f.getName());
                    }
                    rv.add(new CylavanParamKeyValue(f.getName(), param.name(), f.get(this), lb, ub));
                } catch (IllegalArgumentException | IllegalAccessException | NullPointerException e) {
                    e.printStackTrace();
                }

            }
        }
        return rv;
    }

    /**
     * The annotation's type picks the parser. A field without GxParam, or unparsable text
     * (NumberFormatException is an IllegalArgumentException), yields null. For example, "1.5" on
     * an Int field gives null.
     */
    public Object parseValue(String fieldName, String value) {
        Object oval = null;
        try {
            Field f = getClass().getField(fieldName);
            System.out.println("Parsing " + fieldName);
            if (!f.isAnnotationPresent(GxParam.class)) {
            } else if (f.getAnnotation(GxParam.class).type() == GxParam.GxType.Real) {
                oval = Double.parseDouble(value);
            } else if (f.getAnnotation(GxParam.class).type() == GxParam.GxType.ListOfValues) {
                oval = value;
            } else if (f.getAnnotation(GxParam.class).type() == GxParam.GxType.Int) {
                oval = Integer.parseInt(value);
            } else if (f.getAnnotation(GxParam.class).type() == GxParam.GxType.Complex) {
                oval = S.tryParse(value); // this can be whatever, including Complex or Double
            } else {
                throw new RuntimeException(
                        "Only int, double, complex and string are supported (so far, you should add more!).");
            }
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return oval;
    }

    /**
     * A null parse result leaves the field as it was, so bad input silently keeps the old value.
     */
    public void parseAndSetFieldValue(String fieldName, String value) {
        Object oval = parseValue(fieldName, value);
        if (oval != null) {
            try {
                Field f = getClass().getField(fieldName);
                f.set(this, oval);
            } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Field.set unboxes and only widens, so this works on double fields, while an int field
     * rejects it with an IllegalArgumentException that is caught and printed.
     */
    public void setDoubleValue(String fieldName, double value) {
        try {
            Field f = getClass().getField(fieldName);
            f.set(this, value);
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * An int can be widened, so this call also works on double fields.
     */
    public void setIntValue(String fieldName, int value) {
        try {
            Field f = getClass().getField(fieldName);
            f.set(this, value);
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void parseAndSetBounds(String fieldName, String lbound, String ubound) {
        setBounds(fieldName, Double.parseDouble(lbound), Double.parseDouble(ubound));
    }

    /**
     * The first five hex characters of the MD5 of _toString.
     */
    public String getAbbrHashName() {
        return getFullHashName().substring(0, 5);
    }

    public String getFullHashName() {
        return S.getMD5Hex(_toString());
    }

    /**
     * One annotated field as strings: the value is "null" when the field is null, and the bounds
     * are null when the field has no limits.
     */
    public class CylavanParamKeyValue {
        public String fieldName;
        public String paramName;
        public String value;
        public String ubound;
        public String lbound;

        public CylavanParamKeyValue(String fieldName, String paramName, Object value, String lbound, String ubound) {
            this.fieldName = fieldName;
            this.paramName = paramName;
            this.value = value == null ? "null" : value.toString();
            this.ubound = ubound;
            this.lbound = lbound;
        }
    }

    /**
     * The bounds map is duplicated so that setBounds on the copy leaves this instance alone. The
     * algorithms array and the bound arrays stay shared.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        AbstractCylavanParam copy = (AbstractCylavanParam) super.clone();
        copy.boundsBag = new Hashtable<>(boundsBag);
        return copy;
    }

    /**
     * Runs after boundsBag's initializer but before any subclass field initializers. It only reads
     * annotations, not field values. When both kinds of limit are present, absLimits take
     * precedence.
     */
    public AbstractCylavanParam() {
        // initialize bounds
        for (Field f : getClass().getFields()) {
            if (f.isAnnotationPresent(GxParam.class)) {
                GxParam ann = f.getAnnotation(GxParam.class);
                if (hasBounds(f.getName())) {
                    if (ann.absLimits().length > 0) {
                        setBounds(f.getName(), ann.absLimits()[0], ann.absLimits()[1]);
                    } else {
                        setBounds(f.getName(), ann.relLimits()[0], ann.relLimits()[1]);
                    }
                }
            }
        }
    }

    /**
     * Chains to the no-argument constructor first, so the bounds are set up before the three
     * internal fields are assigned.
     */
    public AbstractCylavanParam(int rasterSize, int y0, int sp) {
        this();
        this.rasterSize = rasterSize;
        this.y0 = y0;
        this.sp = sp;
        algorithms = null;
    }
}
