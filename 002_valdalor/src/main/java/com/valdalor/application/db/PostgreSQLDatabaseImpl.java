package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;

/**
 * This is the PostgreSQL implementation of {@link IDatabase IDatabase}.
 */
public class PostgreSQLDatabaseImpl extends DefaultDatabaseImpl {
	//---- CONSTANTS ----//
	// used by addColumn(), createTable() and alterColumnType()
	private static final String COLUMN_TYPE_DEFINITIONS[] = { "TIMESTAMP",
		"INT", "SMALLINT", "VARCHAR", "TEXT", "BIGINT", "VARCHAR", "BYTEA", "INT", "TEXT", "SMALLINT", "BIGINT" };

	// column length limits
	public static final int MAX_NVARCHAR_LENGTH = 4000;
	public static final int MAX_VARCHAR_LENGTH = 8000;
	public static final int MAX_NTEXT_LENGTH = 1073741823;

	// SQL state reported for deadlocks
	private static final String SQL_STATE_FOR_DEADLOCK = "40P01";

	/**
	 * Returns a connection from the superclass after rolling it back,
	 * so that no transaction is left open on it.
	 * @return the connection
	 */
	@Override
	public synchronized Connection getConnection( Object lock ) throws SQLException
	{
		// The method is synchronized, so obtaining the connection and rolling it back form one
		// step relative to other callers of this method.
		Connection rtnCn = super.getConnection( lock );
		// A pooled connection may still hold a previous holder's uncommitted work, and this
		// rollback discards it.
		rollback( rtnCn );
		return rtnCn;
	}

	public PostgreSQLDatabaseImpl( String sConnectionString, String sUsername, String sPassword, Boolean fPoolConnections )
			throws Exception
		{
		super( sConnectionString, sUsername, sPassword, fPoolConnections );
	}


	/**
	 * {@inheritDoc IDatabase#execute(Connection, Procedure, Object[])}
	 *
	 * <p>Overridden to run the procedure's PostgreSQL implementation.
	 *
	 * @return the number of rows affected.
	 * @throws ApplicationException if a deadlock is detected or if proc
	 * 								does not implement ISupportsPostgreSQL.
	 */
	@Override
	public int execute( Connection cn, Procedure proc, Object aoParameters[] )
			throws SQLException, ApplicationException
	{
		if ( proc == null )
		{
			throw new NullPointerException( "procedure must not be null" );
		}
		// Checked before super.execute so that a procedure without the PostgreSQL method fails
		// before the superclass runs anything.
		if ( !(proc instanceof ISupportsPostgreSQL ) )
		{
			throw new ApplicationException( -1, "procedure must be an instance of " + ISupportsPostgreSQL.class.getName() );
		}
		// DefaultDatabaseImpl does correctness checks for us
		super.execute( cn, proc, aoParameters );
		// Only failures from the PostgreSQL run and the cache notification are mapped below.
		// Exceptions from super.execute propagate unchanged.
		try
		{
			// do the ISupportsPostgreSQL method.
			int iRowsUpdated = ( (ISupportsPostgreSQL)proc ).executePostgreSQL( this, cn, aoParameters );
			// invalidate any objects in the cache that are affected
			proc.notifyObjectCacheOfInvalidations( cn, super.m_objectCache, aoParameters );
			return iRowsUpdated;
		}
		catch ( SQLException se )
		{
			// Deadlocks are recognised by SQLState, as in executeBatch. Any other SQLException is
			// rethrown as is.
			if ( SQL_STATE_FOR_DEADLOCK.equals( se.getSQLState() ) )
			{
				// -205 is the same code executeBatch uses for a deadlock, so callers can handle
				// both paths alike.
				throw new ApplicationException( -205, se );
			}
			else
			{
				throw se;
			}
		}
	}// end execute()


	/**
	 * Executes the procedure once for each row of parameters.
	 *
	 * @param proc the update procedure
	 * @param aEach batch parameters
	 */
	@Override
	public int[] executeBatch( Connection cn, UpdateProcedure proc, Object aEach[][] ) throws SQLException, ApplicationException
	{
		// No instanceof check is needed because UpdateProcedure itself provides
		// executeBatchPostgreSQL.
		if ( proc == null )
		{
			throw new NullPointerException( "procedure must not be null" );
		}
		// DefaultDatabaseImpl does correctness checks for us
		super.executeBatch( cn, proc, aEach );
		// do the ISupportsPostgreSQL method.
		int aiReturn[] = proc.executeBatchPostgreSQL( this, cn, aEach );
		// invalidate any objects in the cache that are affected
		for ( int i = 0; i < aEach.length; i++ )
		{
			// The cache is notified only after the whole batch has run, once per parameter row. If
			// the batch throws, no row is notified.
			proc.notifyObjectCacheOfInvalidations( cn, super.m_objectCache, aEach[i] );
		}
		return aiReturn;
	}


