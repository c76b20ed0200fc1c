package beldetia.marvin.paint.internal.atom.label.alternate.stereo.paint;

/**
 * The StereoLabelProvider provides an appropriate string representation of a stereo label due to the different
 * possible states of a stereo center.
 */
public class StereoLabelProvider {
    private static final String UPPERCASE_P = "P";
    private static final String UPPERCASE_M = "M";
    private static final String UPPERCASE_S = "S";
    private static final String UPPERCASE_R = "R";
    private static final String LOWERCASE_S = "s";
    private static final String LOWERCASE_R = "r";
    private static final String QUESTIONMARK = "?";

    private static final String LEFT_BRACKET = "(";
    private static final String RIGHT_BRACKET = ")";

    private final int chiralityLevel;
    private final int chiralitySupport;

    /**
     * Constructs a new <code>StereoLabelProvider</code> with an int value of the chirality level.
     *
     * @param chiralityLevel the chiralityLevel of the current MolAtom
     * @param chiralitySupport the chiralitySupport of the current molecule
     */
    public StereoLabelProvider(int chiralityLevel, int chiralitySupport) {
        this.chiralityLevel = chiralityLevel;
        this.chiralitySupport = chiralitySupport;
    }

    /**
     * The method calculates the right stereo label depending of the chiralityLevel and the chiralitySupport.
     * <br>
     * <br>Conditions of the different stereo labels construction:
     * <ul>
     * <li>chiralityLevel value of the atom</li>
     * <li>chiralitySupport value of the molecule</li>
     * </ul>
     *
     * @return the right stereo label depending of the chiralityLevel and the chiralitySupport.
     */
    public String getLabel() {
        String stereoLabel;
        // The "?" suffix comes from bit 4 and is added to every letter label, but not to the lone
        // "(?)" label.
        String parityUnspecifiedLabel = isParityUnspecified() ? QUESTIONMARK : "";
        // R, S parity
        if (isRandS()) {
            stereoLabel = UPPERCASE_R + parityUnspecifiedLabel + "/" + UPPERCASE_S;
        } else if (isR()) {
            stereoLabel = UPPERCASE_R + parityUnspecifiedLabel;
        } else if (isS()) {
            stereoLabel = UPPERCASE_S + parityUnspecifiedLabel;
        }
        // r, s parity
        else if (isLowerR()) {
            stereoLabel = LOWERCASE_R + parityUnspecifiedLabel;
        } else if (isLowerS()) {
            stereoLabel = LOWERCASE_S + parityUnspecifiedLabel;
        }
        // M, P parity
        else if (isM()) {
            stereoLabel = UPPERCASE_M + parityUnspecifiedLabel;
        } else if (isP()) {
            stereoLabel = UPPERCASE_P + parityUnspecifiedLabel;
        } else if (isParityEither() && isChiralitySupportAllPossible()) {
            stereoLabel =  QUESTIONMARK;
        }
        // default
        else {
            // With no matching bit the result is the empty string, without brackets.
            return "";
        }
        // A non-empty result is always bracketed, e.g. level 0x0C gives "(R?)".
        return String.format("%s%s%s", LEFT_BRACKET, stereoLabel, RIGHT_BRACKET);
    }

    private boolean isParityEither() {
        // Both bits 1 and 2 must be set; either one alone does not match.
        return (chiralityLevel & 3) == 3;
    }

    private boolean isChiralitySupportAllPossible() {
        // This is an exact comparison, not a bit test, so other values of the support never match.
        return chiralitySupport == 3;
    }

    private boolean isParityUnspecified() {
        return (chiralityLevel & 4) == 4;
    }

    private boolean isP() {
        return (chiralityLevel & 0x80) == 0x80;
    }

    private boolean isM() {
        return (chiralityLevel & 0x100) == 0x100;
    }

    private boolean isLowerS() {
        return (chiralityLevel & 0x40) == 0x40;
    }

    private boolean isLowerR() {
        return (chiralityLevel & 0x20) == 0x20;
    }

    private boolean isS() {
        return (chiralityLevel & 0x10) == 0x10;
    }

    private boolean isR() {
        return (chiralityLevel & 8) == 8;
    }

    private boolean isRandS() {
         // This is true only when both the 8 and the 0x10 bits are set.
         return (chiralityLevel & 0x18) == 0x18;
    }

}
