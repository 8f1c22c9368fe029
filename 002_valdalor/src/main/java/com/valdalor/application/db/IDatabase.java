package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

//--------------------------------------------------------------------------------
/**
* This interface must be implemented by any and all objects aiming to act as a
* data access layer.
*
* <p><b>SPECIFICATION:</b> A <i>database</i> allows property encapsulation of
* a physical database.
* <p>Allows construction of <tt>Procedures</tt>.
* <br>Provides access to database object cache.
* <p>Provides management of connection pooling.
* <p>Handles backup and restore.
*/
public interface IDatabase
{
	// lock types for lockTable()
	/** exclusive table lock */
	public static final boolean LOCK_EXCLUSIVE = true;

	/**
	* shared table lock
	*
	* @see #lockTable(IDatabase, Connection, String, boolean)
	*/
	public static final boolean LOCK_SHARED = false;


	// index types for using in create/add table functions
	/** no index */
	public static final int INDEX_NONE = 0;
	/** ascending index */
	public static final int INDEX_ASC  = 1;
	/** descending index */
	public static final int INDEX_DESC = 2;
	/** ascending and descending index */
	public static final int INDEX_BOTH = 3;


	/** null is ok */
	public static final boolean CAN_BE_NULL          = true;
	/** null is not ok */
	public static final boolean CANNOT_BE_NULL       = false;

	/** column size is not applicable for bit/(n)text/numeric types */
	public static final Integer COLUMN_SIZE_NOT_APPLICABLE = null;


	/** index the column when we add it */
	public static final boolean SHOULD_INDEX         = true;
	/** don't index the column when we add it */
	public static final boolean SHOULD_NOT_INDEX     = false;


	/** column is a primary key */
	public static final boolean IS_PRIMARY_KEY       = true;
	/** column is not a primary key */
	public static final boolean IS_NOT_PRIMARY_KEY   = false;

	/**
	* use as the identity start value when the column is not an identity
	*
	* @see #addColumn
	* @see #createTable
	*/
	public static final Integer IS_NOT_IDENTITY        = null;

	/** create unique value column */
	public static final boolean IS_UNIQUE       = true;
	/** don't create unique value column */
	public static final boolean IS_NOT_UNIQUE   = false;



	// column type constants for creating tables
	// these MUST correspond to elements in COLUMN_TYPE_DEFINITIONS in
	// the database implementations
	//
	// used by addColumn() and createTable()
	public static final int COLUMN_TYPE_TIMESTAMP = 0;
	/**
	 * Each value is used directly as an array index into the implementation's
	 * COLUMN_TYPE_DEFINITIONS. Renumbering a constant silently changes the SQL type emitted for
	 * every caller that passes it. The PostgreSQL addColumn rejects a value below 0 or past the
	 * end of that array with IllegalArgumentException.
	 */
	public static final int COLUMN_TYPE_INT = 1;
	public static final int COLUMN_TYPE_BIT = 2;
	/**
	 * In the PostgreSQL implementation this is the only type whose size is written into the SQL,
	 * for example size 50 gives VARCHAR(50). The size must therefore be non-null for this type,
	 * or building the statement throws NullPointerException.
	 */
	public static final int COLUMN_TYPE_NATIONAL_CHARACTER_VARYING = 3; // NVARCHAR
	public static final int COLUMN_TYPE_NATIONAL_TEXT = 4; // NTEXT
	public static final int COLUMN_TYPE_BIG_INT = 5;
	public static final int COLUMN_TYPE_CHARACTER_VARYING = 6; // VARCHAR
	public static final int COLUMN_TYPE_LONG_BINARY_VARYING = 7;
	public static final int COLUMN_TYPE_TINY_INT = 8;
	public static final int COLUMN_TYPE_LONG_CHARACTER_VARYING = 9; // [N]TEXT
	/**
	 * This is the highest constant, so a COLUMN_TYPE_DEFINITIONS array needs at least 11 entries
	 * for every constant to have a definition.
	 */
	public static final int COLUMN_TYPE_SMALL_INT = 10;

