package com.valtarex.taf.plugin.discovery.utilities;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.net.InetAddresses;
import com.googlecode.ipv6.IPv6Address;
import com.googlecode.ipv6.IPv6AddressRange;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Expands host discovery settings into CIDR blocks or single addresses.
 */
public class IPGeneratorUtil {
	//Network masks indexed by CIDR prefix length.
	private final static int[] CIDR2MASK = {0x00000000, 0x80000000, 0xC0000000, 0xE0000000, 0xF0000000,
			0xF8000000, 0xFC000000, 0xFE000000, 0xFF000000, 0xFF800000, 0xFFC00000,
			0xFFE00000, 0xFFF00000, 0xFFF80000, 0xFFFC0000, 0xFFFE0000, 0xFFFF0000,
			0xFFFF8000, 0xFFFFC000, 0xFFFFE000, 0xFFFFF000, 0xFFFFF800, 0xFFFFFC00,
			0xFFFFFE00, 0xFFFFFF00, 0xFFFFFF80, 0xFFFFFFC0, 0xFFFFFFE0,
			0xFFFFFFF0, 0xFFFFFFF8, 0xFFFFFFFC, 0xFFFFFFFE, 0xFFFFFFFF};
    private final static Logger LOGGER = LoggerFactory.getLogger(IPGeneratorUtil.class);
    private final static String IPV4 = "ipv4";
    private final static String IPV6 = "ipv6";
    private final static String PERIOD_DELIMETER = ".";
    private final static String CIDR_SLASH = "/";
    private final static String SPLIT_DELIMETER = "\\.";
    
    private IPGeneratorUtil() { 
        super();
    }
    
    /**
     * Creates a list of either IPV4 or IPV6 addresses.   
     * 
     * @param hostDiscovery
     * @return list of IPV4 or IPV6 addresses  
     */
    public static Set<String> generateSearchRange(JsonNode hostDiscovery) {
        
    		//Search range for the existing set of ipv4 addresses in host discovery.
        JsonNode node = hostDiscovery.get(IPV4);
        Set<String> searchRangeWithGivenIp = new HashSet<String>();
        LOGGER.debug("starting generateSearchRange");
        
        if (node != null) {
        		//Search Range constructed as a set of CIDR addresses for range or single addresses existing in host discovery.
            searchRangeWithGivenIp = constructSearchRangeWithGivenIpv4(node);
        }
        
        node = hostDiscovery.get(IPV6);
        if (node != null) {
        		//Search Range constructed as a set of CIDR addresses for range or single addresses existing in host discovery.
            searchRangeWithGivenIp.addAll(getIPV6AddressesFromRange(node));
        }
        return searchRangeWithGivenIp;
    }
    
    /**
     * Generate list of ipv4 address/es based on given ipv4 or ipv4 range 
     * 
     * @param discoveryIp
     * @return list of ipv4 address/es
     */
    private static Set<String> constructSearchRangeWithGivenIpv4(JsonNode discoveryIp) {
    		
        JsonNode ipNode = discoveryIp.get("ipRange");
        Set<String> ipv4Addresses = new HashSet<String>();
        if(ipNode != null) {
	        	//Search range for ip range object in host discovery.
	        	InetAddress startIPv4Address = InetAddresses.forString(ipNode.get("start").asText());
	        	InetAddress endIPv4Address = InetAddresses.forString(ipNode.get("end").asText());
	        	// forString accepts only literal addresses and never does a DNS lookup; any other
	        	// text throws IllegalArgumentException. getHostAddress gives the dotted form that
	        	// ipToLong expects.
	        	ipv4Addresses = convertIPRangeToCIDRList(startIPv4Address.getHostAddress(), endIPv4Address.getHostAddress());
        }
        ipNode = discoveryIp.get("cidr");
        //Search range for CIDR addresses existing in host discovery.
        if(ipNode != null) {
        		// CIDR text is passed through as given.
        		ipv4Addresses.add(ipNode.asText());
        }
        return ipv4Addresses;
    }
    
    
    /**
     * Generate list of ipv6 address/es based on ipv6 range or ipv6 CIDR block 
     * @param discoveryIp
     * @return list of ipv6 address/es
     */
    private static Set<String> getIPV6AddressesFromRange(JsonNode discoveryIp) {
        JsonNode ipNode = discoveryIp.get("ipRange");
        Set<String> ipv6Addresses = new HashSet<String>();
        Iterator<?> ipv6Network;
        if(ipNode != null) {
        	//Search range for ip range object in host discovery.
        	IPv6Address startIPv6Address = IPv6Address.fromString(ipNode.get("start").asText());
        	IPv6Address endIPv6Address = IPv6Address.fromString(ipNode.get("end").asText());
        	IPv6AddressRange range = IPv6AddressRange.fromFirstAndLast(startIPv6Address, endIPv6Address);	 
            // toSubnets splits the range into the subnets that exactly cover it.
            ipv6Network = range.toSubnets();
            while(ipv6Network.hasNext())
            {
                ipv6Addresses.add(ipv6Network.next().toString());
            }
        }
        ipNode = discoveryIp.get("cidr");
        //Search range for CIDR addresses existing in host discovery.
        if(ipNode != null) {
        		ipv6Addresses.add(ipNode.asText());
        }
        return ipv6Addresses;
    }
    
