package net.cyronor.android.g3watchdog.service;

import java.util.Calendar;

/**
 * Minimal interface to allow to inject the plan's start date {@link Calendar}
 * in any calculator
 * 
 */
public interface PlanStartDateGetter {
	/**
	 * Implementations supply the plan start date that calculators work from.
	 */
	public Calendar getPlanStartDate();
}
