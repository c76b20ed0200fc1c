/*
 * A Swing page that explains a license-support report and lets the user start it. The constructor
 * lays out a title, two texts and a button in a five-column, eleven-row form grid. The button does
 * nothing until a caller registers a listener through addButtonListener. Once the caller has
 * gathered the report text, it calls displayUserData, which fills the two bottom rows that the
 * constructor leaves empty.
 */
package beldetia.license;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

final class ReportPanel extends JPanel
{
	private static final long serialVersionUID = -6869045863707922081L;
	
	private final String MAIN_TEXT = "This page serves a license support purpose. " +
                            "If you click the \"Create report\" button then " +
                            "BeldeTia license related information will be collected from your system.";
    
    private final String AGREE_TEXT = "If you agree to share BeldeTia license related information with license support " +
                            "press \"Create report\" and send us the generated zip file.";
    
    private final String CREATED_TEXT = "The following information was gathered:";
    
    private CellConstraints cellConstraints = new CellConstraints();
    private JLabel pageLabel;
    private JTextArea introductionText;
    private JTextArea agreeReportText;
    private AbstractButton createReportButton;
    /**
     * Null until the first displayUserData call; afterwards it holds the text area currently in
     * row 11, so the next call knows which component to remove.
     */
    private JTextArea userDataText;
    
    ReportPanel()
    {
    	// Five columns and eleven rows; rows 10 and 11 stay empty here and are filled later by
    	// displayUserData, and the last row grows so the report text gets the spare height.
    	String columnSpecs = "7dlu, max(pref;60dlu), max(pref;60dlu), max(pref;60dlu), max(pref;60dlu):grow";
    	String rowSpecs = "fill:pref, top:default, fill:pref, top:default, " +
        					"top:default, fill:pref, top:default, fill:pref, " +
        					"top:default, fill:pref, fill:pref:grow";
    	
    	FormLayout layoutManager = new FormLayout(columnSpecs, rowSpecs);
    	setLayout(layoutManager);
    	setBorder(Borders.TABBED_DIALOG);
    	
    	pageLabel = new JLabel(LicenseGUIConstants.Title.REPORT.getTitle());
    	LicenseGUIUtil.setTitleFont(pageLabel);
    	// The title spans columns 1 and 2 of row 1, so it starts left of the body texts, which
    	// begin in column 2 after the 7dlu indent column.
    	add(pageLabel, cellConstraints.xywh(1, 1, 2, 1));
    	
    	introductionText = LicenseGUIUtil.createSimpleTextArea( MAIN_TEXT );
    	add(introductionText, cellConstraints.xywh(2, 3, 4, 1));
    	
    	agreeReportText = LicenseGUIUtil.createBoldTextArea(AGREE_TEXT);
    	add(agreeReportText, cellConstraints.xywh(2, 6, 4, 1));
    	
    	createReportButton = createReportGeneratorButton();
    	// The button sits alone in the last, growing column, filling its width and centred
    	// vertically in row 8.
    	add(createReportButton, 
    			cellConstraints.xywh(5, 8, 1, 1, 
						CellConstraints.FILL, CellConstraints.CENTER));
    }
    
    private JButton createReportGeneratorButton()
    {
    	JButton button = new JButton();
    	button.setText("Create report");
    	button.setIcon(LicenseGUIUtil.createIcon(null));
    	button.setFont(LicenseGUIConstants.BASE_FONT);
    	return button;
    }
    
    /**
     * The panel registers no action of its own; whatever the caller's listener does is what
     * clicking the button does.
     */
    void addButtonListener(ActionListener actListener)
    {
    	createReportButton.addActionListener(actListener);
    }   
    
    void displayUserData(String userData)
    {
    	JTextArea information;
    	// The caption in row 10 is added only on the first call and is not kept in a field, so
    	// later calls leave it in place and only swap the text area in row 11.
    	if( userDataText == null )
    	{     	    
    	    information = LicenseGUIUtil.createSimpleTextArea(CREATED_TEXT + "\n");
    	    add(information, cellConstraints.xywh(2, 10, 4, 1));
    	}
    	else
    	    remove(userDataText);
    	
    	userDataText = LicenseGUIUtil.createSimpleTextArea(userData);
        add(userDataText, cellConstraints.xywh(2, 11, 4, 1));
        
        // Lays the children out again at once so the newly added area gets its bounds.
        doLayout();
    }//~displayUserData    
}//~ReportPanel
