/*
 * Writes files and folder trees into a zip stream and extracts a zip file into a folder.
 * addFilesToZip walks folders recursively, naming each entry under a prefix in which '*' stands
 * for '/'. zipFiles wraps it around a stream on a target file that it closes in every case.
 * unzipFile rejects entries that resolve outside the destination, creates parent folders as it
 * goes and copies each file entry out; hasDirectoryEntries inspects only the first entry.
 */
package com.calnenex.osdk.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    /**
     * 压缩一组文件
     *
     * @param zipFilePathName   生成的zip压缩包文件
     * @param fileDirectoryPath 源文件的相对路径，如：  xxx* 或  123**
     * @param srcFiles          待压缩的源文件,可以是文件,也可以是文件夹
     */
    private static void zipFiles(File zipFilePathName, String fileDirectoryPath, File... srcFiles) throws IOException {
        // Creates or truncates the target; closing in finally finishes the archive even when
        // adding throws.
        ZipOutputStream os = new ZipOutputStream(new FileOutputStream(zipFilePathName));
        try {
            addFilesToZip(os, fileDirectoryPath, srcFiles);
        } finally {
            os.close();
        }
    }

    /**
     * 压缩文件或文件夹. Throws IOException when a file can't be read or a folder can't be listed,
     * and the archive is then incomplete.
     *
     * @param os                待压缩到的输出流
     * @param fileDirectoryPath 源文件的相对路径，如：  xxx* 或  123**
     * @param srcFiles          待压缩的源文件,可以是文件,也可以是文件夹
     */
    public static void addFilesToZip(ZipOutputStream os, String fileDirectoryPath, File... srcFiles) throws IOException {
        // '*' becomes '/' and a trailing '/' is ensured: "a*b" gives "a/b/", and an empty string
        // gives "/", so entry names then begin with '/'.
        String tempPath = fileDirectoryPath.replaceAll("\\*", "/");
        if (!tempPath.endsWith("/")) {
            tempPath = tempPath + "/";
        }
        int BUFFER_SIZE = 1024;
        byte[] baseBuffer = new byte[BUFFER_SIZE];
        try {
            for (int i = 0; i < srcFiles.length; ++i) {
                // Anything that is not a directory, including a path that does not exist, is
                // opened as a file, so a missing path throws FileNotFoundException.
                if (!srcFiles[i].isDirectory()) {//文件需要压缩到zip包的，文件需要文件流来获取内容
                    FileInputStream in = new FileInputStream(srcFiles[i]);
                    try {
                        // Only the simple name is kept under the prefix; deeper structure comes
                        // from the recursion below.
                        os.putNextEntry(new ZipEntry(tempPath + srcFiles[i].getName()));//设置虚目录的归属
                        int len;
                        while ((len = in.read(baseBuffer)) > 0) {
                            os.write(baseBuffer, 0, len);
                        }
                        os.closeEntry();
                    } finally {
                        in.close();
                    }
                } else {//递归压缩文件夹，文件夹需要把子文件都列出来了
                    // listFiles returns null when the folder can't be read; an empty folder gives
                    // an empty array, so only its directory entry is written.
                    File[] allChildFiles = srcFiles[i].listFiles();//列出当前文件夹的子文件
                    if (allChildFiles == null) {
                        throw new IOException("Cannot list " + srcFiles[i]);
                    }
                    String dirName = srcFiles[i].getName().replaceAll("\\*", "/");
                    if (!dirName.endsWith("/")) {
                        dirName += "/";
                    }
                    // The directory entry has no data and stays open until the next putNextEntry
                    // or the end of the stream closes it. With prefix "a/" and a folder "logs"
                    // holding x.txt, this writes "a/logs/" and then "a/logs/x.txt".
                    os.putNextEntry(new ZipEntry(tempPath + dirName));
                    addFilesToZip(os, tempPath + dirName, allChildFiles);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * 解压缩到指定目录
     *
     * @param zipPath       待解压文件的绝对路径
     * @param destDirectory 解压后的目标文件夹
     */
    private static void unzip(String zipPath, String destDirectory) throws IOException {
        // destDirectory is passed unchanged, so it needs the trailing '/' that unzipFile requires.
        File zipFile = new File(zipPath);
        unzipFile(zipFile, destDirectory);
    }

    /**
     * 判断该压缩包的第一个条目是否位于文件夹中
     */
    private static boolean hasDirectoryEntries(File file) throws IOException {
        // The loop runs at most once because of the break: the result is true only when the first
        // entry's name contains '/', and false for an empty archive.
        ZipFile zipFile = new ZipFile(file);
        Enumeration<?> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry zip = (ZipEntry) entries.nextElement();
            if (zip.getName().contains("/")) {
                zipFile.close();
                return true;
            }
            break;
        }
        zipFile.close();
        return false;
    }

    /**
     * destDirectory is joined directly to entry names, so it must end with '/', as in "d:/1935/" +
     * "a/b.MED". A joined path with no '/' at all makes substring throw. An entry whose path
     * leads out of destDirectory, as "../b.MED" does, throws IOException.
     */
    private static void unzipFile(File zipFile, String destDirectory) throws IOException {
        File pathFile = new File(destDirectory);
        if (!pathFile.exists()) pathFile.mkdirs();
        ZipFile zip = new ZipFile(zipFile);
        try {
            for (Enumeration<?> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String zipEntryName = entry.getName();
                InputStream in = zip.getInputStream(entry);
                // '*' in either the destination or the entry name is turned into '/'.
                String outPath = (destDirectory + zipEntryName).replaceAll("\\*", "/");
                // A separator is appended on both sides so a sibling folder with a longer name is
                // not taken as inside. For destination "/out", "/outer/x" compares as "/outer/x/"
                // against "/out/" and is rejected.
                if (!(new File(outPath).getCanonicalPath() + File.separator)
                        .startsWith(pathFile.getCanonicalPath() + File.separator)) {
                    throw new IOException("Zip entry outside " + destDirectory + ": " + zipEntryName);
                }
                //判断路径是否存在,不存在则创建文件路径
                File file = new File(outPath.substring(0, outPath.lastIndexOf('/')));
                if (!file.exists()) {
                    file.mkdirs();
                }
                //判断文件全路径是否为文件夹,如果是上面已经创建,不需要解压
                if (new File(outPath).isDirectory()) {
                    in.close();
                    continue;
                }
                // An existing file at outPath is overwritten.
                OutputStream out = new FileOutputStream(outPath);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
        } finally {
            // Closing the ZipFile also closes any entry stream still open.
            zip.close();
        }
    }


    private static void packSampleFiles() throws IOException {
        List<String> fileList = new ArrayList<>();
        List<String> fileList2 = new ArrayList<>();
        List<String> fileList3 = new ArrayList<>();
        fileList.add("D:/20150129101935/10-19-36-588fabca-7633-431b-ab3a-c9bf2d78a13f_main.MED");
        fileList2.add("D:/20150129101935/10-20-14-c6b4626f-1574-43e2-800a-6807453b7bf5_main.MED");
        fileList2.add("D:/20150129101935/10-20-14-c6b4626f-1574-43e2-800a-6807453b7bf5_trend.MED");
        fileList3.add("D:/20150129101935/10-22-40-87a4f621-1110-42dd-9fa5-04fec9cac98c_main.MED");
        File[] combineFiles = new File[fileList.size() + fileList2.size() + fileList3.size()];
        for (int j = 0; j < fileList.size(); j++) {
            File file = new File(fileList.get(j));
            combineFiles[j] = file;
        }
        for (int j = 0; j < fileList2.size(); j++) {
            File file = new File(fileList2.get(j));
            combineFiles[j + fileList.size()] = file;
        }
        for (int j = 0; j < fileList3.size(); j++) {
            File file = new File(fileList3.get(j));
            combineFiles[j + fileList.size() + fileList3.size() + 1] = file;
        }
        // The destination ends in '/', as unzipFile requires.
        unzipFile(new File("d:/1935.zip"), "d:/1935/");
    }
}
