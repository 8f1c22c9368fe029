/*
 * Shared JDBC plumbing: it opens connections through DriverManager with auto-commit off, binds
 * Java values to statement parameters, reads typed column values back, imports delimited text one
 * insert per row, and builds constraint and drop DDL run through UpdateProcedure. When pooling is
 * on, connections handed back by close(Connection) go onto a free list and are reused by
 * getConnection, while a counter tracks those handed out; all of this pool state is guarded by the
 * object's monitor. stopServingConnections makes getConnection wait until resumeServingConnections
 * wakes it. execute and executeBatch here only validate the call and return 0 or an empty array.
 */
package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * The parts of {@link IDatabase IDatabase} common to every database: connections (with
 * auto-commit off, pooled on request), parameter binding, reading values and the generic DDL.
 * Subclasses run the procedures and build the type-specific DDL.
 */
public abstract class DefaultDatabaseImpl implements IDatabase
{
	/**
	 * Bound as a NULL text value. Compared by reference, so only this instance counts.
	 */
	public static final Object NULL_CLOB = new Object();

	protected ObjectCache m_objectCache = new ObjectCache();

	/**
	 * Used unchanged for every physical connection that getNonpooledConnection opens.
	 */
	private final String m_sConnectionString;
	private final String m_sUsername;
	private final String m_sPassword;

	// pooling state, guarded by this
	private boolean m_fPooling = false;
	/**
	 * While false, getConnection blocks its callers in wait(); only resumeServingConnections sets
	 * it back and wakes them.
	 */
	private boolean m_fServingConnections = true;
	/**
	 * Connections handed back by close(Connection) while pooling; getConnection takes from the
	 * front and close adds at the back, so reuse is first in, first out.
	 */
	private final LinkedList<Connection> m_listFreeConnections = new LinkedList<Connection>();
	/**
	 * Pooled connections handed out and not yet returned: getConnection raises it, close,
	 * reallyCloseConnection or a failed open lower it, and stopPooling resets it to 0.
	 */
	private int m_iActivePooledConnections = 0;

	public DefaultDatabaseImpl( String sConnectionString, String sUsername, String sPassword, Boolean fPoolConnections )
			throws Exception
	{
		if ( sConnectionString == null )
		{
			throw new NullPointerException( "sConnectionString must not be null" );
		}
		m_sConnectionString = sConnectionString;
		m_sUsername = sUsername;
		m_sPassword = sPassword;
		// A null or false flag leaves pooling off; startPooling can still turn it on later.
		if ( fPoolConnections != null && fPoolConnections.booleanValue() )
		{
			startPooling();
		}
	}


	//---- CONNECTIONS ----//

	public Connection getNonpooledConnection() throws SQLException
	{
		// Always opens a new physical connection and never touches pool state, which is why
		// getConnectionWhilstNotServingConnections can use it while serving is stopped.
		Connection cn = DriverManager.getConnection( m_sConnectionString, m_sUsername, m_sPassword );
		// With auto-commit off, nothing a caller writes is kept until commit is called on the
		// connection.
		cn.setAutoCommit( false );
		return cn;
	}

	/**
	 * Returns a connection with auto-commit off, from the pool when pooling. While connections are
	 * not being served this waits until they are again.
	 */
	public Connection getConnection( Object lock ) throws SQLException
	{
		synchronized ( this )
		{
			// A loop and not an if, because wait can return without a notify and notifyAll wakes
			// every waiter, so the flag is checked again after each wake.
			while ( !m_fServingConnections )
			{
				try
				{
					wait();
				}
				catch ( InterruptedException e )
				{
					// Restores the interrupt flag, which catching InterruptedException clears, so
					// code further up still sees the interrupt.
					Thread.currentThread().interrupt();
					throw new SQLException( "Interrupted while waiting for a connection.", e );
				}
			}
			if ( !m_fPooling )
			{
				return getNonpooledConnection();
			}
			// Counted before it is known whether a free connection exists, so a newly opened one
			// below is counted too; the catch further down takes the count back if opening fails.
			m_iActivePooledConnections++;
			// Entries found closed are dropped and never returned; the loop hands out the first
			// open one and falls through to a new connection if none is left.
			while ( !m_listFreeConnections.isEmpty() )
			{
				Connection cn = m_listFreeConnections.removeFirst();
				if ( !cn.isClosed() )
				{
					return cn;
				}
			}
		}
		// A new pooled connection is opened outside the lock so a slow driver does not hold up
		// other threads waiting on this object.
		try
		{
			return getNonpooledConnection();
		}
		catch ( SQLException se )
		{
			synchronized ( this )
			{
				m_iActivePooledConnections--;
			}
			throw se;
		}
	}

