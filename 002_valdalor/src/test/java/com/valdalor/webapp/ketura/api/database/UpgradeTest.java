/*
 * Gives each test a freshly created scratch schema on PostgreSQL, opened through the application's
 * database layer, and drops the schema again afterwards. Small helpers run a query into an
 * in-memory result, read the single value of a column aliased v, run updates, and read a column's
 * type from information_schema. The tests cover the start-up path from an empty schema to version
 * 38 and the carrying of version 28 data through the upgrade. They also check that an unknown
 * start version and a failing step come back as ApplicationException codes, and that a deadlock
 * between two connections is reported as code -205.
 */
package com.valdalor.webapp.ketura.api.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.PostgreSQLDatabaseImpl;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.servlet.DatabaseContextListener;
import com.valdalor.webapp.ketura.setup.CreateDb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Creates Ketura's schema at version 28 in a scratch schema of the local PostgreSQL (started by
 * scripts/start-postgres.sh) and upgrades it to 38.
 */
class UpgradeTest
{
	/**
	 * Each connection setting can be overridden by a system property; the defaults point at a
	 * local server.
	 */
	private static final String URL = System.getProperty( "ketura.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/ketura?stringtype=unspecified" );
	private static final String USER = System.getProperty( "ketura.jdbc.user", "ketura" );
	private static final String PASSWORD = System.getProperty( "ketura.jdbc.password", "ketura" );
	// one per test run, so that runs side by side do not meet
	private static final String SCHEMA = "ketura_upgrade_test_" + ProcessHandle.current().pid();

	private IDatabase db;
	private Connection cn;

	@BeforeEach
	void createScratchSchema() throws Exception
	{
		try ( Connection admin = DriverManager.getConnection( URL, USER, PASSWORD ); Statement st = admin.createStatement() )
		{
			// Dropping first clears a schema left behind by an earlier run in a process with the
			// same id.
			st.execute( "DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE" );
			st.execute( "CREATE SCHEMA " + SCHEMA );
		}
		// currentSchema is appended with "&", so the base URL must already carry a query string,
		// as the default does; unqualified table names then resolve in the scratch schema.
		db = new PostgreSQLDatabaseImpl( URL + "&currentSchema=" + SCHEMA, USER, PASSWORD, Boolean.TRUE );
		cn = db.getConnection( null );
	}

	@AfterEach
	void close() throws Exception
	{
		// Rolls back whatever the test left uncommitted before the connection and the layer are
		// closed; the schema is then dropped over a separate plain JDBC connection.
		db.rollback( cn );
		db.close( cn );
		db.close();
		try ( Connection admin = DriverManager.getConnection( URL, USER, PASSWORD ); Statement st = admin.createStatement() )
		{
			st.execute( "DROP SCHEMA " + SCHEMA + " CASCADE" );
		}
	}

	/**
	 * The rows are copied into memory before the procedure is closed in finally, so the result
	 * stays readable after the procedure is closed.
	 */
	private InMemoryResultSet query( String sSQL, Object... aoParameters ) throws Exception
	{
		QueryProcedure proc = new QueryProcedure( sSQL, Connection.TRANSACTION_NONE );
		try
		{
			db.execute( cn, proc, aoParameters );
			return proc.getInMemoryResultSet( db );
		}
		finally
		{
			proc.close();
		}
	}

	/**
	 * Fails the test unless exactly one row comes back, and returns that row's v column;
	 * PostgreSQL folds an unquoted alias such as V to v.
	 */
	private Object single( String sSQL, Object... aoParameters ) throws Exception
	{
		InMemoryResultSet rs = query( sSQL, aoParameters );
		assertEquals( 1, rs.getRowCount(), sSQL );
		return rs.getObject( 0, "v" );
	}

	private void update( String sSQL, Object... aoParameters ) throws Exception
	{
		Utils.executeUpdateProcedureAndReturnRowCount( db, cn, sSQL, aoParameters, true );
	}

	private Object columnType( String sTable, String sColumn ) throws Exception
	{
		// Unquoted names are stored in lower case, hence toLowerCase. character_maximum_length is
		// null for types without a length, which makes the concatenation null so that COALESCE
		// adds nothing: a varchar of 64 reads "character varying(64)", and a text column reads
		// just "text".
		InMemoryResultSet rs = query( "SELECT data_type || COALESCE('(' || character_maximum_length || ')', '') AS v"
				+ " FROM information_schema.columns WHERE table_schema = ? AND table_name = ? AND column_name = ?",
				SCHEMA, sTable.toLowerCase(), sColumn.toLowerCase() );
		return rs.getRowCount() == 0 ? null : rs.getObject( 0, "V" );
	}

