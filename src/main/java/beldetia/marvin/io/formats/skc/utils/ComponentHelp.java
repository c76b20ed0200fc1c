/*
 * Groups atoms into one component and classifies it against a reaction arrow by comparing the
 * group's mean x with the arrow's start and end x. Only the three-argument constructor sets the
 * arrow points, so getType needs it.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.util.ArrayList;

public class ComponentHelp {

    private ArrayList<MolAtom> molAtomList;
    private float x;
    private float y;
    private float z;

    /**
     * Ha a reakcióminõsítésnél reaktáns komponenst szeretnénk generálni a következõ adatok hiiányoznak:
     * reactionArrowStartPoint = null;
     * reactionArrowEndPoint = null;
     * 
     */
    public ComponentHelp() {
        molAtomList = new ArrayList<MolAtom>();
    }

    public ArrayList<MolAtom> getAtomList() {
        return molAtomList;
    }

    /**
     * @return 0 reaktáns, 1 termék, 2 a nyíl két vége között
     */
    public int getType() {
        int type = 0;
        // Mean x of the atoms; an empty list gives 0/0, which is NaN in float, so no comparison
        // below holds and the result is 0.
        float p = x / molAtomList.size();
        if (p < reactionArrowStartPoint.x) {
            type = 0;
        }
        if (p > reactionArrowEndPoint.x) {
            type = 1;
        }
        // Checked last, so it takes precedence. With start.x 2 and end.x 5, a mean of 3 gives 2, 6
        // gives 1, and 1 gives 0; exactly 2 or 5 also gives 0.
        if (reactionArrowStartPoint.x < p && p < reactionArrowEndPoint.x) {
            type = 2;
        }
        return type;
    }

    // reakciónyíl kezdõpont
    private DPoint3 reactionArrowStartPoint;
    // reakciónyíl végpont
    private DPoint3 reactionArrowEndPoint;

    /**
     * 
     * @param reactionArrowStartPoint DPoint3
     * @param reactionArrowEndPoint DPoint3
     */
    public ComponentHelp(DPoint3 reactionArrowStartPoint, DPoint3 reactionArrowEndPoint, MolAtom molAtom) {
        this();
        this.reactionArrowStartPoint = reactionArrowStartPoint;
        this.reactionArrowEndPoint = reactionArrowEndPoint;
        addAtom(molAtom);
    }

    /**
     * 
     * @param molAtom MolAtom
     */
    public void addAtom(MolAtom molAtom) {
        // getType divides this sum by the list size, so atoms must be added here rather than
        // straight into getAtomList() for the mean to stay right.
        x += molAtom.getX();
        y += molAtom.getY();
        z += molAtom.getZ();
        molAtomList.add(molAtom);
    }

    public boolean contains(MolAtom molAtom) {
        return molAtomList.contains(molAtom);
    }

    @Override
    public String toString() {
        return molAtomList.toString();
    }

}
