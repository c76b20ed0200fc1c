package beldetia.marvin.applet;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.applet.javascript.JavaScriptEvaluator;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * <h3>
 *          Description of Capabilities
 *  </h3>
 * <p>
 *          MView has the functionality for being a container of MView
 *  cells for processing them in an easy way.
 *  MView cells are collected in the "cell bag". These cells can be
 *  organized into "cell series".
 * </p>
 * <p>
 *          Each cell from the bag can be easily accessed,
 *  selected, modified, deleted and cleared.
 *  Attributes of "cell series" and "cell bag" belonging to the whole cell
 *  series/bag can be also set.
 * </p>
 * <p>
 *          The view can be configured via JavaScript.
 *  Even if there is no default view, MView has an animation feature. This is also can be turned on or off or refresh.
 *  Colors, fonts, buttons and other elements of the composition can also be set.
 * </p>
 * <p>
 *          <b>Remarks:</b>
 * </p>
 * <ul>
 *          <li>In the applet there is no default cell.</li>
 *          <li>To replace the cell, use the <code>...set(applet_name, 0, ...)</code>
 *  method instruction</li>
 *          <li>You can only set properties to a cell of the cell bag .
 *  For such instruction, you should use an existing cell reference.
 *  If there is no cell with this reference number, then that instruction has no
 *  any effect.</li>
 * </ul>
 * @see JMSketch JMSketch: Description of Capabilities
 */
@SuppressWarnings("deprecation")
public class JMView extends AbstractMarvinApplet implements JMViewIface {

    private static final long serialVersionUID = -2210729286265387036L;

    /**
     * Tells the first start(), where createGUI has already applied the animate parameter, apart
     * from later restarts.
     */
    private boolean alreadyStarted = false;

    public JMView() {
    }

    @Override
    protected void createGUI() {
        setPanel(new ViewPanel(getAppletInBrowser(), 2,
                              getSettingsForApplet()));
        Container contentPane = getContentPane();
        // A 1x1 grid makes the single view panel fill the whole content pane.
        contentPane.setLayout(new GridLayout(1,1));
        contentPane.add( getPanel() );
        getPanel().init();

        // A non-numeric debug parameter throws NumberFormatException out of createGUI.
        if (getParameter("debug") != null) {
            debug = Integer.parseInt(
                EncodingUtil.decodeJs(getParameter("debug")));
        }

        getPanel().init();

        // Animation is stopped first, and the animate parameter, when given, turns it on again.
        getPanel().startstop(false);
        String animated = EncodingUtil.decodeJs(getParameter("animate"));
        if (animated!=null) {
          getPanel().animate(animated);
        }

        this.repaint();
    }

    protected ViewPanel getPanel() {
        return (ViewPanel)panel;
    }


    /*---------------- mouse ---------------*/

    public void mouseClicked(MouseEvent e) {
        // The private methods ending in 0 run only through this queue. They are reached by the
        // name and parameter classes given here, so a rename or signature change must be made in
        // both places.
        enqueueForPrivilegedProcessing("mouseClicked0",this,null,e.getClass(),e);
    }

    private void mouseClicked0(final MouseEvent e) {
        String s = null;
        // Double clicks are tested first, so a double click with any button is reported as
        // doubleClick. Example: a single left click at (10,20) gives "leftClick,x:10,y:20".
        if (e.getClickCount()==2) {
            s = "doubleClick,x:"+e.getX()+",y:"+e.getY();
        } else if (e.getButton() == MouseEvent.BUTTON3) {
            s = "rightClick,x:"+e.getX()+",y:"+e.getY();
        } else if (e.getButton() == MouseEvent.BUTTON1) {
            s = "leftClick,x:"+e.getX()+",y:"+e.getY();
        } else {
            s = "mouseEvent=button:"+e.getButton()+",clickCount:"+e.getClickCount()+",x:"+e.getX()+",y:"+e.getY();
        }
        if (debug>0) {
            System.out.println("mouseEvent: "+s);
        }
        // The message contains only fixed words and integers, so it needs no escaping inside the
        // single-quoted JavaScript string.
        JavaScriptEvaluator.evaluate(getAppletInBrowser(),"js:mouseEvent('"+s+"')");
    }

