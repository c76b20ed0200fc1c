package beldetia.jchem.version;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides functions to read regeneration configuration.
 */
public class RegenConfigUtil {

	public static final String defaultXmlFile = "beldetia/jchem/version/regeneration.xml";

	//xml tags
	public static final String TAG_TABLE_VERSION = "version";

	//xml attributes
	public static final String ATTR_ID = "id";


	/**
	 * Cache of the last file read: xmlName is its name and documentNode a deep copy of its root
	 * element. Both are guarded by the synchronized getXml.
	 */
	private static Node documentNode = null;
	private static String xmlName = null;

	/**
	 * Gets the latest version from the given regeneration configuration file
	 * @return
	 * the latest version
	 */
	public static TableVersion getLatestVersionFromXML(String regenxmlPath) {

		Document xml = getXml(regenxmlPath);
		// Starting from "0" means a file with no version elements yields version 0. When two ids
		// are equal, the first one found is kept.
		TableVersion latestVersion = new TableVersion("0");

		NodeList versionNodes = xml.getDocumentElement().getElementsByTagName(TAG_TABLE_VERSION);
		for (int nodeInd = 0; nodeInd < versionNodes.getLength(); nodeInd++) {
			Element currNode = (Element) versionNodes.item(nodeInd);
			String versionId = currNode.getAttribute(ATTR_ID);
			TableVersion nodeVersion = new TableVersion(versionId);
			if (nodeVersion.compareTo(latestVersion) > 0) {
				latestVersion = nodeVersion;
			}
		}
		return latestVersion;
	}

	/**
	 * Gets the XML document node for the given name.
	 * 
	 * @param xmlFileName
	 *            name of the  configuration file
	 * @return
	 * 			node related to the  configuration
	 */
	public static synchronized Document getXml(String xmlFileName) {
		// A null name selects the bundled default file.
		if (xmlFileName == null) {
			xmlFileName = defaultXmlFile;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Only a name that differs from the cached one is read and parsed from the classpath.
			// A repeated name gets a new document built from the cached root.
			if (!xmlFileName.equals(xmlName)) {
				InputStream inStream = null;
				try {
					inStream = RegenConfigUtil.class.getClassLoader().getResourceAsStream(xmlFileName);
					Document xml = db.parse(inStream);
					xmlName = xmlFileName;
					// A copy is cached so that changes callers make to the returned document never
					// reach the cache.
					documentNode = xml.getDocumentElement().cloneNode(true);
					return xml;
				} finally {
					if (inStream != null) {
						inStream.close();
					}
				}
			} else {
				Document document = db.newDocument();
				document.appendChild(document.importNode(documentNode, true));
				return document;
			}
		} catch (Exception e) {
			// Any failure clears the cache, so the next call reads the file again.
			xmlName = null;
			documentNode = null;
			throw new IllegalStateException("Error occurred when reading regeneration configuration file: " + xmlFileName, e);
		}

	}
}
