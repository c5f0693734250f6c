/*
 * Builds the discovery plugin's Spring beans: the request, command and classification handlers,
 * the managers, the nmap host discovery, the event service, a thread pool and the DetectionTasks
 * registry. The nmap paths come from plugin.properties or the defaults in the @Value expressions,
 * and the nmap bean picks one of them from the JVM's os.name. A separate child context, whose
 * parent is this context, holds the three detection task classes and DiscoveryRequestProgress.
 * DetectionTasks is given that child context by qualifier and asks it for task instances, so that
 * a task's own dependencies resolve from this context and its parents.
 */
package com.valtarex.taf.plugin.discovery.config;

import com.valtarex.taf.plugin.discovery.constants.DetectionTasks;
import com.valtarex.taf.plugin.discovery.handlers.AssetClassificationHandler;
import com.valtarex.taf.plugin.discovery.handlers.AssetClassificationRelationshipHandler;
import com.valtarex.taf.plugin.discovery.handlers.DetectionAssetClassificationRelationshipHandler;
import com.valtarex.taf.plugin.discovery.handlers.DetectionTaskHandler;
import com.valtarex.taf.plugin.discovery.handlers.DiscoveredObjectsHandler;
import com.valtarex.taf.plugin.discovery.handlers.DiscoveryCommandHandler;
import com.valtarex.taf.plugin.discovery.handlers.DiscoveryConstraintsHandler;
import com.valtarex.taf.plugin.discovery.handlers.DiscoveryInitializationHandler;
import com.valtarex.taf.plugin.discovery.handlers.DiscoveryRequestHandler;
import com.valtarex.taf.plugin.discovery.handlers.HaltDiscoveryTaskAction;
import com.valtarex.taf.plugin.discovery.handlers.IPNetworkDiscoveryCommandHandler;
import com.valtarex.taf.plugin.discovery.handlers.StartDiscoveryTaskAction;
import com.valtarex.taf.plugin.discovery.model.DiscoveryRequestProgress;
import com.valtarex.taf.plugin.discovery.service.DiscoveryConstraintsManager;
import com.valtarex.taf.plugin.discovery.service.DiscoveryEventService;
import com.valtarex.taf.plugin.discovery.service.NMapHostDiscovery;
import com.valtarex.taf.plugin.discovery.service.detection.AssetDetectionManager;
import com.valtarex.taf.plugin.discovery.service.detection.AssetInterrogationDetectionTask;
import com.valtarex.taf.plugin.discovery.service.detection.AssetRetrievalDetectionTask;
import com.valtarex.taf.plugin.discovery.service.detection.CommunicationProtocolIdentificationDetectionTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * The component scan covers the packages of the four listed classes, so other annotated classes in
 * those packages are picked up as well.
 */
@Configuration
@PropertySource({"plugin.properties"})
@ComponentScan(
    basePackageClasses = {   AssetInterrogationDetectionTask.class,
                            AssetRetrievalDetectionTask.class, 
                            CommunicationProtocolIdentificationDetectionTask.class,
                            DiscoveryRequestProgress.class
                        })
public class PluginConfiguration 
{
    // The part after the colon is the default, used when plugin.properties does not set the key;
    // the doubled backslashes are Java escapes, so the value is C:\Program Files (x86)\Nmap\ and
    // ends in a separator.
    @Value("${taf-plugin-discovery.nmap.windows.path:C:\\Program Files (x86)\\Nmap\\}")
    private String windowsNmapPath;

    @Value("${taf-plugin-discovery.nmap.linux.path:/usr/bin}")
    private String linuxNmapPath;

    // The JVM system property whose value is lowercased and searched for WINDOWS_OS_SUBSTRING in
    // getNmapHostDiscovery.
    private static final String OS_PROPERTY_KEY = "os.name";
    private static final String WINDOWS_OS_SUBSTRING = "win";
    
    // The explicit bean name is the name other components look the bean up by, not the method
    // name; here the two differ.
    @Bean (name = "discoveredObjectsHandler")
    public DiscoveredObjectsHandler createDiscoveredDevicesHandler()
    {
        return new DiscoveredObjectsHandler();
    }
    
    @Bean (name = "discoveryRequestHandler")
    public DiscoveryRequestHandler createDiscoveryRequestHandler()
    {
        return new DiscoveryRequestHandler();
    }
    
    // The two execute-action beans are registered under start and stop names; the names are what
    // tie them to the discovery task's start and stop actions.
    @Bean (name = "discoveryOnExecuteActionStart")
    public StartDiscoveryTaskAction createStartDiscoveryTaskAction()
    {
        return new StartDiscoveryTaskAction();
    }
    
