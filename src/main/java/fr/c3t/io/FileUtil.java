/*
 * Wraps file operations so that directory creation, deletion and file creation report failure as
 * false. Only save lets its IOException through to the caller.
 */
package fr.c3t.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

public class FileUtil {
    private static Logger logger = Logger.getLogger(FileUtil.class);

    private FileUtil() {
    }

    public static boolean mkdirs(String directory) {
        return new File(directory).mkdirs();
    }

    public static boolean delete(File file) {
        return file.delete();
    }

    public static boolean createNewFile(File file) {
        try {
            return file.createNewFile();
        } catch (IOException e) {
            logger.error("cannot create file " + file + " ?!", e);
            return false;
        }
    }

    /**
     * Uses the platform's default charset. With append false the file is truncated first, and the
     * writer is closed even when writing fails.
     */
    public static void save(File file, String content, boolean append) throws IOException {
        try (Writer writer = new FileWriter(file, append)) {
            writer.write(content);
        }
    }
}
