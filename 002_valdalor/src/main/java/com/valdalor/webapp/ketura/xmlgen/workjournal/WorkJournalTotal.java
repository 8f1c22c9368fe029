package com.valdalor.webapp.ketura.xmlgen.workjournal;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * IXMLSAXRecordGenerator implementor that outputs to the schema:
 * <ul>
 *   <li><b>TotalWorkDone</b>: the total Duration of the matching work entries.</li>
 * </ul>
 * This generator also takes the dates and users from the current parameter
 * set.
 * 
 * <p>The permissions required are <code>Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL</code>
 * if viewing the work journal of another user and
 * <code>Permission.PERMISSION_VIEW_MODIFY_OWN_WORK_JOURNAL</code>
 * otherwise.
 */
public class WorkJournalTotal implements IXMLSAXRecordGenerator {
    
    /**
     * The permissions required before users of role may work with the own workjournal.
     */
    public static final PermissionBase[] PERMISSIONS_TO_VIEW_OWN_WORK_JOURNAL = { Permission.PERMISSION_VIEW_MODIFY_OWN_WORK_JOURNAL  };

    /**
     * The permissions required before users of role may work with any workjournal.
     */
    public static final PermissionBase[] PERMISSIONS_TO_VIEW_ANY_WORK_JOURNAL = { Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL };
    
    /**
     * Must equal the "AS TotalCost" alias in the query, since columns are suppressed by matching
     * this name against the result set. In that query Duration is cast to BIGINT before
     * multiplying by HourlyCost, so the per-row product is computed as a 64-bit value.
     */
    private static final String COLNAME_TOTAL_COST = "TotalCost";
    
    /**
     * Only the cost is hidden from users without cost permission; TotalWorkDone is output either
     * way.
     */
    private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST =
        new String[] { COLNAME_TOTAL_COST };
    
    /**
     * The SQL statement that sums the duration and the cost of all work entries
     * matching the current parameters.<br/><br/>

     * SELECT SUM(vw3.Duration) AS TotalWorkDone, 
	 * (SUM(CAST(vw3.Duration AS BIGINT) * vw3.HourlyCost)) AS TotalCost 
	 * FROM (        
	 * SELECT vw2.*, tblTasks.IssueId, tblTasks.Summary AS TaskSummary   
	 * FROM (             
	 * SELECT vw1.*, WorkEntryId AS WorkEntryId, TaskId, 			
	 * StartDateTime, EndDateTime, Duration            
	 * FROM (                 
	 * SELECT tblUsers.UserId, HourlyCost, tblUsers.UserName             
	 * FROM              
	 * tblUsers               
	 * WHERE                  
	 * IFNOTNULL(?, ~tblUsers.UserId = ?~)) AS vw1                 
	 * INNER JOIN tblWorkEntries ON IFNOTNULL(?, ~TaskId = ?~)                   
	 * AND vw1.UserId = tblWorkEntries.UserId                   
	 * AND (IFNOTNULL(?, ~(tblWorkEntries.StartDateTime >= ? AND tblWorkEntries.StartDateTime <= ?)                 
	 * OR (tblWorkEntries.EndDateTime >= ? AND tblWorkEntries.EndDateTime <= ?)~)) 
	 * ) AS vw2		  		LEFT JOIN tblTasks ON vw2.TaskId = tblTasks.TaskId 
	 * ) AS vw3        
	 * LEFT JOIN tblIssues ON vw3.IssueId  = tblIssues.IssueId        
	 * LEFT JOIN tblComponents ON tblComponents.
	 * ComponentId=tblIssues.ComponentId        
	 * LEFT JOIN ( 
	 * SELECT 
	 * tblMilestones.ProjectPlanId, 
	 * tblMilestones.MilestoneId, 
	 * tblMilestoneIssues.IssueId   			
	 * FROM tblMilestones                       
	 * INNER JOIN tblMilestoneIssues ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId   		
	 * WHERE tblMilestones.ProjectPlanId = ? OR tblMilestones.MilestoneId = ?   	  
	 * ) AS vw4 ON  tblIssues.IssueId = vw4.IssueId   WHERE        
	 * IFNOTNULL(?, ~vw3.IssueId = ?~) AND        
	 * IFNOTNULL(?, ~vw4.ProjectPlanId = ?~) AND        
	 * IFNOTNULL(?, ~vw4.MilestoneId = ?~) AND        
	 * IFNOTNULL(?, ~tblComponents.ComponentId = ?~) AND        
	 * IFNOTNULL(?, ~tblIssues.State = ?~)
     */
    private static final String SQL_WORK_ENTRY_LIST_TOTAL = 
	"\tSELECT SUM(vw3.Duration) AS TotalWorkDone, (SUM(CAST(vw3.Duration AS BIGINT) * vw3.HourlyCost)) AS TotalCost " +
	"FROM ( " +
	"\t\tSELECT \t\t\tvw2.*, \t\t\ttblTasks.IssueId, \t\t\ttblTasks.Summary AS TaskSummary " +
	"\t\tFROM ( " +
	"\t\t\tSELECT \t\t\t\tvw1.*, \t\t\t\tWorkEntryId AS WorkEntryId, \t\t\t\tTaskId,\t " +
	
