/*
 * Decides once per run whether this machine passes a remote domain check, and caches the answer.
 * The check reads a DNS TXT record to learn the verification server. It then requests a URL built
 * from that server string and a freshly generated key through the shared ConnectionHandler, and
 * has SignatureVerifier confirm that the response matches the key. Any failure counts as not
 * passing.
 */
package beldetia.license;

import beldetia.util.LoggingUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

final class RestrictedLicenseChecker
{
	static Logger verifyLogger = LoggingUtil.getLogger("cxl.license.verify");
    
	/**
	 * Set to true after the first check, whether it passed or failed; while it is true, the cached
	 * validIP is returned and no network call is made.
	 */
	static boolean isValidIPChecked = false;
    
	private static boolean validIP = false;
    
	/**
	 * Replaceable through setConnectionHandler; a replacement only affects checks that run while
	 * isValidIPChecked is still false.
	 */
	private static ConnectionHandler connectionHandler = 
                                        new ConnectionHandler();
    
	private final static String DNSLOOKUP_ADDRESS = 
                                        "license-auth.vendor.example";
    
    /*
     * runs the domain restriction check on the first call,
     * later calls return the cached result
     */  
    static boolean checkAcademicRestriction() 
    {
        if( !isValidIPChecked )
        {
            validIP = passesDomainRestriction();
            isValidIPChecked = true;
        }
        return validIP;
    }//~checkAcademicRestriction
    
    private static String getServerAddress() throws NamingException
    {
    	final Hashtable<String,String> env = new Hashtable<String,String>();
    	 
    	// Selects the JDK's JNDI DNS provider, so the lookup goes through DNS rather than a
    	// directory service.
    	env.put("java.naming.factory.initial", 
    						"com.sun.jndi.dns.DnsContextFactory");    	
        try
        {        	
    		DirContext dirContext = new InitialDirContext(env);
    		Attributes attrs = 
    				dirContext.getAttributes(DNSLOOKUP_ADDRESS, new String[] {"TXT"});
    		Attribute txt = attrs.get("TXT");
    		return txt.toString();
        }
        catch(NamingException e)
        {
        	verifyLogger.severe("Can't read DNS record.");
        	// Logged, then rethrown, so passesDomainRestriction decides the outcome.
        	throw e;
        }
    }//~getServerAddress
    
    static boolean passesDomainRestriction()
    {  
    	try
    	{
            // read the TXT DNS record for the homepage of
            // server providing verification
            String key = SignatureVerifier.generateID();
        	// The same key is both sent in the URL path and checked against the response; a server
        	// string S and a key K give S + "/" + K.
        	connectionHandler.setUrl(getServerAddress() + "/" + key);  
    		String resp = connectionHandler.getServerResponse();
    		return SignatureVerifier.verify(key, resp);
    	}
    	catch(IOException e)
    	{
    		verifyLogger.severe("Connection to remote " +
    											"license checker failed.");
    	}
    	catch(Exception e)
    	{
    		// A NamingException from the DNS lookup is not an IOException, so it ends here too;
    		// every path except a verified response returns false.
    		verifyLogger.severe("Verification of server response is failed.");
    	}
    	return false;
    }//~passesDomainRestriction
    
    static boolean isValidIPChecked()
    {
    	return isValidIPChecked;
    }//~isValidIPChecked
    
    static void setConnectionHandler( ConnectionHandler conn )
    {
    	connectionHandler = conn;
    }//~setConnectionHandler
    
    static ConnectionHandler getConnectionHandler()
    {
    	return connectionHandler;
    }//~getConnectionHandler
    
}//~RestrictedLicenseChecker
