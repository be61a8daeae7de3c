/*
 * Registers a new web account. The button handler reads and trims the form fields, checks them in
 * a fixed order, and builds a RegisterRequest. The request carries a hashed password plus the
 * default time zone, device email and OS, and uses a country-based locale when one applies. It is
 * sent with Api.register on a background thread. On success the email, the hashed password and the
 * BUSINESS plan are stored and data pushing is offered. The button stays disabled while the
 * request runs and is enabled again only on failure.
 */
package com.ralveto.vel.module.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ralveto.Country;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.appshared.web.Api;
import com.ralveto.util.DigestUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.module.transfer.TransferActivity;
import com.ralveto.web.OS;
import com.ralveto.web.PaymentPlan;
import com.ralveto.web.RegisterRequest;

import java.util.Locale;
import java.util.TimeZone;

public class RegisterActivity extends Activity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.register);
    // Prefills the email from the shared preference, with its default when none is set.
    getEmail().setText(CommonPreferences.getUserEmailWithDefault(this));
  }

  // **************** button clicks ****************
  public void onRegisterButtonClick(final View v) {
    final RegisterRequest req = new RegisterRequest();
    // trimToNull turns blank or whitespace-only fields into null, so the checks below treat them
    // as missing.
    req.setName(StringUtils.trimToNull(getName().getText()));
    req.setFirstName(StringUtils.trimToNull(getFirstName().getText()));
    req.setLastName(StringUtils.trimToNull(getLastName().getText()));
    req.setEmail(StringUtils.trimToNull(getEmail().getText()));
    req.setPassword(StringUtils.trimToNull(getPassword().getText()));
    req.setReferralCode(StringUtils.trimToNull(getReferralCode().getText()));
    String missing = null;
    // Only the first failed check is reported. For example, a valid email with a blank first name
    // gives the alert "No First Name", even if the password is also short.
    if (req.getEmail() == null || !StringUtils.isValidEmail(req.getEmail())) missing = "Valid Email";
    else if (req.getFirstName() == null) missing = "First Name";
    else if (req.getLastName() == null) missing = "Last Name";
    else if (req.getPassword() == null || req.getPassword().length() < 6) missing = "Password (at least 6 characters long)";
    if (missing != null) {
      ViewUtils.alert(this, "No " + missing, "Please enter " + missing, null);
      return;
    }
    // A missing display name is built from the first and last names, e.g. "Ann" and "Lee" give
    // "Ann Lee".
    if (req.getName() == null) req.setName(req.getFirstName() + " " + req.getLastName());
    // The email is lower-cased before hashing, so the hash input uses the lowercase email.
    req.setEmail(req.getEmail().toLowerCase());
    // The typed password is replaced by a SHA1 hash of email + password. This hash, not the typed
    // text, is what gets sent and later stored as the web password.
    req.setPassword(DigestUtils.hash(req.getEmail() + req.getPassword(), "SHA1"));
    req.setLocale(Locale.getDefault());
    req.setTimeZone(TimeZone.getDefault());
    req.setDeviceEmail(AndroidUtils.getDevicePrimaryEmail(this));
    req.setOs(OS.AND);
    Country country = Preferences.guessCountry(this);
    // A guessed country's locale overrides the default locale, except for USA or a country with no
    // locale.
    if (country != null && country != Country.USA && country.locale != null) req.setLocale(country.locale);

    ViewUtils.runBackground(this, new Runnable() {
      @Override public void run() {
        RegisterActivity activity = RegisterActivity.this;
        try {
          Api.register(activity, req);
          CommonPreferences.setUserEmail(activity, req.getEmail());
          CommonPreferences.setWebPassword(activity, req.getPassword());
          // The plan is set on the device right after registration, without waiting for a login
          // response.
          CommonPreferences.setPaymentPlan(activity, PaymentPlan.BUSINESS);
          final Activity owner = RegisterActivity.this;
          ViewUtils.alertOnMainThread(activity, "Successfully Registered",
            "You have successfully registered a web account.\n\n" +
              "Please continue to sync data. After the first time, the app will keep syncing your data with the web.",
            new DialogInterface.OnClickListener() {
              // Confirming the success dialog starts the first data push through TransferActivity.
              @Override public void onClick(DialogInterface dialog, int which) { TransferActivity.pushData(owner); }});
        } catch (Exception e) {
          ViewUtils.showErrorMessageOnMainThread(activity, "Registration failed", "Registration failed.", e);
          // Views may only be touched on the main thread.
          ViewUtils.runOnMainThread(activity, new Runnable() {
            @Override public void run() { v.setEnabled(true); }});
        }}});
    // The button is disabled after the background work is queued; success leaves it disabled, and
    // only the failure path enables it again.
    v.setEnabled(false);
  }
  public void onCancelButtonClick(View view) { finish(); }
  // **************** utility ****************
  private EditText getName() { return (EditText) findViewById(R.id.txt_register_name); }
  private EditText getFirstName() { return (EditText) findViewById(R.id.txt_register_first_name); }
  private EditText getLastName() { return (EditText) findViewById(R.id.txt_register_last_name); }
  private EditText getEmail() { return (EditText) findViewById(R.id.txt_register_email); }
  private EditText getPassword() { return (EditText) findViewById(R.id.txt_register_password); }
  private EditText getReferralCode() { return (EditText) findViewById(R.id.txt_register_referral_code); }
}
