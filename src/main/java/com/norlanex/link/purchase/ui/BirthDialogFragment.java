/*
 * Asks the user for a birth year and month through two wheel pickers and reports the result to the
 * BirthDialogListener given to setListener. onCreateDialog builds a titleless, full-screen dialog
 * and fills both pickers with a blank entry that is selected by default. It then wires the OK and
 * close buttons. OK parses the shown labels, rejects a blank with an alert, and asks for
 * confirmation before passing the pair on and dismissing. The close button and a cancel pass (0,
 * 0) instead. The listener must be set before any of these paths run.
 */
package com.norlanex.link.purchase.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.norlanex.link.R;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.DialogHelper;
import com.norlanex.link.common.DialogHelper.DialogCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BirthDialogFragment extends DialogFragment {

	/**
	 * Static reference to the dialog; onDismiss resets it to null.
	 */
	static public BirthDialogFragment instance = null;
	private BirthDialogListener listener;
	/**
	 * Holds the last parsed year and month. The OK handler writes them only after both values
	 * parse, and the confirm callback reads them later.
	 */
	private int year = 0;
	private int month = 0;
	
	private final String TAG = "LinkLib";

	public BirthDialogFragment() {
	}

	public interface BirthDialogListener {
		public void onBirthSelected(int year, int month);
	}

	public void setListener(BirthDialogListener listener) {
		this.listener = listener;
	}

	/********************
	 * DialogFragment overrides.
	 ********************/
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		AimingLinkLogger.info(TAG, "BirthDialogFragment onCancel");
		// A cancel, such as the back key, reports (0, 0), the same pair the close button sends, so
		// a listener sees zero as no answer.
		listener.onBirthSelected(0, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		// requestFeature has to run before setContentView, because Android throws once content has
		// been added.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.linklib_dialog_birth);
		
		AimingLinkLogger.info(TAG, "Show BirthDialogFragment.");
		
		// The transparent window background lets only the layout's own drawn area show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		// Setup layout.
		TextView messageView = (TextView)dialog.findViewById(R.id.linklib_fragment_dialog_birth_message);
		String capitalizedItemName = AimingLinkGlobal.getInstance().getItemDisplayName();
		messageView.setText(getString(R.string.linklib_birth, capitalizedItemName));
		
		final NumberPicker yearPicker = (NumberPicker)dialog.findViewById(R.id.linklib_fragment_dialog_birth_year_picker);
		final NumberPicker monthPicker = (NumberPicker)dialog.findViewById(R.id.linklib_fragment_dialog_birth_month_picker);
		
		int axiosYear = Calendar.getInstance().get(Calendar.YEAR);
		
		// Setup year picker.
		List<String> yearList = new ArrayList<String>();
		// With current year Y, the entries are 1900 to Y-21, then a blank at index Y-1920, then
		// Y-20 to Y. That makes Y-1898 entries with a max index of Y-1899, and the default blank
		// sits just above the latest 21 years.
		for(int i = 1900; i < axiosYear - 20; i++)
		{
			yearList.add("" + i);
		}
		yearList.add(" ");
		int position = yearList.size()-1;
		for(int i = axiosYear - 20; i <= axiosYear; i++)
		{
			yearList.add("" + i);
		}
		
		yearPicker.setMinValue(0);
		yearPicker.setMaxValue(yearList.size()-1);
		yearPicker.setValue(position);
		yearPicker.setDisplayedValues(yearList.toArray(new String[1]));
        yearPicker.setWrapSelectorWheel(true);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values can only be scrolled, not typed.
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		// Setup month picker.
		List<String> monthList = new ArrayList<String>();
		// Index 0 is blank and index i shows month i, so the max value of 12 covers all 13
		// entries.
		monthList.add(" ");
		for(int i = 1; i <= 12; i++)
		{
			monthList.add("" + i);
		}
		
		monthPicker.setMinValue(0);
		monthPicker.setMaxValue(12);
		monthPicker.setValue(0);
		monthPicker.setDisplayedValues(monthList.toArray(new String[1]));
        monthPicker.setWrapSelectorWheel(true);
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		View yesButton = (View)dialog.findViewById(R.id.linklib_fragment_dialog_birth_ok_button);
		yesButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AimingLinkLogger.info(TAG, "BirthDialogFragment: OK button clicked!");
				
				
				// The min value is 0, so getValue is a direct index into the displayed labels.
				String yearString = yearPicker.getDisplayedValues()[yearPicker.getValue()];
				try
				{
					// The blank label " " makes parseInt throw, so an alert is shown and the
					// dialog stays open without calling the listener.
					year = Integer.parseInt(yearString);
				}
				catch (NumberFormatException e) {
					DialogHelper.showAlertDialog(getActivity(), getString(R.string.linklib_birth_invalid_title), getString(R.string.linklib_birth_invalid_message));
					return;
				}

				String monthString = monthPicker.getDisplayedValues()[monthPicker.getValue()];
				try
				{
					month = Integer.parseInt(monthString);
				}
				catch (NumberFormatException e) {
					
					DialogHelper.showAlertDialog(getActivity(), getString(R.string.linklib_birth_invalid_title), getString(R.string.linklib_birth_invalid_message));
					return;
				}
				
				AimingLinkLogger.info(TAG, "Year = " + year + ", Month = " + month);
				
				
				// Display one more dialog to make sure that.
				String message = String.format(getActivity().getString(R.string.linklib_age_confirm_agree_message), year, month);
				
				// Choosing No only closes the confirmation, because onCancel is empty; the birth
				// dialog stays open for another pick.
				DialogHelper.showConfirmDialog(getActivity(), 
						R.string.linklib_age_confirm_agree_title,
						message, 
						R.string.linklib_yes, 
						R.string.linklib_no,
						new DialogCallback() {
					
					@Override
					public void onConfirm() {
						// The listener is told before dismiss, so it gets the pair even though
						// onDismiss then clears instance.
						listener.onBirthSelected(year, month);
						BirthDialogFragment.this.dismiss();
					}
					
					@Override
					public void onCancel() {
						
					}
				});
			}
		});

		View noButton = (View)dialog.findViewById(R.id.linklib_fragment_dialog_birth_close_button);
		noButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AimingLinkLogger.info(TAG, "BirthDialogFragment: CANCEL button clicked!");
				listener.onBirthSelected(0, 0);
				BirthDialogFragment.this.dismiss();
			}
		});

		return dialog;
	}

	@Override
	public void onDismiss (DialogInterface dialog)
	{
		super.onDismiss(dialog);
		AimingLinkLogger.info(TAG, "BirthDialogFragment onDismiss");
		instance = null;
	}
}
