/*
 * Builds the settings screen from a preference resource and attaches click handlers that open
 * dialogs for auto-start Bluetooth devices, Bluetooth-to-vehicle links, business-hours and
 * after-hours default activities, OBD-II device choice and odometer calibration, plus contact,
 * store and tip actions. Most handlers build an array of labels whose positions match a list of
 * devices, vehicles or categories, show it in an AlertDialog, and write the tapped item back
 * through Preferences. An intent action, when given, cuts the screen down to one matching
 * preference or group. The public static helpers for the account and license dialog, web login and
 * odometer setup only need an Activity. Odometer setup stores a NumberForm in a
 * NumberFormContainer so that onCreateDialog here can build that form's dialog by its id.
 */
package com.ralveto.vel.module.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableRow;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.form.NumberForm;
import com.ralveto.appshared.form.NumberFormContainer;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.appshared.web.AbstractSyncResponse;
import com.ralveto.appshared.web.Sync;
import com.ralveto.appshared.web.SyncJob;
import com.ralveto.util.CollectionUtils;
import com.ralveto.util.DigestUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.ObjectUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.billing.BillingActivityUtils;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.account.AccountActivity;
import com.ralveto.vel.module.autostart.AutoStartSettings;
import com.ralveto.vel.module.obd.OBDConnection;
import com.ralveto.vel.module.obd.OBDUtils;
import com.ralveto.vel.module.tip.Tip;
import com.ralveto.vel.module.transfer.TransferActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Preference settings. */
public class SettingsActivity extends PreferenceActivity implements NumberFormContainer {
   /**
    * The resource must be loaded before any findPreference call. Each lookup uses a string
    * resource as the preference key and calls setOnPreferenceClickListener on the result directly,
    * so every key must exist in R.xml.settings.
    */
   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.settings);
      // Kept as a final local so the anonymous listeners below can reach the activity.
      final Activity activity = this;
      findPreference(getText(R.string.auto_start_how_to)).setOnPreferenceClickListener(
	       new OnPreferenceClickListener() {
	     // Returning true marks the click as handled, and every listener here does so.
	     @Override public boolean onPreferenceClick(Preference preference) {
	        ViewUtils.openUrl(activity, "https://vendor.example/kb/auto-start-android/");
	        return true;
	     }});
      findPreference(getText(R.string.auto_start_source)).setOnPreferenceClickListener(
         new OnPreferenceClickListener() {
	     @Override public boolean onPreferenceClick(Preference preference) {
	        // Starts in filtered mode (includeAll false). The dialog's More button switches to the
	        // full list. Any exception while listing is reported in an alert.
	        try {
	           setupBluetoothDevices(activity, false);
	        } catch (Exception e) {
               ViewUtils.alert(activity, "Failed to find Bluetooth devices",
                  "Unable to list paried Bluetooth devices. Please make sure the Bluetooth is turned on and then try again.", null);
	        }
	        return true;
	     }});
      findPreference(getText(R.string.auto_start_bluetooth_vehicle)).setOnPreferenceClickListener(
         new OnPreferenceClickListener() {
	     @Override public boolean onPreferenceClick(Preference preference) {
	        try {
	           // Devices are copied into a list so that index i in deviceNames and the inner
	           // dialog's whichBluetooth both point to devices.get(i).
	           final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	           for (BluetoothDevice device : AndroidUtils.getPairedBluetoothDevices()) {
                  devices.add(device);
               }
	           String[] deviceNames = new String[devices.size()];
	           for (int i = 0; i < devices.size(); i++) {
	        	   final BluetoothDevice device = devices.get(i);
	        	   // The vehicle is looked up by the id stored for this device's address. When
	        	   // load returns null, the label reads "Not Linked".
	        	   final Vehicle vehicle =
	        		  Vehicle.load(activity, Vehicle.class, Preferences.getBluetoothVehicleId(activity, device.getAddress()));
	        	   deviceNames[i] = device.getName() + " <-> "
	        		  + (vehicle == null ? "Not Linked" : vehicle.getYearMakeModel());
               }
	           // Skips the dialog when the activity is finishing. The same guard appears before
	           // every dialog in this class.
	           if (activity.isFinishing()) return true;
	           new AlertDialog.Builder(activity)
                  .setTitle("Select Bluetooth to Link")
                  .setNegativeButton(android.R.string.cancel, null)
                  .setItems(deviceNames, new DialogInterface.OnClickListener() {
   	                 @Override public void onClick(DialogInterface d, final int whichBluetooth) {
   	                	// Active vehicles are loaded only after a device is picked, so the list
   	                	// matches the moment of the second dialog.
   	                	final List<Vehicle> vehicles = Vehicle.getAllActiveVehicles(activity);
   	           	        String[] vehicleNames = new String[vehicles.size() + 1];
   	   	                for (int i = 0; i < vehicles.size(); i++) {
   	                       vehicleNames[i] = vehicles.get(i).getYearMakeModel();
                          }
   	   	                // One extra trailing entry for unlinking. With 2 vehicles the array has 3
   	   	                // slots and index 2 is "Unlink".
   	   	                vehicleNames[vehicles.size()] = "Unlink";
   	                    new AlertDialog.Builder(activity)
   		                   .setTitle("Select Vehicle to Link to")
   		                   .setNegativeButton(android.R.string.cancel, null)
   		                   .setItems(vehicleNames, new DialogInterface.OnClickListener() {
   			                  @Override public void onClick(DialogInterface d, int whichVehicle) {
   				                 // The trailing index maps to id 0. With 2 vehicles, whichVehicle
   				                 // 2 stores 0, and whichVehicle 1 stores vehicles.get(1).getId().
   				                 long vehicleId = whichVehicle == vehicles.size() ? 0 : vehicles.get(whichVehicle).getId();
   				                 // whichBluetooth comes from the outer dialog, so the link is
   				                 // keyed by the address of the device tapped first.
   				                 Preferences.setBluetoothVehicleId(activity, devices.get(whichBluetooth).getAddress(), vehicleId);
   			                  }})
   		               .show();
   	                 }})
               .show();
	        } catch (Exception e) {
               ViewUtils.alert(activity, "Failed to find Bluetooth devices",
                 "Unable to list paried Bluetooth devices. Please make sure the Bluetooth is turned on and then try again.", null);
	        }
	        return true;
	     }});
      findPreference(getText(R.string.business_hours_default_activity)).setOnPreferenceClickListener(
	      new OnPreferenceClickListener() {
		     @Override public boolean onPreferenceClick(Preference preference) {
		        // The names array holds one slot more than the categories. selected starts at that
		        // extra index, so "Last trip activity" is pre-checked when no category equals the
		        // current default. With 3 categories and no match, selected stays 3.
		        List<Category> categories = Category.getAllWithOrder(activity);
		        final String[] names = new String[categories.size() + 1];
		        Category defaultCategory = AutoStartSettings.getBusinessHoursCategory(activity);
		        int selected = categories.size();
		        for (int i = 0; i < categories.size(); i++) {
	               names[i] = StringUtils.trimToEmpty(categories.get(i).name);
	               if (categories.get(i).equals(defaultCategory)) selected = i;
                }
		        names[categories.size()] = "Last trip activity";
		        if (activity.isFinishing()) return true;
		        new AlertDialog.Builder(activity)
		           .setTitle("Select Business Hours Activity")
		           .setNegativeButton("Close", null)
		           .setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {
			           @Override public void onClick(DialogInterface dialog, int which) {
				          // The label text itself is saved, not an index or id. Category names are
				          // trimmed, and the trailing entry is saved as its literal text.
				          Preferences.setBusinessHoursDefaultActivity(activity, names[which]);
			           }})
			       .show();
		        return true;
		     }});
      findPreference(getText(R.string.after_hours_default_activity)).setOnPreferenceClickListener(
         new OnPreferenceClickListener() {
	        @Override public boolean onPreferenceClick(Preference preference) {
	           // Same flow as the business-hours handler, except that the trailing entry is "Do
	           // not record" and the after-hours getter and setter are used.
	           List<Category> categories = Category.getAllWithOrder(activity);
		       final String[] names = new String[categories.size() + 1];
		       Category defaultCategory = AutoStartSettings.getAfterHoursCategory(activity);
		       int selected = categories.size();
		       for (int i = 0; i < categories.size(); i++) {
	              names[i] = StringUtils.trimToEmpty(categories.get(i).name);
	              if (categories.get(i).equals(defaultCategory)) selected = i;
               }
		       names[categories.size()] = "Do not record";
		       if (activity.isFinishing()) return true;
	           new AlertDialog.Builder(activity)
		          .setTitle("Select After Hours Activity")
		          .setNegativeButton("Close", null)
		          .setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {
			          // Saves on every tap. The dialog stays open until Close.
			          @Override public void onClick(DialogInterface dialog, int which) {
				         Preferences.setAfterHoursDefaultActivity(activity, names[which]);
			          }})
			      .show();
	           return true;
		    }});
      findPreference(getText(R.string.obd_how_to)).setOnPreferenceClickListener(
	       new OnPreferenceClickListener() {
	        @Override public boolean onPreferenceClick(Preference preference) {
	           ViewUtils.openUrl(SettingsActivity.this, "https://vendor.example/kb/obd-ii/");
	           return true;
	        }});
      findPreference(getText(R.string.obd_bluetooth_device)).setOnPreferenceClickListener(
	     new OnPreferenceClickListener() {
	        @Override public boolean onPreferenceClick(Preference preference) {
	           final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	           for (BluetoothDevice device : AndroidUtils.getPairedBluetoothDevices()) {
	        	  // Devices without a name or address are dropped, so the label and the equals
	        	  // call below never see null.
	        	  if (device.getName() == null || device.getAddress() == null) continue;
                  devices.add(device);
               }
	           String[] deviceNames = new String[devices.size()];
	           final String currentAddress = Preferences.getOBDBluetoothAddress(activity);
	           // -1 leaves no item checked when the stored address is null or matches no listed
	           // device.
	           int selection = -1;
	           for (int i = 0; i < devices.size(); i++) {
	              deviceNames[i] = devices.get(i).getName();
	              if (devices.get(i).getAddress().equals(currentAddress)) selection = i;
               }
	           if (activity.isFinishing()) return true;
	           new AlertDialog.Builder(activity)
		          .setTitle("Select Bluetooth OBD-II Device")
		          .setNegativeButton("Close", null)
		          .setSingleChoiceItems(deviceNames, selection, new DialogInterface.OnClickListener() {
			         @Override public void onClick(DialogInterface dialog, int which) {
			            // The address is saved as soon as an item is tapped. Close only dismisses
			            // the dialog.
			            Preferences.setOBDBluetoothAddress(activity, devices.get(which).getAddress());
			         }})
		          .show();
	           return true;
	     }});
      findPreference(getText(R.string.obd_vehicle_odometer)).setOnPreferenceClickListener(
	       new OnPreferenceClickListener() {
	        @Override public boolean onPreferenceClick(Preference preference) {
	           // This activity is passed as the NumberFormContainer, so the odometer form is later
	           // built through onCreateDialog.
	           setupVehicleOdometer(activity, SettingsActivity.this);
	           return true;
	        }});
      findPreference(getText(R.string.contact_us)).setOnPreferenceClickListener(
   	     new OnPreferenceClickListener() {
   		    @Override public boolean onPreferenceClick(Preference preference) {
	        // Opens an email with the app's short name plus " for Android" as subject and an empty
	        // body.
	        ViewUtils.sendEmail(activity,
   			   getString(R.string.short_app_name) + " for Android", "");
   		    return true;
   	     }});
      findPreference(getText(R.string.visit_us)).setOnPreferenceClickListener(
   	     new OnPreferenceClickListener() {
   		    @Override public boolean onPreferenceClick(Preference preference) {
   		        // Builds a market: URI from this app's package name.
   		        ViewUtils.openUrl(SettingsActivity.this, "market://details?id=" + SettingsActivity.this.getPackageName());
   		        return true;
   	        }});
      findPreference(getText(R.string.did_you_know)).setOnPreferenceClickListener(
         new OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
            	Tip.showNextTip(activity);
            	return true;
            }});
      // This allows us to show just one preference group or item.
      String action = getIntent().getAction();
      // The intent action is treated as a preference key. With no action, or no match, the full
      // screen is kept.
      if (action != null) {
         Preference preference = findPreferenceByKey(getPreferenceScreen(), action);
         if (preference != null) {
            // The screen is cleared before the target is re-added, so only the target is shown.
            getPreferenceScreen().removeAll();
            // For a group, its children are promoted to the top level and the group itself is not
            // added back.
            if (preference instanceof PreferenceGroup) {
               PreferenceGroup group = (PreferenceGroup) preference;
               for (int i = 0; i < group.getPreferenceCount(); i++) {
            	  Preference p = group.getPreference(i);
            	  if (p != null) getPreferenceScreen().addPreference(p);
               }
            } else getPreferenceScreen().addPreference(preference);
         }
      }
   }

   /**
    * In filtered mode, uncategorized and unnamed devices are hidden. includeAll true lists every
    * paired device. The checked state comes from the saved auto-start address set, and the whole
    * set is written back on each toggle.
    */
   private void setupBluetoothDevices(final Activity activity, final boolean includeAll) {
	   final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
       for (BluetoothDevice device : AndroidUtils.getPairedBluetoothDevices()) {
          if (!includeAll && (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED || device.getName() == null)) continue;
          devices.add(device);
       }
       String[] deviceNames = new String[devices.size()];
       for (int i = 0; i < devices.size(); i++) {
          deviceNames[i] = devices.get(i).getName();
       }
       final Set<String> selectedAddresses = Preferences.getAutoStartBluetoothAddresses(activity);
       // A device starts checked when its address is already in the saved set.
       boolean[] selected = new boolean[devices.size()];
       for (int i = 0; i < devices.size(); i++) {
          selected[i] = selectedAddresses.contains(devices.get(i).getAddress());
       }
       if (activity.isFinishing()) return;
       new AlertDialog.Builder(activity)
	      .setTitle("Select Paired Bluetooth Devices (don't select OBD-II scanner)")
	      .setPositiveButton("More", new DialogInterface.OnClickListener() {
		     // Reopens the same picker with includeAll true. Choices already saved stay checked
		     // because they are re-read from Preferences.
		     @Override public void onClick(DialogInterface dialog, int which) {
		    	setupBluetoothDevices(activity, true);
		     }})
          .setNegativeButton(android.R.string.ok, null)
          .setMultiChoiceItems(deviceNames, selected, new DialogInterface.OnMultiChoiceClickListener() {
	         @Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	            String address = devices.get(which).getAddress();
	            // The set loaded above is changed in place and passed back whole, so every toggle
	            // persists at once without waiting for OK.
	            if (isChecked) selectedAddresses.add(address);
	            else selectedAddresses.remove(address);
	            Preferences.setAutoStartBluetoothAddresses(activity, selectedAddresses);
	      }})
	      .show();
   }

   @Override
   protected void onPause() {
      // On API levels below 26, leaving the screen forces a Preferences refresh. On 26 and above
      // it is skipped.
      if (Build.VERSION.SDK_INT < 26) Preferences.refresh(this, true);
      super.onPause();
   }
   
   /** Returns the preference with the specified key or null if not found. */
   private Preference findPreferenceByKey(PreferenceGroup preferenceGroup, String key) {
      // Depth-first over the children in order, recursing into nested groups. The first preference
      // whose key equals the given key wins.
      for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
    	 final Preference preference = preferenceGroup.getPreference(i);
         if (preference == null) return null;
         else if (preference.hasKey() && preference.getKey().equals(key)) return preference;
         else if (preference instanceof PreferenceGroup) {
            final Preference p = findPreferenceByKey((PreferenceGroup) preference, key);
            if (p != null) return p;
         }
      }
      return null;
   }
   
   /**
    * Holds the form most recently handed over through setNumberForm, which setupVehicleOdometer
    * does. onCreateDialog reads it.
    */
   private NumberForm numberForm;
   
   @Override public NumberForm getNumberForm() {
	   return numberForm;
   }
   
   @Override public void setNumberForm(NumberForm form) {
	   this.numberForm = form;
   }
   
   @Override protected Dialog onCreateDialog(int id) {
	   // Builds the form's dialog only when the requested id is that form's dialog id. Every other
	   // id, or no form at all, goes to the superclass.
	   if (numberForm != null && id == numberForm.getDialogId()) return numberForm.onCreate();
	   return super.onCreateDialog(id);
	   }

   /**
    * Shows the account dialog prefilled with the stored email, web password, login state and
    * license state. OK saves the email, checks any license key entered, clears the stored web
    * password, and optionally starts a web login.
    */
   public static void setupEmailAccount(final Activity activity) {
      if (activity.isFinishing()) return;
      final View v = activity.getLayoutInflater().inflate(R.layout.email_license_dialog,	null);
      getEmailAccount(v).setText(CommonPreferences.getUserEmailWithDefault(activity));
      getWebPassword(v).setText(CommonPreferences.getWebPassword());
      SettingsActivity.getWebPasswordCheck(v).setChecked(CommonPreferences.isLoggedIn());
      SettingsActivity.getLicenseKeyCheck(v).setChecked(Preferences.isLicenseValidated(activity));
      // The listener is attached after the initial setChecked, so the rows' starting visibility
      // comes from the layout, not from this callback.
      SettingsActivity.getLicenseKeyCheck(v).
			        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			   @Override public void onCheckedChanged(CompoundButton b, boolean value) {
			      // INVISIBLE hides the license rows but keeps their space, so the dialog does not
			      // change height when toggled.
			      SettingsActivity.getLicenseKeyRow1(v).setVisibility(value ? View.VISIBLE : View.INVISIBLE);
			      SettingsActivity.getLicenseKeyRow2(v).setVisibility(value ? View.VISIBLE : View.INVISIBLE);
		   }});
      new AlertDialog.Builder(activity)
	     .setTitle("User Account")
	     .setView(v)
	     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    @Override public void onClick(DialogInterface dialog, int which) {
		       // After treatEmail, an empty email ends the click with nothing saved.
		       String email = AccountActivity.treatEmail(getEmailAccount(v).getText());
		       if (StringUtils.isEmpty(email)) return;
			   String key1 = StringUtils.trimToEmpty(getLicenseKey1(v).getText().toString());
			   String key2 = StringUtils.trimToEmpty(getLicenseKey2(v).getText().toString());
			   String key3 = StringUtils.trimToEmpty(getLicenseKey3(v).getText().toString());
			   String key4 = StringUtils.trimToEmpty(getLicenseKey4(v).getText().toString());
			   boolean emailChanged = !ObjectUtils.equals(email, CommonPreferences.getUserEmail());
			   // When all four license fields are blank, the email is saved unless a license is
			   // already validated and the email changed. In that case only an alert is shown and
			   // the stored email stays as it was.
			   if (key1.length() == 0 && key2.length() == 0 && key3.length() == 0 && key4.length() == 0) {
			      if (Preferences.isLicenseValidated(activity) && emailChanged) {
			         ViewUtils.alert(activity, "License Key",
				        "If you change the email address, please also enter the new license key.", null);
			      } else {
			    	 CommonPreferences.setUserEmail(activity, email);
			      }
			   } else {
			      CommonPreferences.setUserEmail(activity, email);
			      // The fields are joined with dashes. For example "AB", "CD", "EF", "GH" become
			      // "AB-CD-EF-GH".
			      String key = key1 + '-' + key2 + '-' + key3 + '-' + key4; 
			      // The expected key is derived from the email alone and compared ignoring case. A
			      // mismatch turns off license validation.
			      String validKey = DigestUtils.generateSerialNumber(email);
			      if (validKey.equalsIgnoreCase(key)) {
				     Preferences.setLicenseValidated(activity, true);
				     ViewUtils.alert(activity, "Thank you", "The license key is valid. All features have been unlocked.", null);
			      } else {
				     Preferences.setLicenseValidated(activity, false);
				     ViewUtils.alert(activity, "Licence Key Invalid",
					        "The email address is good, but the license key is invalid. Please email us for assistance.", null);
			      }
			   }
               // The stored web password is cleared on every OK. Only a later successful
               // checkWebLogin sets it again, so an unchecked box leaves no password stored.
               CommonPreferences.setWebPassword(activity, null);
			   if (getWebPasswordCheck(v).isChecked()) {
				  // isAutoLogin false runs the login in the background with no progress dialog and
				  // no onSuccess callback.
				  checkWebLogin(activity, email, getWebPassword(v).getText().toString(), false, null);
			   }
			}}
	       )
	     .show();
   }