	@Test
	void startUpCreatesEmptyDatabaseAtVersion28AndUpgradesItTo38() throws Exception
	{
		// On the empty schema the first start returns 0 and builds and upgrades the database,
		// committing the result.
		assertEquals( 0, DatabaseContextListener.prepareDatabase( db ) );
		// committed: a second start finds version 38 and leaves it
		assertEquals( 38, DatabaseContextListener.prepareDatabase( db ) );

		assertEquals( "38", GlobalProperty.getGlobalProperty( db, cn, "DatabaseSchemaVersion" ) );
		assertEquals( "0", GlobalProperty.getGlobalProperty( db, cn, "CurrencyAccuracy" ) );
		assertEquals( "true", GlobalProperty.getGlobalProperty( db, cn, "AutomaticallyCreateTopicForNewProjects" ) );
		// 29 to 30
		assertEquals( "timestamp without time zone", columnType( "tblProjectSnapshots", "PlannedStartDateTime" ) );
		assertNull( columnType( "tblProjectSnapshots", "PlannedDuration" ) );
		assertNull( columnType( "tblPriorTasks", "TaskId" ) );
		// 30 to 31
		assertEquals( "character varying(64)", columnType( "tblEvents", "Parameter1" ) );
		assertEquals( "text", columnType( "tblEvents", "Info2" ) );
		assertEquals( "smallint", columnType( "tblMilestones", "IsCurrent" ) );
		assertNull( columnType( "tblProjectPlans", "CurrentMilestoneId" ) );
		assertEquals( "integer", columnType( "tblAlertSubscriptions", "AlertTypeId" ) );
		// 31 to 32
		assertEquals( "character varying(2048)", columnType( "tblChanges", "ScmPath" ) );
		assertEquals( "integer", columnType( "tblIssueChangeSets", "ChangeSetId" ) );
		assertEquals( "text", columnType( "tblChangeSets", "Comment" ) );
		assertEquals( "character varying(255)", columnType( "tblScms", "ServerAddress" ) );
		// 33 to 34, 37 to 38
		assertEquals( "text", columnType( "tblTasks", "Description" ) );
		assertEquals( "character varying(255)", columnType( "tblIssueAttachments", "ContentType" ) );
		// 34 to 35: the inactive user, and identities start above it
		assertEquals( 0, single( "SELECT Active AS v FROM tblUsers WHERE UserName = 'userperformingaction'" ) );
		assertEquals( 998, single( "SELECT UserId AS v FROM tblUsers WHERE UserName = 'userperformingaction'" ) );
		// A contact and then a user are inserted to see where the user identity continues once the
		// upgrade has moved it above the inactive user.
		update( "INSERT INTO tblContacts (ContactTypeId, FirstName, LastName) VALUES (?, ?, ?)", 1, "A", "B" );
		update( "INSERT INTO tblUsers (UserName, PasswordHash, GroupId, ContactId) VALUES (?, ?, ?, ?)", "u", "h", -1, 2 );
		assertEquals( 1000, single( "SELECT UserId AS v FROM tblUsers WHERE UserName = ?", "u" ) );
		// the administrator holds every permission
		long lPermissions = java.util.Arrays.stream( Permission.class.getFields() ).filter( f -> f.getType() == Permission.class ).count();
		assertEquals( lPermissions, single( "SELECT COUNT(*) AS v FROM tblGroupPermissions p JOIN tblUsers u ON u.GroupId = p.GroupId WHERE u.UserName = 'admin'" ) );
	}

