package beldetia.marvin.modelling.mm.mmff94;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML parser for reading the parameter definition file.
 */
public class XMLParser {

   private Element atomtypes;   // tag for atom type information
   private Element param;       // tag of the parameters section
   private Element param2;      // tag for the specified parameter category
   private NodeList def;        // list of the parameter definitions exctracted from the XML file
   private Document doc;        // the parameter definition file is parsed into this document
   
   /** Atom type identifiers (SMILES-like atom type definitions) */
   public String[] smiles;
   
   /** Atom type numbers */
   public int[] type;
   
   /** Formal charge parameters in the atom type definition */
   public double[] fcharge;
   
   /**
    * Reads atom type definitions from the XML file.
    */
   public void readAtomtypes() {   
      
      // getElementsByTagName searches all descendants and only the first "atomtypes" element is
      // read. If there is none, item(0) returns null and the next line throws
      // NullPointerException. Requires a document parsed by the constructor.
      atomtypes = (Element) doc.getDocumentElement().getElementsByTagName("atomtypes").item(0);
      def = atomtypes.getElementsByTagName("def");
      smiles = new String[def.getLength()];
      type = new int[def.getLength()];
      fcharge = new double[def.getLength()];
      
      for(int i=0; i<def.getLength(); i++){
         smiles[i] = ((Element) def.item(i)).getAttribute("smiles");
         // getAttribute returns an empty string for a missing attribute, so a definition without
         // "type" throws NumberFormatException.
         type[i] = Integer.parseInt(((Element) def.item(i)).getAttribute("type"));
         
         String fc = ((Element) def.item(i)).getAttribute("fcharge");
         // A missing or empty fcharge attribute means a formal charge of 0.
         if( fc.length() == 0 ) {
            fcharge[i] = 0;
         } else {
            fcharge[i] = Double.parseDouble(fc);
         }
      }
   }
   
   /**
    * Returns the parameters of a particular category.
    * @param paramname   name of the parameter category
    * 
    * @return  list of the parameters exctracted from the XML file
    */
   public NodeList readParameters(String paramname) {
      // Requires a "parameters" element found by the constructor, otherwise param is null. A
      // category that does not exist makes param2 null and throws.
      param2 = (Element) param.getElementsByTagName(paramname).item(0);
      // Overwrites def, the same field readAtomtypes fills.
      def = param2.getElementsByTagName("def");
      
      return def;
   }
   
   /**
    * Creates a new parser for reading the parameter definition file.
    * 
    * @param in   parameter definition file
    * @throws MMFF94Exception when the file cannot be parsed
    */
   public XMLParser(InputStream in) throws MMFF94Exception {
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = null;
      
      try {
         // do not resolve external entities
         docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         // setFeature throws ParserConfigurationException when the parser does not know a feature,
         // so such a parser makes construction fail.
         docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         docBuilderFactory.setExpandEntityReferences(false);
         
         docBuilder = docBuilderFactory.newDocumentBuilder();
         doc = docBuilder.parse (in);
         
         // Merges adjacent text nodes before the element lookups.
         doc.getDocumentElement().normalize();
         
         // Stays null when the file has no "parameters" element, which only surfaces later in
         // readParameters.
         param = (Element) doc.getDocumentElement().getElementsByTagName("parameters").item(0);
      
      } catch(Exception e) {
         // Any failure, including unsupported parser features, I/O errors and malformed XML, is
         // reported as one MMFF94Exception with the cause attached.
         throw new MMFF94Exception("XML parsing error!", e);
      }
   }   
}
