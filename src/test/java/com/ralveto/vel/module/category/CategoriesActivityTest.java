/*
 * One test walks the categories screen through adding, renaming and deleting a category, and
 * checks the database after each step. The dialogs are driven through the DialogDriver helpers.
 */
package com.ralveto.vel.module.category;

import static com.ralveto.vel.module.DialogDriver.ok;
import static com.ralveto.vel.module.DialogDriver.pick;
import static com.ralveto.vel.module.DialogDriver.row;
import static com.ralveto.vel.module.DialogDriver.select;
import static com.ralveto.vel.module.DialogDriver.shown;
import static com.ralveto.vel.module.DialogDriver.title;
import static com.ralveto.vel.module.DialogDriver.type;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.Purpose;

import org.junit.Assert;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CategoriesActivityTest extends AppTestCase {
	@Test
	public void addEditAndDelete() {
		CategoriesActivity screen = Robolectric.buildActivity(CategoriesActivity.class).setup().visible().get();
		screen.onAddCategoryButtonClick(null);
		AlertDialog form = shown();
		// Confirming with a blank name is refused with a message instead of saving.
		ok();
		Assert.assertEquals("The Activity's name cannot be blank", title());
		((android.widget.TextView) form.findViewById(R.id.txt_category_name)).setText("Consulting");
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Category added = Category.findByName(app, "Consulting");
		// A new category gets the Business purpose unless another is chosen.
		Assert.assertEquals(Purpose.Business, added.purpose);

		pick(row(screen.getListView(), "Consulting"), R.string.mnu_edit);
		type(R.id.txt_category_name, "Volunteering");
		select(R.id.spn_category_purpose, Purpose.Charity);
		ok();
		// Reloads from the database, so the check sees what the edit saved and not the stale
		// object.
		added.reload();
		Assert.assertEquals("Volunteering", added.name);
		Assert.assertEquals(Purpose.Charity, added.purpose);

		pick(row(screen.getListView(), "Volunteering"), R.string.mnu_delete);
		ok();
		Assert.assertNull(Category.findByName(app, "Volunteering"));
		// The list count must equal the table count, which shows the list was refreshed after the
		// delete.
		Assert.assertEquals(Category.query(app, Category.class).size(), screen.getListView().getCount());
	}
}
