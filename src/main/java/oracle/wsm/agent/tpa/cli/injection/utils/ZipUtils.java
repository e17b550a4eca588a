/*
 * Extracts an archive into a directory and zips a directory back into an archive, so the files can
 * be changed in between. On extraction, nested war entries become directories of the same name;
 * when zipping, directories ending in .war become nested war archives again. Copy and delete
 * helpers work on whole trees, and failures surface as WSMAgentInjectorException.
 */
package oracle.wsm.agent.tpa.cli.injection.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import oracle.wsm.agent.tpa.cli.injection.WSMAgentInjectorException;

public class ZipUtils {

  /**
   * Copies in 1024-byte chunks until read returns -1, then closes both streams, also when the copy
   * fails. Callers must not reuse either stream afterwards. Failures are wrapped without calling
   * log().
   */
  private static final void copyInputStream(InputStream in, OutputStream out) throws WSMAgentInjectorException {
    byte[] buffer = new byte[1024];
    int len;
    try (InputStream source = in; OutputStream target = out) {
      while ((len = source.read(buffer)) >= 0) {
        target.write(buffer, 0, len);
      }
    } catch (IOException e) {
      throw new WSMAgentInjectorException("Error Copying Input STream", e);
    }
  }

  /**
   * copyInputStream already closes both streams, and the second close from this try block has no
   * effect on file streams. A WSMAgentInjectorException from the copy passes through unlogged,
   * while a file that cannot be opened is reported with its message only.
   */
  public static final void copyFile(File src, File dest) throws WSMAgentInjectorException {
    try (FileInputStream fis = new FileInputStream(src);
         FileOutputStream fos = new FileOutputStream(dest)) {
      copyInputStream(fis, fos);
    } catch (FileNotFoundException e) {
      throw new WSMAgentInjectorException("WSM-16001", e.getMessage()).log();
    } catch (IOException e) {
      throw new WSMAgentInjectorException("WSM-16001", e).log();
    }
  }

  /**
   * Anything already in destDirectory is deleted first, so the result holds only this archive's
   * contents.
   */
  public static final void unzipArchive(String fileName, String destDirectory) throws WSMAgentInjectorException {
    File fl = new File(destDirectory);
    deleteDir(fl);
    fl.mkdir();
    unzip(fileName, destDirectory);
  }

  /**
   * Each entry is checked to lie under dest before anything is written for it. Plain files are
   * copied out, entries whose names end in war are expanded, and the rest are made as directories.
   */
  private static void unzip(String archive, String dest) throws WSMAgentInjectorException {
    try (ZipFile zipFile = new ZipFile(archive)) {
      Enumeration entries = zipFile.entries();

      while (entries.hasMoreElements()) {
        ZipEntry entry = (ZipEntry)entries.nextElement();
        checkEntryPath(dest, entry.getName());
        if (!entry.isDirectory() && !entry.getName().endsWith(".war")) {
          // The parent directories are made here, since an archive need not hold an entry for each
          // directory, nor list it first.
          new File(dest + "/" + entry.getName()).getParentFile().mkdirs();
          new File(dest + "/" + entry.getName()).createNewFile();
          // copyInputStream closes both the entry stream and the output file, so each file is
          // complete and closed before the next entry.
          copyInputStream(zipFile.getInputStream(entry),
                          new BufferedOutputStream(
                            new FileOutputStream(new File(dest + "/" + entry.getName()))));
        } else if (entry.getName().endsWith("war")) {
          // nested archives are extracted into a directory named after the archive
          File f = new File(dest + "/" + entry.getName() + ".dir");
          f.mkdirs();

          // For a top-level entry app.war, the bytes go to dest/app.war.dir/app.war and that copy
          // is extracted into dest/app.war.dir. The directory is then renamed to dest/app.war, and
          // the copied archive inside it is deleted, leaving a directory in place of the war.
          copyInputStream(zipFile.getInputStream(entry),
                          new BufferedOutputStream(new FileOutputStream(new File(dest +
                                                                                 "/" +
                                                                                 entry.getName() +
                                                                                 ".dir/" +
                                                                                 entry.getName()))));
          unzip(f.getAbsolutePath() + "/" + entry.getName(), dest + "/" + entry.getName() +
                ".dir");
          f.renameTo(new File(dest + "/" + entry.getName()));
          File fl =
            new File(dest + "/" + entry.getName() + "/" + entry.getName());
          fl.delete();
        } else {
          new File(dest + "/" + entry.getName()).mkdirs();
        }
      }
    } catch (IOException ioe) {
      throw new WSMAgentInjectorException("WSM-16001", ioe).log();
    }
  }


  /**
   * Canonical paths resolve .. segments, so with dest /tmp/x the entry ../y becomes /tmp/y and is
   * refused. Appending the separator keeps a sibling such as /tmp/xy from passing as a prefix. The
   * IOException is caught in unzip and wrapped.
   */
  private static void checkEntryPath(String dest, String entryName) throws IOException {
    String basePath = new File(dest).getCanonicalPath();
    String targetPath = new File(dest + "/" + entryName).getCanonicalPath();
    if (!targetPath.equals(basePath) &&
        !targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
      throw new IOException("Archive entry is outside of the target directory: " + entryName);
    }
  }

