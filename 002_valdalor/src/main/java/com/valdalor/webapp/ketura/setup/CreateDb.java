/*
 * Builds a new PostgreSQL database for Ketura through IDatabase: it creates the tables and
 * constraints, moves each identity sequence to its start value, and fills in the reference rows.
 * createDatabase declares each table with the identity and column helpers. It adds unique and
 * foreign constraints only once the tables they join exist, and calls insertReferenceData last.
 * The start-value map is read twice: identity uses it to give each identity column its start, and
 * the sequence loop uses it again, pairing each table with its column in IDENTITY_COLUMNS. Every
 * statement runs on the caller's connection.
 */
package com.valdalor.webapp.ketura.setup;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.Permission;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Creates an empty Ketura database: the schema as it stood at version 28, the oldest version
 * {@link com.valdalor.webapp.ketura.api.database.Upgrade Upgrade} takes, with its reference data.
 */
public class CreateDb
{
	/** the schema version createDatabase makes */
	public static final int SCHEMA_VERSION = 28;

	/** id of the group without permissions */
	public static final int GROUP_ID_NONE = -1;
	/** id of the administrators' group, which holds every permission */
	public static final int GROUP_ID_ADMINISTRATORS = 1;
	/** id of the administrator, user admin */
	public static final int USER_ID_ADMIN = 1;

	// short names of the column type constants of IDatabase
	private static final int TIMESTAMP = IDatabase.COLUMN_TYPE_TIMESTAMP;
	private static final int INT = IDatabase.COLUMN_TYPE_INT;
	private static final int BIT = IDatabase.COLUMN_TYPE_BIT;
	private static final int NVARCHAR = IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING;
	private static final int NTEXT = IDatabase.COLUMN_TYPE_NATIONAL_TEXT;
	private static final int BIGINT = IDatabase.COLUMN_TYPE_BIG_INT;
	private static final int BINARY = IDatabase.COLUMN_TYPE_LONG_BINARY_VARYING;
	/**
	 * Passed as the size of every column whose type takes no length, such as INT, BIT, NTEXT or
	 * TIMESTAMP; only NVARCHAR columns are given a number.
	 */
	private static final Integer NO_SIZE = IDatabase.COLUMN_SIZE_NOT_APPLICABLE;

	/**
	 * The false flag tells PostgreSQL's setval that the value has not been used yet, so the next
	 * id the sequence hands out is the third parameter itself. For example, (tblusers, userid,
	 * 1000) makes the first generated UserId 1000.
	 */
	private static final String SQL_SET_IDENTITY_START_VALUE = "SELECT setval(pg_get_serial_sequence(?, ?), ?, false)";
	private static final String SQL_INSERT_GROUP = "INSERT INTO tblGroups (GroupId, Name) VALUES (?, ?)";
	private static final String SQL_INSERT_GROUP_PERMISSION = "INSERT INTO tblGroupPermissions (GroupId, PermissionId) VALUES (?, ?)";
	private static final String SQL_INSERT_CONTACT = "INSERT INTO tblContacts (ContactId, ContactTypeId, FirstName, LastName) VALUES (?, ?, ?, ?)";
	private static final String SQL_INSERT_USER =
			"INSERT INTO tblUsers (UserId, UserName, PasswordHash, GroupId, ContactId, HourlyCost, Active, WorkJournalLockDate)"
			+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String SQL_INSERT_ISSUE_TYPE = "INSERT INTO tblIssueTypes (Id, Name) VALUES (?, ?)";
	private static final String SQL_INSERT_ISSUE_SEVERITY_TYPE = "INSERT INTO tblIssueSeverityTypes (Id, Name) VALUES (?, ?)";
	/**
	 * The parameters are bound in the order of the rows of ISSUE_STATE_TYPES: state id, name, then
	 * the active flag.
	 */
	private static final String SQL_INSERT_ISSUE_STATE_TYPE = "INSERT INTO tblIssueStateTypes (State, Name, IsActive) VALUES (?, ?, ?)";
	private static final String SQL_INSERT_ISSUE_STATE_TRANSITION = "INSERT INTO tblIssueStateTransitions (FromState, ToState) VALUES (?, ?)";

