/*
 * Robolectric tests for the tax-rate screen and TaxRate.getRate. The first test adds a rate
 * through the dialog, then edits it and deletes it through the list's context menu, and after each
 * step checks the rate that lookup returns. The second test reads rates that are already in the
 * database before the test starts and shows that a rate's range covers the whole of its end day.
 * DialogDriver helpers fill in and confirm each dialog.
 */
package com.ralveto.vel.module.taxrate;

import static com.ralveto.vel.module.DialogDriver.date;
import static com.ralveto.vel.module.DialogDriver.ok;
import static com.ralveto.vel.module.DialogDriver.pick;
import static com.ralveto.vel.module.DialogDriver.row;
import static com.ralveto.vel.module.DialogDriver.select;
import static com.ralveto.vel.module.DialogDriver.shown;
import static com.ralveto.vel.module.DialogDriver.type;

import android.app.AlertDialog;

import com.ralveto.util.DateUtils;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Purpose;
import com.ralveto.vel.domain.TaxRate;

import java.util.Date;

import org.junit.Assert;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TaxRatesActivityTest extends AppTestCase {
	/**
	 * Every lookup goes through the Robolectric application, the same database the screen writes
	 * to.
	 */
	private static float rate(Date date, Purpose purpose) {
		return TaxRate.getRate(RuntimeEnvironment.getApplication(), date, purpose);
	}

	@Test
	public void addEditAndDeleteTakeEffectOnTheRates() {
		TaxRatesActivity screen = Robolectric.buildActivity(TaxRatesActivity.class).setup().visible().get();
		screen.onAddTaxRateButtonClick(null);
		// The form is kept because the date pickers open on top of it; ok(form) has to confirm the
		// form and not the most recent dialog.
		AlertDialog form = shown();
		select(R.id.spn_taxrate_purpose, Purpose.Medical);
		type(R.id.txt_taxrate_rate, "0.22");
		screen.onStartDateButtonClick(null);
		// The picker takes 1-based months, and the row below is stored with fromMonth 1.
		date(2021, 1, 1);
		screen.onEndDateButtonClick(null);
		date(2021, 12, 31);
		ok(form);
		TaxRate added = TaxRate.querySingle(app, TaxRate.class, null, "fromYear = 2021");
		// Comparing one joined string checks all seven fields together and shows every mismatch in
		// a single failure.
		Assert.assertEquals("2021-1-1 2021-12-31 Medical 0.22", added.fromYear + "-" + added.fromMonth + "-" + added.fromDate + " "
				+ added.toYear + "-" + added.toMonth + "-" + added.toDate + " " + added.purpose + " " + added.rate);
		// The list's refresh puts the new rate in use, through the whole of its last day.
		Assert.assertEquals(0.22f, rate(DateUtils.getDate(2021, 12, 31, 23, 59, 0), Purpose.Medical), 0);

		// The row is found by its displayed text and then edited from its context menu.
		pick(row(screen.getListView(), added.toString()), R.string.mnu_edit);
		type(R.id.txt_taxrate_rate, "0.25");
		ok();
		// The mid-year date falls inside the edited range, so the lookup returns the new 0.25.
		Assert.assertEquals(0.25f, rate(DateUtils.getDate(2021, 6, 1), Purpose.Medical), 0);

		// reload picks up the edited rate, so toString gives the text the list shows now.
		added.reload();
		pick(row(screen.getListView(), added.toString()), R.string.mnu_delete);
		ok();
		Assert.assertNull(TaxRate.querySingle(app, TaxRate.class, null, "fromYear = 2021"));
		// Without a rate for the date, the first rate of that purpose is taken.
		Assert.assertEquals(0.20f, rate(DateUtils.getDate(2021, 6, 1), Purpose.Medical), 0);
	}

	@Test
	public void rateFollowsTheDateRange() {
		// Mid-2018 falls in the range that returns 0.545; from 1 January 2019 the 0.58 range
		// applies.
		Assert.assertEquals(0.545f, rate(DateUtils.getDate(2018, 6, 1), Purpose.Business), 0);
		Assert.assertEquals(0.58f, rate(DateUtils.getDate(2019, 1, 1), Purpose.Business), 0);
		// 23:00 on the last day still returns the earlier rate, because a range holds through the
		// end of its end date.
		Assert.assertEquals(0.545f, rate(DateUtils.getDate(2018, 12, 31, 23, 0, 0), Purpose.Business), 0);
		// Personal has no rate for this date, and the lookup returns 0.
		Assert.assertEquals(0, rate(DateUtils.getDate(2019, 1, 1), Purpose.Personal), 0);
	}
}