	/**
	* Offset between 1-based column indexes and 0-based array indexes.
	*/
	public static final int COLUMN_TO_ARRAY_INDEX_OFFSET = 1;

	// whether nulls are allowed in a column
	public static final boolean ALLOW_NULLS = true;
	/**
	 * This holds the same value as CANNOT_BE_NULL, and either may be passed wherever a nullability
	 * flag is taken.
	 */
	public static final boolean DO_NOT_ALLOW_NULLS = false;

	/**
	 * These are values for the has-return-code flags, such as fHasReturn in prepareCall. The
	 * PostgreSQL DDL builders pass STATEMENT_DOES_NOT_HAVE_RETURN_CODE to UpdateProcedure because
	 * schema statements yield no return code.
	 */
	public static final boolean STATEMENT_DOES_NOT_HAVE_RETURN_CODE = false;
	public static final boolean STATEMENT_HAS_RETURN_CODE = true;

	/** Use this if there is no default value. */
	public static final Object NO_DEFAULT_VALUE = null;


	//---- PUBLIC ----//
	//----------------------------------------------------------------------------
	/**
	* Returns a map detailing the data types of the columns in a
	* particular table.
	* <p>Column data types are returned as integers which relate to
	* those given in {@link java.sql.Types Types}.
	*
	* @param db the database
	* @param cn connection to the database
	* @param sTableName name of the table
	* @return the map of column data types
	* @throws ApplicationException if the column types cannot be read
	*/
	public Map<String, Map<String, Integer>> getColumnDataTypes(IDatabase db, Connection cn, String sTableName) throws ApplicationException;


	/**
	 * This is used by the system to import data into the database.
	 *
	 * @param db Thin wrapper around a poolable or non-poolable database connection
	 * @param cn sql Connection type
	 * @param sTableName the name of the table we're importing into
	 * @param identityInsert true when we have an identity column
	 * @param inputStream Data to load
	 * @param mapOfTableRowsToArrayColumnTypeMaps column type maps
	 * @param sColumnSeparator Delimiter for columns
	 * @param sRowSeparator Delimiter for rows
	 * @throws ApplicationException
	 */
	public void importData( IDatabase db, Connection cn, String sTableName,
									boolean identityInsert,
									InputStream inputStream,
									Map<String, Map<String, Integer>> mapOfTableRowsToArrayColumnTypeMaps,
									String sColumnSeparator,
									String sRowSeparator) throws ApplicationException;


	/**
	* Drops the tables specified in the list.<br>
	* There <b>MUST</b> be no foreign key constraints
	* involving the tables specified in the array.
	*
	* @param db database
	* @param cn connection
	* @param asList a String[] of names of the tables to drop
	* @throws ApplicationException if the tables cannot be dropped
	*/
	public void dropTables( IDatabase db, Connection cn, String asList[] ) throws ApplicationException;


	//----------------------------------------------------------------------------
	/**
	* Confirms whether the database implementation provides implementations of the
	* {@link #backup(Connection, String) backup()} and
	* {@link #restore(Connection, String, String) restore()} methods.
	*
	* @return true iff the implementations exist
	* @see #backup(Connection, String)
	* @see #restore(Connection, String, String)
	*/
	public boolean areBackupAndRestoreImplemented();


	//----------------------------------------------------------------------------
	/**
	* Backs up the database.
	*
	* @param cn connection to database
	* @param sFileName name (and path) to backup to
	* @return Message, if any.
	* @throws UnsupportedOperationException if this implementation does not support backing up the database.
	* @throws SQLException if a database error occurs.
	* @throws ApplicationException if an internal error occurs.
	* @throws IOException if the backup cannot be written.
	*
	* @see #areBackupAndRestoreImplemented()
	*/
	public String backup( Connection cn, String sFileName )
			throws UnsupportedOperationException, SQLException, ApplicationException, IOException;


	//----------------------------------------------------------------------------
	/**
	* Closes the specified connection.
	* If using connection pooling it will then return the connection back
	* to the list of available connections
	* IMPORTANT - this method should ONLY be called for connections
	* which have come from this db's getConnection()s
	*
	* @param cn connection to close
	* @throws SQLException Error closing connection.
	*/
	public void close( Connection cn ) throws SQLException;


