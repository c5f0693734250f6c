// Stand-in for the host platform (not the host's own code): an example that does the host's and a
// user's part to run one discovery.
package com.valtarex.mtp.host;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.data.domain.PageRequest;

/**
 * Arguments: a range start and end (e.g. 127.0.0.1 127.0.0.3), or a CIDR (127.0.0.0/30); ipv6
 * addresses make an ipv6 request. Any other mix makes a request that the plug-in refuses.
 */
public class DiscoveryExample {

    public static void main(String[] args) throws Exception {
        PluginHost host = new PluginHost();
        host.start();
        try {
            DomainServiceFactory services = host.getDomainServiceFactory();
            ObjectNode snmp = JsonNodeFactory.instance.objectNode();
            snmp.put("name", "SNMP").put("protocolProgrammaticName", "snmp").put("enableDiscoveryUse", true);
            services.get("protocolconfigurations").create(snmp);

            DomainService requests = services.get("discoveryrequests");
            JsonNode request = requests.create(request(args));
            host.executeAction("discoveryrequests", "start", request);
            String id = request.get("_id").asText();
            while ("Running".equals(requests.getById(id, null).path("requestStatus").asText())) {
                Thread.sleep(200);
            }
            JsonNode done = requests.getById(id, null);
            System.out.println("Request " + done.path("name").asText() + ": " + done.path("requestStatus").asText());
            System.out.println("Progress: " + done.path("progress"));
            if (done.has("errorMessage")) {
                System.out.println("Error: " + done.path("errorMessage").asText());
            }
            System.out.println("Discovered objects:");
            services.get("discoveredobjects").getPage(new PageRequest(0, 1000), new Filter())
                    .forEach(object -> System.out.println("  " + object));
        } catch (MtpRuntimeException e) {
            System.out.println("Refused (" + e.getStatus() + "): " + e.getMessage());
        } finally {
            host.stop();
        }
    }

    private static ObjectNode request(String[] args) {
        ObjectNode request = JsonNodeFactory.instance.objectNode();
        request.put("name", "Discovery of " + String.join(" ", args));
        ObjectNode addresses = request.putObject(args.length > 0 && args[0].contains(":") ? "ipv6" : "ipv4");
        ObjectNode range = null;
        for (String arg : args) {
            if (arg.contains("/")) {
                addresses.put("cidr", arg);
            } else if (range == null) {
                range = addresses.putObject("ipRange").put("start", arg);
            } else {
                range.put("end", arg);
            }
        }
        return request;
    }
}
