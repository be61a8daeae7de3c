package com.ralveto.vel.module.statemileage;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.StateMileage;

/**
 * Manage State mileage - calculation used by truckers to pay state taxes.
 */
public class StateMileageActivity extends ListActivity {
    /**
     * A missing extra reads as 0, which means no vehicle filter, so rows for all vehicles are
     * listed.
     */
    public static final String EXTRA_VEHICLE_ID = "EXTRA_VEHICLE_ID";

    // Member Variables.
    private StateMileageListAdapter stateMileageListAdapter;
    private long vehicleId;

    // State mileage form; refreshes the list after a save.
    private StateMileageForm stateMileageForm = new StateMileageForm(this, new BaseForm.FormListener<StateMileage>() {
        @Override
        public void onAfterSave(StateMileage model) {
            refreshStateMileageList();
        }
    });

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences.refresh(this, true);
        setContentView(R.layout.statemileage_list);
        // Required so the openContextMenu call in onListItemClick has a menu to show.
        registerForContextMenu(getListView());

        stateMileageListAdapter = new StateMileageListAdapter(this);
        vehicleId = getIntent().getLongExtra(EXTRA_VEHICLE_ID, 0);
    }

    /**
     * Refreshes the list each time the activity is resumed.
     */
    @Override
    protected void onResume() {
        // Also runs right after onCreate, so onCreate does not load the list itself.
        refreshStateMileageList();
        super.onResume();
    }

    /**
     * Updates the list with the latest state mileage rows.
     */
    private void refreshStateMileageList() {
        stateMileageListAdapter.refresh(vehicleId);
        ViewUtils.updateAdapter(this, stateMileageListAdapter);
        // The label and nav buttons read the adapter's month after it has been refreshed.
        getStateMileagesMonthLabel().setText(stateMileageListAdapter.getMonthLabel());

        // Set nav buttons state based on months available.
        getStateMileagesNextMonth().setEnabled(stateMileageListAdapter.hasNextMonth());
        getStateMileagesNextMonth().setImageResource(getStateMileagesNextMonth().isEnabled() ? R.drawable.ic_right_arrow : R.drawable.ic_right_arrow_d);
        getStateMileagesPrevMonth().setEnabled(stateMileageListAdapter.hasPrevMonth());
        getStateMileagesPrevMonth().setImageResource(getStateMileagesPrevMonth().isEnabled() ? R.drawable.ic_left_arrow : R.drawable.ic_left_arrow_d);
    }

    /**
     * Move to next month.
     */
    public void onNextMonthButtonClick(View v) {
        // nextMonth only moves the month cursor; the refresh loads that month's rows.
        stateMileageListAdapter.nextMonth();
        refreshStateMileageList();
    }

    /**
     * Move to previous month.
     */
    public void onPrevMonthButtonClick(View v) {
        stateMileageListAdapter.prevMonth();
        refreshStateMileageList();
    }

    /**
     * Shows the statemileage edit dialog so they can add a statemileage.
     */
    public void onAddStateMileageButtonClick(View v) {
        // A null model opens the form in add mode.
        stateMileageForm.show(null);
    }

    /**
     * Show context menu for edit, delete, etc. options.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A plain tap opens the same menu as a long press.
        openContextMenu(v);
    }

    /**
     * Creates and show the date picker dialog.
     */
    public void onDateButtonClick(View v) {
        stateMileageForm.getDateForm().show();
    }

    /**
     * Dialog initialization method.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The date form is null until the form's view exists. Both dialog ids are Constants.Dialog
        // ordinals and must stay distinct.
        if (id == stateMileageForm.getDialogId()) return stateMileageForm.onCreate();
        else if (stateMileageForm.getDateForm() != null && id == stateMileageForm.getDateForm().getDialogId())
            return stateMileageForm.getDateForm().onCreate();
        else return super.onCreateDialog(id);
    }

    /**
     * Dialog preparation method.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (stateMileageForm.getDateForm() != null && id == stateMileageForm.getDateForm().getDialogId())
            stateMileageForm.getDateForm().onPrepare(dialog);
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Shows a context menu when the user does a long-click on a list item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("State Mileage");
        // Item ids reuse the string resource ids so onContextItemSelected can switch on them. The
        // fourth argument sets the display order.
        menu.add(0, R.string.mnu_add, 0, R.string.mnu_add);
        menu.add(0, R.string.mnu_edit, 1, R.string.mnu_edit);
        menu.add(0, R.string.mnu_delete, 2, R.string.mnu_delete);
    }

    /**
     * Handles the logic when a context menu item is selected.
     * Gets called when the user taps an option in the context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Final so the delete confirmation callback can use it.
        final StateMileage stateMileage = (StateMileage) getListView().getItemAtPosition(info.position);

        // Handle the current menu option.
        switch (item.getItemId()) {
            case R.string.mnu_add:
                stateMileageForm.show(null);
                return true;

            case R.string.mnu_edit:
                stateMileageForm.show(stateMileage);
                return true;

            case R.string.mnu_delete:
                // The row is deleted only after the user confirms, and the list is refreshed
                // afterward.
                ViewUtils.confirmDelete(StateMileageActivity.this, stateMileage.toString(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stateMileage.delete();
                        refreshStateMileageList();
                    }
                });
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /***** GUI ACCESS METHODS *****/

    private TextView getStateMileagesMonthLabel() {
        // Views are looked up on every call, not cached.
        return (TextView) findViewById(R.id.txt_statemileages_month_label);
    }

    private ImageButton getStateMileagesNextMonth() {
        return (ImageButton) findViewById(R.id.btn_statemileages_next_month);
    }

    private ImageButton getStateMileagesPrevMonth() {
        return (ImageButton) findViewById(R.id.btn_statemileages_prev_month);
    }

}
