package net.cyronor.android.g3watchdog.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.cyronor.android.g3watchdog.util.TechParams;
import net.cyronor.android.g3watchdog.compat.Compat;
import net.cyronor.android.g3watchdog.device.AndroidEmulatorProfile;
import net.cyronor.android.g3watchdog.device.DeviceContext;
import net.cyronor.android.g3watchdog.device.DeviceManager;
import net.cyronor.android.g3watchdog.device.DeviceProfile;
import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * Static helper to get informations about the network.
 * Hides the transitions between different network identification techniques depending
 * on the API level of the OS.
 */
public class NetTypes {

	/** Log tag for all logs (debug and more) of this class. */
    private static final String TAG = "3gw.NetHelper";
    
    private static final String K_MOBILE_INTERFACE_NAME = "mobileInterfaceName";
    private static final String K_WIFI_INTERFACE_NAME = "wifiInterfaceName";
    private static final String K_WIMAX_INTERFACE_NAME = "wimaxInterfaceName";
    
    private static final String UNKNOWN_INTERFACE_NAME = "(unknown)";
    
    public static final String NET_INTERFACES_PARENT_DIR = "/sys/class/net/";

    /** Suffix to append when interface name was found in previous sessions but wasn't found in this one. */
    private static final String PREVIOUS_INTERFACE_NAME_SUFFIX = "+";
    
    // Some additional network types
    public static final int TYPE_MOBILE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE_MMS = 2;
    public static final int TYPE_MOBILE_SUPL = 3;
    public static final int TYPE_MOBILE_DUN = 4;
    public static final int TYPE_MOBILE_HIPRI = 5;
    public static final int TYPE_WIMAX = 6;
    
    public static final int TYPE_MOBILE_FOTA = 10;
    public static final int TYPE_MOBILE_IMS = 11;
    public static final int TYPE_MOBILE_CBS = 12;
    public static final int NETWORK_TYPE_LTE = 13;
    public static final int NETWORK_TYPE_EHRPD = 14;
    public static final int NETWORK_TYPE_HSPAP = 15;
    
    /** Name of phone model. */ 
    public static final String deviceModel = Build.MODEL; 
    
    private static DeviceProfile hostDevice = DeviceManager.getInstance().currentProfile;
    private static int apiLevel = Build.VERSION.SDK_INT;
    
    /**
     * Probing stops at the first interface in this list whose counters can be read, so the order
     * sets the priority. "ppp0" is also listed as a VPN interface.
     */
    private static final String[] KNOWN_MOBILE_INTERFACE_NAMES = {
    	"rmnet_sdio0",
    	"rmnet_sdio1",
    	"rmnet_sdio2",
        "pdp0",
        "rmnet0",
        "ppp0",
        "ppp1",
        "pdp_ip0",
    	"ccmni0",
        "rmnet1",
        "rmnet2",
        "rmnet3",
        "cdma_rmnet4",
    	"qmi0"
    };
    
    private static final String[] KNOWN_WIFI_INTERFACE_NAMES = {
        "wlan0",
        "tiwlan0",
        "athwlan0",
        "eth0",
        "eth1"
    };
    
    private static final String[] KNOWN_WIMAX_INTERFACE_NAMES = {
        "wimax0",
        "wmx0"
    };
    
    /**
     * "ppp0" is also a mobile candidate. getActiveVpnInterfaceName skips it when it is the active
     * mobile interface.
     */
    private static final String[] KNOWN_VPN_INTERFACE_NAMES = {
    	"ppp0"
    };
    
    private static final Pattern RE_DEV_FILE_VALUE_SEPARATOR = Pattern.compile("\\s+");
    
    /**
     * These caches stay null until detection succeeds. A failed detection is not cached and is
     * retried on the next call.
     */
    private static String phoneMobileInterfaceName = null;
    private static String phoneWimaxInterfaceName = null;
    private static String phoneWifiInterfaceName = null;
    
    public NetTypes() {
    }