	//----------------------------------------------------------------------------
	/**
	* Closes the database and the object cache
	*
	*	@throws SQLException if a database error occurs
	*/
	public void close() throws SQLException;



	//----------------------------------------------------------------------------
	/**
	* Commits all uncommitted changes in this connection to database.
	*
	* @param cn open connection
	* @throws SQLException if an error occurs
	*/
	public void commit( Connection cn ) throws SQLException;


	/**
	 * Returns the number of rows affected by the procedure.
	 * @param cn
	 * @param proc
	 * @return number of rows affected
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public int execute( Connection cn, Procedure proc )
			throws SQLException, ApplicationException;

	/**
	 * Executes proc with the given parameter values and returns the number of rows affected. In
	 * the PostgreSQL implementation a null proc throws NullPointerException, and a proc that is
	 * not ISupportsPostgreSQL throws ApplicationException. After a successful run the object cache
	 * is told which objects those parameters invalidated.
	 */
	public int execute( Connection cn, Procedure proc, Object parameters[] )
		 throws SQLException, ApplicationException;

	/**
	 * Runs proc once per row of aEach, where each row is one parameter array, and returns one
	 * count per row. The PostgreSQL implementation iterates aEach to notify the object cache per
	 * row, so it must not be null there.
	 */
	public int[] executeBatch( Connection cn, UpdateProcedure proc, Object aEach[][] )
			throws SQLException, ApplicationException;


	/**
	* <p><b>GROUP:</b> execution methods.
	*
	* <p>Used for executing a BatchUpdateProcedure that has been obtained from
	* the createBatchProcedure method. Rows should have been added to the
	* procedure beforehand for this method to be useful.
	*
	* @param cn connection to use
	* @param proc batch update procedure
	* @return an array containing the number of rows affected for each
	* 			row in the batch.
	* @throws SQLException if an error occurs while executing the statement on the database.
	* @throws ApplicationException if an internal error occurs while executing the statement on the database.
	* @throws NullPointerException if proc is null.
	* @see #createBatchProcedure(Connection, String, int)
	* @see BatchUpdateProcedure
	*/
	public int[] executeBatch( Connection cn, BatchUpdateProcedure proc )
			throws SQLException, ApplicationException;


	/**
	 * Adds a row to the batch update procedure for the specified parameters.
	 * @param proc
	 * @param aoParameters values which are to be set to the batch statement
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public void addBatchRow( BatchUpdateProcedure proc, Object aoParameters[] )
			throws SQLException, ApplicationException;


	/**
	 * Creates a statement but does not execute it.
	 * The statement is reusable and must be closed after use.
	 *
	 * @param cnDatabase connection of the procedure
	 * @param sSQL sql string for the statement
	 * @param iBatchSize
	 * @return the procedure object
	 * @throws SQLException
	 */
	public BatchUpdateProcedure createBatchProcedure( Connection cnDatabase, String sSQL, int iBatchSize )
			throws SQLException;


	/**
	 * Returns column names of the specified resultset.
	 * @param rs
	 * @return the column names
	 * @throws SQLException
	 */
	public String[] getColumnNames( ResultSet rs ) throws SQLException;


	/**
	 * Returns a connection, taken from the pool when pooling is on. Connections from here are the
	 * only ones close(Connection) may be given. The PostgreSQL implementation rolls the connection
	 * back before returning it.
	 */
	public Connection getConnection( Object lock ) throws SQLException;


	/**
	* Returns a connection to the database on the condition that
	* it will not use any pooled connections that are currently
	* being used for a procedure.
	*
	* @return a connection used only by the caller
	*/
	public Connection getConnectionWhilstNotServingConnections() throws SQLException;


	/**
	 * Returns the object cache of this database.
	 * The object cache contains items that corresponds to specific
	 * entities in the database.
	 * @return the object cache
	 */
	public ObjectCache getObjectCache();


