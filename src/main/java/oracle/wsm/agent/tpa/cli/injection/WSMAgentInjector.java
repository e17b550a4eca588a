/*
 * Injects an agent handler into a web-service application archive. The archive is backed up,
 * unpacked into a fixed folder under the temporary directory, scanned, edited in place, zipped
 * again and copied back over the original path. processArchive fills the shared lists of class
 * files, webservices.xml files and web.xml files, and the set of module roots. Every later step
 * reads only those collections, so the scan must run first. On JBOSS a JAX-WS config file is
 * written into each module root; on any other platform, annotated classes get a HandlerChain
 * annotation and handler-chain file, and descriptors get handler entries. Every run then adds a
 * filter to each web.xml, and two flags gathered along the way decide whether the run fails and
 * what it returns.
 */
package oracle.wsm.agent.tpa.cli.injection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.wsm.agent.tpa.LogSystemOut;
import oracle.wsm.agent.tpa.cli.injection.utils.AnnotationInvocationHandler;
import oracle.wsm.agent.tpa.cli.injection.utils.AnnotationReader;
import oracle.wsm.agent.tpa.cli.injection.utils.AnnotationWriter;
import oracle.wsm.agent.tpa.cli.injection.utils.ZipUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WSMAgentInjector
{
    // Logger.
    private final static String       CLASSNAME                     = WSMAgentInjector.class.getName();
    private final static Logger       LOGGER                        = Logger.getLogger(CLASSNAME);

    /**
     * Element names in the deployment descriptors and handler-chain files. The DOM edits below
     * search for and build elements with these names, matched as literal tag names.
     */
    private static final String       SERVICE_REF_NAME              = "service-ref-name";
    private static final String       SERVICE_REF                   = "service-ref";
    private static final String       HANDLER_CLASS                 = "handler-class";
    private static final String       HANDLER_NAME                  = "handler-name";
    /**
     * Written into every injected handler entry. It is also the text compared against existing
     * handler-name elements to decide whether a chain already holds the agent, so changing it
     * would make previously injected archives look untouched and receive a second entry.
     */
    private static final String       HANDLER_NAME_VALUE            = "WSMAgentHandler";
    private static final String       HANDLER                       = "handler";

    private static final String       HANDLER_CHAINS                = "handler-chains";
    private static final String       HANDLER_CHAIN                 = "handler-chain";

    private static final String       PORT_COMPONENT                = "port-component";
    private static final String       WEBSERVICE_DESCRIPTION_NAME   = "webservice-description-name";

    private static final String       WEBSERVICE_DESCRIPTION        = "webservice-description";

    /**
     * Recursion depth of processArchive. It starts at -1 so the root call sees 0, is raised on
     * entry and lowered on exit, and so returns to -1 after each complete scan.
     */
    private int                       fileCount                     = -1;

    /**
     * Every webservices.xml found by the scan, at any depth; addServiceDescriptors edits each one.
     */
    protected List<File>              ddFilesList                   = new ArrayList<File>();

    /**
     * Every file whose name ends in .class, at any depth. addHandlerAnnotations and
     * writeJbossConfigEntries read annotations from these.
     */
    protected List<File>              classList                     = new ArrayList<File>();

    /**
     * Every web.xml found by the scan. These receive the filter entries and, on the non-JBOSS
     * path, the service-ref handler entries, so addClientDescriptors and addFilterEnteries may
     * each rewrite the same file.
     */
    protected List<File>              filterFilesList               = new ArrayList<File>();

    /**
     * Parent folders of WEB-INF and META-INF folders. Being a TreeSet, a folder that holds both is
     * stored once, and the folders are visited in sorted order when config files are written.
     */
    protected Set<String>             jbossConfigPathSet            = new TreeSet<String>();

    private static final String       JPS_FILTER_NAME_VALUE         = "JpsFilter";
    private static final String       JPS_FILTER_CLASS_VALUE        = "oracle.security.jps.ee.http.JpsFilter";

    private static final String       JPS_FILTER_NAME               = "filter-name";
    private static final String       JPS_FILTER_CLASS              = "filter-class";
    private static final String       JPS_FILTER_URL_PATTERN        = "url-pattern";
    private static final String       JPS_FILTER_URL_PATTERN_VALUE  = "/*";
    private static final String       JPS_FILTER_MAPPING            = "filter-mapping";
    private static final String       JPS_FILTER                    = "filter";

    private static final String       WEB_APP                       = "web-app";
    /**
     * processArchive compares file names to these exactly, so a differently cased name such as
     * Web.xml is not collected.
     */
    private static final String       WEBSERVICES_DD                = "webservices.xml";
    private static final String       WEB_DD                        = "web.xml";

    public static final String        CLIENT                        = "Client";
    public static final String        SERVICE                       = "Service";
    /**
     * Annotation types in slash-separated descriptor form with a trailing semicolon. They are
     * matched with endsWith against the type string from AnnotationInvocationHandler, so any text
     * before the matched part is accepted.
     */
    public static final String        WEBSERVICE_ANNOTATION         = "javax/jws/WebService;";
    public static final String        WEBSERVICE_CLIENT_ANNOTATION  = "javax/xml/ws/WebServiceRef;";
    public static final String        HANDLERCHAIN_ANNOTATION       = "javax/jws/HandlerChain;";                                
    /**
     * Name of the handler-chain file created next to an annotated class that has no HandlerChain
     * annotation yet.
     */
    public static final String        HANDLERCHAIN_FILE             = "owsm_handler_chain.xml";
    
    /**
     * The entry points copy one of these two names into handlerClassName according to the
     * platform; only the JBOSS name is also hard-coded into the JBOSS config files.
     */
    private static final String WAS_HANDLER_CLASS_NAME  = "oracle.wsm.agent.handler.jaxws.was.WASAgentHandler";
    private static final String JBOSS_HANDLER_CLASS_NAME  = "oracle.wsm.agent.handler.jaxws.jboss.JbossAgentHandler";
    
    public static final String TEMP_DIR_PROP="java.io.tmpdir";
    
    /**
     * Fixed extraction folder, computed once when the class loads, so every run on every instance
     * uses the same path. processArchive compares META-INF parents against this string; it works
     * because File.getParent of a child listed from new File(UNZIP_DIR) returns exactly this path
     * text.
     */
    private static final String UNZIP_DIR=new File(System.getProperty(TEMP_DIR_PROP), "unzip").getPath();

    /**
     * Set when any scanned class carries a searched annotation; insertAgent fails when it is still
     * false after the injection step.
     */
    private boolean isAnnotationFound = false;

    /**
     * Set whenever a descriptor, handler-chain file or config file is written for the agent;
     * insertAgent returns it.
     */
    private boolean isApplicationModified = false;

    /**
     * Text of every handler-class element written to XML. The static entry points set it from the
     * platform before calling insertAgent.
     */
    private String handlerClassName;

    // set the value of filters for the JPS filter model Object
    public static final Map<String, String>                FILTER_VALUES = new HashMap<String, String>()
                                                                         {
                                                                             // The map is an anonymous HashMap subclass filled by
                                                                             // an instance initializer. addXMLElement looks
                                                                             // element names up in it to fill text. filter-name
                                                                             // is used by both the filter and the filter-mapping,
                                                                             // so the mapping names the added filter.
                                                                             private static final long serialVersionUID = 1L;

                                                                             {
                                                                                 put(JPS_FILTER_NAME, JPS_FILTER_NAME_VALUE);
                                                                                 put(JPS_FILTER_CLASS, JPS_FILTER_CLASS_VALUE);
                                                                                 put(JPS_FILTER_URL_PATTERN,
                                                                                     JPS_FILTER_URL_PATTERN_VALUE);
                                                                             }
                                                                         };

    /**
     * Compared with equalsIgnoreCase everywhere, so "jboss" or "was" on the command line also
     * match.
     */
    public static final String                             JBOSS_PLATFORM = "JBOSS";
    public static final String                             WAS_PLATFORM = "WAS";

    private static final String META_INF= "META-INF";
    /**
     * Relative paths joined to each module root in jbossConfigPathSet when the JBOSS config files
     * are written.
     */
    public static final String ENDPOINTCONFIG_FILE     = META_INF
            + File.separator + "standard-jaxws-endpoint-config.xml";
    public static final String CLIENT_CONFIG_FILE       = META_INF
            + File.separator + "standard-jaxws-client-config.xml";
    /**
     * Written as the config-name element of the endpoint and client config files respectively.
     */
    public static final String ENDPOINT_CONFIG_NAME  = "Standard Endpoint";
    public static final String CLIENT_CONFIG_NAME    = "Standard Client";

    public static final String WEB_INF              = "WEB-INF";

    private HashMap<Document, File> modifyFilesMap = new HashMap<Document, File>();

    /**
     * Entry point for injecting Agent in the application. 
     * @param archive - input EAR/WAR/JAR application.
     * @param platform - WAS/JBOSS.
     * @return boolean - returns true if the application was modified.
     * @throws WSMAgentInjectorException
     */
    public boolean insertAgent(String archive, String platform) throws WSMAgentInjectorException
    {
        //Step 1: Check existence of input application archive.
        File archiveFile = new File(archive);
        
        // Only existence is checked, before any backup or extraction is done.
        if (!archiveFile.exists())
        {
            throw new WSMAgentInjectorException("WSM-16002").log();
        }
        
        LOGGER.log(Level.INFO,CLASSNAME+".insertAgent(), Archive to be processed :"+archive);

        //Step 2: Make backup of input application archive.
        ZipUtils.copyFile(new File(archive), new File(archive+".bak"));

        //Step 3: Unzip the input application archive
        ZipUtils.unzipArchive(archive, UNZIP_DIR);

        //Step 4: Process archives.
        File fileLoc = new File(UNZIP_DIR);
        
        // Fills classList, ddFilesList, filterFilesList and jbossConfigPathSet from the extracted
        // tree. These instance collections are never cleared, so calling insertAgent twice on one
        // instance would carry the first run's entries into the second.
        processArchive(fileLoc);
        
        // JBOSS, in any case, takes the config-file path; every other value takes the annotation
        // and descriptor path. main and both inject methods let only WAS or JBOSS through.
        if(platform.equalsIgnoreCase(JBOSS_PLATFORM))
        {
            //Step 5.1: Inject Agent for JBOSS
            writeJbossConfigEntries();
        }
        else
        {
            
            //Step 5.2: Add Annotations in Service Endpoint Interface (SEI) class/Interface, if any.
            addAnnotations(platform);
            
            //Step 5.3: Add DD entries in web.xml or webservices.xml for WAS Platform.
            addDeploymentDescriptors();
            
        } 
        
        // On JBOSS the flag is set while scanning for config entries; on the other path it is set
        // when a class carries the searched annotation. Failing here happens before any zipping,
        // so the original archive stays as it was and any edits made so far exist only in the
        // extraction folder.
        if(!isAnnotationFound)
        {
            throw new WSMAgentInjectorException("WSM-16003").log();
        }

        //Step 6: Add OWSM specific Filter in web.xml of the input application
        addFilterEnteries();

        //Step 7: Zip the modified the archive into input application.
        ZipUtils.zipArchive(archive+".mod", UNZIP_DIR);
        // The new zip is built beside the archive under a .mod name, copied over the original, and
        // the temporary zip is then deleted. The .bak copy made at the start keeps the archive as
        // it was before injection.
        ZipUtils.copyFile(new File(archive+".mod"), new File(archive));
        
        File fl = new File(archive+".mod");

        fl.delete();
        
        if(isApplicationModified)
        {
            LOGGER.log(Level.INFO,CLASSNAME+".insertAgent(), Agent Injected Successfully");    
        }
        
        // The archive is rezipped and copied back even when this is false; false only means that
        // no step wrote a file.
        return isApplicationModified;
    }

    /**
     *  Inject agent for JBOSS platform. 
     * @param isService - boolean value specifies whether the archive is Service or Client.
     * @throws WSMAgentInjectorException
     */
    private void addHandlerEntriesJboss(boolean isService) throws WSMAgentInjectorException
    {
        // Whether the service or the client file is written is decided for the whole archive by
        // the caller, so every collected root gets the same file, even a root whose own classes
        // carry neither annotation.
        for(String jbossConfigPath : jbossConfigPathSet)
        {
            FileWriter fstream = null;

            // The mkdir result is not checked; if the folder cannot be created, opening the writer
            // below fails with an IOException that is wrapped as WSM-16001.
            if(!new File(jbossConfigPath+File.separator+META_INF).exists())
            {
                (new File(jbossConfigPath+File.separator+META_INF)).mkdir();
            }
            
            try {
                
                if(isService)
                {
                    // Opening with append false truncates any existing file of that name, so an
                    // existing config of that name is replaced rather than merged.
                    fstream = new FileWriter(jbossConfigPath+File.separator+ENDPOINTCONFIG_FILE,false);    
                }
                else
                {
                    fstream = new FileWriter(jbossConfigPath+File.separator+CLIENT_CONFIG_FILE,false);
                }
                
                BufferedWriter out = new BufferedWriter(fstream);
                
                StringBuffer sb = new StringBuffer();
                
                // The document is written with no XML declaration through a FileWriter, which uses
                // the platform default charset; all of the text written here is ASCII.
                sb.append("<jaxws-config xmlns=\"urn:jboss:jaxws-config:2.0\"\n");
                sb.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
                sb.append("xmlns:javaee=\"http://java.sun.com/xml/ns/javaee\"\n");
                sb.append("xsi:schemaLocation=\"urn:jboss:jaxws-config:2.0 jaxws-config_2_0.xsd\">\n");
                
                if(isService)
                {
                    sb.append("<endpoint-config>\n");
                }
                else
                {
                    sb.append("<client-config>\n");
                }
                
                sb.append("<config-name>");
                
                if(isService)
                {
                    sb.append(ENDPOINT_CONFIG_NAME);
                }
                else
                {
                    sb.append(CLIENT_CONFIG_NAME);
                }
                
                sb.append("</config-name>\n");
                
                // The agent is declared as the only handler in the post-handler-chains of the
                // named standard endpoint or client config.
                sb.append("<post-handler-chains>\n");
                sb.append("<javaee:handler-chain>\n");
                sb.append("<javaee:handler>\n");
                sb.append("<javaee:handler-name>"+HANDLER_NAME_VALUE+"</javaee:handler-name>\n");
                sb.append("<javaee:handler-class>"+JBOSS_HANDLER_CLASS_NAME+"</javaee:handler-class>\n");
                sb.append("</javaee:handler>\n");
                sb.append("</javaee:handler-chain>\n");
                sb.append("</post-handler-chains>\n");
                
                if(isService)
                {
                    sb.append("</endpoint-config>\n");
                }
                else
                {
                    sb.append("</client-config>\n");
                }
                
                sb.append("</jaxws-config>");
                
                // An IOException while writing aborts all remaining module roots.
                try
                {
                    out.write(sb.toString());
                }
                finally
                {
                    // close also flushes the BufferedWriter, so the file content is complete only
                    // once this runs; the finally block releases the file even when the write
                    // fails.
                    out.close();
                }
                
                LOGGER.log(Level.FINE,CLASSNAME+".addHandlerConfigFilesJboss(), Jboss Config File " +
                        "Added Successfully in the application archive.");          
                
            } catch (IOException ioe) {
                // Any IOException for one root stops the loop, so roots later in sorted order get
                // no file.
                throw new WSMAgentInjectorException(
                        "WSM-16001", ioe)
                        .log();
            }
        }
        
    }         

    /**
     * Runs the service pass, then the client pass, each over the whole of classList; both passes
     * set the same two flags.
     */
    private void addAnnotations(String platform) throws WSMAgentInjectorException
    {
        addHandlerAnnotations(SERVICE,platform);
        addHandlerAnnotations(CLIENT,platform);
    }

    /**
     *  Adds AgentHandler Annotations in SEI Endpoints and SEI Clients.
     * @param type - Service or Client.
     * @param platform - WAS.
     * @throws WSMAgentInjectorException
     */
    @SuppressWarnings("unchecked")
    private void addHandlerAnnotations(String type, String platform) throws WSMAgentInjectorException
    {
        String annToSearch = null;
        
        // Any type other than SERVICE or CLIENT would leave annToSearch null, and endsWith(null)
        // throws NullPointerException; the only caller passes one of the two constants.
        if(type.equals(SERVICE))
        {
            annToSearch = WEBSERVICE_ANNOTATION;    
        }
        else if(type.equals(CLIENT))
        {
            annToSearch = WEBSERVICE_CLIENT_ANNOTATION;
        }
        
        for(int count=0;count<classList.size();count++)
        {
            File classFile = classList.get(count);
            
            List anns = AnnotationReader.readAnnotation("file://"+classFile.getAbsolutePath(),type);
            
            Iterator ite = anns.iterator();

            boolean isAnnPresent = false;
            boolean isHandlerChainPresent = false;
            
            String fileName = null;
            
            while(ite.hasNext())
            {
                // Each annotation is a dynamic proxy whose invocation handler is an
                // AnnotationInvocationHandler; its type and attribute values are read from that
                // handler rather than through the proxy.
                Proxy ann = (Proxy)ite.next();
                
                if(ann!=null)
                {
                    AnnotationInvocationHandler anh= (AnnotationInvocationHandler) Proxy.getInvocationHandler(ann);
                    
                    String annType = anh.getType();

                    List annAttributes = anh.getValues();

                    if(annType!=null && annType.endsWith(annToSearch))
                    {
                        isAnnPresent=true;
                    }

                    // A HandlerChain annotation is tracked separately from the searched
                    // annotation, because its file attribute decides which handler-chain file is
                    // edited.
                    if(annType!=null && annType.endsWith(HANDLERCHAIN_ANNOTATION))
                    {
                        isHandlerChainPresent=true;

                        if(annAttributes!=null)
                        {
                            Iterator iter = annAttributes.iterator();
                            while(iter.hasNext())
                            {
                                // Each attribute entry is a map, and only its file key is read.
                                // When there are several maps, the last one read supplies
                                // fileName.
                                HashMap hm = (HashMap) iter.next();
                                fileName = (String) hm.get("file");
                            }
                        }
                    }
                }
            }
            // Only classes with the searched annotation are handled, and they set
            // isAnnotationFound even when nothing ends up being written.
            if(isAnnPresent)
            {
                isAnnotationFound = true;
                
                // With a HandlerChain already declared, the class is left alone and the chain file
                // it references is edited instead.
                if(isHandlerChainPresent)
                {
                    try
                    {
                        // Parsing as a URL only sorts the name into one of two kinds. A name with
                        // a known protocol, such as an http address, parses and is left untouched;
                        // a bare name such as handlers.xml throws MalformedURLException and is
                        // then handled as a path relative to the class.
                        URL urlName = new URL(fileName);
                    }
                    catch(MalformedURLException e)
                    {
                        // the file name specified in the handler chain is a relative path.
                        try
                        {
                            // Resolved against the folder of the class file, so a file attribute
                            // of chains/handlers.xml on a class in com/acme points to
                            // com/acme/chains/handlers.xml.
                            File fl = new File(classFile.getParent()+"/"+fileName);

                            //flag to indicate whether file content has been modified
                            boolean isModified = false;
                            boolean isPresent = false;

                            // External general and parameter entities are switched off before
                            // parsing, so references to outside entities are not loaded while the
                            // file is read.
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            DocumentBuilder db = dbf.newDocumentBuilder();

                            Document doc = db.parse(fl);
                            // normalize merges adjacent text nodes, so getTextContent below
                            // compares whole handler names.
                            doc.getDocumentElement().normalize();

                            // The factory is not namespace aware, so this matches the literal tag
                            // name: a chain written with a prefix, such as javaee:handler-chain,
                            // is not found.
                            NodeList nodeLst = doc.getElementsByTagName(HANDLER_CHAIN);

                            for (int s = 0; s < nodeLst.getLength(); s++)
                            {
                                Node fstNode = nodeLst.item(s);

                                if (fstNode.getNodeType() == Node.ELEMENT_NODE)
                                {
                                    isPresent = false;
                                    Element fstElmnt = (Element) fstNode;
                                    // Searches descendants of this chain only, so an agent handler
                                    // present in another chain does not count for this one.
                                    NodeList fstNmElmntLst = fstElmnt.getElementsByTagName(HANDLER_NAME);

                                    for (int count2 = 0; count2 < fstNmElmntLst.getLength(); count2++)
                                    {
                                        Node fstNode3 = fstNmElmntLst.item(count2);
                                        Element fstElmnt3 = (Element) fstNode3;
                                        // An exact comparison: a name with surrounding whitespace,
                                        // such as " WSMAgentHandler ", does not count as present
                                        // and would lead to a second entry.
                                        if(fstElmnt3.getTextContent().equals(HANDLER_NAME_VALUE))
                                        {
                                            isPresent=true;
                                        }
                                    }

                                    // isPresent is reset per chain, so each chain that lacks the
                                    // agent handler gets it.
                                    if(!isPresent)
                                    {
                                        //append an element.
                                        Node nd1 = fstElmnt.appendChild(doc.createElement(HANDLER));
                                        // The new handler is appended after the chain's existing
                                        // children, holding the fixed handler name and the class
                                        // chosen for the platform.
                                        nd1.appendChild(doc.createElement(HANDLER_NAME)).setTextContent(HANDLER_NAME_VALUE);
                                        nd1.appendChild(doc.createElement(HANDLER_CLASS)).setTextContent(handlerClassName);
                                        isModified=true;
                                    }

                                }
                            }

                            // The file is rewritten only when at least one chain gained a handler;
                            // writeXMLDoc then reformats the whole file.
                            if(isModified)
                            {
                                isApplicationModified=true;
                                writeXMLDoc(fl, doc);
                                LOGGER.log(Level.INFO,CLASSNAME+".addHandlerAnnotations(), OWSM Agent Handler entry " +
                                        "added succesfully in :"+fileName);
                            }
                        } catch (IOException ioe) {
                            // Every parse, read and write failure is wrapped as WSM-16001 with its
                            // cause and logged before being thrown.
                            throw new WSMAgentInjectorException("WSM-16001", ioe).log();
                        }catch (ParserConfigurationException pce) {
                            throw new WSMAgentInjectorException("WSM-16001", pce).log();
                        }catch (SAXException sae) {
                            throw new WSMAgentInjectorException("WSM-16001", sae).log();
                        }catch (TransformerConfigurationException tce) {
                            throw new WSMAgentInjectorException("WSM-16001", tce).log();
                        }catch (TransformerFactoryConfigurationError tfce) {
                            throw new WSMAgentInjectorException("WSM-16001", tfce).log();
                        }catch (TransformerException te) {
                            throw new WSMAgentInjectorException("WSM-16001", te).log();
                        }
                    }
                }
                else
                {
                    // add Annotations in Service Interface which has WebService Annotation.
                    AnnotationWriter.writeAnnotation(classFile.getAbsolutePath(), type, platform);
                    
                    // add an Handler-Chain file which is specified in the Annotation against HandlerChain Annotation.
                    try
                    {
                        // The file sits beside the class. An existing file of that name is kept as
                        // it is, so classes in one package share it, and then
                        // isApplicationModified is not set by this branch even though the class
                        // was rewritten above.
                        File file = new File(classFile.getParent() + "/" + HANDLERCHAIN_FILE);
                        
                        if(!file.exists())
                        {
                            // FileWriter uses the platform default charset while the header
                            // declares UTF-8; the text written is ASCII.
                            FileWriter fstream = new FileWriter(file);
                            
                            BufferedWriter out = new BufferedWriter(fstream);
                            
                            StringBuffer sb = new StringBuffer();
                            
                            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                            // Builds a one-line document in the javaee namespace: one
                            // handler-chains root holding one handler-chain with the agent handler
                            // as its only handler.
                            sb.append("<"+HANDLER_CHAINS+" xmlns=\"http://java.sun.com/xml/ns/javaee\"");
                            sb.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
                            sb.append(" xsi:schemaLocation=\"http://java.sun.com/xml/ns/javaee/javaee_web_services_1_2.xsd\">");
                            sb.append("<"+HANDLER_CHAIN+">");
                            sb.append("<"+HANDLER+"><"+HANDLER_NAME+">"+HANDLER_NAME_VALUE+"</"+HANDLER_NAME+"><"+HANDLER_CLASS+">"+handlerClassName+"</"+HANDLER_CLASS+">");
                            sb.append("</"+HANDLER+"></"+HANDLER_CHAIN+"></"+HANDLER_CHAINS+">");
                            
                            try
                            {
                                out.write(sb.toString());
                            }
                            finally
                            {
                                // Closing flushes the BufferedWriter and happens even when the
                                // write throws.
                                out.close();
                            }
                            
                            isApplicationModified = true;
                            LOGGER.log(Level.INFO,CLASSNAME+".addHandlerAnnotations(), Annotations Added Successfully In Implementation Class :"+classFile.getName());
                        }
                    } catch (IOException ioe) {
                        throw new WSMAgentInjectorException(
                                "WSM-16001", ioe)
                                .log();
                    }
                }
            }
        }
    }

    /**
     * @throws WSMAgentInjectorException
     * This method examines the annotations present in the archive and, if WebService and/or
     * WebServiceRef annotations are found, writes the Jboss specific configuration files
     * into every collected WEB-INF/META-INF parent directory.
     */
    @SuppressWarnings("unchecked")
    private void writeJbossConfigEntries() throws WSMAgentInjectorException
    {
        /**
         * Populate the set with the WebService and/or WebServiceRef annotations
         * If WebServiceref is present then add client-config
         * If WebService is present then add endpoint-config.
         */
        Set<String> annotationSet = new TreeSet<String>(); 
        for(File classFile : classList) {
            // Unlike addHandlerAnnotations, the reader is called without a type, and one pass
            // records both kinds of annotation.
            List<?>  annotationsList = AnnotationReader.readAnnotation("file://"+classFile.getAbsolutePath());
            Iterator<?> iterator = annotationsList.iterator();
            
            while(iterator.hasNext()) 
            {
                Proxy annotation = (Proxy) iterator.next();
                if (annotation!=null) {
                    AnnotationInvocationHandler annotationInvocation = (AnnotationInvocationHandler) Proxy.getInvocationHandler(annotation);
                    
                    String annotationType = annotationInvocation.getType();
                    
                    if (null != annotationType) { // check whether the annotation is WebService or WebserviceRef and add the corresponding annotation entry in the set
                        // An annotation counts as at most one kind, but different classes, or
                        // different annotations on one class, can contribute both kinds to the
                        // set.
                        if (annotationType.endsWith(WEBSERVICE_ANNOTATION)) {
                            annotationSet.add(WEBSERVICE_ANNOTATION);
                            // This is the only place the JBOSS path sets isAnnotationFound; an
                            // archive with neither annotation makes insertAgent fail afterwards.
                            isAnnotationFound = true;
                        }
                        else if (annotationType.endsWith(WEBSERVICE_CLIENT_ANNOTATION)) {
                            annotationSet.add(WEBSERVICE_CLIENT_ANNOTATION);
                            isAnnotationFound = true;
                        }
                    }
                }
            }
        }
        
        // we are ready to write JBOSS config files
        if (!annotationSet.isEmpty()) {
            // Client Handler
            if (annotationSet.contains(WEBSERVICE_CLIENT_ANNOTATION))
            {
                // Client config is written before endpoint config. Each call writes into every
                // root in jbossConfigPathSet, so an archive with both kinds gets both files in
                // every root.
                addHandlerEntriesJboss(false);
            }
            // Service Handler
            if (annotationSet.contains(WEBSERVICE_ANNOTATION))
            {
                addHandlerEntriesJboss(true);
            }
        }
    }

    /**
     * Add Deployment descriptor entries.
     * @throws WSMAgentInjectorException
     */
    private void addDeploymentDescriptors() throws WSMAgentInjectorException
    {
        // Service descriptors are edited before client descriptors. They edit different files:
        // webservices.xml here and web.xml in the client step.
        addServiceDescriptors();
        addClientDescriptors();
    }

    /**
     * Add Deployment Descriptor entries for Handlers in a WEB Service Client.
     * @throws WSMAgentInjectorException
     */
    private void addClientDescriptors() throws WSMAgentInjectorException
    {
        File ddFile;

        // Reset for every file below, so only files that actually changed are rewritten.
        boolean isModified = false;

        List<String> ddAppList = new ArrayList<String>();

        try
        {
            // Client handler entries go into the service-ref elements of web.xml, so this reads
            // filterFilesList, the same files that addFilterEnteries rewrites later in
            // insertAgent.
            for(int count=0;count<filterFilesList.size();count++)
            {
                ddFile = filterFilesList.get(count);

                isModified = false;

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                // Each file is parsed afresh, so edits made here are on disk before
                // addFilterEnteries parses the same file again.
                Document doc = db.parse(ddFile);
                doc.getDocumentElement().normalize();

                NodeList nodeLst = doc.getElementsByTagName(SERVICE_REF);

                for (int s = 0; s < nodeLst.getLength(); s++)
                {
                    Node fstNode = nodeLst.item(s);

                    if (fstNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element fstElmnt = (Element) fstNode;
                        NodeList fstNmElmntLst = fstElmnt.getElementsByTagName(SERVICE_REF_NAME);
                        // Each service-ref must contain a service-ref-name with a text child. With
                        // no such element, item(0) returns null and the chained calls throw a
                        // NullPointerException, which none of the catch clauses below map.
                        Element fstNmElmnt = (Element) fstNmElmntLst.item(0);
                        NodeList fstNm = fstNmElmnt.getChildNodes();
                        ddAppList.add(fstNm.item(0).getNodeValue());

                        // Collects handler-chain elements anywhere under this service-ref.
                        NodeList handleChain = fstElmnt.getElementsByTagName(HANDLER_CHAIN);

                        //implies if <handler-chain> tag is not present
                        if(handleChain.getLength()==0)
                        {
                            //add element <handler-chains> inside service-ref
                            Element childElement = doc.createElement(HANDLER_CHAINS);
                            // With no chain present, a new handler-chains element is appended as
                            // the last child of the service-ref.
                            Node nd = fstElmnt.appendChild(childElement);

                            // add HandlerChain
                            Element chileElement1 = doc.createElement(HANDLER_CHAIN);
                            // appendChild returns the node it appended, so the chain gives the
                            // nesting handler-chains, handler-chain, handler, and the name and
                            // class go into the handler.
                            Node nd1 = nd.appendChild(chileElement1).appendChild(doc.createElement(HANDLER));
                            nd1.appendChild(doc.createElement(HANDLER_NAME))
                                    .setTextContent(HANDLER_NAME_VALUE);
                            nd1.appendChild(doc.createElement(HANDLER_CLASS)).setTextContent(handlerClassName);
                            isModified = true;
                        }
                        else
                        {
                            //we have to look for the agent handler and add it if not present
                            for(int count1=0;count1<handleChain.getLength();count1++)
                            {
                                Node fstNode2 = handleChain.item(count1);

                                Element fstElmnt2 = (Element) fstNode;

                                NodeList ndList = fstElmnt2.getElementsByTagName(HANDLER_NAME);

                                boolean isPresent=false;
                                for(int count2=0;count2<ndList.getLength();count2++)
                                {
                                    Node fstNode3 = ndList.item(count2);

                                    Element fstElmnt3 = (Element) fstNode3;

                                    if(fstElmnt3.getTextContent().equals(HANDLER_NAME_VALUE))
                                    {
                                        isPresent=true;
                                    }
                                }

                                if(!isPresent)
                                {
                                    // A missing agent handler is appended at the end of this
                                    // chain, after its existing handlers.
                                    Node nd3 = fstNode2.appendChild(doc.createElement(HANDLER));
                                    nd3.appendChild(doc.createElement(HANDLER_NAME))
                                            .setTextContent(HANDLER_NAME_VALUE);
                                    nd3.appendChild(doc.createElement(HANDLER_CLASS)).setTextContent(handlerClassName);
                                    isModified=true;
                                }
                            }
                        }
                    }

                }

                // isApplicationModified is set only for files that really changed, and the rewrite
                // goes through writeXMLDoc.
                if(isModified)
                {
                    isApplicationModified=true;
                    writeXMLDoc(ddFile, doc);
                    LOGGER.log(Level.INFO,CLASSNAME+".addClientDescriptors(), OWSM Agent Handler entry added succesfully in : "+ddFile.getName());
                }
            }
        }catch (ParserConfigurationException pce) {
            throw new WSMAgentInjectorException("WSM-16001", pce).log();
        }catch (SAXException sae) {
            throw new WSMAgentInjectorException("WSM-16001", sae).log();
        }catch (TransformerConfigurationException tce) {
            throw new WSMAgentInjectorException("WSM-16001", tce).log();
        }catch (TransformerFactoryConfigurationError tfce) {
            throw new WSMAgentInjectorException("WSM-16001", tfce).log();
        }catch (TransformerException te) {
            throw new WSMAgentInjectorException("WSM-16001", te).log();
        } catch (IOException ioe) {
            throw new WSMAgentInjectorException("WSM-16001", ioe).log();
        }
    }

    /**
     * Adds Deployment Descriptor entries in webservices.xml for service Endpoint (WEB Service).
     * @throws WSMAgentInjectorException.
     */
    private void addServiceDescriptors() throws WSMAgentInjectorException
    {
        File ddFile;

        boolean isModified = false;

        List<String> ddAppList = new ArrayList<String>();

        try
        {
            // Each webservices.xml found by the scan is parsed and handled on its own; isModified
            // is reset per file.
            for(int count=0;count<ddFilesList.size();count++)
            {
                ddFile = ddFilesList.get(count);

                isModified = false;

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                Document doc = db.parse(ddFile);
                doc.getDocumentElement().normalize();

                NodeList nodeLst = doc.getElementsByTagName(WEBSERVICE_DESCRIPTION);

                for (int s = 0; s < nodeLst.getLength(); s++)
                {
                    Node fstNode = nodeLst.item(s);

                    if (fstNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element fstElmnt = (Element) fstNode;
                        NodeList fstNmElmntLst = fstElmnt.getElementsByTagName(WEBSERVICE_DESCRIPTION_NAME);
                        Element fstNmElmnt = (Element) fstNmElmntLst.item(0);
                        NodeList fstNm = fstNmElmnt.getChildNodes();
                        // Each webservice-description must have a webservice-description-name with
                        // a text child, or a NullPointerException escapes that no catch clause
                        // below maps.
                        ddAppList.add(fstNm.item(0).getNodeValue());

                        // Every port-component of the description is handled on its own, so a
                        // description with two ports can gain two handler entries.
                        NodeList portName = fstElmnt.getElementsByTagName(PORT_COMPONENT);

                        for(int ctr=0;ctr<portName.getLength();ctr++)
                        {
                            Node fstNode1 = portName.item(ctr);

                            Element fstElmnt1 = (Element) fstNode1;

                            // Chains are collected only under this port-component.
                            NodeList handleChain = fstElmnt1.getElementsByTagName(HANDLER_CHAIN);

                            //implies if <handler-chain> tag is not present
                            if(handleChain.getLength()==0)
                            {
                                //add element <handler-chains> inside port-component
                                Element childElement = doc.createElement(HANDLER_CHAINS);
                                // With no chain present, handler-chains is appended as the last
                                // child of the port-component and built the same way as in
                                // addClientDescriptors.
                                Node nd = fstElmnt1.appendChild(childElement);

                                // add HandlerChain
                                Element chileElement1 = doc.createElement(HANDLER_CHAIN);
                                Node nd1 = nd.appendChild(chileElement1).appendChild(doc.createElement(HANDLER));
                                nd1.appendChild(doc.createElement(HANDLER_NAME))
                                        .setTextContent(HANDLER_NAME_VALUE);
                                nd1.appendChild(doc.createElement(HANDLER_CLASS)).setTextContent(handlerClassName);
                                isModified = true;
                            }
                            else
                            {
                                //we have to look for the agent handler and add it if not present
                                boolean isPresent=false;
                                // Looks for the agent handler name anywhere inside this
                                // port-component; the scan ends as soon as it is found, so the
                                // agent present in any chain of the port counts for the whole
                                // port.
                                for(int count1=0;(count1<handleChain.getLength()) && !isPresent;count1++)
                                {
                                    Element fstElmnt2 = (Element) fstNode1;

                                    NodeList ndList = fstElmnt2.getElementsByTagName(HANDLER_NAME);


                                    for(int count2=0;count2<ndList.getLength();count2++)
                                    {
                                        Node fstNode3 = ndList.item(count2);

                                        Element fstElmnt3 = (Element) fstNode3;

                                        if(fstElmnt3.getTextContent().equals(HANDLER_NAME_VALUE))
                                        {
                                            isPresent=true;
                                        }
                                    }
                                }

                                if(!isPresent)
                                {

                                    // Unlike the new-chain case, the handler goes in front of the
                                    // existing children of the first chain only. For a chain
                                    // holding handlers A and B the result is the agent, then A,
                                    // then B; other chains of the port are not changed.
                                    Node nd3 = doc.createElement(HANDLER);
                                    nd3.appendChild(doc.createElement(HANDLER_NAME))
                                            .setTextContent(HANDLER_NAME_VALUE);
                                    nd3.appendChild(doc.createElement(HANDLER_CLASS)).setTextContent(handlerClassName);
                                    // getFirstChild may be a whitespace text node, and inserting
                                    // before it still places the handler ahead of every existing
                                    // handler element.
                                    handleChain.item(0).insertBefore(nd3, handleChain.item(0).getFirstChild());
                                    isModified=true;
                                }
                            }
                        }
                    }
                }
                // Only changed files are rewritten, and the rewrite also sets
                // isApplicationModified.
                if(isModified)
                {
                    isApplicationModified=true;
                    writeXMLDoc(ddFile, doc);
                    LOGGER.log(Level.INFO,CLASSNAME+".addServiceDescriptors(), OWSM Agent Handler entry added succesfully in : "+ddFile.getName());
                }
            }
        }
        catch (ParserConfigurationException pce)
        {
            throw new WSMAgentInjectorException("WSM-16001", pce)
                    .log();
        }
        catch (SAXException sae)
        {
            throw new WSMAgentInjectorException("WSM-16001", sae)
                    .log();
        }
        catch (TransformerConfigurationException tce)
        {
            throw new WSMAgentInjectorException("WSM-16001", tce)
                    .log();
        }
        catch (TransformerFactoryConfigurationError tfce)
        {
            throw new WSMAgentInjectorException("WSM-16001", tfce)
                    .log();
        }
        catch (TransformerException te)
        {
            throw new WSMAgentInjectorException("WSM-16001", te)
                    .log();
        }
        catch (IOException ioe)
        {
            throw new WSMAgentInjectorException("WSM-16001", ioe)
                    .log();
        }
    }

    /**
     * Add Filter deployment descriptor entries in web.xml.
     * @throws WSMAgentInjectorException
     */
    private void addFilterEnteries() throws WSMAgentInjectorException
    {
        try
        {
            File ddFile;

            // Each web.xml from the scan gets at most one filter and one filter-mapping per
            // web-app element.
            for(int count=0;count<filterFilesList.size();count++)
            {
                ddFile = filterFilesList.get(count);

                boolean isChanged = false;

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                Document doc = db.parse(ddFile);
                doc.getDocumentElement().normalize();

                // Collects web-app elements by literal tag name; the filter is added inside each
                // one found.
                NodeList nodeLst = doc.getElementsByTagName(WEB_APP);

                // Declared outside the web-app loop, so once one web-app in a file has the filter,
                // later web-app elements in that file are treated as having it too.
                boolean isPresent = false;

                for (int s = 0; s < nodeLst.getLength(); s++)
                {
                    Node fstNode = nodeLst.item(s);

                    if (fstNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element fstElmnt = (Element) fstNode;

                        // Collects every filter element under this web-app at any depth; their
                        // filter-name texts are compared to JpsFilter.
                        NodeList filtersNodeList = fstElmnt.getElementsByTagName(JPS_FILTER);

                        for(int ctr=0;ctr<filtersNodeList.getLength();ctr++)
                        {
                            Node fstNode1 = filtersNodeList.item(ctr);

                            Element fstElmnt1 = (Element) fstNode1;

                            NodeList filterName = fstElmnt1.getElementsByTagName(JPS_FILTER_NAME);


                            for(int count1=0;count1<filterName.getLength();count1++)
                            {
                                Node fstNode2 = filterName.item(count1);

                                Element fstElmnt2 = (Element) fstNode2;

                                String fName = fstElmnt2.getTextContent();

                                if(fName.equals(JPS_FILTER_NAME_VALUE))
                                {
                                    isPresent=true;
                                }
                            }
                        }

                        Element node = null;
                        // Adds the entries only when no filter named JpsFilter exists. An empty
                        // filter list always leaves isPresent false unless an earlier web-app set
                        // it.
                        if(filtersNodeList.getLength()==0 || !isPresent)
                        {
                            // OWSM Filter
                            node = addXMLElement(doc, fstElmnt, JPS_FILTER);
                            addXMLElement(doc, node, JPS_FILTER_NAME);
                            addXMLElement(doc, node, JPS_FILTER_CLASS);

                            // OWSM Filter Mapping
                            node = addXMLElement(doc,fstElmnt,JPS_FILTER_MAPPING);
                            addXMLElement(doc,node,JPS_FILTER_NAME);
                            addXMLElement(doc,node,JPS_FILTER_URL_PATTERN);
                            isChanged = true;
                            
                              
                        }
                    }
                }
                // Rewritten only when entries were added; an unchanged web.xml keeps its original
                // formatting.
                if(isChanged)
                {
                    isApplicationModified=true;
                    writeXMLDoc(ddFile, doc);
                    LOGGER.log(Level.INFO,CLASSNAME+".addFilterEnteries(), Filter Enteries Added Successfully in : "+ddFile.getName());
                }
            }
        } catch (ParserConfigurationException pce) {
            throw new WSMAgentInjectorException("WSM-16001", pce).log();
        }catch (SAXException sae) {
            throw new WSMAgentInjectorException("WSM-16001", sae).log();
        }catch (TransformerConfigurationException tce) {
            throw new WSMAgentInjectorException("WSM-16001", tce).log();
        }catch (TransformerFactoryConfigurationError tfce) {
            throw new WSMAgentInjectorException("WSM-16001", tfce).log();
        }catch (TransformerException te) {
            throw new WSMAgentInjectorException("WSM-16001", te).log();
        }catch (IOException ioe) {
            throw new WSMAgentInjectorException("WSM-16001", ioe).log();
        }
    }

    /**
     * Rewrites the file in place with indentation, in the UTF-8 that the serializer declares in the
     * XML header.
     */
    private void writeXMLDoc(File ddFile, Document doc) throws TransformerFactoryConfigurationError, TransformerConfigurationException, TransformerException, IOException
    {
        // A transformer with no stylesheet copies the DOM unchanged into the output.
        TransformerFactory transfac = TransformerFactory.newInstance();

        Transformer trans = transfac.newTransformer();
        // Only indentation is requested; the indent width and other output settings are the
        // transformer's defaults.
        trans.setOutputProperty(OutputKeys.INDENT, "yes");

        // Serialization goes to a string first, and the file is opened only once that has
        // succeeded, so a transform failure leaves the file on disk as it was.
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        DOMSource source = new DOMSource(doc);
        trans.transform(source, result);
        String xmlString = sw.toString();
        byte buf[] = xmlString.getBytes("UTF-8");
        // Opening the stream truncates the file, and the prepared bytes then replace its whole
        // content.
        OutputStream outputStream = new FileOutputStream(ddFile);

        try
        {
            for (int i = 0; i < buf.length; i++)
            {
                outputStream.write(buf[i]);
            }
        }
        finally
        {
            // The stream is closed in finally, so the file handle is released even when a write
            // fails.
            outputStream.close();
        }
        buf = null;
    }

    /**
     * @param doc - Ducument Object
     * @param fstElmnt - Node to which child element needs to be added
     * @param nodeName - Node name of child element
     * @return Element
     */
    private Element addXMLElement(Document doc, Element fstElmnt, String nodeName)
    {
        Element nodeAdded=null;

        // A null name adds nothing and returns null.
        if(nodeName!=null)
        {

            Element childElement = doc.createElement(nodeName);
     
            // Only names present in FILTER_VALUES get text. The container elements filter and
            // filter-mapping get none, while filter-name, filter-class and url-pattern get their
            // fixed values.
            String filterValue = FILTER_VALUES.get(nodeName);
            if (filterValue != null)
            {
                childElement.setTextContent(filterValue);
            }
           
            // appendChild returns the child it appended, so callers can nest further elements
            // under the returned element.
            nodeAdded = (Element) fstElmnt.appendChild(childElement);
        }

        return nodeAdded;
    }


    /**
     * Walks the extracted tree depth first. Files are sorted into the collections by name, and
     * folder names decide which module roots get JBOSS config files. Nothing is read or changed
     * here.
     */
    public void processArchive(File archiveLoc)
    {

        // Raised on entry and lowered at the end, so the counter tracks the current depth; the
        // root call runs at depth 0.
        fileCount++;

        String spcs="";
        for(int i=0;i<fileCount;i++)
        {
            spcs += " ";
        }

        if(archiveLoc.isFile())
        {

            // Suffix match, case-sensitive, at any depth; a name like Foo.CLASS is skipped.
            if(archiveLoc.getName().endsWith(".class"))
            {
                classList.add(archiveLoc);
            }
            else if(archiveLoc.getName().equals(WEBSERVICES_DD))
            {
                // Exact name match, so the file counts wherever it lies in the tree.
                ddFilesList.add(archiveLoc);
            }
            else if(archiveLoc.getName().equals(WEB_DD))
            {
                filterFilesList.add(archiveLoc);

            }
        }
        else if(archiveLoc.isDirectory() )
        {
            // WEB-INF adds its parent wherever it is found; META-INF adds its parent except
            // directly under the extraction folder. With the tree unzip/META-INF, unzip/WEB-INF
            // and unzip/lib/META-INF, the roots are unzip and unzip/lib.
            if(archiveLoc.getName().equals(WEB_INF) || (archiveLoc.getName().equals(META_INF) && !archiveLoc.getParent().equals(UNZIP_DIR)))
            {
                // Adding to a set means a folder holding both WEB-INF and META-INF is recorded
                // once.
                jbossConfigPathSet.add(archiveLoc.getParent());
            }
            // listFiles returns null when the folder cannot be read, and such folders are skipped;
            // the order of the returned entries is not specified, so the order of entries in each
            // list can differ between runs.
            File[] listOfFiles = archiveLoc.listFiles();

            if(listOfFiles!=null)
            {
                for (int i = 0; i < listOfFiles.length; i++)
                {
                    processArchive(listOfFiles[i]);
                }
            }
        }

        // Restores the depth for the caller's next sibling.
        fileCount--;
    }
    
    /**
     * Entry point to inject OWSM Web Service Agent into an application.
     * @param args
     * @throws WSMAgentInjectorException
     */
    public static void main(String[] args) throws WSMAgentInjectorException
    {
        WSMAgentInjector wai = new WSMAgentInjector();
        
        // Expects the platform first and the archive second; any further arguments are ignored.
        if(args.length<2)
        {
            System.out.println("Correct number of inputs not provided");
            // Prints usage and returns normally, without an exception, when fewer than two
            // arguments are given.
            System.out.println("Usage : oracle.wsm.agent.handler.jaxws.injection.cli.WSMAgentInjector <platform-name> <archive-name>");
            System.out.println("<platform-name> - WAS/JBOSS");
            return;
        }
        
        // Platform name
        if(args[0]==null || (!args[0].equalsIgnoreCase(WSMAgentInjector.WAS_PLATFORM) && !args[0].equalsIgnoreCase(WSMAgentInjector.JBOSS_PLATFORM)))
        {
            // Any platform other than WAS or JBOSS, compared ignoring case, stops the run with
            // WSM-16005 before the archive is touched.
            throw new WSMAgentInjectorException("WSM-16005").log();
        } 
        else 
        {
            
            if(args[0].equalsIgnoreCase(WSMAgentInjector.WAS_PLATFORM)) 
            {
                // handlerClassName must be set before insertAgent, because every handler-class
                // element written on the non-JBOSS path uses it.
                wai.handlerClassName = WAS_HANDLER_CLASS_NAME;
            }
            else
            {
                wai.handlerClassName = JBOSS_HANDLER_CLASS_NAME;
            }
        
            //Application Path 
            if(args[1]==null || args[1].length()==0)
            {
                // An empty archive argument stops the run with WSM-16004; a missing file is left
                // to insertAgent, which reports WSM-16002.
                throw new WSMAgentInjectorException("WSM-16004").log();
            }
        
            // insertAgent takes the archive first and the platform second, the reverse of the
            // command-line order.
            wai.insertAgent(args[1],args[0]);
        }    
    }
    
    /**
     * Interactive variant: the archive path is asked for on the console before the platform is
     * checked, so an invalid platform is reported only after a valid path has been entered.
     */
    public static void inject(String platformName) throws WSMAgentInjectorException
    {
        WSMAgentInjector wai = new WSMAgentInjector();
        Scanner scanner = LogSystemOut.console();
        // validateUserInput returns only a non-blank line naming an existing file or folder, so
        // the empty-path check below never fires on this path.
        String archiveName = validateUserInput(scanner);
        // Platform name
        if (platformName == null
                || (!platformName.equalsIgnoreCase(WSMAgentInjector.WAS_PLATFORM) && !platformName
                        .equalsIgnoreCase(WSMAgentInjector.JBOSS_PLATFORM)))
        {
            throw new WSMAgentInjectorException(
                    "WSM-16005")
                    .log();
        }
        else
        {

            if (platformName.equalsIgnoreCase(WSMAgentInjector.WAS_PLATFORM))
            {
                wai.handlerClassName = WAS_HANDLER_CLASS_NAME;
            }
            else
            {
                wai.handlerClassName = JBOSS_HANDLER_CLASS_NAME;
            }

            // Application Path
            if (archiveName == null || archiveName.length() == 0)
            {
                throw new WSMAgentInjectorException(
                        "WSM-16004")
                        .log();
            }

            // Runs the same injection steps as main once the handler class has been chosen.
            wai.insertAgent(archiveName, platformName);
        }
    }
    
    /**
     * Non-interactive variant that reads the archive path from the ARCHIVE_PATH property. Unlike
     * the console variant, the path's existence is left for insertAgent to check.
     */
    public static void inject(String platformName,Properties properties) throws WSMAgentInjectorException
    {
        WSMAgentInjector wai = new WSMAgentInjector();
        
        // Platform name
        if(platformName==null || (!platformName.equalsIgnoreCase(WSMAgentInjector.WAS_PLATFORM) && !platformName.equalsIgnoreCase(WSMAgentInjector.JBOSS_PLATFORM)))
        {
            throw new WSMAgentInjectorException("WSM-16005").log();
        } 
        else 
        {
            
            if(platformName.equalsIgnoreCase(WSMAgentInjector.WAS_PLATFORM)) 
            {
                wai.handlerClassName = WAS_HANDLER_CLASS_NAME;
            }
            else
            {
                wai.handlerClassName = JBOSS_HANDLER_CLASS_NAME;
            }
        
            //Application Path 
            String archiveName = properties.getProperty("ARCHIVE_PATH");
            // A missing or empty ARCHIVE_PATH stops the run with WSM-16004 before anything is
            // unpacked.
            if(archiveName==null || archiveName.length()==0)
            {
                throw new WSMAgentInjectorException("WSM-16004").log();
            }
        
            // The platform string is passed on as given; insertAgent compares it again ignoring
            // case.
            wai.insertAgent(archiveName,platformName);
        }    
    }
    
    /**
     * Keeps prompting until the user enters a line that is not blank and names an existing file or
     * folder.
     */
    private static String validateUserInput(Scanner scanner)
    {
        boolean flag = false;
        String valueProvided = "";
        while (!flag)
        { 

            // Prompts by message key. After a rejected line the re-enter message is shown, and the
            // loop then prints the first prompt again.
            LogSystemOut.printMessage("INJECT_AGENT_INPUT");
            LogSystemOut.print("");
            
            // nextLine throws NoSuchElementException when console input ends; it is not caught
            // here, so it propagates to the caller.
            valueProvided = scanner.nextLine();
            // The existence check uses the untrimmed line, so a path typed with leading or
            // trailing spaces is looked up with those spaces included.
            if (valueProvided.trim().length() > 0 && new File(valueProvided).exists())
            {
                flag = true;
            }
            else
            {
                LogSystemOut.printMessage("INJECT_AGENT_INPUT_REENTER");
                LogSystemOut.print("");
            }
        }
        // Returns the line exactly as typed, without trimming.
        return valueProvided;
    }
}
