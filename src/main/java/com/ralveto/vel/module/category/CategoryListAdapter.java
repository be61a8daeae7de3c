/*
 * List adapter for category rows, backed by one static list shared by every instance. refresh
 * fills that list with all categories from storage, ordered by purpose and then Id. getView binds
 * a row to the name, the bracketed purpose name and the purpose's icon.
 */
package com.ralveto.vel.module.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralveto.vel.R;
import com.ralveto.vel.domain.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryListAdapter extends ArrayAdapter<Category> {
	private final LayoutInflater inflater;
	/**
	 * Being static, this one list is the backing array the superclass receives in every instance.
	 */
	private static List<Category> categories = new ArrayList<Category>();

	public CategoryListAdapter(Context context) {
		super(context, R.layout.category_item, categories);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void refresh() {
		List<Category> cats = Category.query(getContext(), Category.class, null, null, "purpose, Id");
		// Clearing and refilling keeps the same list object the superclass holds, so the adapter
		// sees the new rows.
		categories.clear();
		categories.addAll(cats);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and a new row is inflated only when none is given.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.category_item, null);
		}
		Category c = categories.get(position);

		/* Name. */
		TextView txtName = (TextView) convertView.findViewById(R.id.txt_category_item_name);
		txtName.setText(c.name);

		/* Purpose. */
		TextView txtPurpose = (TextView) convertView.findViewById(R.id.txt_category_item_purpose);
		// A purpose constant named A shows as "[A]".
		txtPurpose.setText("[" + c.purpose.name() + "]");
		ImageView imgPurpose = (ImageView) convertView.findViewById(R.id.img_category_item_purpose);
		imgPurpose.setImageResource(c.purpose.resourceId);
		return convertView;
	}
}
