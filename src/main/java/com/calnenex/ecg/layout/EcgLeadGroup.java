/*
 * Holds leads recorded together, with their start time in epoch milliseconds, sample rate, offset
 * and scale, and turns them into printable pages. splitBySamples cuts every lead into equal-length
 * slices and builds one new group per slice index, each with a start time shifted by the slices
 * before it. splitByDuration does the same from a length in seconds and passes the result to
 * groupLeads. groupLeads packs groups into EcgLeadGroupSet pages, either splitting a group with
 * more leads than a page holds or putting several smaller groups on one page. The lead list is
 * also the lock for adding and copying leads.
 */
package com.calnenex.ecg.layout;

import java.util.ArrayList;
import java.util.Date;

/**
 * group of ecg lead , contain multi leads of ecg data,which leadcount is dependent by the layout
 */
public final class EcgLeadGroup {

    /**
     * Lead objects in insertion order; addLead and getLeads lock on this list itself.
     */
    ArrayList leads = new ArrayList();

    /**
     * offset is reset to 0 here, while the other three values come from the caller.
     */
    private void setup(long startTime, int sampleRate, int scale) {

        this.startTime = startTime;
        this.sampleRate = sampleRate;
        this.offset = 0;
        this.scale = scale;
    }

    @Override
    public String toString() {

        StringBuilder sp = new StringBuilder("");

        sp.append("{EcgLeadGroup:");
        // startTime is read as milliseconds since the epoch, as java.util.Date expects.
        Date date = new Date(this.startTime);
        sp.append("[startTime:" + date.toLocaleString() + "],");
        sp.append("[ecgSample:" + this.sampleRate + "],");
        ArrayList leads = getLeads();

        EcgLead ecgLead;


        sp.append("[leadNum:" + leads.size() + "],");
        if (!leads.isEmpty()) {
            ecgLead = (EcgLead) leads.get(0);
            // The per-lead point count comes from the first lead only.
            sp.append("[point per lead:" + ecgLead.samples.length + "],");
        }

        for (int i = 0; i < leads.size(); i++) {

            ecgLead = (EcgLead) leads.get(i);
            sp.append("[lead_" + i + ":" + ecgLead.label + "],");
        }

        sp.append("}");


        return sp.toString();
    }

    private void dump() {
        this.toString();
    }

    public final void addLead(EcgLead ecgLead) {

        synchronized (this.leads) {
            this.leads.add(ecgLead);
        }
    }

    /**
     * Returns a copy of the list taken under the lock, so callers can iterate while other threads
     * add leads; the EcgLead objects inside are the same ones.
     */
    public final ArrayList getLeads() {
        ArrayList leads = new ArrayList();

        synchronized (this.leads) {
            leads.addAll(this.leads);
        }

        return leads;
    }


    private int getLeadCount() {
        return this.leads.size();
    }

    public long startTime;
    public int sampleRate;

    public int offset;

    public int scale;


