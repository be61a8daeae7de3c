/*
 * Runs the data screen: device, email and cloud backup, restore, web sync, push and pull,
 * receipt-photo recovery, yearly purge, and import from or export to the companion app. Button
 * handlers open confirm dialogs, then hand long work to runnables or SyncJob instances shown under
 * ViewUtils.showProgressDialog; those call BackupRestore and Sync and post results back through
 * ViewUtils.runOnMainThread. Cloud features first pass BillingActivityUtils purchase or trial
 * checks, then need a stored email, and the shared emailForm gets its listener replaced on each
 * request. Static sync helpers accept any Activity and refresh the sync label only for a
 * TransferActivity. Sync, push, pull, import and purge each write a local backup before changing
 * data.
 */
package com.ralveto.vel.module.transfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.ActiveRecordUtils;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.form.TextForm;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.FileUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.appshared.web.AbstractSyncResponse;
import com.ralveto.appshared.web.Sync;
import com.ralveto.appshared.web.SyncJob;
import com.ralveto.domain.AutoStartOption;
import com.ralveto.util.ArrayUtils;
import com.ralveto.util.CollectionUtils;
import com.ralveto.util.DateUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.billing.BillingActivityUtils;
import com.ralveto.vel.billing.ListBillingActivity;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.PurchaseStatus;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.account.AccountActivity;
import com.ralveto.vel.module.account.RegisterActivity;
import com.ralveto.vel.module.main.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends ListBillingActivity so that purchase results come back through onPurchaseDone, where the
 * labels on this screen are refreshed.
 */
public class TransferActivity extends ListBillingActivity {

