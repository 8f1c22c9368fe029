/*
 * Picks one address of this machine when the class loads and derives from it the host name, IP
 * address or http URL that other code and the command line report. The static block calls
 * getInetAddressOfLocalHost, which walks network interfaces in NetworkInterfaceComparator order
 * and returns the first address that passes one of four filter passes. The address text, canonical
 * name, host name and IPv6 flag of that address are cached in static fields. Every public getter
 * reads only those fields and throws ApplicationException when no address was found. main prints
 * both URLs for a port given as its only argument.
 */
package com.valdalor.webapp.ketura.licence.runtime;

import com.valdalor.application.ApplicationException;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.TreeSet;

public class InetAddrInfo {
	
	/**
	 * Exit statuses used by main: 0 on success, 1 when an ApplicationException escapes, 2 for any
	 * other exception.
	 */
	private static final int EXIT_CODE_SUCCESS = 0;
	private static final int EXIT_APPLICATION_EXCEPTION = 1;
	private static final int EXIT_CODE_OTHER_EXCEPTION = 2;
	
	// Host name, IP address and canonical name of the address chosen for this host.
	private static String LOCAL_HOST_CANONICAL_NAME;
	private static String LOCAL_HOST_IP_ADDRESS;
	private static String LOCAL_HOST_NAME;
	/**
	 * True when the chosen address is IPv6. Like the three string fields it is null when no
	 * address was found, and all four are set together, so it is read only after the strings have
	 * passed their null checks.
	 */
	private static Boolean IS_IP6_ADDRESS;
	
	static {
		InetAddress inetAddressOfLocalHost;
		
		// Runs once, when the class is loaded, so every getter sees the address chosen at that
		// moment; interfaces that change later are not picked up.
		try {
			inetAddressOfLocalHost = getInetAddressOfLocalHost();
		}
		catch (ApplicationException applicationException) {
			// A failure to list interfaces is only printed here; the fields stay null and each
			// getter throws instead.
			System.out.println("Application exception occured when getting host name/IP address of local host that users can access.");
			inetAddressOfLocalHost = null;
		}
		
		if (inetAddressOfLocalHost != null) {
			LOCAL_HOST_IP_ADDRESS = inetAddressOfLocalHost.getHostAddress();
			// getCanonicalHostName returns the literal address text when no name can be found for
			// it, which is why later code compares this value with LOCAL_HOST_IP_ADDRESS.
			LOCAL_HOST_CANONICAL_NAME = inetAddressOfLocalHost.getCanonicalHostName();
			LOCAL_HOST_NAME = inetAddressOfLocalHost.getHostName();
			IS_IP6_ADDRESS = (inetAddressOfLocalHost instanceof Inet6Address);
		}
		else {
			LOCAL_HOST_IP_ADDRESS = null;
			LOCAL_HOST_CANONICAL_NAME = null;
			LOCAL_HOST_NAME = null;
			IS_IP6_ADDRESS = null;
		}
	}	
	
    /**
     * Returns the host name of this host, used for licence validation
     */
    public final static String getHostNameForLicenceCheck() throws ApplicationException {
        String retString;
        if (LOCAL_HOST_CANONICAL_NAME == null) {
            throw new ApplicationException(
                    -10000,
                    "Canonical host name of local host is not available as no suitable network interface with bound IP address could be found.");
        }
        else if (LOCAL_HOST_IP_ADDRESS == null) {
            throw new ApplicationException(
                    -10000,
                    "IP address of local host is not available as no suitable network interface with bound IP address could be found.");
        }
        else {
            // Equal strings mean no name was found, so the plain host name is used. When the
            // canonical name differs from the address text, the canonical name is returned as is.
            if (LOCAL_HOST_IP_ADDRESS.equals(LOCAL_HOST_CANONICAL_NAME)) {
                if (LOCAL_HOST_NAME == null) {
                    throw new ApplicationException(
                            -10000,
                            "Host name of local host is not available as no suitable network interface with bound IP address could be found.");
                }
                else {
                    retString = LOCAL_HOST_NAME;
                }
            }
            else {
                retString = LOCAL_HOST_CANONICAL_NAME;
            }
        }

        return retString;
    }	
    
