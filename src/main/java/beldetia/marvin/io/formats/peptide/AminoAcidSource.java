package beldetia.marvin.io.formats.peptide;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.security.AccessControlException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Amino acid templates read from the bundled dictionary, extended by a custom dictionary in the
 * dot directory. The single instance is created when the class loads.
 */
@Deprecated
public class AminoAcidSource {
    protected static final String defaultDictPath = "/beldetia/aminoacids.dict";

    ////////////////////////////////////////////////////////////////////////
    //////////////////////////// SINGLETON /////////////////////////////////
    ////////////////////////////////////////////////////////////////////////
    private static AminoAcidSource instance;

    /**
     * Returns the instance built by the static initializer; nothing is created here.
     */
    public synchronized static AminoAcidSource getInstance() {
        return instance; // It's already initialized
    }

    /**
     * Shared by all instances. It becomes true only after a successful read, and while it is true
     * the constructor reads nothing.
     */
    protected static boolean alreadyInitialized = false;


    //dictionary location
    protected static String customDictionaryPath = null;
    static{
        // Must be set before the instance is created, because the constructor reads this path
        // through initDictionary.
        customDictionaryPath = DotfileUtil.getDotDir().toString() + File.separator + "custom_aminoacids.dict";
        //We create the singleton instance
        instance = new AminoAcidSource();
  	}

    ///////////////
    // IMPORT things
    ///////////////
    //3 letter names corresponding to templates
    protected String[] IMPORT_3_LETTERS;
    //1 letter names corresponding to templates
    protected String[] IMPORT_1_LETTER;
    //CXSMILES corresponding to templates
    protected String[] IMPORT_SMILES;
    //Index of the first attachment points
    protected int[] IMPORT_1ST_ATTACH_POINT;
    //Index of the second attachment points
    protected int[] IMPORT_2ND_ATTACH_POINT;

    ////////////////////////
    // EXPORT related things
    /////////////////////////
    //1-letter names of the amino acids
    protected Vector<String> EXPORT_SHORT_NAMES = new Vector<>();
    //3-letter names of the amino acids
    protected Vector<String> EXPORT_LONG_NAMES = new Vector<>();
    //the molecules itself (SMILES strings until first converted)
    protected Vector EXPORT_MOLS = new Vector();

    /**
     * After a failed read, the fields are cleared so that partial data is not kept.
     */
    protected AminoAcidSource() { //singleton so protected
        if (!alreadyInitialized) {
            alreadyInitialized = initDictionary();
        }
        if (!alreadyInitialized){
            clearDataFields();
        }
    }

    /**
     * The import arrays must be null so that the next makeArray call starts fresh instead of
     * appending.
     */
    protected void clearDataFields(){
        IMPORT_1_LETTER = null;
        IMPORT_3_LETTERS = null;
        IMPORT_SMILES = null;
        IMPORT_1ST_ATTACH_POINT = null;
        IMPORT_2ND_ATTACH_POINT = null;
        EXPORT_LONG_NAMES = new Vector<>();
        EXPORT_SHORT_NAMES = new Vector<>();
        EXPORT_MOLS = new Vector<>();
    }

    protected InputStream getDefaultDictionary() {
        return BasicEnvironment.getResourceAsStream(AminoAcidSource.class, defaultDictPath);
    }

    protected InputStream getCustomDictionary() throws FileNotFoundException {
        return new FileInputStream(customDictionaryPath);
    }

    protected boolean isCustomDicitonary() {
        return customDictionaryPath != null;
    }


    /**
     * This method always initializes the protein dictionary! first we open the default provided dictionary file
     * and a get some information from this, then if there is a custom dictionary in the user's directory then
     * we get more amino acid information from here!
     */
    protected boolean initDictionary(){
        // Clearing first keeps a second call from appending to the data of an earlier one.
        clearDataFields();
        InputStream dictFile = getDefaultDictionary();
        if (dictFile == null) {
            System.err.println("Cannot find " + defaultDictPath);
            return false;
        }
        boolean readSuccessful = readDictionary(dictFile);
        try{
            dictFile.close();
        } catch (IOException ioex) {
            readSuccessful = false;
            ioex.printStackTrace();
        }
        // The custom dictionary is read only after the default one succeeds. A missing or
        // inaccessible custom file keeps the default result, but a failed custom read makes the
        // whole call return false.
        if(readSuccessful){
            //we have loaded the original data from the standard dictionary correctly
            if (isCustomDicitonary()){
                //there is an additional custom dictionary also
                try{
                    dictFile = getCustomDictionary();
                    readSuccessful = readDictionary(dictFile);
                } catch(IOException|AccessControlException e){
                    //missing or inaccessible custom dictionary: just don't use it
                }
            }
        }

        return readSuccessful;
    }

