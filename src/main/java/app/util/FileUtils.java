/*
 * File helpers that report failure as false or null instead of throwing, after printing the
 * exception. Writes pass a path through toFile and ensureFileExists, which creates any missing
 * parent directories and the file, and then go through a FileWriter. Reads go from readString to
 * readBytes to readStream, which drains the whole stream into memory and closes it. mergeFiles
 * joins the listed files, in list order, into one output file through NIO channels.
 */
package app.util;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("unused")
public class FileUtils {

    /**
     * This is the chunk size readStream reads per pass.
     */
    private static int bufferSize = 8192;

    public static boolean writeFile(String path, String content, boolean append) {
        // A null or empty path gives a null File, so the write returns false.
        File file = toFile(path);
        return writeFileContent(file, content, append);
    }

    private static boolean ensureFileExists(File file) {
        if (file == null)
            return false;
        // An existing path only passes if it is a regular file; a directory of that name fails.
        if (file.exists()) {
            return file.isFile();
        }
        // A bare relative name has no parent File, and ensureDirectory rejects null, so such a
        // file is never created here.
        if (!ensureDirectory(file.getParentFile())) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean isExistingFile(File file) {
        return file != null && file.exists();
    }

    public static byte[] readBytes(File file) {
        FileInputStream fin = null;
        byte[] buff = null;
        // A null or missing file gives null, as does a stream that cannot be opened.
        if (!isExistingFile(file))
            return null;
        try {
            fin = new FileInputStream(file);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            fin = null;
        }
        if (fin != null) {
            // readStream closes fin itself, so no close is needed here.
            buff = readStream(fin);
        }
        return buff;
    }

    public static boolean writeFileContent(File file, String content, boolean isAppend) {
        if (file == null || content == null)
            return false;
        if (!ensureFileExists(file))
            return false;
        BufferedWriter bw = null;
        try {
            // When isAppend is false, FileWriter truncates the file first; when true, the content
            // is added at its end.
            bw = new BufferedWriter(new FileWriter(file, isAppend));
            bw.write(content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    // Closing the BufferedWriter also flushes the buffered text to the file.
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return false;
    }

    public static String readString(String filePath) {
        return readString(toFile(filePath), null);
    }

    private static File toFile(String filePath) {
        File file = null;
        if (!TextUtils.isEmpty(filePath)) {
            file = new File(filePath);
        }
        return file;
    }

    private static boolean ensureDirectory(File dir) {
        if (dir == null)
            return false;
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }

    /**
     * A null or empty charset decodes with the platform default. An unknown charset gives "",
     * while an unreadable file gives null.
     */
    public static String readString(File file, String charsetName) {
        String str = null;
        byte[] b = readBytes(file);
        if (b != null) {
            if (TextUtils.isEmpty(charsetName)) {
                str = new String(b);
            } else
                try {
                    str = new String(b, charsetName);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    str = "";
                }
        }
        return str;
    }

    private static byte[] readStream(InputStream is) {
        if (is == null) {
            return null;
        }
        byte[] res = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            byte bf[] = new byte[bufferSize];
            int size = 0;
            // Each pass reads up to bufferSize bytes and the loop stops at -1, so a 20000-byte
            // file is read as 8192, 8192 and 3616 bytes.
            while ((size = is.read(bf, 0, bufferSize)) != -1) {
                bos.write(bf, 0, size);
            }
            res = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    public static boolean mergeFiles(String outputFile, List<String> fileList) {
        File file = new File(outputFile);
        FileOutputStream fos = null;
        FileChannel outChannel = null;
        List<FileInputStream> fis = new LinkedList<FileInputStream>();
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // FileOutputStream opens the output and empties it before any input is checked.
            fos = new FileOutputStream(outputFile);
            outChannel = fos.getChannel();
            for (String filePath : fileList) {
                File f = new File(filePath);
                // If one input is missing, the streams already opened are closed and the merge
                // stops with false.
                if (!f.exists()) {
                    for (FileInputStream fi : fis) {
                        fi.close();
                    }
                    fis.clear();
                    return false;
                }
                fis.add(new FileInputStream(filePath));
            }

            Enumeration<FileInputStream> enu = Collections.enumeration(fis);
            // SequenceInputStream reads each input in list order and moves to the next at its end.
            SequenceInputStream sis = new SequenceInputStream(enu);
            ReadableByteChannel inChannel = Channels.newChannel(sis);
            ByteBuffer buf = ByteBuffer.allocate(8196);
            while (inChannel.read(buf) != -1) {
                // flip readies the filled bytes for writing, and compact keeps any bytes the
                // channel did not write in front of the next read.
                buf.flip();
                outChannel.write(buf);
                buf.compact();
            }
            inChannel.close();
            sis.close();
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outChannel != null) {
                    outChannel.close();
                }
                if (fos != null) {
                    fos.close();
                }
                // The inputs are closed here too, for a failure that skips the sequence stream's
                // close; closing one again does nothing.
                for (FileInputStream fi : fis) {
                    IoUtil.closeQuietly(fi);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }
}