    /**
     * Only these mobile variants count. TYPE_WIFI, TYPE_WIMAX and the values 7 to 9 return false.
     */
    public static boolean isMobile(int networkType) {
        switch (networkType) {
        case ConnectivityManager.TYPE_MOBILE:
        case TYPE_MOBILE_MMS:
        case TYPE_MOBILE_SUPL:
        case TYPE_MOBILE_DUN:
        case TYPE_MOBILE_HIPRI:
        case TYPE_MOBILE_FOTA:
        case TYPE_MOBILE_IMS:
        case TYPE_MOBILE_CBS: 
        	return true;
    	default:
    		return false;
        }
    }

    public static boolean isNetworkTypeWimax(int networkType) {
        return networkType == TYPE_WIMAX;
    }

    public static boolean isWifi(int networkType) {
        return networkType == ConnectivityManager.TYPE_WIFI;
    }

    public static NetworkInfo getActiveNetworkInfo(Context c) {
    	ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    return cm.getActiveNetworkInfo();
    }
    
    public static boolean isMobileConnected(Context c) {
	    boolean connected = false;
	    NetworkInfo info = getActiveNetworkInfo(c);
	    if (info != null) {
		    connected = info.isConnected() && isMobile(info.getType());
	    }
        else {
			if (hostDevice instanceof AndroidEmulatorProfile) {
				// Emulator without active network info: fall back on the telephony state
				TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
				connected = tm.getDataState() == TelephonyManager.DATA_CONNECTED;
			}
        }
	    return connected;
    }

    public static boolean isConnectedToInternetViaWimax(Context c) {
	    NetworkInfo info = getActiveNetworkInfo(c);
	    return info != null && info.isConnected() && isNetworkTypeWimax(info.getType());
    }

    /**
     * Roaming is reported only for a connected active network. An active network that is not
     * connected gives false.
     */
    public static boolean isRoaming(Context c) {
		boolean roaming = false;
        NetworkInfo info = getActiveNetworkInfo(c);
        if (info != null) {
        	if (info.isConnected()) {
        		roaming = info.isRoaming();
        	}
        }
        else {
			if (hostDevice instanceof AndroidEmulatorProfile) {
				TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
				roaming = tm.isNetworkRoaming();
			}
        }
        return roaming;
    }

    public static boolean isWifiConnected(Context c) {
	    NetworkInfo info = getActiveNetworkInfo(c);
	    return info != null && info.isConnected() && isWifi(info.getType());
    }

    /** Same as {@link #isWifiConnected(Context)}. */
    public static boolean isWifiActive(Context c) {
	    return isWifiConnected(c);
    }

    /**
     * Whether mobile usage now goes to the roaming counters: roaming, and roaming not counted as
     * local mobile usage.
     */
    public static boolean isRoamingCounting(Context c) {
        return isRoaming(c) && !SettingsManager.isCountRoamingAsMobile();
    }