    /**
     * @param leadsPerPage 每页最多导联数
     * @param secondsPerSlice 每个数据段的秒数
     * @return 分组结果
     */
    public final ArrayList splitByDuration(int leadsPerPage,float secondsPerSlice) {

        // Samples per slice is sampleRate * secondsPerSlice, truncated. For example, 500 Hz × 10 gives
        // 5000.
        int samplesPerLead = (int) ((this.sampleRate) * secondsPerSlice);

        ArrayList newLeadsList;
        ArrayList allLeads = getLeads();

        if(!allLeads.isEmpty()){
            //*** 某个导联数据分段后的集合
            ArrayList leadSet = new ArrayList();
            //*** ecg data splitting
            for (Object leadObj : allLeads) {
                EcgLead lead = (EcgLead) leadObj;

                ArrayList leadSlices = lead.split(samplesPerLead);

                leadSet.add(leadSlices);
            }


            //*** 每个子数据段时间长度(毫秒）
            int splitDuration = (int) (1000f / this.sampleRate * samplesPerLead);

            //*** 数据段个数
            ArrayList firstSet = (ArrayList) leadSet.get(0);
            // The first lead's slice count decides how many groups are built, so every lead is
            // expected to hold as many samples as the first.
            int splitCount = firstSet.size();

            newLeadsList = new ArrayList();

            //*** 每个时间段 为一个newEcgSet
            for (int split_i = 0; split_i < splitCount; split_i++) {
                EcgLeadGroup newEcgSet = new EcgLeadGroup();
                //*** 每个lead
                for (Object ecgLeadSetObj : leadSet) {
                    ArrayList leadSlices = (ArrayList) ecgLeadSetObj;
                    EcgLead ecgLead = (EcgLead) leadSlices.get(split_i);

                    newEcgSet.addLead(ecgLead);
                }

                newEcgSet.scale = this.scale;
                newEcgSet.offset = this.offset;
                newEcgSet.sampleRate = this.sampleRate;
                // splitDuration is 1000 / sampleRate * samplesPerLead, truncated: at 500 Hz,
                // 5000-sample slices last 10000 ms, so slice 2 starts 20000 ms after the source.
                newEcgSet.startTime = this.startTime + split_i * splitDuration;

                newLeadsList.add(newEcgSet);
            }





        }else{
            // A group without leads gives null here, which groupLeads turns into an empty list.
            newLeadsList=null;
        }


        return groupLeads(newLeadsList,leadsPerPage);
    }

    /**
     * Returns groups, not pages: one EcgLeadGroup per time slice, holding the i-th slice of every
     * lead in the original lead order, or null when there are no leads.
     */
    public final ArrayList splitBySamples(int samplesPerLead) {



        ArrayList newLeadsList;
        ArrayList allLeads = getLeads();

        if(!allLeads.isEmpty()){
            //*** 某个导联数据分段后的集合
            ArrayList leadSet = new ArrayList();
            //*** ecg data splitting
            for (Object leadObj : allLeads) {
                EcgLead lead = (EcgLead) leadObj;

                ArrayList leadSlices = lead.split(samplesPerLead);

                leadSet.add(leadSlices);
            }


            //*** every subslice milliseconds
            int splitDuration = (int) (1000f / this.sampleRate * samplesPerLead);

            //*** subslice count
            ArrayList firstSet = (ArrayList) leadSet.get(0);
            int splitCount = firstSet.size();




            newLeadsList = new ArrayList();

            //*** 每个时间段 为一个newEcgSet
            for (int split_i = 0; split_i < splitCount; split_i++) {
                EcgLeadGroup newEcgSet = new EcgLeadGroup();
                //*** 每个lead
                for (Object ecgLeadSetObj : leadSet) {
                    ArrayList leadSlices = (ArrayList) ecgLeadSetObj;
                    EcgLead ecgLead = (EcgLead) leadSlices.get(split_i);

                    newEcgSet.addLead(ecgLead);
                }

                newEcgSet.scale = this.scale;
                newEcgSet.offset = this.offset;
                newEcgSet.sampleRate = this.sampleRate;
                // Truncating the slice length drops fractions, e.g. 300 Hz and 1000 samples give
                // 3333.33, stored as 3333 ms per slice.
                newEcgSet.startTime = this.startTime + split_i * splitDuration;

                newLeadsList.add(newEcgSet);
            }





        }else{
            newLeadsList=null;
        }


        return newLeadsList;
    }

    /**
     * 按每页导联数拆分或合并分组
     * */

