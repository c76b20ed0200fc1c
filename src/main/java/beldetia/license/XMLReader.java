/*
 * Turns a license XML stream into License objects. readXML first rejects a system clock set before
 * the build time, then buffers the whole input, validates one copy against the bundled license
 * schema and parses another into a DOM. The License objects are built on a separate thread bounded
 * by LICENSE_READ_TIME_LIMIT. An exception from that thread is carried back and rethrown, while a
 * timeout is recorded in LicenseExceptionHandler instead of being thrown.
 */
package beldetia.license;

import beldetia.common.util.BasicEnvironment;
import beldetia.util.LoggingUtil;

import com.beldetia.version.VersionInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XMLReader 
{
	/**
	 * Milliseconds readXML waits for the worker thread; it is not final, so it can be changed at
	 * run time.
	 */
	static long LICENSE_READ_TIME_LIMIT = 10000L;
	private static Logger installLogger = LoggingUtil.getLogger("cxl.license.install");
    
    public List<License> readXML(InputStream is) throws Exception 
    {
    	checkDate(VersionInfo.getBuildTimestamp());
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Reads to the end of the stream; the stream is not closed here, so the caller keeps
        // ownership of it.
        while( (n = is.read(buf)) >= 0 )
        {
            baos.write(buf, 0, n);
        }
        
        final byte[] content = baos.toByteArray();
        // Two separate streams over the same bytes, since schema validation consumes its input and
        // the parser must read from the start.
        final InputStream isCheck = new ByteArrayInputStream(content);
        InputStream isRead = new ByteArrayInputStream(content);
        
        // Validation comes before parsing, so a non-conforming file fails with "Validation of
        // license file failed." and nothing is built.
        checkLicense(isCheck);
        
    	DocumentBuilderFactory docBuilderFactory = 
    						DocumentBuilderFactory.newInstance();    	
    	// do not resolve external entities of the license file
    	docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	docBuilderFactory.setExpandEntityReferences(false);
        final DocumentBuilder docBuilder = 
                                docBuilderFactory.newDocumentBuilder();      
        final Document doc = docBuilder.parse(isRead);        
        
        Element root = doc.getDocumentElement();
        
        // A different root name yields null rather than an empty list, so callers must check for
        // null.
        if (!root.getNodeName().equals("BeldeTia"))
            return null;
        
        // getElementsByTagName searches all descendants, so License elements at any depth are
        // collected, in document order.
        final NodeList licenseNodes = root.getElementsByTagName("License");
        final List<License> licenses = new ArrayList<License>();
        
        Runnable runnable = new Runnable() {                        
            @Override
            public void run() 
            {   
				try {
					buildLicenseObjects(licenseNodes, licenses);
				} catch (LicenseProcessingException e) {
					// Wrapped so the checked exception can leave run(); the handler below wraps it
					// once more.
					throw new RuntimeException(e);
				}
            }
        };
        
        // The worker thread writes its failure here, and the calling thread reads it after join.
        final Exception[] exception = new Exception[1]; // one item array to save final parameter
		Thread.UncaughtExceptionHandler uceh = new Thread.UncaughtExceptionHandler() {
            
			@Override
			public void uncaughtException(Thread t, Throwable e) 
			{
				exception[0] = new RuntimeException(e);
			}            
        };        
        
        Thread thread = new Thread(runnable);
        thread.setUncaughtExceptionHandler(uceh);
        thread.start();
        // Waits at most the limit in milliseconds; only isAlive then tells whether the worker
        // finished.
        thread.join(LICENSE_READ_TIME_LIMIT);
       
        if (thread.isAlive()) 
        {
            // On timeout no exception is thrown: the worker is interrupted, the timeout flag is
            // set, and the list is returned as it stands at that moment.
            thread.interrupt();
            LicenseExceptionHandler.getInstance()
            	.setLicenseVerificationHasTimeouted(true);
        } 
        else 
        {
            // A terminated thread's write to exception[0] is visible after join. Example chain: a
            // missing field value becomes a LicenseProcessingException, then a RuntimeException in
            // run, then another RuntimeException in the handler, which is what the caller
            // receives.
            if (exception[0] != null) {
                throw exception[0];
            }
        }   
        
        return licenses;

    }//readXML

	/**
	 * One License is built per node, in list order; the Field and Restriction elements found at
	 * any depth below it are copied as name/value pairs.
	 */
	private void buildLicenseObjects(NodeList licenseNodes, List<License> licenses) throws LicenseProcessingException {
		for(int i = 0; i < licenseNodes.getLength(); i++)
		{									
			License.LicenseBuilder licenseBuilder = License.builder();
			
			Node licenseNode = licenseNodes.item(i);
			
			if (licenseNode.getNodeType() == Node.ELEMENT_NODE)
			{
				final Element licenseElement = (Element) licenseNode;
				
				//Read fields
				NodeList fieldList = licenseElement.getElementsByTagName("Field");
				for(int j = 0; j < fieldList.getLength(); j++)
				{
					Node field = fieldList.item(j);
					
					if (field.getNodeType() == Node.ELEMENT_NODE)
					{
						final Element fieldElement = (Element) field;
						final String name = fieldElement.getAttribute("Name");
						final String value = fieldElement.getAttribute("Value");
						// getAttribute returns an empty string when the attribute is absent, so a
						// missing Value and an empty Value both abort the whole read with
						// LicenseProcessingException.
						if(value.length() != 0) {
							licenseBuilder.setField(name, value);
						} else {
							throw new LicenseProcessingException("Malformed license: missing field value for name: " + name);
						}
					}
				}
				
				//Read restrictions
				NodeList resList = licenseElement.getElementsByTagName("Restriction");
				for(int j = 0; j < resList.getLength(); j++)
				{
					Node res = resList.item(j);
					
					if (res.getNodeType() == Node.ELEMENT_NODE)
					{
						Element resElement = (Element) res;
						String name = resElement.getAttribute("Name");
						String value = resElement.getAttribute("Value");
						if(value.length() != 0) {
							licenseBuilder.setRestriction(name, value);
						} else {
							throw new LicenseProcessingException("Malformed license: missing field value for name: " + name);
						}
					}
				}
				
				//Read signature
				NodeList sigList = licenseElement.getElementsByTagName("Signature");
				// Only exactly one Signature element sets the signature; with none or several, no
				// signature is set on the builder.
				if(sigList.getLength() == 1)
				{
					Node sig = sigList.item(0);
					
					if (sig.getNodeType() == Node.ELEMENT_NODE)
					{
						Element signature = (Element) sig;
						licenseBuilder.setSignature(signature.getAttribute("Value"));
					}
				}
			}
			
			
			// build() runs for every node, so each License element yields one entry.
			licenses.add(licenseBuilder.build());
		}
	}
    
    private void checkLicense(InputStream in) throws Exception
    {        
        try 
        {
            final Source license = new StreamSource(in);
            // The schema is loaded from the classpath relative to XMLWriter; it is the same
            // resource XMLWriter validates its output against.
            InputStream is = BasicEnvironment.getResourceAsStream(XMLWriter.class, "/beldetia/LicenseSchema_6_2.xsd");
            Source schemaFile = new StreamSource(is);
            SchemaFactory factory = 
            		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Schema schema = factory.newSchema(schemaFile);
            Validator validator = schema.newValidator();            
            validator.validate(license);
        } 
        catch (Exception e) 
        {
        	// Every failure here, including a missing schema resource or an I/O error, is wrapped
        	// with the same message, and the cause is kept.
        	throw new Exception("Validation of license file failed.", e); 
        }   
    }//checkLicense
    
    private void checkDate(Date buildDate)
    {
        Date now = new Date();
        //light validity, the current date must be greater than the build date
        
        if( now.before(buildDate) )
        {
            installLogger.warning("Invalid current date.");
            // Thrown only when the clock is earlier than the build timestamp, and before the input
            // stream is touched; an equal or later time passes.
            throw new LicenseException("Invalid current date.");
        }
        installLogger.config("Valid current date.");
    }//checkDate    
    
}//XMLReader
