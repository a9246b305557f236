/*
 * Wraps one saved set of fit parameters as a tree node, giving its short label, an HTML tooltip
 * listing each key and value, a console dump and the three pop-up action names.
 */
package cylavan.gui.frametree;

import cylavan.db.beans.FitParams;
import cylavan.db.beans.FitParamsValues;
import cylavan.util.S;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.ImageIcon;

public class ParamsNode implements ITooltip, ICanRender, ICanPopUp {

	FitParams _params;

	/**
	 * The icon, common to all.
	 */
	private static ImageIcon _icon = new ImageIcon(FrameNode.class.getResource("/cylavan/gui/icons/params.png"));

	public static String DUMP_PARAMS = "Dump params to console";
	public static String LOAD_PARAMS = "Load params";
	public static String DELETE_PARAMS = "Delete params";

	@Override
	public String getRenderString() {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The params name is cut to its first six characters; a shorter name is shown whole.
		return _params.getParamsName().substring(0, Math.min(6, _params.getParamsName().length()))
				+ (_params.getDesc() != null ? " " + _params.getDesc() : "")
				+ ", date:" + df.format(_params.getDateCreated());
	}

	@Override
	public ImageIcon getIcon() {
		return _icon;
	}

	@Override
	public String getTooltip() {
		// The tooltip is HTML: the name in bold, then one table row per stored value; keys and
		// values are inserted as given, without escaping.
		String rv = "<html><b>" + _params.getParamsName() + "</b>" + "<table><tr><th>Key</th><th>Value</th></tr>";

		for (FitParamsValues v : _params.getValues()) {
			rv += "<tr><td>" + v.getParamKey() + "</td><td>" + v.getParamValue() + "</td></tr>";
		}
		rv += "</table>";

		return rv;

	}

	@Override
	public String toString() {
		// The dump repeats the render label, then one tab-indented key:value line per value, and
		// passes the text to S.frame.
		String rv = "Params: " + getRenderString() + " \n";
		for (FitParamsValues v : _params.getValues()) {
			rv += "\n\t" + v.getParamKey() + ":" + v.getParamValue();
		}
		return S.frame(rv);
	}

	public FitParams getFitParams() {
		return _params;
	}

	/**
	 * Creates a new instance of ParamsNode
	 *
	 * @param params
	 */
	public ParamsNode(FitParams params) {
		_params = params;
	}

	@Override
	public String[] getPopUpActions() {
		// Each call returns a fresh array in the order dump, load, delete.
		return new String[] { DUMP_PARAMS, LOAD_PARAMS, DELETE_PARAMS };
	}
}
