/*
 * Converts a molecule into InChI text through the JNI wrapper. convert resets its output flags and
 * lets createOptionString turn the tokens in optC into an option string and flag changes.
 * convertStructure then copies atoms, bonds and 0D stereo into a wrapper structure, after which
 * convert calls the library and assembles the result lines. parseOption fills optC from the format
 * option string, dropping a fixed list of names; optC keeps growing across parseOption calls.
 * Every wrapper call here locks the wrapper class, the same monitor Inchi holds while loading.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;

import net.sf.jniinchi.INCHI_BOND_STEREO;
import net.sf.jniinchi.INCHI_BOND_TYPE;
import net.sf.jniinchi.INCHI_PARITY;
import net.sf.jniinchi.INCHI_RADICAL;
import net.sf.jniinchi.INCHI_RET;
import net.sf.jniinchi.JniInchiAtom;
import net.sf.jniinchi.JniInchiBond;
import net.sf.jniinchi.JniInchiInput;
import net.sf.jniinchi.JniInchiOutput;
import net.sf.jniinchi.JniInchiStereo0D;
import net.sf.jniinchi.JniInchiStructure;
import net.sf.jniinchi.JniInchiWrapper;

public class InchiExport extends MolExportModule {

    /**
     * Matched case-insensitively in createOptionString: "Woff" stops warnings from being printed,
     * and "IncludeWarnings" appends the warning as an output line.
     */
    public static final String IGNORE_WARNINGS = "Woff";
    public static final String INCLUDE_WARNINGS = "IncludeWarnings";

    public boolean isCleanable()
    {
        return false;
    }

    /**
     * Raw option tokens in the order parseOption found them; createOptionString reads them on
     * every convert.
     */
    protected ArrayList<String> optC = new ArrayList<String>();
    /**
     * These four flags are reset at the start of each convert and then changed by
     * createOptionString, so the resets must come before the option string is built.
     */
    protected boolean auxInfoNeeded;
    protected boolean inchikeyNeeded;
    protected boolean warningsNeeded;
    protected boolean includeWarnings;
    public static final String OPTION_STARTER_CHARACTER;
    
    static {
        // Triggers Inchi's static loading before any export; the boolean result is not checked
        // here.
        Inchi.init();        
        // Options get "/" where the file separator starts with a backslash, as on Windows, and "-"
        // elsewhere, giving strings like "-WarnOnEmptyStructure -SABS".
        OPTION_STARTER_CHARACTER = System.getProperty("file.separator").startsWith("\\")? "/" : "-";
    }

    /**
     * Adds no option descriptors.
     */
    protected void getOptionDescriptors(String fmtname, String optnames,
            List l)
    {
    }

    /**
     * It performs the conversion.
     */
    public Object convert(Molecule mol) throws MolExportException
    {
        String inchiString = "";
        try {
            // Later steps work on the preconverted, dearomatized molecule returned here, not on
            // the argument as passed.
            mol = initInchi(mol);
            auxInfoNeeded = true;
            inchikeyNeeded = false;
            warningsNeeded = true;
            includeWarnings = false;

            // Must follow the flag resets above, since it overrides them from optC.
            String inchiopts = createOptionString(mol);

            JniInchiStructure jnistruc = new JniInchiStructure();

            convertStructure(mol, jnistruc);

            // Now get the InChI
            JniInchiOutput jniout;
            synchronized(JniInchiWrapper.class) {
                jniout = JniInchiWrapper.getInchi(
                        new JniInchiInput(jnistruc, inchiopts));
            }

            // Analyse result
            INCHI_RET returnStatus = jniout.getReturnStatus();
            // OKAY and WARNING both produce output. A WARNING message goes to standard error only
            // when warnings are wanted and are not being included in the result. EOF and every
            // other status become a MolExportException carrying a message.
            switch (returnStatus)
            {
            case OKAY:
                break;
            case WARNING:
                if (warningsNeeded && !includeWarnings)
                {
                    System.err.println(jniout.getMessage());
                }
                break;
            case EOF:
                throw new MolExportException("No structure found.");
            default:
                throw new MolExportException(jniout.getMessage());
            }

            // Output is newline-terminated lines. The InChI comes first, then AuxInfo unless it is
            // disabled or empty, then "InChIKey=..." when requested, then "Warning=..." when
            // warnings are included and the status was WARNING.
            inchiString = jniout.getInchi() + "\n";
            if (auxInfoNeeded && jniout.getAuxInfo() != null
                    && jniout.getAuxInfo().length() > 0)
            {
                inchiString += jniout.getAuxInfo() + "\n";
            }
            if (inchikeyNeeded)
            {
                String inchiKey;
                synchronized(JniInchiWrapper.class) {
                    // The key is computed from the InChI string just produced, in a second locked
                    // call.
                    inchiKey = JniInchiWrapper.getInchiKey(jniout.getInchi()).getKey();
                }
                if (inchiKey != null && inchiKey.length() > 0)
                {
                    inchiString += "InChIKey=" + inchiKey + "\n";
                }
            }
            if (includeWarnings && returnStatus == INCHI_RET.WARNING)
            {
                inchiString += "Warning=" + jniout.getMessage() + "\n";
            }
        } catch (Exception e)
        {
           // Every failure, including the MolExportExceptions thrown above, is wrapped again here
           // with the same message.
           throw new MolExportException(e.getMessage(),e);
        }

        return inchiString;
    }

    /**
     * Every string starts with WarnOnEmptyStructure, and optC is then walked in order. "key",
     * "Woff" and "IncludeWarnings" only set flags and are not forwarded. "AuxNone" clears
     * auxInfoNeeded and, being tested outside the else-if chain, is forwarded too. Every other
     * token is forwarded with the prefix. Example on Linux: optC ["AuxNone","Key"] and a molecule
     * without stereo give "-WarnOnEmptyStructure -AuxNone -SABS".
     */
    protected String createOptionString(Molecule mol) {
        StringBuilder inchiopts = new StringBuilder(OPTION_STARTER_CHARACTER).append("WarnOnEmptyStructure");
        boolean stereoSet = false;
        for (int i = 0; i < optC.size(); i++)
        {
            String nextOption = optC.get(i);
            if (nextOption.equalsIgnoreCase("auxnone"))
            {
                auxInfoNeeded = false;
            }
            if (nextOption.equalsIgnoreCase("key"))
            {
                inchikeyNeeded = true;
            }
            else if (nextOption.equalsIgnoreCase(IGNORE_WARNINGS))
            {
                warningsNeeded = false;
            }
            else if (nextOption.equalsIgnoreCase(INCLUDE_WARNINGS))
            {
                includeWarnings = true;
            }
            else if (isStereoOption(nextOption))
            {
                stereoSet = true;
                inchiopts.append(" ");
                inchiopts.append(OPTION_STARTER_CHARACTER);
                inchiopts.append(nextOption);
            }
            else
            {
                inchiopts.append(" ");
                inchiopts.append(OPTION_STARTER_CHARACTER);
                inchiopts.append(nextOption);
            }
        }
        // A stereo option from optC wins. Otherwise SREL is added only for a molecule that has
        // stereo information and is not marked absolute, and SABS in every other case.
        if (!stereoSet)
        {
            if (isStereoImportant(mol))
            {
                if (mol.isAbsStereo())
                {
                    inchiopts.append(" ");
                    inchiopts.append(OPTION_STARTER_CHARACTER);
                    inchiopts.append("SABS");
                }
                else
                {
                    inchiopts.append(" ");
                    inchiopts.append(OPTION_STARTER_CHARACTER);
                    inchiopts.append("SREL");
                }
            }
            else
            {
                inchiopts.append(" ");
                inchiopts.append(OPTION_STARTER_CHARACTER);
                inchiopts.append("SABS");
            }
        }
        return inchiopts.toString();
    }

    /**
     * True at the first atom in stereo group type 2 or 3, or with a nonzero parity; an empty
     * molecule gives false.
     */
    private boolean isStereoImportant(Molecule mol) {
        boolean isAbs = false;
        for (MolAtom atom : mol.atoms()) {
            if (atom.getStereoGroupType() == 2
                    || atom.getStereoGroupType() == 3) {
                isAbs = true;
                break;
            }

            if (mol.getParity(mol.indexOf(atom)) != 0) {
                isAbs = true;
                break;
            }

        }
        return isAbs;
    }

    private boolean isStereoOption(String nextOption)
    {
        // Lower-casing makes "SRel" and "srel" equal; only these eight names set stereoSet.
        String opt = nextOption.toLowerCase();
        return opt.equals("snon") ||
                opt.equals("srel") ||
                opt.equals("srac") ||
                opt.equals("sabs") ||
                opt.equals("sucf") ||
                opt.equals("suu") ||
                opt.equals("chiralflagon") ||
                opt.equals("chiralflagoff");
    }

    protected Molecule initInchi(Molecule mol)
    {
        // Dearomatizing runs on the preconverted molecule, and convert replaces its own reference
        // with the result.
        mol = preconvert(mol);
        mol.dearomatize();
        return mol;
    }

    protected void convertStructure(Molecule mol, JniInchiStructure jnistruc)
    throws MolExportException
    {
        // Atoms are added in molecule index order, so wrapper atom i is molecule atom i; the bond
        // and stereo loops below look atoms up by molecule index and rely on this.
        for (int i = 0; i < mol.getAtomCount(); ++i)
        {
            MolAtom matom = mol.getAtom(i);
            JniInchiAtom jniatom = new JniInchiAtom(matom.getX(),
                    matom.getY(), matom.getZ(), matom.getSymbol());
            jniatom.setCharge(matom.getCharge());
            jniatom.setImplicitH(matom.getImplicitHcount());
            // ISO atoms: we set the isotopic mass shift
            if (matom.getMassno() > 0)
            {
                // Get the isotopic mass shift.
                int isotopeshift = matom.getMassno()
                        - (int) Math.round(
                                PeriodicSystem.getMass(matom.getAtno()));
                // The shift is relative to the rounded element mass: a mass number of 13 with a
                // rounded mass of 12 gives 1. A mass number of 0 or less leaves the shift unset.
                jniatom.setIsotopicMassShift(isotopeshift);
            }
            // A radical code not listed leaves the atom's radical unset.
            switch (matom.getRadical())
            {
            case 1:
            case 3:
            case 7:
            case 11:
                jniatom.setRadical(INCHI_RADICAL.DOUBLET);
                break;
            case 2:
            case 6:
                jniatom.setRadical(INCHI_RADICAL.SINGLET);
                break;
            case 10:
                jniatom.setRadical(INCHI_RADICAL.TRIPLET);
                break;
            default:
                break;
            }
            jnistruc.addAtom(jniatom);
        }
        for (int i = 0; i < mol.getBondCount(); ++i)
        {
            MolBond mbond = mol.getBond(i);
            // Bond types 0, 5 and 6 stop the export. Type 9 is skipped, so those atoms get no
            // bond. Types 4 and 8 both become ALTERN, and unlisted types are added with bond type
            // NONE.
            INCHI_BOND_TYPE jnibondtype = INCHI_BOND_TYPE.NONE;
            switch (mbond.getType())
            {
            case 0:
            case 5:
            case 6:
                throw new MolExportException("Can not convert query bonds "
                        + "to inchi.");
            case 1:
                jnibondtype = INCHI_BOND_TYPE.SINGLE;
                break;
            case 2:
                jnibondtype = INCHI_BOND_TYPE.DOUBLE;
                break;
            case 3:
                jnibondtype = INCHI_BOND_TYPE.TRIPLE;
                break;
            case 4:
            case 8:
                jnibondtype = INCHI_BOND_TYPE.ALTERN;
                break;
            case 9:
                continue;
            default:
                break;
            }
            INCHI_BOND_STEREO jnibondstereo = INCHI_BOND_STEREO.NONE;
            // Only the first matching test applies, read as seen from the first atom. The
            // double-bond "either" case is reached only when no single-bond stereo mark matched
            // and the flags masked with 0x1c0 equal exactly 192.
            if (mbond.getStereo1(mbond.getAtom1()) == 48)
            {
                // STEREO1EITHER: Single bond with 1-indicated
                // undefined stereochemistry
                jnibondstereo = INCHI_BOND_STEREO.SINGLE_1EITHER;
            }
            else if (mbond.getStereo1(mbond.getAtom1()) == 32)
            {
                // STEREO1DOWN: Single bond with 1-indicated down
                // stereochemistry
                jnibondstereo = INCHI_BOND_STEREO.SINGLE_1DOWN;
            }
            else if (mbond.getStereo1(mbond.getAtom1()) == 16)
            {
                // STEREO1UP: Single bond with 1-indicated up
                // stereochemistry
                jnibondstereo = INCHI_BOND_STEREO.SINGLE_1UP;
            }
            else if ((mbond.getFlags() & 0x1c0) == 192)
            {
                // STEREOEITHER: Double bond with undefined
                // (either or unknown) stereochemistry
                jnibondstereo = INCHI_BOND_STEREO.DOUBLE_EITHER;
            }
            JniInchiBond jnibond = new JniInchiBond(
                    jnistruc.getAtom(mol.indexOf(mbond.getAtom1())),
                    jnistruc.getAtom(mol.indexOf(mbond.getAtom2())),
                    jnibondtype, jnibondstereo);
            // The same stereo value goes to the constructor and is set again as the stereo
            // definition.
            jnibond.setStereoDefinition(jnibondstereo);
            jnistruc.addBond(jnibond);
        }

        //set 0D stereos

        // set tetrahedral stereo parities
        for (int i = 0; i < mol.getAtomCount(); i++)
        {
            MolAtom matom = mol.getAtom(i);
            // Only atoms with exactly three or four bonds and a nonzero local parity get a
            // tetrahedral element. Local parity 2 maps to EVEN, 1 to ODD and anything else to
            // UNDEFINED.
            if (matom.getBondCount() == 3 && mol.getLocalParity(i) != 0)
            {
                // the central atom stands in for the missing fourth neighbour
                int idxa1 = mol.indexOf(matom.getLigand(0));
                int idxa2 = mol.indexOf(matom.getLigand(1));
                int idxa3 = mol.indexOf(matom.getLigand(2));
                // Three compare-and-swap steps sort the indices ascending. Ligands 7, 2, 5 become
                // 2, 7, 5, then 2, 5, 7, and the last step leaves them unchanged.
                if (idxa1 > idxa2)
                {
                    int temp = idxa1;
                    idxa1 = idxa2;
                    idxa2 = temp;
                }
                if (idxa2 > idxa3)
                {
                    int temp = idxa2;
                    idxa2 = idxa3;
                    idxa3 = temp;
                }
                if (idxa1 > idxa2)
                {
                    int temp = idxa1;
                    idxa1 = idxa2;
                    idxa2 = temp;
                }
                INCHI_PARITY inchiParity = INCHI_PARITY.UNDEFINED;
                if (mol.getLocalParity(i) == 2)
                {
                    inchiParity = INCHI_PARITY.EVEN;
                }
                else if (mol.getLocalParity(i) == 1)
                {
                    inchiParity = INCHI_PARITY.ODD;
                }
                jnistruc.addStereo0D(
                        JniInchiStereo0D.createNewTetrahedralStereo0D(
                                jnistruc.getAtom(i), jnistruc.getAtom(i),
                                jnistruc.getAtom(idxa1),
                                jnistruc.getAtom(idxa2),
                                jnistruc.getAtom(idxa3),
                                inchiParity));
            }
            else if (matom.getBondCount() == 4 && mol.getLocalParity(i) != 0)
            {
                int idxa1 = mol.indexOf(matom.getLigand(0));
                int idxa2 = mol.indexOf(matom.getLigand(1));
                int idxa3 = mol.indexOf(matom.getLigand(2));
                int idxa4 = mol.indexOf(matom.getLigand(3));
                int stored = -1;
                // Only the first hydrogen ligand found is parked at Integer.MAX_VALUE, so the sort
                // below moves it to the last slot.
                if (mol.getAtom(idxa1).getAtno() == 1)
                {
                    stored = idxa1;
                    idxa1 = Integer.MAX_VALUE;
                }
                else if (mol.getAtom(idxa2).getAtno() == 1)
                {
                    stored = idxa2;
                    idxa2 = Integer.MAX_VALUE;
                }
                else if (mol.getAtom(idxa3).getAtno() == 1)
                {
                    stored = idxa3;
                    idxa3 = Integer.MAX_VALUE;
                }
                else if (mol.getAtom(idxa4).getAtno() == 1)
                {
                    stored = idxa4;
                    idxa4 = Integer.MAX_VALUE;
                }
                // Six compare-and-swap steps sort the four values ascending. Ligands 9 (hydrogen),
                // 3, 6, 1 become MAX, 3, 6, 1, sort to 1, 3, 6, MAX, and then idxa4 is restored to
                // 9. Atom 9 is passed first, followed by 1, 3, 6. Without a hydrogen, the largest
                // index is passed first.
                if (idxa1 > idxa2)
                {
                    int temp = idxa1;
                    idxa1 = idxa2;
                    idxa2 = temp;
                }
                if (idxa2 > idxa3)
                {
                    int temp = idxa2;
                    idxa2 = idxa3;
                    idxa3 = temp;
                }
                if (idxa3 > idxa4)
                {
                    int temp = idxa3;
                    idxa3 = idxa4;
                    idxa4 = temp;
                }
                if (idxa1 > idxa2)
                {
                    int temp = idxa1;
                    idxa1 = idxa2;
                    idxa2 = temp;
                }
                if (idxa2 > idxa3)
                {
                    int temp = idxa2;
                    idxa2 = idxa3;
                    idxa3 = temp;
                }
                if (idxa1 > idxa2)
                {
                    int temp = idxa1;
                    idxa1 = idxa2;
                    idxa2 = temp;
                }
                // The parked value must end in the last slot; otherwise a RuntimeException is
                // thrown.
                if (stored > -1)
                {
                    if (idxa4 == Integer.MAX_VALUE)
                    {
                        idxa4 = stored;
                    }
                    else
                    {
                        throw new RuntimeException("Bad indexes or sorting.");
                    }
                }
                INCHI_PARITY inchiParity = INCHI_PARITY.UNDEFINED;
                if (mol.getLocalParity(i) == 2)
                {
                    inchiParity = INCHI_PARITY.EVEN;
                }
                else if (mol.getLocalParity(i) == 1)
                {
                    inchiParity = INCHI_PARITY.ODD;
                }
                jnistruc.addStereo0D(
                        JniInchiStereo0D.createNewTetrahedralStereo0D(
                                jnistruc.getAtom(i), jnistruc.getAtom(idxa4),
                                jnistruc.getAtom(idxa1),
                                jnistruc.getAtom(idxa2),
                                jnistruc.getAtom(idxa3),
                                inchiParity));
            }
        }

        // set e/z stereo parity
        for (int i = 0; i < mol.getBondCount(); i++)
        {
            MolBond mbond = mol.getBond(i);
            if (mbond.getType() == 2)
            {
                int tempstereo2;
                // A molecule with dimension 0 takes its E/Z value from the bond flags masked with
                // 0xc0; any other takes it from getEZStereo.
                if (mol.getDim() == 0)
                {
                    tempstereo2 = mbond.getFlags() & 0xc0;
                }
                else
                {
                    tempstereo2 = mol.getEZStereo(mbond).getIntValue();
                }
                if (tempstereo2 != 0) // if any double bond stereo is set
                {
                    INCHI_PARITY parity = INCHI_PARITY.UNKNOWN;

                    // 128 maps to ODD and 64 to EVEN; any other nonzero value stays UNKNOWN.
                    if (tempstereo2 == 128)
                    {
                        parity = INCHI_PARITY.ODD;
                    }
                    else if (tempstereo2 == 64)
                    {
                        parity = INCHI_PARITY.EVEN;
                    }
                    MolAtom ctAtom1 = mbond.getCTAtom1();
                    MolAtom ctAtom4 = mbond.getCTAtom4();
                    // An element is added only when both reference atoms exist. Atoms are passed
                    // as reference atom, first bond atom, second bond atom, other reference atom.
                    if (ctAtom1 != null && ctAtom4 != null)
                    {
                        jnistruc.addStereo0D(
                                JniInchiStereo0D.createNewDoublebondStereo0D(
                                        jnistruc.getAtom(mol.indexOf(ctAtom1)),
                                        jnistruc
                                                .getAtom(mol.indexOf(mbond
                                                        .getAtom1())),
                                        jnistruc
                                                .getAtom(mol.indexOf(mbond
                                                        .getAtom2())),
                                        jnistruc.getAtom(mol.indexOf(ctAtom4)),
                                        parity));
                    }
                }
            }
        }
    }

    @Override
    protected int parseOption(String opts, int i) {
        // The superclass parser goes first; if it moved the position, that position is returned
        // unchanged.
        int ii = super.parseOption(opts, i);
        if (ii != i)
            return ii;
        int j;
        // A token ends at a space, comma, newline, tab or the end of the string. For "Key,SREL"
        // from 0, "Key" ends at 3 and 3 is returned; the next call at 3 hits the comma at once and
        // returns 4.
        for (j = i; j < opts.length(); ++j)
        {
            char c = opts.charAt(j);
            if (' ' == c || ',' == c || '\n' == c || '\t' == c)
            {
                break;
            }
        }

        // An empty token means i sits on a separator; stepping over it keeps parsing moving
        // forward.
        if (i == j)
            return i + 1;

        String s = opts.substring(i, j);
        // These names are matched case-sensitively, unlike the tests in createOptionString. Every
        // other token is appended to optC, duplicates included.
        if (!s.equals("D") && !s.equals("EQU") && !s.equals("Fnumber")
                && !s.equals("Wnumber") && !s.equals("NoLabels") && !s.equals("OutputSDF")
                && !s.equals("STDIO") && !s.equals("WarnOnEmptyStructure") && !s.startsWith("SDF:")
                && !s.equals("CML")) // Not supported options
        {
            optC.add(s);
        }

        i = j;
        return i;
    }
}