	/** reference data: issue types by id */
	private static final Object ISSUE_TYPES[][] = { { 1, "Bug" }, { 2, "Feature" }, { 3, "Task" } };
	/** reference data: severities by id */
	private static final Object ISSUE_SEVERITY_TYPES[][] = { { 1, "Critical" }, { 2, "Major" }, { 3, "Minor" }, { 4, "Trivial" } };
	/** reference data: states by id, with whether an issue in it is still active */
	private static final Object ISSUE_STATE_TYPES[][] = {
		{ 1, "Open", Boolean.TRUE }, { 2, "In Progress", Boolean.TRUE }, { 3, "Resolved", Boolean.FALSE }, { 4, "Closed", Boolean.FALSE } };
	/** reference data: the state changes allowed */
	private static final Object ISSUE_STATE_TRANSITIONS[][] = {
		{ 1, 2 }, { 1, 3 }, { 2, 1 }, { 2, 3 }, { 3, 1 }, { 3, 4 }, { 4, 1 } };

	/**
	 * Returns, by upper-case table name, the first value of each table's identity column: one
	 * above the ids the reference data and the upgrades insert explicitly.
	 */
	public static HashMap<String, Integer> getMapOfTableNamesAndIdentityDefaultStartValues()
	{
		// A new map is built on each call, so a caller may change the one it gets without
		// affecting later calls.
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		// Groups -1 and 1 and contact 1 are inserted with explicit ids by insertReferenceData, and
		// explicit ids do not move a sequence on. Each start value must therefore be above the
		// largest explicit id, or the first generated id would clash with an existing row.
		map.put( "TBLGROUPS", 2 );
		map.put( "TBLCONTACTS", 2 );
		// user 998 is made by the upgrade to version 35
		map.put( "TBLUSERS", 1000 );
		map.put( "TBLEVENTS", 1 );
		map.put( "TBLCOMPONENTS", 1 );
		map.put( "TBLCOMPONENTVERSIONS", 1 );
		// There are three issue types, so the start is 3 + 1 = 4; for the four severities below it
		// is 4 + 1 = 5.
		map.put( "TBLISSUETYPES", ISSUE_TYPES.length + 1 );
		map.put( "TBLISSUESEVERITYTYPES", ISSUE_SEVERITY_TYPES.length + 1 );
		map.put( "TBLISSUES", 1 );
		map.put( "TBLISSUECOMMENTS", 1 );
		map.put( "TBLISSUEATTACHMENTS", 1 );
		map.put( "TBLTASKS", 1 );
		map.put( "TBLWORKENTRIES", 1 );
		map.put( "TBLPROJECTPLANS", 1 );
		map.put( "TBLMILESTONES", 1 );
		// tables added by the upgrade to version 32
		map.put( "TBLSCMS", 1 );
		map.put( "TBLCHANGESETS", 1 );
		map.put( "TBLCHANGES", 1 );
		return map;
	}

	/**
	 * Builds a non-null INT primary key whose identity start is looked up by the upper-cased table
	 * name. Locale.ROOT keeps the upper-casing independent of the default locale, so "tblIssues"
	 * always matches the key "TBLISSUES". A table missing from the map gets a null start.
	 */
	private static IDatabase.Column identity( String sName, Map<String, Integer> mapStartValues, String sTableName )
	{
		return new IDatabase.Column( sName, INT, NO_SIZE, IDatabase.INDEX_NONE, IDatabase.CANNOT_BE_NULL, IDatabase.IS_PRIMARY_KEY,
				mapStartValues.get( sTableName.toUpperCase( Locale.ROOT ) ), IDatabase.IS_NOT_UNIQUE, IDatabase.NO_DEFAULT_VALUE );
	}

	/**
	 * A plain column; a default is SQL text, e.g. "''" or "0".
	 */
	private static IDatabase.Column column( String sName, int iType, Integer iSize, boolean fIndex, boolean fCanBeNull, boolean fUnique, Object oDefault )
	{
		// The boolean index flag maps to an ascending index or none. Columns made here are never
		// primary keys or identities; tables that need a non-identity key build their
		// IDatabase.Column directly.
		return new IDatabase.Column( sName, iType, iSize, fIndex ? IDatabase.INDEX_ASC : IDatabase.INDEX_NONE, fCanBeNull,
				IDatabase.IS_NOT_PRIMARY_KEY, IDatabase.IS_NOT_IDENTITY, fUnique, oDefault );
	}