	/**
	 * {@inheritDoc IDatabase#executeBatch(Connection, BatchUpdateProcedure)}
	 *
	 * <p>Overridden to throw an ApplicationException
	 * if an SQLException with SQL_STATE_FOR_DEADLOCK occurs.
	 *
	 * @return the number of rows affected for each row in the batch.
	 * @throws ApplicationException if a deadlock is encountered.
	 */
	@Override
	public int[] executeBatch( Connection cn, BatchUpdateProcedure proc ) throws SQLException, ApplicationException
	{
		if ( proc == null )
		{
			throw new NullPointerException( "procedure must not be null" );
		}
		try
		{
			// Rows must already have been added with addBatchRow. Only this execution is guarded
			// for deadlock.
			return proc.executeBatchPostgreSQL( this, cn );
		}
		catch ( SQLException se )
		{
			// Matched on SQLState rather than message text, so it does not depend on the server's
			// wording.
			if ( SQL_STATE_FOR_DEADLOCK.equals( se.getSQLState() ) )
			{
				throw new ApplicationException( -205, se );
			}
			else
			{
				throw se;
			}
		}
	}// end executeBatch()


	/**
	 * Creates a statement but does not execute it.
	 * The statement is reusable and must be closed after use.
	 *
	 * @param cn connection of the procedure
	 * @param sSQL sql string for the statement
	 * @param iBatchSize
	 * @return the procedure object
	 * @throws SQLException
	 */
	@Override
	public BatchUpdateProcedure createBatchProcedure( Connection cn, String sSQL, int iBatchSize )
			throws SQLException
	{
		// Uses the PostgreSQL factory of BatchUpdateProcedure, and iBatchSize is passed through
		// unchanged.
		return BatchUpdateProcedure.createBatchUpdateProcedurePostgreSQL( cn, sSQL, iBatchSize );
	}// end createBatchProcedure()


	/**
	 * {@inheritDoc IDatabase#setStatementParameter(PreparedStatement, int, Object)}
	 *
	 * <p>Overriden to handle settings for text columns
	 * @throws SQLException if a database problem occurs.
	 * @see PreparedStatement#setObject
	 */
	@Override
	public void setStatementParameter( PreparedStatement statement, int iParameterIndex, Object oValue )
			throws SQLException, ApplicationException
	{
		// NULL_CLOB is compared by reference, so only that exact instance counts. Both it and null
		// are bound as SQL NULL typed LONGVARCHAR, and every other value goes to the superclass.
		if ( oValue == null || oValue == NULL_CLOB )
		{
			statement.setObject( iParameterIndex, null, Types.LONGVARCHAR );
		}
		else
		{
			super.setStatementParameter( statement, iParameterIndex, oValue );
		}
	}// end setStatementParameter()


	/**
	 * Sends no statement on PostgreSQL (see below). Every SQLException, including one from closing
	 * the statement, becomes ApplicationException with code -1.
	 */
	public void setIdentityInsert( IDatabase db, Connection cn, String sTableName, boolean fIdentityInsert )
			throws ApplicationException
	{
		Statement st = null;

		try
		{
			st = cn.createStatement();
			// PostgreSQL has no SET IDENTITY_INSERT: a SERIAL column takes explicit values as they
			// are, so no statement is sent for the table and flag.
		}
		catch ( SQLException se )
		{
			throw new ApplicationException( -1, "There was a problem setting the identity insert state.", se );
		}
		finally
		{
			// we must close st
			try
			{
				if ( st != null )
				{
					st.close();
				}
			}
			catch ( SQLException se )
			{
				throw new ApplicationException( -1, "There was a problem setting the identity insert state.", se );
			}
		} // end finally { close Statement }
	}


