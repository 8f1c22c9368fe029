package com.valdalor.webapp.ketura.api.database;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.MSJDBCDatabaseImpl;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Alert;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.setup.CreateDb;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**   
 * This class contains methods for upgrading the schema of a Ketura database. 
 * </p> 
 */ 
public class Upgrade 
{ 

  // ----- Constants -----------------------------------------------------------------------------

  private final static String SQL_DELETE_USER_PROPERTIES_RELATED_TO_AUDIT_TRAIL_ALL_TIME_FILTER_OPTION =
                                  "DELETE FROM tblUserProperties WHERE Location = '/ketura/admin/audittrailf.xml' AND Value = 'alltime'";


  /**
   * Sets the related issue id (ObjectId2) on a single event.
   */
  private final static String SQL_UPDATE_TASK_EVENTS_WITH_ISSUE_ID = 
      "UPDATE " +
      "    tblEvents " +
      "SET " +
      "    ObjectId2 = ? " +
      "WHERE tblEvents.EventId = ?";

  /**
   * The number of 'task related events' to update in a single batch.
   */
  private final static int NUMBER_OF_TASK_RELATED_EVENTS_TO_PROCESS_IN_A_SINGLE_BATCH = 2500;

  /**
   * The WHERE clause is used to insure that the change correctly alters the value of tblEvents.ObjectId2 only once
   * on 'TASK RELATED' events in the event of this method being called more than once on any one event.
   */
  private final static String SQL_GET_TASK_RELATED_EVENTS_WITHOUT_RELATED_ISSUE =
      "SELECT " +
      "    tblTasks.IssueId, " +
      "    tblEvents.EventId " +
      "FROM " +
      "    tblEvents " +
      "        INNER JOIN tblTasks ON tblEvents.ObjectId = tblTasks.TaskId " +
      "WHERE " +
      "    tblEvents.EventTypeId <= -13000 " +
      "    AND tblEvents.EventTypeId >= -13006 " +
      "    AND tblEvents.ObjectId2 IS NULL";

  /**
   * Set the IsCurrent flag to true on all milestones up to and including the CurrentMilestoneId defined on a project plan.
   */
  private final static String SQL_TO_UPDATE_CURRENT_MILESTONE_FLAGS = 
      "UPDATE tblMilestones " + 
      "SET " + 
      "    IsCurrent = 1 " +
      "WHERE " +
      "    tblMilestones.MilestoneId IN " +
      "    ( " +
      "        SELECT " +
      "            tblMilestones.MilestoneId " +
      "        FROM " +
      "            tblMilestones " +
      "        INNER JOIN tblProjectPlans ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId " +
      "        LEFT JOIN tblMilestones as tblCurrentMilestone ON tblProjectPlans.CurrentMilestoneId = tblCurrentMilestone.MilestoneId " +
      "        WHERE " +
      "            tblMilestones.MilestoneOrder <= tblCurrentMilestone.MilestoneOrder " +
      "    )";

  /**
   * Updates the EventTypeId of events to a new value
   */
  private final static String SQL_TO_UPDATE_EVENT_TYPE_ID_IN_TBL_EVENTS =
      "UPDATE tblEvents SET EventTypeId = ? WHERE EventTypeId = ?"; 

  /**
   * Remove transitions with ToState = FromState
   */
  private final static String SQL_TO_DELETE_INVALID_ISSUE_STATE_TRANSITIONS =
      "DELETE FROM tblIssueStateTransitions WHERE ToState = FromState";
  
  /**
   * Inserts a row into the tblContacts table
   */
  private final static String SQL_CREATE_CONTACT = 
      "INSERT INTO tblContacts (ContactId, ContactTypeId, FirstName,  LastName)" +
      " VALUES (?, ?, ?, ?)";
  
  /**
   * Inserts a row into the tblUsers table
   */
  private final static String SQL_CREATE_USER = 
      "INSERT INTO tblUsers " +
      "(UserId, UserName, PasswordHash, GroupId, ContactId, HourlyCost, Active, WorkJournalLockDate)" +
      " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";


