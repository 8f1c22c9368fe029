package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.UpdateProcedure;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Helpers for running update statements.
 */
public class Utils
{
	/**
	 * Runs the statement once and returns the number of rows it affected.
	 *
	 * @throws ApplicationException if fMustAffectRows and no row was affected
	 */
	public static int executeUpdateProcedureAndReturnRowCount( IDatabase db, Connection cn, String sSQL,
			Object aoParameters[], boolean fMustAffectRows ) throws SQLException, ApplicationException
	{
		UpdateProcedure proc = new UpdateProcedure( sSQL, IDatabase.STATEMENT_DOES_NOT_HAVE_RETURN_CODE );
		try
		{
			int iRows = db.execute( cn, proc, aoParameters );
			if ( fMustAffectRows && iRows == 0 )
			{
				throw new ApplicationException( -1, "The statement affected no row: " + sSQL );
			}
			return iRows;
		}
		finally
		{
			proc.close();
		}
	}

	/**
	 * Runs the statement once per row of parameters and returns the count of each.
	 *
	 * @throws ApplicationException if fMustAffectRows and a row affected nothing (a count the
	 * 								driver does not know counts as affected)
	 */
	public static int[] executeBatchUpdateProcedureAndReturnRowCounts( IDatabase db, Connection cn, String sSQL,
			Object aaoParameters[][], boolean fMustAffectRows ) throws SQLException, ApplicationException
	{
		UpdateProcedure proc = new UpdateProcedure( sSQL, IDatabase.STATEMENT_DOES_NOT_HAVE_RETURN_CODE );
		try
		{
			int aiRows[] = db.executeBatch( cn, proc, aaoParameters );
			if ( fMustAffectRows )
			{
				for ( int i = 0; i < aiRows.length; i++ )
				{
					if ( aiRows[i] == 0 || aiRows[i] == Statement.EXECUTE_FAILED )
					{
						throw new ApplicationException( -1, "Row " + i + " of the batch affected no row: " + sSQL );
					}
				}
			}
			return aiRows;
		}
		finally
		{
			proc.close();
		}
	}
}
// end class Utils
