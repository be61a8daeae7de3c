/*
 * Lists the stored categories, labelled "Activity" in the UI, and lets the user add, edit or
 * delete them. The constructor builds the edit form with a save callback that reloads the list.
 * onCreate then sets the layout, registers the list for context menus, creates the adapter and
 * does the first load. Tapping a row opens the same context menu as a long press. Add and edit
 * open the form, and delete asks for confirmation before deleting and reloading.
 */
package com.ralveto.vel.module.category;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Category;

public class CategoriesActivity extends ListActivity {
	private CategoryForm categoryForm;
	private CategoryListAdapter categoryListAdapter;

	public CategoriesActivity() {
		// Saving from the form reloads the list, so the screen shows the saved row after any add
		// or edit.
		categoryForm = new CategoryForm(this, new BaseForm.FormListener<Category>() {
			@Override
			public void onAfterSave(Category savedItem) {
				loadList();
			}
		});
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.category_list);
		// Registering the list view is what lets openContextMenu in onListItemClick show the menu
		// built in onCreateContextMenu.
		registerForContextMenu(getListView());

		categoryListAdapter = new CategoryListAdapter(this);

		loadList();
	}

	/**
	 * Refills the adapter's backing list from storage and then hands the adapter to
	 * ViewUtils.updateAdapter; it needs categoryListAdapter, which is only set in onCreate.
	 */
	private void loadList() {
		categoryListAdapter.refresh();
		ViewUtils.updateAdapter(this, categoryListAdapter);
	}

	/* Click listeners */
	public void onAddCategoryButtonClick(View v) {
		categoryForm.show(null);
	}

	/** List item click. */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		openContextMenu(v);
	}

	/* Dialogs */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the form's own dialog id is built here; any other id goes to the default handling.
		if (id == categoryForm.getDialogId())
			return categoryForm.onCreate();
		return super.onCreateDialog(id);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("Activity");
		// Each menu item id reuses its string resource id, and onContextItemSelected switches on
		// those same ids.
		menu.add(0, R.string.mnu_add, 0, R.string.mnu_add);
		menu.add(0, R.string.mnu_edit, 1, R.string.mnu_edit);
		menu.add(0, R.string.mnu_delete, 2, R.string.mnu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The row the menu was opened on, found by its list position, is the target for edit and
		// delete.
		final Category category = (Category) getListView().getItemAtPosition(info.position);

		switch (item.getItemId()) {
		case R.string.mnu_add: {
			categoryForm.show(null);
			return true;
		}
		case R.string.mnu_edit: {
			categoryForm.show(category);
			return true;
		}
		case R.string.mnu_delete: {
			// The listener passed to confirmDelete deletes the row and then reloads the list.
			ViewUtils.confirmDelete(this, category.toString(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					category.delete();
					loadList();
				}
			});
			return true;
		}
		}
		return super.onContextItemSelected(item);
	}

}