  // ----- Methods -------------------------------------------------------------------------------
  
  
  /**
   * Performs a schema upgrade on the database represented by the given connection from the version specified.
   * Note: This method requires a connection that is in auto-commit = false mode.
   * 
   * @param database The object that provides access to the database
   * @param connection The connection with auto commit set to false
   * @param originalSourceSchemaVersion The schema version the database currently has
   * @throws ApplicationException If the upgrade fails
   */
  public static final void upgradeSchemaFromVersion(IDatabase database,
                                                    Connection connection,
                                                    int    originalSourceSchemaVersion) throws ApplicationException
  {
    try
    {
      // Each of the following CASE statements upgrades from one version to the next version
      // and falls through to the following one.
      switch(originalSourceSchemaVersion)
      {
        // The cases deliberately have no break, so starting at originalSourceSchemaVersion runs every
        // step from it up to 38 in order. For example, 35 runs the 35 to 36, 36 to 37 and 37 to 38 steps. A
        // new version needs a new case after case 37's step, with the break moved down and the
        // number in setDatabaseSchemaVersionGlobalPropertyToCurrentVersion raised to match.
        case 28:
          
          upgradeSchemaFromVersion28ToVersion29(database, connection);
        
        case 29:
          
          upgradeSchemaFromVersion29ToVersion30(database, connection);
          
        case 30:
          
          upgradeSchemaFromVersion30ToVersion31(database, connection, originalSourceSchemaVersion);

        case 31:
          
          upgradeSchemaFromVersion31ToVersion32(database, connection);

        case 32:
          
          upgradeSchemaFromVersion32ToVersion33(database, connection);

        case 33:
          
          upgradeSchemaFromVersion33ToVersion34(database, connection);

        case 34:
          
          upgradeSchemaFromVersion34ToVersion35(database, connection);
          
        case 35:
          
          upgradeSchemaFromVersion35ToVersion36(database, connection);

        case 36:
          
          upgradeSchemaFromVersion36ToVersion37(database, connection);

        case 37:
          
          upgradeSchemaFromVersion37ToVersion38(database, connection);
          // Stops the chain before case 38 and default. Falling into default would throw after a
          // successful upgrade.
          break;

        case 38:
          
          // A database already at 38 runs no steps, but the version property is still written
          // below.
          break;
          
        default:
          // Any version below 28 or above 38 ends here, before the version property is touched.
          throw new ApplicationException(-10000, "Attempt has been made to upgrade an unknown database schema version.");
      }
      
      // At this point we indicate the database is up to the current schema version.
      setDatabaseSchemaVersionGlobalPropertyToCurrentVersion(database, connection);
    }
    catch(ApplicationException exception)
    {
      // Several steps commit their own work. When a later step fails, the changes already
      // committed stay while DatabaseSchemaVersion keeps its old value, and the next run starts
      // again from that value. Both exception types leave with code -11045 and the original
      // exception as the cause.
      throw new ApplicationException(-11045, exception);
    }
    catch(SQLException exception)
    {
      throw new ApplicationException(-11045, exception);
    }
  }

    
  /**
   * Records 38 as the schema version without recording an event.
   */
  private static void setDatabaseSchemaVersionGlobalPropertyToCurrentVersion(IDatabase database,
                                                                             Connection connection) throws ApplicationException, SQLException
  {
    // Must equal the version that the last case in the switch reaches, since 38 appears both here
    // and in that switch. No commit follows this call within this class.
    GlobalProperty.setGlobalPropertyWithoutRecordingEvent(database, connection, "DatabaseSchemaVersion", Integer.toString(38));
  }
  
  
  private static void upgradeSchemaFromVersion28ToVersion29(IDatabase database,
                                                            Connection connection) throws ApplicationException, SQLException
  {
    // Only sets the CurrencyAccuracy property to "0", and no event is recorded for it.
    GlobalProperty.setGlobalPropertyWithoutRecordingEvent(database, connection, "CurrencyAccuracy", "0");
  }
  
  
  /**
   * Adds PlannedStartDateTime to both snapshot tables, drops the duration and variance columns,
   * and drops tblPriorTasks. This step does not commit itself; its changes are committed by the
   * next step that does.
   */
  private static void upgradeSchemaFromVersion29ToVersion30(IDatabase database,
                                                            Connection connection) throws ApplicationException, SQLException
  {
    database.addColumn(database, connection, "tblProjectSnapshots", "PlannedStartDateTime", IDatabase.COLUMN_TYPE_TIMESTAMP, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_NONE, true, IDatabase.NO_DEFAULT_VALUE);
    database.addColumn(database, connection, "tblMilestoneSnapshots", "PlannedStartDateTime", IDatabase.COLUMN_TYPE_TIMESTAMP, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_NONE, true, IDatabase.NO_DEFAULT_VALUE);
    database.dropColumn(database, connection, "tblProjectSnapshots", "PlannedDuration");
    database.dropColumn(database, connection, "tblProjectSnapshots", "PlannedVarianceToDesired");
    database.dropColumn(database, connection, "tblProjectSnapshots", "PlannedVarianceToDesiredPercentage");
    database.dropColumn(database, connection, "tblProjectSnapshots", "ActualOrExpectedVarianceToDesired");
    database.dropColumn(database, connection, "tblProjectSnapshots", "ActualOrExpectedVarianceToDesiredPercentage");
    database.dropColumn(database, connection, "tblMilestoneSnapshots", "PlannedDuration");
    database.dropTables(database, connection, new String[] { "tblPriorTasks" });
  }


