/*
 * Edits a server's provisioning files in place. configurePM writes the PM URL and CSF key as
 * attributes on the orares:configuration elements of wsm-config.xml and rewrites the file.
 * configureJavaPolicy backs a policy file up to ".bak" and then appends the common tpa.policy to
 * it. restoreJavaPolicy copies that backup back and deletes it, so it depends on
 * configureJavaPolicy having run first. I/O, parsing and XPath failures are rethrown as logged
 * PlatformSupportExceptions.
 */
package oracle.wsm.agent.tpa.cli.provision;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.wsm.common.platformsupport.PlatformSupportException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Common utility methods for provisioning
 * 
 *
 */
public class ProvisionUtils {

	private static final String FILE_SEPERATOR = System
			.getProperty("file.separator");
	public static final String WSM_CONFIG_XML = "wsm-config.xml";
	private static final String ORARES_NAMESPACE_URI = "http://xmlns.oracle.com/wsm/resources";
	private static final String ORARES = "orares";
	private static final String ORARES_CONFIGURATION = "orares:configuration";
	private static final String ORARES_BOOTSTRAP_PM_URL = "orares:bootstrap.pm.url";
	private static final String ORARES_BOOTSTRAP_PM_CSF_KEY = "orares:bootstrap.pm.csf-key";
	/**
	 * Appended to the common components home, for example "/cc" gives
	 * "/cc/owsm/config/tpa.policy".
	 */
	private static final String TPA_POLICY_FILE_PATH = FILE_SEPERATOR + "owsm" + FILE_SEPERATOR + "config" 
		+ FILE_SEPERATOR + "tpa.policy";
	
	public static void configurePM(String fmwConfigPath, String pmURL, String pmCSFKey)
			throws PlatformSupportException {
		// The same path is parsed and then overwritten with the edited document.
		String destFile = fmwConfigPath + FILE_SEPERATOR + WSM_CONFIG_XML;
		try {
			DocumentBuilderFactory db = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required so that the orares-prefixed XPath steps match
			// elements in the resources namespace.
			db.setNamespaceAware(true);
			// Do not resolve external entities while reading the config file
			db.setFeature("http://xml.org/sax/features/external-general-entities", false);
			db.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			db.setExpandEntityReferences(false);
			DocumentBuilder parser = db.newDocumentBuilder();

			// The "file:" prefix turns the path into a URL system ID for the parser.
			Document doc = parser.parse(new InputSource("file:" + destFile));

			// Every prefix resolves to the resources namespace and every URI maps back to
			// "orares", so expressions only need that one prefix.
			NamespaceContext ctx = new NamespaceContext() {
				public String getNamespaceURI(String prefix) {
					return ORARES_NAMESPACE_URI;
				}

				public Iterator getPrefixes(String namespaceURI) {
					return null;
				}

				public String getPrefix(String uri) {
					return ORARES;
				}
			};

			XPathFactory xpathFact = XPathFactory.newInstance();
			XPath xpath = xpathFact.newXPath();
			xpath.setNamespaceContext(ctx);

			modifyAttribute(ORARES_BOOTSTRAP_PM_URL, pmURL, doc, xpath);
			modifyAttribute(ORARES_BOOTSTRAP_PM_CSF_KEY, pmCSFKey, doc, xpath);

			// Transforming Doc to File
			Transformer xformer = TransformerFactory.newInstance()
					.newTransformer();
			// The whole document is serialized again with indentation, so the original formatting
			// of the file is not kept.
			xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			xformer.transform(new DOMSource(doc), new StreamResult(new File(
					destFile)));
		} catch (SAXException e) {
			throw new PlatformSupportException("WSM-17025", e).log();
		} catch (IOException e) {
			throw new PlatformSupportException("WSM-17025", e).log();
		} catch (ParserConfigurationException e) {
			throw new PlatformSupportException("WSM-17025", e).log();
		} catch (TransformerException e) {
			throw new PlatformSupportException("WSM-17025", e).log();
		}
	}

	public static void configureJavaPolicy(String serverPolicyFilePath, String commonCompHome) 
		throws PlatformSupportException {
		try{
			// The backup is taken first and overwrites any earlier ".bak". If the policy file is
			// missing, no backup is made, and the append below creates the file.
			copyFile(new File(serverPolicyFilePath), new File(serverPolicyFilePath + ".bak"));
			
			// Put the TPA Policies from common_components to the original server.policy
			String tpaPolicyFilePath = commonCompHome + TPA_POLICY_FILE_PATH;
			File tpaPolicyFile = new File(tpaPolicyFilePath);
			File serverPolicyFile = new File(serverPolicyFilePath);
			try (InputStream in = new FileInputStream(tpaPolicyFile);
				OutputStream out = new FileOutputStream(serverPolicyFile, true)) {

				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		}catch(IOException e){
			throw new PlatformSupportException("WSM-17026", e).log();
		}
	}

	public static void restoreJavaPolicy(String serverPolicyFilePath, String commonCompHome) 
		throws PlatformSupportException {
		// Restores the pre-append content from the backup. When no ".bak" exists, the copy does
		// nothing and the delete is skipped.
		ProvisionUtils.copyFile(new File(serverPolicyFilePath + ".bak"), new File(serverPolicyFilePath));
		ProvisionUtils.deleteFile(new File(serverPolicyFilePath + ".bak"));
	}

	private static void modifyAttribute(String attribute, String newValue,
			Document doc, XPath xpath) throws PlatformSupportException {
		try {
			// Selects the attribute on configuration elements at any depth, for example
			// "//orares:configuration/@orares:bootstrap.pm.url".
			XPathExpression expr = xpath.compile("//"
					+ ORARES_CONFIGURATION + "/@" + attribute);
			Object result = expr.evaluate(doc, XPathConstants.NODESET);
			NodeList nodes = (NodeList) result;
			// When the attribute already exists, every match is overwritten with the new value.
			if (nodes.getLength() > 0) {
				for (int i = 0; i < nodes.getLength(); i++) {
					nodes.item(i).setNodeValue(newValue);
				}
			} else {
				// Otherwise the attribute is added to each configuration element; if the document
				// has none, nothing changes and no error is raised.
				expr = xpath.compile("//" + ORARES_CONFIGURATION);
				result = expr.evaluate(doc, XPathConstants.NODESET);

				nodes = (NodeList) result;
				for (int i = 0; i < nodes.getLength(); i++) {
					NamedNodeMap confAttributes = nodes.item(i)
							.getAttributes();
					Attr pmAttr = doc.createAttribute(attribute);
					pmAttr.setValue(newValue);
					confAttributes.setNamedItem(pmAttr);
				}
			}
		} catch (XPathExpressionException e) {
			throw new PlatformSupportException("WSM-17025",e).log();
		}
	}
	
	private static void deleteFile(File file) {
		if (file.exists()) {
			file.delete();
		}
	}

	public static final void copyFile(File src, File dest)
			throws PlatformSupportException {
		try {
			// A missing source is silently ignored and leaves dest untouched.
			if (src.exists()) {
				try (FileInputStream fis = new FileInputStream(src);
					FileOutputStream fos = new FileOutputStream(dest)) {
					ProvisionUtils.copyInputStream(fis, fos);
				}
			}
		} catch (IOException ioe) {
			throw new PlatformSupportException("WSM-17017",ioe).log();
		}
	}

	private static final void copyInputStream(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int len;

		// Copies 1024-byte chunks until read returns -1 at end of stream.
		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}

		// Both streams are closed here once the copy finishes.
		in.close();
		out.close();
	}
}
