package ch.srf.android.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * File helpers: recursive delete, copy and listing.
 */
public class FileUtil {

  /**
   * Turns a file into something else, e.g. a content Uri.
   */
  public interface Converter<T> {
    T convert(File file);
  }

  /**
   * Deletes the file, or the directory with everything in it.
   *
   * @return true when nothing is left
   */
  public static boolean delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    return file.delete() || !file.exists();
  }

  /**
   * Copies a file, or a directory with everything in it, to the target path. Missing parent
   * directories are created; existing files are overwritten.
   */
  public static void copyFromTo(File source, File target) throws IOException {
    if (source.isDirectory()) {
      if (!target.isDirectory() && !target.mkdirs()) {
        throw new IOException("cannot create directory: " + target);
      }
      File[] children = source.listFiles();
      if (children != null) {
        for (File child : children) {
          copyFromTo(child, new File(target, child.getName()));
        }
      }
      return;
    }
    File parent = target.getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
      throw new IOException("cannot create directory: " + parent);
    }
    try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    }
  }

  /**
   * The files (not directories) in the directory and below, each converted.
   */
  public static <T> Collection<T> getFiles(File directory, Converter<T> converter) {
    List<T> result = new ArrayList<>();
    File[] children = directory.listFiles();
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          result.addAll(getFiles(child, converter));
        } else {
          result.add(converter.convert(child));
        }
      }
    }
    return result;
  }
}
