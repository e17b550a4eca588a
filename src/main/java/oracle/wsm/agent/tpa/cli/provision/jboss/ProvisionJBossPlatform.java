/*
 * Provisions a JBoss server directory with the WSM agent. It merges XML fragments from classpath
 * resources into the server's configuration files, writes property and start-up files, and copies
 * configuration and a startup/shutdown archive from the common components home. provisionJBoss
 * drives the flow: it skips servers whose jboss-service.xml already lists the agent jar, backs up
 * the four XML files it edits, runs the configuration steps, then writes the edited documents and
 * the policy settings. The XML edits are made on parsed DOM documents collected in modifyFilesMap
 * and reach disk only after every configuration step has returned, while the other steps write
 * files directly. On a PlatformSupportException the backups are copied back and created files are
 * deleted, with createBinDir deciding how much of the bin directory to remove.
 */
package oracle.wsm.agent.tpa.cli.provision.jboss;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.wsm.agent.tpa.LogSystemOut;
import oracle.wsm.agent.tpa.cli.provision.ProvisionPlatform;
import oracle.wsm.agent.tpa.cli.provision.ProvisionUtils;
import oracle.wsm.common.platformsupport.PlatformSupportException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProvisionJBossPlatform extends ProvisionPlatform {
  /**
   * Class name that configJpsDeployer writes into the class attribute of the
   * ClassLoaderDescribeDeployer bean in deployers.xml.
   */
  private final static String jpsDdeployerClass =
    "oracle.security.jps.jboss.JpsJBossClassLoaderDescribeDeployer";

  /**
   * Marker jar name; isProvisioned treats a server as provisioned only when some classpath
   * element's archives attribute equals this string exactly, so an attribute listing several
   * archives does not count.
   */
  private final static String WSM_AGENT_JBOSS_JAR = "wsm-agent-jboss.jar";
  
  /* Holds references to all the modified Files */
  private HashMap<Document, File> modifyFilesMap = new HashMap<Document, File>();

  // setting defaults
  private boolean createBinDir = false;

  /**
   * Names of the classpath resources, looked up by loadResource, that hold the fragments merged
   * into jboss-service.xml, login-config.xml and security-deployer-jboss-beans.xml.
   */
  private final static String JBOSS_SERVICE_XML =
    "jboss-tpa-classpath.xml";
  private final static String LOGIN_CONFIG_XML = "login-config.xml";
  private final static String SECURITY_DEPLOYER_XML =
    "security-deployer-jboss-beans.xml";
  private final static String BOOTSTRAP_DEPLOYERS_XML = "deployers.xml";
  /**
   * Platform separator, so every path constant below is built for the host OS; each path starts
   * with a separator and is appended directly to a server or home directory string.
   */
  private final static String FILE_SEPERATOR =
    System.getProperty("file.separator");


  // PATHS
  private final static String JBOSS_SERVICE_XML_PATH = FILE_SEPERATOR + "conf" +
    FILE_SEPERATOR + "jboss-service.xml";
  private final static String LOGIN_CONFIG_XML_PATH = FILE_SEPERATOR + "conf" +
    FILE_SEPERATOR + "login-config.xml";
  private final static String SECURITY_DEPLOYER_XML_PATH = FILE_SEPERATOR +
    "deployers" + FILE_SEPERATOR + "security-deployer-jboss-beans.xml";
  private final static String BOOTSTRAP_DEPLOYERS_XML_PATH = FILE_SEPERATOR +
    "conf" + FILE_SEPERATOR + "bootstrap" + FILE_SEPERATOR + "deployers.xml";
  private final static String SERVER_PROPERTIES_PATH = FILE_SEPERATOR + "conf" +
    FILE_SEPERATOR + "server.properties";
  private final static String BIN_DIR = FILE_SEPERATOR + "bin";
  private final static String START_JBOSS_FILE = "startJBoss.sh";
  private final static String START_JBOSS_PATH = BIN_DIR + FILE_SEPERATOR +
    START_JBOSS_FILE;
  /**
   * server.properties, tpa.properties and startJBoss.sh go under the server directory, while
   * RUN_CONF_PATH is appended to the JBoss home instead, both when the file is created and when it
   * is deleted on rollback.
   */
  private final static String RUN_CONF_FILE = "run.conf.sh";
  private final static String RUN_CONF_PATH = BIN_DIR + FILE_SEPERATOR +
    RUN_CONF_FILE;
  private final static String TPA_PROPERTIES_PATH =
    BIN_DIR + FILE_SEPERATOR + "tpa.properties";
  private final static String FMWCONFIG_PATH =
    FILE_SEPERATOR + "conf" + FILE_SEPERATOR + "fmwconfig";
  private final static String DOMAIN_CONFIG =
    FILE_SEPERATOR + "domain_config";
  /**
   * DOMAIN_CONFIG doubles as the marker copyDomainConfigFiles looks for in source paths;
   * DOMAIN_CONFIG_PATH is the target under the server, e.g. /conf/fmwconfig/domain_config on Unix.
   */
  private final static String DOMAIN_CONFIG_PATH =
    FILE_SEPERATOR + "conf" + FILE_SEPERATOR + "fmwconfig" + DOMAIN_CONFIG;


  // Srevice XML tags
  private final static String CLASSPATH_ELEMENT = "classpath";
  private final static String APPLICATION_POLICY_ELEMENT = "application-policy";
  private final static String BEAN_ELEMENT = "bean";
  private final static String ROOT_ELEMENT = "root";
  private final static String CLASSLOADER_ELEMENT = "classloader";

  private final static String DEPLOYERS_CLASSLOADER_ATTRIBUTE =
    "deployers-classloader";
  private final static String CLASSLOADER_DESCRIPTOR_DEPLOYER_ATTRIBUTE =
    "ClassLoaderDescribeDeployer";

  /**
   * Appended to the common components home to form the text of the root entry added to
   * deployers.xml.
   */
  private final static String JPS_DEPLOYERS_PATH =
    FILE_SEPERATOR + "modules" + FILE_SEPERATOR + "oracle.jps_11.1.1" +
    FILE_SEPERATOR + "jps-jboss-deployer.jar";

  /**
   * Source of the startup/shutdown archive under the common components home and its destination
   * under the server's deploy directory; copyFile copies it as a single file.
   */
  private final static String TPA_SAR_COMMON_COMP_PATH =
    FILE_SEPERATOR + "owsm" + FILE_SEPERATOR + "config" + FILE_SEPERATOR +
    "jboss" + FILE_SEPERATOR + "jboss-tpa-ServerStartupShutdown.sar";
  private final static String TPA_SAR_SERVER_PATH =
    FILE_SEPERATOR + "deploy" + FILE_SEPERATOR +
    "jboss-tpa-ServerStartupShutdown.sar";

  /**
   * java.policy lives inside the server's domain_config directory, so it sits under the fmwconfig
   * tree that rollback removes.
   */
  private final static String JAVA_POLICY_PATH =
    DOMAIN_CONFIG_PATH + FILE_SEPERATOR + "java.policy";



  @Override
  public void provision() throws PlatformSupportException {
    // Gathers the inputs through the inherited getUserInputs, then provisions; the overload below
    // takes them from a Properties object instead.
    getUserInputs("JBOSS");
    // Provisioning JBoss Server
    provisionJBoss();
  }

  @Override
  public void provision(Properties properties) throws PlatformSupportException {
    getUserInputs("JBOSS", properties);
    // Provisioning JBoss Server
    provisionJBoss();
  }

  // Provisions the specific JBoss Server
  public void provisionJBoss() throws PlatformSupportException {
    String jbossServerDirectory = getServerDirectory();
    // An empty or blank server directory falls back to the server home, then SERVER_DIR, a
    // separator and the server name.
    if (jbossServerDirectory == null ||
        jbossServerDirectory.trim().length() == 0)
      jbossServerDirectory =
        getServerHome() + SERVER_DIR + FILE_SEPERATOR + getServerName();
    // The check parses conf/jboss-service.xml, so that file must already exist; a missing or
    // unreadable file is reported as a PlatformSupportException before anything is touched.
    if (!isProvisioned(jbossServerDirectory)) {
      LogSystemOut.printMessage("PROVISIONING_STATUS_MESSAGE",
                                "Server : " + getServerName());
      // Backup runs outside the try, so a failed backup is thrown without any restore; at that
      // point no configuration file has been modified.
      backupProvisioningFiles(jbossServerDirectory);
      try {
        provisionJBossServer(jbossServerDirectory);
        // XML edits reach disk only here, after every step of provisionJBossServer returned;
        // java.policy is configured last, and a failure there still triggers the full restore.
        writeModifiedFiles(jbossServerDirectory);
        // Configure java.policy file
        ProvisionUtils.configureJavaPolicy(jbossServerDirectory +
                                           JAVA_POLICY_PATH,
                                           getCommonComponentsHome());
      } catch (PlatformSupportException pse) {
        // Copies back the .bak files and deletes what provisioning created, then rethrows the
        // original exception unchanged.
        restoreProvisioningFiles(jbossServerDirectory);
        throw pse;
      }
      LogSystemOut.printMessage("PROVISIONING_SUCCESSFUL", getServerName());
    } else {
      LogSystemOut.printMessage("PROVISIONING_JBOSS_ALREADY_EXISTS",
                                getServerName());
    }
  }

  private boolean isProvisioned(String jbossServerDirectory) throws PlatformSupportException {
    try {
      // Checking if service.xml has WSM Agent jar entry.
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc =
        db.parse(new File(jbossServerDirectory + JBOSS_SERVICE_XML_PATH));
      doc.getDocumentElement().normalize();
      // getElementsByTagName matches classpath elements at any depth; an element without an
      // archives attribute yields an empty string, which never matches.
      NodeList list = doc.getElementsByTagName(CLASSPATH_ELEMENT);

      //Uses List Index, instead of iter, so that breaking the loop gets easier.
      boolean isProvisioned = false;
      for (int count = 0; count < list.getLength() && !isProvisioned; count++) {
        Element elem = (Element)list.item(count);
        if (elem.getAttribute("archives").equals(WSM_AGENT_JBOSS_JAR))
          isProvisioned = true;
      }
      return isProvisioned;
    } catch (SAXException e) {
      // Parse and parser setup errors map to WSM-17017 and file access errors to WSM-17027, the
      // same mapping configXML and configJpsDeployer use.
      throw new PlatformSupportException("WSM-17017",
                                         e).log();

    } catch (IOException e) {
      throw new PlatformSupportException("WSM-17027",
                                         e).log();

    } catch (ParserConfigurationException e) {
      throw new PlatformSupportException("WSM-17017",
                                         e).log();

    }
  }

  /**
   * Iterates through modifyFilesMap and writes the modified xml documents to
   * corresponding files
   * @throws PlatformSupportException In case of parser, transformation errors
   * or IO errors
   */
  private void writeModifiedFiles(String jbossServerDirectory) throws PlatformSupportException {
    // Iteration follows HashMap order, so the order in which the documents are written is
    // unspecified; each write is independent of the others.
    Iterator<Document> iter = modifyFilesMap.keySet().iterator();
    while (iter.hasNext()) {
      Document docToWrite = iter.next();
      File filetoWrite = modifyFilesMap.get(docToWrite);
      writeXMLDoc(docToWrite, filetoWrite);
    }
    // Policy manager settings go into the server's domain_config directory, which copyConfigs
    // created during provisionJBossServer, so this must run after it.
    ProvisionUtils.configurePM(jbossServerDirectory + DOMAIN_CONFIG_PATH +
                               FILE_SEPERATOR, getPmURL(), getPmCsfKey());
  }

  // Method called to provision to the specific server
  private void provisionJBossServer(String jbossServerDirectory) throws PlatformSupportException {
    // Sets JPS classloder classpath into service.xml.
    configServerClasspath(jbossServerDirectory, getCommonComponentsHome());
    // Configures OPSS application policy in login-config.xml
    configOpssAppPolicy(jbossServerDirectory, getCommonComponentsHome());
    // Configures OPSS in security-deployer-jboss-Beans.xml
    configOpssDeployer(jbossServerDirectory, getCommonComponentsHome());
    // Configures JPS deployer in deployers.xml
    configJpsDeployer(jbossServerDirectory, getCommonComponentsHome());
    // Creates server.properties file and copies startJBoss and run.confsh files.
    createServerProps(jbossServerDirectory, getCommonComponentsHome(),
                      getServerHome(), getServerName());
    // Copies domain_config directory, except WAS config files
    copyConfigs(jbossServerDirectory, getCommonComponentsHome());
    // Copy the Service starup and shutdown configurations
    copyFile(new File(getCommonComponentsHome() +
                      TPA_SAR_COMMON_COMP_PATH),
             new File(jbossServerDirectory + TPA_SAR_SERVER_PATH));
  }

  private void backupProvisioningFiles(String jbossServerDirectory) throws PlatformSupportException {
    // Each of the four XML files is copied to a sibling with .bak appended; copyFile throws if a
    // source is missing, which aborts provisioning before any edit.
    copyFile(new File(jbossServerDirectory + JBOSS_SERVICE_XML_PATH),
             new File(jbossServerDirectory + JBOSS_SERVICE_XML_PATH + ".bak"));
    copyFile(new File(jbossServerDirectory + LOGIN_CONFIG_XML_PATH),
             new File(jbossServerDirectory + LOGIN_CONFIG_XML_PATH + ".bak"));
    copyFile(new File(jbossServerDirectory + SECURITY_DEPLOYER_XML_PATH),
             new File(jbossServerDirectory + SECURITY_DEPLOYER_XML_PATH +
                      ".bak"));
    copyFile(new File(jbossServerDirectory + BOOTSTRAP_DEPLOYERS_XML_PATH),
             new File(jbossServerDirectory + BOOTSTRAP_DEPLOYERS_XML_PATH +
                      ".bak"));
  }

  private void restoreProvisioningFiles(String jbossServerDirectory) throws PlatformSupportException {
    // Restores in the same order as the backups, deleting each .bak after copying it back; a
    // missing .bak makes copyFile throw, which stops the remaining cleanup.
    copyFile(new File(jbossServerDirectory + JBOSS_SERVICE_XML_PATH + ".bak"),
             new File(jbossServerDirectory + JBOSS_SERVICE_XML_PATH));
    deleteFile(new File(jbossServerDirectory + JBOSS_SERVICE_XML_PATH +
                        ".bak"));
    copyFile(new File(jbossServerDirectory + LOGIN_CONFIG_XML_PATH + ".bak"),
             new File(jbossServerDirectory + LOGIN_CONFIG_XML_PATH));
    deleteFile(new File(jbossServerDirectory + LOGIN_CONFIG_XML_PATH + ".bak"));
    copyFile(new File(jbossServerDirectory + SECURITY_DEPLOYER_XML_PATH +
                      ".bak"),
             new File(jbossServerDirectory + SECURITY_DEPLOYER_XML_PATH));
    deleteFile(new File(jbossServerDirectory + SECURITY_DEPLOYER_XML_PATH +
                        ".bak"));
    copyFile(new File(jbossServerDirectory + BOOTSTRAP_DEPLOYERS_XML_PATH +
                      ".bak"),
             new File(jbossServerDirectory + BOOTSTRAP_DEPLOYERS_XML_PATH));
    deleteFile(new File(jbossServerDirectory + BOOTSTRAP_DEPLOYERS_XML_PATH +
                        ".bak"));

    // Delete transient files
    deleteFile(new File(jbossServerDirectory + SERVER_PROPERTIES_PATH));
    // run.conf.sh was written under the JBoss home rather than the server directory, so it is
    // deleted from there.
    deleteFile(new File(getServerHome() + RUN_CONF_PATH));
    // Delete fmwconfig contents
    deleteFile(new File(jbossServerDirectory + FMWCONFIG_PATH));
    // Delete bin contents if created by installer
    if (createBinDir) {
      // The bin directory is removed only if createServerProps created it, so an existing bin
      // directory is never deleted; from an existing one only the files written into it go.
      deleteFile(new File(jbossServerDirectory + BIN_DIR));
    } else {
      // Removes only the two files createServerProps wrote into an existing bin directory;
      // run.conf.sh was already handled above.
      deleteFile(new File(jbossServerDirectory + START_JBOSS_PATH));
      deleteFile(new File(jbossServerDirectory + TPA_PROPERTIES_PATH));
    }
    deleteFile(new File(jbossServerDirectory + TPA_SAR_SERVER_PATH));
    // java.policy sits under fmwconfig, which was deleted above, so here deleteFile usually finds
    // nothing and its exists check returns without action.
    deleteFile(new File(jbossServerDirectory + JAVA_POLICY_PATH));
  }

  /**
   * Deletes a file, or a directory with all its contents; a missing path is ignored and the result
   * of delete is not checked.
   */
  private void deleteFile(File file) {
    if (file.exists()) {
      if (file.isDirectory()) {
        deleteDirectory(file);
      } else {
        file.delete();
      }
    }
  }

  // Copies the needed configs from common components to server.
  private void copyConfigs(String jbossServerDirectory,
                           String common_components_home) throws PlatformSupportException {
    // Creating fmwconfig directory
    new File(jbossServerDirectory + FMWCONFIG_PATH).mkdir();

    // Creating domain_config directory
    new File(jbossServerDirectory + DOMAIN_CONFIG_PATH).mkdir();

    // Copying the configs from common components to server
    copyDomainConfigFiles(new File(common_components_home),
                          jbossServerDirectory);
  }

  /**
   * Walks the tree under fileObject depth first and copies matching files into the server's
   * domain_config by name alone, so subdirectory structure is not kept. Generic files are copied
   * only when no file of that name exists yet, while files under the JBoss subdirectory are always
   * copied and overwrite. So a JBoss-specific file wins whatever order listFiles returns: if it
   * comes first the generic one is skipped, and if it comes second it overwrites the generic one.
   */
  public void copyDomainConfigFiles(File fileObject,
                                    String jbossServerDirectory) throws PlatformSupportException {
    if (fileObject.isDirectory()) {
      File[] allFiles = fileObject.listFiles();
      for (File aFile : allFiles) {
        copyDomainConfigFiles(aFile, jbossServerDirectory);
      }
    } else {
      // Matching is by substring of the absolute path: a file under any domain_config directory
      // qualifies, unless domain_config is followed by the lower-cased WAS_PLATFORM or
      // JBOSS_PLATFORM name and a separator.
      if (fileObject.isFile()) {
        // if file is a configuration file and not a WAS or JBoss specific conf file
        if (fileObject.getAbsolutePath().contains(DOMAIN_CONFIG +
                                                  FILE_SEPERATOR) &&
            !fileObject.getAbsolutePath().contains(DOMAIN_CONFIG +
                                                   FILE_SEPERATOR +
                                                   WAS_PLATFORM.toLowerCase() +
                                                   FILE_SEPERATOR) &&
            !fileObject.getAbsolutePath().contains(DOMAIN_CONFIG +
                                                   FILE_SEPERATOR +
                                                   JBOSS_PLATFORM.toLowerCase() +
                                                   FILE_SEPERATOR)) {
          if (!(new File(jbossServerDirectory + DOMAIN_CONFIG_PATH +
                         FILE_SEPERATOR + fileObject.getName())).exists())
            copyFile(fileObject, new File(jbossServerDirectory +
                                          DOMAIN_CONFIG_PATH + FILE_SEPERATOR +
                                          fileObject.getName()));
        }
        // Since we are in JBoss Server copy the JBoss specific configs into domain_config
        if (fileObject.getAbsolutePath().contains(DOMAIN_CONFIG +
                                                  FILE_SEPERATOR +
                                                  JBOSS_PLATFORM.toLowerCase() +
                                                  FILE_SEPERATOR)) {
          // No existence check here, so this copy replaces any generic file of the same name
          // already copied.
          copyFile(fileObject, new File(jbossServerDirectory +
                                        DOMAIN_CONFIG_PATH + FILE_SEPERATOR +
                                        fileObject.getName()));
        }
      }
    }
  }


  // Creates the server.properties file in the specified server
  private void createServerProps(String jbossServerDirectory,
                                 String commonComponentsHome,
                                 String jbossHome,
                                 String jbossServerName) throws PlatformSupportException {
    try {
      // Writing server.properties
      StringBuffer sb = new StringBuffer();
      // With home /opt/jboss, the base url becomes file:/opt/jboss followed by SERVER_DIR; the
      // last property has no trailing newline.
      sb.append("jboss.server.base.url=file:" + jbossHome + SERVER_DIR + "\n");
      sb.append("jboss.server.base.dir=" + jbossHome + SERVER_DIR + "\n");
      sb.append("jboss.server.name=" + jbossServerName);
      FileWriter writer =
        new FileWriter(jbossServerDirectory + SERVER_PROPERTIES_PATH);
      // The writer is closed in finally so a failed write does not leave the file open; the
      // IOException still reaches the outer catch.
      try {
        writer.write(sb.toString());
      } finally {
        writer.close();
      }


      // Copy startJBoss file
      File binDir = new File(jbossServerDirectory + BIN_DIR);
      // Records that the bin directory was created here, so restoreProvisioningFiles may later
      // delete the whole directory; nothing in this class resets the flag to false.
      if (!binDir.exists()) {
        createBinDir = true;
        new File(jbossServerDirectory + BIN_DIR).mkdir();
      }

      // startJBoss.sh is copied verbatim from the classpath resource of the same name; createFile
      // closes the stream.
      InputStream fileStream = loadResource(START_JBOSS_FILE);
      // Creating startJBossFile
      createFile(fileStream, new File(jbossServerDirectory + START_JBOSS_PATH));

      // Copying RUN_CONF file
      fileStream = loadResource(RUN_CONF_FILE);
      // Creating the run configuration file
      createFile(fileStream, new File(jbossHome + RUN_CONF_PATH));


      // Creating tpa.properties
      sb = new StringBuffer();
      sb.append("JBOSS_HOME=" + jbossHome + "\n");
      sb.append("SERVER_DIRECTORY=" + jbossServerDirectory + "\n");
      sb.append("RUN_CONF=" + jbossHome + RUN_CONF_PATH + "\n");
      sb.append("COMMON_COMPONENTS_HOME=" + commonComponentsHome);
      writer = new FileWriter(jbossServerDirectory + TPA_PROPERTIES_PATH);
      try {
        writer.write(sb.toString());
      } finally {
        writer.close();
      }
    } catch (IOException ioe) {
      // Write failures of the property files become WSM-17017; failures from loadResource and
      // createFile already arrive as PlatformSupportException and pass through.
      throw new PlatformSupportException("WSM-17017", ioe).log();
    }

  }

  // Method for config jboss-service.xml
  private void configServerClasspath(String jbossServerDirectory,
                                     String commonComponentsHome) throws PlatformSupportException {


    // The three config methods differ only in target path, resource name and the tag whose blocks
    // are merged; configXML does the merge and keeps the document in memory.
    File destFile = new File(jbossServerDirectory + JBOSS_SERVICE_XML_PATH);
    InputStream xmlStream = loadResource(JBOSS_SERVICE_XML);
    configXML(jbossServerDirectory, xmlStream, destFile, CLASSPATH_ELEMENT);
  }

  // Method for config login-config.xml
  private void configOpssAppPolicy(String jbossServerDirectory,
                                   String commonComponentsHome) throws PlatformSupportException {

    File destFile = new File(jbossServerDirectory + LOGIN_CONFIG_XML_PATH);
    InputStream xmlStream = loadResource(LOGIN_CONFIG_XML);
    configXML(jbossServerDirectory, xmlStream, destFile,
              APPLICATION_POLICY_ELEMENT);
  }

  // Method for config security-deployer-jboss-beans.xml
  private void configOpssDeployer(String jbossServerDirectory,
                                  String commonComponentsHome) throws PlatformSupportException {
    File destFile = new File(jbossServerDirectory + SECURITY_DEPLOYER_XML_PATH);
    InputStream xmlStream = loadResource(SECURITY_DEPLOYER_XML);
    configXML(jbossServerDirectory, xmlStream, destFile, BEAN_ELEMENT);
  }

  // Method for config deployers.xml
  private void configJpsDeployer(String jbossServerDirectory,
                                 String common_components_home) throws PlatformSupportException {
    // deployers.xml gets no resource fragment: one root is added to a named classloader and one
    // bean's class is changed, both built in code.
    File destFile = new File(jbossServerDirectory + BOOTSTRAP_DEPLOYERS_XML_PATH);

    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document destDoc = db.parse(destFile);
      destDoc.getDocumentElement().normalize();


      // Inserting Classloader description tags
      NodeList classLoadersList = destDoc.getElementsByTagName(CLASSLOADER_ELEMENT);
      boolean found = false;
      int count = 0;
      // Stops at the first classloader named deployers-classloader; any later ones are left alone.
      while (count < classLoadersList.getLength() && !found) {
        Element elem = (Element)classLoadersList.item(count);
        if (elem.getAttribute("name").equals(DEPLOYERS_CLASSLOADER_ATTRIBUTE)) {
          found = true;

          // root elements are searched at any depth inside that classloader, and the new root is
          // placed right after the last one found, as its sibling.
          NodeList mainList = elem.getElementsByTagName(ROOT_ELEMENT);
          // Getting the last root
          Element elementMain = (Element)mainList.item(mainList.getLength() -
                                                       1);

          // Creating and inserting a new root
          Node insertNode = destDoc.createElement(ROOT_ELEMENT);
          // For example, common components home /opt/cc on Unix gives
          // vfsfile:/opt/cc/modules/oracle.jps_11.1.1/jps-jboss-deployer.jar.
          insertNode.setTextContent("vfsfile:" + common_components_home +
                                    JPS_DEPLOYERS_PATH);
          // When the last root has no next sibling, insertBefore with null appends to the end of
          // the parent, so the new root still follows it.
          elementMain.getParentNode().insertBefore(insertNode,
                                                   elementMain.getNextSibling());
        }
        count++;
      }
      // Modifying the ClassLoaderDescribe tag
      NodeList beanList = destDoc.getElementsByTagName(BEAN_ELEMENT);
      found = false;
      count = 0;
      while (count < beanList.getLength() && !found) {
        Element elem = (Element)beanList.item(count);
        // Only the first bean named ClassLoaderDescribeDeployer is changed; its other attributes
        // and children are kept.
        if (elem.getAttribute("name").equals(CLASSLOADER_DESCRIPTOR_DEPLOYER_ATTRIBUTE)) {
          found = true;
          elem.setAttribute("class", jpsDdeployerClass);
        }
        count++;
      }
      // The document is queued even if neither element was found, so deployers.xml is then
      // rewritten with only formatting changes.
      modifyFilesMap.put(destDoc, destFile);


    } catch (SAXException e) {
      throw new PlatformSupportException("WSM-17017", e).log();


    } catch (IOException e) {
      throw new PlatformSupportException("WSM-17027", e).log();


    } catch (ParserConfigurationException e) {
      throw new PlatformSupportException("WSM-17017", e).log();


    }


  }


