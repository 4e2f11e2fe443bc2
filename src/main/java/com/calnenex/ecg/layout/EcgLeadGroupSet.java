/*
 * Collects the groups printed on one page and keeps a running total of their leads.
 */
package com.calnenex.ecg.layout;

import java.util.ArrayList;

/**
 * EcgLeadGroup 的集合
 */

public final class EcgLeadGroupSet {
    ArrayList groups = new ArrayList();
    /**
     * Total leads over all added groups, counted as each group is added.
     */
    int leadCount=0;


    public final void addGroup(EcgLeadGroup group) {

        if(group==null){
            return;
        }
        // Adding and counting share one lock.
        synchronized (this.groups) {
            this.groups.add(group);
            leadCount+=group.leads.size();
        }
    }

    private int getGroupCount() {
        return this.groups.size();
    }

    public final ArrayList getGroups() {
        ArrayList groups = new ArrayList();

        synchronized (this.groups) {
            groups.addAll(this.groups);
        }

        return groups;
    }
}
