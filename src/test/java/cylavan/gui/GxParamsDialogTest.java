/*
 * Drives the params dialog by clicking Run programmatically and checks what the click writes back
 * into the params object: the complex field, the relative bounds, and the number fields.
 */
package cylavan.gui;

import static org.junit.Assert.assertEquals;

import cylavan.algorithms.models.emptymodel.EmptyModelParams;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.commons.math3.complex.Complex;
import org.junit.Test;

public class GxParamsDialogTest {

	@Test
	public void runKeepsTheComplexValueAndTheRelativeLimitsOfTheBag() {
		EmptyModelParams params = new EmptyModelParams(10, 100, 100);
		params.sigma = 10;
		params.complex = new Complex(1, 2);
		new GxParamsDialog(params, false, false).btnRun.doClick();
		assertEquals(new Complex(1, 2), params.complex);
		// sigma's limits 0.998 - 1.005 of its value
		assertEquals(9.98, params.lb("sigma"), 1e-9);
		assertEquals(10.05, params.ub("sigma"), 1e-9);
	}

	@Test
	public void runWithTextInANumberFieldKeepsThatValueAndSetsTheOthers() {
		EmptyModelParams params = new EmptyModelParams(10, 100, 100);
		params.sigma = 10;
		params.number = 7;
		params.complex = new Complex(1, 2);
		GxParamsDialog dialog = new GxParamsDialog(params, false, false);
		// Text that is not a number leaves number at its earlier value 7, while the other edited
		// fields are still applied.
		field(dialog, "Number of something").setText("seven");
		field(dialog, "Length of something").setText("2.5");
		field(dialog, "sigma2").setText("10.01");
		dialog.btnRun.doClick();
		assertEquals(7, params.number);
		assertEquals(2.5, params.length, 0);
		assertEquals(10.01, params.sigma2, 0);
	}

	/** The value field in the row captioned with the parameter's name. */
	private static JTextField field(Container c, String caption) {
		// Searches depth-first. When a container directly holds a label with the caption, it
		// returns that container's first text field, so each caption and its field must share a
		// parent container.
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel && caption.equals(((JLabel) child).getText()))
				for (Component sibling : c.getComponents())
					if (sibling instanceof JTextField)
						return (JTextField) sibling;
			if (child instanceof Container) {
				JTextField found = field((Container) child, caption);
				if (found != null)
					return found;
			}
		}
		// Null when no label with the caption exists anywhere below c.
		return null;
	}
}
