package beldetia.core.structure;

import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Makes the sequences and residues of a sequence reader.
 *
 * @param <M> the molecule class
 * @param <A> the residue class
 */
public interface SequenceFactory<M, A> {

    /**
     * Returns a sequence to which residues are appended in chain order.
     */
    Sequence<M, A> createSequence();

    /** A new residue: a copy of a dictionary entry. */
    A createAbbreviation(SuperatomSgroup entry);
}
