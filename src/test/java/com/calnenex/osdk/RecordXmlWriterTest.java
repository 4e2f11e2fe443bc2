/*
 * Checks that RecordXmlWriter turns a Record and its RecordFile list into an XML document. The
 * root element holds the record fields as attributes and has one recordItem child per file. A
 * failed write is reported by returning false. The output is parsed back with the standard DOM
 * parser, so the structure is checked rather than the exact text.
 */
package com.calnenex.osdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnenex.data.Record;
import com.calnenex.data.RecordFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class RecordXmlWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTheRecordAndOneItemPerFile() throws Exception {
        Record record = new Record();
        record.folder = "20240101120000";
        record.userId = "u1";
        record.averageRate = "72";
        record.normalPercent = "90";
        record.abnormalPercent = "5";
        record.durationText = "7200";
        record.size = "4096";
        record.deviceId = "d1";
        record.fileUniqueId = "f1";
        // Two files make it possible to check that items keep the list order: item 1 must be the
        // second file.
        for (int i = 1; i <= 2; i++) {
            RecordFile file = new RecordFile();
            file.fileNum = i;
            file.timeText = "2024010112000" + i;
            file.fileName = "part" + i;
            record.files.add(file);
        }
        File out = new File(tmp.getRoot(), "record.xml");
        assertTrue(RecordXmlWriter.writeRecordXml(record, out.getPath()));

        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out).getDocumentElement();
        assertEquals("record", root.getTagName());
        // Pairs of attribute name and expected value; sdk and termnlOs are not set on the record,
        // so their values come from the writer itself.
        String[] attributes = {"sdk", "1", "createRecordTime", "20240101120000", "userId", "u1", "averageHeartRate",
                "72", "normalRange", "90", "suspectedRisk", "5", "duration", "7200", "size", "4096", "deviceId", "d1",
                "termnlOs", "android", "fileUniqueId", "f1"};
        for (int i = 0; i < attributes.length; i += 2) {
            // The attribute name is passed as the assertion message so a failure names the
            // attribute.
            assertEquals(attributes[i], attributes[i + 1], root.getAttribute(attributes[i]));
        }
        NodeList items = root.getElementsByTagName("recordItem");
        assertEquals(2, items.getLength());
        Element second = (Element) items.item(1);
        assertEquals("2", second.getElementsByTagName("fileNum").item(0).getTextContent());
        assertEquals("20240101120002", second.getElementsByTagName("fileTime").item(0).getTextContent());
        assertEquals("part2", second.getElementsByTagName("fileName").item(0).getTextContent());

        // A path whose folder does not exist makes the write fail, and the writer returns false
        // instead of throwing.
        assertFalse(RecordXmlWriter.writeRecordXml(record, tmp.getRoot() + "/missing/record.xml"));
    }
}
