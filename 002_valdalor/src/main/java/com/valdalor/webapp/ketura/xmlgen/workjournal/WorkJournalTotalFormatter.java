package com.valdalor.webapp.ketura.xmlgen.workjournal;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Writes the totals of the work journal. The sums are null when no work entry matches; they are
 * written as 0.
 */
public class WorkJournalTotalFormatter extends KeturaSAXFormatterImpl
{
	private static final String[] ITEM_NAMES = {"TotalWorkDone", "TotalCost"};

	public WorkJournalTotalFormatter(IDatabase database, Connection connection, Locale locale, String[] columnsNotToOutput)
	{
		super(database, connection, locale, columnsNotToOutput);
	}

	@Override
	protected String[] getItemNames()
	{
		return ITEM_NAMES;
	}

	@Override
	protected String formatValue(String columnName, Object value) throws SQLException, ApplicationException
	{
		return (value == null) ? "0" : super.formatValue(columnName, value);
	}
}
