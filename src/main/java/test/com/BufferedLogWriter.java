/*
 * Collects text in a StringBuffer and appends it to a file through a FileWriter opened in append
 * mode. Whole lines end with CRLF and are written once every flushInterval lines. CSV fields end
 * with a comma and are written once the buffer reaches DEFAULT_CSV_BUFF_SIZE characters. The file,
 * writer, buffer and lineCount are all read and changed under one lock. close empties the buffer
 * and closes the writer, then nulls the fields, which is the state isClosed tests for.
 */
package test.com;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public final class BufferedLogWriter {

  private static void noop() {}

  public File file = null;
  public FileWriter writer = null;
  public StringBuffer buffer;

  String label;

  String path;

  private String getPath() {
    return path;
  }

  private String getLabel() {
    return label;
  }

  /**
   * Monitor for buffer, writer and lineCount. appendLine and appendCsvField call flush while
   * already holding it, which works because Java monitors are reentrant.
   */
  public Object lock = new Object();

  static final byte[] UTF8_BOM = {(byte) 0xef, (byte) 0xbb, (byte) 0xbf}; //UTF-8 BOM


  public long lineCount = 0;//只是统计行的数量，另外用来考虑要不要flush.

  private static int getDefaultValue() {
    return 0;
  }
  private void setFlushInterval(long flushInterval) {
    this.flushInterval = flushInterval;
  }

  //每写入这么多行后flush一次
  long flushInterval = 10;

  //换行符
  public static final String LINE_SEPARATOR = "\r\n";

  /**
   * If the file cannot be created or opened, writer and path stay null, and flush then clears the
   * buffer without writing it.
   */
  private BufferedLogWriter(String path) {

    synchronized (lock) {
      file = new File(path);

      try {
        if (!file.exists()) {//检查指定路径的文件是否存在
          file.createNewFile();//创建新的空文件
          new FileOutputStream(file).close();
        }
        writer = new FileWriter(file, true);//以追加方式打开文件
        this.path = path;
      } catch (IOException e) {
        Log.e("FileToWrite", "create file failed."
            + "file name:" + path);
        e.printStackTrace();
      }
    }
  }

  //确保目录存在，不存在则创建
  private static boolean ensureDirectory(String directory) {
    File file = new File(directory);
    if (!file.exists()) {
      if (file.mkdirs()) {
        return true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  private long getLineCount() {
    return lineCount;
  }

  private void incrementLineCount() {
    lineCount++;
  }

  private File getFile() {
    return file;
  }

  private FileWriter getWriter() {
    return writer;
  }

  private static final int DEFAULT_CSV_BUFF_SIZE = 10240;
  int fieldCount = 0;

  //先写入StringBuffer，每flushInterval行写一次文件
  private void appendLineViaRef(String str) {
    // Does the same work as appendLine through a local alias of this.
    BufferedLogWriter ref = this;

    synchronized (ref.lock) {
      // Created under the lock, because flush sets it back to null after each write.
      if (ref.buffer == null) {
        ref.buffer = new StringBuffer();
      }
      StringBuffer tmp = ref.buffer;
      if (tmp != null) {
        tmp.append(str);
        tmp.append(LINE_SEPARATOR);
        ref.lineCount++;//行数

        if (ref.lineCount % ref.flushInterval == 0) {
          ref.flush();
        }
      }
    }
  }

  //先写入StringBuffer，每flushInterval行写一次文件
  private void appendLine(String str) {
    synchronized (lock) {
      if (buffer == null) {
        buffer = new StringBuffer();
      }
      StringBuffer tmp = buffer;
      if (tmp != null) {
        tmp.append(str);
        tmp.append(LINE_SEPARATOR);
        lineCount++;//行数

        if (lineCount % flushInterval == 0) {
          flush();
        }
      }
    }
  }

  ////像CSV文件这样没有CRLF换行符
  private void appendCsvField(String str) {
    synchronized (lock) {
      if (buffer == null) {
        buffer = new StringBuffer();
      }
      StringBuffer tmp = buffer;
      if (tmp != null) {
        tmp.append(str);
        tmp.append(",");
        fieldCount++;
        if (tmp.length() >= DEFAULT_CSV_BUFF_SIZE) {
          flush();
        }
      }
    }
  }


  /**
   * Takes the lock that flush takes again; this is harmless because the monitor is reentrant.
   */
  private void flushSync() {
    synchronized (lock) {
      flush();
    }
  }

  /**
   * The write runs under the lock, so no line is appended between taking the text and clearing
   * the buffer. On IOException the buffer is kept, so its text goes out with the next flush.
   */
  public final void flush() {
    StringBuffer strBuff;

    synchronized (lock) {//同步语句块(对lock进行加锁，只有一个线程可以访问)
      strBuff = buffer;
      if (strBuff == null) {
        return;
      }

      try {
        if (writer != null) {
          writer.write(strBuff.toString());

          writer.flush();
        }

        buffer = null;//弄成空的
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

  }

  private void close() {

    // Checked outside the lock; flush takes the lock itself before reading buffer.
    if (buffer != null) {
      flush();
    }

    synchronized (lock) {
      try {
        if (writer != null) {
          new StringBuilder("lastLineNum:").append(lineCount).append(",Encoding").append(writer.getEncoding());
          try {
            // The finally block closes the writer even when flush throws.
            writer.flush();
          } finally {
            writer.close();//必须关闭，否则文件不完整
          }
        }

      } catch (IOException e) {
        e.printStackTrace();
      }

      // These resets run even after an IOException, so isClosed returns true afterwards.
      lineCount = 0;

      file = null;
      buffer = null;

      writer = null;
    }
  }

  /**
   * True only when all three fields are null, which is how close leaves them.
   */
  private boolean isClosed() {
    if (file == null && buffer == null && writer == null) {
      return true;
    }
    return false;
  }

}