	public Connection getConnectionWhilstNotServingConnections() throws SQLException
	{
		return getNonpooledConnection();
	}

	/**
	 * Returns a pooled connection to the pool, or closes an unpooled one.
	 */
	public void close( Connection cn ) throws SQLException
	{
		// A null argument is ignored, so callers can call close in a finally block even when
		// getting the connection failed.
		if ( cn == null )
		{
			return;
		}
		synchronized ( this )
		{
			if ( m_fPooling )
			{
				m_iActivePooledConnections--;
				// A connection that is already closed is only uncounted and not put back, so the
				// free list never gains a dead entry here.
				if ( !cn.isClosed() )
				{
					m_listFreeConnections.addLast( cn );
				}
				return;
			}
		}
		cn.close();
	}

	/**
	 * Closes the physical connection even while pooling, so it never reaches the free list, but it
	 * still lowers the active count.
	 */
	public void reallyCloseConnection( Connection cn ) throws SQLException
	{
		synchronized ( this )
		{
			if ( m_fPooling )
			{
				m_iActivePooledConnections--;
			}
		}
		cn.close();
	}

	/**
	 * Closes the pooled connections.
	 */
	public void close() throws SQLException
	{
		synchronized ( this )
		{
			// Only the free connections are closed; connections still handed out stay open with
			// their holders.
			while ( !m_listFreeConnections.isEmpty() )
			{
				m_listFreeConnections.removeFirst().close();
			}
		}
	}

	public void commit( Connection cn ) throws SQLException
	{
		cn.commit();
	}

	public void rollback( Connection cn ) throws SQLException
	{
		cn.rollback();
	}

	public synchronized boolean isPooling()
	{
		return m_fPooling;
	}

	public synchronized boolean isServingConnections()
	{
		return m_fServingConnections;
	}

	public synchronized int getCountActivePooledConnections()
	{
		return m_iActivePooledConnections;
	}

	public synchronized void startPooling() throws Exception, SQLException, IllegalStateException
	{
		if ( m_fPooling )
		{
			throw new IllegalStateException( "already pooling connections" );
		}
		m_fPooling = true;
	}

	public void stopPooling() throws Exception, ApplicationException, IllegalStateException
	{
		synchronized ( this )
		{
			if ( !m_fPooling )
			{
				throw new IllegalStateException( "not pooling connections" );
			}
			// Once pooling is off, close(Connection) closes connections instead of returning them,
			// including those still handed out.
			m_fPooling = false;
			m_iActivePooledConnections = 0;
		}
		// Called after leaving the synchronized block; it takes the lock again to drain and close
		// the free list.
		close();
	}

	public synchronized void stopServingConnections() throws IllegalStateException
	{
		// Serving can be stopped only while pooling is on and serving is still on, so a second
		// stop fails instead of passing silently.
		if ( !m_fPooling || !m_fServingConnections )
		{
			throw new IllegalStateException( "not pooling, or not serving connections" );
		}
		m_fServingConnections = false;
	}

	public synchronized void resumeServingConnections() throws IllegalStateException
	{
		if ( !m_fPooling )
		{
			throw new IllegalStateException( "not pooling connections" );
		}
		m_fServingConnections = true;
		// Wakes every thread blocked in getConnection; each one rechecks the flag before going on.
		notifyAll();
	}

	public ObjectCache getObjectCache()
	{
		return m_objectCache;
	}


	//---- EXECUTION ----//

	public int execute( Connection cn, Procedure proc ) throws SQLException, ApplicationException
	{
		// Runs with no parameters.
		return execute( cn, proc, null );
	}