  /**
   * Adds event columns and tblAlertSubscriptions, replaces tblProjectPlans.CurrentMilestoneId with
   * tblMilestones.IsCurrent and subscribes all users to all home page alerts. It commits three
   * times, so a failure after the first commit leaves the earlier parts in place.
   */
  private static void upgradeSchemaFromVersion30ToVersion31(IDatabase database,
                                                            Connection connection,
                                                            int originalSourceSchemaVersion) throws ApplicationException, SQLException
  {
    // ObjectId2, added here, is the column that the 32 to 33 step later fills for task events.
    database.addColumn(database, connection, "tblEvents", "ForUserId", IDatabase.COLUMN_TYPE_INT, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_ASC, true, IDatabase.NO_DEFAULT_VALUE);
    database.addColumn(database, connection, "tblEvents", "Cleared", IDatabase.COLUMN_TYPE_BIT, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_ASC, true, IDatabase.NO_DEFAULT_VALUE);
    database.addColumn(database, connection, "tblEvents", "Parameter1", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 64, IDatabase.INDEX_NONE, true, IDatabase.NO_DEFAULT_VALUE);
    database.addColumn(database, connection, "tblEvents", "Parameter2", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 64, IDatabase.INDEX_NONE, true, IDatabase.NO_DEFAULT_VALUE);
    database.addColumn(database, connection, "tblEvents", "ObjectId2", IDatabase.COLUMN_TYPE_INT, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_NONE, true, IDatabase.NO_DEFAULT_VALUE);
    database.addColumn(database, connection, "tblEvents", "Info1", IDatabase.COLUMN_TYPE_NATIONAL_TEXT, 255, IDatabase.INDEX_NONE, true, IDatabase.NO_DEFAULT_VALUE);
    database.addColumn(database, connection, "tblEvents", "Info2", IDatabase.COLUMN_TYPE_NATIONAL_TEXT, 255, IDatabase.INDEX_NONE, true, IDatabase.NO_DEFAULT_VALUE);
    
    IDatabase.Column atiColumn = new IDatabase.Column("AlertTypeId", IDatabase.COLUMN_TYPE_INT, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE);
    IDatabase.Column uiColumn  = new IDatabase.Column("UserId", IDatabase.COLUMN_TYPE_INT, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_ASC, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE);
    IDatabase.Column oiColumn  = new IDatabase.Column("ObjectId", IDatabase.COLUMN_TYPE_INT, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_ASC, true, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE);
    IDatabase.Column p1Column  = new IDatabase.Column("Parameter1", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 64, IDatabase.INDEX_ASC, true, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE);
    IDatabase.Column p2Column  = new IDatabase.Column("Parameter2", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 64, IDatabase.INDEX_ASC, true, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE);
    
    database.createTable(database, connection, "tblAlertSubscriptions", new IDatabase.Column[] {atiColumn, uiColumn, oiColumn, p1Column, p2Column });
    // Needs tblUsers.UserId to exist. Afterwards every UserId in tblAlertSubscriptions must match
    // a user.
    database.createForeignConstraint(database, connection, "conTblAlertSubscriptions1", "tblAlertSubscriptions", "UserId", "tblUsers", "UserId");

    // ACTION: Commit the changes thus far, specifically the addition of the new table
    database.commit(connection);
    
    // ACTION: On SQL Server (MSJDBC) only, alter the column types of tblEvents.FieldName and tblEvents.UserName
    if (database.getClass().getName().equals(MSJDBCDatabaseImpl.class.getName()))
    {
      // Other database implementations keep their existing types for these two columns. The exact
      // class name is compared, so a subclass of MSJDBCDatabaseImpl does not take this branch.
      database.alterColumnType(database, connection, "tblEvents", "FieldName", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 128);      
      database.alterColumnType(database, connection, "tblEvents", "UserName", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 32);      
    }

    // ACTION: Now add the IsCurrent column to the tblMilestones table with a default value of 0
    database.addColumn(database, connection, "tblMilestones", "IsCurrent", IDatabase.COLUMN_TYPE_BIT, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_ASC, false, 0);
    
    // ACTION: Now we commit the addition of the column - before we continue on
    database.commit(connection);     

    // ACTION: Flag every milestone up to and including the current milestone of its project plan as current
    com.valdalor.webapp.ketura.api.Utils.executeUpdateProcedureAndReturnRowCount(database, 
                                                      connection,
                                                      SQL_TO_UPDATE_CURRENT_MILESTONE_FLAGS,
                                                      null,
                                                      false);
    
    // Drop the foreign constraint on tblProjectPlans.CurrentMilestoneId, trying each of its known constraint names.
    boolean hasCurrentMileStoneIdForeignConstraintBeenDropped;
    // CurrentMilestoneId must still exist when the IsCurrent update above runs, because that
    // update reads it. The constraint on it has to go before the column can be dropped below.
    // Three constraint names are tried in order, and the first success stops the chain. Any
    // exception from an attempt, whatever its cause, just moves on to the next name.
    try
    {
      database.dropConstraint(database, connection, "tblProjectPlans", "CONSd0e402");
      hasCurrentMileStoneIdForeignConstraintBeenDropped = true;
    }
    catch(Exception exception)
    {
      try
      {
        database.dropConstraint(database, connection, "tblProjectPlans", "CONSd0e408");
        hasCurrentMileStoneIdForeignConstraintBeenDropped = true;
      }
      catch(Exception exception2)
      {
        try
        {
          database.dropConstraint(database, connection, "tblProjectPlans", "CONSd0e411");
          hasCurrentMileStoneIdForeignConstraintBeenDropped = true;
        }
        catch(Exception exception3)
        {
          hasCurrentMileStoneIdForeignConstraintBeenDropped = false;
        }
      }
    }
    // Reached only when all three drop attempts threw, so the upgrade stops before the column is
    // dropped. upgradeSchemaFromVersion rewraps the -10000 code as -11045.
    if (!hasCurrentMileStoneIdForeignConstraintBeenDropped)
    {
      throw new ApplicationException(-10000, "The expected constraint on tblProjectPlans.CurrentMilestoneId did not exist.");
    }
    
    // ACTION: Now drop the CurrentMilestoneId field on tblProjectPlans
    database.dropColumn(database, connection, "tblProjectPlans", "CurrentMilestoneId");
    
    // ACTION: Subscribe all users to all home page alerts
    Alert.subscribeAllUsersToAllHomePageAlerts(database, connection);
    
    // ACTION: Add the foreign constraint from tblMilestones.ProjectPlanId to tblProjectPlans.ProjectPlanId
    database.createForeignConstraint(database, connection, "conTblMilestones2", "tblMilestones", "ProjectPlanId", "tblProjectPlans", "ProjectPlanId");

    // ACTION: Add the new configurable property to tblGlobalProperties
    GlobalProperty.setGlobalProperty(database, connection, null, "AutomaticallyCreateTopicForNewProjects", "true");

    // Commits the milestone flag update, the column drop, the alert subscriptions, the new
    // constraint and the global property as one unit.
    database.commit(connection);
  }
  
  

