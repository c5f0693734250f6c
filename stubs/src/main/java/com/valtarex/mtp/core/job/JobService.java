// Stand-in for the host platform's API (not the host's own code): runs commands as jobs, each on
// its own thread, and keeps the jobs in the "jobs" service.
package com.valtarex.mtp.core.job;

import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpStatus;

/**
 * The future of a job always completes normally with the stored job: Completed/OK with the
 * command's returned data, Exception/Critical with the error, or Interrupted/Warning once the job
 * was cancelled.
 */
public class JobService {

    private static final String JOBS = "jobs";
    private static final String COMMAND_NOT_FOUND = "mtp.core.error.job.command-not-found";
    private static final String COMMAND_FAILED = "mtp.core.error.job.command-failed";

    private final DomainServiceFactory domainServiceFactory;
    private final Map<String, OnExecuteCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Thread> running = new ConcurrentHashMap<>();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public JobService(DomainServiceFactory domainServiceFactory) {
        this.domainServiceFactory = domainServiceFactory;
    }

    public void registerCommand(String commandProgrammaticName, OnExecuteCommand command) {
        commands.put(commandProgrammaticName, command);
    }

    public CompletableFuture<JsonNode> executeJobAsynchronously(JsonNode job) {
        DomainService jobs = domainServiceFactory.get(JOBS);
        String id = (job.hasNonNull("_id") ? job : jobs.create(job)).get("_id").asText();
        ObjectNode state = JsonNodeFactory.instance.objectNode().put("state", "Running").put("active", true);
        JsonNode started = jobs.patchUpdate(id, state);

        CompletableFuture<JsonNode> future = new CompletableFuture<>();
        Thread thread = new Thread(() -> future.complete(run(id, started)), "job-" + id);
        thread.setDaemon(true);
        running.put(id, thread);
        thread.start();
        return future;
    }

    private JsonNode run(String id, JsonNode job) {
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        ObjectNode outcome = result.putArray("results").addObject().putObject("outcome");
        String commandName = job.path("commandProgrammaticName").asText();
        try {
            OnExecuteCommand command = commands.get(commandName);
            if (command == null) {
                throw new MtpRuntimeException(null, HttpStatus.NOT_FOUND, COMMAND_NOT_FOUND, commandName);
            }
            outcome.set("returnedData", command.onExecuteCommand(job));
            result.put("state", "Completed").put("status", "OK");
        } catch (RuntimeException e) {
            String code = e instanceof MtpRuntimeException
                    ? ((MtpRuntimeException) e).getProgrammaticErrorCode() : COMMAND_FAILED;
            outcome.putArray("errors").addObject().put("mtpError", code).put("message", e.getMessage());
            result.put("state", "Exception").put("status", "Critical");
        }
        running.remove(id);
        if (cancelled.remove(id)) {
            result.put("state", "Interrupted").put("status", "Warning");
        }
        result.put("active", false);
        return domainServiceFactory.get(JOBS).patchUpdate(id, result);
    }

    /**
     * Interrupts the job when it is running; does nothing otherwise.
     */
    public void cancelJob(String id, boolean mayInterruptIfRunning) {
        Thread thread = running.get(id);
        if (thread != null) {
            cancelled.add(id);
            if (mayInterruptIfRunning) {
                thread.interrupt();
            }
        }
    }

    public void setProgress(String id, int percent, String message) {
        ObjectNode progress = JsonNodeFactory.instance.objectNode();
        progress.putObject("progress").put("indicator", percent).put("message", message);
        domainServiceFactory.get(JOBS).patchUpdate(id, progress);
    }
}
