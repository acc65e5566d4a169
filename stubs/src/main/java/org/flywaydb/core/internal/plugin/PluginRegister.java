package org.flywaydb.core.internal.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

import org.flywaydb.core.extensibility.Plugin;

/**
 * Plain stand-in of the host's plug-in register: every Plugin that ServiceLoader finds, highest
 * priority first.
 */
public class PluginRegister {
    private final List<Plugin> plugins = new ArrayList<>();

    public PluginRegister() {
        ServiceLoader.load(Plugin.class).forEach(plugins::add);
        plugins.sort(Comparator.comparingInt(Plugin::getPriority).reversed());
    }

    public <T> List<T> getPlugins(Class<T> type) {
        return plugins.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * A part's plug-in wins over the host's placeholder of the same type.
     */
    public <T> T getPlugin(Class<T> type) {
        return getPlugins(type).stream().min(Comparator.comparing(plugin -> ((Plugin) plugin).isStub())).orElse(null);
    }
}
