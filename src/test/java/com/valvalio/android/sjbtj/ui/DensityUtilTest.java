/*
 * Opens the limit-edit dialog on a bare Robolectric activity before each test and records every
 * value the dialog passes to its listener. A test can then type into the dialog's field, press OK
 * and check what reached the listener. The single test shows that an empty entry and a lone "."
 * are both refused: nothing is delivered, the dialog stays open and the invalid-entry toast is
 * shown.
 */
package com.valvalio.android.sjbtj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.valvalio.android.sjbtj.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DensityUtilTest {

	private Activity activity;
	/**
	 * Only the listener's OnClick fills this list, so an empty list means the dialog accepted no
	 * value.
	 */
	private final List<Long> limits = new ArrayList<Long>();
	private Dialog dialog;
	private EditText input;

	@Before
	public void showLimitDialog() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		DensityUtil.showLimitEditDialog(activity, 0, 5.0f, new DensityUtil.OnLimitChangeListener() {
			@Override
			public void OnClick(long value) {
				limits.add(value);
			}
		});
		// The dialog is read back from Robolectric's record of the latest dialog shown, so nothing
		// else may open a dialog between the call above and this line.
		dialog = ShadowDialog.getLatestDialog();
		input = (EditText) dialog.findViewById(R.id.limit_edit_value);
	}

	@Test
	public void limitDialogRefusesEmptyAndNonNumericEntries() {
		input.setText("");
		dialog.findViewById(R.id.limit_edit_ok).performClick();
		input.setText(".");
		dialog.findViewById(R.id.limit_edit_ok).performClick();

		assertTrue(limits.isEmpty());
		assertTrue(dialog.isShowing());
		// Only the latest toast is compared, so this checks the message raised by the second
		// refused entry.
		assertEquals(activity.getString(R.string.limit_edit_invalid), ShadowToast.getTextOfLatestToast());
	}
}
