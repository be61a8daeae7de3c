/*
 * Holds the data of a login reply on top of ApiResponse: the account password, billing plan and
 * trial state, admin and organisation data, an auto-start option, a route interval, and a set of
 * boolean flags that show or hide features. It has no logic; every field has a plain getter and
 * setter. Object fields stay null until set, and the booleans default to false.
 */
package com.ralveto.web;

import com.ralveto.domain.AutoStartOption;

import java.util.Date;

public class LoginResponse
		extends ApiResponse {

	private String password;
	private PaymentPlan plan;
	private boolean trial;
	/**
	 * Date is mutable and the getter returns the same instance, so a caller that changes it
	 * changes this response too.
	 */
	private Date nextBillDate;
	/**
	 * The field is named isAdmin but its accessors are isAdmin() and setAdmin(), so bean-style
	 * tools see a property named admin.
	 */
	private boolean isAdmin;
	/**
	 * Boxed, so it can be null when no organisation value was set.
	 */
	private Long orgId;
	private String orgName;
	private String affiliate;
	private AutoStartOption autoStartOption;
	/**
	 * Boxed Integer that may be null; unboxing it into an int without a check would throw.
	 */
	private Integer routeIntervalSeconds;
	private boolean locked;
	private boolean unlockDelete;
	private boolean hideFuel;
	private boolean hideExpenses;
	private boolean showApproval;
	private boolean hideOdometers;
	private boolean hideMileageRates;
	private boolean hideParkingTolls;
	private boolean hideReceipts;
	private boolean hideTrucks;
	private boolean showConcur;
	private String specialSwitch;


	/**
	 * Returns null if no plan was set.
	 */
	public PaymentPlan getPlan() {

		return plan;
	}


	public void setPlan(PaymentPlan plan) {

		this.plan = plan;
	}


	public boolean isTrial() {

		return trial;
	}


	public void setTrial(boolean trial) {

		this.trial = trial;
	}


	public Date getNextBillDate() {

		return nextBillDate;
	}


	public void setNextBillDate(Date nextBillDate) {

		this.nextBillDate = nextBillDate;
	}


	public boolean isAdmin() {

		return isAdmin;
	}


	public void setAdmin(boolean isAdmin) {

		this.isAdmin = isAdmin;
	}


	public boolean isLocked() {

		return locked;
	}


	public void setLocked(boolean locked) {

		this.locked = locked;
	}


	public boolean isUnlockDelete() {

		return unlockDelete;
	}


	public void setUnlockDelete(boolean unlockDelete) {

		this.unlockDelete = unlockDelete;
	}


	public String getPassword() {

		return password;
	}


	/**
	 * Stores the string exactly as given, with no checks or changes.
	 */
	public void setPassword(String password) {

		this.password = password;
	}


	/**
	 * Callers must handle null before using this as a number.
	 */
	public Integer getRouteIntervalSeconds() {

		return routeIntervalSeconds;
	}


	public void setRouteIntervalSeconds(Integer routeIntervalSeconds) {

		this.routeIntervalSeconds = routeIntervalSeconds;
	}


	public boolean isHideFuel() {

		return hideFuel;
	}


	public void setHideFuel(boolean hideFuel) {

		this.hideFuel = hideFuel;
	}


	public boolean isHideExpenses() {

		return hideExpenses;
	}


	public void setHideExpenses(boolean hideExpenses) {

		this.hideExpenses = hideExpenses;
	}


	public boolean isHideOdometers() {

		return hideOdometers;
	}


	public void setHideOdometers(boolean hideOdometers) {

		this.hideOdometers = hideOdometers;
	}


	public boolean isHideMileageRates() {

		return hideMileageRates;
	}


	public void setHideMileageRates(boolean hideMileageRates) {

		this.hideMileageRates = hideMileageRates;
	}


	public boolean isHideParkingTolls() {

		return hideParkingTolls;
	}


	public void setHideParkingTolls(boolean hideParkingTolls) {

		this.hideParkingTolls = hideParkingTolls;
	}


	public boolean isHideReceipts() {

		return hideReceipts;
	}


	public void setHideReceipts(boolean hideReceipts) {

		this.hideReceipts = hideReceipts;
	}


	public boolean isHideTrucks() {

		return hideTrucks;
	}


	public void setHideTrucks(boolean hideTrucks) {

		this.hideTrucks = hideTrucks;
	}


	public boolean isShowApproval() {

		return showApproval;
	}


	public void setShowApproval(boolean showApproval) {

		this.showApproval = showApproval;
	}


	public boolean isShowConcur() {

		return showConcur;
	}


	public void setShowConcur(boolean showConcur) {

		this.showConcur = showConcur;
	}


	public AutoStartOption getAutoStartOption() {

		return autoStartOption;
	}


	public void setAutoStartOption(AutoStartOption autoStartOption) {

		this.autoStartOption = autoStartOption;
	}


	public Long getOrgId() {

		return orgId;
	}


	public void setOrgId(Long orgId) {

		this.orgId = orgId;
	}


	public String getAffiliate() {

		return affiliate;
	}


	public void setAffiliate(String affiliate) {

		this.affiliate = affiliate;
	}


	public String getOrgName() {

		return orgName;
	}


	public void setOrgName(String orgName) {

		this.orgName = orgName;
	}


	/**
	 * Returned exactly as stored; this class gives the string no meaning.
	 */
	public String getSpecialSwitch() {

		return specialSwitch;
	}


	public void setSpecialSwitch(String specialSwitch) {

		this.specialSwitch = specialSwitch;
	}
}