    public static ArrayList groupLeads(ArrayList list, int leadsPerPage){
        // Returns a list of EcgLeadGroupSet pages, one page per set.
        ArrayList result = new ArrayList();

        // No slices, as from a group without leads, give no pages.
        if (list == null || list.isEmpty()) {
            return result;
        }

        // The first group's lead count stands for every group and picks one of three layouts.
        int desiredLeadCount = (((EcgLeadGroup) list.get(0)).leads.size());

        // More leads than fit on a page: each group is cut by splitGroup, e.g. 12 leads at 6 per
        // page give two pages per time slice.
        if(desiredLeadCount>leadsPerPage){

            //*** 需要拆分导联
            for (Object groupObj : list) {

                EcgLeadGroup group = (EcgLeadGroup) groupObj;


                ArrayList splits = group.splitGroup(leadsPerPage);

                result.addAll(splits);

            }
        }else{

            //*** 判断页面中够放几个分组
            int groupCountPerSet = leadsPerPage / desiredLeadCount;

            // groupCountPerSet is the number of whole groups that fit on one page, e.g. 3 leads at
            // 12 per page gives 4.
            if(groupCountPerSet>1){

                //*** 一组中包含两组及以上group

                //*** 需要判断是否需要合组
                EcgLeadGroupSet lGroupSet = null;
                EcgLeadGroup ecgLeadGroup;
                for (Object o : list) {
                    ecgLeadGroup = (EcgLeadGroup) o;

                    if(lGroupSet==null){
                        lGroupSet = new EcgLeadGroupSet();
                    }
                    lGroupSet.addGroup(ecgLeadGroup);

                    // A page closes once it holds groupCountPerSet groups; with 4 per page, 6
                    // slices give pages of 4 and 2, and the unfinished last page is added after
                    // the loop.
                    if(lGroupSet.groups.size()>=groupCountPerSet){

                        result.add(lGroupSet);
                        lGroupSet=null;
                    }
                }
                if(lGroupSet!=null){
                    result.add(lGroupSet);
                }

            }else{
                // Only one group fits, e.g. 8 leads at 12 per page gives a quotient of 1, so each
                // group gets its own page.
                for (Object o : list) {
                    EcgLeadGroup ecgLeadGroup;
                    ecgLeadGroup = (EcgLeadGroup) o;

                    //*** 不需要合组 直接放入result
                    EcgLeadGroupSet lGroupSet = new EcgLeadGroupSet();
                    lGroupSet.addGroup(ecgLeadGroup);
                    result.add(lGroupSet);
                }

            }
        }

        return result;
    }

    /**
     *
     * 对单组中超过页面合适导联数的数据进行拆分
     * @param leadsPerPage 每页导联数，超过此导联数时，按此数进行拆分
     * @return  拆分结果，封装为set集合
     */

    private ArrayList splitGroup(int leadsPerPage){
        ArrayList result = new ArrayList();

        // Chunks the leads in order into new groups of at most leadsPerPage, each copying this
        // group's scale, offset, rate and start time and wrapped in its own set, e.g. 12 leads at
        // 5 per page give sets of 5, 5 and 2 leads. When no split is needed this group itself is
        // wrapped.
        if(this.leads.size()>leadsPerPage){
            EcgLeadGroup curGroup=null;

            //*** 需要拆分
            EcgLead ecgLead;
            ArrayList leads = this.getLeads();

            for (Object lead : leads) {
                ecgLead = (EcgLead) lead;

                if(curGroup==null){
                    curGroup = new EcgLeadGroup();
                    curGroup.scale = this.scale;
                    curGroup.offset = this.offset;
                    curGroup.sampleRate = this.sampleRate;
                    curGroup.startTime = this.startTime;
                }
                curGroup.addLead(ecgLead);

                if(curGroup.leads.size()>=leadsPerPage){
                    EcgLeadGroupSet gS = new EcgLeadGroupSet();
                    gS.addGroup(curGroup);
                    result.add(gS);
                    curGroup = null;
                }
            }

            if(curGroup!=null){
                EcgLeadGroupSet lastSet = new EcgLeadGroupSet();
                lastSet.addGroup(curGroup);
                result.add(lastSet);
            }
        }else{
            EcgLeadGroupSet gS = new EcgLeadGroupSet();
            gS.addGroup(this);
            result.add(gS);
        }

        return result;
    }
}
