/*
 * List screen for mileage rates, backed by TaxRateListAdapter and edited through a single
 * TaxRateForm. The form is created in the constructor with a listener that reloads the list after
 * each save. Tapping a row opens a context menu to add, edit or delete. Dialog ids from
 * onCreateDialog and onPrepareDialog are routed to the form or to its start- and end-date
 * sub-forms.
 */
package com.ralveto.vel.module.taxrate;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.TaxRate;

public class TaxRatesActivity extends ListActivity {

	private TaxRateListAdapter taxRateListAdapter;
	private TaxRateForm taxRateForm;

	public TaxRatesActivity() {
		taxRateForm = new TaxRateForm(this, new BaseForm.FormListener<TaxRate>() {
			@Override
			public void onAfterSave(TaxRate model) {
				loadList();
			}
		});
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taxrate_list);

		registerForContextMenu(getListView());
		taxRateListAdapter = new TaxRateListAdapter(this);
		loadList();
	}

	/**
	 * The order matters: TaxRate.refresh runs before the adapter re-queries, and updateAdapter
	 * pushes the refilled list to the screen.
	 */
	private void loadList() {
		TaxRate.refresh(this);
		// Then load into the UI.
		taxRateListAdapter.refresh();
		ViewUtils.updateAdapter(this, taxRateListAdapter);
	}

	// EVENTS

	public void onAddTaxRateButtonClick(View v) {
		taxRateForm.show(null);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Open up the context menu to edit the selected item.
		openContextMenu(v);
	}

	/**
	 * These public handlers take a View, the shape Android requires for click handlers declared in
	 * a layout. getStartDateForm returns null before the form's view exists.
	 */
	public void onStartDateButtonClick(View v) {
		taxRateForm.getStartDateForm().show();
	}

	public void onEndDateButtonClick(View v) {
		taxRateForm.getEndDateForm().show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == taxRateForm.getDialogId()) {
			return taxRateForm.onCreate();
		}
		// The date forms are null until the tax-rate form's view exists, so each branch checks for
		// null first. Each getStartDateForm or getEndDateForm call builds a new DateForm, so the
		// dialog comes from the last instance built here.
		if (taxRateForm.getStartDateForm() != null && id == taxRateForm.getStartDateForm().getDialogId()) {
			return taxRateForm.getStartDateForm().onCreate();
		}
		if (taxRateForm.getEndDateForm() != null && id == taxRateForm.getEndDateForm().getDialogId()) {
			return taxRateForm.getEndDateForm().onCreate();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Only the date dialogs are refreshed here, and the tax-rate form's dialog is left to
		// super.
		if (taxRateForm.getStartDateForm() != null && id == taxRateForm.getStartDateForm().getDialogId()) {
			taxRateForm.getStartDateForm().onPrepare(dialog);
		}
		if (taxRateForm.getEndDateForm() != null && id == taxRateForm.getEndDateForm().getDialogId()) {
			taxRateForm.getEndDateForm().onPrepare(dialog);
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("Mileage Rate");
		// String resource ids double as menu item ids, so onContextItemSelected can switch on
		// them. The order values 0, 1 and 2 place Add, Edit and Delete in that order.
		menu.add(Menu.NONE, R.string.mnu_add, Menu.NONE, R.string.mnu_add);
		menu.add(Menu.NONE, R.string.mnu_edit, 1, R.string.mnu_edit);
		menu.add(Menu.NONE, R.string.mnu_delete, 2, R.string.mnu_delete);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// This is the selected mileage rate.
		final TaxRate taxRate = (TaxRate) getListView().getItemAtPosition(info.position);
		switch (item.getItemId()) {
		case R.string.mnu_add:
			taxRateForm.show(null);
			return true;
		case R.string.mnu_edit:
			taxRateForm.show(taxRate);
			return true;
		case R.string.mnu_delete:
			ViewUtils.confirmDelete(this, taxRate.toString(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The row is deleted only after the confirmation dialog is accepted, and the
					// list is then reloaded so the row disappears.
					taxRate.delete();
					loadList();
				}
			});
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
}
