/*
 * Checks that the database logger writes a row for each logged message, and that it keeps working
 * when no database can be reached. The first test builds both tables in an in-memory H2 database.
 * It links molecule m42 to selection 7 for test run 3. It then checks the logged row and that
 * closing the logger closes the connection.
 */
package beldetia.calculator;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.Molecule;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class DBLoggerTest {

    @Test
    void logsTheMessageUnderTheMoleculesSelectionAndCommandLine() throws Exception {
        // An in-memory H2 database lives only as long as this connection, so every run starts with
        // empty tables.
        Connection c = DriverManager.getConnection("jdbc:h2:mem:calclog");
        Statement st = c.createStatement();
        st.execute("CREATE TABLE selections (id INT, molecule_id VARCHAR(20), test_run_id VARCHAR(20))");
        st.execute("CREATE TABLE log_messages (selection_id VARCHAR(20), command VARCHAR(80), level VARCHAR(20),"
                + " message VARCHAR(200), test_run_id INT)");
        // Selection 7 belongs to molecule m42 in test run 3; the logged row must carry 7, so the
        // logger has to match both the molecule_id property and the run ID.
        st.execute("INSERT INTO selections VALUES (7, 'm42', '3')");
        DBLogger logger = new DBLogger(c);
        logger.setTestRunID(3);
        logger.cmdParameters = "logp -m";
        Molecule m = new Molecule();
        m.setProperty("molecule_id", "m42");
        logger.log(m, CalculatorLogger.Level.ERROR, "logp", "no result");
        ResultSet rs = st.executeQuery("SELECT * FROM log_messages");
        assertTrue(rs.next());
        // The columns in order: selection ID, command-line parameters, level name, message and
        // test run ID.
        assertEquals("7|logp -m|ERROR|no result|3", rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3)
                + "|" + rs.getString(4) + "|" + rs.getInt(5));
        logger.close();
        assertTrue(c.isClosed());
    }

    @Test
    void anUnreachableDatabaseLeavesTheLoggerWorking() {
        // No driver accepts this URL, so logging must go on without a connection instead of
        // throwing.
        DBLogger logger = new DBLogger("jdbc:unknown:calclog", "qa", "qa");
        Molecule m = new Molecule();
        m.setProperty("molecule_id", "m42");
        assertDoesNotThrow(() -> logger.log(m, CalculatorLogger.Level.ERROR, "logp", "no result"));
        logger.close();
    }
}