	//----------------------------------------------------------------------------
	/**
	 * This is used by the system to import data into the database.
	 *
	 * <p>For PostgreSQL sets identity insert on before import and identity insert off after import</p>
	 *
	 * @param db Thin wrapper around a poolable or non-poolable database connection
	 * @param cn sql Connection type
	 * @param sTableName the name of the table we're importing into
	 * @param identityInsert true when we have an identity column
	 * @param inputStream Data to load
	 * @param mapOfTableRowsToArrayColumnTypeMaps column type maps
	 * @param sColumnSeparator Delimiter for columns
	 * @param sRowSeparator Delimiter for rows
	 */
	@Override
	public void importData( IDatabase db, Connection cn,
									String sTableName,
									boolean identityInsert,
									InputStream inputStream,
									Map<String, Map<String, Integer>> mapOfTableRowsToArrayColumnTypeMaps,
									String sColumnSeparator,
									String sRowSeparator )
															throws ApplicationException
	{
		// Identity insert is switched on only around the import. If super.importData throws, the
		// OFF call below is not reached.
		if ( identityInsert )
		{
			setIdentityInsert( db, cn, sTableName, true );
		}

		super.importData( db, cn, sTableName, identityInsert, inputStream, mapOfTableRowsToArrayColumnTypeMaps, sColumnSeparator, sRowSeparator );

		if ( identityInsert )
		{
			setIdentityInsert( db, cn, sTableName, false );
		}
	}



	//----------------------------------------------------------------------------
	/**
	* Adds a column to the database. This should ONLY be used to add a new column
	* to a table.
	*
	* @param db database
	* @param cn connection
	* @param sTableName table to add to
	* @param sColumnName column to add
	* @param iColumnType column type - must be one of the constants given
	* @param iColumnSize column size, used for NVARCHAR columns
	* @param iIndexType index type
	* @param fCanBeNull allow nulls
	* @param oDefaultValue default value of this column - put NO_DEFAULT_VALUE to have no default
	*/
	@Override
	public void addColumn( IDatabase db, Connection cn,
										String sTableName, String sColumnName,
										int iColumnType, Integer iColumnSize,
										int iIndexType, boolean fCanBeNull,
										Object oDefaultValue )
												throws ApplicationException, SQLException
	{
		// Checked because the value indexes COLUMN_TYPE_DEFINITIONS directly. createTable and
		// alterColumnType index the array with no such check, so a bad value there raises
		// ArrayIndexOutOfBoundsException.
		if ( iColumnType < 0 || iColumnType >= COLUMN_TYPE_DEFINITIONS.length )
		{
			// let's not continue since we cannot translate and create an SQL String
			throw new IllegalArgumentException( "iColumnType does not point to an element in COLUMN_TYPE_DEFINITIONS." );
		}

		// create such a column
		StringBuffer sb = new StringBuffer();
		sb.append( "ALTER TABLE " );
		sb.append( sTableName );
		sb.append( " ADD " );
		sb.append( sColumnName );
		sb.append( " " );
		sb.append( COLUMN_TYPE_DEFINITIONS[ iColumnType ] );
		// Only NVARCHAR takes a size, for example type 3 with size 50 gives VARCHAR(50). A null
		// size throws NullPointerException here.
		if ( iColumnType == COLUMN_TYPE_NATIONAL_CHARACTER_VARYING ) // NVARCHAR
		{
			sb.append( "(" );
			sb.append( iColumnSize.toString() );
			sb.append( ")" );
		}
		appendDefaultStatement( iColumnType, oDefaultValue, sb );
		if ( !fCanBeNull )
		{
			sb.append( " NOT NULL " );
		}
		// just execute, not throw ResultSet
		UpdateProcedure proc = new UpdateProcedure( sb.toString(), IDatabase.STATEMENT_DOES_NOT_HAVE_RETURN_CODE );
		// The procedure is closed even when execution fails, so its statement is released.
		try
		{
			db.execute( cn, proc );
		}
		finally
		{
			proc.close();
		}

		// The index is a separate statement run after the column exists. Any type other than
		// INDEX_NONE gives the same plain CREATE INDEX.
		if ( iIndexType != IDatabase.INDEX_NONE )
		{
			// create such an index
			StringBuffer IndexSB = new StringBuffer();
			// The index name is the table and column joined with no separator, for example table
			// Orders and column Id give OrdersId. dropColumn looks for this same name.
			IndexSB.append( "CREATE INDEX " );
			IndexSB.append( sTableName );
			// index is named after the table and column
			IndexSB.append( sColumnName );
			IndexSB.append( " ON " );
			IndexSB.append( sTableName );
			IndexSB.append( " (" );
			IndexSB.append( sColumnName );
			IndexSB.append( ")" );
			// just execute, not throw ResultSet
			UpdateProcedure procIndex = new UpdateProcedure( IndexSB.toString(), IDatabase.STATEMENT_DOES_NOT_HAVE_RETURN_CODE );
			try
			{
				db.execute( cn, procIndex );
			}
			finally
			{
				procIndex.close();
			}
		}
	}// end addColumn()



