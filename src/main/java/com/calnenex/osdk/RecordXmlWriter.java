/*
 * Writes one Record as a UTF-8 XML file through Android's XmlPull serializer. The root record
 * element carries the record's fields as attributes, along with two fixed values. It has one
 * recordItem child per entry of record.files, each holding fileNum, fileTime and fileName
 * elements. Failures from the serializer or the stream come back as false instead of being thrown.
 */
package com.calnenex.osdk;

import android.util.Xml;

import com.calnenex.data.Record;
import com.calnenex.data.RecordFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a record description to an XML file.
 */
public final class RecordXmlWriter {
    
    /**
     * The FileOutputStream replaces any existing file at filePath. IllegalArgumentException,
     * IllegalStateException and IOException all make the method return false.
     */
    public static boolean writeRecordXml( Record record, String filePath )
    {
        boolean rc = true;
        FileOutputStream fileOutputStream = null;
        try {
           //获取XmlSerializer实例  
           XmlSerializer xmlSerializer     = Xml.newSerializer();  
           //存放生成的xml文件   
           File file = new File(filePath);
           //生成xml的输出流    
           fileOutputStream    = new FileOutputStream(file);  
           //设置xmlcreator的输出流及编码方式    
           xmlSerializer.setOutput(fileOutputStream, "utf-8");   
           //开始创建xml文档     standalone是是否与其他文档关联     
           xmlSerializer.startDocument("utf-8", true);  
           
           xmlSerializer.startTag(null,"record");
           // sdk "1" and termnlOs "android" are constants; every other attribute is copied from
           // the record.
           xmlSerializer.attribute(null, "sdk", "1");
           // record.folder holds the recording's start time once FileRepairer has read the header.
           xmlSerializer.attribute(null, "createRecordTime",record.folder);
           xmlSerializer.attribute(null, "userId", record.userId);
           xmlSerializer.attribute(null, "averageHeartRate", record.averageRate);
           xmlSerializer.attribute(null, "normalRange",record.normalPercent);
           xmlSerializer.attribute(null, "suspectedRisk", record.abnormalPercent);
           xmlSerializer.attribute(null, "duration", record.durationText);
           xmlSerializer.attribute(null, "size", record.size);
           xmlSerializer.attribute(null, "deviceId", record.deviceId);
           xmlSerializer.attribute(null, "termnlOs",  "android");
           xmlSerializer.attribute(null, "fileUniqueId", record.fileUniqueId);
           
           // Children are written only after all attributes. An XmlPull serializer accepts
           // attributes only before any content of the open tag.
           writeRecordItems( xmlSerializer, record.files );
           
           
           xmlSerializer.endTag(null,"record");
           xmlSerializer.endDocument();
           fileOutputStream.flush();
           fileOutputStream.close();
           
        } catch (IllegalArgumentException e) {
           e.printStackTrace();
           rc = false;
        } catch (IllegalStateException e) {
           e.printStackTrace();
           rc = false;
        } catch (IOException e) {
           e.printStackTrace();
           rc = false;
        } finally {
           // Closes the stream left open when writing failed; after a success it is already closed.
           if (fileOutputStream != null) {
              try {
                 fileOutputStream.close();
              } catch (IOException e) {
                 // A failed close here turns an otherwise successful write into false.
                 rc = false;
              }
           }
        }
        
        return rc;
     }

    /**
     * Each list element is cast to RecordFile, and a ClassCastException is not among the
     * exceptions writeRecordXml catches. An empty list gives a record element with no children.
     */
    private static void writeRecordItems( XmlSerializer xmlSerializer, ArrayList recordFileList ) throws IllegalArgumentException, 
                                                                            IllegalStateException,IOException
    {
        int i;
        for( i = 0; i < recordFileList.size(); i++){
            xmlSerializer.startTag(null,"recordItem");
            xmlSerializer.startTag(null, "fileNum");        
            // fileNum is turned into text by string concatenation, for example 3 becomes "3".
            xmlSerializer.text(""+((RecordFile)recordFileList.get(i)).fileNum);
            xmlSerializer.endTag(null, "fileNum");
            xmlSerializer.startTag(null, "fileTime");        
            xmlSerializer.text(((RecordFile)recordFileList.get(i)).timeText);
            xmlSerializer.endTag(null, "fileTime");
            xmlSerializer.startTag(null, "fileName");        
            xmlSerializer.text(((RecordFile)recordFileList.get(i)).fileName);
    	    xmlSerializer.endTag(null, "fileName");
            xmlSerializer.endTag(null,"recordItem");
        }
    }
}
