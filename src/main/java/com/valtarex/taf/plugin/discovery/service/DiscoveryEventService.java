/*
 * Publishes a discovery-request-completed event by copying a JSON template loaded once from the
 * classpath. It stamps the copy with the current user, a UTC time and the request, then creates it
 * through the "events" domain service.
 */
package com.valtarex.taf.plugin.discovery.service;

import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.discovery.handlers.StartDiscoveryTaskAction;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.fge.jackson.JsonLoader;

import java.io.IOException;
import java.net.URL;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class DiscoveryEventService {

  private static final String EVENTS = "events";
  private static final String DATA = "data";
  private static final String RESOURCE_ID = "resourceId";
  private static final String RESOURCE_NAME = "resourceName";
  private static final String COMPLETED_TASK_TEMPLATE = "detection/"
    + "t_evt_app_discoveryRequestCompleted.json";
  private static final String ORIGIN_ID = "originId";
  private static final String TIMESTAMP = "timestamp";

  private static final ObjectNode taskCompleteEventTemplate;

  private static final Logger LOGGER = LoggerFactory
    .getLogger(DiscoveryEventService.class);

  static {

    // Runs once when the class initializes; an IOException is logged and rethrown as
    // MtpRuntimeException, so the class cannot be used without the template file.
    try {
      URL taskCompletedURL = StartDiscoveryTaskAction.class
        .getClassLoader().getResource(COMPLETED_TASK_TEMPLATE);

      taskCompleteEventTemplate = (ObjectNode) JsonLoader
        .fromURL(taskCompletedURL);

    } catch (IOException ioe) {

      LOGGER.error("Could not instantiate template for events : ", ioe);
      throw new MtpRuntimeException(ioe,
        HttpStatus.INTERNAL_SERVER_ERROR,
        "taf-plugin-discovery.event-template-file.not-found", new Object[] {});

    }
  }

  @Autowired
  private DomainServiceFactory domainServiceFactory;

  public void raiseEvent(JsonNode discoveryRequest) {

    // A deep copy keeps each event's changes out of the shared static template.
    ObjectNode event = taskCompleteEventTemplate.deepCopy();

    // Set the originId to the authenticated user's name if there is one,
    // otherwise keep the template's value
    Authentication authentication = getAuthentication();
    // With no authentication or no principal, originId keeps whatever value the template holds.
    if (authentication != null && authentication.getPrincipal() != null) {
      event.put(ORIGIN_ID, authentication.getName());
    }

    DateTimeFormatter format = ISODateTimeFormat.dateTime();
    // ISO date-time with milliseconds and an offset, always computed in UTC whatever the server's
    // time zone.
    DateTime dateTime = new DateTime(DateTimeZone.UTC);
    event.put(TIMESTAMP, dateTime.toString(format));
    event.set(DATA, discoveryRequest);
    // If the request lacks "_id" or "name", Jackson's set stores a JSON null for that field rather
    // than omitting it.
    event.set(RESOURCE_ID, discoveryRequest.get("_id"));
    event.set(RESOURCE_NAME, discoveryRequest.get("name"));

    DomainService eventService = domainServiceFactory.get(EVENTS);
    eventService.create(event);
  }

  // Returns the authentication of the current security context
  Authentication getAuthentication() {
    // Reads the thread-bound security context; the result is null when nothing is authenticated on
    // this thread.
    return SecurityContextHolder.getContext().getAuthentication();
  }
}
