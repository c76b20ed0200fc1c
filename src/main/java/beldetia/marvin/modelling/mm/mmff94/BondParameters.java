/*
 * Holds one parsed bond parameter record and builds a BondComponent for a given bond coordinate. A
 * single record copies its values directly. When the provider combines several records, every
 * record is visited in order, and each record that applies overwrites the component's constants.
 * The last applicable record therefore wins.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class BondParameters
    extends MultipleFFComponentProvider
    implements FFComponentProvider{
    
    private int bt;
    private int i;
    private int j;
    private double kb;
    private double r0;
    private String source;
    private String smiles;
    
    public int getBt(){
        return bt;
    }
    
    public void setBt(int bt){
        this.bt = bt;
    }
    
    public int getI(){
        return this.i;
    }
    
    public void setI(int i){
        this.i = i;
    }    
    
    public int getJ(){
        return this.j;
    }
    
    public void setJ(int j){
        this.j = j;
    } 
    
    public double getKb(){
        return this.kb;
    }
    
    public void setKb(double kb){
        this.kb = kb;
    }
    
    public double getR0(){
        return this.r0;
    }
    
    public void setR0(double r0){
        this.r0 = r0;
    }
    
    public String getSource(){
        return this.source;
    }
    
    public void setSource(String source){
        this.source = source;
    }
    
    public String getSmiles(){
        return this.smiles;
    }
    
    public void setSmiles(String smiles){
        this.smiles = smiles;
    }
    
    
    @Override
    public MMFFComponent getComponent(InternalCoordinate q, 
                                    MMFFMolecule mol){
        BondComponent bc = new BondComponent();
        // Single-record case: the constants come straight from this object, with no SMILES check.
        if(!this.isMultipleFFComponentProvider()){
            bc.setKb(this.kb);
            bc.setR0(this.r0);
            bc.setInternalCoordinate(q);
            bc.setBT(this.bt);
            return bc;
        }
        // entries without SMILES apply generally, others only where the SMILES matches
        String smiles;
        // Order matters: if a generic entry comes before a matching SMILES entry, the SMILES
        // values end up in the component; with the order reversed, the generic values would.
        for(int i = 0; i < this.size(); i++){
            FFComponentProvider compProv = getFFComponentProvider(i);
            BondParameters bondPar = (BondParameters)compProv;
            smiles = bondPar.getSmiles();
            if ("".equals(smiles)){
                bc.setKb(bondPar.getKb());
                bc.setR0(bondPar.getR0());
                bc.setInternalCoordinate(q);
                bc.setBT(bondPar.getBt());
            }
            else{
                if(Tools.isMatch(smiles, q.getAtomIndeces(), mol)){
                    bc.setKb(bondPar.getKb());
                    bc.setR0(bondPar.getR0());
                    bc.setInternalCoordinate(q);
                    bc.setBT(bondPar.getBt());
                }
            }
        }
        return bc;
    }

    @Override
    public double[] getOptimalValues(){
        // A new one-element array is returned on each call.
        double[] optVal = {r0};
        return optVal;
    }    
}
