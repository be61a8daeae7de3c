/*
 * List adapter that shows each TaxRate as a row with its date range, purpose icon and name, and
 * rate per length unit. refresh reloads the rows from storage into a static list, which is the
 * same list handed to the ArrayAdapter constructor, so every instance of this adapter shares it.
 * refresh clears and refills that list in place rather than replacing it, and the caller is left
 * to update the view afterwards.
 */
package com.ralveto.vel.module.taxrate;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.util.DateUtils;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.TaxRate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaxRateListAdapter extends ArrayAdapter<TaxRate> {

    private static List<TaxRate> taxRates = new ArrayList<TaxRate>();
    private final LayoutInflater inflater;

    public TaxRateListAdapter(Context context) {
        super(context, R.layout.taxrate_item, taxRates);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void refresh() {
        List<TaxRate> list = TaxRate.query(getContext(), TaxRate.class, null, null,
                // 1st: fromYear (most recent first).
                "fromYear desc, fromMonth, toYear desc, toMonth, purpose");
        taxRates.clear();
        taxRates.addAll(list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            // A recycled convertView is reused as it is. Otherwise a new row is inflated without a
            // parent.
            rowView = inflater.inflate(R.layout.taxrate_item, null);
        }
        TaxRate taxRate = taxRates.get(position);
        Date from = DateUtils.getDate(taxRate.fromYear, taxRate.fromMonth, taxRate.fromDate);
        Date to = DateUtils.getDate(taxRate.toYear, taxRate.toMonth, taxRate.toDate);
        TextView txtDate = (TextView) rowView.findViewById(R.id.txt_taxrate_item_dates);
        txtDate.setText(DateFormat.format(Constants.SHORT_DATE_FORMAT, from) + " - " + DateFormat.format(Constants.SHORT_DATE_FORMAT, to));
        ImageView imgPurpose = (ImageView) rowView.findViewById(R.id.img_taxrate_item_purpose);
        // taxRate.purpose is dereferenced here, so every stored rate is expected to have a
        // purpose.
        imgPurpose.setImageResource(taxRate.purpose.resourceId);
        TextView txtPurpose = (TextView) rowView.findViewById(R.id.txt_taxrate_item_purpose);
        txtPurpose.setText(taxRate.purpose.name());
        TextView tvRate = (TextView) rowView.findViewById(R.id.txt_taxrate_item_rate);
        tvRate.setText(CommonPreferences.currencyString(taxRate.rate, 3) + "/" + CommonPreferences.getUnitSystem().getLength());
        return rowView;
    }
}