	@Test
	void upgradeCarriesTheDataOfVersion28Along() throws Exception
	{
		// Builds the version 28 schema directly, without any upgrade step, so rows can first be
		// written in the old layout.
		CreateDb.createDatabase( db, cn );
		assertEquals( "28", GlobalProperty.getGlobalProperty( db, cn, "DatabaseSchemaVersion" ) );
		Timestamp earliest = Timestamp.valueOf( "2009-03-04 12:00:00" );
		update( "INSERT INTO tblComponents (Name) VALUES (?)", "Topic" );
		update( "INSERT INTO tblIssues (Summary, ComponentId, IssueType, State, Severity, CreatedDateTime) VALUES (?, 1, 1, 1, 1, ?)", "I", earliest );
		update( "INSERT INTO tblTasks (IssueId, Summary, Complete) VALUES (1, ?, ?)", "T", Boolean.TRUE );
		// Two events of different types; after the upgrade the first must carry ObjectId2 and the
		// second must have its type replaced, as asserted below.
		update( "INSERT INTO tblEvents (EventTypeId, ObjectId, EventDateTime) VALUES (-13002, 1, ?), (-20030, 5, ?)", earliest, earliest );
		// A transition from a state to itself, which the upgrade must remove.
		update( "INSERT INTO tblIssueStateTransitions (FromState, ToState) VALUES (2, 2)" );
		update( "INSERT INTO tblUserProperties (UserId, Name, Location, Value) VALUES (1, 'p', '/ketura/admin/audittrailf.xml', 'alltime')" );
		update( "INSERT INTO tblProjectPlans (Name) VALUES ('P')" );
		// Three milestones in order 1 to 3 with CurrentMilestoneId set to 2 afterwards; the
		// upgrade drops that column, and the per-milestone IsCurrent flags are expected to read
		// 1,1,0 by order.
		for ( int i = 1; i <= 3; i++ )
		{
			update( "INSERT INTO tblMilestones (ProjectPlanId, MilestoneOrder, Name) VALUES (1, ?, ?)", i, "M" + i );
		}
		update( "UPDATE tblProjectPlans SET CurrentMilestoneId = 2" );

		// Runs every step from 28 upwards on the open connection without committing.
		Upgrade.upgradeSchemaFromVersion( db, cn, 28 );

		// The boolean written at version 28 must come back as the integer 1, and the task's
		// description as an empty string rather than null.
		assertEquals( 1, single( "SELECT Complete AS V FROM tblTasks" ) );
		assertEquals( "", single( "SELECT Description AS v FROM tblTasks" ) );
		assertEquals( 1, single( "SELECT ObjectId2 AS v FROM tblEvents WHERE EventTypeId = -13002" ) );
		assertEquals( EventType.ALERT_ISSUE_DELETED.getEventTypeId(), single( "SELECT EventTypeId AS v FROM tblEvents WHERE ObjectId = 5" ) );
		assertEquals( 0L, single( "SELECT COUNT(*) AS v FROM tblIssueStateTransitions WHERE FromState = ToState" ) );
		assertEquals( 0L, single( "SELECT COUNT(*) AS v FROM tblUserProperties" ) );
		assertEquals( "1,1,0", single( "SELECT string_agg(CAST(IsCurrent AS TEXT), ',' ORDER BY MilestoneOrder) AS v FROM tblMilestones" ) );
		// every user that existed then (admin) gets the eight home page alerts
		assertEquals( 8L, single( "SELECT COUNT(*) AS v FROM tblAlertSubscriptions WHERE UserId = 1" ) );
		// the inactive user's work journal is locked from the UTC start of the day of earliest use
		assertEquals( "2009-03-04 00:00:00", single( "SELECT CAST(WorkJournalLockDate AS TEXT) AS v FROM tblUsers WHERE UserId = 998" ) );
		// the version is written but not committed
		db.rollback( cn );
		assertEquals( "28", GlobalProperty.getGlobalProperty( db, cn, "DatabaseSchemaVersion" ) );
	}

	@Test
	void upgradeRefusesUnknownVersionsAndReportsFailedSteps() throws Exception
	{
		// Version 27 is refused with the outer code -11045, whose cause carries -10000.
		ApplicationException unknown = assertThrows( ApplicationException.class, () -> Upgrade.upgradeSchemaFromVersion( db, cn, 27 ) );
		assertEquals( -11045, unknown.getErrorCode() );
		assertEquals( -10000, ( (ApplicationException)unknown.getCause() ).getErrorCode() );
		// no schema at all: the first step's SQL fails
		ApplicationException failed = assertThrows( ApplicationException.class, () -> Upgrade.upgradeSchemaFromVersion( db, cn, 37 ) );
		assertEquals( -11045, failed.getErrorCode() );
	}

	@Test
	void deadlockBecomesApplicationException205() throws Exception
	{
		CreateDb.createDatabase( db, cn );
		// Committed so that the second connection can see the tables.
		db.commit( cn );
		Connection other = db.getConnection( null );
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try
		{
			String sLock = "UPDATE tblGlobalProperties SET Value = Value WHERE Name = ?";
			// cn now holds the row lock on DatabaseSchemaVersion, and other holds the one on
			// DigitGroupingSeparator.
			update( sLock, "DatabaseSchemaVersion" );
			Utils.executeUpdateProcedureAndReturnRowCount( db, other, sLock, new Object[] { "DigitGroupingSeparator" }, true );
			CountDownLatch started = new CountDownLatch( 1 );
			// In the background, other asks for the row cn holds and blocks; an
			// ApplicationException is returned rather than thrown so that the main thread can
			// inspect it.
			Future<Object> waiting = executor.submit( () -> {
				started.countDown();
				try
				{
					return Utils.executeUpdateProcedureAndReturnRowCount( db, other, sLock, new Object[] { "DatabaseSchemaVersion" }, true );
				}
				catch ( ApplicationException e )
				{
					return e;
				}
			} );
			// The latch only shows that the task has started; the pause gives it time to block on
			// the row lock before the cycle is closed.
			started.await();
			Thread.sleep( 300 );
			Object result;
			try
			{
				// cn now waits for other's row, which closes the cycle. PostgreSQL aborts one of
				// the two transactions, and either side may be chosen, so the result is taken from
				// whichever side fails: this update's exception, or the one the background task
				// returned.
				update( sLock, "DigitGroupingSeparator" );
				result = waiting.get( 30, TimeUnit.SECONDS );
			}
			catch ( ApplicationException e )
			{
				result = e;
			}
			assertTrue( result instanceof ApplicationException, String.valueOf( result ) );
			assertEquals( -205, ( (ApplicationException)result ).getErrorCode() );
		}
		finally
		{
			// shutdownNow interrupts the task if it is still waiting, and rolling back other
			// releases its locks before it is closed.
			executor.shutdownNow();
			db.rollback( other );
			db.close( other );
		}
	}
}
