/*
 * Builds an angle-bending term for one angle from per-atom Z and C values, a reference angle and
 * the reference lengths of the two bonds. getTheta fills theta0 once from the central atom's type
 * properties, its bond count and any small ring. getComponent combines theta0 with a
 * ring-dependent beta and the two bond lengths into a force constant. Near 180 degrees it returns
 * a linear-angle component; otherwise it returns a regular angle component.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.mm.mmff94.AngleComponent;
import beldetia.marvin.modelling.mm.mmff94.BondComponent;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.LinearAngleComponent;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.Tools;
import beldetia.struc.MolAtom;

import java.io.IOException;

public class ExtraAngleParameters implements FFComponentProvider {
	
	private double Zi;
	private double Cj;
	private double Zk;
	/**
	 * Converts degrees to radians; getTheta stores theta0 in radians.
	 */
	private double scale = Math.PI/180.; 
	/**
	 * A value of 0 means theta0 is not yet computed. A value given through setTheta0 is used as
	 * is, so it must already be in radians.
	 */
	private double theta0;
	
	public void setTheta0( double theta0 ){
		this.theta0 = theta0;
	}
	
	public void setZi( double zi ){
		Zi = zi;
	}

	public void setCj( double cj ){
		Cj = cj;
	}

	public void setZk(double zk ){
		Zk = zk;
	}
	
	public MMFFComponent getComponent( int[] atomIndeces, double[] coordinates )throws IOException{
		return null;
	}
	
	public MMFFComponent getComponent( InternalCoordinate q, MMFFMolecule mol ) {
		int[] ai = q.getAtomIndeces();
		// Called only to make sure theta0 is filled before ka is computed.
		getTheta( ai, mol );
		int ringSize = Tools.getRing( ai, mol ).length;
		double beta = 1.75;
		if(ringSize == 3){
			beta = 0.0875;
		}
		if(ringSize == 4){
			beta = 1.4875;
		}	
		double rij = 0.;
		double rjk = 0.;
		// Scans the components under code 100, cast to BondComponent, for the i-j and j-k bonds. A
		// bond that is not found leaves its length at 0.
		MMFFComponent[] bonds= mol.getMMFFCompArray( 100 );
		int[][] bondsIdx= mol.getMMFFCompIndeces( 100 );
		for( int i = 0; i < bonds.length; i++ ){
			int idx0 = bondsIdx[i][0];
			int idx1 = bondsIdx[i][1];
			if( (ai[0] == idx0 && ai[1] == idx1) ||
				(ai[0] == idx1 && ai[1] == idx0)){
				rij = ((BondComponent)bonds[i]).getR0();
			}
			if( (ai[1] == idx0 && ai[2] == idx1) ||
				(ai[1] == idx1 && ai[2] == idx0)){
				rjk = ((BondComponent)bonds[i]).getR0();
			}
		}
		// For example, rij 1.5 and rjk 1.0 give D = 0.25/6.25 = 0.04. Then ka =
		// beta*Zi*Cj*Zk*exp(-0.08)/(2.5*theta0^2).
		double D = Math.pow( rij - rjk,2 )/Math.pow( rij + rjk,2 );
		double ka = beta*Zi*Cj*Zk*Math.exp( -2.*D )/( ( rij + rjk )*Math.pow( theta0, 2 ) );
		double eps = 0.001; // to set up the linear condition (double number)
		// An angle within 0.001 rad of pi is treated as linear. A coordinate of type 2 is first
		// replaced in the molecule's coordinate system by a cosine-angle coordinate, which the
		// component then uses.
		if( theta0 < Math.PI + eps && theta0 > Math.PI - eps) {
			LinearAngleComponent lac =new LinearAngleComponent();
			lac.setKa( ka );
			if( q.getType() == 2 ) {
				InternalCoordinate ic = new Internals.InternalCosAngle( q.getCartesianCoordinates(), q.getAtomIndeces() );
				mol.getIntCoordSystem().replaceInternalCoordinate( q, ic );
				lac.setInternalCoordinate( ic );
			} else
				lac.setInternalCoordinate( q );
			return lac;
		} else {
			AngleComponent ac = new AngleComponent();
			ac.setTheta0( theta0 );
			ac.setKa( ka );
			ac.setInternalCoordinate( q );
			return ac;
		}
	}
	
	public double[] getOptimalValues(){
		double[] optVal = { theta0 };
		return optVal;
	}

	/**
	 * The rules run in order and later matches overwrite earlier ones. For example, crd 2 with z
	 * 16 gives 95, but lin 1 turns it into 180. A three- or four-membered ring finally overrides
	 * everything with 60 or 90 degrees before conversion to radians.
	 */
	public double getTheta( int[] ai, MMFFMolecule mol ){
		if( theta0 == 0. ){
			MolAtom centralAtom = mol.getMolecule().getAtom( ai[1] );
			int jType = Tools.getAtomType( ai[1], mol );
			int z = centralAtom.getAtno();
			int crd = MMFF94.getParameters().getAtomTypeProp().getCrd( jType );
			int lin = MMFF94.getParameters().getAtomTypeProp().getLin( jType );
			int val = MMFF94.getParameters().getAtomTypeProp().getVal( jType );
			int mltb = MMFF94.getParameters().getAtomTypeProp().getMltb( jType );
			this.theta0 = 120.;
			// tetrahedral angle for crd=4
			if( crd == 4 ){
				this.theta0 = 109.45;
			}
			if( crd == 2 && z == 8 ){
				this.theta0 = 109.45;
			}
			if( crd == 2 && z > 10 ){
				this.theta0 = 95.;
			}
			if( crd == 2 && lin == 1 ){
				this.theta0 = 180.;
			}
			if( crd == 3 && val == 3 && mltb == 0 ){
				this.theta0 = 92.;
			}
			if( crd == 3 && val == 3 && mltb == 0 && z == 7 ){
				this.theta0 = 107.;
			}
			// central atom without MMFF type
			if( jType == 0 ){
				int bondCount = centralAtom.getBondCount();
				if( bondCount == 2 ){
					this.theta0 = 180.;
				} else if( bondCount == 3 ){
					this.theta0 = 120.;
				} else if( bondCount == 4 ){
					this.theta0 = 109.45;
				} else {
					this.theta0 = 170.;
				}
				// For a transition metal the bond-count choice is replaced. It becomes 120 when
				// Tools.isRing reports the three atoms in a ring (170 at bond count 10), and 170
				// otherwise.
				if( Tools.isTransitionMetal( centralAtom.getAtno() ) ){
					boolean isRing = Tools.isRing( ai[0], ai[2], ai[1], mol.getMolecule() );
					if( isRing ){
						this.theta0 = 120.;
						if( bondCount == 10 ) this.theta0 = 170.;
					} else {
						this.theta0 = 170.;
					}
				}
			}
			// three- and four-membered rings
			int ringSize = Tools.getRing( ai, mol ).length;
			if( ringSize == 3 ) this.theta0 = 60.;
			if( ringSize == 4 ) this.theta0 = 90.;
			this.theta0 = this.theta0*scale;
		} 
		return this.theta0;
	}
}