/**
 * Normalises the password, then runs a SyncJob that checks the login. Network errors and failed
 * logins are reported on the main thread. On success it stores the normalised password, shows a
 * validation alert unless the status is APP_ONLY, and then runs onSuccess on the main thread.
 */
public static void checkWebLogin(final Activity activity,
		   final String finalEmail, final String password,
		   final boolean isAutoLogin, final Runnable onSuccess) {
	   // A trimmed value of exactly 40 characters, the length of a SHA-1 hex digest, is used as
	   // is. Anything else is hashed as email plus trimmed password. For example, "pw" becomes the
	   // SHA1 hash of finalEmail + "pw".
	   final String finalPassword = StringUtils.trimToEmpty(password).length() == 40 ? StringUtils.trimToEmpty(password) : DigestUtils.hash(finalEmail + StringUtils.trimToEmpty(password), "SHA1");
	   SyncJob syncLogin = new SyncJob() {
		   @Override public void run() {
			   AbstractSyncResponse.SyncStatus status;
			   try {
			      // Any exception from checkLogin counts as a network problem and ends the job
			      // before anything is stored.
			      status = Sync.checkLogin(activity, finalEmail, finalPassword);
			   } catch (Exception e) {
				  ViewUtils.showErrorMessageOnMainThread(activity, "Network Issue", "Cannot verify the username/password due to a network problem. Please connect to the Internet and try again.", e);
				  return;
			   }
			   if (AbstractSyncResponse.SyncStatus.loginFailed(status)) {
			      ViewUtils.alertOnMainThread(activity, AbstractSyncResponse.SyncStatus.getTitle(status),
			    	 AbstractSyncResponse.SyncStatus.getMessage(status), null);
			      return;
			   }
			   // Stored only once the status is known not to be a failed login, and it is the
			   // hashed form.
			   CommonPreferences.setWebPassword(activity, finalPassword);
			   // An APP_ONLY status skips the alert but still stores the password and runs
			   // onSuccess.
			   if (status != AbstractSyncResponse.SyncStatus.APP_ONLY) {
				  ViewUtils.alertOnMainThread(
						  activity, "TripLog Web Account Validated",
						  "You have logged in to TripLog Web. For your protection, the password will be encrypted.\n\n" +
						  "Please continue to sync data. After the first time, the app will keep syncing your data with the web.",
						new DialogInterface.OnClickListener() {
							@Override  public void onClick(DialogInterface dialog, int which) {
								// Auto login goes straight to a sync. A manual login opens the
								// sync options instead.
								if (isAutoLogin) TransferActivity.onPositiveSyncClick(activity, true);
								else TransferActivity.showSyncOptions(activity);
							}});
			   }
			   // Runs right after the alert is posted, without waiting for the user to dismiss it.
			   if (onSuccess != null) ViewUtils.runOnMainThread(activity, onSuccess);
		   }
	   };
	   // Auto login runs the job behind a progress dialog. Otherwise it runs in the background
	   // with no UI.
	   if (isAutoLogin) ViewUtils.showProgressDialog(activity, "Login", "Please wait... You are being logged into your TripLog web account.", syncLogin);
	   else ViewUtils.runBackground(activity, syncLogin);
   }

   /**
    * Checks the OBD connection type and device first, confirms the setup steps, and gates on the
    * purchase check. It then reads the VIN and raw distance from the scanner, links the VIN to a
    * chosen vehicle, and asks for the dashboard odometer to pair with that raw distance.
    */
   public static void setupVehicleOdometer(final Activity activity, final NumberFormContainer numberFormContainer) {
	   // Each missing prerequisite shows an alert and returns before the instructions dialog.
	   if (Preferences.getOBDConnection(activity) == OBDConnection.None) {
		  ViewUtils.alert(activity, "Select your OBD connection type",
			"Please select your OBD-II scanner connection type first.", null);
		  return;
	   }
	   if (Preferences.getOBDBluetoothAddress(activity) == null) {
		  ViewUtils.alert(activity, "Select your OBD device",
			"Please select your OBD-II scanner device first.", null);
		  return;
	   }
	   ViewUtils.confirm(activity,
		  "Instructions",
		  "Step 1. Plug the scanner into your vehicle's OBD-II connector and then turn on the vehicle.\n\n" +
	      "Step 2. Go to Android System Settings > Bluetooth > pair with the new device. However, do NOT connect to the device on this screen.\n\n" +
	      "Step 3. Come back to TripLog settings, then test and setup your vehicle's odometer reading.\n\n" +
		  "Have you performed steps 1 and 2? Are you ready to test the connection?", 
		 new DialogInterface.OnClickListener() {
		    @Override public void onClick(DialogInterface dialog, int which) {
		       // A true result from the trial and purchase check stops here, and the OBD device is
		       // never read.
		       if (BillingActivityUtils.checkTrialAndPurchase(activity, null, BillingProduct.executive_package, "read odometer from OBD device")) return;
		       OBDUtils.readVinAndDistance(activity, true, new OBDUtils.VinDistanceHandler() { 
			      @Override public void handle(final OBDUtils.OBDData obdData) {
            	  // Vehicles are labelled with CollectionUtils.toStringArray, so index which maps
            	  // straight to vehicles.get(which).
            	  final List<Vehicle> vehicles = Vehicle.getAllActiveVehicles(activity);
            	  if (activity.isFinishing()) return;
            	  new AlertDialog.Builder(activity)
            	     .setTitle("Select Vehicle for VIN " + obdData.vin)
            	     .setItems(CollectionUtils.toStringArray(vehicles), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                   final Vehicle vehicle = vehicles.get(which);
		                   // The VIN is saved as soon as a vehicle is picked. Cancelling the
		                   // odometer form later keeps the VIN link.
		                   vehicle.vin = obdData.vin;
		                   vehicle.save();
				           if (activity.isFinishing()) return;
		                   numberFormContainer.setNumberForm(
		                	  new NumberForm(activity, "Enter Odometer from Vehicle Dashboard (code:" + obdData.distance + ")", null, new BaseForm.FormListener<Number>() {
		                         @Override public void onAfterSave(Number value) {
		                            // A value that is not positive ends here, so no calibration is
		                            // saved.
		                            if (!NumberUtils.isPositive(value)) return;
		                            // The raw OBD distance and the typed odometer are saved
		                            // together as one calibration pair. For example, raw 120000
		                            // may be stored with odometer 45000.
		                            vehicle.obdDistance = obdData.distance;
		                            vehicle.obdOdometer = value.intValue();
		                            vehicle.save();
		        				    ViewUtils.alert(activity, "Setup done", vehicle +
		        				       " has been linked to the OBD device and the odometer reading has been calibrated.\n\n" +
		        				       "Now every time you start/stop a trip, the app will try to read the odometer from the OBD scanner.",
		        				       null);
		                   }}));
		                   // The form is placed in the container before show. A SettingsActivity
		                   // container can then return it from getNumberForm and build it in
		                   // onCreateDialog.
		                   numberFormContainer.getNumberForm().show();
	                    }}).show();
		       }});
            }}, null);
   }
   
	/**
	 * This and the getters below look up views in the inflated email_license_dialog layout by id.
	 * Each cast assumes that view type in the layout.
	 */
	private static EditText getEmailAccount(View v) {
		return (EditText)v.findViewById(R.id.txt_email_account);
	}
	
	private static CheckBox getLicenseKeyCheck(View v) {
		return  (CheckBox)v.findViewById(R.id.chk_license_key);
	}
		
	/**
	 * Rows 1 and 2 are always shown or hidden together by the license checkbox listener.
	 */
	private static TableRow getLicenseKeyRow1(View v) {
		return (TableRow)v.findViewById(R.id.row_license_key_1);
	}

	private static TableRow getLicenseKeyRow2(View v) {
		return (TableRow)v.findViewById(R.id.row_license_key_2);
	}
		
	private static EditText getLicenseKey1(View v) {
		return (EditText)v.findViewById(R.id.txt_license_1);
	}
	
	private static EditText getLicenseKey2(View v) {
		return (EditText)v.findViewById(R.id.txt_license_2);
	}

	private static EditText getLicenseKey3(View v) {
		return (EditText)v.findViewById(R.id.txt_license_3);
	}

	private static EditText getLicenseKey4(View v) {
		return (EditText)v.findViewById(R.id.txt_license_4);
	}

	private static CheckBox getWebPasswordCheck(View v) {
		return (CheckBox)v.findViewById(R.id.chk_web_password);
	}

	private static EditText getWebPassword(View v) {
		return (EditText)v.findViewById(R.id.txt_web_password);
	}
}
