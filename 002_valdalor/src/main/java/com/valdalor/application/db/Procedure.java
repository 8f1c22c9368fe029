package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class is the base for often repeated tasks
 * performed on a database, previous to which, the
 * connection must be established.
 */
public abstract class Procedure {
    // Holds reference for query statement
    protected Statement m_statement = null;
    // Holds reference for query results
    protected ResultSet m_rs = null;

    // what transaction isolation level is required for this procedure.
    private int m_iRequiredTransactionIsolationLevel;

    /**
     * The default capacity for objects returned by getInMemoryResultSet().
     *
     * @see InMemoryResultSet
     */
    private static final int DEFAULT_IN_MEMORY_RESULT_SET_CAPACITY = 10;

    //------------------------------------------------------------------------
    /**
     * Creates a procedure for a certain transaction isolation level.
     *
     * @param iRequiredTransactionIsolationLevel from java.sql.Connection
     * @see java.sql.Connection#TRANSACTION_NONE
     * @see java.sql.Connection#TRANSACTION_READ_UNCOMMITTED
     * @see java.sql.Connection#TRANSACTION_READ_COMMITTED
     * @see java.sql.Connection#TRANSACTION_REPEATABLE_READ
     * @see java.sql.Connection#TRANSACTION_SERIALIZABLE
     */
    protected Procedure(int iRequiredTransactionIsolationLevel) {
        // Only stored here. The value is read back through getRequiredTransactionIsolation and is
        // not applied to any connection by this class.
        m_iRequiredTransactionIsolationLevel = iRequiredTransactionIsolationLevel;
    }


    //------------------------------------------------------------------------
    /**
     * Returns the ResultSet
     *
     * @return result set
     */
    public ResultSet getResultSet() {
        return m_rs;
    } // end getResultSet()


    /**
     * <p><b>GROUP:</b> results methods.
     *
     * <p>Method that returns a result set row walker over this procedure's result set.
     *
     * @return a ResultSetRowWalker
     * @throws SQLException if an error occurs while creating the walker.
     */
    public ResultSetRowWalker getResultSetRowWalker(IDatabase db)
            throws SQLException {
        // getResultSet() is null until setResultSet is called and again after close().
        return new ResultSetRowWalker(db, this.getResultSet());
    } // end getResultSetRowWalker


    /**
     * <p><b>GROUP:</b> results methods.
     *
     * <p>Similar to {@link #getResultSetRowWalker} but stored in an InMemoryResultSet
     * for random in-memory access to the data.
     *
     * @param db The database
     * @return an in memory resultset
     * @see InMemoryResultSet
     * @see ResultSetRowWalker
     */
    public InMemoryResultSet getInMemoryResultSet(IDatabase db)
            throws SQLException, ApplicationException {
        // DEFAULT_IN_MEMORY_RESULT_SET_CAPACITY, which is 10, is passed as the starting capacity.
        return new InMemoryResultSet(
                db,
                getResultSet(),
                DEFAULT_IN_MEMORY_RESULT_SET_CAPACITY);
    } // end getInMemoryResultSet


    /**
     * <p><b>GROUP:</b> results methods.
     *
     * <p>Convenience method which gets an integer result from the first column of the first row of
     * the result set.  This is very handy if the procedure was for example a COUNT(*).
     * A null value is returned as 0.
     *
     * @return the integer result in the first cell of this ResultSet
     * @throws SQLException if a database error occurs.
     * @throws ApplicationException if there is no result set or it has no rows.
     */
    public int getIntegerResultFromFirstColumnOfFirstRow()
            throws SQLException, ApplicationException {
        if (m_rs == null) {
            throw new ApplicationException(-1);
        } // throw exception
        // next() advances the cursor, so a second call reads the second row rather than the first
        // again.
        if (!m_rs.next()) {
            // throw some error since we are requesting a zero length resultset
            throw new ApplicationException(-1);
        }
        // Because a SQL NULL and a real 0 both come back as 0, the two cannot be told apart.
        return m_rs.getInt(1);
    } // end getIntegerResultFromFirstColumnOfFirstRow()


    //------------------------------------------------------------------------
    /**
     * Closes the resultset and statement
     *
     * @throws SQLException if database error occurs
     */
    public void close() throws SQLException {
        // The fields are nulled after closing so that a second close() does nothing and finalize()
        // treats the procedure as closed.
        try {
            if (m_rs != null) {
                m_rs.close();
                m_rs = null;
            }
        } finally {
            // always tries to close the statement - if the result set
            // had a problem this will ensure we clear up.
            if (m_statement != null) {
                m_statement.close();
                m_statement = null;
            }
        } // end finally { close ResultSet }
    } // end close()


    /**
     * Returns the transaction isolation level required by this procedure.
     */
    public int getRequiredTransactionIsolation() {
        return m_iRequiredTransactionIsolationLevel;
    } // end getRequiredTransactionIsolationLevel()


    //---- INTERNAL ----//
    //------------------------------------------------------------------------
    /**
     * Sets the statement of this procedure
     *
     * @param statement the statement&nbsp;
     */
    protected void setStatement(Statement statement) {
        // The previous statement is not closed by this, so close it first if one is set.
        m_statement = statement;
    } // end setStatement()


    //------------------------------------------------------------------------
    /**
     * Attach a ResultSet to a procedure
     *
     * @param rs the result set&nbsp;
     */
    protected void setResultSet(ResultSet rs) {
        m_rs = rs;
    } // end setResultSet


    //------------------------------------------------------------------------
    /**
     * Prints a warning if this object was never closed.
     *
     * @throws Throwable if anything goes wrong
     */
    @Override
    protected void finalize() throws Throwable {
        // Only prints a warning. The leftover statement and result set are not closed here.
        if ((m_statement != null) || (m_rs != null)) {
            System.err.println(
                    "WARNING: Procedure was not closed before finalization."
                            + " This is very bad.");
        } // end if
        super.finalize();
    } // end finalize()


    //---- ABSTRACT METHODS ----//
    //----------------------------------------------------------------------------
    /**
     * This function is used by a procedure to tell the ObjectCache in the database
     * which objects it has just invalidated by changing the database.
     *
     * @param cnDatabase connection used
     * @param cache the object cache to notify
     * @param oParameters parameters the procedure was executed with
     */
    public abstract void notifyObjectCacheOfInvalidations(Connection cnDatabase, ObjectCache cache, Object[] oParameters);
} // end class Procedure
