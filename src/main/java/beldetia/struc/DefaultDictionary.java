package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.HashMap;

/** Residue and abbreviation groups by name. */
public class DefaultDictionary extends HashMap<String, SuperatomSgroup> {
    /**
     * Keys are group names; putting a name again replaces its group.
     */
    private static final long serialVersionUID = 1L;
}
