/*
 * Produces an XML record set of work-journal entries for a SAX content handler: a fixed schema
 * block first, then rows from one nested SQL query. getRequiredPermissions picks the permission
 * needed, and it is stricter when the request names a user other than the caller. generateSAX
 * writes the schema and returns early for schema-only calls. Otherwise it resolves the date range,
 * the hidden columns and the sort direction, then hands a SortableQueryProcedure and the values
 * from getSQLParameters to XMLSAXAddData.addRecordsFromProcedure. The query's 21 placeholders must
 * stay in step with both arrays getSQLParameters builds: one for the user and date view, one for a
 * single task or issue.
 */
package com.valdalor.webapp.ketura.xmlgen.workjournal;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Holds no instance fields, so each call depends only on its arguments and the static constants.
 */
public class WorkJournal implements IXMLSAXRecordsetGenerator 
{
	public static final PermissionBase[] PERMISSIONS_TO_VIEW_OWN_WORK_JOURNAL = {Permission.PERMISSION_VIEW_MODIFY_OWN_WORK_JOURNAL};
	public static final PermissionBase[] PERMISSIONS_TO_VIEW_ANY_WORK_JOURNAL = {Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL};
	
	/**
	 * Has a single entry: both column names joined by a comma in one string, the same ascending
	 * value the sort assertion in generateSAX accepts.
	 */
	private static final String[] PERMITTED_SORT_BY_VALUES = {"StartDateTime,EndDateTime"};

	private static final String COLNAME_TOTAL_COST = "WorkEntryDurationCost";
	/**
	 * Names only the computed duration cost column; generateSAX passes this list to the formatter
	 * when the caller lacks cost permission.
	 */
	private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST = {COLNAME_TOTAL_COST};
	
	// Work entry list; the placeholders are bound in order by getSQLParameters.
	private static final String SQL_WORK_ENTRY_LIST =

		"SELECT \t\t"+
		"vw3.WorkEntryId AS WorkEntryId, \t\t"+
		"vw3.TaskId,\t \t\t"+
		"vw3.StartDateTime, \t\t"+
		"vw3.EndDateTime, \t\t"+
		"vw3.Duration, \t\t"+
		"vw3.UserId,\t \t\t"+
		"vw3.UserName,\t\t\t"+
		"CAST(vw3.Timed AS INT) AS Timed, \t\t"+
		"(vw3.HourlyCost  * CAST(vw3.Duration AS BIGINT)) AS WorkEntryDurationCost, \t\t"+
		"vw3.TaskSummary,         "+
		"vw3.TaskComplete, \t\t"+
		"tblIssues.IssueId AS IssueId,\t \t\t"+
		"tblIssues.Summary AS IssueSummary,  \t\t"+
		"tblIssues.ComponentId As ComponentId,         "+
		"tblComponents.Name As ComponentName,         "+
		"tblIssueStateTypes.IsActive,\t\t"+
		"IF (vw3.EndDateTime < vw3.WorkJournalLockDate, 1, 0) AS WorkJournalLocked,       "+
		"vw3.AssignedUserId    "+
		"FROM ( \t\t"+
		"SELECT \t\t\t"+
		"vw2.*, \t\t\t"+
		"tblTasks.IssueId, \t\t\t"+
		"tblTasks.Summary AS TaskSummary,           "+
		"CAST(tblTasks.Complete AS INT) AS TaskComplete,           "+
		"tblTasks.AssignedUserId \t\t"+
		"FROM ( \t\t\t"+
		"SELECT \t\t\t\t"+
		"vw1.*, \t\t\t\t"+
		"WorkEntryId AS WorkEntryId,               "+
		"tblWorkEntries.Timed, \t\t\t\t"+
		"TaskId,\t \t\t\t\t"+
		"StartDateTime,\t \t\t\t\t"+
		"EndDateTime, \t\t\t\t"+
		"Duration \t\t\t"+
		"FROM ( \t\t\t\t"+
		"SELECT \t\t\t\t\t"+
		"tblUsers.UserId,\t \t\t\t\t\t"+
		"tblUsers.UserName, \t\t\t\t\t"+
		"tblUsers.HourlyCost,\t\t\t\t\t"+
		"tblUsers.WorkJournalLockDate \t\t\t"+
		"FROM \t\t\t\t"+
		"tblUsers \t\t\t"+
		"WHERE \t\t\t\t"+
		"IFNOTNULL(?, ~tblUsers.UserId = ?~)) AS vw1 \t\t\t\t"+
		"INNER JOIN tblWorkEntries ON IFNOTNULL(?, ~TaskId = ?~) AND vw1.UserId = tblWorkEntries.UserId  AND (IFNOTNULL(?, ~(tblWorkEntries.StartDateTime >= ? AND tblWorkEntries.StartDateTime <= ?)\t\t\t\t"+
		"OR (tblWorkEntries.EndDateTime >= ? AND tblWorkEntries.EndDateTime <= ?)~)) \t\t\t"+
		") AS vw2\t\t \t\t\t"+
		"LEFT JOIN tblTasks ON vw2.TaskId = tblTasks.TaskId \t\t"+
		") AS vw3 \t\t"+
		"LEFT JOIN tblIssues ON vw3.IssueId  = tblIssues.IssueId       "+
		"LEFT JOIN tblIssueStateTypes ON tblIssueStateTypes.State=tblIssues.State       "+
		"LEFT JOIN tblComponents ON tblComponents.ComponentId=tblIssues.ComponentId       "+
		"LEFT JOIN ( \t\t"+
		"SELECT \t\t\t\t"+
		"tblMilestones.ProjectPlanId, \t\t\t\t"+
		"tblMilestones.MilestoneId, \t\t\t\t"+
		"tblMilestoneIssues.IssueId  \t\t\t"+
		"FROM tblMilestones \t\t\t"+
		"INNER JOIN tblMilestoneIssues ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId  \t\t"+
		"WHERE tblMilestones.ProjectPlanId = ? OR tblMilestones.MilestoneId = ?  \t"+
		"  ) AS vw4 ON  tblIssues.IssueId = vw4.IssueId \t"+
		"WHERE \t"+
		"   IFNOTNULL(?, ~vw3.IssueId = ?~) AND        "+
		"IFNOTNULL(?, ~vw4.ProjectPlanId = ?~) AND        "+
		"IFNOTNULL(?, ~vw4.MilestoneId = ?~) AND        "+
		"IFNOTNULL(?, ~tblComponents.ComponentId = ?~) AND        "+
		"IFNOTNULL(?, ~tblIssues.State = ?~)";


