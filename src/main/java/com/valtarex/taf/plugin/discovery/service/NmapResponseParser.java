package com.valtarex.taf.plugin.discovery.service;

import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns nmap XML into one asset per host element. Each instance parses one
 * stream.
 */
public class NmapResponseParser extends DefaultHandler{

  private InputStream xml;
  private ArrayNode assets;
  private ObjectNode assetExtraProperties;
  private ArrayNode currentAssetHostNames;
  private ObjectNode currentAsset;
  private SAXParser saxParser;

  private static final String ADDRESS_ELEMENT_TAG = "address";
  private static final String ADDRESS_ATTRIBUTE_TAG = "addr";
  private static final String ADDRESS_TYPE_TAG = "addrtype";
  private static final String IPV4 = "ipv4";
  private static final String IPV6 = "ipv6";
  private static final String HOST_NAME_TAG = "hostname";
  private static final String MAC_ADDRESS_TAG = "mac";
  private static final String HOST_NAMES_TAG = "hostnames";
  private static final String NAME_ATTRIBUTE_TAG = "name";
  private static final String HOST_TAG = "host";
  private static final SAXParserFactory SAX_PARSER_FACTORY = SAXParserFactory
    .newInstance();
  private static final Logger LOGGER = LoggerFactory
    .getLogger(NmapResponseParser.class);

  public NmapResponseParser(InputStream xml) {
    this.xml = xml;
    assets = JsonNodeFactory.instance.arrayNode();
    saxParser = createSaxParser();
  }

  @Override
  public void startElement(String uri, String localName, String qName,
    Attributes attributes) throws SAXException {
    switch (qName) {

      // Later address and hostname elements write into this asset until the host element ends.
      case HOST_TAG:
        // Discovered a new asset, create it and add host names and address fields
        currentAsset = JsonNodeFactory.instance.objectNode();
        assetExtraProperties = JsonNodeFactory.instance.objectNode();
        currentAsset.set("extraProperties", assetExtraProperties);
        break;

      case ADDRESS_ELEMENT_TAG:
        // Populate address type and address elements
        populateAddressInCurrentNode(attributes);
        break;

      case HOST_NAMES_TAG:
        // Found the hostnames parent tag, create an array node for iterating through all hostnames if any.
        currentAssetHostNames = JsonNodeFactory.instance.arrayNode();
        break;

      // This expects an enclosing hostnames element to have created the array first.
      case HOST_NAME_TAG:
        // Process the host name tag one by one if any
        currentAssetHostNames.add(new TextNode(attributes.getValue(NAME_ATTRIBUTE_TAG)));
        break;
    }

  }

  /**
   * An IPv4 and an IPv6 address on the same host both use "address" and "type", so the later
   * element wins. The "mac" type is matched case-sensitively, unlike the IP types.
   */
  private void populateAddressInCurrentNode(Attributes attributes) {
    String addressType = attributes.getValue(ADDRESS_TYPE_TAG);
    if (IPV4.equalsIgnoreCase(addressType)) {
      // Put the discovered IPv4 address
      assetExtraProperties.set("address",
        new TextNode(attributes.getValue(ADDRESS_ATTRIBUTE_TAG)));
      assetExtraProperties.set("type", new TextNode("IPv4"));
    } else if (IPV6.equalsIgnoreCase(addressType)) {
      // Put the discovered IPv6 address
      assetExtraProperties
        .set("address",
          new TextNode(attributes.getValue(ADDRESS_ATTRIBUTE_TAG)));
      assetExtraProperties.set("type", new TextNode("IPv6"));
    } else if (MAC_ADDRESS_TAG.equals(addressType)) {
      // Put the address MAC address if the asset is a local address (and not behind a router)
      assetExtraProperties.set("macAddress",
        new TextNode(attributes.getValue(ADDRESS_ATTRIBUTE_TAG)));
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName)
    throws SAXException {

    // Assets are added only when their host element closes, so a truncated document leaves out the
    // last open host.
    if (HOST_TAG.equals(qName)) {
      // Just terminating an asset processing, add it to the collection
      assets.add(currentAsset);
    } else if (HOST_NAMES_TAG.equals(qName) && currentAssetHostNames.size() != 0) {
      // Terminating hostnames, now assign retrieved host names to the asset
      // Only add this property to assets with hostnames (do not add when list is empty)
      assetExtraProperties.set("hostNames", currentAssetHostNames);
    }
  }

  /**
   * Parse failures surface as MtpRuntimeException, and the stream is closed either way.
   */
  public ArrayNode parseResponse() {
    try {
      saxParser.parse(xml, this);
    } catch (SAXException | IOException e) {
      throw new MtpRuntimeException(e, HttpStatus.INTERNAL_SERVER_ERROR,
        "taf-plugin-discovery.error.nmap.parser.error", new Object[0]);
    } finally {
      closeResources();
    }
    return assets;
  }

  /**
   * Synchronized because it changes features on the shared static factory before creating a
   * parser.
   */
  private synchronized static SAXParser createSaxParser() {
    try {
      // Do not resolve external entities or external DTDs
      SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
      SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // This feature name is specific to Apache Xerces. A parser that does not recognize a feature
      // makes creation fail.
      SAX_PARSER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return SAX_PARSER_FACTORY.newSAXParser();
    } catch (ParserConfigurationException | SAXException e) {
      throw new MtpRuntimeException(e, HttpStatus.INTERNAL_SERVER_ERROR,
        "taf-plugin-discovery.error.nmap.parser.creation.failed", new Object[0]);
    }
  }

  private void closeResources() {
    try {
      xml.close();
    } catch (IOException ioe) {
      LOGGER.debug("Could not close the input stream, may already be closed.",
        ioe);
    }
  }
}