    /** 
     * Takes a startIp and an endIp and transforms it into a CIDR list (a list of networks).
     * Single addresses have a mask of 32 (startIp equals endIp)
     * Ranges have a mask between 0 and 32 depending on the size of the range.
     * @return The CIDR List
     * @param startIp - the network starting IP address (included in the range)
     * @param endIp - the network ending IP address (included in the range)
     */
    public static Set<String> convertIPRangeToCIDRList(String startIp, String endIp) {
    		// Results go into a HashSet, so block order is not kept.
    		Set<String> ipv4Addresses = new HashSet<String>();
        long start = ipToLong(startIp);
        long end = ipToLong(endIp);
        
        while (end >= start) {
            byte maxsize = 32;
            // Finds the shortest prefix at which start is still a network address, i.e. its
            // alignment.
            while ( maxsize > 0 ) {
                // The int masks widen to long with sign extension, so the high 32 bits are ones
                // and only the low 32 bits are tested.
                long mask = CIDR2MASK[maxsize - 1];
                long maskedBase = start & mask;
                if ( maskedBase != start ) {
                    break;
                }
                maxsize--;
            }
            // floor(log2(remaining count)) limits the block to what is left; the longer of the two
            // prefixes wins. For 4 to 6 the count is 3, so the prefix is 31 rather than the
            // alignment's 30.
            double x = Math.log(end - start + 1) / Math.log(2);
            byte maxdiff = (byte) (32 - Math.floor(x));
            if ( maxsize < maxdiff) {
                maxsize = maxdiff;
            }
            String ip = longToIP(start);
            ipv4Addresses.add(ip + CIDR_SLASH + maxsize);
            // Moves start past the emitted block.
            start += Math.pow(2, (32 - maxsize));
        }
        return ipv4Addresses;
    }
    
    /**
     * Convert from String IP to long IP
     */
    private static long ipToLong(String strIP) {
        long[] ip = new long[4];
        String[] ipSec = strIP.split(SPLIT_DELIMETER);
        // Needs four numeric dot-separated parts. Fewer throws ArrayIndexOutOfBoundsException, and
        // non-numeric text throws NumberFormatException.
        for (int k = 0; k < 4; k++) {
            ip[k] = Long.valueOf(ipSec[k]);
        }

        return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
    }

    
    /**
     * Convert from long IP to String IP
     */
    private static String longToIP(long longIP) {
    		StringBuilder sb = new StringBuilder();
    		sb.append(String.valueOf(longIP >>> 24));
    		sb.append(PERIOD_DELIMETER);
    		// Masking drops the higher octets before each shift.
    		sb.append(String.valueOf((longIP & 0x00FFFFFF) >>> 16));
    		sb.append(PERIOD_DELIMETER);
    		sb.append(String.valueOf((longIP & 0x0000FFFF) >>> 8));
    		sb.append(PERIOD_DELIMETER);
    		sb.append(String.valueOf(longIP & 0x000000FF));
        return sb.toString();
    }
}
