/*
 * Supplies the two groups of the backup list: group 0 holds cloud backups found by email, and
 * group 1 holds local backup files next to the app's backup file. refresh must run before the list
 * asks for counts or children, because it fills both lists. After that, every getter picks a list
 * by groupPosition, with 0 meaning cloud and anything else meaning device. The lists are static,
 * so all adapter instances see the most recent refresh. Row views show the source, the
 * last-modified time and the size for either a cloud summary or a File.
 */
package com.ralveto.vel.module.transfer;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.ralveto.Constants;
import com.ralveto.appshared.util.S3Utils;
import com.ralveto.util.AWSZone;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BackupListAdapter extends BaseExpandableListAdapter {
	private final Context context;
	/**
	 * Kept so that an empty cloud group can tell "not searched yet" apart from "searched, none
	 * found".
	 */
	private String email;
	/**
	 * Static, so a refresh through any instance replaces the data every instance reports; it is
	 * null until the first refresh.
	 */
	private static List<S3ObjectSummary> cloudBackups;
	private static List<File> localBackups;

	private final LayoutInflater inflater;

	public BackupListAdapter(final Context ctx) {
		this.context = ctx;
		this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void refresh(final String email) {
		this.email = email;
		// An empty or null email skips the cloud search entirely and yields an empty cloud group.
		cloudBackups = StringUtils.isEmpty(email) ? Collections.EMPTY_LIST : S3Utils
				.searchBackup(email);
		final File backup = BackupRestore.getBackupFile(context);
		// Lists siblings of the backup file whose names extend its name with a dot: for a backup
		// file named B, B.1 matches but B itself does not.
		File[] bs = backup.getParentFile().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(backup.getName() + ".");
			}
		});
		// listFiles returns null when the directory can't be listed, and that becomes an empty
		// device group.
		localBackups = (bs == null) ? (List) Collections.emptyList() : Arrays.asList(bs);
		// Newest first: f1 sorts before f2 when f1 was modified later, so modification times 100
		// and 200 end up in the order 200, 100.
		Collections.sort(localBackups, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return (f2.lastModified() < f1.lastModified()) ? -1 : (f2.lastModified() == f1
						.lastModified()) ? 0 : 1;
			}
		});
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Any position other than 0 is treated as the device group.
		return (groupPosition == 0 ? cloudBackups : localBackups).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupPosition == 0 ? cloudBackups : localBackups;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return (groupPosition == 0 ? cloudBackups : localBackups).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids come from the child object's hashCode, which hasStableIds declares to be stable for
		// the same item.
		return getChild(groupPosition, childPosition).hashCode();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
		if (v == null) {
			// Recycled views are reused as they are; only the label text is reset below.
			v = inflater.inflate(R.layout.backup_group_item, null);
		}

		String groupName;
		if (groupPosition == 0) {
			groupName = "Cloud Backups";
			// An empty cloud group reads "(please search)" before any email search and "(none)"
			// after a search that found nothing.
			if (getChildrenCount(groupPosition) == 0) {
				groupName += StringUtils.isEmpty(email) ? " (please search)" : " (none)";
			}
		} else {
			groupName = "Device Backups";
			if (getChildrenCount(groupPosition) == 0) {
				groupName += " (none)";
			}
		}
		((TextView) v.findViewById(R.id.txt_backup_group_name)).setText(groupName);
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v,
			ViewGroup parent) {
		if (v == null) {
			v = inflater.inflate(R.layout.backup_item, null);
		}

		/*
		 * Get item properties
		 */
		final Object item = getChild(groupPosition, childPosition);
		final Date date;
		final long size;
		if (item instanceof S3ObjectSummary) {
			final S3ObjectSummary summary = (S3ObjectSummary) item;
			// The bucket name is mapped to an AWSZone, which is shown in the source label.
			AWSZone type = AWSZone.findByS3Bucket(summary.getBucketName());
			((TextView) v.findViewById(R.id.txt_backup_source)).setText("[Cloud - " + type + "]");

			date = summary.getLastModified();
			size = summary.getSize();
		} else {
			File file = (File) item;
			((TextView) v.findViewById(R.id.txt_backup_source)).setText("[Device]");

			// File times are in milliseconds since the epoch, the same unit Date takes.
			date = new Date(file.lastModified());
			size = file.length();
		}

		/*
		 * Set item properties into the view
		 */
		((TextView) v.findViewById(R.id.txt_backup_date)).setText(DateFormat.format(
				Constants.SHORT_DATE_FORMAT, date)
				+ " " + Constants.SHORT_TIME_FORMAT.format(date));
		// Integer division truncates: 2047 bytes gives 1 and 3072 bytes gives 3, so anything under
		// 3072 bytes is shown as empty.
		long sizeKb = size / 1024;
		((TextView) v.findViewById(R.id.txt_backup_size)).setText(sizeKb <= 2 ? "empty"
				: (sizeKb + " KB"));

		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public int getGroupCount() {
		// Fixed at two to match the cloud and device groups used by every getter.
		return 2;
	}
}
