/*
 * Screen for logging in to or out of a web account and showing the current payment plan. On each
 * resume, refreshLogin fills the fields from stored preferences and toggles controls by login
 * state. refreshPayment then builds a LoginResponse: locally when no email or password is stored,
 * or from the login API on a background thread. displayPayment stores that response's plan and
 * lock flags in preferences and renders the plan text. Button handlers change the stored
 * credentials and call both refresh methods again, and onDestroy saves the normalized email.
 */
package com.ralveto.vel.module.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.appshared.web.Api;
import com.ralveto.type.DateRange;
import com.ralveto.util.DateUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.module.purchase.PurchasesActivity;
import com.ralveto.vel.module.setting.SettingsActivity;
import com.ralveto.web.LoginResponse;
import com.ralveto.web.PaymentPlan;

import java.util.Date;

/** Manage account. */
public class AccountActivity extends Activity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before setup, because setup looks up views by id to attach listeners.
    setContentView(R.layout.account);
    setup();
  }

  @Override protected void onResume() {
    super.onResume();
    // refreshPayment reads preferences rather than the fields, so this call order only affects
    // which views update first.
    refreshLogin();
    refreshPayment();
    // Hide keyboard on the login page by default.
    new Handler(getMainLooper()).postDelayed(new Runnable() {
      @Override public void run() { ViewUtils.hideKeyboard(AccountActivity.this); }
    }, 200);
  }
  /** Trim, lower cases, remove spaces and consecutive dots. */
  public static String treatEmail(CharSequence email) {
    return StringUtils.remove(StringUtils.trimToEmpty(email).toLowerCase(), ' ').replace("..", ".");
  }
  @Override protected void onDestroy() {
    // Saves whatever is typed, normalized, even when the user never logged in.
    Preferences.setUserEmail(this, treatEmail(getEmail().getText()));
    super.onDestroy();
  }
  // **************** helpers ****************
  private void setup() {
    getForgotPassword().setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        String email = getEmail().getText().toString();
        ViewUtils.openUrl(AccountActivity.this,
          "https://accounts.example/web/security/forgotPassword?email=" + Uri.encode(email == null ? "" : email));
      }});
    getPricingLink().setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ViewUtils.openUrl(AccountActivity.this, "https://accounts.example/pricing/");
      }});
    getLegacyLink().setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The positive button opens the purchases screen and the negative button starts
        // license-key email setup.
        new AlertDialog.Builder(AccountActivity.this).setTitle("Legacy Purchases/License Key")
        .setMessage("Please select legacy app purchases or license key (uncommon) for old customers.")
        .setPositiveButton("App Purchases", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            startActivity(new Intent(AccountActivity.this, PurchasesActivity.class));
          }
        }).setNegativeButton("License Key (uncommon)", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            SettingsActivity.setupEmailAccount(AccountActivity.this);
          }
        }).show();
      }});
  }
  /** Use email pref for email; toggle controls by login state. */
  private void refreshLogin() {
    // Overwrites the fields on every refresh, so typed but unsaved text is replaced by the stored
    // values.
    getEmail().setText(CommonPreferences.getUserEmailWithDefault(this));
    getPassword().setText(CommonPreferences.getWebPassword());
    boolean notLoggedIn = !CommonPreferences.isLoggedIn();
    getEmail().setEnabled(notLoggedIn);
    // When logged in, the email is read-only and the password, forgot-password and register
    // controls are hidden.
    getPassword().setVisibility(notLoggedIn ? View.VISIBLE : View.GONE);
    getForgotPassword().setVisibility(notLoggedIn ? View.VISIBLE : View.GONE);
    getLogin().setText(notLoggedIn ? "Log in" : "Log out");
    getRegister().setVisibility(notLoggedIn ? View.VISIBLE : View.GONE);
  }
  private void refreshPayment() {
    // If either credential is missing, no network call is made and the plan is derived from local
    // license and purchase state.
    if (StringUtils.isEmpty(CommonPreferences.getUserEmail()) ||
        StringUtils.isEmpty(CommonPreferences.getWebPassword())) {
      LoginResponse resp = new LoginResponse();
      // Leave name/email/password null
      if (Preferences.isLicenseValidated(this)) {
        resp.setPlan(PaymentPlan.PERSONAL);
        // Far-future bill date.
        resp.setNextBillDate(DateUtils.getDate(2099, 7, 1));
      } else {
        // Prioritize cloud storage.
        DateRange range = BillingProduct.getCloudStorageSubscribedPeriod(this);
        if (range != null) {
          resp.setPlan(PaymentPlan.PERSONAL);
          // The end of the subscribed period, exclusive, is shown as the next bill date.
          resp.setNextBillDate(range.getEndExclusive());
        } else if (Preferences.isPurchased(this, BillingProduct.power_user_package) ||
            Preferences.isPurchased(this, BillingProduct.executive_package)) {
          resp.setPlan(PaymentPlan.PERSONAL);
          // Far-future bill date.
          resp.setNextBillDate(DateUtils.getDate(2099, 7, 1));
        } else {
          // Trial lasts 30 days from install.
          Date dueDate = new Date(AndroidUtils.getAppInstallTime(this) + 2592000000L);
          boolean trial = new Date().before(dueDate);
          resp.setTrial(trial);
          // Plan: FREE if trial is done
          resp.setPlan(trial ? PaymentPlan.PERSONAL : PaymentPlan.FREE);
          resp.setNextBillDate(dueDate);
        }
      }
      // The local response is always marked admin, so the payment button and both links stay
      // visible.
      resp.setAdmin(true);
      displayPayment(resp);
    } else {
      ViewUtils.runBackground(this, new Runnable() {
        @Override public void run() {
          final AccountActivity activity = AccountActivity.this;
          try {
            // Api.login blocks, which is why this runs in runBackground. The response is stored in
            // preferences before its error message is checked.
            final LoginResponse resp = Api.login(activity);
            Preferences.storeLoginPref(activity, resp);
            if (StringUtils.isNotEmpty(resp.getErrorMessage())) {
              // Clearing the password on a server error makes the next refreshPayment take the
              // local branch.
              CommonPreferences.setWebPassword(activity, null);
              throw new Exception(resp.getErrorMessage());
            }
            ViewUtils.runOnMainThread(activity, new Runnable() {
              // Both calls touch views, so they are posted back to the main thread.
              @Override public void run() { displayPayment(resp); refreshLogin(); }});
          } catch (Exception e) {
            ViewUtils.showErrorMessageOnMainThread(activity, "Check login failed", "Check login failed.", e);
          }}});
    }
  }
  private void displayPayment(LoginResponse resp) {
    // Store the plan state in prefs.
    CommonPreferences.setPaymentPlan(this, resp.getPlan());
    Preferences.setUserLocked(this, resp.isLocked());
    Preferences.setUnlockDelete(this, resp.isUnlockDelete());
    // Requires a non-null plan, since its description field is read directly.
    String plan = "Current Plan: " + resp.getPlan() + "\n(" + resp.getPlan().description + ")";
    // Example: a non-trial PERSONAL plan billed next month reads "Next bill due on <date>", and a
    // past date reads "Current bill overdue on". A non-null next bill date is required here.
    if (resp.isAdmin() && resp.getPlan() != PaymentPlan.FREE) {
      plan += "\n" + (resp.isTrial() ? "Trial ends on " :
        (resp.getNextBillDate().after(new Date()) ? "Next bill due on " : "Current bill overdue on ")) + DateFormat.format(Constants.SHORT_DATE_FORMAT, resp.getNextBillDate());
    }
    getCurrentPlan().setText(plan);
    // Hide for non-admin users.
    getPayment().setVisibility(resp.isAdmin() ? View.VISIBLE : View.GONE);
    getPricingLink().setVisibility(resp.isAdmin() ? View.VISIBLE : View.GONE);
    // Show legacy link
    getLegacyLink().setVisibility(resp.isAdmin() ? View.VISIBLE : View.GONE);
  }

  // **************** button clicks ****************
  public void onLoginButtonClick(View view) {
    // Login path: both values must be non-blank after treatEmail and trimming, or an alert is
    // shown and nothing is stored.
    if (!CommonPreferences.isLoggedIn()) {
      final String email = treatEmail(getEmail().getText());
      final String password = StringUtils.trimToEmpty(getPassword().getText().toString());
      if (email.length() == 0 || password.length() == 0) {
        ViewUtils.alert(this, "Blank email or password", "Please enter the email and password.", null);
        return;
      }
      // The callback stores the email only after checkWebLogin accepts it. It then refreshes via
      // runOnMainThread, so view updates stay on the main thread whichever thread runs the
      // callback.
      SettingsActivity.checkWebLogin(this, email, password, false, new Runnable() {
        @Override public void run() {
          CommonPreferences.setUserEmail(AccountActivity.this, email);
          ViewUtils.runOnMainThread(AccountActivity.this, new Runnable() {
            @Override public void run() { refreshLogin(); refreshPayment(); }});
        }
      });
    } else {
      // logout: Just erase password
      CommonPreferences.setWebPassword(this, null);
      refreshLogin();
      refreshPayment();
    }
  }
  public void onRegisterButtonClick(View view) { startActivity(new Intent(this, RegisterActivity.class)); }
  public void onPaymentButtonClick(View view) {
    String email = CommonPreferences.getUserEmail();
    String password = CommonPreferences.getWebPassword();
    // Without stored credentials, a dialog offers to register, pay online or cancel.
    if (StringUtils.isEmpty(email) || StringUtils.isEmpty(password)) {
      new AlertDialog.Builder(this).setTitle("Register and pay online")
      .setMessage("If you have never had a RoadBook web account before, please register a new account. " +
        "You will have 30-day FREE trial of the web service. You can decide what to pay later.\n\n" +
        "If your RoadBook account is suspended, please make payment online first, then come back and log in.")
      .setPositiveButton("Register new account", new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          AccountActivity.this.onRegisterButtonClick(null);
        }}).setNeutralButton("Pay online", new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          // This URL reads the email and password through Preferences, each trimmed and
          // URI-encoded.
          ViewUtils.openUrl(AccountActivity.this,
            "https://accounts.example/web/security/login?email=" + Uri.encode(StringUtils.trimToEmpty(Preferences.getUserEmail())) +
              "&password=" + Uri.encode(StringUtils.trimToEmpty(Preferences.getWebPassword())) + "&originalUri=/billing");
        }}).setNegativeButton(android.R.string.cancel, null).show();
      return;
    }
    // With stored credentials, only the email goes in the billing login URL.
    ViewUtils.openUrl(this, "https://accounts.example/web/security/login?email=" + Uri.encode(email == null ? "" : email) + "&originalUri=/billing");
  }
  /**
   * Finishing leads to onDestroy, which saves the typed email.
   */
  public void onCloseButtonClick(View view) { finish(); }
  // **************** utility ****************
  private EditText getEmail() { return (EditText) findViewById(R.id.txt_account_email); }
  /**
   * Each getter calls findViewById and casts on every use. The ids must exist in the layout set in
   * onCreate with the matching widget types, or the cast fails.
   */
  private EditText getPassword() { return (EditText) findViewById(R.id.txt_account_password); }
  private Button getLogin() { return (Button) findViewById(R.id.btn_account_login); }
  private Button getRegister() { return (Button) findViewById(R.id.btn_account_register); }
  private TextView getForgotPassword() { return (TextView) findViewById(R.id.lbl_account_forgot_password); }
  private TextView getCurrentPlan() { return (TextView) findViewById(R.id.txt_account_plan); }
  private TextView getPricingLink() { return (TextView) findViewById(R.id.lbl_account_pricing); }
  private Button getPayment() { return (Button) findViewById(R.id.btn_account_payment); }
  private TextView getLegacyLink() { return (TextView) findViewById(R.id.lbl_account_legacy); }
}