	/**
	 * Returns the view-any permission only when the data item yields a user id different from the
	 * logged-on user's. For example, caller 5 asking for 7 needs view-any, while asking for 5 or
	 * giving no id needs view-own.
	 */
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, KtDataItem dataItem) throws ApplicationException 
	{
		// May be null, and null falls through to the own-journal permission.
		Integer attributeValueAsInteger = XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, dataItem);
		
		if (attributeValueAsInteger != null && (User.getLoggedOnUserId(request).intValue() != attributeValueAsInteger.intValue()))
			return PERMISSIONS_TO_VIEW_ANY_WORK_JOURNAL;
		else
			return PERMISSIONS_TO_VIEW_OWN_WORK_JOURNAL;
	}

	public void generateSAX(
			IDatabase database, 
			Connection connection,
			KtDataItem dataItem, 
			ContentHandler contentHandler, 
			ServletContext servletContext,						
			HttpServletRequest request,
			HttpServletResponse response, 
			int maxRecords,  
			int maxRecordsInPage, 
			boolean schemaOnly) throws ApplicationException, SQLException, SAXException 
	{
		SortableQueryProcedure recordSetProcedure;
		String userPropertySortBy;
		ValueVerifier.DateRange dateRangeOfRequest;
		String[] columnNamesNotToOutput;
					
		// The schema is written before the schemaOnly check, so a schema-only call emits exactly
		// these items and does no request parsing or query.
		XMLSAXAddData.startSchemaElement(contentHandler);
		XMLSAXAddData.addSchemaItem(contentHandler, "UserId", FieldDisplaySizes.SIZE_INTEGER);				
		XMLSAXAddData.addSchemaItem(contentHandler, "UserName", 32);	
		XMLSAXAddData.addSchemaItem(contentHandler, "TaskId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(contentHandler, "ComponentId", FieldDisplaySizes.SIZE_INTEGER);		
		XMLSAXAddData.addSchemaItem(contentHandler, "StartDateTime", 23);
		XMLSAXAddData.addSchemaItem(contentHandler, "EndDateTime", 23);
		XMLSAXAddData.addSchemaItem(contentHandler, "WorkEntryDurationCost", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(contentHandler, "WorkEntryId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(contentHandler, "IssueId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(contentHandler, "IssueSummary", 255);
		XMLSAXAddData.addSchemaItem(contentHandler, "Duration", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.endSchemaElement(contentHandler);
		
		if (schemaOnly)
			return;
		
		// The from and to timestamps of this range filter rows only in the user and date branch of
		// getSQLParameters; the task and issue branch ignores them.
		dateRangeOfRequest = ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(database, connection, request, servletContext);

		// Without cost permission, the WorkEntryDurationCost column computed in the query is left
		// out of the output.
		if ( XMLGeneratorUtils.doesUserHasPermissionToViewCost(database, connection, request))
			columnNamesNotToOutput = KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE;
		else
			columnNamesNotToOutput = COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;

		recordSetProcedure = new SortableQueryProcedure(	SQL_WORK_ENTRY_LIST,					
																											request,
																											dataItem,
																											PERMITTED_SORT_BY_VALUES);	

		// The saved sort is keyed by "ktSort" plus this class's name and is null when the user has
		// none.
		userPropertySortBy = User.getUserProperty(request, "ktSort" + getClass().getName(), null, RequestUtilities.getLocation(request));
		
		// Check sort by value is supported.
		assert (	(userPropertySortBy == null) ||
							userPropertySortBy.equals("StartDateTime,EndDateTime") ||
							userPropertySortBy.equals("-StartDateTime,EndDateTime"));
				
		// The formatter's last argument is true for no saved sort or the ascending value, and
		// false otherwise. For example, "-StartDateTime,EndDateTime" gives false. The assertion
		// above runs only with assertions enabled; without it, any other string also gives false.
		XMLSAXAddData.addRecordsFromProcedure(	
																contentHandler,
																new WorkJournalFormatter(	database,
																												connection,
																												Localization.getPreferredSupportedLocaleFromRequest(servletContext, request), 
																												columnNamesNotToOutput,
																												userPropertySortBy == null || userPropertySortBy.equals("StartDateTime,EndDateTime")), 
																database,
																connection,
																recordSetProcedure,
																getSQLParameters(database, connection, dataItem, request, dateRangeOfRequest.getApplicationFromAsTimestamp(), dateRangeOfRequest.getApplicationToAsTimestamp()),
																maxRecords, 
																maxRecordsInPage);

	}
	
	
	/**
	 * Builds the 21 values in the exact order of the placeholders in SQL_WORK_ENTRY_LIST. Each
	 * IFNOTNULL takes two values, and the method passes null in the first slot of each filter it
	 * does not apply. The task or issue id selects between two fixed layouts.
	 */
	protected static Object[] getSQLParameters(	
			IDatabase database, 
			Connection connection,
			KtDataItem dataItem, 
			HttpServletRequest request, 
			Timestamp fromDateTime, 
			Timestamp toDateTime) throws SQLException, ApplicationException 
	{
		Object[] sqlParameters;
		Integer taskId;
		Integer issueId;
		Integer projectPlanId;
		Integer milestoneId;
		Integer issueStateTypeId;
		Integer componentId;
        String filterMilestoneIdString;

		// Task and issue ids come only from request parameters, read with the digit grouping
		// separator fetched from the database.
		taskId = 
			com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsInteger(request, "TaskId", false, false, Admin.getDigitGroupingSeparator(database, connection));
		issueId = 
			com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsInteger(request, "IssueId", false, false, Admin.getDigitGroupingSeparator(database, connection));

		
		// Project plan, issue state and component are read from the request parameter or the
		// user's saved property.
		projectPlanId = 
			com.valdalor.appserver.http.request.ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilterProjectPlanId", false);
		
		issueStateTypeId = 
			com.valdalor.appserver.http.request.ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilterIssueStateTypeId", false);

		componentId= 
			com.valdalor.appserver.http.request.ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilterComponentId", false);
				

		filterMilestoneIdString=
			com.valdalor.appserver.http.request.ValueVerifier.parseParameterOrUserPropertyValueAsString(request, "ktFilterMilestoneId", 64, false, false);
		
		// The milestone id stays null unless a milestone filter string is present.
		milestoneId =  null;
	    if (filterMilestoneIdString != null)
	    {
	    	// A milestone filter replaces any project plan id read above with the one carried in
	    	// that string. In the query, the milestone subquery compares with plain "=", so when
	    	// both ids are null no comparison is true in SQL and the LEFT JOIN leaves the
	    	// milestone columns null.
	    	projectPlanId = XMLGeneratorUtils.extractProjectPlanIdFromMilestoneOptions(filterMilestoneIdString);
	    	milestoneId =  XMLGeneratorUtils.extractMilestoneIdFromMilestoneOptions(filterMilestoneIdString);
	    }
				
		// Either id switches to the single task or issue layout. If both are null, the list is
		// scoped by the data item's user id and the date range.
		if (taskId == null && issueId == null)		
		{
			// The user id fills both user slots. fromDateTime appears three times: once as the
			// date filter's switch value, then as each lower bound, paired with toDateTime as the
			// upper bounds for start and end times. The task and issue slots are null.
			sqlParameters = 
				new Object[] 
				{
					XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, dataItem),
          XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, dataItem),          	
          null,
          null,          	
          fromDateTime,
          fromDateTime,
          toDateTime,
          fromDateTime,
          toDateTime,
          projectPlanId,
          milestoneId,          	
          null,
          null,          		
          projectPlanId,
          projectPlanId,
          milestoneId,
          milestoneId,	
          componentId,
          componentId,
          issueStateTypeId,
          issueStateTypeId	
				};
		}
		else
		{
			// The user and date slots are null here, so only the task filter (when taskId is set)
			// and the issue filter (when issueId is set) narrow rows beyond the shared plan,
			// milestone, component and state filters.
			sqlParameters = 
				new Object[] 
             {
          null,
          null,   
          taskId,
          taskId,
          null,
          null,            
          null,
          null,          	
          null,
          projectPlanId,
          milestoneId,                  
          issueId,
          issueId,                    
          projectPlanId,
          projectPlanId,
          milestoneId,
          milestoneId,  
          componentId,
          componentId,    
          issueStateTypeId,
          issueStateTypeId          
             };
		}
		
		return sqlParameters;
	}
}
