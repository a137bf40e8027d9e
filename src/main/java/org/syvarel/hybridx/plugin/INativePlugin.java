package org.syvarel.hybridx.plugin;

/**
 * A native plugin that a page runs by class name (plugin module); one instance per class is kept
 * until the page destroys it.
 */
public interface INativePlugin {

    /** Runs action with params (JSON text); answers the page through context.callback. */
    void execute(PluginContext context, String action, String params);

    void destroy();
}