	//----------------------------------------------------------------------------
	/**
	* Creates a table with the given specification.
	*
	* <p><b>For PostgreSQL</b>, identity columns are created as SERIAL
	* (for INT columns) or BIGSERIAL.
	*
	* @param db database
	* @param cn connection
	* @param sTableName name to give the table being created
	* @param acolumn an array of column specification objects
	*/
	@Override
	public void createTable( IDatabase db, Connection cn,
											String sTableName,
											Column acolumn[] )
												throws ApplicationException, SQLException
	{
		// All checks run before any SQL is built. An empty acolumn array still passes and yields
		// CREATE TABLE name ();.
		if ( !( db != null && cn != null ) )
		{
			throw new NullPointerException( "db and/or cn must not be null" );
		}
		if ( sTableName == null )
		{
			throw new NullPointerException( "sTableName must not be null" );
		}
		if ( sTableName.length() == 0 )
		{
			throw new IllegalArgumentException( "sTableName must not be a zero length string" );
		}
		if ( acolumn == null )
		{
			throw new NullPointerException( "acolumn must not be null" );
		}

		UpdateProcedure proc = null;
		StringBuffer sb = null;
		sb = new StringBuffer();
		sb.append( "CREATE TABLE " );
		sb.append( sTableName );
		sb.append( " (" );
		// create each column as required
		for ( int i = 0; i < acolumn.length; i++ )
		{
			sb.append( acolumn[i].getColumnName() );
			sb.append( " " );
			// The start value only decides whether the column is an identity and is never written
			// into the SQL.
			if ( acolumn[i].getIdentityDefaultStartValue() != null )
			{
				if ( acolumn[i].getColumnType() == IDatabase.COLUMN_TYPE_INT )
				{
					sb.append( " SERIAL" );
				}
				else
				{
					sb.append( " BIGSERIAL" );
				}
			}
			else
			{
				// No range check is made here, so an out-of-range type throws before any SQL is
				// sent.
				sb.append( COLUMN_TYPE_DEFINITIONS[ acolumn[i].getColumnType() ] );
				// only add supplied widths to nvarchar columns
				if ( acolumn[i].getColumnType() == COLUMN_TYPE_NATIONAL_CHARACTER_VARYING ) // NVARCHAR
				{
					sb.append( "(" );
					sb.append( acolumn[i].getColumnSize().toString() );
					sb.append( ")" );
				}
			}
			if ( acolumn[i].isPrimaryKey() )
			{
				sb.append( " PRIMARY KEY" );
			}
			if ( acolumn[i].isUnique() )
			{
				sb.append( " UNIQUE " );
			}
			if ( !acolumn[i].canbeNull() )
			{
				sb.append( " NOT NULL" );
			}

			if ( acolumn[i].getDefaultValue() != null )
			{
				sb.append( " DEFAULT " );
				// Appended through toString with no quoting, so the value must already be valid
				// SQL, for example 0 or 'abc' with its quotes.
				sb.append( acolumn[i].getDefaultValue() );
				sb.append( " " );
			}

			// A separator goes only between columns, for example two columns give CREATE TABLE T
			// (A INT, B TEXT); with no trailing comma.
			if ( i != acolumn.length - 1 )
			{
				sb.append( ", " );
			}
		}
		sb.append( ");" );
		proc = new UpdateProcedure( sb.toString(), IDatabase.STATEMENT_DOES_NOT_HAVE_RETURN_CODE );
		try
		{
			db.execute( cn, proc );
		}
		finally
		{
			proc.close();
		}

		// Indexes are created only after the table statement has succeeded, one statement per
		// indexed column, and named table plus column as in addColumn.
		for ( int i = 0; i < acolumn.length; i++ )
		{
			// create indices if needs be
			if ( acolumn[i].getIndexType() != IDatabase.INDEX_NONE )
			{
				sb = new StringBuffer();
				sb.append( "CREATE INDEX " );
				sb.append( sTableName );
				// index is named after the table and column
				sb.append( acolumn[i].getColumnName() );
				sb.append( " ON " );
				sb.append( sTableName );
				sb.append( " (" );
				sb.append( acolumn[i].getColumnName() );
				sb.append( ")" );
				// just execute not throw ResultSet
				UpdateProcedure procIndex = new UpdateProcedure( sb.toString(), IDatabase.STATEMENT_DOES_NOT_HAVE_RETURN_CODE );
				try
				{
					db.execute( cn, procIndex );
				}
				finally
				{
					procIndex.close();
				}
			}
		}
	}// end createTable()



