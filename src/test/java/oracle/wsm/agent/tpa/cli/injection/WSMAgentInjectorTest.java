/*
 * Drives the injector end to end on the sample application. It runs the injector through
 * ConfigureWSMAgent with a properties file, through WSMAgentInjector.main directly, and in a child
 * JVM. Each test then opens the rewritten archives and checks the handler chain file, the
 * @HandlerChain annotations on the classes, the handlers in the descriptors and the JpsFilter in
 * web.xml. Other tests cover a second run, a class file named by a relative path, console retries,
 * a broken symbolic link and bad inputs.
 */
package oracle.wsm.agent.tpa.cli.injection;

import static oracle.wsm.agent.tpa.ToolRun.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jws.HandlerChain;

import oracle.wsm.agent.tpa.ToolRun;
import oracle.wsm.agent.tpa.cli.injection.utils.AnnotationWriter;
import oracle.wsm.agent.tpa.cli.injection.utils.ZipUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WSMAgentInjectorTest {
  /**
   * These are the handler classes that the descriptors and the chain file must name for each
   * platform.
   */
  private static final String WAS_HANDLER = "oracle.wsm.agent.handler.jaxws.was.WASAgentHandler";
  private static final String JBOSS_HANDLER = "oracle.wsm.agent.handler.jaxws.jboss.JbossAgentHandler";
  private static final String CHAIN_FILE = SampleApp.CLASSES + "owsm_handler_chain.xml";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String injectWithConfig(String platform, File archive) throws Exception {
    // A null archive makes properties() leave ARCHIVE_PATH out of the file, which gives the
    // missing-archive case.
    File config = ToolRun.properties(tmp.newFile(), "PLATFORM_NAME", platform,
        "ARCHIVE_PATH", archive == null ? null : archive.getPath());
    // No lines are typed, so every value has to come from the file.
    return ToolRun.configure(config, "", "inject");
  }

  private static int count(String text, String part) {
    // Splitting with a limit of -1 keeps trailing empty pieces, so pieces minus one is the number
    // of matches: "a,b," split on "," gives 3 pieces and 2 matches. Pattern.quote keeps characters
    // such as "[" in part literal.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void wasInjectionRewritesTheEarsWar() throws Exception {
    File ear = SampleApp.ear(new File(tmp.getRoot(), "app.ear"));
    // Read before injection so it can be compared with the .bak file at the end.
    byte[] original = Files.readAllBytes(ear.toPath());
    injectWithConfig("WAS", ear);

    // Opens the EAR, then the bytes of its app.war entry as a second archive.
    Map<String, byte[]> war = SampleApp.entries(SampleApp.entries(ear).get("app.war"));
    String chain = SampleApp.text(war, CHAIN_FILE);
    assertTrue(chain, chain.contains("<handler-name>WSMAgentHandler</handler-name>"));
    assertTrue(chain, chain.contains("<handler-class>" + WAS_HANDLER + "</handler-class>"));

    ClassLoader loader = new SampleApp.Loader(war);
    Class<?> service = loader.loadClass("sample.app.HelloService");
    Class<?> client = loader.loadClass("sample.app.HelloClient");
    // This proves the injected bytes were loaded, not the test's own copy.
    assertEquals(loader, service.getClassLoader());
    for (Class<?> injected : new Class<?>[] { service, client }) {
      HandlerChain[] chains = injected.getAnnotationsByType(HandlerChain.class);
      assertEquals(injected.getName(), 1, chains.length);
      assertEquals("owsm_handler_chain.xml", chains[0].file());
    }
    // The generic interface survives the rewrite, so the class signature was kept.
    assertTrue(Arrays.toString(service.getGenericInterfaces()), Arrays.asList(service.getGenericInterfaces())
        .toString().contains("java.lang.Comparable<sample.app.HelloService>"));
    // Calling the method shows the rewritten client still loads and runs.
    assertEquals("Hello agent", client.getMethod("call", String.class).invoke(client.newInstance(), "agent"));

    String webservices = SampleApp.text(war, "WEB-INF/webservices.xml");
    // (?s) lets "." cross lines, so the handler must appear somewhere between a port-component's
    // tags.
    assertTrue(webservices, webservices.matches("(?s).*<port-component>.*<handler-class>" + WAS_HANDLER
        + "</handler-class>.*</port-component>.*"));
    String web = SampleApp.text(war, "WEB-INF/web.xml");
    assertTrue(web, web.matches("(?s).*<service-ref>.*<handler-class>" + WAS_HANDLER
        + "</handler-class>.*</service-ref>.*"));
    assertTrue(web, web.matches("(?s).*<filter>\\s*<filter-name>JpsFilter</filter-name>\\s*"
        + "<filter-class>oracle.security.jps.ee.http.JpsFilter</filter-class>\\s*</filter>.*"));
    assertTrue(web, web.matches("(?s).*<filter-mapping>\\s*<filter-name>JpsFilter</filter-name>\\s*"
        + "<url-pattern>/\\*</url-pattern>\\s*</filter-mapping>.*"));
    // The backup holds exactly the bytes the EAR had before injection.
    assertArrayEquals(original, Files.readAllBytes(new File(ear.getPath() + ".bak").toPath()));
  }

  @Test
  public void jbossInjectionWritesTheJaxwsConfigFiles() throws Exception {
    File war = SampleApp.war(new File(tmp.getRoot(), "app.war"), true);
    // Platform and path are given as arguments, with no config file.
    ToolRun.capture("", () -> WSMAgentInjector.main(new String[] { "JBOSS", war.getPath() }));

    Map<String, byte[]> entries = SampleApp.entries(war);
    for (String config : new String[] { "endpoint", "client" }) {
      String xml = SampleApp.text(entries, "META-INF/standard-jaxws-" + config + "-config.xml");
      assertTrue(xml, xml.contains("<javaee:handler-class>" + JBOSS_HANDLER + "</javaee:handler-class>"));
    }
    assertTrue(SampleApp.text(entries, "WEB-INF/web.xml").contains("<filter-name>JpsFilter</filter-name>"));
    // JBoss gets the jaxws config files and no handler chain file.
    assertFalse(entries.containsKey(CHAIN_FILE));
  }

  @Test
  public void runWithALatin1CharsetAndATmpdirEndingInASeparator() throws Exception {
    File ear = SampleApp.ear(new File(tmp.getRoot(), "app.ear"));
    // The child JVM has a Latin-1 default charset and a temp directory ending in a separator, and
    // its output goes to a file so nothing has to read it.
    Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Dfile.encoding=ISO-8859-1", "-Djava.io.tmpdir=" + tmp.newFolder() + File.separator,
        "-cp", System.getProperty("java.class.path"), WSMAgentInjector.class.getName(), "JBOSS", ear.getPath())
        .redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
    assertEquals(0, run.waitFor());

    Map<String, byte[]> entries = SampleApp.entries(ear);
    // For an EAR the config file goes inside the nested WAR, not at the EAR's top level.
    assertFalse(entries.keySet().toString(), entries.containsKey("META-INF/standard-jaxws-endpoint-config.xml"));
    Map<String, byte[]> war = SampleApp.entries(entries.get("app.war"));
    assertTrue(war.keySet().toString(), war.containsKey("META-INF/standard-jaxws-endpoint-config.xml"));
    String web = SampleApp.text(war, "WEB-INF/web.xml");
    // Seeing é and Ω intact shows web.xml was rewritten as UTF-8 and not in the Latin-1 default.
    assertTrue(web, web.contains(SampleApp.DISPLAY_NAME) && web.contains("<filter-name>JpsFilter</filter-name>"));
  }

  @Test
  public void archiveWithoutDirectoryEntriesIsInjected() throws Exception {
    Map<String, byte[]> files = SampleApp.entries(SampleApp.war(new File(tmp.getRoot(), "app.war"), true));
    File war = new File(tmp.getRoot(), "files-only.war");
    // Written from a HashMap, so the entries come in no fixed order and no directory entries
    // exist.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
      for (Map.Entry<String, byte[]> file : files.entrySet()) {
        zip.putNextEntry(new ZipEntry(file.getKey()));
        zip.write(file.getValue());
      }
    }
    String printed = injectWithConfig("WAS", war);
    // The formatter starts each logged line with the level name, so no SEVERE in the output means
    // nothing was logged at that level.
    assertFalse(printed, printed.contains("SEVERE"));
    assertTrue(SampleApp.text(SampleApp.entries(war), CHAIN_FILE).contains(WAS_HANDLER));
  }

  @Test
  public void classFileNamedByARelativePathIsRewritten() throws Exception {
    File classFile = new File(tmp.getRoot(), "HelloService.class");
    Files.copy(getClass().getResourceAsStream("/sample/app/HelloService.class"), classFile.toPath());
    // The path is relative to the working directory, for example a path that leads into the
    // temporary folder.
    String relative = new File("").getAbsoluteFile().toPath().relativize(classFile.toPath()).toString();
    AnnotationWriter.writeAnnotation(relative, WSMAgentInjector.SERVICE, "WAS");
    // ISO-8859-1 maps each byte to one char, so this is a byte search for the file name in the
    // rewritten class.
    assertTrue(new String(Files.readAllBytes(classFile.toPath()), "ISO-8859-1").contains("owsm_handler_chain.xml"));
  }

  @Test
  public void copyOfADirectoryHoldingABrokenLinkFails() throws Exception {
    File dir = tmp.newFolder();
    // The link is still listed in the directory, but its target does not exist.
    Files.createSymbolicLink(new File(dir, "gone").toPath(), new File(tmp.getRoot(), "missing").toPath());
    String printed = ToolRun.capture("", () -> {
      try {
        ZipUtils.copyDirectory(dir, new File(tmp.getRoot(), "copy"));
        // An AssertionError here passes out of capture after the standard streams are restored.
        fail("a listed file that is gone fails the copy");
      } catch (WSMAgentInjectorException expected) {
      }
    });
    assertTrue(printed, printed.contains("WSM-16001"));
  }

  @Test
  public void consoleAsksAgainUntilTypeAndArchiveAreValid() throws Exception {
    File war = SampleApp.war(new File(tmp.getRoot(), "app.war"), true);
    // With no config file every value is typed. A blank line and TOMCAT are refused and "was" is
    // accepted, which makes 3 type prompts. none.war does not exist and draws one reenter message,
    // then the WAR is accepted, which makes 2 archive prompts.
    String printed = ToolRun.configure(null,
        "\nTOMCAT\nwas\n" + new File(tmp.getRoot(), "none.war") + "\n" + war + "\n", "inject");

    assertEquals(printed, 3, count(printed, text("PROVISION_APP_SERVER", "[WAS/JBOSS]")));
    assertEquals(printed, 2, count(printed, text("INJECT_AGENT_INPUT")));
    assertEquals(printed, 1, count(printed, text("INJECT_AGENT_INPUT_REENTER")));
    assertTrue(SampleApp.text(SampleApp.entries(war), CHAIN_FILE).contains(WAS_HANDLER));
  }

  @Test
  public void archiveWithoutJaxwsClassesIsLeftAsItWas() throws Exception {
    File war = SampleApp.war(new File(tmp.getRoot(), "plain.war"), false);
    byte[] original = Files.readAllBytes(war.toPath());
    String printed = injectWithConfig("WAS", war);

    // The error is printed with its text, and the archive keeps its exact bytes.
    assertTrue(printed, printed.contains("WSM-16003: " + text("WSM-16003")));
    assertTrue(printed, printed.trim().endsWith(text("ERROR_IN_INJECTING_MESSAGE")));
    assertArrayEquals(original, Files.readAllBytes(war.toPath()));
  }

  @Test
  public void secondWasRunAddsNoSecondHandlerOrFilter() throws Exception {
    File war = SampleApp.war(new File(tmp.getRoot(), "app.war"), true);
    injectWithConfig("WAS", war);
    // The second run over the already injected WAR must add nothing: each of the handler, the
    // filter and the annotation is counted once below.
    String printed = injectWithConfig("WAS", war);
    assertFalse(printed, printed.contains("SEVERE"));

    Map<String, byte[]> entries = SampleApp.entries(war);
    String web = SampleApp.text(entries, "WEB-INF/web.xml");
    assertEquals(web, 1, count(web, "<handler-name>WSMAgentHandler</handler-name>"));
    assertEquals(web, 1, count(web, "<filter>"));
    assertEquals(1, count(SampleApp.text(entries, "WEB-INF/webservices.xml"), "WSMAgentHandler"));
    assertEquals(1, count(SampleApp.text(entries, CHAIN_FILE), "WSMAgentHandler"));
    Class<?> service = new SampleApp.Loader(entries).loadClass("sample.app.HelloService");
    assertEquals(1, service.getAnnotationsByType(HandlerChain.class).length);
  }

  @Test
  public void badInputsEndWithTheirErrors() throws Exception {
    String printed = ToolRun.capture("", () -> {
      try {
        // An unsupported platform is refused with a thrown exception, and its code is also
        // printed.
        WSMAgentInjector.main(new String[] { "TOMCAT", "app.war" });
        fail("an unsupported platform is refused");
      } catch (WSMAgentInjectorException expected) {
      }
    });
    assertTrue(printed, printed.contains("WSM-16005: " + text("WSM-16005")));

    // Covers the missing archive path, then a path that does not exist, and each ends with the
    // injection error line.
    printed = injectWithConfig("JBOSS", null);
    assertTrue(printed, printed.contains("WSM-16004: " + text("WSM-16004")));
    assertTrue(printed, printed.trim().endsWith(text("ERROR_IN_INJECTING_MESSAGE")));

    printed = injectWithConfig("WAS", new File(tmp.getRoot(), "missing.ear"));
    assertTrue(printed, printed.contains("WSM-16002: " + text("WSM-16002")));
    assertTrue(printed, printed.trim().endsWith(text("ERROR_IN_INJECTING_MESSAGE")));
  }
}