	/**
	 * Checks that the procedure can run on the connection; the subclasses run it.
	 *
	 * @return 0
	 * @throws ApplicationException if the connection's isolation level is weaker than the
	 * 								procedure requires.
	 */
	public int execute( Connection cn, Procedure proc, Object aoParameters[] ) throws SQLException, ApplicationException
	{
		checkCanExecute( cn, proc );
		return 0;
	}

	/**
	 * Checks that the procedure can run on the connection; the subclasses run it.
	 */
	public int[] executeBatch( Connection cn, UpdateProcedure proc, Object aEach[][] ) throws SQLException, ApplicationException
	{
		checkCanExecute( cn, proc );
		// Checked after checkCanExecute, so a null connection or procedure is reported first.
		if ( aEach == null )
		{
			throw new NullPointerException( "aEach must not be null" );
		}
		return new int[0];
	}

	private void checkCanExecute( Connection cn, Procedure proc ) throws SQLException, ApplicationException
	{
		if ( cn == null )
		{
			throw new NullPointerException( "cn must not be null" );
		}
		if ( proc == null )
		{
			throw new NullPointerException( "procedure must not be null" );
		}
		int iRequired = proc.getRequiredTransactionIsolation();
		// Relies on the JDBC isolation constants rising with strength (READ_UNCOMMITTED 1,
		// READ_COMMITTED 2, REPEATABLE_READ 4, SERIALIZABLE 8): a procedure needing 2 on a
		// connection at 1 fails since 1 < 2, and a requirement of TRANSACTION_NONE skips the
		// check.
		if ( iRequired != Connection.TRANSACTION_NONE && cn.getTransactionIsolation() < iRequired )
		{
			throw new ApplicationException( -1, "The connection's transaction isolation level "
					+ cn.getTransactionIsolation() + " is weaker than the level " + iRequired + " the procedure requires." );
		}
	}

	public void addBatchRow( BatchUpdateProcedure proc, Object aoParameters[] ) throws SQLException, ApplicationException
	{
		// Goes through the procedure, which sends its queued rows itself once its batch size is
		// reached.
		proc.addRow( this, aoParameters );
	}


	//---- STATEMENTS AND PARAMETERS ----//

	/**
	 * Binds a value: Boolean as 1 or 0 (BIT columns), dates and calendars as timestamps (a
	 * calendar's time zone applies), byte arrays and streams as binary.
	 */
	public void setStatementParameter( PreparedStatement statement, int iParameterIndex, Object oValue )
			throws SQLException, ApplicationException
	{
		// NULL_CLOB is matched by identity and bound exactly like null, with Types.NULL.
		if ( oValue == null || oValue == NULL_CLOB )
		{
			statement.setNull( iParameterIndex, Types.NULL );
		}
		else if ( oValue instanceof String )
		{
			statement.setString( iParameterIndex, (String)oValue );
		}
		else if ( oValue instanceof Integer )
		{
			statement.setInt( iParameterIndex, ( (Integer)oValue ).intValue() );
		}
		else if ( oValue instanceof Long )
		{
			statement.setLong( iParameterIndex, ( (Long)oValue ).longValue() );
		}
		else if ( oValue instanceof Short )
		{
			statement.setShort( iParameterIndex, ( (Short)oValue ).shortValue() );
		}
		else if ( oValue instanceof Boolean )
		{
			statement.setInt( iParameterIndex, ( (Boolean)oValue ).booleanValue() ? 1 : 0 );
		}
		else if ( oValue instanceof Timestamp )
		{
			// Tested before java.util.Date because Timestamp is a subclass of it; the Date branch
			// would rebuild it from getTime and lose any nanoseconds beyond the millisecond.
			statement.setTimestamp( iParameterIndex, (Timestamp)oValue );
		}
		else if ( oValue instanceof java.util.Date )
		{
			statement.setTimestamp( iParameterIndex, new Timestamp( ( (java.util.Date)oValue ).getTime() ) );
		}
		else if ( oValue instanceof Calendar )
		{
			Calendar c = (Calendar)oValue;
			statement.setTimestamp( iParameterIndex, new Timestamp( c.getTimeInMillis() ), c );
		}
		else if ( oValue instanceof BigDecimal )
		{
			statement.setBigDecimal( iParameterIndex, (BigDecimal)oValue );
		}
		else if ( oValue instanceof Double )
		{
			statement.setDouble( iParameterIndex, ( (Double)oValue ).doubleValue() );
		}
		else if ( oValue instanceof Float )
		{
			statement.setFloat( iParameterIndex, ( (Float)oValue ).floatValue() );
		}
		else if ( oValue instanceof Character )
		{
			// A Character is bound as a one-character string.
			statement.setString( iParameterIndex, oValue.toString() );
		}
		else if ( oValue instanceof byte[] )
		{
			statement.setBytes( iParameterIndex, (byte[])oValue );
		}
		else if ( oValue instanceof InputStream )
		{
			statement.setBinaryStream( iParameterIndex, (InputStream)oValue );
		}
		else
		{
			// oValue cannot be null here, so getClass is safe to call; any type not listed above,
			// such as a List, ends here.
			throw new ApplicationException( -1, "Cannot bind a parameter of type " + oValue.getClass().getName() + "." );
		}
	}

