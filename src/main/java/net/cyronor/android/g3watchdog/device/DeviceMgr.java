package net.cyronor.android.g3watchdog.device;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cyronor.android.g3watchdog.error.G3WatchdogException;

/** Manages a list of Android-supported phones to take into account their particular software 
 * and hardware configuration. */
public class DeviceMgr
{
  // ==================================================
  // Private Fields
  // ==================================================

  private static final String TAG = "3gw.DeviceMgr";

  /**
   * Created lazily and only under the synchronized getInstance.
   */
  private static DeviceMgr singleton = null;

  private Device hostDevice;

  /** The list of supported devices */
  private Device[] devices;

  /** Maps non-root model names to devices */
  private Map<String,Device> modelNameToDeviceMap;

  /** Maps root device model names to devices. Also includes a 
   * DefaultDevice keyed as "", registered if absent. */
  private Map<String,Device> rootModelNameToDeviceMap;

  /** List of keys present in the root model to device map, sorted
    in reverse order (so that a longer root is checked before its prefixes). */
  private List<String> rootModelNameList;

  // ==================================================
  // Public Methods
  // ==================================================

  synchronized public static DeviceMgr getInstance()
  {
    if (singleton == null) {
      // The shared static array is passed in, not a copy.
      Device[] devices = Devices.getSupportedDevices();
      singleton = new DeviceMgr(devices);
    }

    return singleton;
  }


  private DeviceMgr(Device[] devices)
  {
    assert devices != null;
    this.devices = devices;
    processDeviceModelNames();

    // The host device is resolved once; later changes in the device list do not affect it.
    hostDevice = getDeviceFromModelName(Build.MODEL);
  }


  public Device getDeviceFromModelName(String modelName)
  {
    Device dev;
    // Lookup order is exact key, then prefix roots longest first, then the default device.
    String key = getKeyForModelName(modelName);

    // No need to use a case-unsensitive hash map, we've already uppercased it in getKeyForModelName
    dev = modelNameToDeviceMap.get(key);

    if (dev == null) {
      // Checks each root device model name, most specific first.
      for (String root: rootModelNameList) {
        // "HTC-X710a*" is stored as root "HTCX710A", so a key "HTCX710AE" maps to HtcRaider. The
        // root "" matches every key and sorts last.
        if (key.startsWith(root)) {
          dev = rootModelNameToDeviceMap.get(root);
          break;
        }
      }
      if (dev == null) {
        // Not matched: use the default device
        dev = rootModelNameToDeviceMap.get(""); // Default device
      }
    }

    return dev;
  }


  public Device getHostDevice() { return hostDevice; }


  // ==================================================
  // = Private Methods
  // ==================================================


  /** For better lookups, we uppercase the name and remove
    '-' and ' ' characters.
   */
  private String getKeyForModelName(String modelName)
  {
    // "Nexus 7" becomes "NEXUS7" and "HTC-X710a*" becomes "HTCX710A*"; a null modelName throws
    // NullPointerException.
    return modelName.replaceAll("[ \\-]", "").toUpperCase();
  }


  /** Map each model name to the corresponding device instance. We normalize  
   * model names once for all (removing spaces and dashes).
   * Also checks that no model name is declared twice.
   */
  private void processDeviceModelNames() 
  {
    modelNameToDeviceMap = new HashMap<String,Device>();
    rootModelNameToDeviceMap = new HashMap<String,Device>();
    rootModelNameList = new ArrayList<String>();

    Device duplicatedDevice;
    String modelNameKey;
    String rootModelNameKey;
    boolean isRootModelName;
    boolean defaultDeviceFound = false;

    for (Device curDev: devices) {
      for (String curModelName: curDev.getModelNames()) {
        assert curModelName.length() > 0;

        modelNameKey = getKeyForModelName(curModelName);
        // A name made only of spaces and dashes would give an empty key.
        assert modelNameKey.length() > 0;
        duplicatedDevice = null;

        isRootModelName = modelNameKey.endsWith(DefaultDevice.MODEL_ROOT_NAME);
        if (isRootModelName) {
          // Strips the "*": "HTCX710A*" gives "HTCX710A", and "*" alone gives "".
          rootModelNameKey = modelNameKey.substring(0, modelNameKey.length()-DefaultDevice.MODEL_ROOT_NAME.length());
          if (rootModelNameKey.length() == 0) {
            // The default device is keyed by the empty root model name
            defaultDeviceFound = true;
          }
          if (rootModelNameToDeviceMap.containsKey(rootModelNameKey)) {
            duplicatedDevice = rootModelNameToDeviceMap.get(rootModelNameKey);
          }
          else {
            rootModelNameToDeviceMap.put(rootModelNameKey, curDev);
            rootModelNameList.add(rootModelNameKey);
          }
        }
        else {
          if (modelNameToDeviceMap.containsKey(modelNameKey)) {
            duplicatedDevice = modelNameToDeviceMap.get(modelNameKey);
          }
          else modelNameToDeviceMap.put(modelNameKey, curDev);
        }
        // A duplicate within the same map makes construction, and so getInstance, throw; the same
        // key as root and as exact name is allowed.
        if (duplicatedDevice != null) {
          throw new G3WatchdogException(TAG, "Duplicate model name \"%s\" for device %s (already used in %s)", modelNameKey, curDev.getCommercialName(), duplicatedDevice.getCommercialName());
        }
      }
    }

    // Guarantees a "" root, so every lookup ends on some device.
    if (!defaultDeviceFound) {
      // The default device is keyed by the empty root model name
      rootModelNameToDeviceMap.put("", new DefaultDevice());
      rootModelNameList.add("");
    }

    // Sorting by reverse order, so that more specific ones are found first
    Collections.sort(rootModelNameList, new Comparator<String>(){
      public int compare(String s1, String s2)
      {
        // Reverse lexical order puts a string before its own prefixes: "HTCX710A", then "HTC",
        // then "".
        return s2.compareTo(s1);
      }
    });
  }

}
