/*
 * Keeps each AppUsage in the private "APP_USAGE" shared preferences as a serialized string keyed
 * by its uid, so saving the same uid again replaces its entry. Writes go through one shared editor
 * opened by beginEdit. It is committed only when the outermost commitEdit brings the nesting depth
 * back to zero, which lets loadAll wrap clear and many saves in a single commit.
 */
package net.cyronor.android.g3watchdog.appusage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

// A simple store implementation using preferences.
public final class PrefsUsageStore implements UsageStore
{
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Number of open beginEdit calls; editor is non-null only while this is above zero.
	 */
	private int editDepth = 0;
	private PrefsUsageStore(Context context)
	{
		prefs = context.getSharedPreferences("APP_USAGE", Context.MODE_PRIVATE);
		editor = null;
		editDepth = 0;
	}
	 
	private static PrefsUsageStore instance = null; 
	/**
	 * Lazily creates one store per process; the context from the first call is the one used.
	 */
	public static synchronized PrefsUsageStore getInstance(Context context)
	{
		if (instance == null)
			instance = new PrefsUsageStore(context);
		return instance;
	}
	
	@Override
	public final synchronized List<AppUsage> getAll()
	{
		List<AppUsage> usages = new ArrayList<AppUsage>();
		for (Map.Entry<String, ?> e: prefs.getAll().entrySet())
		{
			// Every stored value must be a string produced by serialize, otherwise the cast or the
			// parse throws.
			String serialized = (String) e.getValue();
			usages.add(AppUsage.parse(serialized));
		}
		return usages;
	}
	
	@Override
	public final synchronized void saveAll(Collection<AppUsage> usages)
	{
		this.beginEdit();
		for (AppUsage u: usages)
			editor.putString(Integer.toString(u.uid), u.serialize());
		this.commitEdit();
	}
	
	@Override
	public final synchronized void save(AppUsage usage)
	{
		this.beginEdit();
		editor.putString(Integer.toString(usage.uid), usage.serialize());
		this.commitEdit();
	}
	
	@Override
	public final synchronized boolean remove(int uid)
	{
		String key = Integer.toString(uid);
		boolean ret = false;
		if (prefs.contains(key))
		{
			this.beginEdit();
			editor.remove(key);
			this.commitEdit();
			ret = true;
		}
		return ret;
	}
	
	@Override
	public final synchronized int clear()
	{
		// Counted from the committed preferences, so entries pending in an open edit are not
		// reflected.
		int count = prefs.getAll().size();
		this.beginEdit();
		editor.clear();
		this.commitEdit();
		return count;
	}
	
	@Override
	public final synchronized void loadAll(List<String> serializedAppUsages)
	{
		this.beginEdit();
		// clear and save nest inside this edit, so their commitEdit calls only lower the depth,
		// and everything is committed once at the end.
		this.clear();
		for (String serialized: serializedAppUsages)
		{
			AppUsage u = AppUsage.parse(serialized);
			this.save(u);
		}
		this.commitEdit();
	}
	
	@Override
	public final synchronized void beginEdit()
	{
		if (editDepth == 0)
			editor = prefs.edit();
		++editDepth;
	}
	
	@Override
	public final synchronized void commitEdit()
	{
		// Extra commits at depth zero do nothing.
		if (editDepth > 0 && --editDepth == 0)
		{
			editor.commit();
			editor = null; 
		}
	}
	
	@Override
	public final synchronized void cancelEdit()
	{
		// At the outermost level this drops the editor and its pending changes; inside a nested
		// edit it only lowers the depth, and the outer commit still writes them.
		if (editDepth > 0 && --editDepth == 0)
			editor = null; 
	}
}
