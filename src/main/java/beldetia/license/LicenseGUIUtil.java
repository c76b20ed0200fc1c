package beldetia.license;

import java.awt.Font;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextArea;

/** Builds the labels, texts and icons of the licence dialog pages. */
final class LicenseGUIUtil
{
    private LicenseGUIUtil() {}

    static void setTitleFont(JLabel label)
    {
        label.setFont(LicenseGUIConstants.BASE_FONT.deriveFont(Font.BOLD, 16f));
    }

    /** A read-only, wrapping text that looks like a label. */
    static JTextArea createSimpleTextArea(String text)
    {
        JTextArea area = new JTextArea(text);
        area.setFont(LicenseGUIConstants.BASE_FONT);
        area.setEditable(false);
        // Transparent, so the parent's background shows through and the area looks like a label.
        area.setOpaque(false);
        area.setLineWrap(true);
        // Wraps at word boundaries, not inside words.
        area.setWrapStyleWord(true);
        return area;
    }

    static JTextArea createBoldTextArea(String text)
    {
        JTextArea area = createSimpleTextArea(text);
        // Keeps the 12-point size and only switches to bold.
        area.setFont(LicenseGUIConstants.BASE_FONT.deriveFont(Font.BOLD));
        return area;
    }

    /** The icon of a class-path image; none for a null or missing resource. */
    static Icon createIcon(String resource)
    {
        // A relative name is resolved against this class's package, and a leading '/' makes it
        // absolute on the class path.
        URL url = resource == null ? null : LicenseGUIUtil.class.getResource(resource);
        return url == null ? null : new ImageIcon(url);
    }
}