	private static IDatabase.Column column( String sName, int iType, Integer iSize, boolean fIndex, boolean fCanBeNull )
	{
		// Shorthand for a column that is neither unique nor given a default.
		return column( sName, iType, iSize, fIndex, fCanBeNull, IDatabase.IS_NOT_UNIQUE, IDatabase.NO_DEFAULT_VALUE );
	}

	/**
	 * Creates the version 28 schema and its reference data on an empty database. Nothing is
	 * committed.
	 */
	public static void createDatabase( IDatabase db, Connection cn ) throws SQLException, ApplicationException
	{
		final boolean NULL = IDatabase.CAN_BE_NULL;
		final boolean NOT_NULL = IDatabase.CANNOT_BE_NULL;
		final boolean INDEX = true;
		final boolean NO_INDEX = false;
		// The same map is used twice: identity reads it for each identity column, and the loop
		// after the last table reads it to reset the sequences.
		Map<String, Integer> starts = getMapOfTableNamesAndIdentityDefaultStartValues();

		db.createTable( db, cn, "tblGroups", new IDatabase.Column[] {
			identity( "GroupId", starts, "tblGroups" ),
			column( "Name", NVARCHAR, 64, NO_INDEX, NOT_NULL, IDatabase.IS_UNIQUE, IDatabase.NO_DEFAULT_VALUE ) } );
		db.createTable( db, cn, "tblGroupPermissions", new IDatabase.Column[] {
			column( "GroupId", INT, NO_SIZE, INDEX, NOT_NULL ),
			column( "PermissionId", INT, NO_SIZE, NO_INDEX, NOT_NULL ) } );
		db.createTable( db, cn, "tblContacts", new IDatabase.Column[] {
			identity( "ContactId", starts, "tblContacts" ),
			column( "ContactTypeId", INT, NO_SIZE, NO_INDEX, NOT_NULL ),
			column( "FirstName", NVARCHAR, 64, NO_INDEX, NOT_NULL ),
			column( "LastName", NVARCHAR, 64, NO_INDEX, NOT_NULL ) } );
		db.createTable( db, cn, "tblUsers", new IDatabase.Column[] {
			identity( "UserId", starts, "tblUsers" ),
			column( "UserName", NVARCHAR, 32, NO_INDEX, NOT_NULL, IDatabase.IS_UNIQUE, IDatabase.NO_DEFAULT_VALUE ),
			column( "PasswordHash", NVARCHAR, 64, NO_INDEX, NOT_NULL ),
			column( "GroupId", INT, NO_SIZE, INDEX, NOT_NULL ),
			column( "ContactId", INT, NO_SIZE, NO_INDEX, NULL ),
			column( "HourlyCost", INT, NO_SIZE, NO_INDEX, NOT_NULL, IDatabase.IS_NOT_UNIQUE, "0" ),
			column( "Active", BIT, NO_SIZE, NO_INDEX, NOT_NULL, IDatabase.IS_NOT_UNIQUE, "1" ),
			column( "WorkJournalLockDate", TIMESTAMP, NO_SIZE, NO_INDEX, NULL ) } );
		db.createTable( db, cn, "tblUserProperties", new IDatabase.Column[] {
			column( "UserId", INT, NO_SIZE, INDEX, NOT_NULL ),
			column( "Name", NVARCHAR, 255, NO_INDEX, NOT_NULL ),
			column( "Location", NVARCHAR, 255, NO_INDEX, NOT_NULL ),
			column( "Value", NTEXT, NO_SIZE, NO_INDEX, NULL ) } );
		// Allows one row per user, property name and location, so the same name can be stored once
		// for each location.
		db.createUniqueConstraint( db, cn, "conTblUserProperties1", "tblUserProperties", new String[] { "UserId", "Name", "Location" } );
		// Name is a text primary key with no identity, so this table has no sequence to reset.
		db.createTable( db, cn, "tblGlobalProperties", new IDatabase.Column[] {
			new IDatabase.Column( "Name", NVARCHAR, 64, IDatabase.INDEX_NONE, NOT_NULL, IDatabase.IS_PRIMARY_KEY,
					IDatabase.IS_NOT_IDENTITY, IDatabase.IS_NOT_UNIQUE, IDatabase.NO_DEFAULT_VALUE ),
			column( "Value", NTEXT, NO_SIZE, NO_INDEX, NULL ) } );
		db.createTable( db, cn, "tblEvents", new IDatabase.Column[] {
			identity( "EventId", starts, "tblEvents" ),
			column( "EventTypeId", INT, NO_SIZE, INDEX, NOT_NULL ),
			column( "ObjectId", INT, NO_SIZE, INDEX, NULL ),
			column( "FieldName", NVARCHAR, 128, NO_INDEX, NULL ),
			column( "UserId", INT, NO_SIZE, INDEX, NULL ),
			column( "UserName", NVARCHAR, 32, NO_INDEX, NULL ),
			column( "EventDateTime", TIMESTAMP, NO_SIZE, INDEX, NOT_NULL ) } );

		db.createTable( db, cn, "tblComponents", new IDatabase.Column[] {
			identity( "ComponentId", starts, "tblComponents" ),
			column( "Name", NVARCHAR, 128, NO_INDEX, NOT_NULL, IDatabase.IS_UNIQUE, IDatabase.NO_DEFAULT_VALUE ) } );
		db.createTable( db, cn, "tblComponentVersions", new IDatabase.Column[] {
			identity( "ComponentVersionId", starts, "tblComponentVersions" ),
			column( "ComponentId", INT, NO_SIZE, INDEX, NOT_NULL ),
			column( "Name", NVARCHAR, 32, NO_INDEX, NOT_NULL ) } );
		// Version names need only be unique within one component. Two components may both have a
		// version "1.0", but one component cannot have it twice.
		db.createUniqueConstraint( db, cn, "conTblComponentVersions1", "tblComponentVersions", new String[] { "ComponentId", "Name" } );
		// Added after tblComponents and tblComponentVersions are both created, because the
		// constraint joins them. Each foreign constraint below follows the same order.
		db.createForeignConstraint( db, cn, "conTblComponentVersions2", "tblComponentVersions", "ComponentId", "tblComponents", "ComponentId" );

		db.createTable( db, cn, "tblIssueTypes", new IDatabase.Column[] {
			identity( "Id", starts, "tblIssueTypes" ),
			column( "Name", NVARCHAR, 64, NO_INDEX, NOT_NULL, IDatabase.IS_UNIQUE, IDatabase.NO_DEFAULT_VALUE ) } );
		db.createTable( db, cn, "tblIssueSeverityTypes", new IDatabase.Column[] {
			identity( "Id", starts, "tblIssueSeverityTypes" ),
			column( "Name", NVARCHAR, 64, NO_INDEX, NOT_NULL, IDatabase.IS_UNIQUE, IDatabase.NO_DEFAULT_VALUE ) } );
		// State is a primary key without identity, so states keep the explicit ids 1 to 4 given in
		// ISSUE_STATE_TYPES and get no start value.
		db.createTable( db, cn, "tblIssueStateTypes", new IDatabase.Column[] {
			new IDatabase.Column( "State", INT, NO_SIZE, IDatabase.INDEX_NONE, NOT_NULL, IDatabase.IS_PRIMARY_KEY,
					IDatabase.IS_NOT_IDENTITY, IDatabase.IS_NOT_UNIQUE, IDatabase.NO_DEFAULT_VALUE ),
			column( "Name", NVARCHAR, 64, NO_INDEX, NOT_NULL, IDatabase.IS_UNIQUE, IDatabase.NO_DEFAULT_VALUE ),
			column( "IsActive", BIT, NO_SIZE, NO_INDEX, NOT_NULL ) } );
		// Each row allows an issue to move from FromState to ToState. FromState is indexed, so the
		// allowed next states of one state can be looked up by it.
		db.createTable( db, cn, "tblIssueStateTransitions", new IDatabase.Column[] {
			column( "FromState", INT, NO_SIZE, INDEX, NOT_NULL ),
			column( "ToState", INT, NO_SIZE, NO_INDEX, NOT_NULL ) } );

		db.createTable( db, cn, "tblIssues", new IDatabase.Column[] {
			identity( "IssueId", starts, "tblIssues" ),
			column( "Summary", NVARCHAR, 255, NO_INDEX, NOT_NULL ),
			column( "Description", NTEXT, NO_SIZE, NO_INDEX, NOT_NULL, IDatabase.IS_NOT_UNIQUE, "''" ),
			column( "ComponentId", INT, NO_SIZE, INDEX, NOT_NULL ),
			column( "ComponentVersionId", INT, NO_SIZE, NO_INDEX, NULL ),
			column( "ComponentBuild", NVARCHAR, 32, NO_INDEX, NOT_NULL, IDatabase.IS_NOT_UNIQUE, "''" ),
			column( "FixedInComponentVersionId", INT, NO_SIZE, NO_INDEX, NULL ),
			column( "FixedInBuild", NVARCHAR, 32, NO_INDEX, NOT_NULL, IDatabase.IS_NOT_UNIQUE, "''" ),
			column( "IssueType", INT, NO_SIZE, NO_INDEX, NOT_NULL ),
			column( "State", INT, NO_SIZE, INDEX, NOT_NULL ),
			column( "Severity", INT, NO_SIZE, NO_INDEX, NOT_NULL ),
			column( "ReporterUserId", INT, NO_SIZE, NO_INDEX, NULL ),
			column( "CreatedDateTime", TIMESTAMP, NO_SIZE, NO_INDEX, NOT_NULL ) } );
		// Every issue must refer to an existing component.
		db.createForeignConstraint( db, cn, "conTblIssues1", "tblIssues", "ComponentId", "tblComponents", "ComponentId" );
		db.createTable( db, cn, "tblIssueComments", new IDatabase.Column[] {
			identity( "IssueCommentId", starts, "tblIssueComments" ),
			column( "IssueId", INT, NO_SIZE, INDEX, NOT_NULL ),
			column( "UserId", INT, NO_SIZE, NO_INDEX, NULL ),
			column( "CreatedDateTime", TIMESTAMP, NO_SIZE, NO_INDEX, NOT_NULL ),
			column( "CommentText", NTEXT, NO_SIZE, NO_INDEX, NOT_NULL ) } );
		db.createForeignConstraint( db, cn, "conTblIssueComments1", "tblIssueComments", "IssueId", "tblIssues", "IssueId" );
		db.createTable( db, cn, "tblIssueAttachments", new IDatabase.Column[] {
			identity( "IssueAttachmentId", starts, "tblIssueAttachments" ),
			column( "IssueId", INT, NO_SIZE, INDEX, NOT_NULL ),
			column( "FileName", NVARCHAR, 255, NO_INDEX, NOT_NULL ),
			column( "Description", NVARCHAR, 255, NO_INDEX, NOT_NULL, IDatabase.IS_NOT_UNIQUE, "''" ),
			column( "ContentType", NVARCHAR, 128, NO_INDEX, NULL ),
			column( "FileSize", BIGINT, NO_SIZE, NO_INDEX, NOT_NULL ),
			column( "Content", BINARY, NO_SIZE, NO_INDEX, NOT_NULL ),
			column( "UserId", INT, NO_SIZE, NO_INDEX, NULL ),
			column( "CreatedDateTime", TIMESTAMP, NO_SIZE, NO_INDEX, NOT_NULL ) } );
		db.createForeignConstraint( db, cn, "conTblIssueAttachments1", "tblIssueAttachments", "IssueId", "tblIssues", "IssueId" );

		db.createTable( db, cn, "tblTasks", new IDatabase.Column[] {
			identity( "TaskId", starts, "tblTasks" ),
			column( "IssueId", INT, NO_SIZE, INDEX, NOT_NULL ),
			column( "Summary", NVARCHAR, 255, NO_INDEX, NOT_NULL ),
			column( "Complete", BIT, NO_SIZE, NO_INDEX, NOT_NULL, IDatabase.IS_NOT_UNIQUE, "0" ),
			column( "AssignedUserId", INT, NO_SIZE, INDEX, NULL ),
			column( "CreatorUserId", INT, NO_SIZE, NO_INDEX, NULL ),
			column( "EstimatedRemainingWork", BIGINT, NO_SIZE, NO_INDEX, NOT_NULL, IDatabase.IS_NOT_UNIQUE, "0" ),
			column( "Work", BIGINT, NO_SIZE, NO_INDEX, NOT_NULL, IDatabase.IS_NOT_UNIQUE, "0" ) } );
		db.createForeignConstraint( db, cn, "conTblTasks1", "tblTasks", "IssueId", "tblIssues", "IssueId" );
		// Both columns are plain INTs with no index, key or constraint; nothing here stops a task
		// being listed as its own prior task.
		db.createTable( db, cn, "tblPriorTasks", new IDatabase.Column[] {
			column( "TaskId", INT, NO_SIZE, NO_INDEX, NOT_NULL ),
			column( "PriorTaskId", INT, NO_SIZE, NO_INDEX, NOT_NULL ) } );
		db.createTable( db, cn, "tblWorkEntries", new IDatabase.Column[] {
			identity( "WorkEntryId", starts, "tblWorkEntries" ),
			column( "UserId", INT, NO_SIZE, INDEX, NOT_NULL ),
			column( "TaskId", INT, NO_SIZE, INDEX, NOT_NULL ),
			column( "StartDateTime", TIMESTAMP, NO_SIZE, INDEX, NOT_NULL ),
			column( "EndDateTime", TIMESTAMP, NO_SIZE, INDEX, NOT_NULL ),
			column( "Duration", INT, NO_SIZE, NO_INDEX, NOT_NULL ),
			column( "Timed", BIT, NO_SIZE, NO_INDEX, NOT_NULL, IDatabase.IS_NOT_UNIQUE, "0" ) } );
		db.createForeignConstraint( db, cn, "conTblWorkEntries1", "tblWorkEntries", "TaskId", "tblTasks", "TaskId" );

		db.createTable( db, cn, "tblProjectPlans", new IDatabase.Column[] {
			identity( "ProjectPlanId", starts, "tblProjectPlans" ),
			column( "Name", NVARCHAR, 100, NO_INDEX, NOT_NULL, IDatabase.IS_UNIQUE, IDatabase.NO_DEFAULT_VALUE ),
			column( "CurrentMilestoneId", INT, NO_SIZE, NO_INDEX, NULL ) } );
		// tblProjectPlans is created before this table, so the foreign key from its
		// CurrentMilestoneId to MilestoneId can only be added after both exist. That is why it
		// comes after the unique constraint below.
		db.createTable( db, cn, "tblMilestones", new IDatabase.Column[] {
			identity( "MilestoneId", starts, "tblMilestones" ),
			column( "ProjectPlanId", INT, NO_SIZE, INDEX, NOT_NULL ),
			column( "MilestoneOrder", INT, NO_SIZE, NO_INDEX, NOT_NULL ),
			column( "Name", NVARCHAR, 100, NO_INDEX, NOT_NULL ) } );
		// A milestone name may repeat across project plans but not within one plan.
		db.createUniqueConstraint( db, cn, "conTblMilestones1", "tblMilestones", new String[] { "ProjectPlanId", "Name" } );
		// the upgrade to version 31 drops this constraint by its name
		db.createForeignConstraint( db, cn, "CONSd0e402", "tblProjectPlans", "CurrentMilestoneId", "tblMilestones", "MilestoneId" );
		db.createTable( db, cn, "tblMilestoneIssues", new IDatabase.Column[] {
			column( "MilestoneId", INT, NO_SIZE, INDEX, NOT_NULL ),
			column( "IssueId", INT, NO_SIZE, INDEX, NOT_NULL ) } );
		db.createTable( db, cn, "tblProjectSnapshots", new IDatabase.Column[] {
			column( "ProjectPlanId", INT, NO_SIZE, INDEX, NOT_NULL ),
			column( "SnapshotDateTime", TIMESTAMP, NO_SIZE, NO_INDEX, NOT_NULL ),
			column( "PlannedDuration", INT, NO_SIZE, NO_INDEX, NULL ),
			column( "PlannedVarianceToDesired", INT, NO_SIZE, NO_INDEX, NULL ),
			column( "PlannedVarianceToDesiredPercentage", INT, NO_SIZE, NO_INDEX, NULL ),
			column( "ActualOrExpectedVarianceToDesired", INT, NO_SIZE, NO_INDEX, NULL ),
			column( "ActualOrExpectedVarianceToDesiredPercentage", INT, NO_SIZE, NO_INDEX, NULL ) } );
		db.createTable( db, cn, "tblMilestoneSnapshots", new IDatabase.Column[] {
			column( "MilestoneId", INT, NO_SIZE, INDEX, NOT_NULL ),
			column( "SnapshotDateTime", TIMESTAMP, NO_SIZE, NO_INDEX, NOT_NULL ),
			column( "PlannedDuration", INT, NO_SIZE, NO_INDEX, NULL ) } );

		// PostgreSQL's createTable starts every identity at 1
		for ( Iterator<Map.Entry<String, Integer>> it = starts.entrySet().iterator(); it.hasNext(); )
		{
			// Runs only for tables present both in the start map and in IDENTITY_COLUMNS. For the
			// three tables the map lists for version 32, the lookup below returns null and nothing
			// is executed.
			Map.Entry<String, Integer> entry = it.next();
			String sIdentityColumn = IDENTITY_COLUMNS.get( entry.getKey() );
			if ( sIdentityColumn != null )
			{
				QueryProcedure proc = new QueryProcedure( SQL_SET_IDENTITY_START_VALUE, Connection.TRANSACTION_NONE );
				try
				{
					// Both names are lower-cased because PostgreSQL folds unquoted identifiers to
					// lower case, and pg_get_serial_sequence looks the table and column up by
					// those folded names. Example: ("tblusers", "userid", 1000).
					db.execute( cn, proc, new Object[] { entry.getKey().toLowerCase( Locale.ROOT ), sIdentityColumn.toLowerCase( Locale.ROOT ), entry.getValue() } );
				}
				finally
				{
					// Closed in finally so the procedure is released even when execute throws.
					proc.close();
				}
			}
		}

		// Runs after the sequences are set. The reference rows all carry explicit ids, which leave
		// the sequences where the loop above put them.
		insertReferenceData( db, cn );
	}