    @Bean (name = "discoveryOnExecuteActionStop")
    public HaltDiscoveryTaskAction createHaltDiscoveryTaskAction()
    {
        return new HaltDiscoveryTaskAction();
    }
    
    @Bean (name = "discoveryConstraintsHandler")
    public DiscoveryConstraintsHandler getDiscoveryConstraintsHandler()
    {
        return new DiscoveryConstraintsHandler();
    }
    
    @Bean (name = "assetClassificationHandler")
    public AssetClassificationHandler getAssetClassificationHandler()
    {
        return new AssetClassificationHandler();
    }
    
    @Bean (name = "performDiscoveryCommandHandler")
    public DiscoveryCommandHandler createPerformDiscoveryCommandHandler()
    {
        return new DiscoveryCommandHandler();
    }
    
    @Bean (name = "performIPNetworkDiscoveryCommandHandler")
    public IPNetworkDiscoveryCommandHandler createIPNetworkDiscoveryCommandHandler()
    {
        return new IPNetworkDiscoveryCommandHandler();
    }
    
    @Bean (name = "detectionTaskHandler")
    public DetectionTaskHandler getDetectionTaskHandler()
    {
        return new DetectionTaskHandler();
    }
    
    @Bean (name = "assetDetectionManager")
    public AssetDetectionManager getAssetDetectionManager()
    {
        return new AssetDetectionManager();
    }
    
    @Bean (name = "discoveryConstraintsManager")
    public DiscoveryConstraintsManager getDiscoveryConstraintsManager()
    {
        return new DiscoveryConstraintsManager();
    }
    
    @Bean (name = "detectionClassificationRelationshipHandler")
    public DetectionAssetClassificationRelationshipHandler getDetectionClassificationRelationshipHandler()
    {
        return new DetectionAssetClassificationRelationshipHandler();
    }
    
    @Bean (name = "classificationRelationshipHandler")
    public AssetClassificationRelationshipHandler getClassificationRelationshipHandler()
    {
        return new AssetClassificationRelationshipHandler();
    }
    
    // Matching is case-insensitive and by substring. For example, "Windows Server" becomes
    // "windows server", which contains "win", so the Windows path is used; "Linux" does not
    // contain it, so the Linux path is used.
    @Bean (name = "nmapHostDiscovery")
    public NMapHostDiscovery getNmapHostDiscovery()
    {
        // This runs once when the bean is created, so changing os.name later has no effect on the
        // chosen path.
        if (System.getProperty(OS_PROPERTY_KEY).toLowerCase().contains(WINDOWS_OS_SUBSTRING))
        {
            return new NMapHostDiscovery(windowsNmapPath);
        }
        
        return new NMapHostDiscovery(linuxNmapPath);
    }
    
    @Bean (name = "discoveryInitializationHandler")
    public DiscoveryInitializationHandler getDiscoveryInitializationHandler()
    {
        return new DiscoveryInitializationHandler();
    }
    
    // With no name given, Spring names this bean after the method, getDiscoveryEventService.
    @Bean
    public DiscoveryEventService getDiscoveryEventService()
    {
        return new DiscoveryEventService();
    }
    
    // A separate context built from the four classes, with this configuration's context as its
    // parent, so its beans resolve their dependencies from this configuration and the host.
    // DetectionTasks creates task instances from it, so a new task class must be registered here.
    @Bean (name = "discoveryApplicationContext")
    public ApplicationContext getDiscoveryApplicationContext(ApplicationContext parent)
    {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The parent must be set before refresh so that the registered classes can resolve beans
        // from this context while the child context is being built.
        context.setParent(parent);
        context.register(   AssetInterrogationDetectionTask.class,
                            AssetRetrievalDetectionTask.class, 
                            CommunicationProtocolIdentificationDetectionTask.class,
                            DiscoveryRequestProgress.class);
        // refresh must come after register; a class registered later would not be processed, and
        // calling getBean before refresh throws IllegalStateException.
        context.refresh();
        return context;
    }
    
    @Bean (name = "discoveryCFPool")
    public Executor getDiscoveryCompletableFuturePool()
    {
        // A cached pool starts a new thread whenever no idle one is free and keeps idle threads
        // for sixty seconds, so the number of threads has no upper limit.
        return Executors.newCachedThreadPool();
    }
    
    // Although it is built with new, Spring still fills the @Autowired context field of the
    // returned object before other beans use it.
    @Bean
    public DetectionTasks getDetectionType()
    {
        return new DetectionTasks();
    }
}
