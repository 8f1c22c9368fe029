package com.valdalor.webapp.ketura.constants;

/**
 * Values stored in the database.
 */
public class Constants
{
	/** tblUsers.Active of a user who may log on */
	public static final Boolean USER_ACTIVE_FLAG = Boolean.TRUE;
	/** tblUsers.Active of a user who may not log on */
	public static final Boolean USER_INACTIVE_FLAG = Boolean.FALSE;
}
// end class Constants
