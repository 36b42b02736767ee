/*
 * Storage contract for AppUsage records, covering bulk and single-record reads and writes, with
 * beginEdit, commitEdit and cancelEdit grouping writes into one edit.
 */
package net.cyronor.android.g3watchdog.appusage;

import java.util.Collection;
import java.util.List;

public interface UsageStore 
{
	public List<AppUsage> getAll();
	public void saveAll(Collection<AppUsage> usages);
	public void loadAll(List<String> serializedAppUsages);
	
	public void save(AppUsage usage);
	public boolean remove(int uid);
	public int clear();
	
	public void beginEdit();
	public void commitEdit();
	public void cancelEdit();
	
}