	/** identity column of each identity table createDatabase makes, by upper-case table name */
	private static final Map<String, String> IDENTITY_COLUMNS = new HashMap<String, String>();
	/**
	 * Holds only the tables that createDatabase gives an identity column; a table added to the
	 * schema with an identity needs an entry here as well as a start value.
	 */
	static
	{
		IDENTITY_COLUMNS.put( "TBLGROUPS", "GroupId" );
		IDENTITY_COLUMNS.put( "TBLCONTACTS", "ContactId" );
		IDENTITY_COLUMNS.put( "TBLUSERS", "UserId" );
		IDENTITY_COLUMNS.put( "TBLEVENTS", "EventId" );
		IDENTITY_COLUMNS.put( "TBLCOMPONENTS", "ComponentId" );
		IDENTITY_COLUMNS.put( "TBLCOMPONENTVERSIONS", "ComponentVersionId" );
		IDENTITY_COLUMNS.put( "TBLISSUETYPES", "Id" );
		IDENTITY_COLUMNS.put( "TBLISSUESEVERITYTYPES", "Id" );
		IDENTITY_COLUMNS.put( "TBLISSUES", "IssueId" );
		IDENTITY_COLUMNS.put( "TBLISSUECOMMENTS", "IssueCommentId" );
		IDENTITY_COLUMNS.put( "TBLISSUEATTACHMENTS", "IssueAttachmentId" );
		IDENTITY_COLUMNS.put( "TBLTASKS", "TaskId" );
		IDENTITY_COLUMNS.put( "TBLWORKENTRIES", "WorkEntryId" );
		IDENTITY_COLUMNS.put( "TBLPROJECTPLANS", "ProjectPlanId" );
		IDENTITY_COLUMNS.put( "TBLMILESTONES", "MilestoneId" );
	}

