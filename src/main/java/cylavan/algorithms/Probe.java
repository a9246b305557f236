/*
 * Converts a dense Matrix into coordinate form. Three parallel Vectors hold the row index, column
 * index and value of each nonzero entry, and the indices are stored as doubles. The constructor
 * does all the work, the getters hand out the stored Vectors, and main prints a small test matrix
 * along with its probe.
 */
package cylavan.algorithms;

import cylavan.matlib.Matrix;
import cylavan.matlib.Vector;
import cylavan.util.S;

import java.util.ArrayList;

public class Probe {
	
	Vector rows;
	Vector columns;
	Vector values;
	
	public Probe(Matrix m){
		
		ArrayList<Integer> rs = new ArrayList<Integer>();
		ArrayList<Integer> cs = new ArrayList<Integer>();
		ArrayList<Double> vs = new ArrayList<Double>();
		
		// The column-outer loop gives column-major order, so a nonzero at (5,0) is listed before
		// one at (0,1).
		for(int j=0;j<m.columns();j++){
			for(int i=0;i<m.rows();i++){
				if(m.get(i, j)!=0){
					rs.add(i);
					cs.add(j);
					vs.add(m.get(i, j));
				}
			}
		}
		
		// The indices go into double arrays because Vector is built from double[]. An all-zero
		// matrix yields three empty Vectors.
		double[] rowsArr = new double[rs.size()];
		double[] colsArr = new double[rs.size()];
		double[] valsArr = new double[rs.size()];
		
		for(int i=0;i<rs.size();i++){
			rowsArr[i] = rs.get(i);
			colsArr[i] = cs.get(i);
			valsArr[i] = vs.get(i);
		}
		
		rows = new Vector(rowsArr);
		columns = new Vector(colsArr);
		values = new Vector(valsArr);
		
	}
	
	public Vector getRowIndexValues(){return rows;}
	public Vector getColumnIndexValues(){return columns;}
	public Vector getValues(){return values;}
	
	public String toString(){
		
		return "Probe:\n\trows = "+rows+"\n\tcolumns="+columns+"\n\tvalues="+values;
		
	}
	
	public static void main(String[] args) {
		
		Matrix m = new Matrix(20,20);
		m.assignColumns(0, 0, 1.0);
		m.setQuick(13, 14, 123.0);
		
		S.out(m);
		
		Probe p = new Probe(m);
		S.out(p);
		
	}

}
