/*
 * Binds list operations to one list type fixed at construction: add, update, remove and clear each
 * pass that type to the repository, and items observes only entries of that type.
 */
package com.pelsavio.tmmssuite.wtp.vm;

import android.arch.lifecycle.LiveData;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.wtp.database.BlockedUrlEntry;
import com.pelsavio.tmmssuite.wtp.database.WtpRepository;

import java.util.List;

public class UrlListViewModel {
    private final WtpRepository repository;
    private final LiveData<List<BlockedUrlEntry>> items;
    private final int type;

    public LiveData<List<BlockedUrlEntry>> getItems() {
        return items;
    }

    public UrlListViewModel(WtpRepository wtpRepository, int type) {
        this.repository = wtpRepository;

        this.type = type;

        this.items = this.repository.observeBwListByType(type);
    }

    public void removeItem(String id) {
        this.repository.removeBwListEntry(id, this.type);
    }

    public void addItemWithDetail(String url, String name) {
        this.repository.addBwListEntry(url, name, this.type);
    }

    public void updateItem(String id, String url, String name) {
        this.repository.updateBwListEntry(id, this.type, url, name);
    }

    public void clearItems() {
        this.repository.clearBwListByType(this.type);
    }

    /**
     * Searches the LiveData's current value with an exact, case-sensitive match, so it is false
     * while no value has arrived; a.com does not match A.com or a.com/. Null or empty url returns
     * false.
     */
    public boolean containsItem(String url) {
        boolean contained = false;

        if(TextUtils.isEmpty(url)) {
            return false;
        }

        List<BlockedUrlEntry> entries = this.items.getValue();
        if(entries != null && entries.size() > 0) {
            for(BlockedUrlEntry entry : entries){
                if(entry.getUrl().equals(url)) {
                    contained = true;
                    break;
                }
            }
        }

        return contained;
    }
}
