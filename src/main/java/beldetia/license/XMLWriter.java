/*
 * Serialises License objects to the license XML format and checks the result against the bundled
 * schema before anything reaches the caller's stream. writeXMLStream builds a DOM in memory, with
 * one License element per license holding its fields, restrictions and signature, and with fields
 * in a fixed preferred order. checkLicense validates that buffer and only then copies it out. Both
 * public writeXML methods go through this path.
 */
package beldetia.license;

import beldetia.common.util.BasicEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class XMLWriter 
{	
	/**
	 * Names listed here are written first, in this order; field names not listed follow in
	 * alphabetical order.
	 */
	private static final String[] preferredFieldOrder 
			= new String[]
					{
						"Software",
						"License Term",
						"Licensee",
						"Number of Users",
						"Expiration Date",
						"Support Expiration Date",
						"Comment"
					};
    
    public String writeXML(Collection<License> licenses) throws Exception 
    {
    	final ByteArrayOutputStream oStream = new ByteArrayOutputStream();
    	
    	writeXML(licenses, oStream);
    	
    	// Converts the bytes with the platform default charset.
    	return oStream.toString();
    }
    
    public void writeXML(Collection<License> licenses, OutputStream outputStream) throws Exception 
    {
    	try
    	{
            checkLicense(licenses, outputStream);
    	}
    	finally
    	{
    		// The stream is closed even when building or validation fails, so callers hand it over
    		// and must not write to it afterwards.
    		outputStream.close();
    	}
    }
    
    private void checkLicense(Collection<License> licenses, 
                        OutputStream outputStream) throws SAXException, 
                            IOException, TransformerException, 
                                ParserConfigurationException
    {
        try 
        {
        	// Everything is built and validated in memory first; only a valid document is copied
        	// to outputStream, so a failed validation writes nothing.
        	final ByteArrayOutputStream out = writeXMLStream(licenses);

            final Source license = 
            		new StreamSource(new ByteArrayInputStream(out.toByteArray()));
            InputStream is = 
            		BasicEnvironment.getResourceAsStream(XMLWriter.class, 
            												"/beldetia/LicenseSchema_6_2.xsd");
            Source schemaFile = new StreamSource(is);
            SchemaFactory factory = 
            		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Schema schema = factory.newSchema(schemaFile);
            Validator validator = schema.newValidator();            
            validator.validate(license);
            out.writeTo(outputStream);
        } 
        catch (SAXException e) 
        {
        	// Only SAXException is rewrapped with this message; I/O, transformer and
        	// parser-configuration errors propagate unchanged.
        	throw new SAXException("Validation of license file failed.", e); 
        }
    }

	private ByteArrayOutputStream writeXMLStream(Collection<License> licenses) 
				throws ParserConfigurationException, TransformerException 
	{
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		
		// The comment node is appended before the root element, so it appears above the root in
		// the output.
		doc.appendChild(doc.createComment("PLEASE DO NOT MODIFY THIS FILE AND BE AWARE " +
				"THAT THE FILE CONTAINS CONFIDENTIAL INFORMATION."));
		
		Element root = doc.createElement("BeldeTia");

	    for (final License license : licenses ) 
	    {
	    	final Element le = doc.createElement("License");

	    	writeFields(doc, license, le);
	    	writeRestrictions(doc, license, le);
	    	// Children are written as fields, then restrictions, then the signature; XMLReader
	    	// collects each group with getElementsByTagName, so it does not depend on this order.
	    	writeSignature(doc, license, le);
	    	
	    	root.appendChild(le);	    	
	    }

	    // The root is attached only after all of its License children are built.
	    doc.appendChild(root);
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		trans.setOutputProperty(OutputKeys.INDENT, "yes");
		trans.transform(new DOMSource(doc), new StreamResult(outputStream));
		
		return outputStream;
	}

	private void writeSignature(Document doc, final License license, final Element licenseTag) 
	{
		// A null signature writes no Signature element, and XMLReader then leaves the signature
		// unset.
		if(license.getSignature() != null)
		{
			final Element sig = doc.createElement("Signature");
			sig.setAttribute("Value", license.getSignature());
			licenseTag.appendChild(sig);
		}
	}

	private void writeRestrictions(Document doc, final License license, final Element licenseTag) 
	{
		// Restrictions are written in the iteration order of getRestrictionNames.
		final Iterator<String> ri = license.getRestrictionNames().iterator();
		while (ri.hasNext()) 
		{
		    final Element res = doc.createElement("Restriction");
		    final String r = ri.next();
		    res.setAttribute("Name", r);
		    res.setAttribute("Value", license.getRestriction(r));
		    licenseTag.appendChild(res);
		}
	}

	private void writeFields(Document doc, final License license, final Element licenseTag) 
	{
		final Set<String> fieldNamesSet = license.getFieldNames();
		String[] fieldNames = sortFieldNamesToPreferredOrder(fieldNamesSet);
		for (String fieldName : fieldNames) 
		{
			Element res = doc.createElement("Field");
		    
			res.setAttribute("Name", fieldName);
		    res.setAttribute("Value", license.getFieldValue(fieldName));
		    licenseTag.appendChild(res);
		}
	}

	/**
	 * Example: {"Comment","Zeta","Licensee","Alpha"} gives Licensee, Comment, Alpha, Zeta: the
	 * listed names come first, in preferredFieldOrder order, then the rest sorted by
	 * String.compareTo, which is case-sensitive.
	 */
	private String[] sortFieldNamesToPreferredOrder(final Set<String> fieldNamesSet) {
		HashSet<String> fieldNamesCopy = new HashSet<String>(fieldNamesSet);
		// Sized to the full set; each name is placed exactly once, either in the first loop or as
		// a remainder, so the array ends fully filled.
		String[] fieldNamesOrdered = new String[fieldNamesCopy.size()];
		int fieldCount = 0;
		for(String fieldName : preferredFieldOrder)
		{
			if(fieldNamesSet.contains(fieldName)) {
				fieldNamesOrdered[fieldCount++] = fieldName;
				fieldNamesCopy.remove(fieldName);
			}
		}
		
		String[] remainingFieldNames = new String[fieldNamesCopy.size()];
		fieldNamesCopy.toArray(remainingFieldNames);
		Arrays.sort(remainingFieldNames);
		
		for (String fieldName : remainingFieldNames)
			fieldNamesOrdered[fieldCount++] = fieldName;
		
		return fieldNamesOrdered;
	}
    
}//XMLWriter