	//----------------------------------------------------------------------------
	/**
	* Returns the number of active pooled connections.
	*
	* @see #startPooling
	* @see #stopPooling
	*/
	public abstract int getCountActivePooledConnections();


	//----------------------------------------------------------------------------
	/**
	* Returns a map of column names versus column index numbers. This
	* can be used to speed field name searches for fields that
	* are already in the map.
	*
	* @param rs the result set&nbsp;
	* @return the map as explained above
	* @throws SQLException if a database error occurs
	* @see #getObject(ResultSet, String, ResultSetMetaData)
	* @see #getObject(ResultSet, String)
	*/
	public HashMap<String, Integer> getMapColumnNames( ResultSet rs )
			throws SQLException;


	/**
	 * Returns an open connection which is not pooled.
	 * You must call Connection.close() after finished with the connection.
	 * @return the connection
	 */
	public Connection getNonpooledConnection() throws SQLException;


	/**
	 * Retrieves object from the specified column in this resultset.
	 *
	 * @param rs
	 * @param iColumnIndex
	 * @return
	 * @throws SQLException
	 * @throws ApplicationException
	 * @see #getObject(ResultSet, int, ResultSetMetaData)
	 */
	public Object getObject( ResultSet rs, int iColumnIndex )
			throws SQLException, ApplicationException;


	/**
	 * Retrieves object from the specified column in this resultset.
	 *
	 * @param rs
	 * @param iColumnIndex
	 * @param rsMeta
	 * @return may return null.
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public Object getObject( ResultSet rs, int iColumnIndex, ResultSetMetaData rsMeta )
			throws SQLException, ApplicationException;


	/**
	 * Retrieves the object from the named column of the current row, and may return null. For
	 * repeated lookups by name, getMapColumnNames can resolve names to indexes once.
	 */
	public Object getObject( ResultSet rs, String sColumnName )
			throws SQLException, ApplicationException;


	/**
	 * Retrieves object from the specified column in this resultset.
	 *
	 * @param rs
	 * @param sColumnName
	 * @param rsMeta
	 * @return may return null.
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public Object getObject( ResultSet rs, String sColumnName,
			ResultSetMetaData rsMeta )
			throws SQLException, ApplicationException;


	//----------------------------------------------------------------------------
	/**
	* checks if database uses connection pooling.
	*
	* @return true iff connection is pooled
	*/
	public boolean isPooling();


	//----------------------------------------------------------------------------
	/**
	* checks if database is serving connections.
	*
	* @return true iff we're serving connections
	*/
	public boolean isServingConnections();



	/**
	 * Prepares, without executing, a callable statement for sSQL with iParameterCount parameters.
	 * fHasReturn takes STATEMENT_HAS_RETURN_CODE or STATEMENT_DOES_NOT_HAVE_RETURN_CODE. As with
	 * any JDBC statement, the caller must close it.
	 */
	public CallableStatement prepareCall( Connection cn, String sSQL, int iParameterCount, boolean fHasReturn )
			throws SQLException, ApplicationException;

	/**
	 * As the count-based overload, but the parameter values are given and are bound in array
	 * order.
	 */
	public CallableStatement prepareCall( Connection cn, String sSQL, Object aParameters[], boolean fHasReturn )
			throws SQLException, ApplicationException;



	/**
	 * Creates a prepared statement but does not execute it.
	 * The statement is reusable and must be closed after use.
	 *
	 * @param cn connection of the procedure
	 * @param sSQL sql string for the statement
	 * @param iParameters number of parameters before executing the statement
	 * @return the prepared statement
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public PreparedStatement preparePreparedStatement( Connection cn, String sSQL, int iParameters )
			throws SQLException, ApplicationException;


	/**
	 * As the count-based overload, but aoParameters are bound in array order. The statement is not
	 * executed and must be closed after use.
	 */
	public PreparedStatement preparePreparedStatement( Connection cn, String sSQL, Object aoParameters[] )
			throws SQLException, ApplicationException;


	/**
	 * closes the database connection and does NOT return it to the pool.
	 *
	 * @param cn database connection to close
	 */
	public void reallyCloseConnection( Connection cn )
			throws SQLException;