  /**
   * Once the form saves a PurgeData, a backup is taken first, and purgeListener is given only as
   * the OK listener of the backup-complete alert. If the backup fails, the error paths show an
   * alert with no listener, so the purge never runs. If the cloud path stops for a purchase check
   * or the email form, the retry carries the same listener, so the purge stays queued behind the
   * backup.
   */
  private PurgeDataForm purgeDataForm = new PurgeDataForm(this, new BaseForm.FormListener<PurgeData>() {
    public void onAfterSave(final PurgeData o) {

      DialogInterface.OnClickListener purgeListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // The purge runs inside the progress-dialog runnable. The success alert is therefore
          // posted with alertOnMainThread rather than shown directly.
          ViewUtils.showProgressDialog(TransferActivity.this, "Purging Data", 
              "Purging data...\nPlease do not cancel.",
              new Runnable() {
            public void run() {
              o.purge(TransferActivity.this);
              ViewUtils.alertOnMainThread(TransferActivity.this, "Data purge successful",
                  "Year " + o.year + " data has been purged successfully.", null);
            }
          });
        };
      };
      
      // Cloud subscribers back up to cloud storage and everyone else backs up to device storage.
      // Either way the purge waits for the user to press OK on the success alert.
      if (Preferences.isPurchased(TransferActivity.this, BillingProduct.cloud_storage)) {
        // Back up to cloud before purging if subscribed.
        onBackupToCloudClick(null, purgeListener);
      } else {
        onBackupToSDClick(null, purgeListener);
      }
    }
  });
  
  /**
   * Shared email prompt for cloud backup and restore. The listener given here saves the trimmed
   * address and starts a cloud backup with no follow-up listener. Both cloud handlers replace it
   * through setFormListener before they show the form, so each retry keeps its own arguments.
   */
  private TextForm emailForm = new TextForm(this, "Your email address", 
      "IMPORTANT! Please remember this email address.\n\nYou need it to restore data from cloud when you reset or replace the phone. This message only displays once. It does not have to be your Amazon account.\n",
      new BaseForm.FormListener<String>() {
        public void onAfterSave(String o) {
          CommonPreferences.setUserEmail(TransferActivity.this, StringUtils.trim(o));
          onBackupToCloudClick(null);
        };
      }) {
    // Reads the text box directly and rejects anything StringUtils.isValidEmail refuses, showing
    // an alert first. Returning true lets the form go on to save.
    protected boolean validate() {
      String s = getTextBox().getText().toString();
      if (!StringUtils.isValidEmail(s)) {
        ViewUtils.alert(activity, "Invalid Email Address", "Please enter a valid email address (e.g. no white spaces or special characters).", null);
        return false;
      } else {
        return true;
      }
    }
  };
  
  /**
   * Fills the labels first, then sets each checkbox from its preference before attaching its
   * listener. Because no listener is attached yet, the initial setChecked calls start no purchase
   * prompt and write no preference.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.data_transfer);
    updateLastBackupDate();
    updateLastSyncDate(this);
    updatePurchaseLabel();
    updatePhotoStats();
    
    getDailyBackup().setChecked(Preferences.isDailyBackupEnabled(this));
    getDailyBackup().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        
        // Checking the box without power_user_package undoes the check at once and starts the
        // purchase flow. The preference is then written from buttonView.isChecked(), so it stores
        // false until the purchase is made. The nested setChecked(false) calls this listener again
        // with isChecked false, and that call only writes false.
        if (isChecked && !Preferences.isPurchased(TransferActivity.this, BillingProduct.power_user_package)) {
          buttonView.setChecked(false);
          
          BillingActivityUtils.checkAndPurchase(TransferActivity.this, TransferActivity.this, 
              BillingProduct.power_user_package, "Purchase Auto Backup Feature", 
              BillingProduct.power_user_package.getPurchaseMessage("automatic daily backup"));
        }

        Preferences.setDailyBackupEnabled(TransferActivity.this, buttonView.isChecked());
      }
    });
    
    getDailyBackupToCloud().setChecked(Preferences.isDailyBackupToCloud(this));
    getDailyBackupToCloud().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        
        // Cloud daily backup depends on daily backup. While daily backup is off, any change snaps
        // this box back to unchecked and returns without writing the preference. The snap-back
        // fires this listener again, and it takes the same branch.
        if (!Preferences.isDailyBackupEnabled(TransferActivity.this)) {
          buttonView.setChecked(false);
          return;
        }
        
        // Same rule as for daily backup: without cloud_storage the check is undone, a purchase is
        // offered, and false is stored.
        if (isChecked && !Preferences.isPurchased(TransferActivity.this, BillingProduct.cloud_storage)) {
          buttonView.setChecked(false);

          BillingActivityUtils.checkAndPurchase(TransferActivity.this, TransferActivity.this, 
              BillingProduct.cloud_storage, "Purchase Backup to Cloud Feature", 
              BillingProduct.cloud_storage.getPurchaseMessage("automatic backup to Cloud Storage"));
        }
      
        Preferences.setDailyBackupToCloud(TransferActivity.this, buttonView.isChecked());
      }
    });
  }

  /**
   * Refreshes the "(purchase required)"/"(subscribed)" labels after any purchase result. The
   * checkboxes are not re-checked, so the user ticks them again after buying.
   */
  @Override
  public void onPurchaseDone(BillingProduct product, PurchaseStatus purchaseStatus, String errorMessage) {
    super.onPurchaseDone(product, purchaseStatus, errorMessage);
    updatePurchaseLabel();
  }
  
  /**
   * Updates the purchase status labels.
   */
  private void updatePurchaseLabel() {
    
    String status;
    
    // Each label is the fixed feature title with the purchase status on a second line.
    status = Preferences.isPurchased(this, BillingProduct.power_user_package) 
        ? "(purchased)" : "(purchase required)";
    getDailyBackupText().setText("Automatic Daily Backup\n" + status);
  
    status = Preferences.isPurchased(this, BillingProduct.cloud_storage) 
        ? "(subscribed)" : "(subscription required)";
    getDailyBackupToCloudText().setText("Daily Backup to Cloud\n" + status);
  }
  
  /**
   * Updates the last backup date label.
   */
  private void updateLastBackupDate() {
    // A null date means no backup has been recorded, and the label then says so instead of showing
    // a date.
    Date d = CommonPreferences.getLastBackupDate(this);
    getLastBackupDate().setText(d == null ? "Not backed up yet" : "Last Backup Date: " 
        + DateFormat.format(Constants.SHORT_DATE_FORMAT, d) + " "
        + Constants.SHORT_TIME_FORMAT.format(d));
  }
  
  /**
   * Static so that the static sync, push and pull helpers can call it with whatever Activity they
   * were given. Callers that are not a TransferActivity have no such label, so the method returns
   * early.
   */
  private static void updateLastSyncDate(Activity activity) {
    if (!(activity instanceof TransferActivity)) return;
    
    TransferActivity me = (TransferActivity) activity;
    Date d = CommonPreferences.getLastSuccessfulSyncTime(me);
    
    // Whole minutes since the last sync, truncated by long division. For example, 125,000 ms gives
    // 125000 / 60000 = 2, shown as DateUtils.toString(2) + " ago". When d is null the 0 is never
    // shown.
    long syncAgoMins = d == null ? 0 : (System.currentTimeMillis() - d.getTime()) / (60*1000);

    me.getLastSyncDate().setText(d == null ? "Not synced yet" : "Last Sync Date: " 
        + DateFormat.format(Constants.SHORT_DATE_FORMAT, d) + " "
        + Constants.SHORT_TIME_FORMAT.format(d) + "\n(" + DateUtils.toString(syncAgoMins) + " ago)");
  }
  
  /**
   * Without a login, offers to start RegisterActivity or AccountActivity instead of syncing. The
   * isFinishing check stops the dialog from being shown over an activity that is closing.
   */
  public void onSyncDataClick(View v) {
    if (!CommonPreferences.isLoggedIn() && !isFinishing()) {
      new AlertDialog.Builder(this)
        .setTitle("TripLog Web Service")
        .setMessage("In addition to running TripLog app in stand-alone mode, you can register a web account and sync data to the web. " +
            "You can then edit data from any computer, view charts, track vehicle on maps, receive monthly/weekly stats email, and many more." +
            "\n\nStep 1. Register a web account." +
            "\n\nStep 2. Go to Menu > Account to log in and start syncing.")
        .setPositiveButton("Register", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            startActivity(new Intent(TransferActivity.this, RegisterActivity.class));
          };
        })
        .setNeutralButton("Log in", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            startActivity(new Intent(TransferActivity.this, AccountActivity.class));
          };
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
    } else {
      showSyncOptions(this);
    }
  }

  /**
   * The switch cases depend on the order of the item labels: 0 merges, 1 pushes, 2 pulls, 3 opens
   * the web editor. Reordering the labels means renumbering the cases.
   */
  public static void showSyncOptions(final Activity activity) {
    if (activity.isFinishing()) return;

    new AlertDialog.Builder(activity)
      .setTitle("Data Sync Options")
      .setItems(new String[] {
          "Merge Data between Device and Web",
          "Push Data to Web",
          "Pull Data from Web",
          "Edit Data on Web"}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
              case 0: syncData(activity); break;
              case 1: pushData(activity); break;
              case 2: pullData(activity); break;
              // The stored email and web password are trimmed and passed through Uri.encode so
              // that characters such as '&' or '+' cannot split the query string.
              case 3: ViewUtils.openUrl(activity, "https://app.example/web/security/login?email=" 
                  + Uri.encode(StringUtils.trimToEmpty(Preferences.getUserEmail()))
                  + "&password=" + Uri.encode(StringUtils.trimToEmpty(Preferences.getWebPassword()))
                  + "&originalUri=/trip");
                  break;
              }
            };
          })
      .setPositiveButton("Help", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          ViewUtils.openUrl(activity, "https://app.example/knowledgebase/data-sync/");
        };
      })
      .setNegativeButton(android.R.string.cancel, null)
      .show();
  }
    
  /**
   * The dialog is attached to ViewUtils.getRootActivity(activity), while the merge itself and its
   * callbacks use the activity passed in.
   */
  public static void syncData(final Activity activity) {
    if (activity.isFinishing()) return;

    new AlertDialog.Builder(ViewUtils.getRootActivity(activity))
      .setTitle("Sync & Merge")
      .setMessage("Data will be synced and merged between this device and TripLog web server." +
          "\n\n\u2022 If it is the first time sync on this device, data will be merged from both the device and the server." +
          "\n\u2022 On any subsequent sync, newer data from either the device or the server will replace the older data on the other end." +
          "\n\u2022 Any changes made on the device will be uploaded immediately; but any changes made on the web side will be downloaded next time there's any data change on the device." +
          "\n\u2022 Or you can do manual sync at menu > Data > Sync and edit data on web > Merge data." +
          "\n\u2022 If the device is offline, data sync will happen next time it's connected to the Internet." +
          "\n\nDo you want to continue?")
      .setPositiveButton("Merge Data", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          onPositiveSyncClick(activity, false);
        };
      })
      .setNeutralButton("Help", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          ViewUtils.openUrl(activity, "https://app.example/knowledgebase/data-sync/");
        };
      })
      .setNegativeButton("Cancel", null)
      .show();
  }

  /**
   * Runs the merge as a SyncJob under a progress dialog. It backs up locally, calls Sync.sync,
   * then alerts the resulting SyncStatus on the main thread and refreshes the sync label. With
   * isAutoLogin true, dismissing that alert asks whether to enable MagicTrip auto start, stores
   * the answer and then opens MainActivity. Any exception from the backup or the sync shows an
   * error, and the sync label is left untouched.
   */
  public static void onPositiveSyncClick(final Activity activity, final boolean isAutoLogin) {
    ViewUtils.showProgressDialog(activity, "Sync Data", "Please wait... This could take up to a few minutes for the first time.", 
        new SyncJob() {
      public void run() {
        try {
          // Backup data 1st.
          BackupRestore.backup(activity, false);

          // Runs only if the backup above returned normally; a backup exception skips straight to
          // the error message.
          final AbstractSyncResponse.SyncStatus status = Sync.sync(activity);
          
          ViewUtils.runOnMainThread(activity, new Runnable() {
            public void run() {
              ViewUtils.alert(activity, 
                  AbstractSyncResponse.SyncStatus.getTitle(status), 
                  AbstractSyncResponse.SyncStatus.getMessage(status), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // after an auto login, offer to set auto start
                      if (isAutoLogin) {
                        // Handles only the positive and negative buttons. Both store an
                        // AutoStartOption and show a welcome alert whose OK starts MainActivity
                        // with the intent built above.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            final Intent intent = new Intent(activity, MainActivity.class);
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                              Preferences.setAutoStartOption(activity, AutoStartOption.Magic);
                              ViewUtils.alert(activity, "Welcome to the TripLog Mobile app!", "You have been successfully logged into the TripLog mobile app and your device has been synced to your web account. You have enabled the default MagicTrip Auto Start Option. Now you just need to start driving and once you reach a speed above your speed threshold, a new trip will be started! You can configure your Auto Start settings in menu > Settings > Auto Start Settings.", 
                                  new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                      activity.startActivity(intent);
                                    }
                                  });
                              break;
                            case DialogInterface.BUTTON_NEGATIVE:
                              Preferences.setAutoStartOption(activity, AutoStartOption.Disabled);
                              ViewUtils.alert(activity, "Welcome to the TripLog Mobile app!", "You have been successfully logged into the TripLog mobile app and your device has been synced to your web account. You have chosen not to enable the default MagicTrip Auto Start Option. You can enable MagicTrip at any time by going to menu > Settings > Auto Start Settings. You can start a trip at any time by pressing the Start Trip button on the Trips screen!", 
                                  new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                      activity.startActivity(intent);
                                    }
                                  });
                              break;
                            }
                          }
                        };
                        new AlertDialog.Builder(activity).setMessage("Would you like to enable the default MagicTrip Auto Start option?")
                        .setPositiveButton("Yes", listener).setNegativeButton("No", listener)
                        .show();
                      }
                    }
                  });
              // Runs right after the status alert is shown, not after it is dismissed, so the
              // label is already current behind the dialog.
              updateLastSyncDate(activity);
            }
          });
        } catch (final Exception e) {
          ViewUtils.showErrorMessageOnMainThread(activity, "Sync Failed",
              "Oops. Something went wrong during the data sync.", e);
        }
      }
    });
  }
  
  /**
   * Replaces the server's data with this device's data after a confirmation. The same pattern
   * applies: local backup first, then Sync.push, then the status alert and label refresh on the
   * main thread.
   */
  public static void pushData(final Activity activity) {
    if (activity.isFinishing()) return;

    new AlertDialog.Builder(ViewUtils.getRootActivity(activity))
    .setTitle("Data Push")
    .setMessage("Data will be pushed from this device to TripLog web server." +
        "\n\nAny existing data on the server will be removed. Do you want to continue?")
    .setPositiveButton("Push Data", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        
        // The work runs under a progress dialog, and any exception from the backup or the push is
        // reported as "Push Data Failed".
        ViewUtils.showProgressDialog(activity, "Push Data", "Please wait... This could take up to a few minutes for the first time.", 
          new SyncJob() {
            public void run() {
              try {
                // Backup data 1st.
                BackupRestore.backup(activity, false);
  
                final AbstractSyncResponse.SyncStatus status = Sync.push(activity);
                
                ViewUtils.runOnMainThread(activity, new Runnable() {
                  public void run() {
                    ViewUtils.alert(activity, 
                      AbstractSyncResponse.SyncStatus.getTitle(status), 
                      AbstractSyncResponse.SyncStatus.getMessage(status), null);
                    updateLastSyncDate(activity);
                  }
                });
              } catch (final Exception e) {
                ViewUtils.showErrorMessageOnMainThread(activity, "Push Data Failed",
                    "Oops. Something went wrong during the data push.", e);
              }
            }
          });
        };
  }).setNeutralButton("Help", new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      ViewUtils.openUrl(activity, "https://app.example/knowledgebase/data-sync/");
    };
  }).setNegativeButton("Cancel", null)
    .show();
  }
  
  /**
   * Replaces the device's data with the server's data. It backs up, empties every local table, and
   * then runs the same Sync.sync used for merging.
   */
  public static void pullData(final Activity activity) {
    if (activity.isFinishing()) return;

    new AlertDialog.Builder(ViewUtils.getRootActivity(activity))
    .setTitle("Data Pull")
    .setMessage("Data will be pulled from TripLog web server to this device." +
        "\n\nAny existing data on the device will be removed. Do you want to continue?")
    .setPositiveButton("Pull Data", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        
        ViewUtils.showProgressDialog(activity, "Pull Data", "Please wait... This could take up to a few minutes.", 
          new SyncJob() {
            public void run() {
              try {
                // Backup data 1st.
                BackupRestore.backup(activity, false);
  
                // Delete all data.
                for (int i = BackupRestore.DOMAIN_CLASSES.length - 1; i >= 0; i--) {
                  ActiveRecordBase.deleteWithoutSync(activity, BackupRestore.DOMAIN_CLASSES[i], null);                  
                }
                
                final AbstractSyncResponse.SyncStatus status = Sync.sync(activity);

                ViewUtils.runOnMainThread(activity, new Runnable() {
                  public void run() {
                    ViewUtils.alert(activity, 
                      AbstractSyncResponse.SyncStatus.getTitle(status), 
                      AbstractSyncResponse.SyncStatus.getMessage(status), null);
                    updateLastSyncDate(activity);
                  }
                });
              } catch (final Exception e) {
                ViewUtils.showErrorMessageOnMainThread(activity, "Pull Data Failed",
                    "Oops. Something went wrong during the data pull.", e);
              }
            }
          });
        };
  }).setNeutralButton("Help", new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      ViewUtils.openUrl(activity, "https://app.example/knowledgebase/data-sync/");
    };
  }).setNegativeButton("Cancel", null)
    .show();
  }
  
  public void onPurgeDataClick(View v) {
    // Opens the purge form with no initial value. The purge runs only after the form saves and the
    // backup that follows succeeds.
    purgeDataForm.show(null);
  }
  
  public void onBackupToSDClick(View v) {
    // Entry point with no follow-up action after the success alert.
    onBackupToSDClick(v, null);
  }

  /**
   * Backs up synchronously on the calling thread, with no progress dialog. onOKListener is
   * attached to the success alert; the purge and export flows chain on it. The last-backup label
   * is refreshed only when BackupRestore.backup returns. On IOException only an error is shown and
   * the listener never runs.
   */
  private void onBackupToSDClick(View v, DialogInterface.OnClickListener onOKListener) {
    try {
      File zipFile = BackupRestore.backup(this, false);
      ViewUtils.alert(this, "Backup Completed", 
          "Successfully backed up data to device internal storage at " 
          + FileUtils.getUserFriendlyPath(zipFile), onOKListener);
      updateLastBackupDate();
    } catch (IOException e) {
      ViewUtils.showErrorMessage(this, "Backup Failed", 
        "Oops. Something went wrong during the data backup process.", e);
    }
  }

  /**
   * Writes a fresh backup zip and passes it to ViewUtils.sendEmail as an attachment. The
   * last-backup label is refreshed once the backup exists, whether or not the email is actually
   * sent.
   */
  public void onBackupAndEmailClick(View v) {
    try {
      File zipFile = BackupRestore.backup(this, false);
      ViewUtils.sendEmail(this, getString(R.string.short_app_name) + " for Android - Backup File",
          "To restore, please copy the TripLogBackup.zip file to the device/phone internal storage (built-in SD card), 'TripLog' folder, then 'backup' sub-folder. " +
          " Then open TripLog > menu > Data > Restore from Device.", zipFile);
      updateLastBackupDate();
    } catch (IOException e) {
      ViewUtils.showErrorMessage(this, "Backup Failed", 
        "Oops. Something went wrong during the data backup process.", e);
    }
  }
  
  public void onBackupToCloudClick(final View v) {
    onBackupToCloudClick(v, null);
  }
  
  /**
   * Passes three gates, each of which can stop and later re-enter this method with the same v and
   * onOKListener. First comes the purchase or trial check, then a stored email (the form is
   * prefilled with the device's primary email). Last, under a progress dialog, it makes a local
   * backup and uploads it. The success alert carries onOKListener, which is how a pending purge
   * continues.
   */
  private void onBackupToCloudClick(final View v, final DialogInterface.OnClickListener onOKListener) {
    // A true result means the billing helper has taken over. Its runnable repeats this exact call
    // once the purchase or trial allows it.
    if (BillingActivityUtils.checkTrialAndPurchase(this, this,
        BillingProduct.cloud_storage, "data backup to cloud", new Runnable() {
          public void run() {
            onBackupToCloudClick(v, onOKListener);
          }
        }, null)) return;
    
    if (StringUtils.isEmpty(CommonPreferences.getUserEmail())) {
      // Replaces the form listener on every request so that the retry carries this call's
      // arguments rather than the default listener set when the form was built.
      emailForm.setFormListener(new BaseForm.FormListener<String>() {
        public void onAfterSave(String o) {
          CommonPreferences.setUserEmail(TransferActivity.this, StringUtils.trim(o));
          onBackupToCloudClick(v, onOKListener);
        }
      });
      emailForm.show(AndroidUtils.getDevicePrimaryEmail(this));
      return;
    }
      
    ViewUtils.showProgressDialog(this, "Backing up", "Backing up to Cloud Storage...", new Runnable() {
      public void run() {
        try {

          // Backup locally first
          BackupRestore.backup(TransferActivity.this, true);

          String statusFileURL;

          statusFileURL = BackupRestore.uploadBackupFile(TransferActivity.this);

          statusFileURL = StringUtils.substringBefore(statusFileURL, "?");
          URLDecoder.decode(statusFileURL, "UTF-8");

          final String msg = "Successfully backed up data to the cloud.";
          // The label update and the alert touch views, so they are posted to the main thread from
          // the progress-dialog worker.
          ViewUtils.runOnMainThread(TransferActivity.this, new Runnable() {
            public void run() {
              updateLastBackupDate();
              ViewUtils.alert(TransferActivity.this, "Backup Completed", msg, onOKListener);
            }
          });
        } catch (final IOException e) {
          ViewUtils.showErrorMessageOnMainThread(TransferActivity.this, "Backup Failed", 
              "Oops. Something went wrong during the backup process.", e);
        }
      }
    });
  }
  
  /**
   * Names the default backup file path so the user knows where to copy a backup before restoring
   * from the device.
   */
  private String getRestoreWarningMessage() {
    return "Please copy the backup file to the device internal storage (built-in SD card) at " 
      + FileUtils.getUserFriendlyPath(BackupRestore.getBackupFile(this)) 
      + "\n\nAll existing data will be deleted before restore. Do you want to proceed?";
  }

  /**
   * After confirmation, restores from the default backup file through RestoreWork under a progress
   * dialog. No backup of the current data is taken first.
   */
  public void onRestoreFromSDClick(View v) {
    ViewUtils.confirm(this, "Warning", getRestoreWarningMessage(), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        ViewUtils.showProgressDialog(TransferActivity.this, "Restoring", "Restoring data from internal storage...", 
            new RestoreWork(TransferActivity.this));
      }
    }, null);
  }
  
  /**
   * Uses the same purchase-or-trial and email gates as cloud backup, each re-entering this method
   * once it is satisfied.
   */
  public void onRestoreFromCloudClick(final View v) {
    
    if (BillingActivityUtils.checkTrialAndPurchase(this, this,
        BillingProduct.cloud_storage, "data restore from cloud", new Runnable() {
          public void run() {
            onRestoreFromCloudClick(v);
          }
        }, null)) return;
    
    if (StringUtils.isEmpty(CommonPreferences.getUserEmail())) {
      emailForm.setFormListener(new BaseForm.FormListener<String>() {
        public void onAfterSave(String o) {
          CommonPreferences.setUserEmail(TransferActivity.this, o);
          onRestoreFromCloudClick(v);
        }
      });
      emailForm.show(AndroidUtils.getDevicePrimaryEmail(this));
      return;
    }
    
    ViewUtils.confirm(this, "Warning", 
        "All existing data will be deleted before the restoration process takes place. Do you want to proceed?",
            new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      // A DownloadAndRestoreWork built without an S3ObjectSummary passes null to
      // BackupRestore.downloadBackupFile, then restores from the default backup file.
      ViewUtils.showProgressDialog(TransferActivity.this, "Downloading and Restoring", "Restoring Data from Cloud Storage...", 
          new DownloadAndRestoreWork(TransferActivity.this));
    }
  }, null);

  }
  
  /**
   * Counts receipts whose file is absent from the device, and among those the ones with a url,
   * which are counted as recoverable from the cloud. For example, 5 receipts with 2 missing and 1
   * of them holding a url gives "5 receipt photo(s)", "2 of them are missing from the device" and
   * "1 of them can be recovered from Cloud".
   */
  private void updatePhotoStats() {
    List<ExpenseReceipt> list = ExpenseReceipt.query(this, ExpenseReceipt.class);
    int missingCount = 0;
    int missingFromCloudCount = 0;
    for (ExpenseReceipt e : list) {
      if (!FileUtils.exists(e.getFile())) {
        missingCount++;
        if (e.url != null) {
          missingFromCloudCount++;
        }
      }
    }
    
    StringBuilder b = new StringBuilder(100);
    if (list.size() == 0) {
      b.append("No receipt photos");
    } else {
      b.append(list.size() + " receipt photo(s)");
      if (missingCount > 0) {
        b.append("\n" + missingCount + " of them are missing from the device");
        b.append("\n" + missingFromCloudCount + " of them can be recovered from Cloud");
      } else {
        b.append("\nAll of them are present on the device");
      }
    }
    getPhotoStats().setText(b);
    // The restore-photos button is enabled only when at least one missing receipt has a url. An
    // empty list leaves the count at 0, so the button is disabled.
    getRestorePhotosButton().setEnabled(missingFromCloudCount > 0);

  }
  
  public void onRestoreHistoricDataClick(final View v) {
    
    // Historic restore is gated like the other cloud features. Once the gate passes, the work is
    // done in BackupActivity.
    if (BillingActivityUtils.checkTrialAndPurchase(this, this,
        BillingProduct.cloud_storage, "restore historic data", new Runnable() {
          public void run() {
            onRestoreHistoricDataClick(v);
          }
        }, null)) return;
    
    startActivity(new Intent(this, BackupActivity.class));
  }
  
  public void onRestorePhotosFromCloudClick(View v) {
    // The condition returns 0 for receipts missing from the device that have a url, and 1
    // otherwise. It is the same test updatePhotoStats counts as recoverable, so the button state
    // and the download set agree. The callback recounts the stats after the download.
    ExpenseReceipt.download(this, 
      CollectionUtils.collect(ExpenseReceipt.query(this, ExpenseReceipt.class), new CollectionUtils.MatchingCondition<ExpenseReceipt>() {
          public int compare(ExpenseReceipt o) {
            return (!FileUtils.exists(o.getFile()) && o.url != null) ? 0 : 1;
          }}), new Runnable() {
            @Override
            public void run() {
              updatePhotoStats();
            }
      });
  }

  /**
   * Imports from the companion app's backup zip. If the zip is missing, promptInstallGasLog either
   * offers the store page (and returns null) or returns the launch intent, which is then offered
   * with a reminder to back up from the companion app first. Otherwise only the Vehicle rows are
   * read into the helper, and matchVehicleAndImport then asks how they map to this app's vehicles.
   */
  public void onImportFromGasLogClick(View v) {
    File gasLogBackupFile = BackupRestore.getGasLogBackupFile(this);
    if (!FileUtils.exists(gasLogBackupFile)) {
      final Intent intent = promptInstallGasLog();
      
      if (intent != null && !isFinishing()) {
        new AlertDialog.Builder(this)
          .setTitle("Back up from GasLog first")
          .setMessage("Please first open GasLog, go to menu > Data Transfer > Back up to SD card.")
          .setPositiveButton("Open GasLog", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              startActivity(intent);
            }})
          .setNegativeButton(android.R.string.cancel, null)
          .show();
      }
      return;
    }
    
    final ActiveRecordUtils helper = new ActiveRecordUtils();
    try {
      // Unzip
      FileUtils.unzip(gasLogBackupFile);
      
      // Restore first the vehicles, as we need to find out user wants to import to which existing vehicle.
      Class<Vehicle> domainClass = Vehicle.class;
      // The unzipped files sit next to the zip, one per domain class and named by its simple class
      // name. The first line is the header from which getFields builds the column-to-field list,
      // and each later line is one row fed to helper.restore.
      BufferedReader r = FileUtils.openFileReader(new File(gasLogBackupFile.getParentFile(), domainClass.getSimpleName()));
      List<Field> fields = BackupRestore.getFields(this, domainClass, gasLogBackupFile, r.readLine()); 
      String row;
      while ((row = r.readLine()) != null) {
        helper.restore(this, row, domainClass, fields);
      }
    } catch (IOException e) {
      ViewUtils.showErrorMessage(this, "Import Failed",
          "Oops. Something went wrong while your data was being imported.", e);
      return;
    }
    
    // show a dialog to ask if user wants to import which vehicle to which existing vehicle.
    matchVehicleAndImport(helper, new HashMap<Long, Vehicle>());
  }

  /**
   * Re-entrant matcher. Each call walks the imported vehicle ids, and for the first id with no
   * entry in matchedVehiclesToImport it shows a chooser and returns. Each choice records the
   * mapping and calls the method again. A null value means "import as a new vehicle". Once every
   * id is mapped, it backs up and runs RestoreWork with the map. Cancel simply leaves the import
   * unfinished.
   */
  private void matchVehicleAndImport(final ActiveRecordUtils helper, final Map<Long, Vehicle> matchedVehiclesToImport) {
    final Set<Long> ids = helper.getObjectIds(Vehicle.class);
    if (CollectionUtils.isEmpty(ids)) {
      ViewUtils.alert(this, "No vehicles", 
          "No vehicles found in the GasLog data file. Please open GasLog menu > Data Transfer > Back up to SD card.", null);
      return;
    }
    
    // Delete the vehicles first as they are only for confirmation purposes.
    for (Long id : ids) {
      ((Vehicle) helper.getObject(Vehicle.class, id)).delete();
    }
    // Queried after the deletes above, so the imported vehicles never appear among the choices.
    final List<Vehicle> existingVehicles = Vehicle.query(this, Vehicle.class);
    
    for (final Long id : ids) {
      // With no vehicles on the device there is nothing to choose from, so every imported id maps
      // to null without a prompt.
      if (existingVehicles.isEmpty()) {
        // No existing vehicles to match; import as a new vehicle
        matchedVehiclesToImport.put(id, null);
      } else if (!matchedVehiclesToImport.containsKey(id)) {
        List<String> labels;
        try {
          // Builds one label per existing vehicle by calling getYearMakeModel through reflection.
          // Label index i is existingVehicles index i, which lets the click's which value pick the
          // vehicle directly. If the method lookup fails, the import stops without a message.
          labels = CollectionUtils.collect(existingVehicles, Vehicle.class.getMethod("getYearMakeModel", ArrayUtils.EMPTY_CLASS_PARAMETERS));
        } catch (Exception e) {
          return;
        }

        if (isFinishing()) return;
        
        // The title uses the imported Vehicle object's string form, so the user can see which
        // imported vehicle is being matched.
        new AlertDialog.Builder(TransferActivity.this)
          .setTitle(helper.getObject(Vehicle.class, id) + " should be")
          .setItems(labels.toArray(ArrayUtils.EMPTY_STRING_ARRAY), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                matchedVehiclesToImport.put(id, existingVehicles.get(which));
                matchVehicleAndImport(helper, matchedVehiclesToImport);
              };
          })
          .setPositiveButton("Create New Vehicle", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                matchedVehiclesToImport.put(id, null);
                matchVehicleAndImport(helper, matchedVehiclesToImport);
              };
          })
          .setNegativeButton(android.R.string.cancel, null)
          .show();
        // The remaining ids are handled by the next call, which the dialog buttons trigger.
        return; // asynchronous matching
      }
    }
    
    // Now we can start importing.

    try {
      // Backup data 1st.
      BackupRestore.backup(this, false);
    } catch (IOException e) {
      ViewUtils.showErrorMessage(this, "Backup Failed", 
          "Oops. Something went wrong during the data backup process.", e);
      return;
    }

    // Passing the map makes RestoreWork read the companion app's backup file instead of this app's
    // own backup file, and use "Import" wording in its result alert.
    ViewUtils.showProgressDialog(this, "Importing", "Importing data from GasLog...", 
        new RestoreWork(TransferActivity.this, matchedVehiclesToImport));

  }

  /**
   * Requires the companion app to be installed. It backs up to the device, then, when OK is
   * pressed on the backup alert, copies this app's backup zip to the path the companion app's
   * backup file should be at.
   */
  public void onExportToGasLogClick(View v) {
    final Intent intent = promptInstallGasLog();
    if (intent == null) return;
  
    onBackupToSDClick(v, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        Activity activity = TransferActivity.this;
        
        File gasLogBackupFile = BackupRestore.getGasLogBackupFile(activity);
        try {
          File renamed = gasLogBackupFile.getCanonicalFile();
          FileUtils.copy(BackupRestore.getBackupFile(activity), renamed);

          // The copy has already finished at this point. Only the follow-up dialog is skipped if
          // the activity is closing.
          if (activity.isFinishing()) return;

          new AlertDialog.Builder( TransferActivity.this)
            .setTitle("Export Completed")
            .setMessage("Successfully exported data to device internal storage at " 
                + FileUtils.getUserFriendlyPath(renamed) 
                + "\n\nPlease open GasLog menu > Data Transfer > Restore from SD card.")
            .setPositiveButton("Open GasLog", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                startActivity(intent);
              }})
            .setNegativeButton(android.R.string.cancel, null)
            .show();
        } catch (IOException e) {
          ViewUtils.showErrorMessage(activity, "Export Failed",
              "Oops. Something went wrong while your data was being exported.", e);
        }
      
      }
    });
  }

  private Intent promptInstallGasLog() {
    Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.gaslog_package_name));
    
    if (intent == null && !isFinishing()) {
      new AlertDialog.Builder(this)
        .setTitle("Install GasLog")
        .setMessage("Please try our companion app GasLog for free. It shows fuel economy stats and charts, compares with US EPA official data, and many other features. More details in Play Store.")
        .setPositiveButton("Open Play Store", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            ViewUtils.openUrl(TransferActivity.this, "market://details?id=" 
                + TransferActivity.this.getString(R.string.gaslog_package_name));
          }})
        .setNegativeButton(android.R.string.cancel, null) 
        .show();
    }
    return intent;
  }
  
  public void onHelpClick(View v) {
    ViewUtils.openUrl(this, "https://app.example/knowledgebase/backup-restore-android/");
  }
  
  /**
   * Dispatches the dialog ids reported by the two forms to their own onCreate. Any other id goes
   * to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    if (id == emailForm.getDialogId()) {
      return emailForm.onCreate();
    } else if (id == purgeDataForm.getDialogId()) {
      return purgeDataForm.onCreate();
    } else {
      return super.onCreateDialog(id);
    }
  }

  /**
   * The view getters look the view up on every call, so they work only after setContentView in
   * onCreate.
   */
  private TextView getLastBackupDate() {
    return (TextView) findViewById(R.id.txt_transfer_last_backup_date);
  }
  
  private TextView getLastSyncDate() {
    return (TextView) findViewById(R.id.txt_transfer_last_sync_date);
  }
  
  private CheckBox getDailyBackup() {
    return (CheckBox) findViewById(R.id.chk_transfer_daily_backup);
  }
  
  private TextView getDailyBackupText() {
    return (TextView) findViewById(R.id.txt_transfer_daily_backup);
  }
  
  private CheckBox getDailyBackupToCloud() {
    return (CheckBox) findViewById(R.id.chk_transfer_daily_backup_to_cloud);
  }
  
  private TextView getDailyBackupToCloudText() {
    return (TextView) findViewById(R.id.txt_transfer_daily_backup_to_cloud);
  }
  
  private TextView getPhotoStats() {
    return (TextView) findViewById(R.id.txt_transfer_photo_stats);
  }
  
  private Button getRestorePhotosButton() {
    return (Button) findViewById(R.id.btn_transfer_restore_photos);
  }
  
  /**
   * Runnable for the progress dialog. It downloads the cloud backup, then runs a RestoreWork on
   * the same thread. A download IOException shows an error and stops before any restore. A
   * non-null S3ObjectSummary is handed to BackupRestore.downloadBackupFile to choose what to
   * download.
   */
  public static class DownloadAndRestoreWork implements Runnable {
    private final Activity activity;
    private final S3ObjectSummary s3summary;
    
    public DownloadAndRestoreWork(Activity activity) {
      this(activity, null);
    }

    public DownloadAndRestoreWork(Activity activity, S3ObjectSummary s3summary) {
      this.activity = activity;
      this.s3summary = s3summary;
    }
    
    public void run() {
      try {
        BackupRestore.downloadBackupFile(activity, s3summary);
      } catch (IOException e) {
        ViewUtils.showErrorMessageOnMainThread(activity, "Download Failed", 
            "Oops. Something went wrong during the download.", e);
        return;
      }

      new RestoreWork(activity).run();
    }
  }
  
  /**
   * Runnable that restores or imports and then reports the outcome. The file is chosen in this
   * order: the companion app's backup when a vehicle map is set, otherwise the given backupFile,
   * otherwise the default backup file. The returned status is turned into an alert title and
   * message, and the map decides between "Restore" and "Import" wording.
   */
  public static class RestoreWork implements Runnable {
    
    private final Activity activity;
    /** null to use the default backup file */
    private final File backupFile;
    /**
     * Maps imported vehicle ids to existing vehicles, or to null for a new vehicle. When non-null
     * it also switches run to the companion app's backup file.
     */
    private final Map<Long, Vehicle> matchedVehiclesToImport; // from GasLog
    
    public RestoreWork(Activity activity) {
      this.activity = activity;
      this.backupFile = null;
      matchedVehiclesToImport = null;
    }
    
    public RestoreWork(Activity activity, File backupFile) {
      this.activity = activity;
      this.backupFile = backupFile;
      matchedVehiclesToImport = null;
    }
    
    public RestoreWork(Activity activity, Map<Long, Vehicle> map) {
      this.activity = activity;
      this.backupFile = null;
      matchedVehiclesToImport = map;
    }
    
    public void run() {
      String title = null;
      String message = null;
      try {
        switch (BackupRestore.restore(activity, 
            matchedVehiclesToImport != null ? BackupRestore.getGasLogBackupFile(activity) 
                : backupFile != null ? backupFile : BackupRestore.getBackupFile(activity), true, matchedVehiclesToImport)) {
        case OK:
          title = matchedVehiclesToImport == null ? "Restore Completed" : "Import Completed";
          message = matchedVehiclesToImport == null ? "Data restore succesfully completed." : "Import from GasLog succesfully completed.";
          break;
        case FILE_NOT_FOUND:
          title = "Backup File Not Found";
          message = "Please copy your backup file to the device internal storage (built-in SD card) at "
            + FileUtils.getUserFriendlyPath(BackupRestore.getBackupFile(activity));
          break;
        case WRONG_VERSION:
          title = "Wrong Version";
          // Reports the database version this app expects, so the user can compare it with the
          // backup's version.
          message = "The current database version is " + ActiveRecordUtils.getDBVersion(activity) + ". Please make sure the backup file is of the same version.";
          break;
        case CANCELED:
          title = "Canceled";
          message = "The restore has been canceled.";
          break;
        }
      } catch (IOException e) {
        title = matchedVehiclesToImport == null ? "Restore Failed" : "Import Failed";
        // The exception text is appended so the alert shows the underlying cause.
        message = "Oops. Something went wrong during restore. " + e.getMessage();
      }
      
      // Copied into final locals because the anonymous Runnable can only capture final local
      // variables, and title and message are reassigned above.
      final String finalTitle = title;
      final String finalBody = message;
      ViewUtils.runOnMainThread(activity, new Runnable() {
        public void run() {
          ViewUtils.alert(activity, finalTitle, finalBody, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Restored or imported data can change which receipts exist and which files are
              // present, so the photo stats are recounted once the alert is dismissed, but only
              // when the host is a TransferActivity.
              if (activity instanceof TransferActivity) {
                ((TransferActivity) activity).updatePhotoStats();
              }
            }
          });
        }
      });      
    }
  };

}