  /**
   * Deletes depth-first and stops at the first child that cannot be removed, returning false and
   * leaving the rest; a path that does not exist also gives false.
   */
  private static boolean deleteDir(File dir) {
    if (dir.isDirectory()) {
      String[] children = dir.list();
      for (int i = 0; i < children.length; i++) {
        boolean success = deleteDir(new File(dir, children[i]));
        if (!success) {
          return false;
        }
      }
    }
    return dir.delete();
  }


  public static void zipArchive(String archive, String zipDirectory) throws WSMAgentInjectorException {
    try {
      FileOutputStream fout = new FileOutputStream(archive);
      try (ZipOutputStream zout = new ZipOutputStream(fout)) {
        File fileSource = new File(zipDirectory);
        zipDirectory(zout, fileSource, zipDirectory);
      }

    } catch (IOException ioe) {
      throw new WSMAgentInjectorException("WSM-16001", ioe).log();
    }
  }

  /**
   * Entry names are the absolute path with sourceDir and one separator cut off, so sourceDir must
   * be the root's absolute path without a trailing separator. For example, with /work/ear, the
   * file /work/ear/META-INF/application.xml becomes META-INF/application.xml.
   */
  private static void zipDirectory(ZipOutputStream zout, File fileSource,
                                   String sourceDir) throws WSMAgentInjectorException {
    File[] files = fileSource.listFiles();
    for (int i = 0; i < files.length; i++) {
      if (!files[i].isDirectory() && !files[i].getName().endsWith(".war")) {
        try {
          byte[] buffer = new byte[1024];
          FileInputStream fin = new FileInputStream(files[i]);
          String absPath = files[i].getAbsolutePath();
          String relativePathPos =
            absPath.substring(sourceDir.length() + 1);
          zout.putNextEntry(new ZipEntry(relativePathPos));
          int length;
          while ((length = fin.read(buffer)) > 0) {
            zout.write(buffer, 0, length);
          }
          zout.closeEntry();

          fin.close();
        } catch (IOException ioe) {
          throw new WSMAgentInjectorException("WSM-16001", ioe).log();
        }
      } else if (files[i].getName().endsWith(".war")) {
        try {
          // the extracted war directory is zipped back into a war archive
          copyDirectory(files[i], new File(files[i].getAbsolutePath() + ".bak"));
          deleteDir(files[i]);
          ZipOutputStream zosWar = new ZipOutputStream(new FileOutputStream(files[i]));
          zipDirectory(zosWar,
                       new File(files[i].getAbsolutePath() + ".bak"),
                       files[i].getAbsolutePath() + ".bak");
          zosWar.close();

          FileInputStream fin = new FileInputStream(files[i]);
          String absPath = files[i].getAbsolutePath();
          String relativePathPos = absPath.substring(sourceDir.length() + 1);
          byte[] buffer = new byte[1024];
          zout.putNextEntry(new ZipEntry(relativePathPos));
          int length;
          while ((length = fin.read(buffer)) > 0) {
            zout.write(buffer, 0, length);
          }
          zout.closeEntry();
          fin.close();

        } catch (IOException ioe) {
          throw new WSMAgentInjectorException("Error Zipping",ioe);
        }

      } else {
        try {
          String absPath = files[i].getAbsolutePath();
          String relativePathPos =
            absPath.substring(sourceDir.length() + 1);
          // A trailing slash marks a directory entry; the recursion keeps the original sourceDir
          // so nested names stay relative to the top root.
          zout.putNextEntry(new ZipEntry(relativePathPos + "/"));
          zout.closeEntry();
        } catch (IOException ioe) {
          throw new WSMAgentInjectorException("WSM-16001", ioe).log();
        }
        zipDirectory(zout, files[i], sourceDir);
      }
    }
  }

  /**
   * Recurses through the tree, creating each destination directory before filling it; since mkdir
   * makes only one level, the parent of dstPath must already exist. Existing destination files are
   * overwritten.
   */
  public static void copyDirectory(File srcPath,
                                   File dstPath) throws WSMAgentInjectorException {
    if (srcPath.isDirectory()) {
      if (!dstPath.exists()) {
        dstPath.mkdir();
      }
      String[] files = srcPath.list();
      for (int i = 0; i < files.length; i++) {
        copyDirectory(new File(srcPath, files[i]),
                      new File(dstPath, files[i]));
      }
    } else {
      if (!srcPath.exists()) {
        // A listed file that is gone, such as a broken link, fails the copy as copyFile would.
        throw new WSMAgentInjectorException("WSM-16001", new FileNotFoundException(srcPath.getPath())).log();
      } else {
        copyFile(srcPath, dstPath);
      }
    }

  }

  /**
   * Unlike deleteDir, it keeps going after failures and ignores each child's result; the return
   * value reports only whether path itself was removed.
   */
  public static boolean deleteDirectory(File path) {
    if (path.exists()) {
      File[] files = path.listFiles();
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          deleteDirectory(files[i]);
        } else {
          files[i].delete();
        }
      }
    }
    return (path.delete());
  }


}
