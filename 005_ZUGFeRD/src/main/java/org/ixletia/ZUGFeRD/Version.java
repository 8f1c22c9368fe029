/*
 * Exposes a version string as a single public constant.
 */
package org.ixletia.ZUGFeRD;

public final class Version {

	/**
	 * Compile-time constant: code compiled against it inlines this value.
	 */
	public final static String VERSION="2.5.6";

}
