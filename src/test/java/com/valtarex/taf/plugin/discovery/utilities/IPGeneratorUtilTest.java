/*
 * Checks how IPGeneratorUtil turns an address range into CIDR blocks. The test expects the fewest
 * aligned blocks that cover exactly the range, for both IPv4 and IPv6. It also expects
 * generateSearchRange to read the ipv4 or ipv6 object of a host discovery configuration, expanding
 * an ipRange and passing a cidr through unchanged.
 */
package com.valtarex.taf.plugin.discovery.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class IPGeneratorUtilTest {

    /**
     * Single quotes in the fixture become double quotes so that the text parses as JSON.
     */
    private static Set<String> searchRange(String hostDiscovery) throws IOException {
        return IPGeneratorUtil.generateSearchRange(new ObjectMapper().readTree(hostDiscovery.replace('\'', '"')));
    }

    private static Set<String> set(String... blocks) {
        return new HashSet<>(Arrays.asList(blocks));
    }

    @Test
    public void ipv4RangeBecomesTheFewestAlignedBlocksCoveringExactlyTheRange() {
        // .1 is odd, so it stands alone; .4/30 would reach .7, so .4-.5 is a /31 and .6 is left.
        assertEquals(set("10.0.0.1/32", "10.0.0.2/31", "10.0.0.4/31", "10.0.0.6/32"),
                IPGeneratorUtil.convertIPRangeToCIDRList("10.0.0.1", "10.0.0.6"));
        // Whole space: addresses above 2^31 and a prefix of 0.
        assertEquals(set("0.0.0.0/0"), IPGeneratorUtil.convertIPRangeToCIDRList("0.0.0.0", "255.255.255.255"));
    }

    @Test
    public void searchRangeExpandsRangesAndPassesCidrThrough() throws IOException {
        // A range whose start and end are the same address gives one /32 block.
        assertEquals(set("127.0.0.1/32"), searchRange("{'ipv4':{'ipRange':{'start':'127.0.0.1','end':'127.0.0.1'}}}"));
        assertEquals(set("127.0.0.0/30"), searchRange("{'ipv4':{'cidr':'127.0.0.0/30'}}"));
        // This is the same split as the IPv4 case: the odd ::1 stands alone, ::2-::3 and ::4-::5
        // are /127 blocks, and ::6 is left as a /128.
        assertEquals(set("::1/128", "::2/127", "::4/127", "::6/128"),
                searchRange("{'ipv6':{'ipRange':{'start':'::1','end':'::6'}}}"));
        assertEquals(set("::1/128"), searchRange("{'ipv6':{'cidr':'::1/128'}}"));
    }

    @Test
    public void ipv4RangeTakesLiteralAddressesOnlyAndNeverResolvesNames() {
        // localhost is a host name, not a literal address, so the range is expected to be rejected
        // with IllegalArgumentException rather than resolved.
        assertThrows(IllegalArgumentException.class,
                () -> searchRange("{'ipv4':{'ipRange':{'start':'localhost','end':'localhost'}}}"));
    }
}
