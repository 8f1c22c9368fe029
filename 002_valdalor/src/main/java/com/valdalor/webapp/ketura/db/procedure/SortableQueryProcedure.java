package com.valdalor.webapp.ketura.db.procedure;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * A query whose rows are sorted as the user chose. The sort key comes from the request parameter
 * ktSort, which is kept as the user property "ktSort" + the data item's generator class at the
 * page's location; without it the kept key is used, else the first permitted one. A key is a
 * permitted value, sorting ascending, or a permitted value after "-", sorting descending.
 */
public class SortableQueryProcedure extends QueryProcedure
{
	public static final String SORT_PARAMETER_NAME = "ktSort";

	private static final String DESCENDING_PREFIX = "-";

	public SortableQueryProcedure(String sql, HttpServletRequest request, KtDataItem dataItem, String[] permittedSortByValues)
		throws ApplicationException, SQLException
	{
		super(sql + getOrderByClause(request, dataItem, permittedSortByValues), Connection.TRANSACTION_NONE);
	}

	private static String getOrderByClause(HttpServletRequest request, KtDataItem dataItem, String[] permittedSortByValues)
		throws ApplicationException, SQLException
	{
		final String userPropertyName = SORT_PARAMETER_NAME + dataItem.getGeneratorClassName();
		String sortBy = request.getParameter(SORT_PARAMETER_NAME);

		if (sortBy != null && sortBy.length() > 0)
		{
			if (!isPermitted(sortBy, permittedSortByValues))
			{
				throw new ApplicationException(-10000, "The rows can not be sorted by \"" + sortBy + "\".");
			}
			User.setUserProperty(request, userPropertyName, sortBy, RequestUtilities.getLocation(request));
		}
		else
		{
			sortBy = User.getUserProperty(request, userPropertyName, null, RequestUtilities.getLocation(request));
			if (sortBy == null || !isPermitted(sortBy, permittedSortByValues))
			{
				sortBy = permittedSortByValues[0];
			}
		}

		final boolean descending = sortBy.startsWith(DESCENDING_PREFIX);
		final String[] columns = (descending ? sortBy.substring(DESCENDING_PREFIX.length()) : sortBy).split(",");
		final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
		for (int i = 0; i < columns.length; i++)
		{
			orderBy.append(i == 0 ? "" : ", ").append(columns[i]).append(descending ? " DESC" : "");
		}
		return orderBy.toString();
	}

	private static boolean isPermitted(String sortBy, String[] permittedSortByValues)
	{
		final String key = sortBy.startsWith(DESCENDING_PREFIX) ? sortBy.substring(DESCENDING_PREFIX.length()) : sortBy;
		for (String permittedSortByValue : permittedSortByValues)
		{
			if (permittedSortByValue.equals(key))
			{
				return true;
			}
		}
		return false;
	}
}
