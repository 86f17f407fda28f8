/*
 * Builds View.OnClickListener instances for common UI actions: toggling or exclusively selecting
 * views, showing, dismissing or cancelling a dialog, finishing or starting an activity, and
 * opening date and time pickers. Several factories return a private listener class that holds the
 * target dialog, activity or calendar. The picker listeners report the chosen value through
 * ValueCallback.onCalendarValue and never call the other two callback methods.
 */
package app.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

public class ClickListeners {
	/**
	 * Receives a value chosen by the user. In this class only onCalendarValue is invoked, and only
	 * by the date and time picker listeners.
	 */
	public interface ValueCallback {
		public void onCalendarValue(Calendar calendar);
		public void onStringValue(String text);
		public void onIntValue(int value);
	}

	/**
	 * No-op implementation, so callers can override just the method they need.
	 */
	public static class EmptyValueCallback implements ValueCallback {
		public void onCalendarValue(Calendar calendar) {}
		public void onStringValue(String text) {}
		public void onIntValue(int value) {}
	}

	public static OnClickListener toggleSelectedListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(!v.isSelected());
			}
		};
	}

	public static OnClickListener dismissDialogListener(Dialog dialog) {
		return new DismissDialogListener(dialog);
	}

	public static OnClickListener showDialogListener(Dialog dialog) {
		return new ShowDialogListener(dialog);
	}

	/**
	 * Every view in the group is reset on each click, and only the one equal to the clicked view
	 * ends up selected, even if it was already selected. Views outside the array are left
	 * unchanged, and clicking a view outside it deselects the whole group.
	 */
	public static OnClickListener selectExclusiveListener(final View... views) {
	    return new View.OnClickListener() {
            @Override
            public void onClick(View touched) {
                for (int i = 0; i < views.length; i++) {
                    views[i].setSelected(touched.equals(views[i]));
                }
            }
	    };
	}

	public static OnClickListener finishActivityListener(Activity activity) {
		return new FinishActivityListener(activity);
	}

	public static OnClickListener cancelDialogListener(Dialog dialog) {
		return new CancelDialogListener(dialog);
	}

	/**
	 * Finishes the calling activity after starting the new one.
	 */
	public static OnClickListener startActivityListener(Activity activity, Class<?> activityClass) {
		return startActivityListener(activity, activityClass, true);
	}

	public static OnClickListener startActivityListener(final Activity activity,
	                                                    final Class<?> activityClass,
	                                                    final boolean finish) {
	    return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target is started by explicit class with no extras. With finish true, the
                // caller is finished right after, so it leaves the back stack.
                activity.startActivity(new Intent(activity, activityClass));
                if (finish) {
                    activity.finish();
                }
            }
        };
    }

	public static OnClickListener startActivityForResultListener(final Activity activity, final Class<?> activityClass, final int requestCode) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivityForResult(new Intent(activity, activityClass), requestCode);
			}
		};
	}

	public static OnClickListener datePickerListener(Context context, Calendar calendar, ValueCallback callback) {
		return new DatePickerListener(context, calendar, callback);
	}

	public static OnClickListener timePickerListener(Context context, Calendar calendar, boolean is24HourFormat, ValueCallback callback) {
		return new TimePickerListener(context, calendar, is24HourFormat, callback);
	}

	private static class FinishActivityListener implements OnClickListener {
		private Activity activity;

		public FinishActivityListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			this.activity.finish();
		}
	}

	private static class CancelDialogListener implements OnClickListener {
		private Dialog dialog;

		public CancelDialogListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			this.dialog.cancel();
		}
	}

	private static class DatePickerListener implements OnClickListener {
		private Calendar calendar;
		private Context context;
		private ValueCallback callback;

		public DatePickerListener(Context context, Calendar calendar, ValueCallback callback) {
			this.context = context;
			this.calendar = calendar;
			this.callback = callback;
		}

		@Override
		public void onClick(View dateEdit) {
			// The dialog opens on the date of the stored calendar, which is read at each click and
			// never modified. The month uses the zero-based Calendar.MONTH value, as does
			// monthOfYear.
			DatePickerDialog datePickerDialog = new DatePickerDialog(this.context,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// A fresh Calendar keeps the current time of day, and only year, month
							// and day are set. The callback is skipped when it is null.
							Calendar calendar = Calendar.getInstance();
							calendar.set(year, monthOfYear, dayOfMonth);

							if (callback != null) {
								callback.onCalendarValue(calendar);
							}
						}
					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

			datePickerDialog.show();
		}
	}

	private static class TimePickerListener implements OnClickListener {
		private Calendar calendar;
		private boolean is24HourFormat;
		private Context context;
		private ValueCallback callback;

		public TimePickerListener(Context context, Calendar calendar, boolean is24HourFormat , ValueCallback callback) {
			this.calendar = calendar;
			this.is24HourFormat = is24HourFormat;
			this.context = context;
			this.callback = callback;
		}

		@Override
		public void onClick(View dateEdit) {
			// The picker starts at the stored calendar's hour and minute, shown in 24-hour or
			// 12-hour style according to is24HourFormat.
			TimePickerDialog timePickerDialog =
					new TimePickerDialog(this.context,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							// Only hour and minute are set, so the result carries today's date and
							// the current seconds and milliseconds, not the date of the stored
							// calendar.
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							calendar.set(Calendar.MINUTE, minute);

							if (callback != null) {
								callback.onCalendarValue(calendar);
							}
						}
					}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), this.is24HourFormat);

			timePickerDialog.show();
		}
	}

	private static class ShowDialogListener implements OnClickListener {
		private Dialog dialog;

		public ShowDialogListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			this.dialog.show();
		}
	}

	private static class DismissDialogListener implements OnClickListener {
		private Dialog dialog;

		public DismissDialogListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			this.dialog.dismiss();
		}
	}
}
