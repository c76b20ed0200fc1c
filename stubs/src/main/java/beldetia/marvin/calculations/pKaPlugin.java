// STAND-IN: replaces the vendor's pKa prediction engine, which cannot be had. It estimates macro pKa values
// from a small table of acidic and basic groups matched on the input molecule, taking the groups as
// independent sites; the species distributions follow from these values. It has one model only.
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class pKaPlugin extends CalculatorPlugin {

    /** Acidic groups: pKa of the X-H atom; basic groups: pKa of the protonated atom. */
    enum Group {
        CARBOXYLIC_ACID(4.76, true), AROMATIC_CARBOXYLIC_ACID(4.20, true), SULFONIC_ACID(-1.50, true),
        PHOSPHORIC_ACID(2.00, true), PHENOL(9.99, true), ALCOHOL(16.00, true), THIOPHENOL(6.60, true),
        THIOL(10.40, true), AMMONIA(9.25, false), PRIMARY_AMINE(10.60, false), SECONDARY_AMINE(11.00, false),
        TERTIARY_AMINE(9.80, false), ANILINE(4.60, false), PYRIDINE(5.20, false), AMIDINE(12.40, false);

        final double pKa;
        final boolean acidic;

        Group(double pKa, boolean acidic) {
            this.pKa = pKa;
            this.acidic = acidic;
        }
    }

    /** Above this many sites the species are the macrospecies (by charge), not the microspecies. */
    private static final int MAX_MICROSPECIES_SITES = 8;
    private static final double LOG_PERCENTAGE_LIMIT = -3;

    private final List<int[]> sites = new ArrayList<>(); // {atom index, group ordinal}
    private int model;
    private boolean inputAromatized;
    private int acidCount;
    private double[] pHs = {};
    private double[][] distributions = {};

    @Override
    public String getProductName() {
        return "pKa";
    }

    public void setModel(int model) {
        this.model = model;
    }

    @Override
    public boolean run() throws PluginException {
        sites.clear();
        inputAromatized = false;
        for (MolBond b : mol.getBondArray()) {
            inputAromatized |= b.getType() == MolBond.AROM;
        }
        Molecule m = mol.cloneMolecule();
        m.aromatize();
        for (int i = 0; i < m.getAtomCount(); i++) {
            Group g = match(m.getAtom(i));
            if (g != null) {
                sites.add(new int[] {i, g.ordinal()});
            }
        }
        acidCount = (int) sites.stream().filter(s -> group(s).acidic).count();
        calcDistributions();
        ok = true;
        return true;
    }

    /** @return the group whose ionisable atom is a, or null */
    private static Group match(MolAtom a) {
        int h = a.getImplicitHcount() + a.getExplicitHcount();
        List<MolAtom> heavy = new ArrayList<>();
        boolean arom = false, unsaturated = false;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            if (b.getOtherAtom(a).getAtno() != 1) {
                heavy.add(b.getOtherAtom(a));
            }
            arom |= b.getType() == MolBond.AROM;
            unsaturated |= b.getType() != MolBond.SINGLE;
        }
        if (a.getCharge() != 0) {
            return null;
        }
        if ((a.getAtno() == 8 || a.getAtno() == 16) && h > 0 && heavy.size() == 1) {
            MolAtom n = heavy.get(0);
            if (a.getAtno() == 16) {
                return n.getAtno() != 6 ? null : isAromatic(n) ? Group.THIOPHENOL : Group.THIOL;
            }
            if (n.getAtno() == 6 && doubleBonded(n, 8, 16)) {
                for (MolAtom x : n.getLigands()) {
                    if (isAromatic(x)) {
                        return Group.AROMATIC_CARBOXYLIC_ACID;
                    }
                }
                return Group.CARBOXYLIC_ACID;
            }
            if (n.getAtno() == 16 && doubleBonded(n, 8)) {
                return Group.SULFONIC_ACID;
            }
            if (n.getAtno() == 15 && doubleBonded(n, 8)) {
                return Group.PHOSPHORIC_ACID;
            }
            if (n.getAtno() == 6) {
                return isAromatic(n) ? Group.PHENOL : doubleBonded(n, 6, 7, 8, 15, 16) ? null : Group.ALCOHOL;
            }
            return null;
        }
        if (a.getAtno() != 7) {
            return null;
        }
        if (arom) {
            return h == 0 && heavy.size() == 2 ? Group.PYRIDINE : null;
        }
        if (unsaturated) { // an imine N=C bearing another amino N
            for (MolAtom n : heavy) {
                if (n.getAtno() == 6 && a.getBondTo(n).getType() == MolBond.DOUBLE) {
                    for (MolAtom x : n.getLigands()) {
                        if (x != a && x.getAtno() == 7 && n.getBondTo(x).getType() == MolBond.SINGLE) {
                            return Group.AMIDINE;
                        }
                    }
                }
            }
            return null;
        }
        for (MolAtom n : heavy) {
            if (n.getAtno() != 6 || doubleBonded(n, 7, 8, 16)) {
                return null; // amide, sulfonamide, hydrazine, amidine amino N and the like
            }
        }
        for (MolAtom n : heavy) {
            if (isAromatic(n)) {
                return Group.ANILINE;
            }
        }
        return new Group[] {Group.AMMONIA, Group.PRIMARY_AMINE, Group.SECONDARY_AMINE, Group.TERTIARY_AMINE}
                [Math.min(heavy.size(), 3)];
    }

    private static boolean isAromatic(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() == MolBond.AROM) {
                return true;
            }
        }
        return false;
    }

    private static boolean doubleBonded(MolAtom a, int... atnos) {
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            for (int z : atnos) {
                if (b.getType() == MolBond.DOUBLE && b.getOtherAtom(a).getAtno() == z) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Group group(int[] site) {
        return Group.values()[site[1]];
    }

    /** Ionised fraction of a site at the pH: deprotonated acid or protonated base. */
    private static double ionised(Group g, double pH) {
        return 1 / (1 + Math.pow(10, g.acidic ? g.pKa - pH : pH - g.pKa));
    }

    private void calcDistributions() {
        double lower = Double.parseDouble(params.getProperty("lower", "0"));
        double upper = Double.parseDouble(params.getProperty("upper", "14"));
        double step = Double.parseDouble(params.getProperty("step", "1"));
        pHs = new double[(int) Math.floor((upper - lower) / step + 1e-9) + 1];
        for (int j = 0; j < pHs.length; j++) {
            pHs[j] = lower + j * step;
        }
        int n = sites.size();
        distributions = new double[isOverflowCalculation() ? n + 1 : 1 << n][pHs.length];
        for (int j = 0; j < pHs.length; j++) {
            if (isOverflowCalculation()) { // by charge: index = charge + acid count
                double[] d = new double[n + 1];
                d[acidCount] = 1;
                for (int[] site : sites) {
                    double f = ionised(group(site), pHs[j]);
                    double[] next = new double[n + 1];
                    int shift = group(site).acidic ? -1 : 1;
                    for (int c = 0; c <= n; c++) {
                        next[c] += d[c] * (1 - f);
                        if (d[c] != 0) {
                            next[c + shift] += d[c] * f;
                        }
                    }
                    d = next;
                }
                for (int c = 0; c <= n; c++) {
                    distributions[c][j] = 100 * d[c];
                }
            } else { // microspecies: bit k set = site k ionised
                for (int s = 0; s < distributions.length; s++) {
                    double p = 100;
                    for (int k = 0; k < n; k++) {
                        double f = ionised(group(sites.get(k)), pHs[j]);
                        p *= (s >> k & 1) != 0 ? f : 1 - f;
                    }
                    distributions[s][j] = p;
                }
            }
        }
    }

    /**
     * Fills the macro pKa values of the type (-1: acidic, ascending; 1: basic, descending) and the
     * indexes of their atoms; the slots left are NaN.
     */
    public void getMacropKaValues(int type, double[] values, int[] indexes) {
        List<int[]> typed = new ArrayList<>();
        for (int[] site : sites) {
            if (group(site).acidic == (type < 0)) {
                typed.add(site);
            }
        }
        typed.sort(Comparator.comparingDouble(s -> type < 0 ? group(s).pKa : -group(s).pKa));
        for (int i = 0; i < values.length; i++) {
            values[i] = i < typed.size() ? group(typed.get(i)).pKa : Double.NaN;
            indexes[i] = i < typed.size() ? typed.get(i)[0] : -1;
        }
    }

    /** @return the index-th (1-based) macro pKa of the type ("acidic" or "basic"), NaN if there is none */
    @Override
    public Object getResult(String type, String index) throws PluginException {
        int i = Integer.parseInt(index.trim());
        if (i < 1) {
            throw new PluginException("Invalid pKa index: " + index);
        }
        double[] values = new double[i];
        getMacropKaValues(type.equalsIgnoreCase("basic") ? 1 : -1, values, new int[i]);
        return values[i - 1];
    }

    public boolean isMsCalc() {
        return Boolean.parseBoolean(params.getProperty("mscalc", "false"));
    }

    public double[] getpHs() {
        return pHs;
    }

    /** @return the species' percentages at each pH: [species][pH] */
    public double[][] getMsDistributions() {
        return distributions;
    }

    /** @return whether there are too many sites for microspecies, so the species are the macrospecies */
    public boolean isOverflowCalculation() {
        return sites.size() > MAX_MICROSPECIES_SITES;
    }

    /** @return whether the species stays below the "negligible" percentage (1 by default) at every pH */
    public boolean isNegligible(double[] distribution) {
        double limit = Double.parseDouble(params.getProperty("negligible", "1"));
        for (double v : distribution) {
            if (v >= limit) {
                return false;
            }
        }
        return true;
    }

    public boolean getShowLogPercentage() {
        return Boolean.parseBoolean(params.getProperty("logscale", "false"));
    }

    public double getLogPercentageLimit() {
        return LOG_PERCENTAGE_LIMIT;
    }

    /** @return the microspecies: the input with the ionised sites of the index charged */
    public Molecule getMsMolecule(int index) {
        Molecule ms = mol.cloneMolecule();
        for (int k = 0; k < sites.size(); k++) {
            if ((index >> k & 1) != 0) {
                ms.getAtom(sites.get(k)[0]).setCharge(group(sites.get(k)).acidic ? -1 : 1);
            }
        }
        return ms;
    }

    public boolean isInputMoleculeAromatized() {
        return inputAromatized;
    }

    public int getMsCount() {
        return distributions.length;
    }

    /** @return the charge of the index-th macrospecies */
    public int getMacroSpeciesCharge(int index) {
        return index - acidCount;
    }
}