    /**
     * Read a dictionary from an input stream and append the read data to the currently stored data
     * @param dictFile the dictionary stream to read
     * @return true if the reading of the stream was successful otherwise false
     */
    private boolean readDictionary(InputStream dictFile){
        //Now we read the protein dictionary
        boolean readSuccessful = true;
        DataInputStream in = new DataInputStream(dictFile);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        Vector<String> aa3name = new Vector<String>();
        Vector<String> aa1name = new Vector<String>();
        Vector<String> aaSMILESs = new Vector<String>();
        Vector<String> firstAttach = new Vector<String>();
        Vector<String> secondAttach = new Vector<String>();


        String strLine;
        try{
            //Read File Line By Line
            while ((strLine = br.readLine()) != null)   {
                // Each line is tab delimited -> 3-letter 1-letter SMILES 1st-Attachment-Point
                // 2nd-Attachment-Point and some other optional extra fields that are ignored here
                if (strLine.startsWith("#")) {
                    continue;
                } else {
                    StringTokenizer st = new StringTokenizer(strLine, "\t");
                    int tc = st.countTokens();
                    //Minimum required number of elements are: three letter code 1-letter-code SMILES  1st-attachment-point 2nd-attachment-point
                    if (tc < 5) {
                        continue;
                    }

                    // Set once the second attachment point has been taken; all later fields on the
                    // line are ignored.
                    boolean thirdAttachment = false;
                    String name = st.nextToken();
                    //an optional molName= field precedes the 3-letter code
                    if(name.startsWith("molName="))
                        aa3name.add(st.nextToken());//3-letter code
                    else
                        aa3name.add(name);
                    aa1name.add(st.nextToken());//1 letter code
                    aaSMILESs.add(st.nextToken());//SMILES
                    firstAttach.add(st.nextToken());//1st attach
                    //the first remaining token that is not a leavingGroup=, alternativeName= or crossingBondType= field is the second attachment point
                    while (st.hasMoreTokens()) {
                        String token = st.nextToken();
                        if(token.startsWith("leavingGroup=") || token.startsWith("alternativeName=") || token.startsWith("crossingBondType=") || thirdAttachment){
                            continue;
                        } else {
                            thirdAttachment = true;
                        }
                        secondAttach.add(token);//2nd attach
                    }
                }
            }
            // All five tables are grown by the count of 3-letter names, so each read line is
            // expected to add one entry to every vector. An attachment point that is not an
            // integer throws NumberFormatException, which is caught below and makes the read fail.
            int tableSize = aa3name.size();
            IMPORT_3_LETTERS = (String[])makeArray(IMPORT_3_LETTERS, tableSize, String.class, aa3name);
            IMPORT_1_LETTER = (String[])makeArray(IMPORT_1_LETTER, tableSize, String.class, aa1name);
            IMPORT_SMILES = (String[])makeArray(IMPORT_SMILES, tableSize, String.class, aaSMILESs);
            IMPORT_1ST_ATTACH_POINT = (int[])makeArray(IMPORT_1ST_ATTACH_POINT, tableSize, int.class, firstAttach);
            IMPORT_2ND_ATTACH_POINT = (int[])makeArray(IMPORT_2ND_ATTACH_POINT, tableSize, int.class, secondAttach);

            //append only the newly read entries to the export data
            for(int i = EXPORT_MOLS.size(); i<IMPORT_3_LETTERS.length; i++) {
                String shortAbbrev = IMPORT_1_LETTER[i];
                String longAbbrev = IMPORT_3_LETTERS[i];
                EXPORT_SHORT_NAMES.add(shortAbbrev);
                EXPORT_LONG_NAMES.add(longAbbrev);
                EXPORT_MOLS.add(IMPORT_SMILES[i]);
            }

        } catch (IOException | NumberFormatException ioex) {
            ioex.printStackTrace();
            readSuccessful = false;
        }

        return readSuccessful;
    }

