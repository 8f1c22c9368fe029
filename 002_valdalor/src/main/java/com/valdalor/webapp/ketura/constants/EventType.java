package com.valdalor.webapp.ketura.constants;

/**
 * The types of the events recorded in tblEvents. An alert's type is also the AlertTypeId of the
 * subscriptions to it (tblAlertSubscriptions).
 */
public class EventType
{
	public static final EventType GLOBAL_PROPERTY_CHANGED = new EventType( -17000 );

	// alerts shown on a user's home page; schema version 32 gave them these ids
	public static final EventType ALERT_MILESTONE_EXPECTED_END_DATE_IS_MORE_THAN_N_DAYS_AFTER_DESIRED_END_DATE = new EventType( -20033 );
	public static final EventType ALERT_MILESTONE_PLANNED_END_DATE_IS_MORE_THAN_N_DAYS_AFTER_DESIRED_END_DATE = new EventType( -20034 );
	public static final EventType ALERT_TASK_ADDED_TO_PENDING_LIST = new EventType( -20035 );
	public static final EventType ALERT_TASK_REMOVED_FROM_PENDING_LIST = new EventType( -20036 );
	public static final EventType ALERT_TASK_REMOVED_FROM_IN_PROGRESS_LIST = new EventType( -20037 );
	public static final EventType ALERT_ISSUE_DELETED = new EventType( -20038 );
	public static final EventType ALERT_ISSUE_ADDED_TO_MILESTONE = new EventType( -20039 );
	public static final EventType ALERT_ISSUE_REMOVED_FROM_MILESTONE = new EventType( -20040 );

	private final Integer m_eventTypeId;

	private EventType( int iEventTypeId )
	{
		m_eventTypeId = Integer.valueOf( iEventTypeId );
	}

	public Integer getEventTypeId()
	{
		return m_eventTypeId;
	}
}
// end class EventType
