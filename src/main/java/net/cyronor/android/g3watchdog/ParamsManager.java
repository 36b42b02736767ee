package net.cyronor.android.g3watchdog;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.cyronor.android.g3watchdog.error.LoggedException;
import net.cyronor.android.g3watchdog.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters manager, initialized with defaults (from the APK assets) or with the
 * locally stored parameters, and which can be updated.
 *
 * @see ParamsUpdateListener
 */
public class ParamsManager
{
    /**
     * The instance is created lazily by initInstance and is never cleared in this class.
     */
    static private ParamsManager instance = null;

    private Context context;

    /** Parameters service version. */
    public int version;

    /** Parameters profile domain. */
    public String domain;

    /** Local storage file name. */
    private String fileName;

    /** Default {@link ParamsUpdateListener}. */
    private AlertParamsListener defaultListener;

    /** Listeners that'll be invoked when parameters are updated. Initialized with the
     * default above. */
    private List<ParamsUpdateListener> listeners;

    /** Parameters collection, never null. */
    private Map<String, String> params;

    /**
     * Constructor, called by {@link #initInstance(Context, String)} and not elsewhere.
     */
    private ParamsManager(Context context, int version, String domain)
    {
        // Only the application context is kept, because the singleton outlives any activity.
        this.context = context.getApplicationContext();
        // version is 3, equal to CURRENT_VERSION. The stored file and the defaults asset both use
        // it.
        this.version = 3;
        this.domain = domain;
        // Example for the "dev" domain: params-3-dev.json here, and default-params-3-dev.json for
        // the defaults asset.
        this.fileName = String.format(FILENAME_FMT, CURRENT_VERSION, domain);

        defaultListener = new AlertParamsListener(this);
        listeners = new ArrayList<ParamsUpdateListener>();
        // The default listener is added first, so it is always notified before any listener added
        // later.
        listeners.add(defaultListener);

        this.params = new HashMap<String, String>();

        // Read saved parameters if any
        boolean loadDefaults = true;
        // doSave stays true unless the stored file loads cleanly, so the result of loading
        // defaults or reading a damaged file is written back at once.
        boolean doSave = true;
        String paramsFileContents = Util.readPrivateFile(this.context, fileName);
        if (null != paramsFileContents) {
            // A limit of 2 splits only at the first newline, because the JSON body itself contains
            // newlines.
            String[] lines = paramsFileContents.split("\n", 2);  //< first line is the hash
            String contents = null;
            if (lines.length == 2) {
                String fileSHA1 = lines[0];
                contents = lines[1];
                // The hash covers only the body after the first line and uses the same key as
                // saveParams. Case is ignored when comparing the hex strings.
                String realSHA1 = Util.sha1Hex(contents, "PARAMS_HASH_KEY_PLACEHOLDER");
                if (!fileSHA1.equalsIgnoreCase(realSHA1)) {
                    contents = null;
                }
            }
            // This is also reached when the file has no newline at all.
            if (contents == null) {
                logWarning("Stored params integrity problem, fall back to defaults");
            }
            else {
                // If the stored file loads, the asset defaults are not read. If its version or
                // domain is wrong, defaults are loaded and then saved over it.
                loadDefaults = !parseParams(contents, true);
                doSave = loadDefaults;
            }
        }

        // Load defaults in case stored params could not be loaded
        if (loadDefaults) {
            // When even the APK defaults can't be loaded, construction fails rather than running
            // with an empty parameter set.
            if (   false == parseParams(readDefaultParams(), true)
               )
            {
                throw new LoggedException(TAG, "Can't load parameters defaults (%s-%s)", this.version, this.domain);
            }
        }

        // Save the loaded parameters if needed
        if (doSave)
            saveParams();
    }

    /**
     * Creates the instance if needed and returns it.
     */
    static private synchronized ParamsManager initInstance(Context context, String domain)
    {
        // The first caller's domain wins. Later calls return the same instance.
        if (null == instance) {
            instance = new ParamsManager(context, CURRENT_VERSION, domain);
        }

        return instance;
    }