	//----------------------------------------------------------------------------
	/**
	* Positions cursor relevent amount of rows in any direction from the current
	* position
	*
	* @param rs resultset containing cursor to move
	* @param iDifference positive number means move forward, negative means move backwards
	* @return true if the cursor is on a row
	* @throws SQLException if an error occurs
	*/
	public boolean relative( ResultSet rs, int iDifference ) throws SQLException;


	//----------------------------------------------------------------------------
	/**
	* Restores this database from a backup.
	*
	* @param cn connection
	* @param sFileName fully qualified path to the backup
	* @param sDatabaseName name of database we are restoring to.
	* @throws SQLException if an error occurs
	* @throws ApplicationException if an internal error occurs.
	* @throws IOException if there is stuff wrong with the backup file.
	*/
	public void restore( Connection cn, String sFileName, String sDatabaseName )
		throws SQLException, ApplicationException, IOException;



	//----------------------------------------------------------------------------
	/**
	* Resumes serving connections.
	*
	* @throws IllegalStateException if not pooling connections
	*/
	public void resumeServingConnections() throws IllegalStateException;


	//----------------------------------------------------------------------------
	/**
	* Cancels all uncommitted changes to open connection cn.
	*
	* @param cn open connection
	* @throws SQLException if an error occurs
	*/
	public void rollback( Connection cn ) throws SQLException;


	/**
	* Sets a parameter of the statement.
	*
	* @param statement the statement&nbsp;
	* @param iParameterIndex 1-based parameter index to set to
	* @param oValue object to set the parameter to
	* @throws ApplicationException may be thrown under many circumstances
	* such as SQL error, unsupported object type and invalid data.
	* @throws SQLException if an database problem occurs.
	* @see #setStatementParameters
	* @see java.sql.PreparedStatement#setObject
	*/
	public void setStatementParameter( PreparedStatement statement, int iParameterIndex, Object oValue )
			throws SQLException, ApplicationException;


	/**
	 * Callable variant that binds aoParameters in array order. fHasReturn says whether the call
	 * carries a return code, as it was given to prepareCall.
	 */
	public void setStatementParameters( CallableStatement statement, Object aoParameters[], boolean fHasReturn )
			throws SQLException, ApplicationException;



	/**
	* Sets the parameters of the given statement by treating each element of the
	* given array as a corresponding value in that order
	*
	* @param statement the statement&nbsp;
	* @param aoParameters parameter values
	* @throws ApplicationException may be thrown under many circumstances
	* such as SQL error, unsupported object type and invalid data.
	* @throws SQLException if a database problem occurs.
	* @see java.sql.PreparedStatement#setObject
	*/
	public void setStatementParameters( PreparedStatement statement, Object aoParameters[] )
			throws SQLException, ApplicationException;


	//----------------------------------------------------------------------------
	/**
	* Begins using connection pooling.
	*
	* @exception IllegalStateException if already pooling connections
	*/
	public void startPooling() throws Exception, SQLException,
			IllegalStateException;


	//----------------------------------------------------------------------------
	/**
	* Stops using connection pooling.
	*
	* @throws IllegalStateException If we're not using connection pooling.
	*/
	public void stopPooling() throws Exception, ApplicationException,
			IllegalStateException;


	/**
	* Stops serving connections until
	* {@link #resumeServingConnections() resumeServingConnections()}
	* is called.
	*
	* @throws IllegalStateException if connections are already not being served
	* or if we're not using pooled connections.
	*
	* @see #getConnection
	* @see #resumeServingConnections
	* @see #isServingConnections
	* @see #stopPooling
	*/
	public void stopServingConnections() throws IllegalStateException;



	public String formatIdentifiers( String sString );