	//----------------------------------------------------------------------------
	/**
	 * Alters column type and column width
	 * @param db database to refer to
	 * @param cn sql Connection type
	 * @param sTableName table to alter
	 * @param sColumnName column to alter
	 * @param iColumnType column type constants specified in IDatabase
	 * @param iColumnSize to change column so that it fits the given column size
	 */
	@Override
	public void alterColumnType( IDatabase db, Connection cn,
													String sTableName, String sColumnName,
													int iColumnType, Integer iColumnSize )
										throws ApplicationException, SQLException
	{
		// sColumnName and iColumnType are not checked, and iColumnType indexes
		// COLUMN_TYPE_DEFINITIONS directly.
		if ( !( db != null && cn != null ) )
		{
			throw new NullPointerException( "db and/or cn must not be null" );
		}
		if ( sTableName == null )
		{
			throw new NullPointerException( "sTableName must not be null" );
		}
		if ( sTableName.length() == 0 )
		{
			throw new IllegalArgumentException( "sTableName must not be a zero length string" );
		}

		UpdateProcedure proc = null;
		StringBuffer sbAlter = new StringBuffer();
		sbAlter.append( "ALTER TABLE " );
		sbAlter.append( sTableName );
		sbAlter.append( " ALTER COLUMN " );
		sbAlter.append( sColumnName );
		sbAlter.append( " TYPE " );
		sbAlter.append( COLUMN_TYPE_DEFINITIONS[ iColumnType ] );
		// Same sizing rule as addColumn: only NVARCHAR takes a size, and it must be non-null.
		if ( iColumnType == COLUMN_TYPE_NATIONAL_CHARACTER_VARYING ) // NVARCHAR
		{
			sbAlter.append( "(" );
			sbAlter.append( iColumnSize.toString() );
			sbAlter.append( ")" );
		}
		proc = new UpdateProcedure( sbAlter.toString(), IDatabase.STATEMENT_DOES_NOT_HAVE_RETURN_CODE );
		try
		{
			db.execute( cn, proc );
		}
		finally
		{
			proc.close();
		}
	}// end alterColumnType()



	//----------------------------------------------------------------------------
	/**
	* Drops a column from the database, dropping its index first if one exists.
	*
	* @param sTableName table to drop from
	* @param sColumnName column to drop
	*/
	@Override
	public void dropColumn( IDatabase db, Connection cn,
											 String sTableName, String sColumnName )
											 	throws ApplicationException, SQLException
	{
		// just execute not throw ResultSet
		UpdateProcedure proc = null;
		// Looks for an index named table plus column, the name addColumn and createTable give it,
		// and drops it before the column. An index with any other name is not looked for.
		StringBuffer sbDropIndex = new StringBuffer();
		sbDropIndex.append( "DROP INDEX IF EXISTS " );
		sbDropIndex.append( sTableName );
		sbDropIndex.append( sColumnName );
		proc = new UpdateProcedure( sbDropIndex.toString(), STATEMENT_DOES_NOT_HAVE_RETURN_CODE );
		try
		{
			db.execute( cn, proc );
		}
		finally
		{
			proc.close();
		}
		StringBuffer sbDropColumn = new StringBuffer();
		sbDropColumn.append( "ALTER TABLE " );
		sbDropColumn.append( sTableName );
		sbDropColumn.append( " DROP COLUMN " );
		sbDropColumn.append( sColumnName );
		proc = new UpdateProcedure( sbDropColumn.toString(), STATEMENT_DOES_NOT_HAVE_RETURN_CODE );
		try
		{
			db.execute( cn, proc );
		}
		finally
		{
			proc.close();
		}
	}// end dropColumn()



	/**
	 * Returns without an exception for either lock type, so callers cannot tell that no lock was
	 * taken.
	 */
	@Override
	public void lockTable( IDatabase db, Connection cn, String sTableName, boolean fLockType )
			throws SQLException, ApplicationException
	{
		// table locking is not supported for PostgreSQL; does nothing
	}



}
// end class PostgreSQLDatabaseImpl
