/*
 * Wraps one stored fit result as a tree node: its label shows the error to two decimals, the first
 * six characters of the algorithm name and the creation date. The tooltip lists each detail's
 * ordinal and value as an HTML table, and toString gives the full list of values for the console.
 * Four pop-up action names are offered.
 */
package cylavan.gui.frametree;

import cylavan.db.beans.Result;
import cylavan.db.beans.ResultDetails;
import cylavan.util.S;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.ImageIcon;

public class ResultNode implements ITooltip, ICanRender, ICanPopUp {

	Result _result;

	/**
	 * The icon, common to all.
	 */
	private static ImageIcon _icon = new ImageIcon(FrameNode.class.getResource("/cylavan/gui/icons/result.png"));

	public static String DUMP_RESULT = "Dump result";
	public static String DRAW_QYQZ = "QyQz visualization";
	public static String DRAW_CHANNEL = "Channel visualization";
	public static String LOAD_FIT_PARAMS = "Load fitted params";

	@Override
	public String getRenderString() {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return S.formatNumber(_result.getMse(), 2) + ", " + _result.getAlgName().substring(0, 6) + ", date:"
				+ df.format(_result.getDateCreated());
	}

	@Override
	public ImageIcon getIcon() {
		return _icon;
	}

	@Override
	public String getTooltip() {
		String rv = "<html><b>" + _result.getAlgName() + "</b>" + "<table><tr><th>Key</th><th>Value</th></tr>";

		// One row per detail, in the order getDetails returns them.
		for (ResultDetails v : _result.getDetails()) {
			rv += "<tr><td>" + v.getOrdinal() + "</td><td>" + v.getValue() + "</td></tr>";
		}
		rv += "</table>";

		return rv;

	}

	@Override
	public String toString() {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String rv = "Result: MSE: " + S.formatNumber(_result.getMse(), 2) + ", " + _result.getAlgName()
				+ ", date created:" + df.format(_result.getDateCreated()) + " \n\t[";
		// Every value is followed by ", "; for example values 1.5 and 2 give "[1.5, 2, " before
		// the trailing separator is cut below.
		for (ResultDetails v : _result.getDetails()) {
			rv += v.getValue() + ", ";
		}
		// Removes the trailing ", "; with no details there is none, and the list stays empty.
		rv = (_result.getDetails().length == 0 ? rv : rv.substring(0, rv.length() - 2)) + "]";
		return S.frame(rv);
	}

	public Result getResult() {
		return _result;
	}

	/**
	 * Make a tree node around the result
	 *
	 * @param r
	 */
	public ResultNode(Result r) {
		_result = r;
	}

	@Override
	public String[] getPopUpActions() {
		return new String[] { DUMP_RESULT, DRAW_QYQZ, DRAW_CHANNEL, LOAD_FIT_PARAMS };
	}
}
