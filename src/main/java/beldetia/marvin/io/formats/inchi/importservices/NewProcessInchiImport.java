/*
 * Imports an InChI in a separate JVM so that the native import runs outside the caller's process.
 * readMol starts the child on first use: it runs this class's main on a free loopback port, and
 * readMol retries the connection until it succeeds. Each call then sends one InchiImportData
 * object and reads back either a MolData snapshot or an exception object. The fields child,
 * socket, out and in are shared by all calls, and they are guarded because readMol is
 * synchronized. Any transport failure calls stop, which clears socket, so the next call starts a
 * new child. The child loops over requests with one JniInchiImport until the parent closes the
 * connection.
 */
package beldetia.marvin.io.formats.inchi.importservices;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.inchi.InchiImportData;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;

/**
 * Runs the InChI import in a child JVM that serves it on a loopback port, so that a crash of the native InChI
 * library ends the child and not the caller. The child is started on first use and serves until the connection
 * closes. A child that cannot be started or is lost is reported as {@link InchiServiceException}; the caller then
 * imports in-process.
 */
public class NewProcessInchiImport implements IInchiImportService {

    /**
     * The single shared instance. Because readMol is synchronized on it, only one request is ever
     * in flight on the socket.
     */
    private static final NewProcessInchiImport INSTANCE = new NewProcessInchiImport();
    /**
     * How long start keeps retrying the connection (30 s) before it gives up on the child.
     */
    private static final long START_TIMEOUT_MS = 30000L;
    /** Only what the two processes send each other is read back from the loopback port. */
    private static final ObjectInputFilter EXCHANGED_CLASSES = ObjectInputFilter.Config.createFilter(
            "beldetia.marvin.io.formats.inchi.**;beldetia.formats.MolFormatException;java.io.IOException;java.lang.*;"
            + "java.util.*;!*");

    /**
     * The running child process, or null before start and after stop.
     */
    private Process child;
    /**
     * A null socket is the "not started" test in readMol; stop resets it so that a later call
     * starts again.
     */
    private Socket socket;
    private ObjectOutputStreamWrapper out;
    private ObjectInputStream in;

    public static NewProcessInchiImport getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized Molecule readMol(InchiImportData data) throws IOException, InchiServiceException {
        Object result;
        try {
            if (socket == null) {
                start();
            }
            out.writeObject(data);
            // Blocks until the child writes its answer for this request.
            result = in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            stop();
            throw new InchiServiceException(e);
        }
        // The child answers either with a MolData or with an exception it rebuilt from the import
        // failure.
        if (result instanceof IOException) {
            throw (IOException) result;
        }
        return ((MolData) result).toMolecule();
    }

