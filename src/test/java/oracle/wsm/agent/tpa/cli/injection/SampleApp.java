/*
 * Builds the sample JAX-WS application as WAR and EAR files with ZipOutputStream and reads
 * archives back into maps of file entries by name. The tests inspect those maps as text, and they
 * hand them to Loader so that the rewritten classes are the ones loaded and checked.
 */
package oracle.wsm.agent.tpa.cli.injection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs the sample JAX-WS application (the test classes of package sample.app) into a WAR and an
 * EAR, directory entries first as jar writes them, and reads archives back.
 */
final class SampleApp {
  /**
   * Holds the non-ASCII characters é and Ω, so a test can see that web.xml is read and written
   * back as UTF-8 even when the default charset is different.
   */
  static final String DISPLAY_NAME = "<display-name>Caf\u00e9 \u03a9</display-name>";
  static final String WEB_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">\n  " + DISPLAY_NAME + "\n"
      + "  <service-ref>\n    <service-ref-name>service/Hello</service-ref-name>\n"
      + "    <service-interface>javax.xml.ws.Service</service-interface>\n  </service-ref>\n</web-app>\n";
  /**
   * The port component links to the HelloService servlet, so the injector has a port-component
   * element to add its handler to.
   */
  static final String WEBSERVICES_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<webservices xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"1.2\">\n"
      + "  <webservice-description>\n    <webservice-description-name>HelloService</webservice-description-name>\n"
      + "    <port-component>\n      <port-component-name>HelloPort</port-component-name>\n"
      + "      <service-impl-bean><servlet-link>HelloService</servlet-link></service-impl-bean>\n"
      + "    </port-component>\n  </webservice-description>\n</webservices>\n";
  /**
   * Ends in a slash, so an entry name is this prefix followed directly by the file name.
   */
  static final String CLASSES = "WEB-INF/classes/sample/app/";

  /** The sample WAR; without the JAX-WS classes it holds only the descriptors. */
  static File war(File file, boolean withJaxwsClasses) throws IOException {
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(warBytes(withJaxwsClasses));
    }
    return file;
  }

  /** An EAR holding the sample WAR as app.war. */
  static File ear(File file) throws IOException {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      // The EAR's own META-INF directory comes first, then the whole sample WAR as the bytes of
      // one entry.
      put(zip, "META-INF/", null);
      put(zip, "app.war", warBytes(true));
    }
    return file;
  }

  private static byte[] warBytes(boolean withJaxwsClasses) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      // Parent directories go in before anything under them, shallowest first;
      // archiveWithoutDirectoryEntriesIsInjected builds an archive without them.
      put(zip, "WEB-INF/", null);
      put(zip, "WEB-INF/classes/", null);
      put(zip, "WEB-INF/classes/sample/", null);
      put(zip, CLASSES, null);
      if (withJaxwsClasses) {
        for (String name : new String[] { "HelloService.class", "HelloClient.class" }) {
          // The class files come from the test classpath, where package sample.app is compiled.
          try (InputStream in = SampleApp.class.getResourceAsStream("/sample/app/" + name)) {
            put(zip, CLASSES + name, read(in));
          }
        }
      }
      put(zip, "WEB-INF/web.xml", WEB_XML.getBytes("UTF-8"));
      put(zip, "WEB-INF/webservices.xml", WEBSERVICES_XML.getBytes("UTF-8"));
    }
    return bytes.toByteArray();
  }

  private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    // A null data value writes an empty entry, which is used for the directory names ending in
    // "/".
    if (data != null) {
      zip.write(data);
    }
    zip.closeEntry();
  }

  /** The file entries of an archive file, by name. */
  static Map<String, byte[]> entries(File archive) throws IOException {
    return entries(Files.readAllBytes(archive.toPath()));
  }

  static Map<String, byte[]> entries(byte[] archive) throws IOException {
    Map<String, byte[]> entries = new HashMap<String, byte[]>();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
        // Directory entries are dropped, so the map holds file entries only.
        if (!entry.isDirectory()) {
          entries.put(entry.getName(), read(zip));
        }
      }
    }
    return entries;
  }

  static String text(Map<String, byte[]> entries, String name) throws IOException {
    // Decodes the entry as UTF-8, the charset the descriptors were written in, whatever the
    // default charset is.
    return new String(entries.get(name), "UTF-8");
  }

  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // On a ZipInputStream each read ends at the end of the current entry, so this returns just one
    // entry's bytes.
    for (int n; (n = in.read(buffer)) > 0;) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  /** Loads the sample classes from the given class files, ahead of the test's own copies. */
  static final class Loader extends ClassLoader {
    private final Map<String, byte[]> entries;

    Loader(Map<String, byte[]> entries) {
      // The parent is the test's own loader, so JDK, javax.jws and test classes that are not in
      // entries resolve there.
      super(SampleApp.class.getClassLoader());
      this.entries = entries;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      // The class name becomes its WAR path, for example sample.app.HelloService to
      // WEB-INF/classes/sample/app/HelloService.class. A hit is defined here before asking the
      // parent, which would return the uninjected copy from the test classpath.
      byte[] bytes = entries.get("WEB-INF/classes/" + name.replace('.', '/') + ".class");
      if (bytes == null) {
        return super.loadClass(name, resolve);
      }
      // The lock and the findLoadedClass check make a second request for the same name return the
      // class already defined, because defineClass refuses a duplicate name.
      synchronized (getClassLoadingLock(name)) {
        Class<?> loaded = findLoadedClass(name);
        return loaded != null ? loaded : defineClass(name, bytes, 0, bytes.length);
      }
    }
  }
}
