package com.valdalor.appserver;

/**
 * A permission an application grants to groups of users, identified by its id in the database.
 */
public class PermissionBase
{
	private final int m_iPermissionId;

	protected PermissionBase( int iPermissionId )
	{
		m_iPermissionId = iPermissionId;
	}

	public int getPermissionId()
	{
		return m_iPermissionId;
	}
}
// end class PermissionBase
