package org.ixletia.ZUGFeRD;

/**
 * A transaction (invoice) whose lines are exported and totalled.
 */
public interface IExportableTransaction {

	IZUGFeRDExportableItem[] getZFItems();

}