    /**
     * Each interface is scanned up to four times before the next one is tried. A higher-ranked
     * interface that has only a link-local IPv4 address therefore wins over a lower-ranked
     * interface with a routable IPv4 address. The method returns null when no interface yields a
     * qualifying address, including when there are no interfaces at all.
     */
    private final static InetAddress getInetAddressOfLocalHost() throws ApplicationException {
        // For each interface, in priority order, try to find an address in this order:
        //
        //  1.  IPv4 addresses that are neither "any local", link-local nor loopback addresses;
        //  2.  IPv4 addresses that are not "any local" addresses;
        //  3.  IPv6 addresses that are neither "any local", link-local nor loopback addresses; and
        //  4.  IPv6 addresses that are not "any local" addresses.
        //
        // IPv6 addresses containing a scope ("%") are skipped.
        //
        for (NetworkInterface iface : getPrioritizedNetworkInterfacesSet()) {
            InetAddress candidateAddress;
            
            // 1.  IPv4 addresses that are neither "any local", link-local nor loopback addresses.
            for (Enumeration<?> addrs = iface.getInetAddresses(); addrs.hasMoreElements(); ) {
                candidateAddress = (InetAddress) addrs.nextElement();
                
                if (candidateAddress instanceof Inet4Address) {
                    if (! (candidateAddress.isAnyLocalAddress() || candidateAddress.isLinkLocalAddress() || candidateAddress.isLoopbackAddress())) {
                        // This qualifies
                        return candidateAddress;
                    }
                }
            }
            
            // 2.  IPv4 addresses that are not "any local" addresses
            for (Enumeration<?> addrs = iface.getInetAddresses(); addrs.hasMoreElements(); ) {
                candidateAddress = (InetAddress) addrs.nextElement();
                
                if (candidateAddress instanceof Inet4Address) {
                    // Pass 1 found nothing on this interface, so this pass can only return a
                    // link-local or loopback IPv4 address.
                    if (! (candidateAddress.isAnyLocalAddress())) {
                        // This qualifies
                        return candidateAddress;
                    }
                }
            }
            
            // 3.  IPv6 addresses that are neither "any local", link-local nor loopback addresses
            for (Enumeration<?> addrs = iface.getInetAddresses(); addrs.hasMoreElements(); ) {
                candidateAddress = (InetAddress) addrs.nextElement();
                
                if (candidateAddress instanceof Inet6Address) {
                    if (! (candidateAddress.isAnyLocalAddress() || candidateAddress.isLinkLocalAddress() || candidateAddress.isLoopbackAddress())) {
                        // This qualifies
                        
                        if (candidateAddress.getHostAddress().contains("%")) {
                            // This probably won't work in a URL, so don't use it.
                            continue;
                        }
                        
                        return candidateAddress;
                    }
                }
            }
            
            // 4.  IPv6 addresses that are not "any local" addresses
            for (Enumeration<?> addrs = iface.getInetAddresses(); addrs.hasMoreElements(); ) {
                candidateAddress = (InetAddress) addrs.nextElement();
                
                if (candidateAddress instanceof Inet6Address) {
                    // This pass admits link-local and loopback IPv6 addresses, but any whose text
                    // carries a "%" zone suffix is still dropped by the check below.
                    if (! (candidateAddress.isAnyLocalAddress())) {
                        // This qualifies
                        
                        if (candidateAddress.getHostAddress().contains("%")) {
                            // This probably won't work in a URL, so don't use it.
                            continue;
                        }
                        
                        return candidateAddress;
                    }
                }
            }
            
        }
        
        // No suitable address found
        return null;
    }
    
    /**
     * Returns the cached address text without the square brackets that
     * getNameOrIPAddressOfLocalHost puts around IPv6 addresses.
     */
    public static String getLocalHostIPAddress() throws ApplicationException {
        if (LOCAL_HOST_IP_ADDRESS == null) {
            throw new ApplicationException(
                    -10000,
                    "IP address of local host is not available as no suitable network interface with bound IP address could be found.");
        }
        
        return LOCAL_HOST_IP_ADDRESS;
    }
    
    /**
     * Orders interfaces by the rank from getNetworkInterfacePosition, lower first: 0 for names
     * starting with eth, 1 for en, 2 for other names, and 3 for a bad name prefix or display-name
     * word. Equal ranks fall back to name order. It is typed on Object, so compare casts and
     * relies on the TreeSet holding only NetworkInterface values.
     */
    private static class NetworkInterfaceComparator implements Comparator<Object> {
        private static final String[] GOOD_NETWORK_INTERFACE_NAME_PREFIXES 
            = new String[] {"eth", "en" };
        
        private static final String[] BAD_NETWORK_INTERFACE_NAME_PREFIXES
            = new String[] {"vmnet", "fw", "lo" };
            