	/**
	* Adds a column to the database. This should ONLY be used to add a new column
	* to a table.
	*
	* @param db database
	* @param cn connection
	* @param sTableName table to add to
	* @param sColumnName column to add
	* @param iColumnType column type - must be one of the constants given
	* @param iColumnSize column size
	* @param iIndexType index type
	* @param fCanBeNull allow nulls
	*	@param oDefaultValue default value of this column - put NO_DEFAULT_VALUE to have no default
	* @throws ApplicationException if an application error occurs
	*/
	public void addColumn( IDatabase db, Connection cn,
											  String sTableName, String sColumnName,
											  int iColumnType, Integer iColumnSize,
											  int iIndexType, boolean fCanBeNull,
											  Object oDefaultValue )
		throws ApplicationException, SQLException;



	//----------------------------------------------------------------------------
	/**
	* Drops a column from the database.
	*
	* @param db database
	* @param cn connection
	* @param sTableName table to drop from
	* @param sColumnName column to drop
	* @throws ApplicationException if an application error occurs
	*/
	public void dropColumn( IDatabase db, Connection cn,
											   String sTableName, String sColumnName )
				throws ApplicationException, SQLException;


	//----------------------------------------------------------------------------
	/**
	* Creates a table with the given specification.
	*
	* @param db database
	* @param cn connection
	* @param sTableName name to give the table being created
	* @param acolumn an array of column specification objects
	* @throws ApplicationException if an application error occurs
	*/
	public void createTable( IDatabase db, Connection cn,
												String sTableName, Column acolumn[] )
		throws ApplicationException, SQLException;



	//----------------------------------------------------------------------------
	/**
	* Creates a foreign key constraint on a table.
	* If CONSTRAINTs already exist on a table the database may not let you
	* assign them of the same name.
	*
	* @param db database
	* @param cn connection
	* @param sConstraintName name of the constraint to create
	* @param sTableName table this constraint is on
	* @param sColumnName column to create constraint on
	* @param sReferencedTable table referenced by the foreign key
	* @param sReferencedColumn column referenced by the foreign key
	* @throws ApplicationException if an application error occurs
	*/
	public void createForeignConstraint( IDatabase db, Connection cn,
														String sConstraintName, String sTableName, String sColumnName,
														String sReferencedTable, String sReferencedColumn )
				throws ApplicationException, SQLException;


	//----------------------------------------------------------------------------
	/**
	* Creates a unique constraint on a table.
	* If CONSTRAINTs already exist on a table the database may not let you
	* assign them of the same name.
	*
	* @param db database
	* @param cn connection
	* @param sConstraintName name to give unique constraint
	* @param sTableName table to create constraint on
	* @param asColumns array of columns to create constraint of across all of them
	* @throws ApplicationException if an application error occurs
	*/
	public void createUniqueConstraint( IDatabase db, Connection cn,
																	String sConstraintName, String sTableName, String asColumns[] )
				throws ApplicationException, SQLException;


	//----------------------------------------------------------------------------
	/**
	* Creates a check constraint on a table.
	* If CONSTRAINTs already exist on a table the database may not let you
	* assign them of the same name.
	*
	* @param db database
	* @param cn connection
	* @param sConstraintName name to give constraint
	* @param sTableName table to create constraint on
	* @param sRule rule to dictate what can be allowed
	* @throws ApplicationException if an application error occurs
	*/
	public void createCheckConstraint( IDatabase db, Connection cn,
																		String sConstraintName, String sTableName, String sRule )
				throws ApplicationException, SQLException;



	//----------------------------------------------------------------------------
	/**
	 * Alters column type and column width
	 * @param db database to refer to
	 * @param cn sql Connection type
	 * @param sTableName table to alter
	 * @param sColumnName column to alter
	 * @param iColumnType column type constants specified at the top of this file
	 * @param iColumnSize to change column so that it fits the given column size
	 * @throws ApplicationException if an application error occurs
	 */
	public void alterColumnType( IDatabase db, Connection cn,
													String sTableName, String sColumnName,
													int iColumnType, Integer iColumnSize )
				throws ApplicationException, SQLException;


	//----------------------------------------------------------------------------
	/**
	 * Drops a constraint from a table.
	 * @param db database
	 * @param cn connection
	 * @param sTableName table the constraint is on
	 * @param sConstraintName constraint to drop
	 * @throws ApplicationException if an application error occurs
	 */
	public void dropConstraint( IDatabase db, Connection cn,
													String sTableName, String sConstraintName )
				throws ApplicationException, SQLException;