//  Configures the specified xml file specified by destFile
  private void configXML(String jbossServerDirectory,
                         InputStream sourceFile,
                         File destFile,
                         String xmlTag) throws PlatformSupportException {

    // Parses both the target file and the resource fragment with one builder; every element named
    // xmlTag in the fragment, at any depth, is deep-copied into the target after the target's last
    // xmlTag element.
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document destDoc = db.parse(destFile);
      destDoc.getDocumentElement().normalize();

      Document sourceDoc = db.parse(sourceFile);
      sourceDoc.getDocumentElement().normalize();

      NodeList list = sourceDoc.getElementsByTagName(xmlTag);
      NodeList mainList = destDoc.getElementsByTagName(xmlTag);
      // Insert node after the last block in the destination xml
      Element elementMain = (Element)mainList.item(mainList.getLength() - 1);
      // Iterate through each block in the to-be-added xml
      for (int count = 0; count < list.getLength(); count++) {
        Element elem = (Element)list.item(count);
        Node insertNode = destDoc.importNode(elem, true);
        // The anchor stays fixed, so each new block goes directly after it, ahead of the blocks
        // inserted before: fragment blocks A then B end up as last, B, A in the target.
        elementMain.getParentNode().insertBefore(insertNode,
                                                 elementMain.getNextSibling());
      }
      // Only the in-memory document changes here; writeModifiedFiles writes it later, so a failure
      // in a later step leaves this file on disk untouched.
      modifyFilesMap.put(destDoc, destFile);
    } catch (SAXException e) {
      throw new PlatformSupportException("WSM-17017", e).log();


    } catch (IOException e) {
      throw new PlatformSupportException("WSM-17027", e).log();


    } catch (ParserConfigurationException e) {
      throw new PlatformSupportException("WSM-17017", e).log();
    }
  }

  //Method to write xml docs to file
  private void writeXMLDoc(Document doc, File fl) throws PlatformSupportException {
    TransformerFactory transfac = TransformerFactory.newInstance();
    Transformer trans;
    try {
      trans = transfac.newTransformer();
      // INDENT asks the transformer to add line breaks and indentation; the whole document is
      // first rendered into a string.
      trans.setOutputProperty(OutputKeys.INDENT, "yes");
      StringWriter sw = new StringWriter();
      StreamResult result = new StreamResult(sw);
      DOMSource source = new DOMSource(doc);
      trans.transform(source, result);
      String xmlString = sw.toString();

      // Write to file, in the UTF-8 that the transformer declares
      byte[] buf = xmlString.getBytes("UTF-8");
      // FileOutputStream truncates the existing file, replacing the original content that the .bak
      // copy holds.
      OutputStream outputStream = new FileOutputStream(fl);
      try {
        for (int i = 0; i < buf.length; i++)
          outputStream.write(buf[i]);
      } finally {
        outputStream.close();
      }
      buf = null;
    } catch (TransformerException e) {
      throw new PlatformSupportException("WSM-17017", e).log();
    } catch (IOException e) {
      throw new PlatformSupportException("WSM-17017", e).log();
    }

  }

  private final void copyInputStream(InputStream in,
                                     OutputStream out) throws IOException {
    // Reads until read returns -1; a zero-length read keeps looping because the test is >= 0. Both
    // streams are closed here once copying ends.
    byte[] buffer = new byte[1024];
    int len;

    while ((len = in.read(buffer)) >= 0) {
      out.write(buffer, 0, len);
    }

    in.close();
    out.close();
  }

  //  Mehod to copy files from src file to destination location (dest)
  public final void copyFile(File src,
                             File dest) throws PlatformSupportException {
    try {
      // An existing destination is overwritten from the start because FileOutputStream truncates
      // it; a missing parent directory makes the copy fail as WSM-17027.
      if (!dest.exists())
        dest.createNewFile();
      try (FileInputStream fis = new FileInputStream(src);
           FileOutputStream fos = new FileOutputStream(dest)) {
        copyInputStream(fis, fos);
      }
    } catch (IOException ioe) {
      throw new PlatformSupportException("WSM-17027", ioe).log();
    }
  }

  /* Checks and loads inputstream to a resource*/
  private InputStream loadResource(String xmlName) throws PlatformSupportException{
    // Resources are looked up by bare name from the thread's context class loader, so they must
    // sit at the root of the classpath; the caller owns the returned stream.
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    URL ur = cl.getResource(xmlName);
    InputStream is = null;
    try {
      is = ur.openStream();
    } catch (IOException e) {
      throw new PlatformSupportException("WSM-17017", e).log();
    }
    return is;
  }

  //Creates a new file with the inputstream connected
  private void createFile(InputStream is, File destFile) throws PlatformSupportException {
    // Takes ownership of the stream: try-with-resources closes it together with the output, even
    // when the copy fails.
    try (InputStream in = is; OutputStream out = new FileOutputStream(destFile)) {
      int read = 0;
      byte[] bytes = new byte[1024];
      while ((read = in.read(bytes)) != -1) {
        out.write(bytes, 0, read);
      }
      out.flush();
    } catch (IOException e) {
      throw new PlatformSupportException("WSM-17017", e).log();
    }

  }

  /**
   * Deletes children depth first because File.delete removes only empty directories; the result is
   * that of deleting path itself, which is false when it did not exist.
   */
  private boolean deleteDirectory(File path) {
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