        private static final String[] BAD_NETWORK_INTERFACE_DISPLAY_NAME_WORDS
            = new String[] {"vmware virtual", "vmnet", "tap-win32", "tunnel"};
        
        /**
         * Case-insensitive substring test against the display name. A null display name counts as
         * not bad.
         */
        private static boolean isBadNetworkInterfaceDisplayName(final String displayName) {
            if (displayName == null) {
                return false;
            }
            
            // Convert displayName to lower case for comparison.
            final String lowerCaseDisplayName = displayName.toLowerCase();
                    
            // See if the display name matches any of the bad display name words
            for (int i = 0; i < BAD_NETWORK_INTERFACE_DISPLAY_NAME_WORDS.length; ++i) {
                if (lowerCaseDisplayName.contains(BAD_NETWORK_INTERFACE_DISPLAY_NAME_WORDS[i].toLowerCase())) {
                    return true;
                }
            }
                
            // Didn't match any of the bad display names
            return false;
        }
        
        /**
         * Prefix match on the lower-cased name: fw0 and lo both count as bad, as does any other
         * name that starts with one of the prefixes.
         */
        private static boolean isBadNetworkInterfaceName(final String name) {
            // Convert name to lower case for comparison.
            final String lowerCaseName = name.toLowerCase();
                    
            // See if the network interface name matches any of the bad prefixes
            for (int i = 0; i < BAD_NETWORK_INTERFACE_NAME_PREFIXES.length; ++i) {
                if (lowerCaseName.startsWith(BAD_NETWORK_INTERFACE_NAME_PREFIXES[i].toLowerCase())) {
                    return true;
                }
            }
                
            // Didn't match any of the bad prefixes
            return false;
        }
        
        NetworkInterfaceComparator() {
            super();
        }

        @Override
        public int compare(Object o1, Object o2) {
            assert o1 instanceof NetworkInterface;
            assert o2 instanceof NetworkInterface;
            
            int iniPosition1 = getNetworkInterfacePosition(o1);
            int iniPosition2 = getNetworkInterfacePosition(o2);
            
            // Comparing names keeps distinct interfaces of equal rank from comparing as 0. A
            // TreeSet keeps only one of two elements that compare as 0.
            if (iniPosition1 == iniPosition2) {
                // If both network interfaces would get the same number, arbitrarily choose
                // the one with the adapter name earlier in the collation sequence.
                return ((NetworkInterface) o1).getName().compareTo(((NetworkInterface) o2).getName());
            }
            else {
                // The subtraction cannot overflow because ranks stay between 0 and 3.
                return iniPosition1 - iniPosition2;
            }
        }
        
        private int getNetworkInterfacePosition(Object networkInterface) {
            // Starts at the number of good prefixes, 2, which is the rank an ordinary interface
            // keeps.
            int iniPosition = NetworkInterfaceComparator.GOOD_NETWORK_INTERFACE_NAME_PREFIXES.length;
            
            // If this is a "bad" network interface, give it the lowest possible priority
            String networkInterfaceNameAsLowerCaseString = ((NetworkInterface) networkInterface).getName().toLowerCase();
            
            // A bad interface gets 2 + 1 = 3 and skips the good-prefix loop. An interface whose
            // name starts with en but whose display name contains a tunnel word therefore still
            // ranks last.
            if (isBadNetworkInterfaceName(networkInterfaceNameAsLowerCaseString)
                    || isBadNetworkInterfaceDisplayName(((NetworkInterface) networkInterface).getDisplayName())) {
                // These are the absolute worst
                ++iniPosition;
                return iniPosition;
            }
            
            // Interfaces whose name starts with a good prefix come first, in prefix order.
            for (int i = 0; i < GOOD_NETWORK_INTERFACE_NAME_PREFIXES.length; ++i) {
                // The first matching prefix gives the rank, so eth0 gets 0 and en0 gets 1.
                if (networkInterfaceNameAsLowerCaseString.startsWith(GOOD_NETWORK_INTERFACE_NAME_PREFIXES[i].toLowerCase())) {
                    iniPosition = i;
                    break;
                }
            }
            
            return iniPosition;
        }
    }
    
