/*
 * Holds the dialog's base font, 12-point plain Dialog, and the page titles as enum constants, each
 * with its display text.
 */
package beldetia.license;

import java.awt.Font;

/** Font and page titles of the licence dialog. */
final class LicenseGUIConstants
{
    static final Font BASE_FONT = new Font(Font.DIALOG, Font.PLAIN, 12);

    enum Title
    {
        REPORT("License report");

        private final String title;

        Title(String title)
        {
            this.title = title;
        }

        String getTitle()
        {
            return title;
        }
    }

    private LicenseGUIConstants() {}
}
