/*
 * Expense categories, each carrying a display label and a flag for whether a sub-type goes with
 * it. toString gives the label and getKey gives the constant name. Vehicle membership is not
 * stored; it is derived from the label prefix.
 */
package com.ralveto.vel.domain;

public enum ExpenseType {
	Gas("Auto - Gasoline/diesel"),
	// Car and truck expenses
	Oil("Auto - Oil"),
	Tires("Auto - Tires"),
	Repairs("Auto - Repairs and maintenance"),
	Insurance("Auto - Vehicle insurance"),
	Registration("Auto - Registration/license fees"),
	Garage("Auto - Garage rent"),
	Lease("Auto - Lease/rental fees"),
	Taxes("Auto - Property taxes"),
	Interest("Auto - Interest on vehicle"),
	/**
	 * Only Other and OtherBiz pass true for hasSubType; every other constant uses the one-argument
	 * constructor, which sets it to false.
	 */
	Other("Auto - Other expenses", true),
	Advertising("Advertising"),
	BusinessHome("Business use of your home"),
	Commissions("Commissions and fees"),
	Contractors("Contract labor"),
	CostOfGoods("Cost of goods sold"),
	Depletion("Depletion"),
	Depreciation("Depreciation"),
	EmpBenefit("Employee benefit programs"),
	Gifts("Gifts"),
	InsuranceBiz("Insurance (other than health)"),
	InterestMort("Interest - Mortgage (paid to banks, etc.)"),
	InterestOther("Interest - Other"),
	LegalProf("Legal and professional services"),
	Meals("Meals and entertainment"),
	Office("Office expense"),
	Pension("Pension and profit-sharing plans"),
	RentEquipment("Rent or lease - Vehicles, machinery, and equipment"),
	RentOther("Rent or lease - Other business property"),
	RepairsBiz("Repairs and maintenance"),
	Supplies("Supplies"),
	TaxesLicenses("Taxes and licenses"),
	Transportation("Travel - Transportation"),
	TravelBaggage("Travel - Baggage and shipping"),
	TravelLodging("Travel - Lodging"),
	TravelMisc("Travel - Misc"),
	Utilities("Utilities"),
	Wages("Wages"),
	OtherBiz("Other business expenses", true);

    public final String displayName;
    public final boolean hasSubType;

    ExpenseType(String displayName) {
		this(displayName, false);
	}

	ExpenseType(String displayName, boolean hasSubType) {
		this.displayName = displayName;
		this.hasSubType = hasSubType;
	}

	/**
	 * Returns the label, not the constant name, so code needing the name()-based identifier must
	 * call getKey.
	 */
	@Override
	public String toString() {
		return displayName;
	}

	public String getKey() {
		return this.name();
	}

	/**
	 * True for the eleven constants Gas through Other, whose labels begin with "Auto - "; editing
	 * a label changes this result.
	 */
	public boolean isVehicleExpense(){
		return this.displayName.startsWith("Auto - ");
	}

	/**
	 * Nine vehicle types; Taxes and Interest are left out even though isVehicleExpense is true for
	 * them.
	 */
	public static final ExpenseType [] ACTUAL_EXPENSE_TYPES = new ExpenseType[]{
			ExpenseType.Gas,
			ExpenseType.Oil,
			ExpenseType.Tires,
			ExpenseType.Repairs,
			ExpenseType.Insurance,
			ExpenseType.Registration,
			ExpenseType.Garage,
			ExpenseType.Lease,
			ExpenseType.Other};
}
