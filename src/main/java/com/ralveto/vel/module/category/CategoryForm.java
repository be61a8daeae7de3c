/*
 * Dialog form that creates a Category when its model is null and edits the model otherwise.
 * prepareView fills the purpose spinner with every Purpose value, and populateView copies an
 * existing model's name and purpose into the fields. validate rejects a blank name with an alert.
 * save writes the two fields into the model, or into a new Category, and persists it.
 */
package com.ralveto.vel.module.category;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralveto.Constants;
import com.ralveto.appshared.adapter.SimpleArrayAdapter;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.form.DialogForm;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.Purpose;

public class CategoryForm extends DialogForm<Category> {

	public CategoryForm(Activity activity, BaseForm.FormListener<Category> formListener) {
		super(activity, formListener);
	}

	@Override
	public int getDialogId() {
		// The ordinal of EDIT_CATEGORY is the id that CategoriesActivity.onCreateDialog compares
		// against.
		return Constants.Dialog.EDIT_CATEGORY.ordinal();
	}

	@Override
	protected String getDialogTitle() {
		return getModel() == null ? "Add Activity" : "Edit Activity";
	}

	@Override
	protected int getViewId() {
		return R.layout.category_dialog;
	}

	@Override
	protected void prepareView() {
		getCategoryPurpose().setAdapter(new SimpleArrayAdapter(activity, Purpose.values()));
	}

	@Override
	protected void populateView() {
		Category c = getModel();
		// A new category leaves the fields as the inflated layout has them.
		if (c != null) {
			getCategoryName().setText(c.name);
			ViewUtils.setSelection(getCategoryPurpose(), c.purpose);
		}
	}

	@Override
	protected boolean validate() {
		// A blank name shows an alert and returns false; otherwise the base class has the final
		// say.
		if (StringUtils.isBlank(getCategoryName().getText())) {
			ViewUtils.alert(activity, "The Activity's name cannot be blank", "Please enter an Activity name and then save.", null);
			return false;
		}
		return super.validate();
	}

	@Override
	public Category save() {
		Category r = getModel();
		if (r == null) {
			r = new Category(activity);
		}
		// reload runs before the form values are assigned, so the name and purpose set next are
		// the ones saved.
		r.reload();
		r.name = getCategoryName().getText().toString();
		// The spinner only holds Purpose values from prepareView, so this cast holds.
		r.purpose = (Purpose) getCategoryPurpose().getSelectedItem();
		r.save();

		return r;
	}

	/* Element retrieval */
	private EditText getCategoryName() {
		// The view is looked up on every call rather than cached.
		return (EditText) view.findViewById(R.id.txt_category_name);
	}

	private Spinner getCategoryPurpose() {
		return (Spinner) view.findViewById(R.id.spn_category_purpose);
	}

}
