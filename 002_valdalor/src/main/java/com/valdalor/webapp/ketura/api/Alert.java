package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.constants.EventType;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Alerts users subscribe to (tblAlertSubscriptions).
 */
public class Alert
{
	/** the alerts shown on a user's home page */
	public static final EventType HOME_PAGE_ALERTS[] = {
		EventType.ALERT_MILESTONE_EXPECTED_END_DATE_IS_MORE_THAN_N_DAYS_AFTER_DESIRED_END_DATE,
		EventType.ALERT_MILESTONE_PLANNED_END_DATE_IS_MORE_THAN_N_DAYS_AFTER_DESIRED_END_DATE,
		EventType.ALERT_TASK_ADDED_TO_PENDING_LIST,
		EventType.ALERT_TASK_REMOVED_FROM_PENDING_LIST,
		EventType.ALERT_TASK_REMOVED_FROM_IN_PROGRESS_LIST,
		EventType.ALERT_ISSUE_DELETED,
		EventType.ALERT_ISSUE_ADDED_TO_MILESTONE,
		EventType.ALERT_ISSUE_REMOVED_FROM_MILESTONE,
	};

	// one subscription of every user, not limited to an object and without parameters
	private static final String SQL_SUBSCRIBE_ALL_USERS =
			"INSERT INTO tblAlertSubscriptions (AlertTypeId, UserId, ObjectId, Parameter1, Parameter2)"
			+ " SELECT ?, UserId, NULL, NULL, NULL FROM tblUsers";

	public static void subscribeAllUsersToAllHomePageAlerts( IDatabase db, Connection cn ) throws SQLException, ApplicationException
	{
		for ( int i = 0; i < HOME_PAGE_ALERTS.length; i++ )
		{
			Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_SUBSCRIBE_ALL_USERS,
					new Object[] { HOME_PAGE_ALERTS[i].getEventTypeId() }, false );
		}
	}
}
// end class Alert
