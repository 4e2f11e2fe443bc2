/*
 * Repairs and packs pending heart-recording records on one background thread, then deletes the
 * finished ones. The constructor loads pending records from the store and starts a thread named
 * "Repair" only if there are any. That thread makes one pass over the records, pausing one second
 * after each. Uploading records get their MED files fixed and read, which moves them to saved.
 * Saved records with status below 41 get a report filled in. After the pass, records with status
 * 41 or higher lose their directory and their store row. The running flag, shared by startWorker,
 * repairTask, processRecords and stop, ends the pass early.
 */
package com.calnenex.osdk;

import com.dallatec.record.EcgRecord;
import com.dallatec.med.MedFileFixer;
import com.dallatec.record.RecordReader;
import com.dallatec.record.error.RecordDataException;
import com.dallatec.record.error.RecordFormatException;
import com.dallatec.record.error.RecordIOException;
import com.calnenex.data.DataUtil;
import com.calnenex.data.Record;
import com.calnenex.data.RecordDao;
import com.calnenex.data.RecordFile;
import com.calnenex.heartrate.ReportBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FileRepairer {
    /**
     * Values of record.state. repairRecord sends STATE_UPLOADING records to file repair and
     * STATE_SAVED records to packing.
     */
    public static final int STATE_PENDING   = 10;
    public static final int STATE_UPLOADING = 11;
    public static final int STATE_SAVED     = 12;
    
    public static final int STATE_DONE      = 21;
    /**
     * loadRecords keeps only records in this state.
     */
    public static final int STATE_ERROR     = 22;
    
    String rootDir;
    private SessionManager session;
    /**
     * Raw list of Record, filled in the constructor. Both the processing pass and
     * getFinishedRecords iterate it.
     */
    ArrayList records;
    RecordDao store = null;
    /**
     * Stops a second worker from starting, and is checked before each record so stop() can end the
     * pass.
     */
    AtomicBoolean running = new AtomicBoolean(false);
    private Thread worker;

    public FileRepairer(final String rootDir, final RecordDao store, final SessionManager session)
    {
        this.store   = store;
        this.rootDir = rootDir;
        this.session = session;
        
        session.getRecord();
        records = store.loadPendingRecords();
        // An empty pending list starts no thread, and running stays false.
        if (records.size() > 0) {
          startWorker();
        }
    }
    
    private void startWorker() {
        // A call while a worker is running does nothing, so the records are not processed twice at
        // once.
        if (running.get()) {
            return;
        }
        
        running.set(true);
        worker = new Thread(repairTask,
        	"Repair");
        
        worker.start();
    } 
    
    Runnable repairTask = new Runnable() {
        @Override
        public void run() {
            // If stop() ran before the thread got here, the whole pass, cleanup included, is
            // skipped.
            if (!running.get()) {
                return;
            }
            
            runLoop();
        }
    };
    
    public final void stop() { 
        // The loop checks the flag only before the next record, so the current record and its
        // one-second sleep still finish.
        running.set(false);
        worker = null;
    }   
    
    private void processRecords() {
        for (Record record : (ArrayList<Record>) records) {
            if (!running.get()) {
                break;
            }
            repairRecord(record);
            try {
                // An interrupt only prints its trace, and the loop goes on to the next record.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }      
        }
    }
    
    private void cleanupFinished() {
        ArrayList list = getFinishedRecords();
        for (Object item : list) {
            Record record = (Record) item;
            cleanupRecord(record);
        }
    }
    
    private void runLoop() {
        processRecords();
        // Cleanup runs even when stop() broke off the pass, and it covers records finished by
        // earlier runs as well as this one.
        cleanupFinished();
    }
    
    private void repairRecord(final Record record) {
        if (record == null) {
            return;
        }
        // This check comes before the STATE_SAVED one on purpose. A successful repair sets
        // STATE_SAVED, so the same call goes on to pack the record.
        if (record.state == STATE_UPLOADING) {
        	repairRecordFiles(record);
        	store.update(record);
        }
        // A status of 41 or above marks a record as finished. packRecord sets 42 when it fails,
        // and cleanup deletes such records.
        if (record.status >= 41) {
            return;
        }
        if (record.state == STATE_SAVED) {
            packRecord(record);
        }
    }
    
    /**
     * For each file, fixes <rootDir>/<folder>/<fileName>_main.MED and its _trend.MED, where there
     * is one, then reads the main file; for example, "/r", "t" and "f" give "/r/t/f_main.MED".
     * The header overwrites userId, folder, durationText and size, so the last file wins.
     */
    final void repairRecordFiles( final Record record )
    {
        // A caught exception ends the loop at the failing file. Fields read from earlier files
        // stay as they are, and the record is still stored at the end.
        try {
        	final String path = new StringBuilder()
            	.append(rootDir).append("/")
            	.append(record.folder).append("/")
            	.toString();
    	    //开始对文件异常修复处理
        	ArrayList list = record.files;
            File[] files = new File[list.size() + 1];
            for (int i = 0; i < list.size(); i++) {
            	int  num = i + 1;
            	files[num] = new File(path + (( RecordFile)list.get(i)).fileName + "_main.MED");
            	// The fix runs before the reader opens the file, so the header and size are read
            	// from the repaired content.
            	MedFileFixer.fix( path + (( RecordFile)list.get(i)).fileName + "_main.MED");
            	// The trend file, which the report reads first, is put right with it.
            	File trend = new File(path + (( RecordFile)list.get(i)).fileName + "_trend.MED");
            	// A record file may lack a trend file; a missing one is just skipped.
            	if (trend.exists()) {
            		MedFileFixer.fix(trend.getPath());
            	}
                String tempName = path + (( RecordFile)list.get(i)).fileName + "_main.MED";
                RecordReader reader = new RecordReader();
                try {
                    reader.open(tempName);
                    EcgRecord header = reader.readHeader();

                    record.userId = "" + header.userId;
                    // path was built before the loop. Later files in this record are therefore
                    // still looked up under the old folder, even after folder is replaced here.
                    record.folder = DataUtil.formatTime("" + header.startTime, 1);

                    short duration = reader.duration;
                    long size = reader.getSize();


                    record.durationText = String.valueOf(duration);
                    record.size = String.valueOf(size);

                    // 修复 状态
                    record.state = STATE_SAVED;
                } finally {
                    // The reader is closed even when readHeader throws, before the exception
                    // reaches the outer catch.
                    reader.close();
                }
            }    
  	    } catch (final RecordFormatException e1) {
            e1.printStackTrace();
  	    } catch (final RecordIOException e2) {
            e2.printStackTrace();
  	    } catch (final RecordDataException e3) {
            e3.printStackTrace();
  	    } catch (IOException e) {
            e.printStackTrace();
        }
    	// This runs after success and after a caught exception alike. If the first file fails, the
    	// record is stored still in STATE_UPLOADING.
    	store.update(record);
    }
    
    private String buildRecordPath(final Record record) {
        if (record == null) {
            return null;
        }         
        
        return record.getRecordPath(rootDir);
    }      
    
    /**
     * Fills the report from files under rootDir. Example: a RecordIOException leaves succeeded
     * false, so status becomes 42, getFinishedRecords picks the record up, and cleanupRecord
     * deletes its directory.
     */
    final void packRecord(final Record record) {
        if (record == null) {
            return;
        }
        
        boolean succeeded = false;
        try {
            ReportBuilder.fillReport(record, rootDir + "/");                   
            store.update(record);
            succeeded = true;
        } catch (RecordFormatException e1) {
            e1.printStackTrace();
        } catch (RecordIOException e2) {
            e2.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!succeeded) {
            record.status = 42;
            store.update(record);
        }
    }            

    private String getRootDir() {
        return rootDir;
    }
    
    private String getRecordDir(Record record) {
        if (record == null) {
            return null;
        }        
        
        return record.getRecordDir(rootDir);
    }
    
    private String getRecordFilePath(Record record) {
        if (record == null) {
            return null;
        }        
        
        return record.getRecordFilePath(rootDir);
    }
    
    /**
     * Returns only the records that store.loadRecords(rootDir) reports in STATE_ERROR, keeping
     * their order.
     */
    private ArrayList loadRecords(String rootDir) {
        ArrayList list = store.loadRecords(rootDir);
        ArrayList result = new ArrayList();
        
        for (Object item : list) {
            Record record = (Record) item;
            if (record.state == STATE_ERROR) {
                result.add(record);
            }
        }
        return result;
    }
    
    /**
     * Returns the records from the pending list whose status is 41 or higher, in list order.
     */
    private ArrayList getFinishedRecords() {
        ArrayList list = records;
        ArrayList result = new ArrayList();
        
        for (Object item : list) {
            Record record = (Record) item;
            if (record.status >= 41) {
                result.add(record);
            }
        }
        
        return result;
    }
    
    private void cleanupRecord(Record record) {
        if (record.status >= 41) {
            // ensureDir creates a missing directory, so deleteRecursively finds it and returns
            // true. The store row is then deleted unless the directory could not be created.
            File dir = ensureDir(getRecordDir(record));
            if ( deleteRecursively(dir) ) {
                store.delete(record.id);
            }
        }
    }
    
    /**
     * mkdirs also creates missing parents. The File is returned whether or not creation succeeded.
     */
    private static File ensureDir(String path) {
        File dir = new File(path);
        
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
        return dir;
    }

    /**
     * Deletes depth first, so each directory is emptied before its own delete. It returns true
     * whenever the path existed at the start, whatever the individual deletes report.
     */
    public final boolean deleteRecursively(final File dir) {
        if (!dir.exists()) {
            return false;
        }
        if (dir.isFile()) {
        	dir.delete();
        } else if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
            	deleteRecursively(files[i]);
            }
        }
        dir.delete();
        return true;
    }
}
