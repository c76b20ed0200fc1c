package beldetia.struc;

import beldetia.core.SequenceBuildingException;
import beldetia.core.structure.Sequence;
import beldetia.core.structure.SequenceFactory;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Map;

/** Builds a chain of residues from their codes, taking each residue from a dictionary. */
public class SequenceReader<M, A> {
    private final SequenceFactory<M, A> factory;
    private final Map<String, SuperatomSgroup> dictionary;

    public SequenceReader(SequenceFactory<M, A> factory, Map<String, SuperatomSgroup> dictionary) {
        this.factory = factory;
        this.dictionary = dictionary;
    }

    /** Reads one-character residue codes. */
    public Sequence<M, A> read(String codes) { return read(codes, ""); }

    /** Reads residue codes split by the separator pattern. */
    public Sequence<M, A> read(String codes, String separatorRegex) {
        Sequence<M, A> seq = factory.createSequence();
        for (String code : codes.split(separatorRegex)) {
            // Empty pieces from leading or doubled separators are skipped; empty input gives an
            // empty sequence.
            if (code.isEmpty()) continue;
            SuperatomSgroup entry = dictionary.get(code);
            // One unknown code fails the whole read.
            if (entry == null) throw new SequenceBuildingException("Unknown residue code: " + code, code);
            seq.add(factory.createAbbreviation(entry));
        }
        return seq;
    }
}
