/*
 * Holds the values a build script sets in the Embrace extension: app id and api token as lazy
 * Gradle properties, plus nested network and session blocks. The network and session methods
 * accept either a Groovy closure or an Action, apply it to the nested object, and then log a
 * deprecation warning pointing to embrace-config.json. The getters return the live objects, which
 * the configuration task reads when no config file is used.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import groovy.lang.Closure;

import io.embrace.android.gradle.swazzler.Logger;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;
import org.gradle.util.ConfigureUtil;

public class SwazzlerExtension {

    private static final Logger logger = Logger.newLogger(SwazzlerExtension.class);

    private Property<String> appId;
    private Property<String> apiToken;
    private NetworkExtension network;
    private SessionExtension session;

    /**
     * Every member is created here. Any failure, including one from the nested extension
     * constructors, is rethrown as ExtensionException with the cause attached.
     */
    public SwazzlerExtension(Project project) throws ExtensionException {
        ObjectFactory objectFactory = project.getObjects();
        try {
            appId = objectFactory.property(String.class);
            apiToken = objectFactory.property(String.class);
            network = new NetworkExtension(project);
            session = new SessionExtension(project);
        } catch (Exception e) {
            throw new ExtensionException("An exception was thrown while initializing SwazzlerExtension instance.", e);
        }
    }

    /**
     * The closure's settings are applied to the existing network object before the warning, so
     * deprecated values still take effect.
     */
    void network(Closure c) {
        if (network != null) {
            ConfigureUtil.configure(c, network);
            logger.warn("Networking configuration via the Embrace extension is deprecated. " +
                "Please use an embrace-config.json file to add network configurations.");
        }
    }

    void network(Action<? super NetworkExtension> action) {
        if (network != null) {
            action.execute(network);
            logger.warn("Networking configuration via the Embrace extension is deprecated. " +
                    "Please use an embrace-config.json file to add network configurations.");
        }
    }

    void session(Closure c) {
        if (session != null) {
            ConfigureUtil.configure(c, session);
            logger.warn("Session configuration via the Embrace extension is deprecated. " +
                "Please use an embrace-config.json file to add session configurations.");
        }
    }

    void session(Action<? super SessionExtension> action) {
        if (session != null) {
            action.execute(session);
            logger.warn("Session configuration via the Embrace extension is deprecated. " +
                "Please use an embrace-config.json file to add session configurations.");
        }
    }

    /**
     * Returns the same Property each time, so a value set through it in the build script is what
     * later callers read.
     */
    public Property<String> getAppId() {
        return appId;
    }

    public Property<String> getApiToken() {
        return apiToken;
    }

    public NetworkExtension getNetwork() {
        return network;
    }

    public SessionExtension getSession() {
        return session;
    }
}
