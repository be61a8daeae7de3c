/*
 * Builds fuel statistics for each vehicle from records of the past given number of months.
 * generateStats groups the records by vehicle and passes each record, together with one shared MPG
 * reference list, to updateStat, which adds it to running totals and minimums and maximums. The
 * result follows the order of Vehicle.query, and a group whose key matches no queried vehicle,
 * such as a null vehicle, is dropped. The getters derive averages and rates from the totals
 * through NumberUtils.divide.
 */
package com.ralveto.vel.module.gas;

import android.content.Context;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.util.NumberUtils;
import com.ralveto.vel.domain.Gas;
import com.ralveto.vel.domain.Vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Stat {
	
	private Vehicle vehicle;  
	private int gasCount, mpgCount;
	private int totalMileage;
	private float totalMpg, totalCost, totalVolume, totalPrice;
	/**
	 * Minimums start at Float.MAX_VALUE so the first value replaces them; with no MPG values,
	 * getMinMpg returns Float.MAX_VALUE.
	 */
	private float minMpg = Float.MAX_VALUE, maxMpg = Float.MIN_VALUE;
	private int totalDays;
	/**
	 * The accumulated totals sum each record's cost and volume since the previous fill, and the
	 * per-day, per-mile and CO2 rates use them. totalCost and totalVolume sum each record's own
	 * figures.
	 */
	private float totalAccumulatdCost;
	private float totalAccumulatdVolume;
	private float minPrice = Float.MAX_VALUE;
	private float maxPrice = Float.MIN_VALUE;
	
	public static List<Stat> generateStats(Context context, int months) {
		List<Gas> gasList = Gas.getGasListPastMonths(context, months);
		List<Gas> mpgGasList = Gas.getMpgGasList(
				context, gasList);
		Map<Vehicle, Stat> statMap = new HashMap<Vehicle, Stat>();
		for (Gas gas : gasList) {
			Stat stat = statMap.get(gas.vehicle);
			if (stat == null) {
				stat = new Stat();
				stat.vehicle = gas.vehicle;
				statMap.put(gas.vehicle, stat);
			}
			stat.updateStat(gas, mpgGasList);
		}
		List<Vehicle> vehicleList = Vehicle.query(context, Vehicle.class);
		List<Stat> statList = new ArrayList<Stat>(vehicleList.size());
		for (Vehicle vehicle : vehicleList) {
			Stat stat = statMap.get(vehicle);
			if (stat != null) {
				statList.add(stat);
			}
		}
		return statList;
	}

	public void updateStat(Gas gas, List<Gas> mpgGasList) {
		float mpg = gas.getMpg(mpgGasList);
		// An MPG of 0 counts as having no figure, so it is left out of the minimum, the maximum
		// and the average and does not raise mpgCount.
		if (mpg != 0f) {
			if (mpg < minMpg) {
				minMpg = mpg;
			}
			if (mpg > maxMpg) {
				maxMpg = mpg;
			}
			totalMpg += mpg;
			mpgCount++;
		}
		int daysSinceLastGas = gas.getDaysSinceLastGas(mpgGasList);
		// Integer.MIN_VALUE marks a record with no earlier fill, so it adds nothing to the day or
		// mileage totals.
		if (daysSinceLastGas != Integer.MIN_VALUE) {
			totalDays += daysSinceLastGas;
		}
		int mileageSinceLastGas = gas.getMileageSinceLastGas(mpgGasList);
		if (mileageSinceLastGas != Integer.MIN_VALUE) {
			totalMileage += mileageSinceLastGas;
		}
		totalCost += gas.totalCost;
		totalAccumulatdCost += gas.getCostSinceLastGas(mpgGasList);
		totalVolume += gas.getActualVolume();
		totalAccumulatdVolume += gas.getVolumeSinceLastGas(mpgGasList);
		// Price extremes and the price total cover every record, including those without an MPG.
		if (gas.unitPrice < minPrice) {
			minPrice = gas.unitPrice;
		}
		if (gas.unitPrice > maxPrice) {
			maxPrice = gas.unitPrice;
		}
		totalPrice += gas.unitPrice;
		
		gasCount++;
	}
	
	public Vehicle getVehicle() {
		return vehicle;
	}
	
	public float getMinMpg() {
		return minMpg;
	}
	
	public float getMaxMpg() {
		return maxMpg;
	}
	
	public float getAvgMpg() {
		return NumberUtils.divide(totalMpg, mpgCount);
	}
	
	private float getMileagePerDayBase() {
		return NumberUtils.divide(totalMileage, totalDays);
	}
	
	public int getMileagePerDay() {
		// Rounds the daily rate. For example, 1000 miles over 40 days gives 25.0, so this returns
		// 25 and the week figure is 175.
		return Math.round(getMileagePerDayBase());
	}

	public int getMileagePerWeek() {
		return Math.round(getMileagePerDayBase() * 7);
	}

	public int getMileagePerMonth() {
		// 30.416666 is 365/12, the average month length. At 25 per day this gives 760.4, which
		// rounds to 760.
		return Math.round(getMileagePerDayBase() * 30.416666f);
	}
	
	public int getMileageAllTime() {
		return totalMileage;
	}

	public float getCostPerDay() {
		return NumberUtils.divide(totalAccumulatdCost, totalDays);
	}
	
	public float getCostPerWeek() {
		return getCostPerDay() * 7;
	}
	
	public float getCostPerMonth() {
		return getCostPerDay() * 30.416666f;
	}
	
	public float getCostAllTime() {
		return totalCost;
	}
	
	public float getCostPerMile() {
		return NumberUtils.divide(totalAccumulatdCost, totalMileage);
	}
	
	public float getCO2PerMile() {
		// Scales the accumulated volume by 1000 before the unit system converts it to CO2, then
		// divides by total mileage.
		float totalCO2 = CommonPreferences.getUnitSystem().getCO2(totalAccumulatdVolume * 1000);
		return NumberUtils.divide(totalCO2, totalMileage);
	}
	
	public float getVolumePerDay() {
		return NumberUtils.divide(totalAccumulatdVolume, totalDays);
	}
	
	public float getVolumePerWeek() {
		return getVolumePerDay() * 7;
	}
	
	public float getVolumePerMonth() {
		return getVolumePerDay() * 30.416666f;
	}
	
	public float getVolumeAllTime() {
		return totalVolume;
	}
	
	public float getMileagePerDollar() {
		return NumberUtils.divide(totalMileage, totalAccumulatdCost);
	}

	public float getMinPrice() {
		return minPrice;
	}

	public float getMaxPrice() {
		return maxPrice;
	}
	
	public float getAvgPrice() {
		// This is a plain mean per record, not weighted by volume: prices of 3.00 and 4.00 average
		// 3.50 whatever the volumes.
		return NumberUtils.divide(totalPrice, gasCount);
	}
}
