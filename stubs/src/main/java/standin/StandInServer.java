// Stand-in server (host side), not part of the plug-in.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.papermc.paper.plugin.configuration.PluginMeta;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * A stand-in Paper server: loads the plug-in named by plugin.yml on the class path, ticks 20 times
 * a second on its main thread ("Server thread") and runs console lines there, one at a time
 * (between ticks, as soon as they arrive). Type {@code help} for the lines.
 *
 * <p>Output: a message to a player prints as {@code [name] text}, to the console as
 * {@code [console] text}; logs as {@code [LEVEL] [source] message}; answers of the host itself
 * plainly, errors as {@code error: ...}. In {@code click}, raw slots 0..size-1 are the open (top)
 * inventory, the next 27 the player's slots 9..35 and the last 9 the hotbar 0..8, as in the game.
 *
 * <p>Tests may embed it: {@link #start}, {@link #run}, {@link #mark}, {@link #await},
 * {@link #output}, {@link #plugin}, {@link #stop}. One server per JVM at a time.
 */
public final class StandInServer implements Server {
    private static final long TICK_NANOS = 50_000_000L;
    private static final Pattern AS_PLAYER = Pattern.compile("(\\w+): /(.*)");
    private static final Pattern NAME = Pattern.compile("\\w{1,16}");
    private static final List<String> LINES = List.of(
            "join <name>", "quit <name>", "op <name>", "deop <name>",
            "perm <name> <permission> <true|false|default>",
            "<name>: /<command> [args]", "/<command> [args]", "tab <name> /<command> [args]",
            "give <name> <MATERIAL> [amount]", "inv <name>", "view <name>",
            "click <name> <slot> [left|right|shift]", "close <name>", "money <name> [amount]",
            "tick <n>", "sleep <ms>", "papi <name> <text>", "help", "stop");

    /** A permission declared in plugin.yml. */
    record Permission(String name, String def, Map<String, Boolean> children) {
        boolean grants(boolean op) {
            return def.equals("true") || op;
        }
    }

    private record Meta(String getName, String getVersion, String getMainClass) implements PluginMeta {
    }

    /** Vault and PlaceholderAPI: present (always enabled) but doing nothing of their own. */
    private record HostPlugin(String getName, Server getServer) implements Plugin {
        @Override
        public File getDataFolder() {
            // Resolved against the working directory, not the folder passed to start, whereas the
            // loaded plug-in's data folder lies under that folder.
            return new File("plugins", getName);
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public PluginMeta getPluginMeta() {
            return new Meta(getName, "stand-in", getClass().getName());
        }
    }

    /** A player as remembered while offline (or never seen). */
    private record Offline(StandInServer server, UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public boolean hasPlayedBefore() {
            StandInPlayer known = server.known.get(getUniqueId);
            return known != null && known.hasPlayedBefore();
        }

        @Override
        public boolean isOnline() {
            return getPlayer() != null;
        }

        @Override
        public Player getPlayer() {
            return server.getPlayer(getUniqueId);
        }
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(Component message) {
            printMessage("console", message);
        }

        @Override
        public boolean hasPermission(String name) {
            // Always true, whereas Bukkit's console is an operator and so lacks any permission
            // whose default is false or notop.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }

    private final Path dir;
    private final boolean vault;
    private final boolean papi;
    private final List<String> output = new ArrayList<>();
    private final StandInLogger log = new StandInLogger("Server", this::print);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPlugins plugins = new StandInPlugins(this);
    private final Map<UUID, StandInPlayer> known = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new TreeMap<>();
    private final Map<String, Permission> permissions = new HashMap<>();
    private final CommandSender console = new Console();
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private volatile boolean stopped;
    private StandInEconomy economy;
    private JavaPlugin plugin;

    private StandInServer(Path dir, boolean vault, boolean papi) {
        this.dir = dir;
        this.vault = vault;
        this.papi = papi;
        mainThread.setDaemon(true); // a test that fails before stop() does not keep the JVM alive
    }

    // ---- Embedding API -------------------------------------------------------------------------

    /** Starts a server in the folder, loads and enables the plug-in; returns once onEnable has run. */
    public static StandInServer start(Path dir, boolean vault, boolean papi) {
        StandInServer server = new StandInServer(dir, vault, papi);
        Bukkit.setServer(server);
        server.mainThread.start();
        try {
            server.onMain(server::load);
        } catch (RuntimeException | Error e) {
            server.stop();
            throw e;
        }
        return server;
    }

    /** Runs one console line as if typed, waiting until it has run. */
    public void run(String line) {
        String text = line.stripLeading(); // a trailing space matters to tab
        String[] words = text.strip().split("\\s+");
        if (text.isBlank()) {
            return;
        }
        if (text.strip().equals("stop")) {
            stop();
        } else if (words[0].equals("sleep") && words.length == 2) {
            try {
                Thread.sleep(Math.max(0, Long.parseLong(words[1])));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (NumberFormatException e) {
                print("error: not a number: " + words[1]);
            }
        } else if (stopped) {
            throw new IllegalStateException("The stand-in server has stopped");
        } else {
            onMain(() -> execute(text));
        }
    }

    /** Every line printed so far, in order. */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    /** The number of lines printed so far: an index to pass to {@link #await}. */
    public int mark() {
        synchronized (output) {
            return output.size();
        }
    }

    /**
     * Waits for a printed line, at index {@code fromIndex} or later, in which the regex is found;
     * returns it, or throws AssertionError listing the output since fromIndex after the timeout.
     */
    public String await(int fromIndex, String regex, long timeoutMillis) {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (output) {
            for (int i = fromIndex; ; i++) {
                while (i >= output.size()) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        List<String> recent = output.subList(Math.max(fromIndex, output.size() - 50), output.size());
                        throw new AssertionError("No line matching /" + regex + "/ within " + timeoutMillis
                                + " ms; output since line " + fromIndex + ":\n" + String.join("\n", recent));
                    }
                    try {
                        output.wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new AssertionError("Interrupted while waiting for /" + regex + "/", e);
                    }
                }
                if (pattern.matcher(output.get(i)).find()) {
                    return output.get(i);
                }
            }
        }
    }

    /** The plug-in loaded from plugin.yml. */
    public Plugin plugin() {
        return plugin;
    }

    /** Disables the plug-in and stops the main loop; a second call does nothing. */
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        if (mainThread.isAlive()) {
            onMain(() -> {
                if (plugin != null) {
                    plugins.disablePlugin(plugin);
                }
            });
        }
        running = false;
        if (Thread.currentThread() != mainThread) {
            try {
                mainThread.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        scheduler.shutdown();
        PlaceholderAPI.unregisterAll();
        log.info("Server stopped");
        Bukkit.setServer(null);
    }

    /** Console: {@code [--no-vault] [--no-papi] [--dir <folder>]}, then lines from standard input until stop. */
    public static void main(String[] args) throws IOException {
        boolean vault = true;
        boolean papi = true;
        Path dir = Path.of("run");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--no-vault" -> vault = false;
                case "--no-papi" -> papi = false;
                case "--dir" -> dir = Path.of(i + 1 < args.length ? args[++i] : "run");
                default -> {
                    System.err.println("Usage: StandInServer [--no-vault] [--no-papi] [--dir <folder>]");
                    return;
                }
            }
        }
        StandInServer server = start(dir, vault, papi);
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            if (echo) {
                server.print("> " + line);
            }
            server.run(line);
        }
        server.stop();
    }

    // ---- Host internals --------------------------------------------------------------------------

    /** Prints text (each of its lines) to standard output and the recorded output. */
    void print(String text) {
        synchronized (output) {
            for (String line : text.split("\n", -1)) {
                output.add(line);
                System.out.println(line);
            }
            output.notifyAll();
        }
    }

    void printMessage(String to, Component message) {
        for (String line : PlainTextComponentSerializer.plainText().serialize(message).split("\n", -1)) {
            print("[" + to + "] " + line);
        }
    }

    Map<String, Permission> permissions() {
        return permissions;
    }

    /** The plug-in's SLF4J logger, or the server's for anything else. */
    org.slf4j.Logger loggerOf(Plugin owner) {
        return owner instanceof JavaPlugin javaPlugin ? javaPlugin.getSLF4JLogger() : log;
    }

    static void requireMainThread(String what) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous " + what + "!");
        }
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            try {
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Runnable job = queue.poll(wait, TimeUnit.NANOSECONDS);
                    if (job != null) {
                        job.run();
                    }
                } else {
                    scheduler.tick();
                    next = Math.max(next + TICK_NANOS, System.nanoTime() - 10 * TICK_NANOS);
                }
            } catch (InterruptedException e) {
                return;
            } catch (Throwable e) {
                log.error("Exception in the main loop", e);
            }
        }
    }

    /** Runs the job on the main thread and waits for it; its exception is rethrown here. */
    private void onMain(Runnable job) {
        if (isPrimaryThread()) {
            job.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(job, null);
        queue.add(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Reads plugin.yml, registers Vault / PlaceholderAPI unless left out, then loads and enables the plug-in. */
    private void load() {
        ClassLoader loader = StandInServer.class.getClassLoader();
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("plugin.yml is not on the class path");
            }
            yml = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read plugin.yml", e);
        }
        String name = String.valueOf(yml.get("name"));
        log.info("Starting the stand-in server in " + dir + " (Vault " + (vault ? "on" : "off")
                + ", PlaceholderAPI " + (papi ? "on" : "off") + ")");
        if (vault) {
            HostPlugin vaultPlugin = new HostPlugin("Vault", this);
            plugins.add(vaultPlugin);
            economy = new StandInEconomy();
            plugins.register(Economy.class, economy, vaultPlugin, ServicePriority.Normal);
        }
        if (papi) {
            plugins.add(new HostPlugin("PlaceholderAPI", this));
        }
        Meta meta = new Meta(name, String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        StandInLogger pluginLog = new StandInLogger(name, this::print);
        try {
            plugin = (JavaPlugin) Class.forName(meta.getMainClass(), true, loader).getDeclaredConstructor().newInstance();
            StandInPlugins.call(plugin, "init", this, meta, dir.resolve("plugins").resolve(name).toFile(),
                    pluginLog, pluginLog.jul());
        } catch (Throwable e) {
            throw new IllegalStateException("Cannot create the plug-in's main class " + meta.getMainClass(), e);
        }
        plugins.add(plugin);
        map(yml.get("permissions")).forEach((perm, body) -> declare(perm, map(body)));
        map(yml.get("commands")).forEach((label, body) -> {
            Map<String, Object> c = map(body);
            List<String> aliases = c.get("aliases") instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : c.get("aliases") != null ? List.of(String.valueOf(c.get("aliases"))) : List.of();
            // Only description and aliases are read from the command's entry; Bukkit's
            // PluginCommand also takes usage, permission and permission-message from plugin.yml,
            // none of which is used here.
            PluginCommand command = new PluginCommand(label, plugin, text(c.get("description"), ""));
            commands.put(label.toLowerCase(Locale.ROOT), command);
            aliases.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        });
        pluginLog.info("Loading " + name + " v" + meta.getVersion());
        try {
            plugin.onLoad();
        } catch (Throwable e) {
            log.error("Could not load " + name, e);
            return;
        }
        pluginLog.info("Enabling " + name + " v" + meta.getVersion());
        plugins.enablePlugin(plugin);
        log.info("Done. Type \"help\" for the console lines.");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    private static String text(Object value, String def) {
        return value == null ? def : String.valueOf(value);
    }

    private void declare(String name, Map<String, Object> body) {
        Map<String, Boolean> children = new HashMap<>();
        if (body.get("children") instanceof Map<?, ?> m) {
            m.forEach((child, value) -> children.put(String.valueOf(child).toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(value)));
        }
        // Bukkit knows four defaults (true, false, op and notop); here every value but true
        // becomes op, so a permission declared false or notop is still granted to ops by default
        // and to no one else.
        String def = String.valueOf(body.getOrDefault("default", "op")).toLowerCase(Locale.ROOT).equals("true") ? "true" : "op";
        permissions.put(name.toLowerCase(Locale.ROOT), new Permission(name.toLowerCase(Locale.ROOT), def, children));
    }

    // ---- Console lines (main thread) --------------------------------------------------------------

    private void execute(String line) {
        try {
            Matcher asPlayer = AS_PLAYER.matcher(line);
            String[] w = line.split("\\s+");
            if (line.startsWith("/")) {
                dispatch(console, line.substring(1));
            } else if (asPlayer.matches()) {
                StandInPlayer player = onlinePlayer(asPlayer.group(1));
                if (player != null) {
                    dispatch(player, asPlayer.group(2));
                }
            } else if (form(w[0]) == null) {
                print("error: unknown line \"" + line + "\"; known lines: " + String.join(", ", LINES.stream()
                        .map(l -> l.split(" ")[0]).toList()) + " (\"help\" shows their forms)");
            } else if (w.length < Arrays.stream(form(w[0]).split(" ")).filter(word -> !word.startsWith("[")).count()) {
                print("error: usage: " + form(w[0]));
            } else {
                executeLine(w, line);
            }
        } catch (NumberFormatException e) {
            print("error: not a number (" + e.getMessage() + ")");
        } catch (RuntimeException e) {
            log.error("The line \"" + line + "\" failed", e);
        }
    }

    /** The form of the console line starting with this word, or null. */
    private static String form(String word) {
        return LINES.stream().filter(l -> l.startsWith(word + " ") || l.equals(word)).findFirst().orElse(null);
    }

    private void executeLine(String[] w, String line) {
        switch (w[0]) {
            case "join" -> join(w[1]);
            case "quit" -> {
                StandInPlayer player = onlinePlayer(w[1]);
                if (player != null) {
                    player.closeInventory();
                    plugins.callEvent(new PlayerQuitEvent(player));
                    online.remove(player);
                    player.setOnline(false);
                    print(player.getName() + " left the game");
                }
            }
            case "op", "deop" -> {
                StandInPlayer player = player(w[1]);
                if (player != null) {
                    player.setOp(w[0].equals("op"));
                    print("Made " + w[1] + (w[0].equals("op") ? " a server operator" : " no longer a server operator"));
                }
            }
            case "perm" -> {
                if (!w[3].matches("true|false|default")) {
                    print("error: usage: " + form("perm"));
                    return;
                }
                StandInPlayer player = player(w[1]);
                if (player != null) {
                    Boolean value = w[3].equals("default") ? null : Boolean.parseBoolean(w[3]);
                    player.setPermission(w[2], value);
                    print(w[1] + ": " + w[2] + (value == null ? " back to its default" : " = " + value));
                }
            }
            case "tab" -> tab(w, line);
            case "give" -> give(w);
            case "inv" -> {
                StandInPlayer player = player(w[1]);
                if (player != null) {
                    printSlots(player.getInventory());
                }
            }
            case "view" -> {
                InventoryView view = openView(w[1]);
                if (view != null) {
                    Inventory top = view.getTopInventory();
                    Component title = top instanceof StandInInventory s ? s.title() : Component.empty();
                    print(PlainTextComponentSerializer.plainText().serialize(title) + " (" + top.getSize() + " slots)");
                    printSlots(top);
                }
            }
            case "click" -> click(w);
            case "close" -> {
                InventoryView view = openView(w[1]);
                if (view != null) {
                    view.getPlayer().closeInventory();
                }
            }
            case "money" -> {
                if (economy == null) {
                    print("error: Vault is left out (--no-vault)");
                    return;
                }
                OfflinePlayer player = getOfflinePlayer(w[1]);
                if (w.length > 2) {
                    economy.setBalance(player.getUniqueId(), Double.parseDouble(w[2]));
                }
                print(w[1] + " balance: " + String.format(Locale.ROOT, "%.2f", economy.balance(player.getUniqueId())));
            }
            case "tick" -> {
                for (long i = Long.parseLong(w[1]); i > 0; i--) {
                    scheduler.tick();
                }
            }
            case "papi" -> {
                if (!papi) {
                    print("error: PlaceholderAPI is left out (--no-papi)");
                    return;
                }
                print("[papi] " + PlaceholderAPI.setPlaceholders(getOfflinePlayer(w[1]), line.split("\\s+", 3)[2]));
            }
            case "help" -> {
                print("Console lines:");
                LINES.forEach(l -> print("  " + l));
                print("Plug-in commands:");
                commands.forEach((label, c) -> print("  /" + label + (label.equals(c.getName()) ? "" : " (alias of /" + c.getName() + ")")
                        + (c.getDescription().isEmpty() ? "" : " - " + c.getDescription())));
            }
            default -> print("error: usage: " + form(w[0]));
        }
    }

    private void join(String name) {
        StandInPlayer player = player(name);
        if (player == null) {
            return;
        } else if (player.isOnline()) {
            print("error: " + name + " is already online");
            return;
        }
        // Joining fires no event here, unlike Paper, which fires login events and PlayerJoinEvent,
        // so a plug-in's join listeners never run.
        player.setOnline(true);
        online.add(player);
        print(name + " joined the game");
    }

    /** The player of this name (remembered from now on), or null after printing an error. */
    private StandInPlayer player(String name) {
        if (!NAME.matcher(name).matches()) {
            print("error: a player name is 1-16 letters, digits or _");
            return null;
        }
        return known.computeIfAbsent(offlineId(name), id -> new StandInPlayer(this, name, id));
    }

    private StandInPlayer onlinePlayer(String name) {
        StandInPlayer player = known.get(offlineId(name));
        if (player == null || !player.isOnline()) {
            print("error: " + name + " is not online");
            return null;
        }
        return player;
    }

    private InventoryView openView(String name) {
        StandInPlayer player = onlinePlayer(name);
        InventoryView view = player == null ? null : player.openView();
        if (player != null && view == null) {
            print("(no inventory open)");
        }
        return view;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        Plugin owner = command.getPlugin();
        if (!owner.isEnabled()) { // as Bukkit's PluginCommand.execute: a disabled plug-in's command fails
            log.error("Cannot execute command '" + label + "' in plugin " + owner.getName() + " v"
                    + owner.getPluginMeta().getVersion() + " - plugin is disabled.");
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            return;
        }
        try {
            // No command permission is tested and the boolean result is dropped, so unlike Bukkit
            // a false return sends no usage message.
            command.getExecutor().onCommand(sender, command, label, args);
        } catch (Throwable e) {
            loggerOf(command.getPlugin()).error("Unhandled exception executing command '" + commandLine + "' in plugin "
                    + command.getPlugin().getName(), e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
    }

    private void tab(String[] w, String line) {
        StandInPlayer player = onlinePlayer(w[1]);
        if (player == null) {
            return;
        }
        if (!w[2].startsWith("/")) {
            print("error: usage: tab <name> /<command> [args]");
            return;
        }
        String[] parts = line.substring(line.indexOf('/') + 1).split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = commands.get(label);
        List<String> completions = List.of();
        if (command != null && args.length > 0) {
            TabCompleter completer = command.getTabCompleter();
            completions = completer == null ? null : completer.onTabComplete(player, command, label, args);
            if (completions == null) {
                String last = args[args.length - 1].toLowerCase(Locale.ROOT);
                // Bukkit's fallback offers only players the sender can see; here every online
                // player whose name starts with the last argument is offered.
                completions = online.stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
            }
        }
        print("[tab] " + String.join(", ", completions));
    }

    private void give(String[] w) {
        StandInPlayer player = onlinePlayer(w[1]);
        if (player == null) {
            return;
        }
        Material material;
        try {
            material = Material.valueOf(w[2].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            print("error: unknown material " + w[2]);
            return;
        }
        int amount = w.length > 3 ? Integer.parseInt(w[3]) : 1;
        if (material.isAir() || amount <= 0) {
            print("error: cannot give " + amount + " " + material);
            return;
        }
        PlayerInventory inventory = player.getInventory();
        int slot = inventory.firstEmpty();
        if (slot < 0) {
            print("error: the inventory of " + w[1] + " is full");
            return;
        }
        inventory.setItem(slot, new ItemStack(material, amount));
        print("Gave " + material + " x" + amount + " to " + w[1] + " (slot " + slot + ")");
    }

    private void click(String[] w) {
        InventoryView view = openView(w[1]);
        if (view == null) {
            return;
        }
        int raw = Integer.parseInt(w[2]);
        int last = view.getTopInventory().getSize() + 35;
        ClickType type = switch (w.length > 3 ? w[3] : "left") {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> null;
        };
        if (raw < 0 || raw > last || type == null) {
            print("error: usage: click <name> <slot 0.." + last + "> [left|right|shift]");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type);
        plugins.callEvent(event);
        ItemStack item = event.getCurrentItem();
        if (event.isCancelled() || item == null) {
            return;
        }
        // Not cancelled: the stack moves to the other inventory of the view; what does not fit stays.
        Inventory from = event.getClickedInventory();
        // Left, right and shift clicks all move the stack this way; in the game only a shift click
        // does, while a left or right click picks the stack, or half of it, up onto the cursor.
        Inventory to = from == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
        ItemStack moving = item.clone();
        ItemStack left = to.addItem(moving).get(0);
        from.setItem(event.getSlot(), left);
        print("(click not cancelled: moved " + describe(moving) + (left == null ? "" : ", " + left.getAmount() + " did not fit") + ")");
    }

    private void printSlots(Inventory inventory) {
        boolean empty = true;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                print(slot + ": " + describe(item));
                empty = false;
            }
        }
        if (empty) {
            print("(empty)");
        }
    }

    /** {@code MATERIAL xN "name" [lore 1 | lore 2]}, name and lore as plain text when present. */
    private static String describe(ItemStack item) {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(plain.serialize(meta.displayName())).append('"');
        }
        if (meta != null && meta.hasLore()) {
            text.append(" [").append(String.join(" | ", meta.lore().stream().map(plain::serialize).toList())).append(']');
        }
        return text.toString();
    }

    // ---- Server ---------------------------------------------------------------------------------

    @Override
    public String getVersion() {
        // Always this fixed text, not the build string a Paper server reports.
        return "1.21.4-StandIn (MC: 1.21.4)";
    }

    @Override
    public Logger getLogger() {
        return log.jul();
    }

    /** A chest-like inventory; the size must be a multiple of 9 from 9 to 54. */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    @Override
    public Player getPlayer(String name) {
        Player best = null;
        for (Player player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))
                    && (best == null || player.getName().length() < best.getName().length())) {
                best = player;
            }
        }
        return best;
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer player = known.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    /** The online player with this exact name, else the remembered or name-derived offline player. */
    @Override
    @Deprecated
    public OfflinePlayer getOfflinePlayer(String name) {
        for (StandInPlayer player : known.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player.isOnline() ? player : new Offline(this, player.getUniqueId(), player.getName());
            }
        }
        // The id of a name never seen is always derived as in offline mode; Paper in online mode
        // looks the name up instead, so its ids differ from these.
        return new Offline(this, offlineId(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = known.get(id);
        if (player != null && player.isOnline()) {
            return player;
        }
        return new Offline(this, id, player == null ? null : player.getName());
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return plugins;
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }
}
