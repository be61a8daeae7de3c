/*
 * Gathers local records into per-type lists and groups them into four ordered batches to be sent
 * to the server. prepare sorts a given change list into those lists, and prepareBatch fills one
 * batch from the database; batch -1 instead rebuilds bare records from trash entries. getSubset
 * copies one filled batch into a fresh request. Every fill step ends by stamping a sync time on
 * records that have none. The batch maps hold the very list objects that sit in the public fields
 * when the maps are first built, so adding through a map fills the field.
 */
package com.ralveto.vel.module.web;

import android.content.Context;

import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.Trash;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.web.AbstractSyncRequest;
import com.ralveto.appshared.web.SyncRetry;
import com.ralveto.util.CollectionUtils;
import com.ralveto.util.StringUtils;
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

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class SyncRequest extends AbstractSyncRequest {
	public List<TaxRate> taxRates = new ArrayList<TaxRate>();
	public List<Category> categories = new ArrayList<Category>();
	public List<TransactionType> transactionTypes = new ArrayList<TransactionType>();
	public List<Vehicle> vehicles = new ArrayList<Vehicle>();
	public List<Location> locations = new ArrayList<Location>();
	public List<StateMileage> stateMileages = new ArrayList<StateMileage>();
	public List<Expense> expenses = new ArrayList<Expense>();
	public List<Trip> trips = new ArrayList<Trip>();
	public List<Gas> gases = new ArrayList<Gas>();
	public List<ExpenseReceipt> receipts = new ArrayList<ExpenseReceipt>();
	public List<Route> routes = new ArrayList<Route>();

	/**
	 * Null until the first getClassObjectBatches call, then reused. The list index is the batch
	 * number passed to prepareBatch and getSubset.
	 */
	List<Map<Class, List>> classObjectBatches;

	/** order is important here */
	private List<Map<Class, List>> getClassObjectBatches() {
		if(classObjectBatches != null)
			return classObjectBatches;

		// Types inside one batch are in a HashMap, so their order within that batch is not fixed;
		// only the order of the four batches is.
		classObjectBatches = new ArrayList<Map<Class, List>>(4);

		Map<Class, List> classMap = new HashMap<Class, List>();
		classMap.put(TaxRate.class, taxRates);
		classMap.put(Category.class, categories);
		classMap.put(TransactionType.class, transactionTypes);
		classMap.put(Vehicle.class, vehicles);
		classMap.put(Location.class, locations);
		classObjectBatches.add(classMap);

		classMap = new HashMap<Class, List>();
		classMap.put(StateMileage.class, stateMileages);
		classMap.put(Expense.class, expenses);
		classMap.put(Trip.class, trips);
		classObjectBatches.add(classMap);

		classMap = new HashMap<Class, List>();
		classMap.put(Gas.class, gases);
		classMap.put(ExpenseReceipt.class, receipts);
		classObjectBatches.add(classMap);

		classMap = new HashMap<Class, List>();
		classMap.put(Route.class, routes);
		classObjectBatches.add(classMap);

		return classObjectBatches;
	}

	@Override
	public void prepare(List<ActiveRecordBase<?>> changes) throws Exception {
		if(changes == null)
			return;

		for(ActiveRecordBase<?> object : changes) {
			if(object == null)
				continue;
			if(LogUtils.logEnabled(object.getContext()))
				try {
					LogUtils.log(object.getContext(), "prepare: " + object);
				} catch(Exception e) {
					// ignore
				}
			// break only ends the inner loop, but each class sits in exactly one map, so a record
			// is added at most once. The class test is exact, so a record whose class is not a key
			// is dropped, and a subclass is dropped too.
			for(Map<Class, List> classToList : getClassObjectBatches()) {
				for(Entry<Class, List> entry : classToList.entrySet())
					if(object.getClass() == entry.getKey()) {
						entry.getValue().add(cleanup(object));
						break;
					}
			}
		}

		// Runs after all records are placed, so every listed record leaves with a sync time.
		initSyncTime();
	}

	@Override
	public boolean prepareBatch(Context context, int batch) throws Exception {
		boolean empty = true;

		// batch -1 collects the trashed records
		if(batch == -1) {
			for(Trash trash : Trash.query(context, Trash.class))
				for(Map<Class, List> classToList : getClassObjectBatches()) {
					for(Entry<Class, List> entry : classToList.entrySet()) {
						Class clazz = entry.getKey();
						// Trash stores the simple class name. The new instance carries only the
						// server id and sync time, which is enough to tell the server which record
						// to delete.
						if(clazz.getSimpleName().equals(trash.className)) {
							// newInstance needs a no-arg constructor the code can reach, otherwise
							// it throws out of prepareBatch.
							ActiveRecordBase object = (ActiveRecordBase) clazz.newInstance();
							object.serverId = trash.serverId;
							object.syncTime = trash.syncTime;
							if(LogUtils.logEnabled(object.getContext()))
								try {
									LogUtils.log(context, "prepareTrash: " + object);
								} catch(Exception e) {
									// ignore
								}
							entry.getValue().add(object);
							empty = false;
							break;
						}
					}
				}
		} else {
			// batch must be 0 to 3; any other value besides -1 makes get throw
			// IndexOutOfBoundsException.
			Map<Class, List> classToList = getClassObjectBatches().get(batch);
			for(Entry<Class, List> entry : classToList.entrySet()) {
				// Loads every stored row of that type, not only changed ones.
				for(ActiveRecordBase object : (List<ActiveRecordBase>) ActiveRecordBase.query(context, entry.getKey())) {
					if(LogUtils.logEnabled(object.getContext()))
						try {
							LogUtils.log(context, "prepareBatch: " + object);
						} catch(Exception e) {
							// ignore
						}
					entry.getValue().add(cleanup(object));
					empty = false;
				}
			}
		}

		initSyncTime();

		// True when at least one record was added, for either branch.
		return !empty;
	}

	@Override
	public AbstractSyncRequest getSubset(int batch) {
		// The subset takes this request's base settings through copyFrom, but its own lists start
		// empty. Only the lists of the chosen batch are filled, with this request's objects after
		// each is reloaded. For example, batch 2 holding 3 Gas and 0 receipts yields a subset with
		// 3 gases and every other list empty. It returns null when that batch holds nothing.
		SyncRequest subset = new SyncRequest();
		subset.copyFrom(this);
		subset.batch = batch;

		boolean empty = true;
		Map<Class, List> classToList = subset.getClassObjectBatches().get(batch);
		for(Entry<Class, List> entry : classToList.entrySet()) {
			List objects = getClassObjectBatches().get(batch).get(entry.getKey());
			for(ActiveRecordBase object : (List<ActiveRecordBase<?>>) objects) {
				object.reload();
				empty = false;
			}
			entry.getValue().addAll(objects);
		}

		return empty ? null : subset;
	}

	private void initSyncTime() {
		for(Map<Class, List> classToList : getClassObjectBatches())
			for(List objects : classToList.values())
				initSyncTime(objects);
	}

	private static <T extends ActiveRecordBase<T>> void initSyncTime(List<T> objects) {
		if(objects == null)
			return;
		// One timestamp is shared by the whole list, and records that already have a sync time
		// keep it. Each stamped record is saved at once, and saveWithoutSync keeps that save from
		// counting as a new change.
		Date now = new Date();
		for(T o : objects)
			if(o.syncTime == null) {
				o.syncTime = now;
				o.saveWithoutSync();
			}
	}

	/** cleanup the left over emoji dregs */
	private static Object cleanup(Object o) throws Exception {
		if(o == null)
			return o;
		// getFields returns public fields only, inherited ones included. Static fields are skipped
		// so shared values stay untouched. Final fields are skipped because Field.set would throw
		// on them.
		for(Field field : o.getClass().getFields())
			if(field.getType().equals(String.class))
				if((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0)
					field.set(o, StringUtils.removeNonBMP((String) field.get(o)));
		return o;
	}

	@Override
	public void addToRetry(SyncRetry retry) {
		// Hands each per-type list, in batch order, to the retry holder.
		for(Map<Class, List> classToList : getClassObjectBatches())
			for(List objects : classToList.values())
				retry.add(objects);
	}

	@Override
	public void append(AbstractSyncRequest append) {
		// Base settings come from the appended request. Each field is then replaced by the list
		// that addAllUnique returns.
		copyFrom(append);
		SyncRequest request = (SyncRequest) append;
		taxRates = CollectionUtils.addAllUnique(taxRates, request.taxRates);
		categories = CollectionUtils.addAllUnique(categories, request.categories);
		transactionTypes = CollectionUtils.addAllUnique(transactionTypes, request.transactionTypes);
		vehicles = CollectionUtils.addAllUnique(vehicles, request.vehicles);
		locations = CollectionUtils.addAllUnique(locations, request.locations);
		stateMileages = CollectionUtils.addAllUnique(stateMileages, request.stateMileages);
		expenses = CollectionUtils.addAllUnique(expenses, request.expenses);
		trips = CollectionUtils.addAllUnique(trips, request.trips);
		gases = CollectionUtils.addAllUnique(gases, request.gases);
		receipts = CollectionUtils.addAllUnique(receipts, request.receipts);
		routes = CollectionUtils.addAllUnique(routes, request.routes);
	}

	@Override
	public boolean checkGoodToSync() {
		boolean somethingToSync = false;
		for(Map<Class, List> classToList : getClassObjectBatches())
			for(List objects : classToList.values()) {
				// The index moves forward only when a record is kept, because remove shifts later
				// items down. For example, with [a bad, b good], a is removed at index 0, b moves
				// to index 0 and is kept, then i becomes 1 and the loop ends.
				int i = 0;
				while(i < objects.size())
					if(!((ActiveRecordBase) objects.get(i)).isGoodToSync())
						objects.remove(i);
					else
						i++;
				// Reports true when any list still holds a record after the filtering.
				somethingToSync |= !objects.isEmpty();
			}
		return somethingToSync;
	}
}
