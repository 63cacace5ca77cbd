package com.syvovik.logic.filesystem.model;

import com.syvovik.logic.remote.json.dto.PermissionsDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class ContainerItem extends GenericItem {

	private static final long serialVersionUID = 5864223459528980392L;
	/**
	 * Five minutes, i.e. 300000 ms.
	 */
	public static final long DIRECTORIES_CACHE_MAXTIME = TimeUnit.MINUTES.toMillis(5);
	/**
	 * Zero until setLastUpdate is called.
	 */
	protected long lastUpdate = 0;
	protected final List<GenericItem> cachedContent;
	
	public ContainerItem(PermissionsDto permissions) {
		super(permissions);
		// Changes the permissions object passed in, so containers are never shareable.
		permissions.setShareable(false);
		// Single calls are atomic, but iterating the list still needs a synchronized block on it.
		cachedContent = Collections.synchronizedList(new ArrayList<GenericItem>());
	}
	
	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void invalidateCache(){
		cachedContent.clear();
	}

	public List<GenericItem> getCachedContent() {
		// Returns the live list, not a copy.
		return cachedContent;
	}
	
	/**
	 * @param newlistOfItems
	 * remove current items from dir cache, and add new ones
	 */
	public void recreateCache(List<GenericItem> newlistOfItems) {
		synchronized (this.cachedContent) {
			this.cachedContent.clear();
			// Clear and addAll run under the list's own lock, so a concurrent reader does not see
			// the list empty between them.
			this.cachedContent.addAll(newlistOfItems);
		}
	}

	/**
	 * @param newItem
	 * Adds item to cache
	 */
	public void addItemToCache(GenericItem newItem) {
		if (newItem != null){
			this.cachedContent.add(newItem);
		}
	}

	/** 
	 * @param item
	 * Removes item from cache, will not remove item from storage provider list.
	 * @return true if successfully removed
	 */
	public boolean removeItemFromCache(GenericItem item) {
		if (item == null){
			return false;
		}
		else{
			// Matches through GenericItem.equals, so an equal item that is a different instance is
			// removed too.
			return this.cachedContent.remove(item);
		}
	}


}
