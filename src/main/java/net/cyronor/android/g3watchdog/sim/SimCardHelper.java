package net.cyronor.android.g3watchdog.sim;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Method;

import net.cyronor.android.g3watchdog.error.LoggedException;

/**
 * Helper class for getting related information about 
 * the SIM card(s) of a device.
 *
 */
public final class SimCardHelper
{
	/**
	 * For older versions, not affected by dual-SIM modes,
	 * the first SimInfo instance is all we need.
	 */
	public static SimInfo[] getSimInfos(final Context context) {
		final TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    
		// These defaults describe single-SIM. They change only if both reflective calls below
		// succeed.
		int nSlots = 1;
		Long imsi = null;
		Object subscriptionManager = null; // type SubscriptionManager
	    
	    // Try to get number of slots (dual-SIM mode only)
	    boolean useDualSim = false;
		if (reflectionReady) {
			try {
				subscriptionManager = fromMethod.invoke(null, context);

				// If from succeeds but this call throws, nSlots stays 1 and the single-SIM path is
				// taken.
				nSlots = (int) getPhoneCountMethod.invoke(telManager);
				useDualSim = true;
			}
			catch(Exception e) {
				if (Log.isLoggable("3gwp.SimCardHelper", Log.WARN)) {
					Log.w("3gwp.SimCardHelper", String.format("Unable to get the number of SIM card slots: %s", e));
				}
				// Keep on, in single-SIM
			}
		}

		final SimInfo[] simInfos = new SimInfo[nSlots];
		if (!useDualSim) {
			/*
			 * Use the TelephonyManager API
			 * to get a single SIM's attributes
			 */
			String subscriberIdStr = telManager.getSubscriberId();
			// A blank subscriber ID counts as absent.
			if (subscriberIdStr != null && subscriberIdStr.trim().length() == 0) {
				subscriberIdStr = null;
			}   
			if (subscriberIdStr != null) {
				// A parse failure here throws LoggedException out of this method. In the slot loop
				// the same failure is caught instead.
				imsi = parseImsi(subscriberIdStr);
				simInfos[0] = new SimInfo(imsi);
				return simInfos;
			}
			// FALLTHROUGH: no IMSI available, try the per-slot lookup
		}
		
		// Reached in dual-SIM mode or when no single-SIM ID was found. Any exception inside,
		// including a null method or receiver when reflection was never set up, yields an entry
		// with imsi 0 and no carrier name.
		for (int i = 0; i < nSlots; ++i) {   		
			/*
			 * Get the IMSI of each slot using reflection,
			 * together with the carrierName
			 */
			String carrierName = null;
			// Reset for each slot so a previous slot's value never carries over.
			imsi = null;
			try {
				final Object subscriptionInfo = getSlotSubscriptionInfoMethod.invoke(subscriptionManager, i);
				if (subscriptionInfo == null) {
					// Not ready
					imsi = null;
				}
				else {
					int subId = (int) getSubscriptionIdMethod.invoke(subscriptionInfo);
					final String subscriberIdStr = (String) getSubscriberIdMethod.invoke(telManager, subId);
					imsi = parseImsi(subscriberIdStr);
					if (imsi != null) {
						// The carrier name is fetched only for slots with a usable IMSI.
						Object name = getCarrierNameMethod.invoke(subscriptionInfo);
						carrierName = name != null ? name.toString() : null;
					}
				}
			}
			catch(Exception e) {
				carrierName = null; 
			}
			simInfos[i] = new SimInfo(imsi, carrierName);
		}
		return simInfos;
	}

		private static Long parseImsi(final String imsiStr) {
			Long result;
			if (imsiStr == null) {
				result = null;
			}
			else { 
				// Replace literal "null" parts with zeros
				final String imsiStr2 = imsiStr.replace("null", "0");
				
				// Purge all non-digits
				final String imsiDigits = imsiStr2.replaceAll("[^\\d]", "");
				
				try {
					result = Long.valueOf(imsiDigits);
				}
				catch(NumberFormatException e) {
					throw new LoggedException(e, "3gwp.SimCardHelper", "Can't convert IMSI number ('%s') to Long", imsiDigits);
				}
			}
			return result;
		}

	/**
	 * Info from a specific SIM card. 
	 */
	public static final class SimInfo implements Serializable {
		/**
		 * International Mobile Subscriber Identity.
		 * May be 0 in certain error conditions.
		 */
		public long imsi;
		
		/**
		 * Phone number, may be null.
		 */
		public Long number;
		
		/**
		 * Human readable name of operator. May be null if unknown.
		 */
		public String carrierName;
		
		/**
		 * Private constructor
		 */
		private SimInfo(final Long imsi, final String carrierName) {
			// A null IMSI is stored as 0, the error value documented on the field.
			this.imsi = imsi == null ? 0 : imsi;
			this.number = null;
			this.carrierName = carrierName;
		}
		
		/**
		 * @param imsi May be null
		 */
		public SimInfo(final Long imsi) {
			this(imsi, null);
		}
	}		

	/** Whether the reflection objects for the multi-SIM API are available. */
	private static boolean reflectionReady = false;
	
	private static boolean isEmulator = android.os.Build.MODEL.equals("sdk");

	/** Reflection objects to get the number of SIM slots for Dual-SIM phones, and other attributes. */
	private static Class<?> subscriptionInfoClass = null;
	private static Class<?> subscriptionManagerClass = null;
	
	private static Method getCarrierNameMethod = null;
	private static Method getSubscriptionIdMethod = null;
	private static Method getSlotSubscriptionInfoMethod = null;
	private static Method getActiveCountMethod = null;
	private static Method fromMethod = null;
	private static Method getPhoneCountMethod = null;
	private static Method getSubscriberIdMethod = null;
	
	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			try {
				getSubscriberIdMethod = TelephonyManager.class.getMethod("getSubscriberId", Integer.TYPE);
				
				getPhoneCountMethod = TelephonyManager.class.getMethod("getPhoneCount");
				
				subscriptionManagerClass = Class.forName("android.telephony.SubscriptionManager");
				fromMethod = subscriptionManagerClass.getMethod("from", android.content.Context.class);

				// SubscriptionManager methods
				getActiveCountMethod = subscriptionManagerClass.getMethod("getActiveSubscriptionInfoCount");
				getSlotSubscriptionInfoMethod = subscriptionManagerClass.getMethod("getActiveSubscriptionInfoForSimSlotIndex", Integer.TYPE);
				
				// getActiveSubscriptionInfoForSimSlotIndex() returns an android.telephony.SubscriptionInfo 
				// object or null
				subscriptionInfoClass = Class.forName("android.telephony.SubscriptionInfo");
				// SubscriptionInfo methods
				getSubscriptionIdMethod = subscriptionInfoClass.getMethod("getSubscriptionId");
				getCarrierNameMethod = subscriptionInfoClass.getMethod("getCarrierName");
				
				// Set last, so it is true only on API 22 or later with every lookup above found.
				// One missing class or method keeps single-SIM mode.
				reflectionReady = true;
			}
			catch(Exception e) {
				// Reflection unavailable: stay in single-SIM mode
			}
		}
	}
}
