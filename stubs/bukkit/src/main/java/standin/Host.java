// Stand-in host of the Minecraft server, written for this project; not the real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs one plug-in: its main thread ticks 20 times a second, players join and type, and what they
 * are shown is printed. Started from the command line it reads lines from standard input:
 * "/command args" typed by the first player, "console command", "click slot" in that player's open
 * inventory, "hit" (a left click at what the player looks at), "wait ticks", "join name",
 * "quit name" and "stop".
 */
public final class Host implements Server, BukkitScheduler, PluginManager, ConsoleCommandSender {
    public final StandinWorld world = new StandinWorld(this);
    private final File dir;
    private final String version;
    private final List<StandinPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Object, Method>> handlers = new CopyOnWriteArrayList<>();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "async"); t.setDaemon(true); return t; });
    private final Thread mainThread;
    private volatile boolean running = true;
    private volatile long tick;
    private long taskCount;
    private int lastMapId;
    private JavaPlugin plugin;

    private record Task(long due, long order, Runnable run) implements Comparable<Task> {
        @Override public int compareTo(Task other) { return due != other.due ? Long.compare(due, other.due) : Long.compare(order, other.order); }
    }

    /** dir holds plugins/NAME (the data folders) and maps/; version is what getBukkitVersion answers. */
    public Host(File dir, String version) {
        this.dir = dir;
        this.version = version;
        Bukkit.setServer(this);
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            tick++;
            while (true) {
                Task task;
                synchronized (tasks) {
                    task = tasks.peek();
                    if (task == null || task.due > tick) break;
                    tasks.poll();
                }
                try { task.run.run(); } catch (Throwable e) { e.printStackTrace(); }
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) try { TimeUnit.NANOSECONDS.sleep(wait); } catch (InterruptedException e) { return; }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar bukkit-standin-2.0.0-host.jar PLUGIN.jar [RUN_DIR] [PLAYER]");
            System.exit(2);
        }
        Host host = new Host(new File(args.length > 1 ? args[1] : "run"), System.getProperty("standin.version", "1.21.4-R0.1-SNAPSHOT"));
        host.load(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Host.class.getClassLoader()));
        StandinPlayer player = host.sync(() -> host.join(args.length > 2 ? args[2] : "Steve"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && host.input(player, line.trim())) { }
        host.stop();
        System.exit(0);
    }

    /** Reads plugin.yml through the loader, creates the main class and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = description.get("name").toString();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((key, value) -> commands.put(key.toString(), new PluginCommand(key.toString(),
                value instanceof Map<?, ?> options && options.get("usage") != null ? options.get("usage").toString() : null)));
        }
        plugin = (JavaPlugin) Class.forName(description.get("main").toString(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(dir, "plugins/" + name));
        sync(() -> { plugin.onEnable(); return null; });
        print("[host] enabled " + name + " " + description.get("version"));
        return plugin;
    }

    /** Handles one line of input for the player; false for "stop". */
    public boolean input(StandinPlayer player, String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "stop" -> { return false; }
            case "wait" -> waitTicks(Long.parseLong(rest));
            case "" -> { }
            default -> sync(() -> {
                switch (words[0]) {
                    case "console" -> print("[console] " + rest + " -> " + dispatchCommand(this, rest));
                    case "click" -> click(player, Integer.parseInt(rest));
                    case "hit" -> hit(player);
                    case "join" -> join(rest);
                    case "quit" -> quit(getPlayerExact(rest));
                    default -> {
                        if (!line.startsWith("/") || !dispatchCommand(player, line.substring(1))) print("[host] unknown: " + line);
                    }
                }
                return null;
            });
        }
        return true;
    }

    /** Runs the call on the main thread and waits for its result. */
    public <T> T sync(Callable<T> call) throws Exception {
        if (Thread.currentThread() == mainThread) return call.call();
        CompletableFuture<T> result = new CompletableFuture<>();
        runTask(plugin, () -> {
            try { result.complete(call.call()); } catch (Throwable e) { result.completeExceptionally(e); }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    public void waitTicks(long ticks) throws InterruptedException {
        long target = tick + ticks;
        while (tick < target) Thread.sleep(5);
    }

    /** Disables the plug-in and stops the main thread. */
    public void stop() throws Exception {
        sync(() -> { plugin.onDisable(); return null; });
        running = false;
        mainThread.join();
        async.shutdownNow();
        print("[host] stopped");
    }

    public StandinPlayer join(String name) {
        StandinPlayer player = new StandinPlayer(this, name);
        players.add(player);
        print("[host] " + name + " joined");
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StandinPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        player.online = false;
        players.remove(player);
        print("[host] " + player.getName() + " left");
    }

    /** A click on a slot of the open inventory; unless cancelled, the item moves into the player's inventory. */
    public void click(StandinPlayer player, int slot) {
        Inventory open = player.openInventory;
        if (open == null) { print("[host] no inventory open"); return; }
        InventoryClickEvent event = new InventoryClickEvent(player, open, slot);
        callEvent(event);
        ItemStack item = open.getItem(slot);
        if (!event.isCancelled() && item != null && player.inventory.add(item)) {
            open.setItem(slot, null);
            print("[host] " + player.getName() + " took " + item);
        }
    }

    /** A left click: the arm swings, and the first entity within reach in the line of sight is hit. */
    public void hit(StandinPlayer player) {
        callEvent(new PlayerAnimationEvent(player));
        var target = world.rayTraceEntities(player.getEyeLocation(), player.getEyeLocation().getDirection(), 3.0, 0.0, entity -> true);
        if (target != null) callEvent(new EntityDamageByEntityEvent(player, target.getHitEntity()));
    }

    void print(String line) {
        System.out.println(line.replaceAll("\u00a7[0-9a-fk-or]", ""));
    }

    File mapDir() { return new File(dir, "maps"); }

    // Server

    @Override public String getBukkitVersion() { return version; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name); }
    @Override public ConsoleCommandSender getConsoleSender() { return this; }
    /**
     * A snapshot taken at the call, so later joins and quits do not show in it; Bukkit returns an
     * unmodifiable view of the live player list.
     */
    @Override public Collection<StandinPlayer> getOnlinePlayers() { return List.copyOf(players); }
    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) { return new StandinInventory(owner, size, title); }

    /** Called on the main thread only, as the map ids are counted there. */
    @Override
    public MapView createMap(World world) { return new StandinMap(++lastMapId); }

    @Override
    public StandinPlayer getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public StandinPlayer getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The plug-in's commands, and the vanilla "give PLAYER MATERIAL [AMOUNT]"; false for an unknown command or a failed give. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command != null) {
            command.execute(sender, words[0], args);
            return true;
        }
        if (!words[0].equals("give") || args.length < 2) return false;
        StandinPlayer player = getPlayerExact(args[0]);
        Material material = Material.matchMaterial(args[1]);
        int amount = args.length < 3 ? 1 : args[2].matches("\\d{1,4}") ? Integer.parseInt(args[2]) : 0;
        if (player == null || material == null || amount < 1) {
            sender.sendMessage("give: no such player, item or amount");
            return false;
        }
        ItemStack item = new ItemStack(material, amount);
        sender.sendMessage("Gave " + item + " to " + player.getName());
        return player.inventory.add(item);
    }

    // ConsoleCommandSender

    @Override public void sendMessage(String message) { print("[console] " + message); }
    @Override public String getName() { return "CONSOLE"; }

    // BukkitScheduler

    @Override public void runTask(Plugin plugin, Runnable task) { runTaskLater(plugin, task, 1); }
    @Override public void runTaskAsynchronously(Plugin plugin, Runnable task) { async.execute(task); }
    @Override public void runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delayTicks) { runTaskLater(plugin, () -> async.execute(task), delayTicks); }

    @Override
    public void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        synchronized (tasks) { tasks.add(new Task(tick + Math.max(1, delayTicks), taskCount++, task)); }
    }

    // PluginManager

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are found; Bukkit also picks up the
        // listener class's own non-public @EventHandler methods. EventHandler here has no priority
        // or ignoreCancelled, so handlers get neither.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    /** Hands the event to every handler whose parameter type it fits; a failing handler is logged. */
    @Override
    public void callEvent(Event event) {
        // Handlers run in the order they were registered, with no priorities; a cancelled event
        // still reaches every later handler.
        for (Map.Entry<Object, Method> handler : handlers) {
            if (!handler.getValue().getParameterTypes()[0].isInstance(event)) continue;
            // A handler that throws has its stack trace printed, and the remaining handlers still
            // run.
            try { handler.getValue().invoke(handler.getKey(), event); } catch (Exception e) { e.printStackTrace(); }
        }
    }
}