	//----------------------------------------------------------------------------
	/**
	 * Locks a table.
	 * @param db database
	 * @param cn connection
	 * @param sTableName table to lock
	 * @param fLockType LOCK_EXCLUSIVE or LOCK_SHARED
	 */
	public void lockTable( IDatabase db, Connection cn, String sTableName, boolean fLockType )
				throws SQLException, ApplicationException;



	//----------------------------------------------------------------------------
	/**
	* These are used when creating tables or adding columns
	*/
	public static class Column
	{
		// these cannot be changed once applied
		String m_sColumnName;
		/**
		 * Holds one of the COLUMN_TYPE_* constants and indexes COLUMN_TYPE_DEFINITIONS when the
		 * SQL is built. Out-of-range values are only caught there, not here.
		 */
		int m_iColumnType;
		/**
		 * This is null (COLUMN_SIZE_NOT_APPLICABLE) for types that take no size. The PostgreSQL
		 * implementation reads it only for NVARCHAR columns.
		 */
		Integer m_iColumnSize;
		/**
		 * Holds one of the INDEX_* constants. The PostgreSQL implementation only tests it against
		 * INDEX_NONE, so ASC, DESC and BOTH build the same index.
		 */
		int m_iIndexType;
		boolean m_fCanBeNull;
		boolean m_fIsPrimaryKey;
		boolean m_fIsUnique;

		/**
		 * Starting value for an identity column, or null if the column is not an identity.
		 */
		Integer m_iIdentityDefaultStartValue;
		/**
		 * Use NO_DEFAULT_VALUE if we have no default value
		 */
		Object m_oDefaultValue;



		/**
		 * There are no setters, so after construction the fields can only be changed by code in
		 * this package.
		 */
		public String getColumnName() { return m_sColumnName; }
		public int getColumnType() { return m_iColumnType; }
		public Integer getColumnSize() { return m_iColumnSize; }
		public int getIndexType() { return m_iIndexType; }
		/**
		 * The PostgreSQL createTable appends NOT NULL when this is false.
		 */
		public boolean canbeNull() { return m_fCanBeNull; }
		public boolean isPrimaryKey() { return m_fIsPrimaryKey; }
		public boolean isUnique() { return m_fIsUnique; }
		/**
		 * A non-null value marks the column as an identity. The PostgreSQL createTable then writes
		 * SERIAL or BIGSERIAL instead of the type definition and does not write the start value
		 * itself.
		 */
		public Integer getIdentityDefaultStartValue() { return m_iIdentityDefaultStartValue; }
		/**
		 * Appended as text after DEFAULT by the PostgreSQL createTable, so a string default must
		 * include its own SQL quotes, for example 'abc'.
		 */
		public Object getDefaultValue() { return m_oDefaultValue; }

		//----------------------------------------------------------------------------
		/**
		* Column constructor
		*
		* @param sColName name of column
		* @param iColType type of column
		* @param iColSize size of column
		* @param iIndType type of index for column
		* @param fNullable allows nulls
		* @param fPrimKey is primary key
		* @param iIdentity gives an identity to this column
		* @param fUnique makes column values unique
		* @param oDefaultValue default value, or NO_DEFAULT_VALUE
		*/
		public Column( String sColName, int iColType, Integer iColSize,
										int iIndType, boolean fNullable, boolean fPrimKey, Integer iIdentity, boolean fUnique, Object oDefaultValue )
		{
			// Arguments are stored exactly as given with no checks. A bad type index or a null
			// NVARCHAR size only fails when the table or column SQL is built.
			m_sColumnName = sColName;
			m_iColumnType = iColType;
			m_iColumnSize = iColSize;
			m_iIndexType = iIndType;
			m_fCanBeNull = fNullable;
			m_fIsPrimaryKey = fPrimKey;
			m_iIdentityDefaultStartValue = iIdentity;
			m_fIsUnique = fUnique;
			m_oDefaultValue = oDefaultValue;
		}


	}


}
// end interface IDatabase
