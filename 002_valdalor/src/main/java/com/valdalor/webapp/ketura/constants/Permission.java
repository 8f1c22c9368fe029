package com.valdalor.webapp.ketura.constants;

import com.valdalor.appserver.PermissionBase;

/**
 * The permissions of Ketura; a group holds a permission when tblGroupPermissions pairs the
 * group with its id. The administrators' group is given every constant declared here.
 */
public class Permission extends PermissionBase
{
	public static final Permission PERMISSION_VIEW_ISSUES = new Permission( 1 );
	public static final Permission PERMISSION_MODIFY_ISSUES = new Permission( 2 );
	public static final Permission PERMISSION_ADD_COMMENT_TO_ISSUE = new Permission( 3 );
	public static final Permission PERMISSION_ADD_ISSUE_ATTACHMENTS = new Permission( 4 );
	public static final Permission PERMISSION_MODIFY_TASKS = new Permission( 5 );
	public static final Permission PERMISSION_MODIFY_OWN_TASKS = new Permission( 6 );
	public static final Permission PERMISSION_VIEW_MODIFY_OWN_WORK_JOURNAL = new Permission( 7 );
	public static final Permission PERMISSION_VIEW_ANY_WORK_JOURNAL = new Permission( 8 );
	public static final Permission PERMISSION_VIEW_COST = new Permission( 9 );
	public static final Permission PERMISSION_ADMINISTER_SYSTEM = new Permission( 10 );

	protected Permission( int iPermissionId )
	{
		super( iPermissionId );
	}
}
// end class Permission
