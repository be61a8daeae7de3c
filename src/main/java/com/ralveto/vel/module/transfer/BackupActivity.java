/*
 * Shows the app's backups in a two-group expandable list, cloud first and device second, and lets
 * the user restore one. onCreate builds a BackupListAdapter and fills it without an email, so only
 * device backups are listed. The search button reruns loadList with the typed email to fetch cloud
 * backups under a progress dialog. Tapping or long-pressing a backup row opens a context menu
 * whose single Restore item, after a confirmation, hands the row's File or S3ObjectSummary to
 * TransferActivity's restore work.
 */
package com.ralveto.vel.module.transfer;

import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.R;

import java.io.File;

public class BackupActivity extends ExpandableListActivity {
	/**
	 * Shared between the list and the context menu handler, which reads the selected backup back
	 * out of it by group and child position.
	 */
	private BackupListAdapter backupListAdapter;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.backup_list);
		// Registers the list so that both a long press and the openContextMenu call in
		// onChildClick reach onCreateContextMenu.
		registerForContextMenu(getExpandableListView());
		backupListAdapter = new BackupListAdapter(this);
		// A null email takes the first branch of loadList: the cloud group stays empty and the
		// device group is filled right away, without a progress dialog.
		loadList(null);
	}

	private void loadList(final String searchEmail) {
		// An empty or null search means device backups only; refresh leaves the cloud list empty
		// in that case.
		if (StringUtils.isEmpty(searchEmail)) {
			backupListAdapter.refresh(searchEmail);
			ViewUtils.updateAdapter(this, backupListAdapter);
			// Group indexes follow the adapter: 0 is the cloud group and 1 is the device group.
			getExpandableListView().expandGroup(0); // expand cloud backup.
			getExpandableListView().expandGroup(1); // expand device backup.
		} else if (!StringUtils.isValidEmail(searchEmail)) {
			// A non-empty string that fails email validation stops here with an alert, and the
			// list is left as it was.
			ViewUtils.alert(this, "Incomplete email address",
					"Please enter your complete email address.", null);
		} else {
			ViewUtils
					.showProgressDialog(
							this,
							"Searching",
							"Searching for cloud backup using email "
									+ searchEmail
									+ "\n\nIt takes a minute or two.",
							new Runnable() {
								@Override
								public void run() {
									// The cloud search runs inside the progress dialog's work, so
									// the dialog stays up while refresh runs; view changes are
									// then posted through runOnMainThread.
									backupListAdapter.refresh(searchEmail);
									ViewUtils
											.runOnMainThread(
													BackupActivity.this,
													new Runnable() {
														@Override
														public void run() {
															setListAdapter(backupListAdapter);
															ViewUtils
																	.updateAdapter(BackupActivity.this,
																			backupListAdapter);
															// Only the device group is expanded again here; the
															// cloud group keeps whatever expansion state it had.
															getExpandableListView()
																	.expandGroup(
																			1); // expand
																				// device
																				// backup.
														}
													});
								}
							});
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView l, View v, int groupPosition,
			int childPosition, long id) {
		// pretend we have one context menu.
		openContextMenu(v);
		// Falls through to the default handling after the menu is open; the menu's items are
		// decided by onCreateContextMenu.
		return super.onChildClick(l, v, groupPosition, childPosition, id);
	}

	public void onSearchCloudButtonClick(View view) {
		ViewUtils.hideKeyboard(this);
		// The search text is passed as typed; loadList chooses between a device-only refresh, an
		// alert and a cloud search.
		loadList(getSearchQuery().getText().toString());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		long packedPosition = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition;
		// Only child rows get the Restore item; a group header adds no items.
		switch (ExpandableListView.getPackedPositionType(packedPosition)) {
		case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
			menu.add(0, R.string.mnu_restore, 0, R.string.mnu_restore);
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();
		int groupPosition = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
		int childPosition = ExpandableListView.getPackedPositionChild(menuInfo.packedPosition);
		// The child's type tells where it came from: group 1 rows are File objects and group 0
		// rows are S3ObjectSummary objects, as loaded by BackupListAdapter.refresh.
		final Object backup = backupListAdapter.getChild(groupPosition, childPosition);
		switch (item.getItemId()) {
		case R.string.mnu_restore:
			// Both branches warn that existing data is wiped first, and they do nothing if the
			// user declines, because the negative listener is null.
			if (backup instanceof File) {
				ViewUtils
						.confirm(this,
								"Warning",
								"All existing data will be deleted before the restoration process takes place. Do you want to proceed?",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ViewUtils.showProgressDialog(BackupActivity.this,
												"Restoring",
												"Restoring data from device...",
												new TransferActivity.RestoreWork(
														BackupActivity.this, (File) backup));
									}
								}, null);
			} else {
				// Anything that is not a File is cast to S3ObjectSummary, matching the contents of
				// the cloud group.
				ViewUtils
						.confirm(this,
								"Warning",
								"All existing data will be deleted before the restoration process takes place. Do you want to proceed?",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ViewUtils
												.showProgressDialog(
														BackupActivity.this,
														"Downloading and Restoring",
														"Restoring Data from Cloud Storage...",
														new TransferActivity.DownloadAndRestoreWork(
																BackupActivity.this,
																(S3ObjectSummary) backup));
									}
								}, null);

			}
			// Consumes the Restore item even though the work itself starts only after the user
			// confirms.
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	private EditText getSearchQuery() {
		// Looked up on each call rather than cached; the view comes from the backup_list layout
		// set in onCreate.
		return (EditText) findViewById(R.id.txt_backups_search);
	}
}
