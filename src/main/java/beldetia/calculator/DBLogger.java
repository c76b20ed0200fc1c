/*
 * Writes calculator log entries to a database through JDBC. Each log call first looks up the
 * selection row for the molecule's molecule_id property and the current test run id, then inserts
 * one log_messages row tied to that selection id. The connection comes from the constructor, is
 * shared by every call and is released by close(). setTestRunID should be called before logging,
 * since the id otherwise stays 0.
 */
package beldetia.calculator;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBLogger extends CalculatorLogger {

    /**
     * Placeholders in order: selection id, command, level, message, test run id;
     * getInsertLogMessage binds them in this same order.
     */
    private static final String INSERTLOGMSG = "INSERT INTO log_messages (selection_id, command, level, message, test_run_id) VALUES (?, ?, ?, ?, ?)";
    private static final String SELECTSELECTIONID = "SELECT id FROM selections WHERE molecule_id = ? AND test_run_id = ?";

    /**
     * Stays 0 until setTestRunID is called; used both in the selection lookup and in the inserted
     * row.
     */
    private int testRunID = 0;

    private Connection conn;

    static{
        // Loads the driver class once, when DBLogger is first loaded, so that DriverManager can
        // find it; a failure is only printed and the class still loads.
        try{
            Class.forName("com.mysql.jdbc.Driver").newInstance();
        }catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    public DBLogger(String connectionString, String user, String pass){
        // If connecting fails, the error is printed and conn stays null, so every later log call
        // fails in getSelectSelectionId and only prints that the error cannot be logged.
        try {
            conn = DriverManager.getConnection(connectionString, user, pass);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The given connection is not checked here, and close() will close it.
     */
    public DBLogger(Connection connection){
        conn = connection;
    }

    public void setTestRunID(int id){
        this.testRunID = id;
    }

    @Override
    protected void log(Molecule molecule, CalculatorLogger.Level logLevel, String command, String... logData){

        String moleculeID = MPropHandler.convertToString(molecule.properties(), "molecule_id");

        ResultSet selections = null;
        PreparedStatement select = null;

        try{
            select = getSelectSelectionId(moleculeID, String.valueOf(testRunID));
            selections = select.executeQuery();
            // Only the first matching selection row is read; if no row matches, reading id throws
            // SQLException, which ends in the catch below.
            selections.next();
            int selectionID = selections.getInt("id");

            // Only the first logData entry is stored as the message, and the insert statement is
            // closed in its own finally whether or not the update succeeds.
            PreparedStatement insert = getInsertLogMessage(String.valueOf(selectionID), cmdParameters, logLevel.toString(), logData[0], testRunID);
            try {
                insert.executeUpdate();
            } finally {
                insert.close();
            }
        } catch (SQLException e) {
            System.err.println("Calculation error cannot be logged.");
            e.printStackTrace();
        }finally {
            // The result set and the select statement are closed in separate try blocks, so that a
            // failure closing one does not skip the other.
            if (selections != null){
                try {
                    selections.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (select != null){
                try {
                    select.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private PreparedStatement getSelectSelectionId(String molID, String testRunID) throws SQLException {
        if (conn == null) {
            throw new SQLException("No connection to the log database.");
        }
        PreparedStatement ps = conn.prepareStatement(SELECTSELECTIONID);
        // The test run id is bound as a string here but as an int in the insert.
        ps.setString(1, String.valueOf(molID));
        ps.setString(2, testRunID);
        return ps;
    }

    private PreparedStatement getInsertLogMessage(String selectionID, String command, String level, String message, int testRunId) throws SQLException {

        PreparedStatement ps = conn.prepareStatement(INSERTLOGMSG);
        ps.setString(1, selectionID);
        ps.setString(2, command);
        ps.setString(3, level);
        ps.setString(4, message);
        ps.setInt(5, testRunId);
        return ps;
    }

    @Override
    public void close() {
        // A later log call on the closed connection fails with SQLException and is only reported.
        if (conn != null){
            try {
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