    ///////////////////////////////////////////////////////
    //////////////////// GETTERS ///////////////////////
    //////////////////////////////////////////////////
    @Deprecated
    public String[] getImportNamesWithThreeLetters(){return IMPORT_3_LETTERS;}

    @Deprecated
    public String[] getImportNamesWithOneLetter(){return IMPORT_1_LETTER;}

    @Deprecated
    public String[] getImportSMILES(){return IMPORT_SMILES;}

    /**
     * Returns a new vector on each call. It throws NullPointerException when no dictionary was
     * read, because the arrays are then null.
     */
    @Deprecated
    public Vector<String> getSMILESVector(){
        Vector<String> aaSMILES = new Vector<>();
        for(int i=0; i<IMPORT_SMILES.length;i++){
            aaSMILES.add(IMPORT_SMILES[i]);
        }
        return aaSMILES;
    }

    @Deprecated
    public int[] getImportFirtsAttachPoints(){return IMPORT_1ST_ATTACH_POINT;}

    @Deprecated
    public int[] getImportSecondAttachPoints(){return IMPORT_2ND_ATTACH_POINT;}

    @Deprecated
    public Vector<String> getExportShortNames(){return EXPORT_SHORT_NAMES;}

    @Deprecated
    public Vector<String> getExportLongNames(){return EXPORT_LONG_NAMES;}

    /**
     * Appends items to a copy of the old array, or creates a new array when oldArray is null. For
     * example, old [A, B] with increment 2 and items [C, D] gives [A, B, C, D]. The items vector
     * must hold at least increment elements, and for int arrays they are parsed from strings.
     */
    protected static Object makeArray(Object oldArray,int increment,Class elementType, Vector items) {
        Object newArray = null;

        if (null == oldArray && increment >= 0) {
            newArray = Array.newInstance(elementType,increment);
            if(elementType==int.class){
                for(int i=0;i<increment;i++) {
                    ((int[])newArray)[i]=Integer.parseInt((String)items.elementAt(i));
                }
            } else
                items.copyInto((Object[])newArray);
        } else {
            int oldSize = Array.getLength(oldArray);
            int newSize = increment + oldSize;

            newArray = Array.newInstance(elementType, newSize);

            System.arraycopy(oldArray, 0, newArray, 0, oldSize);

            if(elementType==int.class) {
                for (int i = oldSize, j = 0; i < newSize; i++, j++) {
                    ((int[]) newArray)[i] = Integer.parseInt((String)items.elementAt(j));
                }
            } else {
                for (int i = oldSize, j = 0; i < newSize; i++, j++) {
                    ((Object[])newArray)[i] = items.elementAt(j);
                }
            }
        }
        return newArray;
    }

    @Deprecated
    public Vector getExportMols() {
        // Converts lazily, once. Only the first element is tested, and the strings are replaced in
        // place, so later calls and every caller share the same Molecule objects. A SMILES that
        // fails to read is still stored as the molecule it left.
        if(!EXPORT_MOLS.isEmpty() && EXPORT_MOLS.firstElement() instanceof String){//first element is a string
            CxsmilesImport si = new CxsmilesImport();
            for (int i=0; i<(EXPORT_MOLS.size()); i++){
                String smiles = (String)EXPORT_MOLS.elementAt(i);
                Molecule aa = new Molecule();
                try {
                    si.readMol(smiles, aa);
                } catch (IOException e){
                    e.printStackTrace();
                }
                EXPORT_MOLS.set(i,aa);//we will have molecules as export!!!
            }
        }
        return EXPORT_MOLS;
    }

    @Deprecated
    public Vector<Molecule> getExportMols(boolean setData) {
        // Properties and attachment flags are set again on the shared molecules at every call.
        // Dictionary attachment indices are 1-based, hence the minus one below.
        Vector<Molecule> mols = getExportMols();//we will have molecules here!!!
        if (setData) {
            for (int i = 0; i < mols.size(); i++) {
                mols.get(i).setProperty("short", getExportShortNames().get(i).toString());
                mols.get(i).setProperty("long", getExportLongNames().get(i).toString());
                mols.get(i).getAtom(getImportFirtsAttachPoints()[i]-1).setAttach(1);
                mols.get(i).getAtom(getImportSecondAttachPoints()[i]-1).setAttach(2);
            }
        }
        return mols;
    }

}
