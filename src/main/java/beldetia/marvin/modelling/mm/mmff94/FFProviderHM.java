package beldetia.marvin.modelling.mm.mmff94;

import java.util.HashMap;

/**
 * This abstract class provides functions to store and to get FFComponentProvider type objects
 * for keys deduced from atom types (atom triplets for angles, etc...).
 * <br>There are two methods to be intended to use from outside:
 * <ul>
 * <li> addParams(String key, FFComponentProvider cp) </li>
 * <li> getParams(String key) </li>
 * </ul>
 * @see MultipleFFComponentProvider
 */
public abstract class FFProviderHM {
    protected HashMap<String,FFComponentProvider> hm = new HashMap<String,FFComponentProvider>();
    FFProviderHM extraComponentProviderHM = null;

    /**
     * Adds a new FFComponentProvider for the specified key.
     * If one has existed before, the new one is added to the stored MultipleFFComponentProvider.
     * @param key  an String object that is the hashcode
     * @param cp a FFComponentProvider object for the being stored
     */
    public void addParams(String key, FFComponentProvider cp){
        // A key seen before must already hold a MultipleFFComponentProvider, or the cast throws
        // ClassCastException. The new provider is then merged into that entry rather than
        // replacing it.
        if(hm.get(key)==null){
            hm.put(key, cp);
        }else{ // there are more providers for the same key
            ((MultipleFFComponentProvider)hm.get(key)).addFFComponentProvider(cp);
        }
    }

    /**
     * Gets the FFComponentProvider object stored for the key.
     * @param key the String object that is the hashcode deduced from index array
     * @return the FFComponentProvider object for key if it was stored before, else null
     */
    public FFComponentProvider getParams(String key){
        // Entries of this map shadow those of extraComponentProviderHM, which is searched only as
        // a fallback and may itself chain further.
        if(hm.get(key)!=null){
            return hm.get(key);
        }
        if(extraComponentProviderHM!=null){
            return extraComponentProviderHM.getParams(key);
        }
        return null;
    }

    /**
     * Gets the FFComponentProvider object stored for the key generated from the idx array.
     * @param idx the atom indices array
     * @return the FFComponentProvider object for idx if it was stored before, else null
     */
    public FFComponentProvider getParams(int[] idx, MMFFMolecule mol){
        String key=getKeyForIndeces(idx, mol);
        if(hm.get(key)!=null){
            return hm.get(key);
        }
        if(extraComponentProviderHM!=null){
            return extraComponentProviderHM.getParams(idx, mol);
        }
        return null;
    }

    /**
     * Builds a key that is the same whichever direction a coordinate is read, so one parameter
     * entry serves both directions. For example, types 5,1 give "1 5". In the torsion 10 3 2 7 the
     * middle pair is out of order, so the whole sequence is reversed to "7 2 3 10".
     */
    protected String getKeyForIndeces(int[] indeces, MMFFMolecule mol){
        int[] types=new int[indeces.length];
        int i=0;
        while(i<indeces.length){
            types[i]=Tools.getAtomType(indeces[i], mol);
            i++;
        }
        String key="";
        switch (types.length) {
            case 2:
                if(types[0]>types[1]){
                    int ii=types[0];
                    types[0]=types[1];
                    types[1]=ii;
                }
                break;
            case 3:
                // For angles only the end types are ordered. The caller's indeces array is also
                // swapped in place, so its end atoms stay aligned with the key.
                if(types[0]>types[2]){
                    int ii=types[0];
                    types[0]=types[2];
                    types[2]=ii;
                    ii=indeces[0];
                    indeces[0]=indeces[2];
                    indeces[2]=ii;
                }
                break;
            case 4:
                if(types[1]>types[2]){
                    int ii=types[0];
                    types[0]=types[3];
                    types[3]=ii;
                    ii=types[1];
                    types[1]=types[2];
                    types[2]=ii;
                }
                // With equal middle types the ends decide the order, so 9 4 4 2 becomes 2 4 4 9.
                if(types[1]==types[2] && types[0]>types[3]){
                    int ii=types[0];
                    types[0]=types[3];
                    types[3]=ii;
                }
                break;
            // Other lengths keep their given order.
            default:
                break;
        }
        for (int j = 0; j < types.length; j++) {
            key+=" "+types[j];
        }
        // Types are joined by single spaces with no leading space, and an empty array yields an
        // empty key.
        return key.trim();
    }

    /**
     * Same ordering as getKeyForIndeces but applied to a copy, so the caller's array is left
     * unchanged. Keys stored from type arrays must equal keys built from atom indices.
     */
    protected String getKeyForTypes(int[] typeArray){
        int[] types=typeArray.clone();
        String key="";
        switch (types.length) {
            case 2:
                if(types[0]>types[1]){
                    int ii=types[0];
                    types[0]=types[1];
                    types[1]=ii;
                }
                break;
            case 3:
                if(types[0]>types[2]){
                    int ii=types[0];
                    types[0]=types[2];
                    types[2]=ii;
                }
                break;
            case 4:
                if(types[1]>types[2]){
                    int ii=types[0];
                    types[0]=types[3];
                    types[3]=ii;
                    ii=types[1];
                    types[1]=types[2];
                    types[2]=ii;
                }
                if(types[1]==types[2] && types[0]>types[3]){
                    int ii=types[0];
                    types[0]=types[3];
                    types[3]=ii;
                }
                break;
            default:
                break;
        }
        for (int i = 0; i < types.length; i++) {
            key+=" "+types[i];
        }
        return key.trim();
    }

    public abstract void xmlImport(XMLParser xmlParser);

    protected FFProviderHM() {}

    /**
     * Sets the map consulted by both getParams methods when this map has no entry for a key.
     */
    void setExtraComponentProviderHM(FFProviderHM extraComponentProviderHM) {
        this.extraComponentProviderHM = extraComponentProviderHM;
    }
}
