/*
 * Tests how a lead group is cut into pages for printing. A helper builds groups at 4 Hz with start
 * time 1000 and scale 10, where lead l holds l*100 + i, so every sample shows its lead and index.
 * The tests split by duration and by sample count and pack small groups onto pages. They check
 * start times, leads per page, slice contents and min/max, and what empty input returns.
 */
package com.calnenex.ecg.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;

public class EcgLeadGroupTest {

    private static EcgLeadGroup group(int leadCount, int samples) {
        EcgLeadGroup group = new EcgLeadGroup();
        group.sampleRate = 4;
        group.startTime = 1000;
        group.scale = 10;
        for (int l = 0; l < leadCount; l++) {
            short[] values = new short[samples];
            for (int i = 0; i < samples; i++) {
                values[i] = (short) (l * 100 + i);
            }
            EcgLead lead = new EcgLead();
            lead.setLabel("L" + l);
            lead.setSamples(values);
            group.addLead(lead);
        }
        return group;
    }

    private static EcgLeadGroup onlyGroup(Object set) {
        // Each page from a duration split wraps exactly one group.
        ArrayList groups = ((EcgLeadGroupSet) set).getGroups();
        assertEquals(1, groups.size());
        return (EcgLeadGroup) groups.get(0);
    }

    @Test
    public void threeLeadsSplitIntoOneSecondSlicesOfTwoLeadsPerPage() {
        // 4 Hz x 1 s gives 4 samples per slice: 10 samples make slices of 4, 4 and 2.
        ArrayList pages = group(3, 10).splitByDuration(2, 1f);
        // Three slices times two pages: the first page of a slice carries leads 0 and 1, and the
        // second carries lead 2.
        assertEquals(6, pages.size());
        for (int p = 0; p < 6; p++) {
            EcgLeadGroup page = onlyGroup(pages.get(p));
            // Start time advances 1000 per one-second slice: pages 0-1 start at 1000, 2-3 at 2000,
            // 4-5 at 3000; scale is copied to every page.
            assertEquals(1000 + p / 2 * 1000, page.startTime);
            assertEquals(10, page.scale);
            assertEquals(p % 2 == 0 ? 2 : 1, page.getLeads().size());
        }
        EcgLead last = (EcgLead) onlyGroup(pages.get(5)).getLeads().get(0);
        assertEquals("L2", last.label);
        assertArrayEquals(new short[]{208, 209}, last.samples);
        assertEquals(209, last.max);
        assertEquals(208, last.min);
    }

    @Test
    public void smallGroupsShareAPageAndEmptyInputsGiveNothing() {
        ArrayList slices = group(1, 10).splitBySamples(3);
        assertEquals(4, slices.size());
        // Three samples at 4 Hz last 750 time units, so the fourth slice starts at 1000 + 3 x 750.
        assertEquals(1000 + 3 * 750, ((EcgLeadGroup) slices.get(3)).startTime);
        // Three one-lead groups fit a three-lead page: sets of 3 and 1.
        ArrayList sets = EcgLeadGroup.groupLeads(slices, 3);
        assertEquals(2, sets.size());
        assertEquals(3, ((EcgLeadGroupSet) sets.get(0)).getGroups().size());
        assertEquals(3, ((EcgLeadGroupSet) sets.get(0)).leadCount);
        assertEquals(1, ((EcgLeadGroupSet) sets.get(1)).getGroups().size());
        // A page that fits only one group gets each group on its own.
        assertEquals(2, EcgLeadGroup.groupLeads(group(2, 4).splitBySamples(2), 3).size());

        // An empty group gives null from splitBySamples but an empty list from splitByDuration,
        // and splitting a lead into 0 gives null.
        assertNull(new EcgLeadGroup().splitBySamples(3));
        assertEquals(0, new EcgLeadGroup().splitByDuration(2, 1f).size());
        assertNull(((EcgLead) group(1, 4).getLeads().get(0)).split(0));
    }
}
