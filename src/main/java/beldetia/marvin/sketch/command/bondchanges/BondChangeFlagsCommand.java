/*
 * Sets a bond's flags inside the molecule that owns the bond, rechecks valences and can record an
 * undo step. The owning molecule stays locked for the whole change. Nothing happens when the bond
 * is null, already has the value, or is registered as an S-group bond.
 */
package beldetia.marvin.sketch.command.bondchanges;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.modules.BondUtil;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

public class BondChangeFlagsCommand extends DefaultRunnableSketchCommand {

    private final MolBond bond;

    private final int value;

    private final boolean doHistorization;

    public BondChangeFlagsCommand(MolBond bond, int value, boolean doHistorization) {
        this.bond = bond;
        this.value = value;
        this.doHistorization = doHistorization;
    }

    @Override
    public void execute(EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        // A bond not found in the contained molecule is looked for in the context's piece instead;
        // a null bond keeps the contained molecule.
        if (this.bond != null && mol.indexOf(this.bond) == -1) {
            mol = context.getPiece();
        }
        synchronized (mol.getLock()) {
            MoleculeGraph umol = mol.getGraphUnion();
            if (umol.isValenceCheckEnabled()) {
                // Local aromatic checking is switched off before the valence check that runs after
                // the flags change.
                ValenceCheckOptions.Builder builder = 
                        new ValenceCheckOptions.Builder();
                builder.setLocalAromaticChecking(false);
                umol.setValenceCheckOptions(builder.build());
            }
            if (this.bond != null && this.bond.getFlags() != value
                    && !SgroupBondUtil.isBondRegisteredAsSgroupBond(bond)) {
                // The S-group holding the bond is dissolved before the bond's flags are rewritten.
                SgroupUtilShadow.ungroupSgroupOf(this.bond, context);
                BondUtil.setBondFlags(this.bond, value, context);
                mol.valenceCheck();
                
                // Only a real change is historized, and only when the constructor asked for it.
                if (doHistorization) {
                    doHistorize(context);
                }
            }
        }
    }
}
