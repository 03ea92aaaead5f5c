/*
 * Stand-in for the BungeeCord proxy, a host program that no registry serves (only its API is).
 * It loads the plug-in jars of a run folder's plugins/ with bungeecord-api's own PluginManager,
 * then reads typed lines until "end" and fires the events and commands as the proxy does:
 *   join NAME SERVER [PERMISSION...] | chat NAME TEXT | switch NAME SERVER | quit NAME | end
 * and any other line is a console command. It prints what each player, the console and each backend
 * server receives. Only the members that the plug-ins and PluginManager call do work.
 */
package proxy;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.chat.ComponentSerializer;

public class StandInProxy extends ProxyServer {

    private final File folder;
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final PluginManager pluginManager;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final Map<ProxiedPlayer, ServerInfo> connections = new HashMap<>();
    private final CommandSender console = sender(CommandSender.class, "CONSOLE", null, null);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public static void main(String[] args) throws IOException {
        StandInProxy proxy = new StandInProxy(new File(args.length > 0 ? args[0] : "run"));
        ProxyServer.setInstance(proxy);
        File plugins = proxy.getPluginsFolder();
        plugins.mkdirs();
        proxy.pluginManager.detectPlugins(plugins);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("end"); line = in.readLine()) {
            try {
                if (!line.trim().isEmpty()) proxy.handle(line.trim());
            } catch (RuntimeException ex) {
                System.out.println("[proxy] " + ex);
            }
        }
        for (Plugin plugin : proxy.pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                System.out.println("[proxy] " + plugin.getDescription().getName() + ": " + t);
            }
        }
    }

    private StandInProxy(File folder) {
        this.folder = folder;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();
            @Override
            public void publish(LogRecord record) {
                System.out.println(record.getLevel() + ": " + formatter.formatMessage(record));
                if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        pluginManager = new PluginManager(this);
    }

    private void handle(String line) {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "join": {
                UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
                Set<String> permissions = new HashSet<>(Arrays.asList(words).subList(3, words.length));
                ProxiedPlayer player = sender(ProxiedPlayer.class, words[1], uuid, permissions);
                players.put(words[1], player);
                System.out.println("[proxy] " + words[1] + " hat die UUID " + uuid);
                // As on the proxy, the first server is connected once the login event is done.
                pluginManager.callEvent(new PostLoginEvent(player, server(words[2]), (event, error) -> connect(player, event.getTarget())));
                break;
            }
            case "chat": {
                ProxiedPlayer player = player(words[1]);
                ChatEvent event = pluginManager.callEvent(new ChatEvent(player, player.getServer(), line.split(" ", 3)[2]));
                if (event.isCancelled()) break;
                if (event.isCommand() && pluginManager.dispatchCommand(player, event.getMessage().substring(1))) break;
                System.out.println("[" + connections.get(player).getName() + " chat] " + player.getName() + ": " + event.getMessage());
                break;
            }
            case "switch":
                connect(player(words[1]), server(words[2]));
                break;
            case "quit": {
                ProxiedPlayer player = player(words[1]);
                pluginManager.callEvent(new PlayerDisconnectEvent(player));
                players.remove(player.getName());
                connections.remove(player);
                break;
            }
            default:
                if (!pluginManager.dispatchCommand(console, line)) console.sendMessage("Command not found");
        }
    }

    private void connect(ProxiedPlayer player, ServerInfo target) {
        // The reason is always COMMAND here, even for the first server after login, where
        // BungeeCord uses JOIN_PROXY.
        ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(player, target, ServerConnectEvent.Reason.COMMAND, null));
        if (event.isCancelled()) return;
        ServerInfo from = connections.put(player, event.getTarget());
        pluginManager.callEvent(new ServerSwitchEvent(player, from));
    }

    private ProxiedPlayer player(String name) {
        ProxiedPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("Kein Spieler " + name + " online");
        return player;
    }

    private ServerInfo server(String name) {
        // BungeeCord's getServers holds the servers from its configuration. Here a server exists
        // only once a join or switch line names it.
        return servers.computeIfAbsent(name, key -> stand(ServerInfo.class, name, (self, method, args) -> {
            switch (method.getName()) {
                case "getName": return name;
                case "getPlayers": {
                    Set<ProxiedPlayer> on = new HashSet<>();
                    connections.forEach((player, server) -> { if (server == self) on.add(player); });
                    return on;
                }
                // Prints at once and reports success even when no player is on that server.
                // BungeeCord sends plugin messages only through a connected player and otherwise
                // queues or drops them.
                case "sendData": received(name, (String) args[0], (byte[]) args[1]); return true;
                default: throw new UnsupportedOperationException(method.getName());
            }
        }));
    }

    /** A backend server prints the chat JSON as its text, and other channels as UTF strings. */
    private static void received(String server, String channel, byte[] data) {
        String text;
        if (channel.equals("global:chat")) {
            text = ComponentSerializer.deserialize(new String(data, StandardCharsets.UTF_8)).toLegacyText();
        } else {
            StringJoiner strings = new StringJoiner(" ");
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
                while (in.available() > 0) strings.add(in.readUTF());
            } catch (IOException ex) {
                strings.add("<" + ex + ">");
            }
            text = strings.toString();
        }
        System.out.println("[" + server + " " + channel + "] " + text);
    }

    /** A player, or the console (no permission set), which has every permission. */
    private <T extends CommandSender> T sender(Class<T> type, String name, UUID uuid, Set<String> permissions) {
        return stand(type, name, (self, method, args) -> {
            switch (method.getName()) {
                case "getName": return name;
                case "getUniqueId": return uuid;
                case "hasPermission": return permissions == null || permissions.contains((String) args[0]);
                case "getServer": {
                    ServerInfo info = connections.get(self);
                    return info == null ? null : stand(Server.class, name + "@" + info.getName(), (server, get, none) -> {
                        if (!get.getName().equals("getInfo")) throw new UnsupportedOperationException(get.getName());
                        return info;
                    });
                }
                case "sendMessage":
                case "sendMessages":
                    for (Object arg : args) print(name, arg);
                    return null;
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    /** Prints a text or component, with its click and hover, as the receiver gets it. */
    private static void print(String receiver, Object message) {
        if (message instanceof Object[]) {
            for (Object part : (Object[]) message) print(receiver, part);
        } else if (message instanceof String) {
            System.out.println("[" + receiver + "] " + message);
        } else if (message instanceof BaseComponent) {
            BaseComponent component = (BaseComponent) message;
            StringBuilder out = new StringBuilder("[" + receiver + "] " + component.toLegacyText());
            if (component.getClickEvent() != null) {
                out.append(" {click ").append(component.getClickEvent().getAction()).append(": ").append(component.getClickEvent().getValue()).append("}");
            }
            if (component.getHoverEvent() != null) {
                for (Content content : component.getHoverEvent().getContents()) {
                    Object value = ((Text) content).getValue();
                    out.append(" {hover: ").append(value instanceof BaseComponent[] ? BaseComponent.toLegacyText((BaseComponent[]) value) : value).append("}");
                }
            }
            System.out.println(out);
        }
    }

    /** An interface whose calls the handler answers; equality is identity. */
    private static <T> T stand(Class<T> type, String name, InvocationHandler handler) {
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals": return self == args[0];
                case "hashCode": return System.identityHashCode(self);
                case "toString": return name;
                default: return handler.invoke(self, method, args);
            }
        }));
    }

    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public File getPluginsFolder() { return new File(folder, "plugins"); }
    @Override public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
    @Override public Map<String, ServerInfo> getServers() { return servers; }
    @Override public CommandSender getConsole() { return console; }
    /**
     * Always empty here, whereas BungeeCord returns the commands disabled in its configuration.
     */
    @Override public Collection<String> getDisabledCommands() { return Collections.emptySet(); }
    /**
     * Ignores the arguments and returns the same fixed text for every key. BungeeCord looks the
     * key up in its message bundle and formats the arguments into it.
     */
    @Override public String getTranslation(String name, Object... args) { return "§cDazu hast du keine Rechte (" + name + ")."; }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        for (ProxiedPlayer player : players.values()) if (player.getUniqueId().equals(uuid)) return player;
        return null;
    }

    @Override
    public void registerChannel(String channel) {
        // Only prints here. BungeeCord also records the channel in the set that getChannels
        // returns, which in this class throws.
        System.out.println("[proxy] Kanal registriert: " + channel);
    }

    @Override
    public void unregisterChannel(String channel) {
        System.out.println("[proxy] Kanal abgemeldet: " + channel);
    }

    @Override
    public TaskScheduler getScheduler() {
        return stand(TaskScheduler.class, "Scheduler", (self, method, args) -> {
            // Only the one-shot delayed schedule works, the owning plugin in args[0] is ignored,
            // and null is returned where BungeeCord returns a ScheduledTask. Every other scheduler
            // call throws.
            if (!method.getName().equals("schedule") || args.length != 4) throw new UnsupportedOperationException(method.getName());
            timer.schedule((Runnable) args[1], (Long) args[2], (TimeUnit) args[3]);
            return null;
        });
    }

    @Override
    public ProxyConfig getConfig() {
        return stand(ProxyConfig.class, "Config", (self, method, args) -> {
            if (!method.getName().equals("isLogCommands")) throw new UnsupportedOperationException(method.getName());
            // Always false, whatever the configuration would say.
            return false;
        });
    }

    // Nothing in the plug-ins or PluginManager calls the members below.
    @Override public String getName() { throw new UnsupportedOperationException(); }
    @Override public String getVersion() { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(String name) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop() { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