    /** Whether the device has a mobile radio, so that its traffic may be local or roaming. */
    public static boolean isRoamingPossible(Context c) {
        TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Whether tethered usage is counted. No setting exists for it: always counted.
     */
    public static boolean isCountingEnabled(Context c) {
        return true;
    }

    /**
     * Whether USB and Bluetooth tethered usage is counted. No setting exists for it: always counted.
     */
    public static boolean isLocalCountingEnabled(Context c) {
        return true;
    }

    /** Whether Bluetooth tethering (pseudo uid -120) is included in the NetworkStats tether usage. */
    public static boolean includeBluetoothTethering(Context c) {
        return isLocalCountingEnabled(c);
    }

    /** Whether WiFi hotspot tethering (pseudo uid -110) is included in the NetworkStats tether usage. */
    public static boolean includeWifiHotspotTethering(Context c) {
        return isCountingEnabled(c);
    }

    /** Whether USB tethering (pseudo uid -105) is included in the NetworkStats tether usage. */
    public static boolean includeUsbTethering(Context c) {
        return isLocalCountingEnabled(c);
    }

    /**
     * This returns the telephony radio type even when the active network is WiFi or WiMAX.
     */
    public static int getNetworkType(Context c) {
        TelephonyManager telephonyManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkType(); 
    }

    /** Mobile subtype to log for the given telephony network type (the type itself). */
    public static int mobileSubtype(int networkType) {
        return networkType;
    }

    /** Short name of a telephony network type, e.g. "LTE". */
    public static String networkTypeName(int networkType) {
        switch (networkType) {
        case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
        case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
        case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
        case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
        case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
        case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
        case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
        case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
        case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
        case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
        case TelephonyManager.NETWORK_TYPE_IDEN: return "IDEN";
        case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
        case NETWORK_TYPE_LTE: return "LTE";
        case NETWORK_TYPE_EHRPD: return "EHRPD";
        case NETWORK_TYPE_HSPAP: return "HSPAP";
        default: return "UNKNOWN(" + networkType + ")";
        }
    }

    /** Name of the mobile network operator, or null if unknown. */
    public static String getMobileOperatorName(Context c) {
        TelephonyManager telephonyManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    /** SSID of the connected WiFi network, or null if unknown. */
    public static String getWifiName(Context c) {
        WifiManager wifiManager = (WifiManager)c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = (wifiManager != null) ? wifiManager.getConnectionInfo() : null;
        return (info != null) ? info.getSSID() : null;
    }
    
    public static boolean isOn4G(Context c) {
    	// Only LTE counts here. WiMAX, EHRPD and HSPA+ do not.
    	return getNetworkType(c) == TelephonyManager.NETWORK_TYPE_LTE;
    }
    
    /**
     * Return whether the given type of network corresponds to a "fast" one.
     * @param type Network type, as returned by {@link NetworkInfo#getType()}.
     * @param subType Network subtype, as returned by {@link NetworkInfo#getSubtype()}.
     * @return true if the given network is considered sufficiently fast for 3G tests, false
     * if it is not or unknown.
     */
    public static boolean isConnectionFast(int type, int subType) {
    	boolean result = false;
    	// Only TYPE_MOBILE is judged by subtype. Other mobile variants such as MMS or HIPRI fall
    	// to the default and are reported as not fast.
    	switch (type) {
    	case ConnectivityManager.TYPE_MOBILE:
    		result = isMobileConnectionFast(subType);
            break;
        case ConnectivityManager.TYPE_WIFI:
        case TYPE_WIMAX:
        	// Considered as fast by definition
            result = true;
            break;
        default:
        	// Unknown type of bandwidth or null; force "not fast" by default
        	break;
    	}
    	return result;
    }

    /**
     * Return whether the given type of mobile network is a "fast" one.
     * @param subType Network subtype, as returned by {@link NetworkInfo#getSubtype()}.
     * @return true if the given network is considered sufficiently fast for 3G tests, false
     * if it is not or unknown.
     */
    public static boolean isMobileConnectionFast(int subType) {
    	boolean result = false;
        // 2G subtypes (GPRS, EDGE, CDMA, 1xRTT) are not fast. The literal cases 13 to 15 match the
        // NETWORK_TYPE_* constants declared above.
        switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                        result = false;
                        break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                        result = false;
                        break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                        result = false;
                        break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        result = true;
                        break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        result = true;
                        break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        result = true;
                        break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                        result = false;
                        break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                        result = true;
                        break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                        result = true;
                        break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                        result = true;
                        break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                        result = true;
                        break;
                case 13:
                	// NETWORK_TYPE_LTE
                	result = true;
                	break;

                case 14:
                	// NETWORK_TYPE_EHRPD
                	result = true;
                	break;
                 
                case 15:
                	// NETWORK_TYPE_HSPAP
                	result = true;
                	break;
                default:
                	// Mobile network of unknown subtype; force "not fast" by default
            		break;
        }
        return result;
    } 

	/**
	 * After the first success the name is kept for the process lifetime, even if the network
	 * changes, until forgetMobileNetworkInterfaceName clears it. It is also persisted so that
	 * later sessions can show it in descriptions.
	 */
	public static String getMobileNetworkInterfaceName(Context c) {
		if (phoneMobileInterfaceName != null) {
			return phoneMobileInterfaceName;
		}
		// The 4G state is captured once, at detection time.
		DeviceContext dc = new DeviceContext(c);
		phoneMobileInterfaceName = hostDevice.getDataInterface(dc);
		if (phoneMobileInterfaceName != null) {
			storeMobileInterfaceName(c, phoneMobileInterfaceName);
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, String.format("Determined mobile network interface name: %s", phoneMobileInterfaceName));
			}
		}
		return phoneMobileInterfaceName;
	}

	public static String getMobileInterface() {
		for (String iface : KNOWN_MOBILE_INTERFACE_NAMES) {
        	if (isInterfaceValid(iface)) {
    			return iface;
        	}
        }
		return null;
	}
	
	public static void forgetMobileNetworkInterfaceName() {
		phoneMobileInterfaceName = null;
	}

	/** Whether a mobile network interface is known. */
	public static boolean hasMobileInterface(Context c) {
		return getMobileNetworkInterfaceName(c) != null;
	}
	
    /**
     * The live name is used if there is one. Otherwise the stored name gets a "+" suffix, giving
     * for example "rmnet0+", or "(unknown)" is used if nothing was stored. The API marker is
     * appended in all three cases.
     */
    public static String getMobileInterface(Context c) {
    	String itfName = getMobileNetworkInterfaceName(c);
    	if (itfName == null) {
    		itfName = loadStoredMobileInterfaceName(c);
    		if (itfName != null) {
    			itfName += PREVIOUS_INTERFACE_NAME_SUFFIX;
    		} else {
    			itfName = UNKNOWN_INTERFACE_NAME;
    		}
    	}
		if (NetworkMonitor.shouldUseTrafficStats(c)) {
			itfName += " [use Api 2.2+]";   
		}
        return itfName;
    }
    
	public static String getWimaxNetworkInterfaceName(Context c) {
		if (phoneWimaxInterfaceName != null) {
			return phoneWimaxInterfaceName;
		}
		phoneWimaxInterfaceName = hostDevice.getFallbackInterface();
		if (phoneWimaxInterfaceName != null) {
			storeWimaxInterfaceName(c, phoneWimaxInterfaceName);
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, String.format("Determined WiMAX network interface name: %s", phoneWimaxInterfaceName));
			}
		}
		return phoneWimaxInterfaceName;
	}

	public static String getFallbackInterface() {
		for (String iface : KNOWN_WIMAX_INTERFACE_NAMES) {
        	if (isInterfaceValid(iface)) {
    			return iface;
        	}
        }
		return null;
	}
	
	public static String getWimaxInterface(Context c) {
    	String itfName = getWimaxNetworkInterfaceName(c);
    	if (itfName == null) {
    		itfName = loadStoredWimaxInterfaceName(c);
    		if (itfName != null) {
    			itfName += PREVIOUS_INTERFACE_NAME_SUFFIX;
    		} else {
    			itfName = UNKNOWN_INTERFACE_NAME;
    		}
    	}
        return itfName;
    }
    
	public static String getWifiNetworkInterfaceName(Context c) {
		if (phoneWifiInterfaceName != null) {
			return phoneWifiInterfaceName;
		}
		DeviceContext dc = new DeviceContext(c);
		phoneWifiInterfaceName = hostDevice.getTetherInterface(dc);
		if (phoneWifiInterfaceName != null) {
			storeWifiInterfaceName(c, phoneWifiInterfaceName);
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, String.format("Determined WiFi network interface name: %s", phoneWifiInterfaceName));
			}
		}
		return phoneWifiInterfaceName;
	}

	public static String getTetherInterface() {
		for (String iface : KNOWN_WIFI_INTERFACE_NAMES) {
        	if (isInterfaceValid(iface)) {
    			return iface;
        	}
        }
		return null;
	}

	public static String getWifiInterface(Context c) {
    	String itfName = getWifiNetworkInterfaceName(c);
    	if (itfName == null) {
    		itfName = loadStoredWifiInterfaceName(c);
    		if (itfName != null) {
    			itfName += PREVIOUS_INTERFACE_NAME_SUFFIX;
    		} else {
    			itfName = UNKNOWN_INTERFACE_NAME;
    		}
    	}
        return itfName;
    }
    
    /**
     * Hard-coded list of tethered interfaces corresponding to WiFi interfaces.
     */
    private final static String[] TETHERED_WIFI_INTERFACE_NAMES = { "wl0.1", "wl0.2", "wl0.3", "wlan0", "wlan1"};

    /**
     * Hard-coded list of tethered interfaces corresponding to USB interfaces.
     */
    private final static String[] TETHERED_USB_INTERFACE_NAMES = { "usb0", "usb1", "usb2", "rndis0"};

    /**
     * Hard-coded list of tethered interfaces corresponding to Bluetooth (PAN) interfaces.
     */
    private final static String[] TETHERED_BLUETOOTH_INTERFACE_NAMES = { "bt-pan", "bnep0" };

	/** Return whether tethering via WiFi is active (detection based on the software interface used). */
	public static boolean isTetheringViaWifi(Context c) {
		return getWifiTetheringInterfaceName(c) != null;
	}

	/** 
	 * Return the name of the software interface currently used to tether over WiFi
	 * (if a candidate is found in the list of active tethered interfaces).
	 */
	public static String getWifiTetheringInterfaceName(Context c) {
		String[] itfNames = getTetheredInterfaces(c);
		return findWifiInterface(itfNames);
	}
	
	/** 
	 * Return the name of the software interface currently used to tether over WiFi
	 * passed as argument if a candidate is found in the list.
	 * @param ifaces List of interfaces obtained by calling {@link #getTetheredInterfaces(Context)}.
	 */
	public static String findWifiInterface(String[] ifaces) {
		// A null array, such as when the API is unavailable, gives null. The first entry of ifaces
		// that matches any WiFi name wins. "wlan0" is both a WiFi interface name and a tethering
		// name.
		if (ifaces != null) {
			// Tethering is up: see if one of the active tethered interfaces corresponds to WiFi 
			for (String iface : ifaces) {
				for (String wifiIfaceName : TETHERED_WIFI_INTERFACE_NAMES) {
					if (iface.equals(wifiIfaceName)) {
						return iface;
					}
				}
			}
		}
		return null;
	}

	/** Return whether tethering via USB is active (detection based on the software interface used). */
	public static boolean isTetheringViaUsb(Context c) {
		return getUsbTetheringInterfaceName(c) != null;
	}

	/** 
	 * Return the name of the software interface currently used to tether over USB
	 * (if a candidate is found in the list of active tethered interfaces).
	 */
	public static String getUsbTetheringInterfaceName(Context c) {
		String[] itfNames = getTetheredInterfaces(c);
		return findUsbInterface(itfNames);
	}

	/** 
	 * Return the name of the software interface currently used to tether over USB
	 * passed as argument if a candidate is found in the list.
	 * @param ifaces List of interfaces obtained by calling {@link #getTetheredInterfaces(Context)}.
	 */
	public static String findUsbInterface(String[] ifaces) {
		if (ifaces != null) {
			// Tethering is up: see if one of the active tethered interfaces corresponds to USB 
			for (String iface : ifaces) {
				for (String usbIfaceName : TETHERED_USB_INTERFACE_NAMES) {
					if (iface.equals(usbIfaceName)) {
						return iface;
					}
				}
			}
		}
		return null;
	}
	
	/** 
	 * Return the name of the software interface currently used to tether over Bluetooth
	 * passed as argument if a candidate is found in the list.
	 * @param ifaces List of interfaces obtained by calling {@link #getTetheredInterfaces(Context)}.
	 */
	public static String findBluetoothInterface(String[] ifaces) {
		if (ifaces != null) {
			for (String iface : ifaces) {
				for (String btIfaceName : TETHERED_BLUETOOTH_INTERFACE_NAMES) {
					if (iface.equals(btIfaceName)) {
						return iface;
					}
				}
			}
		}
		return null;
	}
	
	public static String[] getTetheredInterfaces(Context c) {
		String[] itfNames = null;
		// The result stays null when the platform does not offer the tethered-interfaces method.
		if (Compat.isTetheringSupported()) {
			itfNames = Compat.getTetheredIfaces(c);
		}
		return itfNames;
	}

	public static List<String> getCandidateInterfaces(boolean filtered) {
		List<String> resultList = new ArrayList<String>();
		File rootDir = new File(NetTypes.NET_INTERFACES_PARENT_DIR);
		FileFilter ff = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// The loopback, dummy* and sit0 entries are rejected, as is any directory without
				// a statistics subdirectory.
				if (pathname.isDirectory()) {
					// Accept the directory only if it is not a special one but a possible actual
					// interface
					String n = pathname.getName();
					if (!n.equals("lo") && // Loopback interface
 						!n.startsWith("dummy") &&
						!n.equals("sit0") &&
						new File(pathname, "statistics").exists() ) { // Interface statistics 
						return true;
					}
				}
				return false;
			}
			
		};
		File[] subdirs = rootDir.listFiles(filtered ? ff : null);
		// listFiles returns null when the directory is missing or cannot be read; the result is
		// then an empty list.
		if (subdirs != null) {
			for (File f : subdirs) {
				resultList.add(f.getName());
			}
		}
		return resultList;
	}

	/**
	 * Return the name of the currently active VPN interface, if any.
	 */
	public static String getVpnInterface(Context c) {
		List<String> itfNames = getCandidateInterfaces(true);
		for (String itfName : itfNames) {
			for (String vpnItfName : KNOWN_VPN_INTERFACE_NAMES) {
				if (vpnItfName.equals(itfName)) {
					// Ignore the interface when it is the mobile network interface
					// and a connection via mobile is active.
					if (! vpnItfName.equals(getMobileNetworkInterfaceName(c)) || 
						! isMobileConnected(c)) {
						return vpnItfName;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Return whether a VPN is currently active or not.
	 */
	public static boolean isVpnActive(Context c) {
		return getVpnInterface(c) != null;
	}

	/**
	 * Return cumulative numbers read in a pseudo-file specific to a given interface.
	 * Tries first to read the statistics in the interface-specific pseudo-file under /sys/class/net,
	 * or, if not found, in the global pseudo-file of /proc fs.
	 * @param networkInterfaceName Name of the interface.
	 * @return A non-null array with 2 elements: [0] is cumulated receive value, and [1] is cumulated
	 * transmit value; or null in case of failure.
	 */
	public static long[] parseCounters(String networkInterfaceName) {
		// The per-interface sysfs counters are tried first. The /proc table is the fallback.
		long[] result = getInterfaceTrafficNumbersFromStatisticsDir(networkInterfaceName);
		if (result == null) {
			result = getInterfaceTrafficNumbersFromDevFile(networkInterfaceName);
		}
		return result;
	}
	
	/**
	 * Return cumulative numbers read in pseudo-files dedicated to a specific interface.
	 * Tries to obtain the cumulated receive and transmitted from the "rx_bytes" and "tx_bytes"
	 * files respectively in the interface-specific directory under "/sys/class/net/(iface)/statistics".
	 * @param networkInterfaceName Name of the interface.
	 * @return A non-null array with 2 elements: [0] is cumulated receive value, and [1] is cumulated
	 * transmit value; or null in case of failure.
	 */
	public static long[] getInterfaceTrafficNumbersFromStatisticsDir(String networkInterfaceName) {
		// The parent path already ends with "/", which gives for example
		// "/sys/class/net//rmnet0/statistics"; Linux treats "//" as "/".
		final String baseDirPath = String.format("%s/%s/statistics", 
			NET_INTERFACES_PARENT_DIR, 
			networkInterfaceName);
		final String rxBytesFilePath = baseDirPath + "/rx_bytes"; 
		final String txBytesFilePath = baseDirPath + "/tx_bytes";
		long[] result = null;
		try {
			BufferedReader in = new BufferedReader(new FileReader(rxBytesFilePath), 1000);
			String text = in.readLine();
			long rxBytes = Long.parseLong(text);
			in.close();
			in = new BufferedReader(new FileReader(txBytesFilePath), 1000);
			text = in.readLine();
			long txBytes = Long.parseLong(text);
			in.close();
			result = new long[] { rxBytes, txBytes };
		}
		catch (IOException e) {
			// Probably due to unknown file in the OS version.
		}
		return result;
	}
	
	/**
	 * Return cumulative traffic numbers read in the global pseudo-file under "/proc", for a given interface 
	 * passed as argument.
	 */
    public static long[] getInterfaceTrafficNumbersFromDevFile(String networkInterfaceName) {
    	long[] result = null;
    	// This reads the dev table through this process's own /proc entry.
    	final String devFilePath = String.format("/proc/%d/net/dev", android.os.Process.myPid());
    	String ifaceTag = networkInterfaceName + ':';
    	try {
        	BufferedReader in;
    		in = new BufferedReader(new FileReader(devFilePath));
    		String line;
    		while ((line = in.readLine()) != null) {
    			int idx = line.indexOf(ifaceTag);
    			if (idx != -1 && line.substring(0, idx).trim().length() == 0) {
    				idx += ifaceTag.length();
    				while (true) {
    					char c = line.charAt(idx);
    					if (c != ' ' && c != '\t') { // Skip blank chars after the interface name and prefix
    						break;
    					}
    					idx++;
    				}
    				String text = line.substring(idx);
    				// Expected value example (16 fields):
    				// "     10       0    0    0    0     0          0         0       10       0    0    0    0     0       0          0" 
    				String fields[] = RE_DEV_FILE_VALUE_SEPARATOR.split(text);
    				int n = fields.length;
    				if (n < 16) {
	    				if (Log.isLoggable(TAG, Log.DEBUG)) {
	    					Log.d(TAG, String.format("getTrafficNumbersFromDevFile: Not enough fields (got %d, 16 required) in line \"%s\"", n, line));
	    				}
    				}
    				else {
	    				try {
	    					long rcv = Long.parseLong(fields[0]);
	    					long xmit = Long.parseLong(fields[8]);
	    					result = new long[] { rcv, xmit };
	    				}
	    				catch (NumberFormatException e) {
		    				if (Log.isLoggable(TAG, Log.DEBUG)) {
		    					Log.d(TAG, String.format("getTrafficNumbersFromDevFile: Invalid traffic number(s) in line \"%s\"", line));
		    				}
	    				}
    				}
    				// Scanning stops at the first matching line, whether or not it parsed. A short
    				// or malformed line leaves the result null.
    				break;
    			}  // Line is the one of the interface we are looking for
    		}  // While loop for more lines 
    		in.close();
    	}
    	catch (IOException e) {
    		// Probably due to unknown file in the OS version.
    	}
        return result;
    }

    /**
     * Detect if the current cumulative counter value was reset since the last known value
     * and return the last-value reference to use to compute the difference (delta).
     * @param ctr Current value of the cumulative traffic counter.
     * @param lastCtrValue Last known value of the cumulative traffic counter.
     * @return The "lastCtrValue", unchanged if the counter didn't go down; otherwise "ctr" if
     * the drop is smaller than the current value, else 0.
     */
    public static long counterReset(long ctr, long lastCtrValue) {
		// Example: with ctr=100 and last=150, the drop of 50 is below 100, so last becomes 100 and
		// the delta is 0. With ctr=100 and last=500, the drop of 400 is at least 100, so the
		// counter is treated as restarted from zero and the delta is 100. An equal drop (ctr=50,
		// last=100) also gives 0.
		long newLastCtrValue = lastCtrValue;
    	if (ctr < lastCtrValue) {
    		if (lastCtrValue - ctr < ctr) {
    			newLastCtrValue = ctr;
    		} else {
    			newLastCtrValue = 0;
    		}
    	}
    	return newLastCtrValue;
    }
    
    private static boolean isInterfaceValid(String iface) {
    	// An interface is valid when its counters can be read from either source.
    	return parseCounters(iface) != null;
    }

	/**
	 * Interface names persist across sessions under these keys, and only non-null names are
	 * stored.
	 */
	private static String loadStoredMobileInterfaceName(Context c) {
		return TechParams.getString(c, K_MOBILE_INTERFACE_NAME);
	}
    
	private static void storeMobileInterfaceName(Context c, String name) {
		TechParams.putString(c, K_MOBILE_INTERFACE_NAME, name);
	}

	private static String loadStoredWifiInterfaceName(Context c) {
		return TechParams.getString(c, K_WIFI_INTERFACE_NAME);
	}
    
	private static void storeWifiInterfaceName(Context c, String name) {
		TechParams.putString(c, K_WIFI_INTERFACE_NAME, name);
	}

	private static String loadStoredWimaxInterfaceName(Context c) {
		return TechParams.getString(c, K_WIMAX_INTERFACE_NAME);
	}
    
	private static void storeWimaxInterfaceName(Context c, String name) {
		TechParams.putString(c, K_WIMAX_INTERFACE_NAME, name);
	}

}