                           "\t\t\t\tStartDateTime,\t " +
                           "\t\t\t\tEndDateTime, " +
                           "\t\t\t\tDuration " +
			"\t\t\tFROM ( " +
			"\t\t\t\tSELECT \t\t\t\t\ttblUsers.UserId,\tHourlyCost, " +
			"\t\t\t\t\ttblUsers.UserName " +
			"\t\t\tFROM " +
			"\t\t\t\ttblUsers " +
			"\t\t\tWHERE " +
			"\t\t\t\tIFNOTNULL(?, ~tblUsers.UserId = ?~)) AS vw1" +
			"                 INNER JOIN tblWorkEntries ON IFNOTNULL(?, ~TaskId = ?~)" +
	                " AND vw1.UserId = tblWorkEntries.UserId" + 			
	                "                   AND (IFNOTNULL(?, ~(tblWorkEntries.StartDateTime >= ? AND tblWorkEntries.StartDateTime <= ?)" +
	                "                 OR (tblWorkEntries.EndDateTime >= ? AND tblWorkEntries.EndDateTime <= ?)~)) " +
                           "\t\t\t) AS vw2\t\t " +
	                "\t\t\tLEFT JOIN tblTasks ON vw2.TaskId = tblTasks.TaskId " +
	        "\t\t) AS vw3" +
	                "       LEFT JOIN tblIssues ON vw3.IssueId  = tblIssues.IssueId" +
	                "       LEFT JOIN tblComponents ON tblComponents.ComponentId=tblIssues.ComponentId" +  
	                "       LEFT JOIN ( " +
	                "\t\tSELECT " +
			"\t\t\t\ttblMilestones.ProjectPlanId, " +
			"\t\t\t\ttblMilestones.MilestoneId, " +
					"\t\t\t\ttblMilestoneIssues.IssueId  " +  			
					"\t\t\tFROM tblMilestones " +                      
					"\t\t\tINNER JOIN tblMilestoneIssues ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId  " +  		
					"\t\tWHERE tblMilestones.ProjectPlanId = ? OR tblMilestones.MilestoneId = ?  " +	  
	                "\t  ) AS vw4 ON  tblIssues.IssueId = vw4.IssueId  " +
	                "WHERE        " +
	                "IFNOTNULL(?, ~vw3.IssueId = ?~) AND        " +
	                "IFNOTNULL(?, ~vw4.ProjectPlanId = ?~) AND        " +
	                "IFNOTNULL(?, ~vw4.MilestoneId = ?~) AND        " +
	                "IFNOTNULL(?, ~tblComponents.ComponentId = ?~) AND        " +
	                "IFNOTNULL(?, ~tblIssues.State = ?~)"; 

    /**
     * @see IXMLSAXRecordGenerator#getRequiredPermissions
     */
    public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request,
                                                   KtDataItem ktDataItem) throws ApplicationException {
        
        // Null when the request names no user. The comparison below uses intValue() on both sides
        // because comparing two Integer objects with != would compare references, not values.
        Integer userIdParameterValue = XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, ktDataItem);
                        
        // If no user has been set then the permissions to view the own
        // work journal are enough
        if (userIdParameterValue == null) 
            return(PERMISSIONS_TO_VIEW_OWN_WORK_JOURNAL);
        else {
        
            // If we are not this user then we would require permissions to view the work journal of 
            // any user because we are looking at someone elses journal
            return (User.getLoggedOnUserId(request).intValue() != userIdParameterValue.intValue()) ?
            	PERMISSIONS_TO_VIEW_ANY_WORK_JOURNAL:
            	PERMISSIONS_TO_VIEW_OWN_WORK_JOURNAL;
        }
    }
    
    /**
     * @see IXMLSAXRecordGenerator#generateSAX
     */
    public void generateSAX( IDatabase db, Connection con, KtDataItem ktDataItem, ContentHandler handler, ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, boolean mustJustOutputSchemaAndNoData )
    throws SQLException, ApplicationException, SAXException {
        
        // The schema is written before the schema-only check so that schema-only requests still
        // receive it.
        XMLSAXAddData.startSchemaElement( handler );
        // TotalCost is left out of the schema, so the schema is the same whatever the user's cost
        // permission.
        XMLSAXAddData.addSchemaItem( handler, "TotalWorkDone", FieldDisplaySizes.SIZE_INTEGER );
        XMLSAXAddData.endSchemaElement( handler );
                
        // In schema-only mode, neither the date-range parsing, which takes and updates user
        // properties, nor the query is run.
        if ( mustJustOutputSchemaAndNoData ) 
            return;
        
        // These bounds drive the inclusive range test in the query, where an entry matches if its
        // start or its end falls inside the range. Its whole Duration is then summed. With a range
        // of 09:00 to 17:00, an entry from 08:00 to 10:00 adds its full two hours. An entry from
        // 08:00 to 18:00 has neither end inside, so it is left out.
        ValueVerifier.DateRange dateRange = ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties( db, con, request, servletContext );

        // If the user can view the cost of a task, then make the 
        // column names array empty, otherwise remove the cost
        // fields from the results set
        String[] columnNamesNotToOutput = 
            XMLGeneratorUtils.doesUserHasPermissionToViewCost( db, con, request ) ?
                    KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE :
                        COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;
            
            // Parameters bind to the placeholders in SQL_WORK_ENTRY_LIST_TOTAL by position, so the
            // array returned by getSQLParameters must keep their exact order. Each IFNOTNULL pair
            // and each range test takes its own values. SUM over no matching rows gives NULL, so
            // both totals can be null when nothing matches.
            XMLSAXAddData.addRecordFromProcedure( 
                    handler, 
                    new WorkJournalTotalFormatter( db, con, Localization.getPreferredSupportedLocaleFromRequest( servletContext, request ), columnNamesNotToOutput ), 
                    db, 
                    con, 
                    new QueryProcedure( SQL_WORK_ENTRY_LIST_TOTAL, Connection.TRANSACTION_NONE ), 
                    WorkJournal.getSQLParameters( db, con, ktDataItem, request, dateRange.getApplicationFromAsTimestamp(), dateRange.getApplicationToAsTimestamp() )
            );
    
    }

}