	public void setStatementParameters( PreparedStatement statement, Object aoParameters[] )
			throws SQLException, ApplicationException
	{
		if ( aoParameters == null )
		{
			return;
		}
		for ( int i = 0; i < aoParameters.length; i++ )
		{
			// JDBC parameter indexes are 1-based, so array element 0 binds to parameter 1.
			this.setStatementParameter( statement, i + 1, aoParameters[i] );
		}
	}

	/**
	 * With a return code, parameter 1 is the integer return value and the values start at 2.
	 */
	public void setStatementParameters( CallableStatement statement, Object aoParameters[], boolean fHasReturn )
			throws SQLException, ApplicationException
	{
		int iFirst = 1;
		if ( fHasReturn )
		{
			statement.registerOutParameter( 1, Types.INTEGER );
			iFirst = 2;
		}
		// With a null array only the return parameter, if any, is registered.
		if ( aoParameters == null )
		{
			return;
		}
		for ( int i = 0; i < aoParameters.length; i++ )
		{
			this.setStatementParameter( statement, i + iFirst, aoParameters[i] );
		}
	}

	public PreparedStatement preparePreparedStatement( Connection cn, String sSQL, int iParameters )
			throws SQLException, ApplicationException
	{
		return cn.prepareStatement( sSQL );
	}

	public PreparedStatement preparePreparedStatement( Connection cn, String sSQL, Object aoParameters[] )
			throws SQLException, ApplicationException
	{
		PreparedStatement statement = cn.prepareStatement( sSQL );
		try
		{
			// If binding fails, the statement is closed before rethrowing, because the caller
			// never receives it and so cannot close it.
			setStatementParameters( statement, aoParameters );
		}
		catch ( SQLException | ApplicationException | RuntimeException e )
		{
			statement.close();
			throw e;
		}
		return statement;
	}

	public CallableStatement prepareCall( Connection cn, String sSQL, int iParameterCount, boolean fHasReturn )
			throws SQLException, ApplicationException
	{
		CallableStatement statement = cn.prepareCall( sSQL );
		if ( fHasReturn )
		{
			// Only the integer return parameter is registered; the values are bound later by the
			// caller.
			statement.registerOutParameter( 1, Types.INTEGER );
		}
		return statement;
	}

	public CallableStatement prepareCall( Connection cn, String sSQL, Object aParameters[], boolean fHasReturn )
			throws SQLException, ApplicationException
	{
		CallableStatement statement = cn.prepareCall( sSQL );
		try
		{
			setStatementParameters( statement, aParameters, fHasReturn );
		}
		catch ( SQLException | ApplicationException | RuntimeException e )
		{
			// Same reasoning as the PreparedStatement variant: a statement the caller never
			// receives is closed here.
			statement.close();
			throw e;
		}
		return statement;
	}

	public String formatIdentifiers( String sString )
	{
		// Returns the text unchanged.
		return sString;
	}


	//---- RESULTS ----//