    /*---------------- applet life descriptions ---------------*/

    /**
     * Sometimes an applet is removed from the screen, but not destroyed.
     * When this happens, the applet's stop() method is called to allow the
     * applet to take other steps, such as not using up system resources
     * while not in view.
     * If the animation is on, we need to turn it off here.
     */
    public void stop() {
        // Turned off only if an animation mode was set; start() re-enables it.
        if(getPanel().getAnimated()!=null) {
            getPanel().animate("off");
        }
        super.stop();
    }


    /**
     * If the animation has been set on, it is restarted here
     * on every start after the first one.
     */
    public void start() {
        super.start();
        if(alreadyStarted) {
            if(getPanel().getAnimated()!=null) {
                // The animate parameter is re-applied here, not the last mode set through
                // animate().
                getPanel().animate(EncodingUtil.decodeJs(getParameter("animate")));
            }
        } else {
            alreadyStarted = true;
        }
    }
    
    /*---------------- cell documents and molecules ---------------*/

    /**
     * for private use.
     * Get the Document of the index.th cell
     */
    private MDocument getDocInPanel(int idx) {
        return getPanel().getDocument(idx);
    }

    /**
     * for private use.
     * Get the Molecule of the index.th cell
     * If the corresponding MDocument is null, return null
     */
    private Molecule getMolInPanel(int idx) {
        return getMolInPanel(idx,false,"");
    }

    /**
     * for private use.
     * Get the Molecule of the index.th cell
     * If <code>updateable</code> is set <code>true</code> and the corresponding MDocument is null
     * then try to set a new one
     */
    private Molecule getMolInPanel(int idx,boolean updatable,String methodName) {
        MDocument d = getDocInPanel(idx);
        // A cell without a document gives a null molecule.
        Molecule m = (d!=null)?(Molecule)d.getMainMoleculeGraph():null;
        if(m==null && updatable) {
            // A missing molecule is only created for 0 <= idx < getMolCount(). Otherwise the
            // method logs the error and returns null.
            if(idx>=0 && idx<getPanel().getMolCount()) {
                getPanel().setM(idx,m = new Molecule());
            } else {
                System.err.println(methodName+": invalid molecule index "+idx);
                m = null;
            }
        }
        return m;
    }



    /**
     * Turn on or off the animation feature, depending on the type of the argument,
     * which be one of: next || prev || "View Center" || off. It indicates whether to step forward
     * or backward through a definite series, or stop altogether.
     * 
     * @param arg "next", "prev", "View Center", "off"
     */
	public synchronized void animate(String arg) {
        enqueueForPrivilegedProcessing("animate",getPanel(),null,String.class,arg);
	}    
    
    /**
     * Return true if the document of the n-th molecule is null or the document is
     * empty, that means it has no atom,
     * otherwise it returns false
     * 
     * @param n index of molecule
     * @return whether the n-th document is missing or empty
     */
    public boolean isEmpty(int n) {
        // A missing cell document counts as empty.
        return enqueueForPrivilegedProcessing("isEmpty0",this,true,Integer.class,n).booleanValue();
    }
    
    private boolean isEmpty0(Integer n) {
        return (getDocInPanel(n)==null || getDocInPanel(n).isEmpty());
    }    
    
    public String getM(int n,String fmt) {
        // The molecule is looked up on the calling thread; only toFormat runs in the queued call.
        return enqueueForPrivilegedProcessing("toFormat",getMolInPanel(n),"",String.class,fmt);
    }
    
