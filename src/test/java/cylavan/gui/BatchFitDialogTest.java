/*
 * Checks that the batch dialog's range parser reports an error for a for-range whose step can
 * never reach the end, one step going the wrong way and one complex step of zero, instead of
 * expanding it; the timeout fails the test if expansion loops forever.
 */
package cylavan.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cylavan.algorithms.models.emptymodel.EmptyModel;
import cylavan.algorithms.models.emptymodel.EmptyModelParams;

import org.junit.Test;

public class BatchFitDialogTest {

	@Test(timeout = 20000)
	public void rangeWithAStepThatNeverReachesTheEndIsReportedNotExpanded() {
		BatchFitDialog dialog = new BatchFitDialog(new EmptyModelParams(10, 100, 100), new EmptyModel());
		BatchFitDialog.ParsedExpressions parsed = dialog._parsedExpressions;
		for (String range : new String[] { "for(1;5;-1)", "for((0,0);(0,2);(0,0))" }) {
			parsed._txtVal.setText(range);
			parsed.actionPerformed(null);
			assertTrue(parsed._lblMessage.getText(), parsed._lblMessage.getText().contains("could not parse"));
		}
		// Neither rejected range added any values.
		assertEquals(0, parsed.listOfValues.size());
		dialog.dispose();
	}
}
