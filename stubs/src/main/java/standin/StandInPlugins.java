// Stand-in server (host side), not part of the plug-in.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-ins, their event handlers and their services. */
final class StandInPlugins implements PluginManager, ServicesManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type) {
    }

    StandInPlugins(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    /** Calls a package-private JavaPlugin method (init, setEnabled), as Paper's loader may. */
    static void call(JavaPlugin plugin, String name, Object... args) throws Throwable {
        Method method = Arrays.stream(JavaPlugin.class.getDeclaredMethods())
                .filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        try {
            method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Enables the plug-in (onEnable); one that throws is logged and disabled, as Paper does. */
    void enablePlugin(JavaPlugin plugin) {
        try {
            call(plugin, "setEnabled", true);
        } catch (Throwable e) {
            server.loggerOf(null).error("Error occurred while enabling " + plugin.getName() + " (Is it up to date?)", e);
            disablePlugin(plugin);
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** onDisable, then the plug-in's tasks and listeners go. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin javaPlugin) || !plugin.isEnabled()) {
            return;
        }
        try {
            call(javaPlugin, "setEnabled", false);
        } catch (Throwable e) {
            server.loggerOf(null).error("Error occurred while disabling " + plugin.getName(), e);
        }
        // Bukkit also unregisters the plug-in's services when disabling it; here its service
        // providers stay registered.
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException in this case; here it is an
            // IllegalStateException with the same message.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                server.loggerOf(plugin).error(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            // The annotation's priority and ignoreCancelled are not kept, so, unlike Bukkit,
            // handlers run in registration order whatever their priority and also receive events
            // that are already cancelled.
            handlers.add(new Handler(plugin, listener, method, params[0]));
        }
    }

    /** Calls the matching handlers in registration order; a handler's exception is logged and the rest still run. */
    @Override
    public void callEvent(Event event) {
        // No thread check is made: Bukkit refuses a synchronous event fired off the main thread,
        // while here the handlers run on whichever thread calls this.
        for (Handler handler : handlers) {
            if (!handler.type().isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.loggerOf(handler.plugin()).error("Could not pass event " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        services.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.stream().filter(p -> p.getService() == service)
                .max(Comparator.comparing(RegisteredServiceProvider::getPriority)).orElse(null);
    }
}
