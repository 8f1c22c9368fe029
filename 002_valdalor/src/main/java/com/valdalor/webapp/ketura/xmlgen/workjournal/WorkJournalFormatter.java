/*
 * Supplies the shared SAX formatter base with this formatter's fixed list of work entry column
 * names, and adds one recordset attribute, "ascending", whose value is the sort direction passed
 * to the constructor.
 */
package com.valdalor.webapp.ketura.xmlgen.workjournal;

import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;

import java.sql.Connection;
import java.util.Locale;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes the work entries of the work journal. The recordset tells whether the entries are sorted
 * ascending or descending.
 */
public class WorkJournalFormatter extends KeturaSAXFormatterImpl
{
	/**
	 * The same array is returned on every call, so it must not be changed in place.
	 */
	private static final String[] ITEM_NAMES = {"WorkEntryId", "TaskId", "StartDateTime", "EndDateTime", "Duration", "UserId",
		"UserName", "Timed", "WorkEntryDurationCost", "TaskSummary", "TaskComplete", "IssueId", "IssueSummary", "ComponentId",
		"ComponentName", "IsActive", "WorkJournalLocked", "AssignedUserId"};

	private final boolean m_fAscending;

	public WorkJournalFormatter(IDatabase database, Connection connection, Locale locale, String[] columnsNotToOutput,
		boolean ascending)
	{
		super(database, connection, locale, columnsNotToOutput);
		m_fAscending = ascending;
	}

	@Override
	protected String[] getItemNames()
	{
		return ITEM_NAMES;
	}

	@Override
	public void addRecordsetAttributes(AttributesImpl attributes)
	{
		// String.valueOf writes the flag as "true" or "false"; the empty namespace URI and the
		// CDATA type give an ordinary unqualified attribute.
		attributes.addAttribute("", "ascending", "ascending", "CDATA", String.valueOf(m_fAscending));
	}
}