	public String[] getColumnNames( ResultSet rs ) throws SQLException
	{
		ResultSetMetaData rsMeta = rs.getMetaData();
		String asNames[] = new String[ rsMeta.getColumnCount() ];
		for ( int i = 0; i < asNames.length; i++ )
		{
			// Uses the column label, which is the AS alias when one is given, and the 1-based JDBC
			// column index.
			asNames[i] = rsMeta.getColumnLabel( i + 1 );
		}
		return asNames;
	}

	/**
	 * Returns column name to 1-based index; names are looked up ignoring case.
	 */
	public HashMap<String, Integer> getMapColumnNames( ResultSet rs ) throws SQLException
	{
		// put, get and containsKey lowercase the key with Locale.ROOT, so "Name" and "NAME" find
		// the same entry whatever the default locale; the keys are stored lowercased and the
		// methods not overridden see them in that form.
		HashMap<String, Integer> map = new HashMap<String, Integer>()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Integer get( Object key )
			{
				return super.get( key == null ? null : key.toString().toLowerCase( Locale.ROOT ) );
			}

			@Override
			public boolean containsKey( Object key )
			{
				return super.containsKey( key == null ? null : key.toString().toLowerCase( Locale.ROOT ) );
			}

			@Override
			public Integer put( String key, Integer value )
			{
				return super.put( key.toLowerCase( Locale.ROOT ), value );
			}
		};
		String asNames[] = getColumnNames( rs );
		for ( int i = 0; i < asNames.length; i++ )
		{
			// If two columns share a label, the later put overwrites the earlier one, so the map
			// keeps the higher index.
			map.put( asNames[i], Integer.valueOf( i + 1 ) );
		}
		return map;
	}

	public Object getObject( ResultSet rs, int iColumnIndex ) throws SQLException, ApplicationException
	{
		return getObject( rs, iColumnIndex, rs.getMetaData() );
	}

	/**
	 * Returns the value, or null for SQL NULL: INT and SMALLINT as Integer, BIGINT as Long.
	 */
	public Object getObject( ResultSet rs, int iColumnIndex, ResultSetMetaData rsMeta ) throws SQLException, ApplicationException
	{
		Object o;
		switch ( rsMeta.getColumnType( iColumnIndex ) )
		{
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
			case Types.BIT:
				int i = rs.getInt( iColumnIndex );
				// getInt returns 0 for SQL NULL, so wasNull is what tells a real 0 from NULL.
				o = rs.wasNull() ? null : Integer.valueOf( i );
				break;
			case Types.BIGINT:
				long l = rs.getLong( iColumnIndex );
				o = rs.wasNull() ? null : Long.valueOf( l );
				break;
			case Types.TIMESTAMP:
			case Types.DATE:
				// DATE columns are read as Timestamp too; getTimestamp itself returns null for
				// NULL.
				o = rs.getTimestamp( iColumnIndex );
				break;
			default:
				// Every other type gets the driver's default Java mapping.
				o = rs.getObject( iColumnIndex );
		}
		return o;
	}

	public Object getObject( ResultSet rs, String sColumnName ) throws SQLException, ApplicationException
	{
		return getObject( rs, sColumnName, rs.getMetaData() );
	}

	/**
	 * Finds the column ignoring case.
	 */
	public Object getObject( ResultSet rs, String sColumnName, ResultSetMetaData rsMeta ) throws SQLException, ApplicationException
	{
		// Scans from the first column, so with duplicate labels the first match wins, unlike
		// getMapColumnNames, which keeps the last.
		for ( int i = 1; i <= rsMeta.getColumnCount(); i++ )
		{
			if ( rsMeta.getColumnLabel( i ).equalsIgnoreCase( sColumnName ) )
			{
				return getObject( rs, i, rsMeta );
			}
		}
		throw new ApplicationException( -1, "The result set has no column named " + sColumnName + "." );
	}

	/**
	 * Moves forward row by row (forward-only result sets allow no jump), backward by
	 * ResultSet.relative.
	 */
	public boolean relative( ResultSet rs, int iDifference ) throws SQLException
	{
		// A negative move goes to ResultSet.relative, which needs a scrollable result set.
		if ( iDifference < 0 )
		{
			return rs.relative( iDifference );
		}
		// With a difference of 0 the result is whether the cursor is on a row now. With 3 and two
		// rows left, next returns true, true, then false, and false is returned.
		boolean fOnRow = !rs.isAfterLast() && !rs.isBeforeFirst();
		for ( int i = 0; i < iDifference; i++ )
		{
			fOnRow = rs.next();
			if ( !fOnRow )
			{
				break;
			}
		}
		return fOnRow;
	}

	/**
	 * Returns, for the table, column name to java.sql.Types value.
	 */
	public Map<String, Map<String, Integer>> getColumnDataTypes( IDatabase db, Connection cn, String sTableName )
			throws ApplicationException
	{
		Map<String, Integer> mapColumns = new HashMap<String, Integer>();
		try
		{
			DatabaseMetaData meta = cn.getMetaData();
			// The metadata lookup matches the stored case, so "Orders" is looked up as "orders" on
			// a database that stores lowercase identifiers.
			String sStoredName = meta.storesLowerCaseIdentifiers() ? sTableName.toLowerCase( Locale.ROOT )
					: meta.storesUpperCaseIdentifiers() ? sTableName.toUpperCase( Locale.ROOT ) : sTableName;
			ResultSet rs = meta.getColumns( null, null, sStoredName, null );
			try
			{
				while ( rs.next() )
				{
					mapColumns.put( rs.getString( "COLUMN_NAME" ), Integer.valueOf( rs.getInt( "DATA_TYPE" ) ) );
				}
			}
			finally
			{
				rs.close();
			}
		}
		catch ( SQLException se )
		{
			throw new ApplicationException( -1, "The column types of " + sTableName + " cannot be read.", se );
		}
		// An empty result means the metadata showed no columns under that name, which is reported
		// as a missing table.
		if ( mapColumns.isEmpty() )
		{
			throw new ApplicationException( -1, "There is no table named " + sTableName + "." );
		}
		Map<String, Map<String, Integer>> map = new HashMap<String, Map<String, Integer>>();
		// The map is keyed by the name as given, not as stored, which matches the lookup by
		// sTableName in importData.
		map.put( sTableName, mapColumns );
		return map;
	}


	//---- IMPORT ----//

	/**
	 * Imports delimited text (UTF-8): the first row names the columns, each further row is
	 * inserted; an empty field is NULL, the others are converted by the column's type in the map
	 * (java.sql.Types by table, then column name).
	 */
	public void importData( IDatabase db, Connection cn, String sTableName,
									boolean identityInsert,
									InputStream inputStream,
									Map<String, Map<String, Integer>> mapOfTableRowsToArrayColumnTypeMaps,
									String sColumnSeparator,
									String sRowSeparator ) throws ApplicationException
	{
		Map<String, Integer> mapTypes = mapOfTableRowsToArrayColumnTypeMaps.get( sTableName );
		if ( mapTypes == null )
		{
			throw new ApplicationException( -1, "No column types are given for " + sTableName + "." );
		}
		StringBuilder sbText = new StringBuilder();
		try
		{
			// The whole stream is read into memory before any splitting.
			BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream, StandardCharsets.UTF_8 ) );
			char ac[] = new char[ 8192 ];
			for ( int n; ( n = reader.read( ac ) ) >= 0; )
			{
				sbText.append( ac, 0, n );
			}
		}
		catch ( IOException e )
		{
			throw new ApplicationException( -1, "The data for " + sTableName + " cannot be read.", e );
		}
		// Pattern.quote makes a separator such as "|" literal rather than regex syntax, and the
		// limit of -1 keeps trailing empty strings so an empty last field is not dropped.
		String asRows[] = sbText.toString().split( java.util.regex.Pattern.quote( sRowSeparator ), -1 );
		// The header row gives the column names, which go into the INSERT text verbatim.
		String asColumns[] = asRows[0].split( java.util.regex.Pattern.quote( sColumnSeparator ), -1 );
		StringBuilder sbSQL = new StringBuilder( "INSERT INTO " ).append( sTableName ).append( " (" );
		for ( int i = 0; i < asColumns.length; i++ )
		{
			sbSQL.append( i == 0 ? "" : ", " ).append( asColumns[i] );
		}
		sbSQL.append( ") VALUES (" );
		for ( int i = 0; i < asColumns.length; i++ )
		{
			sbSQL.append( i == 0 ? "?" : ", ?" );
		}
		sbSQL.append( ")" );
		try
		{
			// One procedure serves every row and is closed in the finally block even when a row
			// fails.
			UpdateProcedure proc = new UpdateProcedure( sbSQL.toString(), STATEMENT_DOES_NOT_HAVE_RETURN_CODE );
			try
			{
				for ( int iRow = 1; iRow < asRows.length; iRow++ )
				{
					// Empty rows are skipped, including the empty string left after a final row
					// separator.
					if ( asRows[iRow].length() == 0 )
					{
						continue;
					}
					String asFields[] = asRows[iRow].split( java.util.regex.Pattern.quote( sColumnSeparator ), -1 );
					Object aoValues[] = new Object[ asColumns.length ];
					for ( int i = 0; i < asColumns.length; i++ )
					{
						// Missing trailing fields are padded with "" and so become NULL, fields
						// beyond the header are ignored, and a column with no type in the map
						// fails through findType.
						aoValues[i] = convertImportedValue( i < asFields.length ? asFields[i] : "", findType( mapTypes, asColumns[i] ) );
					}
					// Runs through the db argument, which does the actual execution, one statement
					// per row.
					db.execute( cn, proc, aoValues );
				}
			}
			finally
			{
				proc.close();
			}
		}
		catch ( SQLException se )
		{
			throw new ApplicationException( -1, "The data for " + sTableName + " cannot be imported.", se );
		}
	}

	private static Integer findType( Map<String, Integer> mapTypes, String sColumn ) throws ApplicationException
	{
		for ( Map.Entry<String, Integer> entry : mapTypes.entrySet() )
		{
			// Case-insensitive linear scan; if keys differ only by case, whichever comes first in
			// iteration wins.
			if ( entry.getKey().equalsIgnoreCase( sColumn ) )
			{
				return entry.getValue();
			}
		}
		throw new ApplicationException( -1, "No type is given for column " + sColumn + "." );
	}

	private static Object convertImportedValue( String sValue, Integer type ) throws ApplicationException
	{
		// An empty field is NULL whatever the column type, so an empty string cannot be imported
		// into a text column.
		if ( sValue.length() == 0 )
		{
			return null;
		}
		try
		{
			switch ( type.intValue() )
			{
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.TINYINT:
					// NumberFormatException from valueOf and BigDecimal is a subclass of
					// IllegalArgumentException, so the catch below also covers bad numbers.
					return Integer.valueOf( sValue );
				case Types.BIT:
				case Types.BOOLEAN:
					// Only "1" or "true" in any case gives true; any other text, such as "yes",
					// gives false and not an error.
					return Boolean.valueOf( "1".equals( sValue ) || "true".equalsIgnoreCase( sValue ) );
				case Types.BIGINT:
					return Long.valueOf( sValue );
				case Types.NUMERIC:
				case Types.DECIMAL:
					return new BigDecimal( sValue );
				case Types.TIMESTAMP:
					// Needs the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...]; any other format
					// throws IllegalArgumentException.
					return Timestamp.valueOf( sValue );
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
					// Binary columns are expected in Base64, and invalid input throws
					// IllegalArgumentException.
					return java.util.Base64.getDecoder().decode( sValue );
				default:
					// Other types, DATE and VARCHAR among them, are passed on as the raw text.
					return sValue;
			}
		}
		catch ( IllegalArgumentException e )
		{
			throw new ApplicationException( -1, "The value " + sValue + " does not fit its column.", e );
		}
	}


	//---- DDL ----//

	/**
	 * Appends " DEFAULT value": a string quoted (quotes doubled), a number as is, a Boolean as 1
	 * or 0; nothing for NO_DEFAULT_VALUE.
	 */
	protected void appendDefaultStatement( int iColumnType, Object oDefaultValue, StringBuffer sb )
			throws ApplicationException, SQLException
	{
		// A null value writes nothing, not even the DEFAULT keyword.
		if ( oDefaultValue == null )
		{
			return;
		}
		sb.append( " DEFAULT " );
		if ( oDefaultValue instanceof String )
		{
			// Doubling quotes keeps the literal intact: O'Brien is written as 'O''Brien'.
			sb.append( '\'' ).append( ( (String)oDefaultValue ).replace( "'", "''" ) ).append( '\'' );
		}
		else if ( oDefaultValue instanceof Number )
		{
			// Written through toString, so BigDecimal 1.50 appears as 1.50.
			sb.append( oDefaultValue );
		}
		else if ( oDefaultValue instanceof Boolean )
		{
			sb.append( ( (Boolean)oDefaultValue ).booleanValue() ? "1" : "0" );
		}
		else
		{
			throw new ApplicationException( -1, "Cannot write a default value of type " + oDefaultValue.getClass().getName() + "." );
		}
	}

	private void executeDDL( IDatabase db, Connection cn, String sSQL ) throws ApplicationException, SQLException
	{
		// Each DDL statement gets its own procedure, closed even if execution throws.
		UpdateProcedure proc = new UpdateProcedure( sSQL, STATEMENT_DOES_NOT_HAVE_RETURN_CODE );
		try
		{
			db.execute( cn, proc );
		}
		finally
		{
			proc.close();
		}
	}

	/*
	 * In the three create*Constraint methods the constraint name comes before the table name,
	 * the order in which every caller passes them.
	 */

	public void createForeignConstraint( IDatabase db, Connection cn,
														String sConstraintName, String sTableName, String sColumnName,
														String sReferencedTable, String sReferencedColumn )
				throws ApplicationException, SQLException
	{
		// All names are concatenated into the SQL as given.
		executeDDL( db, cn, "ALTER TABLE " + sTableName + " ADD CONSTRAINT " + sConstraintName
				+ " FOREIGN KEY (" + sColumnName + ") REFERENCES " + sReferencedTable + " (" + sReferencedColumn + ")" );
	}

	public void createUniqueConstraint( IDatabase db, Connection cn,
																	String sConstraintName, String sTableName, String asColumns[] )
				throws ApplicationException, SQLException
	{
		// The columns are joined with a comma and space: {"a", "b"} gives UNIQUE (a, b).
		executeDDL( db, cn, "ALTER TABLE " + sTableName + " ADD CONSTRAINT " + sConstraintName
				+ " UNIQUE (" + String.join( ", ", asColumns ) + ")" );
	}

	public void createCheckConstraint( IDatabase db, Connection cn,
																		String sConstraintName, String sTableName, String sRule )
				throws ApplicationException, SQLException
	{
		executeDDL( db, cn, "ALTER TABLE " + sTableName + " ADD CONSTRAINT " + sConstraintName + " CHECK (" + sRule + ")" );
	}

	public void dropConstraint( IDatabase db, Connection cn, String sTableName, String sConstraintName )
				throws ApplicationException, SQLException
	{
		// Here the table comes before the constraint name, the reverse of the create methods.
		executeDDL( db, cn, "ALTER TABLE " + sTableName + " DROP CONSTRAINT " + sConstraintName );
	}

	public void dropTables( IDatabase db, Connection cn, String asList[] ) throws ApplicationException
	{
		try
		{
			// Tables are dropped in array order and the loop stops at the first failure, so a
			// table that others reference has to come after them in the list.
			for ( int i = 0; i < asList.length; i++ )
			{
				executeDDL( db, cn, "DROP TABLE " + asList[i] );
			}
		}
		catch ( SQLException se )
		{
			// Only SQLException is wrapped; an ApplicationException from executeDDL passes through
			// as it is.
			throw new ApplicationException( -1, "The tables cannot be dropped.", se );
		}
	}


	//---- BACKUP ----//

	public boolean areBackupAndRestoreImplemented()
	{
		// Callers can check this first, since backup and restore here always throw
		// UnsupportedOperationException.
		return false;
	}

	public String backup( Connection cn, String sFileName )
			throws UnsupportedOperationException, SQLException, ApplicationException, IOException
	{
		throw new UnsupportedOperationException( "backup is not implemented for this database" );
	}

	public void restore( Connection cn, String sFileName, String sDatabaseName )
		throws SQLException, ApplicationException, IOException
	{
		throw new UnsupportedOperationException( "restore is not implemented for this database" );
	}
}
// end class DefaultDatabaseImpl
