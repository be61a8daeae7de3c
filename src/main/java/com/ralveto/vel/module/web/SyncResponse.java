/*
 * Writes a server sync reply back into the local database, one type list at a time in a fixed
 * order. A returned record that is new locally is saved if it has a sync time, and otherwise its
 * trash entry is removed. For a record already stored, the local copy is loaded and is either
 * pushed to toUpdate, given the server id, or overwritten with the returned fields. Saves use
 * saveWithoutSync so they do not queue another sync.
 */
package com.ralveto.vel.module.web;

import android.content.Context;

import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.ActiveRecordUtils;
import com.ralveto.appshared.activeandroid.Trash;
import com.ralveto.appshared.web.AbstractSyncResponse;
import com.ralveto.util.CollectionUtils;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.Gas;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.Route;
import com.ralveto.vel.domain.StateMileage;
import com.ralveto.vel.domain.TaxRate;
import com.ralveto.vel.domain.TransactionType;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

public class SyncResponse extends AbstractSyncResponse {
	/**
	 * When the reply carries a server id, these org-level types always take the full-copy branch,
	 * even if the local copy was never synced.
	 */
	private static final List ORG_LEVEL_CLASSES = Arrays.asList(Category.class, TaxRate.class, TransactionType.class);

	public List<Category> categories = new ArrayList<Category>();
	public List<TaxRate> taxRates = new ArrayList<TaxRate>();
	public List<TransactionType> transactionTypes = new ArrayList<TransactionType>();
	public List<Vehicle> vehicles = new ArrayList<Vehicle>();
	public List<Location> locations = new ArrayList<Location>();
	public List<StateMileage> stateMileages = new ArrayList<StateMileage>();
	public List<Expense> expenses = new ArrayList<Expense>();
	public List<Trip> trips = new ArrayList<Trip>();
	public List<Gas> gases = new ArrayList<Gas>();
	public List<ExpenseReceipt> receipts = new ArrayList<ExpenseReceipt>();
	public List<Route> routes = new ArrayList<Route>();

	@Override
	public void afterSync(Context context, Stack<? extends ActiveRecordBase<?>> toUpdate) {
		afterSync(context, categories, toUpdate);
		afterSync(context, taxRates, toUpdate);
		afterSync(context, transactionTypes, toUpdate);
		afterSync(context, vehicles, toUpdate);
		afterSync(context, locations, toUpdate);
		afterSync(context, stateMileages, toUpdate);
		afterSync(context, expenses, toUpdate);
		afterSync(context, trips, toUpdate);
		afterSync(context, gases, toUpdate);
		afterSync(context, receipts, toUpdate);
		afterSync(context, routes, toUpdate);
	}

	private static boolean isOrgLevel(Class clazz) {
		return ORG_LEVEL_CLASSES.contains(clazz);
	}

	private static <T extends ActiveRecordBase<T>> void afterSync(Context context, List<T> objects,
			Stack toUpdate) {
		if(CollectionUtils.isEmpty(objects))
			return;

		for(T o : objects)
			if(o.isNew())
				if(o.syncTime != null) {
					// The reply object arrives without a context, so one is set before saving.
					o.setContext(context);
					o.saveWithoutSync();
				} else
					Trash.remove(context, o);
			else {
				T existing = ActiveRecordBase.load(context, (Class<T>) o.getClass(), o.getId());

				// A reply without a server id leaves the local row untouched and pushes it onto
				// toUpdate for the caller.
				if(o.serverId == null)
					toUpdate.push(existing);
				else if(existing.serverId == null && !isOrgLevel(existing.getClass())) {
					// not previously synced, but now it is.
					existing.serverId = o.serverId;
					existing.saveWithoutSync();
				} else {
					// Copies the returned field values onto the loaded local row, which is then
					// saved.
					ActiveRecordUtils.copy(o, existing);
					existing.saveWithoutSync();
				}
			}
	}
}
