/*
 * Drives ReportsActivity: the year list, the gated detailed report, emailed reports as CSV and
 * HTML, purchase unlocked periods and date ranges, and the state mileage button. Dialog steps go
 * through the DialogDriver helpers. The emailed files are found again under the external reports
 * folder through the streams of the send intent. Their CSV text is checked by counting table rows.
 * The static vehicle and trip helpers are also used by ReportTest. Every test starts from seven
 * trips in January 2019 that make up one continuous odometer run.
 */
package com.ralveto.vel.module.report;

import static com.ralveto.vel.module.DialogDriver.choose;
import static com.ralveto.vel.module.DialogDriver.date;
import static com.ralveto.vel.module.DialogDriver.ok;
import static com.ralveto.vel.module.DialogDriver.pick;
import static com.ralveto.vel.module.DialogDriver.press;
import static com.ralveto.vel.module.DialogDriver.shown;
import static com.ralveto.vel.module.DialogDriver.title;
import static com.ralveto.vel.module.DialogDriver.type;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ralveto.appshared.util.FileUtils;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.ralveto.util.DateUtils;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.R;
import com.ralveto.vel.billing.BillingPurchaseObserver;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.PurchaseStatus;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.DialogDriver;
import com.ralveto.vel.module.account.AccountActivity;
import com.ralveto.vel.module.statemileage.StateMileageActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ReportsActivityTest extends AppTestCase {
	private Vehicle car;
	private ReportsActivity screen;

	/**
	 * Saves a 2015 vehicle, and only the truck flag varies. With truck set, the reports screen
	 * shows the state mileage button.
	 */
	static Vehicle vehicle(android.content.Context ctx, boolean truck) {
		Vehicle v = new Vehicle(ctx);
		v.year = 2015;
		v.make = "Ford";
		v.model = "Focus";
		v.truck = truck;
		v.save();
		return v;
	}

	/**
	 * Looks up the activity category by its name and saves the trip under it. The miles are end
	 * minus start.
	 */
	static Trip trip(Vehicle v, String activity, Date date, int start, int end) {
		Trip t = new Trip(v.getContext());
		t.vehicle = v;
		t.category = Category.findByName(v.getContext(), activity);
		t.date = date;
		t.startOdometer = start;
		t.endOdometer = end;
		t.save();
		return t;
	}

	/** 2019: six business trips of 10 miles on six days, then one medical trip of 40 miles. */
	@Before
	public void logTrips() {
		car = vehicle(app, false);
		int[] days = {2, 3, 4, 7, 8, 9};
		// Business trips run from 10000 to 10060 in steps of 10, then medical from 10060 to 10100.
		// So business is 60 miles and medical 40, with no gaps.
		for (int i = 0; i < days.length; i++) trip(car, "Business", DateUtils.getDate(2019, 1, days[i], 9, 0, 0), 10000 + i * 10, 10010 + i * 10);
		trip(car, "Medical", DateUtils.getDate(2019, 1, 10, 9, 0, 0), 10060, 10100);
	}

	private void open() {
		screen = Robolectric.buildActivity(ReportsActivity.class).setup().visible().get();
	}

	private String yearLabel() {
		return String.valueOf(((TextView) screen.findViewById(R.id.txt_reports_year_label)).getText());
	}

	/** The year, then the period of the email dialogs. */
	private void email(String year, String period) {
		screen.onEmailReportButtonClick(null);
		choose(year);
		choose(period);
	}

	/** The email the reports were sent with; its attachments are the report files. */
	private List<File> sentFiles(String subject) {
		// The screen starts a wrapper intent whose EXTRA_INTENT is the actual send intent carrying
		// the files.
		Intent email = started(screen).getParcelableExtra(Intent.EXTRA_INTENT);
		Assert.assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
		// The subject's suffix differs by period, so only its end is compared.
		Assert.assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT), email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(subject));
		List<File> files = new ArrayList<>();
		for (Uri uri : email.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
			// Each attachment uri's last path segment is taken as a file name in the app's reports
			// folder.
			files.add(FileUtils.getExternalFile(app, "reports", uri.getLastPathSegment()));
		}
		return files;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Rows of the CSV table under the title line that starts with title. */
	private static int tableRows(String csv, String title) {
		// Splits on both CRLF and LF, since the CSV line ends are not assumed.
		List<String> lines = Arrays.asList(csv.split("\r?\n"));
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).startsWith(title)) {
				// Skips the title line and the column header line after it. Rows then run to the
				// next empty line or the end of the file, and -1 means the title was not found.
				int end = i + 2;
				while (end < lines.size() && !lines.get(end).isEmpty()) end++;
				return end - i - 2;
			}
		}
		return -1;
	}

	@Test
	public void listShowsTheTotalsOfEachActivityForTheTaxYear() {
		open();
		Assert.assertEquals("no truck, no state mileage", View.GONE, screen.findViewById(R.id.btn_reports_state_mileage).getVisibility());
		// Steps back from the current year, and the previous button must stay enabled until 2019.
		// It is disabled there, since no trip is older.
		while (!yearLabel().equals("Tax Year 2019")) {
			Assert.assertTrue(screen.findViewById(R.id.btn_reports_prev_year).isEnabled());
			screen.onPrevYearButtonClick(null);
		}
		Assert.assertFalse(screen.findViewById(R.id.btn_reports_prev_year).isEnabled());
		Assert.assertEquals(2, screen.getListView().getCount());
		View business = DialogDriver.row(screen.getListView(), String.valueOf(screen.getListView().getItemAtPosition(0)));
		Assert.assertEquals("Business", ((TextView) business.findViewById(R.id.txt_report_category)).getText().toString());
		// 60 business miles at 0.58 make $34.80, and 40 medical miles at 0.20 make $8.00.
		Assert.assertEquals("$34.80", ((TextView) business.findViewById(R.id.txt_report_standard_deduction)).getText().toString());
		View medical = screen.getListView().getChildAt(1);
		Assert.assertEquals("Medical", ((TextView) medical.findViewById(R.id.txt_report_category)).getText().toString());
		Assert.assertEquals("$8.00", ((TextView) medical.findViewById(R.id.txt_report_standard_deduction)).getText().toString());

		// The detailed report is behind the power package.
		pick(business, R.string.mnu_show_detailed_report);
		Assert.assertEquals("Show Detailed Reports", title());
		ok();
		Assert.assertEquals(AccountActivity.class.getName(), started(screen).getComponent().getClassName());
	}

	@Test
	public void monthReportIsEmailedAsCsvAndHtmlWithASampleDailySummary() throws Exception {
		open();
		email("2019 Reports and Logs", "January");
		Assert.assertEquals("Reports Subtitle", title());
		type(R.id.txt_form_text, "Jane Doe, Consulting");
		ok();
		List<File> files = sentFiles("2019/01 Reports and Logs");
		// Names are compared from the first underscore on, so whatever comes before it is ignored.
		Assert.assertEquals("[_2019_01_Ford_Focus.csv, _2019_01_Ford_Focus.html, _2019_01_Business_Transactions.csv, _2019_01_Business_Transactions.html]",
				files.stream().map(f -> f.getName().substring(f.getName().indexOf('_'))).collect(Collectors.toList()).toString());
		String csv = read(files.get(0));
		String html = read(files.get(1));
		String header = new String(app.getAssets().open("report_header.html").readAllBytes(), StandardCharsets.UTF_8);
		Assert.assertTrue(html.startsWith(header));
		Assert.assertTrue("a script sorts the tables", html.matches("(?s).*<script>.*tablesorter.*</script>.*"));
		Assert.assertTrue(html.contains("<h1>2019/01 Car and Truck Expenses Report</h1>"));
		Assert.assertTrue(csv.contains("Jane Doe, Consulting"));
		// The not logged column is 0 mi because the seven trips cover the odometer without a gap.
		Assert.assertTrue(csv.contains("\nMileage driven for activity,,,,60.0 mi,40.0 mi,0 mi"));
		Assert.assertTrue(csv.contains("\nStandard mileage deduction,,,,$34.80,$8.00"));
		Assert.assertTrue(csv.contains("\n1/1/19,12/31/19,Business,0.58"));
		// One row per logged trip, seven in all.
		Assert.assertEquals(7, tableRows(csv, "Trip Logs"));
		Assert.assertEquals(5, tableRows(csv, "Sample Daily Trip Summary"));
	}

	@Test
	public void yearQuartersAndDateRangesAreBehindThePurchase() {
		open();
		email("2019 Reports and Logs", "Q1 (purchase required)");
		Assert.assertEquals("Purchase Reports", title());
		ok();
		Assert.assertEquals(AccountActivity.class.getName(), started(screen).getComponent().getClassName());

		screen.onEmailReportButtonClick(null);
		choose("Any Date Range (purchase required)");
		ok();
		Assert.assertEquals("Purchase Reports on Date Range", title());
		Assert.assertNull(started(screen));
	}

	@Test
	public void purchaseEmailsTheTaxYearInFullAndOpensDateRanges() throws Exception {
		open();
		// Feeds a purchase of the power user package with the extra "2019" straight to the
		// observer, standing in for the billing callback.
		new BillingPurchaseObserver(screen, new Handler()).onPurchaseStateChange(PurchaseStatus.Purchased,
				BillingProduct.power_user_package.getInAppProductId(), 0, new Date(), "2019");
		ok(); // the thanks, after which the reports of the year in the purchase go out
		type(R.id.txt_form_text, "");
		ok();
		String csv = read(sentFiles("2019 Reports and Logs").get(0));
		// The purchased report has the full daily summary, seven rows, and not the sample the free
		// month report includes.
		Assert.assertEquals(7, tableRows(csv, "Daily Trip Summary"));

		// A range Jan 2 to Jan 9 (inclusive) leaves out the medical trip of Jan 10.
		screen.onEmailReportButtonClick(null);
		choose("Date Range (purchased)");
		AlertDialog range = shown();
		screen.onStartDateButtonClick(null);
		date(2019, 1, 2);
		screen.onEndDateButtonClick(null);
		date(2019, 1, 9);
		DialogDriver.ok(range);
		csv = read(sentFiles("Reports and Logs").get(0));
		// Six business trips fall between 2 and 9 January. The CSV then has only the Business and
		// Not Logged columns, with no Medical column.
		Assert.assertEquals(6, tableRows(csv, "Trip Logs"));
		Assert.assertTrue(csv.contains("\nActivity,,,,Business,Not Logged"));
	}

	@Test
	public void stateMileageButtonOffersTheTrialThenOpensTheScreen() {
		// A truck is added next to the car set up before each test, and that makes the state
		// mileage button visible.
		vehicle(app, true);
		open();
		Assert.assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_reports_state_mileage).getVisibility());
		screen.onStateMileageButtonClick(null);
		Assert.assertEquals("Try automatic state mileage tracking", title());
		// The negative button of the trial offer leads into StateMileageActivity.
		press(DialogInterface.BUTTON_NEGATIVE);
		Assert.assertEquals(StateMileageActivity.class.getName(), started(screen).getComponent().getClassName());
		// The second click opens the screen again, with no offer shown first.
		screen.onStateMileageButtonClick(null);
		Assert.assertEquals(StateMileageActivity.class.getName(), started(screen).getComponent().getClassName());
	}
}