    /**
     * Iterating the returned set gives the interfaces best first. A SocketException from listing
     * them becomes an ApplicationException, which the static initializer catches.
     */
    private static TreeSet<NetworkInterface> getPrioritizedNetworkInterfacesSet()
            throws ApplicationException {
        Enumeration<NetworkInterface> myNetworkInterfaceEnum;
        try {
            myNetworkInterfaceEnum = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException exS) {
            throw new ApplicationException(
                    -10000,
                    "Unable to retrieve list of network interfaces.");
        }
            
        TreeSet<NetworkInterface> retSet = new TreeSet<NetworkInterface>(new NetworkInterfaceComparator());
        while (myNetworkInterfaceEnum.hasMoreElements()) {
            retSet.add(myNetworkInterfaceEnum.nextElement());
        }
        return retSet;
     } 
    
    public static final String getURIForStartMenuShortcut(String sPort) throws ApplicationException {
        String retString;
        if (LOCAL_HOST_CANONICAL_NAME == null) {
            throw new ApplicationException(
                    -10000,
                    "Canonical host name of local host is not available as no suitable network interface with bound IP address could be found.");
        }
        else if (LOCAL_HOST_IP_ADDRESS == null) {
            throw new ApplicationException(
                    -10000,
                    "IP address of local host is not available as no suitable network interface with bound IP address could be found.");
        }
        else {
            if (
                ( ! LOCAL_HOST_IP_ADDRESS.equals(LOCAL_HOST_CANONICAL_NAME) ) 
            	        && LOCAL_HOST_CANONICAL_NAME.contains(".")
            	        && ( ! LOCAL_HOST_CANONICAL_NAME.endsWith(".local"))
                ) {                
                retString = "http://" + LOCAL_HOST_CANONICAL_NAME + ":" + sPort + "/";
            }
            else {
                retString = "http://localhost:" + sPort + "/";
            }
        }
        
        return retString;
    }
    
    public final static String getURIForUsersToAccessKetura(final String sPort) throws ApplicationException {
        // The name or address comes back with brackets already added for IPv6, so it can be placed
        // straight before ":" and the port.
        final String sNameOrIPAddressOfLocalHost = getNameOrIPAddressOfLocalHost();
        final String sURIForUers = "http://" + sNameOrIPAddressOfLocalHost + ":" + sPort + "/";
        return sURIForUers;
    }    
    
    /**
     * Prefers a dotted canonical name that does not end in .local, and otherwise falls back to the
     * address, bracketed when it is IPv6. An IPv4 literal contains dots, so when the canonical
     * name is the IPv4 address text itself it is returned through the first branch unchanged. An
     * IPv6 literal has no dot and reaches the bracketed branch.
     */
    public final static String getNameOrIPAddressOfLocalHost() throws ApplicationException {
        final String retString;
        if (LOCAL_HOST_CANONICAL_NAME == null) {
            throw new ApplicationException(
                    -10000,
                    "Canonical host name of local host is not available as no suitable network interface with bound IP address could be found.");
        }
        else if (LOCAL_HOST_IP_ADDRESS == null) {
            throw new ApplicationException(
                    -10000,
                    "IP address of local host is not available as no suitable network interface with bound IP address could be found.");
        }
        else {
        	if (LOCAL_HOST_CANONICAL_NAME.contains(".")
        	        && ( ! LOCAL_HOST_CANONICAL_NAME.endsWith(".local"))) {
        		// This is a fully qualified host name
        		retString = LOCAL_HOST_CANONICAL_NAME;
        	}
        	else if (IS_IP6_ADDRESS.booleanValue()) {
        		retString = "[" + LOCAL_HOST_IP_ADDRESS + "]";
        	}
        	else {
        		retString = LOCAL_HOST_IP_ADDRESS;
        	}
        }

        return retString;
    }  

    public static void main(String[] args) {
        int exitCode;
        // Exactly one argument other than --help is taken as the port; anything else prints the
        // usage line and exits with 0.
        if ((args != null) && (args.length == 1) && (!args[0].equals("--help"))) {
            try {
                System.out.println("URIForUsersToAccessKetura=" + getURIForUsersToAccessKetura(args[0]));
                System.out.println("URIForStartMenuShortcut=" + getURIForStartMenuShortcut(args[0]));
                exitCode = EXIT_CODE_SUCCESS;
            }
            catch (ApplicationException exeApp) {
                exeApp.printStackTrace();
                exitCode = EXIT_APPLICATION_EXCEPTION;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                exitCode = EXIT_CODE_OTHER_EXCEPTION;
            }
        }
        else {
            System.out.println("InetAddrInfo [portnumber | --help]");
            exitCode = 0;
        }
        
        System.exit(exitCode);
    }

}
