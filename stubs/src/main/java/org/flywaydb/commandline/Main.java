/*
 * Splits the arguments into -X, -name=value settings and command words, then builds a
 * Configuration whose project id is the id setting or a random UUID. It binds matching environment
 * variables and then settings through reflective setters on the configuration extensions, and runs
 * version, help, or the first plug-in command that claims the word. main prints the error with its
 * causes to standard error and exits with 1.
 */
package org.flywaydb.commandline;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.CustomLog;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.core.extensibility.ConfigurationParameter;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.internal.license.VersionPrinter;
import org.flywaydb.core.internal.plugin.PluginRegister;
import org.flywaydb.core.internal.util.StringUtils;

/**
 * Plain stand-in of the host's command line: loads the plug-ins, binds settings, runs commands and
 * asks for the licence.
 * <p>
 * flyway [-X] [-name=value ...] &lt;command&gt; [flags]
 */
@CustomLog
public class Main {
    private static final String USAGE = "Usage: flyway [-X] [-name=value ...] <command> [flags]. Commands: version, help <command>, and those of the plug-ins";

    public static void main(String[] args) {
        try {
            run(args);
        } catch (Exception e) {
            StringBuilder message = new StringBuilder("ERROR: " + e.getMessage());
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                message.append("\nCaused by: ").append(cause.getMessage());
            }
            System.err.println(message);
            System.exit(1);
        }
    }

    public static void run(String[] args) throws Exception {
        Map<String, String> settings = new LinkedHashMap<>();
        List<String> words = new ArrayList<>();
        for (String arg : args) {
            if ("-X".equals(arg)) {
                LogFactory.setDebug(true);
            } else if (arg.startsWith("-") && arg.contains("=")) {
                settings.put(arg.substring(1, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else {
                words.add(arg);
            }
        }
        if (words.isEmpty()) {
            throw new FlywayException(USAGE);
        }

        PluginRegister register = new PluginRegister();
        String id = settings.remove("id");
        Configuration config = new Configuration(register, new Configuration.ModernConfig(id != null ? id : UUID.randomUUID().toString()));
        for (ConfigurationExtension extension : register.getPlugins(ConfigurationExtension.class)) {
            for (Map.Entry<String, String> variable : System.getenv().entrySet()) {
                String parameter = extension.getConfigurationParameterFromEnvironmentVariable(variable.getKey());
                if (parameter != null) {
                    bind(register, parameter.substring("flyway.".length()), variable.getValue());
                }
            }
        }
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            bind(register, setting.getKey(), setting.getValue());
        }

        String command = words.get(0);
        List<String> flags = words.subList(1, words.size());
        if ("version".equals(command)) {
            LOG.info("Flyway " + VersionPrinter.getVersion());
            LicenseGuard.getPermit(config).print();
            LicenseGuard.submitPur(config, "version", null);
        } else if ("help".equals(command) && flags.size() == 1) {
            help(findCommand(register, flags.get(0)));
        } else {
            CommandExtension extension = findCommand(register, command);
            for (String flag : flags) {
                if (!extension.handlesParameter(flag)) {
                    throw new FlywayException("Unknown flag for " + command + ": " + flag);
                }
            }
            extension.handle(command, config, flags);
        }
    }

    private static CommandExtension findCommand(PluginRegister register, String command) {
        return register.getPlugins(CommandExtension.class).stream().filter(extension -> extension.handlesCommand(command))
                       .findFirst().orElseThrow(() -> new FlywayException("Unknown command: " + command + ". " + USAGE));
    }

    private static void help(CommandExtension extension) {
        LOG.info(extension.getDescription());
        LOG.info("");
        LOG.info("Flags:");
        for (ConfigurationParameter flag : extension.getFlags()) {
            LOG.info("  " + flag.getName() + "  " + flag.getDescription() + (flag.isRequired() ? " (required)" : ""));
        }
        LOG.info("");
        LOG.info("Example:");
        LOG.info("  " + extension.getExample());
    }

    /**
     * Sets name (or namespace.name) through the setter of the configuration extension that has it.
     */
    private static void bind(PluginRegister register, String name, String value) throws IllegalAccessException, InvocationTargetException {
        for (ConfigurationExtension extension : register.getPlugins(ConfigurationExtension.class)) {
            String namespace = extension.getNamespace();
            String property = namespace.isEmpty() ? name : name.startsWith(namespace + ".") ? name.substring(namespace.length() + 1) : null;
            if (property == null) {
                continue;
            }
            for (Method method : extension.getClass().getMethods()) {
                if (method.getName().equals("set" + StringUtils.capitalizeFirstLetter(property)) && method.getParameterCount() == 1) {
                    method.invoke(extension, method.getParameterTypes()[0] == boolean.class ? Boolean.valueOf(value) : value);
                    return;
                }
            }
        }
        throw new FlywayException("Unknown configuration property: " + name);
    }
}
