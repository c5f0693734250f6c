/*
 * Checks that NmapResponseParser turns nmap XML read from a stream into a JSON array of assets and
 * closes the stream, whether parsing succeeds or fails. Each test builds its input with stream,
 * which records the close in the closed field, so a test can assert on closing after parseResponse
 * returns or throws.
 */
package com.valtarex.taf.plugin.discovery.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NmapResponseParserTest {

    /**
     * Three hosts: the first has an IPv4 address, a MAC address and two host names; the second has
     * an IPv6 address and a hostnames element holding only a newline; the third has a bare IPv4
     * address. The runstats element follows the hosts.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE nmaprun>\n"
            + "<nmaprun scanner=\"nmap\">\n"
            + "<host><status state=\"up\"/><address addr=\"127.0.0.1\" addrtype=\"ipv4\"/>"
            + "<address addr=\"00:11:22:33:44:55\" addrtype=\"mac\"/>"
            + "<hostnames><hostname name=\"localhost\" type=\"user\"/><hostname name=\"lo\" type=\"PTR\"/></hostnames></host>\n"
            + "<host><address addr=\"::1\" addrtype=\"ipv6\"/><hostnames>\n</hostnames></host>\n"
            + "<host><address addr=\"127.0.0.2\" addrtype=\"ipv4\"/></host>\n"
            + "<runstats><finished exit=\"success\"/></runstats>\n</nmaprun>\n";

    /**
     * The expected assets, one per host in document order. The lowercase addrtype values are
     * expected as IPv4 and IPv6, the MAC becomes macAddress, and the IPv6 host whose hostnames
     * element is empty is expected to have no hostNames key at all.
     */
    private static final String ASSETS = "["
            + "{'extraProperties':{'address':'127.0.0.1','type':'IPv4','macAddress':'00:11:22:33:44:55',"
            + "'hostNames':['localhost','lo']}},"
            + "{'extraProperties':{'address':'::1','type':'IPv6'}},"
            + "{'extraProperties':{'address':'127.0.0.2','type':'IPv4'}}]";

    /**
     * JUnit 4 makes a new test instance for each test method, so this flag starts false in every
     * test.
     */
    private boolean closed;

    private ByteArrayInputStream stream(String text) {
        // The anonymous subclass overrides close only to record that it was called; the bytes are
        // still read as usual.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed = true;
            }
        };
    }

    @Test
    public void eachHostBecomesAnAssetWithAddressTypeMacAndOnlyNonEmptyHostNames() throws IOException {
        // Single quotes are swapped for double quotes so that the fixture parses as JSON. JsonNode
        // equality ignores the order of object fields but not the order of array elements, so the
        // hosts must come out in the order they appear in the XML.
        assertEquals(new ObjectMapper().readTree(ASSETS.replace('\'', '"')),
                new NmapResponseParser(stream(XML)).parseResponse());
        assertTrue(closed);
    }

    @Test
    public void malformedXmlIsAParserErrorAndTheStreamIsClosed() {
        // The input stops inside an unclosed host element, so the parser fails on malformed XML.
        // The failure is expected to surface as MtpRuntimeException and not as an XML or IO
        // exception.
        MtpRuntimeException e = assertThrows(MtpRuntimeException.class,
                () -> new NmapResponseParser(stream("<nmaprun><host>")).parseResponse());
        assertEquals("taf-plugin-discovery.error.nmap.parser.error", e.getProgrammaticErrorCode());
        assertTrue(closed);
    }
}