	private static void insert( IDatabase db, Connection cn, String sSQL, Object aoParameters[] ) throws SQLException, ApplicationException
	{
		// Every reference insert goes through this one call, so an SQLException or
		// ApplicationException from any row stops the whole of insertReferenceData.
		Utils.executeUpdateProcedureAndReturnRowCount( db, cn, sSQL, aoParameters, true );
	}

	private static void insertReferenceData( IDatabase db, Connection cn ) throws SQLException, ApplicationException
	{
		// Group -1 exists so that a user can be put in a group with no permission rows. Group 1
		// receives every permission in the loop below.
		insert( db, cn, SQL_INSERT_GROUP, new Object[] { GROUP_ID_NONE, "No permissions" } );
		insert( db, cn, SQL_INSERT_GROUP, new Object[] { GROUP_ID_ADMINISTRATORS, "Administrators" } );
		// getFields returns the public fields of Permission, inherited ones included. Only static
		// fields whose type is PermissionBase or a subtype count, so a constant of another type is
		// passed over.
		for ( Field field : Permission.class.getFields() )
		{
			if ( Modifier.isStatic( field.getModifiers() ) && PermissionBase.class.isAssignableFrom( field.getType() ) )
			{
				try
				{
					// field.get(null) reads the static value. Each permission found is granted to
					// group 1, one row per permission id.
					insert( db, cn, SQL_INSERT_GROUP_PERMISSION, new Object[] { GROUP_ID_ADMINISTRATORS,
							( (PermissionBase)field.get( null ) ).getPermissionId() } );
				}
				catch ( IllegalAccessException e )
				{
					// Reflection access failures are turned into an ApplicationException with code
					// -1, so callers see only the two checked exceptions the method declares.
					throw new ApplicationException( -1, "Permission " + field.getName() + " cannot be read.", e );
				}
			}
		}
		// Contact 1 is inserted with contact type -1 and is the ContactId given to the admin user
		// in the next insert.
		insert( db, cn, SQL_INSERT_CONTACT, new Object[] { 1, -1, "Administrator", "Admin" } );
		// The admin row stores the hash of the text "admin" from User.getMessageHash, contact 1,
		// an hourly cost of 0 and the active flag from Constants. WorkJournalLockDate is left
		// null, which the column allows.
		insert( db, cn, SQL_INSERT_USER, new Object[] { USER_ID_ADMIN, "admin", User.getMessageHash( "admin" ), GROUP_ID_ADMINISTRATORS, 1, 0,
				Constants.USER_ACTIVE_FLAG, null } );

		// Each row array is passed as is, so its elements bind in order to the placeholders. For
		// example, {1, "Bug"} gives Id 1 and Name "Bug".
		for ( Object[] row : ISSUE_TYPES )
		{
			insert( db, cn, SQL_INSERT_ISSUE_TYPE, row );
		}
		for ( Object[] row : ISSUE_SEVERITY_TYPES )
		{
			insert( db, cn, SQL_INSERT_ISSUE_SEVERITY_TYPE, row );
		}
		for ( Object[] row : ISSUE_STATE_TYPES )
		{
			insert( db, cn, SQL_INSERT_ISSUE_STATE_TYPE, row );
		}
		// Seven rows are inserted. For example, Open (1) may go to In Progress (2) or Resolved
		// (3), and Closed (4) may only go back to Open (1).
		for ( Object[] row : ISSUE_STATE_TRANSITIONS )
		{
			insert( db, cn, SQL_INSERT_ISSUE_STATE_TRANSITION, row );
		}

		// Stores "28", the SCHEMA_VERSION this method creates, under DatabaseSchemaVersion.
		GlobalProperty.setGlobalPropertyWithoutRecordingEvent( db, cn, "DatabaseSchemaVersion", Integer.toString( SCHEMA_VERSION ) );
		// Sets the digit grouping separator global property to a comma.
		GlobalProperty.setGlobalPropertyWithoutRecordingEvent( db, cn, Admin.GLOBAL_PROPERTY_DIGIT_GROUPING_SEPARATOR, "," );
	}
}
// end class CreateDb