    /**
     * Launches the same class with the same java executable and class path, and passes the port as
     * the only argument. The child's stdout is discarded and its stderr goes to the caller's
     * stderr.
     */
    private void start() throws IOException, InchiServiceException {
        // The port is only known to be free when it is picked; the child binds it later.
        int port = FreePortProvider.getFreePort();
        child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), NewProcessInchiImport.class.getName(),
                String.valueOf(port)).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Connection attempts fail while the child is still starting, so they are retried every
        // 100 ms up to this deadline.
        long end = System.currentTimeMillis() + START_TIMEOUT_MS;
        while (socket == null) {
            try {
                socket = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                // Gives up early if the child has already exited, rather than waiting out the
                // whole 30 s.
                if (!child.isAlive() || System.currentTimeMillis() > end) {
                    stop();
                    throw new InchiServiceException("InChI import process did not start: " + e.getMessage());
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so that the caller can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    stop();
                    throw new InchiServiceException(ie);
                }
            }
        }
        // Both sides create their output stream before the ObjectInputStream, whose constructor
        // blocks until it reads the stream header from the peer.
        out = new ObjectOutputStreamWrapper(socket.getOutputStream());
        in = new ObjectInputStream(socket.getInputStream());
        // Deserialization is limited to the listed packages and classes; any other class in the
        // stream is rejected.
        in.setObjectInputFilter(EXCHANGED_CLASSES);
    }

    /**
     * Can be called repeatedly and on a half-started state; a failure to close is ignored so the
     * child is still destroyed.
     */
    private void stop() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        if (child != null) {
            child.destroy();
        }
        socket = null;
        child = null;
    }

    /** The child process: imports the InChIs sent to the loopback port given as argument until the caller closes. */
    public static void main(String[] args) throws Exception {
        // The parent discards the child's stdout but inherits its stderr, so this keeps such
        // messages visible.
        System.setOut(System.err); // the native loader reports on stdout
        // Binds to loopback only, with a backlog of 1, and serves exactly one accepted connection;
        // try-with-resources closes both sockets.
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
                Socket s = server.accept()) {
            ObjectOutputStreamWrapper out = new ObjectOutputStreamWrapper(s.getOutputStream());
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            in.setObjectInputFilter(EXCHANGED_CLASSES);
            // One importer is reused for every request on this connection.
            JniInchiImport importer = new JniInchiImport();
            while (true) {
                InchiImportData data;
                try {
                    // An EOFException means the parent closed the connection and ends the loop;
                    // other exceptions escape main.
                    data = (InchiImportData) in.readObject();
                } catch (EOFException e) {
                    break;
                }
                Serializable result;
                // The exceptions are rebuilt from their message alone, without a cause.
                // MolFormatException is caught first so that its type survives. A RuntimeException
                // escapes main, the socket closes, and the parent's read fails.
                try {
                    result = new MolData(importer.readMol(data));
                } catch (MolFormatException e) {
                    result = new MolFormatException(e.getMessage());
                } catch (IOException e) {
                    result = new IOException(e.getMessage());
                }
                out.writeObject(result);
            }
        }
        System.exit(0);
    }

    /** The imported molecule as the child sends it back: what {@link JniInchiImport} sets. */
    static class MolData implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int dim;
        private final boolean absStereo;
        /**
         * Columns per atom; index 4 holds -1 when the count is not fixed.
         */
        private final int[][] atoms; // atno, charge, massno, radical, fixed implicit H count or -1, 0D parity
        private final double[][] xyz;
        private final int[][] bonds; // atom 1, atom 2, flags, cis/trans reference ligands (or -1)

        MolData(Molecule m) {
            dim = m.getDim();
            absStereo = m.isAbsStereo();
            atoms = new int[m.getAtomCount()][];
            xyz = new double[atoms.length][];
            for (int i = 0; i < atoms.length; i++) {
                MolAtom a = m.getAtom(i);
                // The count is kept as fixed only if a fresh copy of the atom reports the same
                // value; otherwise -1 tells toMolecule to leave the count alone.
                int h = new MolAtom(a).getImplicitHcount() == a.getImplicitHcount() ? a.getImplicitHcount() : -1;
                atoms[i] = new int[] {a.getAtno(), a.getCharge(), a.getMassno(), a.getRadical(), h,
                    dim == 0 ? m.getLocalParity(i) : 0};
                xyz[i] = new double[] {a.getX(), a.getY(), a.getZ()};
            }
            bonds = new int[m.getBondCount()][];
            for (int i = 0; i < bonds.length; i++) {
                MolBond b = m.getBond(i);
                // Reference atoms are looked up only when a cis/trans bit is set; each missing one
                // becomes -1.
                boolean ct = (b.getFlags() & MolBond.CTUMASK) != 0;
                // Bond ends are stored as atom positions, so toMolecule must add the atoms in the
                // same order before it adds any bond.
                bonds[i] = new int[] {m.indexOf(b.getAtom1()), m.indexOf(b.getAtom2()), b.getFlags(),
                    ct && b.getCTAtom1() != null ? m.indexOf(b.getCTAtom1()) : -1,
                    ct && b.getCTAtom4() != null ? m.indexOf(b.getCTAtom4()) : -1};
            }
        }

        /**
         * Builds in three passes: atoms, then bonds, which refer to atoms by index, then the
         * implicit H count and parity of each atom once all bonds exist. Dim and absolute stereo
         * are set last.
         */
        Molecule toMolecule() {
            Molecule m = new Molecule();
            for (int i = 0; i < atoms.length; i++) {
                MolAtom a = new MolAtom(atoms[i][0], xyz[i][0], xyz[i][1], xyz[i][2]);
                a.setCharge(atoms[i][1]);
                a.setMassno(atoms[i][2]);
                a.setRadical(atoms[i][3]);
                m.add(a);
            }
            for (int[] b : bonds) {
                MolBond bond = new MolBond(m.getAtom(b[0]), m.getAtom(b[1]), b[2]);
                // Cis/trans reference atoms are restored only when both indices are present.
                if (b[3] >= 0 && b[4] >= 0) {
                    bond.setCTAtoms(m.getAtom(b[3]), m.getAtom(b[4]));
                }
                m.add(bond);
            }
            for (int i = 0; i < atoms.length; i++) {
                if (atoms[i][4] >= 0) {
                    m.getAtom(i).setImplicitHcount(atoms[i][4]);
                }
                m.setParity(i, atoms[i][5]);
            }
            m.setDim(dim);
            m.setAbsStereo(absStereo);
            return m;
        }
    }
}