    public String getMImage(int n,String fmt) {
        try {
            return new String(enqueueForPrivilegedProcessing("getMImage0",this,new byte[0],Integer.class,n,String.class,fmt),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
    
    private byte[] getMImage0(Integer cellIndex,String fmt) {
        try {
            return getPanel().toBinFormat(fmt, cellIndex);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    public String getMProperty(int n,String key) {
        return enqueueForPrivilegedProcessing("getProperty",getMolInPanel(n),"",String.class,key);
    }
    
    public void setMProperty(int n,String key,String value) {
        // Setting a property creates an empty molecule for a valid cell that has none.
        enqueueForPrivilegedProcessing("setProperty",getMolInPanel(n,true,"setMProperty"),null,String.class,key,String.class,value);
    }    
    
    public int getMPropertyCount(int n) {
        return enqueueForPrivilegedProcessing("getPropertyCount",getMolInPanel(n),0).intValue();
    }
    
    public String getMPropertyKey(int n,int i) {
        return enqueueForPrivilegedProcessing("getMPropertyKey0",this,"",Integer.class,n,Integer.class,i);
    }
    
    private String getMPropertyKey0(Integer n,Integer i) {
        // Throws NullPointerException inside the queued call if cell n has no molecule.
        return getMolInPanel(n).getPropertyKey(i);
    }    

    /*---------------------*/
    private MolAtom getAtom(String methodname,Molecule m,int idx) {
        // m must not be null. The getter paths pass getMolInPanel(n), which is null for a cell
        // without a document.
        if(idx>=0 && idx<m.getAtomCount()) {
            return m.getAtom(idx);
        } else {
            System.err.println(methodname+": invalid atom index "+idx);
            return null;
        }
    }

    public void setAtomAlias(int n,int idx,String alias) {
        // For an invalid atom index a is null, but the call is still queued and the view
        // repainted.
        MolAtom a = getAtom("setAtomAlias",getMolInPanel(n,true,"setAtomAlias"),idx);
        enqueueForPrivilegedProcessing("setAliasstr",a,null,String.class,alias);
        repaint();
    }
    
    public String getAtomAlias(int n,int idx) {
        MolAtom a = getAtom("getAtomAlias",getMolInPanel(n),idx);
        // null is the default here, while getAtomExtraLabel defaults to "".
        return enqueueForPrivilegedProcessing("getAliasstr",a,null);
    }
    
    public void setAtomExtraLabel(int n,int idx,String label) {
        MolAtom a = getAtom("setAtomExtraLabel",getMolInPanel(n,true,"setAtomExtraLabel"),idx);
        enqueueForPrivilegedProcessing("setExtraLabel",a,null,String.class,label);
        repaint();
    }
    
    public String getAtomExtraLabel(int n,int idx) {
        MolAtom a = getAtom("getAtomExtraLabel",getMolInPanel(n),idx);
        return enqueueForPrivilegedProcessing("getExtraLabel",a,"");
    }
    
    public double getMolMass(int n) {
        return enqueueForPrivilegedProcessing("getMass",getMolInPanel(n),0.).doubleValue();
    }

    public double getMolExactMass(int n) {
        return enqueueForPrivilegedProcessing("getExactMass",getMolInPanel(n),0.).doubleValue();
    }
    
    public String getMolFormula(int n) {
        return enqueueForPrivilegedProcessing("getFormula",getMolInPanel(n),"");
    }
    
    public synchronized String evaluateChemicalTerms(String expression,int n) {
        return enqueueForPrivilegedProcessing("evaluateChemicalTerms0",this,
       		"",String.class,expression,Molecule.class,getMolInPanel(n));
    }

    @Override
    protected String evaluateChemicalTerms0(String expression, Molecule mol) {
        return super.evaluateChemicalTerms0(expression,mol);
    }

    public void addMol(String s) {
        addMol(s, null);
    }
    
    public void addMol(String s,String opts) {
        // addMol and setMol differ only in the cell index passed on: -2 here, -1 in setMol.
        setM(-2, s, opts);
    }
    
    public void setMol(String s) {
        setMol(s, null);
    }
    
    public void setMol(String s, String opts) {
        setM(-1, s, opts);
    }
    
    public void setM(int n, String s) {
        setM(n, s, null);
    }    
    
    public synchronized void setM(int n, final String str,String opts) {
        enqueueForPrivilegedProcessing("setM0",this,null,Integer.class,n,String.class,str,String.class, opts);
    }
    private void setM0(Integer n, final String str, final String opts) {
        String s;
        // null, "" and a single space become a molfile with zero atoms and bonds. Other blank
        // strings are passed on unchanged.
        if (str==null || str.equals("") || str.equals(" ")) {
            // empty molfile
            s = "\n  Marvin  07140517162D          \n\n  0  0  0  0  0  0            999 V2000\nM  END\n";
        } else {
            s = str;
        }
        getPanel().setM(n,s,opts);
    }
    
 

    /**
     * Get label of the n-cell
     */
    public String getL(int n) {
    	return enqueueForPrivilegedProcessing("getL0",this,"",Integer.class, n);
    }

    private String getL0(Integer n) {
    	return getPanel().getL(n);
    }
    
    /**
     * Set label of the n-cell
     */
    public void setL(int i,String lbl) {
        enqueueForPrivilegedProcessing("setL0",this,null,Integer.class,i,String.class,lbl);
    }

    private void setL0(Integer i,String lbl) {
    	getPanel().setL(i,lbl);
    }    

    /**
     * Get that the n-cell is selected or not
     */
    public boolean getC(int n) {
    	return enqueueForPrivilegedProcessing("getC0",this,true,Integer.class, n);
    }

    private boolean getC0(Integer n) {
    	return getPanel().getC(n);
    }
    
    /**
     * Set that the n-cell is selected or not
     */
    public void setC(int n,boolean c) {
        enqueueForPrivilegedProcessing("setC0",this,null,Integer.class,n,Boolean.class,c);
    }
    
    private void setC0(Integer i,Boolean c) {
        getPanel().setC(i,c.booleanValue());
    }

    public void setActionB(int n, String action) {
        enqueueForPrivilegedProcessing("setActionB0",this,null,Integer.class,n,
                String.class, action);
    }
    
    private void setActionB0(Integer n, String action) {
        getPanel().setActionB(n,action);
    }    
    
    public void setActionC(int n,boolean isCell, String action) {
        enqueueForPrivilegedProcessing("setActionC0",this,null,Integer.class,
        		(n<<1)|(isCell?1:0),String.class, action);
    }
    
    private void setActionC0(Integer n, String action) {
        getPanel().setActionC(n,action);
    }     

    /**
     * returns value of <code>txt</code> attribute of the <code>i</code>th cell
     * @see #setT
     */
    public String getT(int i) {
    	return enqueueForPrivilegedProcessing("getT0",this,"",Integer.class, i);
    }

    private String getT0(Integer i) {
    	return getPanel().getT(i);
    }

    /**
     * Set value to <code>txt</code> attribute of the <code>i</code>th cell.
     * @see #getT
     */
    public void setT(int i, String t) {
        enqueueForPrivilegedProcessing("setT0",this,null,Integer.class,i,String.class,t);
    }
    
    private void setT0(Integer i, String t) {
    	getPanel().setT(i,t);
    }    

    /**
     * Get the number of cells
     */
    public int getCellCount() {
        return enqueueForPrivilegedProcessing("getCellCount",getPanel(),0).intValue();
    }

    
    /*---------------------*/

    /**
     * Get the index of the actual cell
     */
    public int getSelectedIndex() {
        return enqueueForPrivilegedProcessing("getSelectedCellIndex",getPanel(),0).intValue();
    }

    /**
     * Set the actual cell with index
     */
    public void setSelectedIndex(int i) {
        enqueueForPrivilegedProcessing("setSelectedIndex0",this,null,Integer.class,i);
    }
    
    private void setSelectedIndex0(Integer i) {
        getPanel().setSelectedCellIndex(i);
    }    

    /**
     * Get the number of atoms in the n-th molecule
     * @param n index of molecule
     * @return number of atoms
     */
    public int getAtomCount(int n) {
        return enqueueForPrivilegedProcessing("getAtomCount",getMolInPanel(n),0).intValue();
    }
    
    /**
     * Select/Deselect all atoms in a molecule
     * @param n index of molecule
     * @param v <code>true</code> = select, <code>false</code> = deselect
     * @return <code>true</code> if the request was processed
     */
    public boolean selectAllAtoms(int n, boolean v) {
        return enqueueForPrivilegedProcessing("selectAllAtoms0",this,false,Integer.class,n,Boolean.class,v).booleanValue();
    }
    
    private boolean selectAllAtoms0(Integer n, Boolean v) {
        // Always returns true once run, so a false result can only be the default given at enqueue
        // time.
        getPanel().selectAllAtoms(n,v);
        return true;
    }

    public boolean selectAtom(int n, int idx, boolean v) {
        return enqueueForPrivilegedProcessing("selectAtom0",this,false,Integer.class,n,Integer.class,idx,Boolean.class,v).booleanValue();
    }
    
    private boolean selectAtom0(Integer n, Integer idx, Boolean v) {
        getPanel().selectAtom(n,idx,v);
        return true;
    }
    
    public boolean isSelected(int n,int idx) {
        MolAtom a = getAtom("isSelected",getMolInPanel(n),idx);
        return enqueueForPrivilegedProcessing("isSelected",a,false);
    }
    
    /*---------------------*/

    public boolean isAtomSetVisible(int id) {
    	return enqueueForPrivilegedProcessing("isAtomSetVisible0",this,false,Integer.class,id);
    }
    
    private boolean isAtomSetVisible0(Integer id) {
    	return getPanel().isAtomSetVisible(id);
    }

    public void setAtomSetVisible(int id, boolean v) {
        enqueueForPrivilegedProcessing("setAtomSetVisible0",this, null, Integer.class, id, Boolean.class, v);
    }
    
    private void setAtomSetVisible0(Integer id, Boolean v) {
    	getPanel().setAtomSetVisible(id, v);
    }

    public void setAtomSetColor(int i, int rgb) {
    	// new Color(int) reads bits 16-23 as red, 8-15 as green and 0-7 as blue, and ignores the
    	// top byte. Example: 0xFF0000 gives opaque red.
    	enqueueForPrivilegedProcessing("setAtomSetColor0",this, null, Integer.class, i, Color.class, new Color(rgb));
    }

    private void setAtomSetColor0(Integer i, Color col) {
    	getPanel().setAtomSetColor(i,col);
    }
    
    public boolean setAtomSetSeq(int id, int num, int seq) {
    	return enqueueForPrivilegedProcessing("setAtomSetSeq0",this, false, Integer.class, id,
    			Integer.class, num, Integer.class, seq);
    }
    
    private boolean setAtomSetSeq0(Integer id, Integer num, Integer seq) {
    	getPanel().getViewHandler().setAtomSetSeq(id,num,seq);
    	return true;
    }

    public void setBondSetColor(int i, int rgb) {
    	enqueueForPrivilegedProcessing("setBondSetColor0",this, null, Integer.class, i, Color.class, new Color(rgb));
    }

    private void setBondSetColor0(Integer i, Color col) {
    	getPanel().setBondSetColor(i,col);
    }
    
    public boolean setBondSetSeq(int id, int num, int seq, int pairs) {
    	return enqueueForPrivilegedProcessing("setBondSetSeq0",this, false, Integer.class, id,
    			Integer.class, num, Integer.class, seq, Integer.class, pairs);
    }
    
    private boolean setBondSetSeq0(Integer id, Integer num, Integer seq, Integer pairs) {
    	getPanel().getViewHandler().setBondSetSeq(id,num,seq,pairs);
    	return true;
    }
    
    public boolean setBondSetSeqAll(int id, int seq) {
    	return enqueueForPrivilegedProcessing("setBondSetSeqAll0",this, false, Integer.class, id, Integer.class, seq);
    }
    
    private boolean setBondSetSeqAll0(Integer id, Integer seq) {
    	getPanel().getViewHandler().setBondSetSeqAll(id,seq);
    	return true;
    }        
    
    public double getTabScale(int n) {
        return enqueueForPrivilegedProcessing("getTabScale0",this,0.,Integer.class,n);
    }
    
    private double getTabScale0(Integer i) {
        return getPanel().getTabScale(i.intValue());
    }    

    public double getBestTabScale(int tab) {
        return enqueueForPrivilegedProcessing("getBestTabScale0",this,0.,Integer.class,tab);
    }
    
    private double getBestTabScale0(Integer tab) {
    	return getPanel().getBestTabScale(tab.intValue());
    }
    
    public double getBestTabScale() {
        // No progress monitor is supplied.
        return enqueueForPrivilegedProcessing("getBestTabScale",getPanel(),0.,MProgressMonitor.class,null);
    }

    /*----------------*/

    /**
     *  returns true if the n-th molecule has a valence error
     */
    public synchronized boolean hasValenceError(int n) {
        // The molecule is looked up before queuing; a cell without a document passes null as the
        // target.
        return enqueueForPrivilegedProcessing("hasValenceError",getMolInPanel(n),false).booleanValue();
    }
}