    /**
     * Only instance access API.
     */
    static public synchronized ParamsManager getInstance(Context context)
    {
        // The domain is "dev" or "prod", depending on the build type.
        String domain =  AlertParamsListener.environment;
        return initInstance(context, domain);
    }

    /**
     * Accessor to retrieve the value of a specific param, null if it's not set
     */
    public final String getParam(String paramName)
    {
        // All reads go through the lock that updateParams holds while it replaces values.
        synchronized (lock) {
            String value = params.get(paramName);
            return value;
        }
    }

    /**
     * Accessor to read the value of a specific param which is expected to be set;
     * throws if it isn't.
     */
    public final String getRequiredParam(String paramName)
    {
        String paramValue = getParam(paramName);
        if (null == paramValue)
            throw new LoggedException(TAG, "Unknown parameter '%s'", paramName);
        return paramValue;
    }

    /**
     * Accessor to read the integer value of a specific param, which must be set.
     */
    public final int getIntParam(String paramName)
    {
        String value = getRequiredParam(paramName);
        // Integer.valueOf throws NumberFormatException for a non-numeric value, e.g. "10s".
        return Integer.valueOf(value);
    }

    /**
     * Adds a new listener if not already registered.
     */
    public final void addUpdateListener(ParamsUpdateListener listener)
    {
        synchronized (lock) {
            // Duplicates are found with equals(), so adding the same listener twice keeps a single
            // entry.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * Saves the current parameters to local storage, preceded by their hash.
     */
    private final void saveParams()
    {
        synchronized (lock) {
            JSONObject json = new JSONObject();
            String jsonStr;
            try {
                // Every value is written as a JSON string, because params holds only strings.
                for (String name : params.keySet())
                    json.put(name, params.get(name));
                // The JSON is indented by 2 spaces.
                jsonStr = json.toString(2);
            }
            catch (JSONException e) {
                throw new LoggedException(e, TAG, "saveParams: can't serialize Params to JSON");
            }
            // The trailing newline is added before hashing. The body read back after the first
            // line then includes it and hashes to the same value.
            if (!jsonStr.endsWith("\n"))
                jsonStr += "\n";
            String sha1Hex = Util.sha1Hex(jsonStr, "PARAMS_HASH_KEY_PLACEHOLDER");
            // The file layout is the hex hash, a newline, then the JSON body. The constructor
            // splits it back at the first newline.
            String contentsSignedWithHash = String.format("%s\n%s", sha1Hex, jsonStr);
            Util.writePrivateFile(context, fileName, contentsSignedWithHash);
        }
    }

    /**
     * Reads default JSON-formatted parameters file embedded in the APK assets.
     */
    private String readDefaultParams()
    {
        String  fileName = String.format(DEFAULT_FILENAME_FMT, version, domain);
        AssetManager assetMgr = context.getAssets();
        InputStream fis;
        try {
            fis = assetMgr.open(fileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int n;
            // The asset is read in 1024-byte chunks until read returns -1 at the end of the
            // stream.
            while ((n = fis.read(buffer)) != -1)
                bos.write(buffer, 0, n);

            bos.close();
            fis.close();
            // toString() decodes the bytes with the platform default charset.
            return bos.toString();
        }
        catch (IOException e) {
            // A missing or unreadable defaults asset is fatal.
            throw new LoggedException(e, TAG, "Couldn't read asset file %s", fileName);
        }
    }

    /**
     * Updates parameters with those provided as JSON; saves them and notifies listeners
     * if the update succeeded.
     */
    public final void updateParams(String jsonContents)
    {
        synchronized (lock) {
            // Update parameters
            Map<String, String> paramsBeforeUpdate = copyParams();
            // Update mode: bad JSON or a version or domain mismatch changes nothing, saves nothing
            // and notifies no one.
            if (parseParams(jsonContents, false)) {
                // Save parameters and notify listeners
                saveParams();
                Map<String, String> paramsAfterUpdate = copyParams();
                // Listeners run while the lock is held. A listener that calls getParam on this
                // thread does not block, because Java locks are reentrant. An exception from one
                // listener does not stop the others.
                for (ParamsUpdateListener listener : listeners)
                    try {
                        listener.onParamsUpdated(context, paramsBeforeUpdate, paramsAfterUpdate);
                    }
                    catch (Exception e) {
                        if (Log.isLoggable(TAG, Log.WARN))
                            Log.w(TAG, String.format("Call to ParamsUpdateListener failed, ignored: %s", e));
                    }
            }
        }
    }

    /**
     * Returns a copy of the parameters.
     */
    private Map<String, String> copyParams()
    {
        // The copy keeps listeners' maps independent of later updates.
        Map<String, String> map = new HashMap<String, String>();
        synchronized (lock) {
            for (String paramName : params.keySet())
                map.put(paramName, params.get(paramName));
            return map;
        }
    }

    /**
     * Parses JSON parameters and stores them. When not loading, unknown parameters are
     * ignored.
     *
     * @return true if parameters have been loaded, false if the JSON is invalid or its
     * version/domain doesn't match
     */
    private boolean parseParams(String jsonContents, boolean beLenientOnErrors)
    {
        // Lenient mode is used only when loading from the stored file or the asset. Updates pass
        // false.
        final String description = beLenientOnErrors ? "load" : "update";
        JSONObject json;
        try {
            json = new JSONObject(jsonContents);
        }
        catch (JSONException ignored) {
            logWarning("params %s ignored (invalid JSON)", description);
            return false;
        }

        // A missing _version gives -1, which never equals version, so such JSON is rejected.
        int jsonVersion = json.optInt("_version", -1);
        // A missing _domain gives null, and equalsIgnoreCase(null) is false, so such JSON is
        // rejected.
        String jsonDomain = json.optString("_domain", null);
        if (jsonVersion != version) {
            logWarning("params %s ignored (incorrect version: expected %s, got %s)", description, version, jsonVersion);
            return false;
        }
        if (!domain.equalsIgnoreCase(jsonDomain)) {
            logWarning("params %s ignored (incorrect domain: expected %s, got %s)", description, domain, jsonDomain);
            return false;
        }
        assert (null != params);

        synchronized (lock) {
            // The _version and _domain entries are stored too, as ordinary parameters.
            for (@SuppressWarnings("unchecked") Iterator<String> i = json.keys(); i.hasNext();) {
                String paramName = i.next();
                // On update, keys that are not already present are skipped, so an update can
                // change values but never add parameters.
                if (!beLenientOnErrors && !params.containsKey(paramName)) {
                    logWarning("params %s: param '%s' ignored (not part of version %s def.)", description, paramName, version);
                    continue;
                }
                // Numbers and booleans are stored in their string form, e.g. 3600 becomes "3600".
                String paramValueString = json.optString(paramName, null);
                if (null != paramValueString)
                    params.put(paramName, paramValueString);
                else {
                    logWarning("params %s: param '%s' ignored (null value)", description, paramName);
                }
            }
        }
        return true;
    }

    /**
     * Logs a formatted warning.
     */
    static private void logWarning(String format, Object... args)
    {
        // The message is formatted only when WARN logging is enabled.
        if (Log.isLoggable(TAG, Log.WARN))
            Log.w(TAG, String.format(format, args));
    }
    
    /** Current parameter service version. */
    static private final int CURRENT_VERSION = 3;
    
    /** Parameters file name format, ends with a ".json" suffix. */
    static private final String FILENAME_FMT         = "params-%s-%s.json";

    /** The same for the defaults file in apk/assets. */
    static private final String DEFAULT_FILENAME_FMT = "default-params-%s-%s.json";

    /** This debug tag is used for the log entries that appear in the Android log
        (visible with the 'logcat' command)
    */
    private static final String             TAG                       = "3gw.ParamsMgr";

    /** Lock used to synchronize the access to the parameters and listeners. */
    private Object                        lock                      = new Object();
    
    /** Listener notified when parameters are updated. */
    static public interface ParamsUpdateListener
    {
        /**
         * Invoked by {@link ParamsManager} when parameters have been updated.
         *
         * @param oldParams map of parameters before update
         * @param newParams map of parameters after update
         */
        void onParamsUpdated(Context context,
                             Map<String, String> oldParams,
                             Map<String, String> newParams);
    };
}
