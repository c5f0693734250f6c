/*
 * The two IP address families, IPv6 and IPv4.
 */
package com.valtarex.taf.plugin.discovery.constants;

public enum IPType 
{
    IPV6,
    IPV4;
}