  /**
   * Adds tblScms, tblChangeSets, tblChanges and tblIssueChangeSets, renumbers the changed event
   * types and adds the check constraint on issue state transitions.
   */
  private static void upgradeSchemaFromVersion31ToVersion32(IDatabase database,
                                                            Connection connection) throws ApplicationException, SQLException
  {
    // Keys of this map are upper-case table names, e.g. "TBLSCMS". The identity start values come
    // from the same map that CreateDb supplies.
    HashMap tableNamesToIdentityDefaultStartValues = CreateDb.getMapOfTableNamesAndIdentityDefaultStartValues();
    
    // Create the tblScms table.
    //
    database.createTable(database, connection, "tblScms", 
                            new IDatabase.Column[]
                            {
                              new IDatabase.Column("ScmId", IDatabase.COLUMN_TYPE_INT, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_NONE, false, true, (Integer) tableNamesToIdentityDefaultStartValues.get("TBLSCMS"), false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("Type", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 64, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("Name", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 64, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("Username", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 32, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("Password", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 32, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("ServerAddress", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 255, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("ExecutableLocation", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 255, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("LastChecked", IDatabase.COLUMN_TYPE_BIG_INT, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_ASC, true, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("WebInterfaceId", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 255, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("WebInterfaceField1", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 255, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("WebInterfaceField2", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 255, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("WebInterfaceField3", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 255, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("WebInterfaceField4", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 255, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                            });
    
    // Create the tblChangeSets table.
    //
    database.createTable(database, connection, "tblChangeSets", 
                            new IDatabase.Column[]
                            {
                              new IDatabase.Column("ChangeSetId", IDatabase.COLUMN_TYPE_INT, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_NONE, false, true, (Integer) tableNamesToIdentityDefaultStartValues.get("TBLCHANGESETS"), false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("ScmId", IDatabase.COLUMN_TYPE_INT, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("ScmChangeSetId", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 32, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("Comment", IDatabase.COLUMN_TYPE_NATIONAL_TEXT, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("Submitter", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 32, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("SubmissionTimestamp", IDatabase.COLUMN_TYPE_TIMESTAMP, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_ASC, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE)
                            });
    
    // Add the foreign constraint to the table
    //
    database.createForeignConstraint(database, connection, "conTblChangeSets1", "tblChangeSets", "ScmId", "tblScms", "ScmId");
    
    // Add the two column unique constraint on the table
    //
    database.createUniqueConstraint(database, connection, "conTblChangeSets2", "tblChangeSets", new String[] {"ScmId", "ScmChangeSetId"});

    
    // Create the tblChanges table 
    //
    database.createTable(database, connection, "tblChanges", 
                            new IDatabase.Column[]
                            {
                              new IDatabase.Column("ChangeId", IDatabase.COLUMN_TYPE_INT, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_NONE, false, true, (Integer) tableNamesToIdentityDefaultStartValues.get("TBLCHANGES"), false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("ChangeSetId", IDatabase.COLUMN_TYPE_INT, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_ASC, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("ScmPath", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 2048, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                            }
                         );

    // Add the foreign constraint to the table
    //
    database.createForeignConstraint(database, connection, "conTblChanges1", "tblChanges", "ChangeSetId", "tblChangeSets", "ChangeSetId");

    
    // Create the tblIssueChangeSets table
    //
    database.createTable(database, connection, "tblIssueChangeSets", 
                            new IDatabase.Column[]
                            {
                              new IDatabase.Column("IssueId", IDatabase.COLUMN_TYPE_INT, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_NONE, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                              new IDatabase.Column("ChangeSetId", IDatabase.COLUMN_TYPE_INT, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, IDatabase.INDEX_ASC, false, false, IDatabase.IS_NOT_IDENTITY, false, IDatabase.NO_DEFAULT_VALUE),
                            }
                         );

    // Add the foreign constraints to the table
    //
    database.createForeignConstraint(database, connection, "conTblIssueChangeSets1", "tblIssueChangeSets", "IssueId", "tblIssues", "IssueId");
    // Creation order matters. tblScms must exist before tblChangeSets refers to it, and
    // tblChangeSets must exist before tblChanges and tblIssueChangeSets refer to it.
    database.createForeignConstraint(database, connection, "conTblIssueChangeSets2", "tblIssueChangeSets", "ChangeSetId", "tblChangeSets", "ChangeSetId");

    // Add two column unique constraint (allows the same change set to be associated to an issue only once)
    //
    database.createUniqueConstraint(database, connection, "conTblIssueChangeSets3", "tblIssueChangeSets", new String[] {"IssueId", "ChangeSetId"});
    

    // Update the events in tblEvents whose EventTypeId has changed
    //
    com.valdalor.webapp.ketura.api.Utils.executeBatchUpdateProcedureAndReturnRowCounts(database,
                                                            connection,
                                                            SQL_TO_UPDATE_EVENT_TYPE_ID_IN_TBL_EVENTS,
                                                            new Object [] [] 
                                                              {
                                                                { EventType.ALERT_ISSUE_DELETED.getEventTypeId(), new Integer(-20030) },
                                                                { EventType.ALERT_ISSUE_ADDED_TO_MILESTONE.getEventTypeId(), new Integer(-20031) },
                                                                { EventType.ALERT_ISSUE_REMOVED_FROM_MILESTONE.getEventTypeId(), new Integer(-20032) },
                                                                { EventType.ALERT_TASK_ADDED_TO_PENDING_LIST.getEventTypeId(), new Integer(-20027) },
                                                                { EventType.ALERT_TASK_REMOVED_FROM_PENDING_LIST.getEventTypeId(), new Integer(-20028) },
                                                                { EventType.ALERT_TASK_REMOVED_FROM_IN_PROGRESS_LIST.getEventTypeId(), new Integer(-20029) },
                                                                { EventType.ALERT_MILESTONE_EXPECTED_END_DATE_IS_MORE_THAN_N_DAYS_AFTER_DESIRED_END_DATE.getEventTypeId(), new Integer(-20025) },
                                                                { EventType.ALERT_MILESTONE_PLANNED_END_DATE_IS_MORE_THAN_N_DAYS_AFTER_DESIRED_END_DATE.getEventTypeId(), new Integer(-20026) }
                                                              },
                                                            false);

    // Delete invalid data from tblIssueStateTransitions (i.e. FromState = ToState) before adding the constraint below
    //
    com.valdalor.webapp.ketura.api.Utils.executeUpdateProcedureAndReturnRowCount(database, connection, SQL_TO_DELETE_INVALID_ISSUE_STATE_TRANSITIONS, null, false);
    
    // Create a constraint to insure that a transition from one state to the same state is invalid.
    //
    database.createCheckConstraint(database, connection, "conTblIssueStateTransitions5", "tblIssueStateTransitions", "FromState <> ToState");
    
    // Persist the above changes
    //
    database.commit(connection);
  }
  

  /**
   * Fills tblEvents.ObjectId2 with the IssueId of the task each task event refers to (EventTypeId
   * -13006 to -13000). The query selects only rows whose ObjectId2 is still NULL, so running this
   * step again after a partial failure picks up only the events not yet written. Work is committed
   * every 2500 rows. For 6000 matching events, two batches of 2500 are committed inside the loop
   * and the remaining 1000 after it.
   */
  private static void upgradeSchemaFromVersion32ToVersion33(IDatabase database,
                                                            Connection connection) throws ApplicationException, SQLException
  { 
    // Task related events have EventTypeIds from -13006 to -13000. Fill in the associated issue id (ObjectId2)
    // on those events that don't yet have one, committing in batches.
    //
    final QueryProcedure procedure = new QueryProcedure(SQL_GET_TASK_RELATED_EVENTS_WITHOUT_RELATED_ISSUE, Connection.TRANSACTION_NONE);
    // Sized to one batch and reused. It is cleared after each flush, so it never holds more than
    // 2500 rows.
    final ArrayList<Object[]> eventRows = new ArrayList<Object[]>(NUMBER_OF_TASK_RELATED_EVENTS_TO_PROCESS_IN_A_SINGLE_BATCH);

    try
    {
      // The result set is walked while batches are written and committed on the same connection.
      database.execute(connection, procedure, null);
      
      ResultSetRowWalker rowWalker = procedure.getResultSetRowWalker(database);
      // Column positions are looked up once by name rather than relying on the order of the select
      // list.
      int issueIdIndex = rowWalker.getRowObjectArrayIndexFromColumn("IssueId");
      int eventIdIndex = rowWalker.getRowObjectArrayIndexFromColumn("EventId");
      
      while(rowWalker.next())
      {
        Object [] row = rowWalker.getRow();
        
        Integer issueToBeUsed = (Integer)row[issueIdIndex];
        Integer eventIdToBeUpdated = (Integer)row[eventIdIndex];
        
        // Order must be IssueId then EventId, matching the two placeholders of
        // SQL_UPDATE_TASK_EVENTS_WITH_ISSUE_ID (ObjectId2 first, then EventId).
        eventRows.add(new Object [] { issueToBeUsed, eventIdToBeUpdated });
        
        // An equality test is enough because the list is emptied at exactly this size.
        if(eventRows.size() == NUMBER_OF_TASK_RELATED_EVENTS_TO_PROCESS_IN_A_SINGLE_BATCH)
        {
          com.valdalor.webapp.ketura.api.Utils.executeBatchUpdateProcedureAndReturnRowCounts(database, connection, SQL_UPDATE_TASK_EVENTS_WITH_ISSUE_ID, eventRows.toArray(new Object[eventRows.size()][]), true);
          database.commit(connection);
          eventRows.clear();
        }
      }
    }
    finally
    {
      // Runs even when a batch update throws. In that case the rows gathered since the last commit
      // are not written, because the exception skips the tail flush below.
      procedure.close();
    }

    // Ensure remaining rows are processed.
    if (eventRows.size() > 0)
    {
      // Writes the remainder of fewer than 2500 rows. It is skipped when no rows matched or when
      // the total was an exact multiple of 2500.
      com.valdalor.webapp.ketura.api.Utils.executeBatchUpdateProcedureAndReturnRowCounts(database, connection, SQL_UPDATE_TASK_EVENTS_WITH_ISSUE_ID, eventRows.toArray(new Object[eventRows.size()][]), true);
      database.commit(connection);
    }
  }
  

  /**
   * Upgrades the schema from version 33 to version 34.
   */
  private static void upgradeSchemaFromVersion33ToVersion34(IDatabase database,
                                                            Connection connection) throws ApplicationException, SQLException
  {
    // Add the description column to tblTasks table
    //
    database.addColumn(database, connection, "tblTasks", "Description", IDatabase.COLUMN_TYPE_NATIONAL_TEXT, 15728640, IDatabase.INDEX_NONE, false, "");
  }
  
  /**
   * Upgrades the schema from version 34 to version 35.
   */
  private static void upgradeSchemaFromVersion34ToVersion35(IDatabase database,
                                                            Connection connection) throws ApplicationException, SQLException
  {
    // If MSJDBC then turn on identity column insertion for tblContacts table
    //
    if (database.getClass().getName().equals(MSJDBCDatabaseImpl.class.getName()))
    {
      ((MSJDBCDatabaseImpl)database).setIdentityInsert(database, connection, "tblContacts", true);
    }

    // Create the contact for the 'user performing action' user
    //
    com.valdalor.webapp.ketura.api.Utils.executeUpdateProcedureAndReturnRowCount(database, 
                                                      connection, 
                                                      SQL_CREATE_CONTACT, 
                                                      new Object[]
                                                                 {
                                                                   new Integer(-3),
                                                                   new Integer(-1),
                                                                   "User Performing Action",
                                                                   "User",
                                                                 },
                                                      true);

    // If MSJDBC then turn off identity column insertion for tblContacts table then turn on identity insertion for tblusers
    //
    if (database.getClass().getName().equals(MSJDBCDatabaseImpl.class.getName()))
    {
      ((MSJDBCDatabaseImpl)database).setIdentityInsert(database, connection, "tblContacts", false);
      ((MSJDBCDatabaseImpl)database).setIdentityInsert(database, connection, "tblUsers", true);
    }
    
    // Create the inactive 'user performing action' user
    //
    com.valdalor.webapp.ketura.api.Utils.executeUpdateProcedureAndReturnRowCount(database, 
                                                      connection, 
                                                      SQL_CREATE_USER,
                                                      new Object[] 
                                                                {  
                                                                  new Integer(998),
                                                                  "userperformingaction",
                                                                  User.getMessageHash(""),
                                                                  new Integer(-1),
                                                                  new Integer(-3),
                                                                  new Integer(5000),
                                                                  Constants.USER_INACTIVE_FLAG,
                                                                  DateUtils.getStartOfDay(DateUtils.getNewUTCGregorianCalendar(Admin.getTimestampOfEarliestUseOfDatabase(database, connection))),
                                                                },
                                                      true);
    
    // If MSJDBC then turn off identity column insertion for tblUsers table
    //
    if (database.getClass().getName().equals(MSJDBCDatabaseImpl.class.getName()))
    {
      ((MSJDBCDatabaseImpl)database).setIdentityInsert(database, connection, "tblUsers", false);
    }
  }

  
  /**
   * Upgrades the schema from version 35 to version 36.
   */
  private static void upgradeSchemaFromVersion35ToVersion36(IDatabase database,
                                                            Connection connection) throws ApplicationException, SQLException
  {
    // If MSJDBC then upgrade the tblIssueAttachments column ContentType
    //
    if (database.getClass().getName().equals(MSJDBCDatabaseImpl.class.getName()))
    {
      // Runs only on SQL Server. The 37 to 38 step applies the same change on every database, so
      // SQL Server databases starting at 35 or earlier get this alteration twice.
      database.alterColumnType(database, connection, "tblIssueAttachments", "ContentType", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 255);
    }
  }

  
  /**
   * Upgrades the schema from version 36 to version 37.
   */
  private static void upgradeSchemaFromVersion36ToVersion37(IDatabase database,
                                                            Connection connection) throws ApplicationException, SQLException 
  {
    // Delete the 'alltime' user properties saved for the audittrailf.xml page
    //
    com.valdalor.webapp.ketura.api.Utils.executeUpdateProcedureAndReturnRowCount(database,
                                                      connection,
                                                      SQL_DELETE_USER_PROPERTIES_RELATED_TO_AUDIT_TRAIL_ALL_TIME_FILTER_OPTION,
                                                      null,
                                                      false);
    // The 33 to 34, 34 to 35 and 35 to 36 steps do not commit. Any chain that runs them also runs
    // this step, so their changes are committed here together with this delete.
    database.commit(connection);
  }

  
  /**
   * Upgrades the schema from version 37 to version 38.
   */
  private static void upgradeSchemaFromVersion37ToVersion38(IDatabase database,
                                                            Connection connection) throws ApplicationException, SQLException
  {
    // Upgrade the tblIssueAttachments column ContentType
    //
    database.alterColumnType(database, connection, "tblIssueAttachments", "ContentType", IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING, 255);
    // This is the last commit made in this class before the version property is written.
    database.commit(connection);
  }
  
}
