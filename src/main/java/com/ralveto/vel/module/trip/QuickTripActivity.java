/*
 * Opens on the last recorded trip and edits it, either from voice replies carried as `RemoteInput`
 * results in the launching intent or through `QuickTripForm`. Four voice keys are checked in
 * order: category, vehicle, odometer and notes. Each recognised reply updates and saves the trip,
 * shows a toast and calls `finish()`. After that the layout is set and the form is shown with the
 * trip. The save, cancel and back handlers close the form and the activity. The tag button offers
 * earlier tags to append to the tags field.
 */
package com.ralveto.vel.module.trip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.view.View;
import android.widget.Toast;

import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.util.ArrayUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.ObjectUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;

import java.util.List;

public class QuickTripActivity extends Activity {
	private QuickTripForm quickTripForm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.refresh(this, true);
		Trip trip = Trip.last(this, Trip.class);

		String categoryName = getGoogleWearVoiceText("EXTRA_VOICE_ACTIVITY");
		if (StringUtils.isNotEmpty(categoryName)) {
			// quotes are doubled so the spoken text stays a SQL string literal
			String upperCaseCategoryName = categoryName.toUpperCase().replace("'", "''");
			// The category is matched without regard to case by comparing `upper(name)` with the
			// upper-cased spoken text. When nothing matches, the trip is left unchanged.
			Category category = Category.querySingle(this, Category.class, null, "upper(name) = '" + upperCaseCategoryName + "'", "Id");
			if (category != null) {
				trip.category = category;
				trip.save();
				ViewUtils.toast(this, "Changed trip to " + category, Toast.LENGTH_LONG);
				finish();
			}
		}
		String vehicleName = getGoogleWearVoiceText("EXTRA_VOICE_VEHICLE");
		if (StringUtils.isNotEmpty(vehicleName)) {
			List<Vehicle> activeVehicles = Vehicle.getAllActiveVehicles(this);
			for (Vehicle activeVehicle : activeVehicles) {
				String yearModel = activeVehicle.getYearModel();
				// The spoken text is compared with each active vehicle's year/model text, ignoring
				// case and leading or trailing spaces.
				if (vehicleName.trim().equalsIgnoreCase(yearModel.trim())) {
					// If the named vehicle is already the trip's vehicle, nothing is saved but the
					// toast is still shown.
					if (!activeVehicle.equals(trip.vehicle)) {
						trip.vehicle = activeVehicle;
						// A new vehicle's current odometer becomes the trip's start reading.
						trip.startOdometer = Vehicle.getCurrentOdometer(this, activeVehicle);
						trip.save();
						LogUtils.log(this, "EXTRA_VOICE_VEHICLE trip=" + trip);
					}
					ViewUtils.toast(this, "Changed trip to " + activeVehicle.getYearMakeModel(), Toast.LENGTH_LONG);
					finish();
				}
			}
		}
		String odometer = getGoogleWearVoiceText("EXTRA_VOICE_ODOMETER");
		if (StringUtils.isNotEmpty(odometer)) {
			// The result of `StringUtils.extractNumbers` is parsed with a fallback of 0, and a 0
			// result means the reply is ignored.
			int intOdometer = NumberUtils.toInt(StringUtils.extractNumbers(odometer), 0);
			if (intOdometer != 0) {
				trip.startOdometer = intOdometer;
				// Mileage is reset to 0 because a new start reading was given.
				trip.setMileage(0f);
				trip.save();
				LogUtils.log(this, "EXTRA_VOICE_ODOMETER trip=" + trip);
				ViewUtils.toast(this,
						"Changed trip odometer to " + NumberUtils.toString(intOdometer, 6),
						Toast.LENGTH_LONG);
				finish();
			}
		}
		String tripNotes = getGoogleWearVoiceText("EXTRA_VOICE_NOTES");
		if (StringUtils.isNotEmpty(tripNotes)) {
			StringBuilder sb = new StringBuilder();
			// A null `notes` counts as empty, and each voice note is appended followed by `". "`.
			// For example, `"Met client. "` plus `"parking"` gives `"Met client. parking. "`.
			sb.append(trip.notes == null ? "" : trip.notes);
			sb.append(tripNotes);
			sb.append(". ");
			trip.notes = sb.toString();
			trip.save();
			ViewUtils.toast(this, "Added trip notes '" + tripNotes + "'", Toast.LENGTH_LONG);
			finish();
		}
		setContentView(R.layout.quick_trip_details);
		quickTripForm = new QuickTripForm(this, null);
		quickTripForm.show(trip);
	}

	@Override
	public void onBackPressed() {
		// Leaving by back goes through `confirmExit`. Its first listener takes the save path and
		// its second takes the cancel path.
		ViewUtils.confirmExit(this, quickTripForm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onTripSaveButtonClick(null);
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onTripCancelButtonClick(null);
			}
		});
	}

	public void onTripSaveButtonClick(View view) {
		// When validation fails, the activity stays open so the entry can be corrected.
		if (!quickTripForm.validate())
			return;
		quickTripForm.save();
		// After saving, the cancel handler is reused to hide the form and finish.
		onTripCancelButtonClick(view);
	}

	public void onTripCancelButtonClick(View view) {
		quickTripForm.hide();
		finish();
	}

	public void onAddTagButtonClick(View view) {
		final Activity activity = ViewUtils.getRootActivity(this);
		// Returns early when the root activity is finishing, so no dialog is built on top of it.
		if (activity.isFinishing()) return;
		final String[] tags = Trip.listTags(this, null).toArray(ArrayUtils.EMPTY_STRING_ARRAY);

		new AlertDialog.Builder(activity)
				.setTitle("Select previously entered tags or just type into the text box")
				.setNegativeButton(android.R.string.cancel, null)
				.setItems(tags, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Leading and trailing commas and spaces are stripped before appending.
						// For example, `"a, "` plus a picked `"b"` gives `"a, b"`, and an empty
						// field gives just `"b"`.
						String oldTags = StringUtils.strip(quickTripForm.getTripTags().getText().toString(), ", ");
						quickTripForm.getTripTags().setText(StringUtils.isEmpty(oldTags) ? tags[which] : oldTags + ", " + tags[which]);
					}
				})
				.setPositiveButton("Sort", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The Sort button opens a second list of tags in alphabetic order, which
						// appends the picked tag in the same way.
						final String[] sortedTags = Trip.listTagsAlphabetic(activity).toArray(ArrayUtils.EMPTY_STRING_ARRAY);
						new AlertDialog.Builder(activity)
								.setTitle("Tags in alphabetic order")
								.setNegativeButton(android.R.string.cancel, null)
								.setItems(sortedTags, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String oldTags = StringUtils.strip(quickTripForm.getTripTags().getText().toString(), ", ");
										quickTripForm.getTripTags().setText(StringUtils.isEmpty(oldTags) ? sortedTags[which] : oldTags + ", " + sortedTags[which]);
									}
								})
								.show();
					}
				})
				.show();

		// The tags tip is shown once, and the flag is stored right after so it does not appear
		// again.
		if (!Preferences.isTagsTipsShown(this)) {
			ViewUtils.alert(this, "Tips", "Tags are for frequently used labels such as client name, project number, bank, etc. If it's a long description, please use the Notes field.", null);
			Preferences.setTagsTipsShown(this);
		}
	}

	/**
	 * Reads the voice reply for one key from the intent's `RemoteInput` results, returning null
	 * when the intent carries none.
	 */
	private String getGoogleWearVoiceText(String extraKey) {
		Bundle remoteInput = RemoteInput.getResultsFromIntent(getIntent());
		if (remoteInput != null) {
			CharSequence text = remoteInput.getCharSequence(extraKey);
			return ObjectUtils.toString(text);
		}
		return null;
	}
}
