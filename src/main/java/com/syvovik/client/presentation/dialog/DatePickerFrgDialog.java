package com.syvovik.client.presentation.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.syvovik.client.logging.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A {@link DialogFragment} which shows a Date Picker.
 * 
 */
public class DatePickerFrgDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	/** The tag of the dialog to be added to fragment manager. */
	public static final String TAG = "datePicker";
	/** The argument key of the initially selected date. */
	public static final String BIRTH_DATE = "birthDate";

	private static final Logger LOGGER = Logger.getInstance(DatePickerFrgDialog.class);

	/** Interface used to notify user when the date was set. */
	public interface DateSetListener {
		/**
		 * Invoked when the user set the date.
		 */
		void onDateSet(int year, int monthOfYear,
				int dayOfMonth);
	}

	private DateSetListener listener;

	/**
	 * Instances come from newInstance, which attaches the argument bundle that onCreateDialog
	 * reads.
	 */
	public DatePickerFrgDialog() {
		// Empty constructor required for fragment re-creation.
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        LOGGER.d(getClass().getSimpleName() + " onCreateDialog()");

		GregorianCalendar calendar = new GregorianCalendar();
		// The arguments must be present. A missing date falls back to the current time.
		Date birthDate = (Date) getArguments().getSerializable(BIRTH_DATE);
		if (birthDate != null) {
			calendar.setTime(birthDate);
		} else {
			calendar.setTime(Calendar.getInstance().getTime());
		}

		int year = calendar.get(Calendar.YEAR);
		// Calendar months are zero-based, as DatePickerDialog expects, so March is passed as 2
		// without adjustment.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dialog = new DatePickerDialog(getActivity(),
				this, year, month, day);

		// Disallow future dates
		dialog.getDatePicker().setMaxDate(new Date().getTime());

		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month,
			int day) {
        LOGGER.d(getClass().getSimpleName() + " onDateSet()");
		// A dialog re-created by the framework has no listener until setDateSetListener runs
		// again. The month stays zero-based for the listener.
		if (listener != null) {
			listener.onDateSet(year, month, day);
		}
	}

	/**
	 * @return new instance of this fragment.
	 */
	public static DatePickerFrgDialog newInstance(Bundle bundle) {
		DatePickerFrgDialog datePickerDialog = new DatePickerFrgDialog();
		datePickerDialog.setArguments(bundle);
		return datePickerDialog;
	}
	/**
	 * Set the date set listener to be notified when the user choose the date.
	 */
	public void setDateSetListener(DateSetListener listener) {
		this.listener = listener;
	}
}
