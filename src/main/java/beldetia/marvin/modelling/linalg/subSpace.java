/*
 * Keeps a list of node indices drawn from a multiDim node set, builds a base for them with the
 * nodes' Jacobi routine, and derives an orthogonal complement from unit vectors. addJacobi appends
 * an index and rebuilds the base at once, while adminInsert only records it.
 * generateOrthogonalSubspace reads base and refills ortho.
 */
package beldetia.marvin.modelling.linalg;

public class subSpace
	{
	public multiDim	nodes = null;	// the nodes the subspace is built from

	public multiDim	base = null;	// the orthonormal base of subspace
	public multiDim ortho = null;	// orthonorm base of subspace's orthogonal space

	public int[]	nindex = null;	// list of node orders
	public int	n=0;		// number of nodes

	void init()
		{
		nodes = new multiDim();
		base = new multiDim();
		nindex = new int[100];
		}

public subSpace() 
	{
	init();
	}

public subSpace( multiDim pNodes ) 
	{
	// A null argument leaves every field null; empty, adminInsert and doJacobi fall back to init
	// on first use.
	if( pNodes == null ) return;
	nodes = pNodes;
	base  = new multiDim( pNodes.maxV, pNodes.maxDim );
	nindex = new int[pNodes.maxV];
	}

public void setBase( multiDim b )
	{
	base = b;
	}

public void empty() 
	{
	if( base == null ) init();
	n = 0;
	base.empty();
	}

public void sync( multiDim pNodes )
	{
	empty();
	n = 0;
	nodes = pNodes;
	}

public void adminInsert( int pN )
	{
	if( nindex == null ) init();
	if( n == nindex.length )
		{
		// Growing to 10 plus twice the length also handles a zero-length array: 0 becomes 10, 100
		// becomes 210.
		int nIndexTmp[] = new int[10 + nindex.length*2];
		for( int i=0; i<n; i++ ) nIndexTmp[i] = nindex[i];
		nindex = nIndexTmp;
		}
	nindex[n++] = pN;
	}

public void doJacobi()
	{
	if( nodes == null ) init();
	nodes.findBaseJacobi( base, nindex, n );
	}

public void addJacobi( int pN )
	{
	adminInsert( pN );
	doJacobi();
	}

/** Generates the orthogonal space of the subspace represented by the object 'base'.
*/

public void generateOrthogonalSubspace()
	{
	if( base == null ) return;
	if( ortho == null )
		{
		int n, d;
		if( nodes != null )
			{
			n = nodes.maxV;
			d = nodes.maxDim;
			}
		else
			{
			n = base.maxV;
			d = base.maxDim;
			}
		ortho = new multiDim( n, d );
		}
	else ortho.empty();
	ortho.putM( base.getM() );
	int	orthoNo = 0;
	double[]	 candidate = new double[base.d];
	for( int dimNo=0; dimNo<base.d; dimNo++ ) {
		V.setZero( candidate );
		candidate[dimNo] = 1.0;
		base.doSchmidtOrthogonalisation( candidate );
		// Candidates whose metrid after orthogonalisation is at most 1e-4 in magnitude are
		// dropped.
		if( Math.abs( base.metrid( candidate ) ) > 1.0e-4 ) {
			base.norm( candidate );
			boolean found = false;
			// A candidate equal to, or the negative of, an already kept vector is skipped, so each
			// direction is stored once.
			for( int i=0; i<orthoNo && !found; i++ ) {
				if( multiDim.isZero(
						V.minus( candidate, ortho.getV( i ) ) ) )
					found = true;
				else if( multiDim.isZero(
						V.plus( candidate, ortho.getV( i ) ) ) )
					found = true;
				}
			if( !found )
				ortho.putV( orthoNo++, candidate );
			}
		}
	}

}
