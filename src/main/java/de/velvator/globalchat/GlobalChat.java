/*
 * Runs on a BungeeCord proxy and takes over players' non-command chat. Each line is cancelled and
 * a formatted, censored copy goes as JSON on the "global:chat" plugin channel to every backend
 * server that has players. Join, quit and server-switch announcements travel the same way. On a
 * switch, the "global:control" channel asks the old and new backends to suppress join and quit
 * lines for that player. Rank display combines UUID overrides and group formats from bungee.yml,
 * LuckPerms data and permission checks. The inner command classes share the plugin's fields, and
 * every broadcast event is appended to a per-day log file.
 */
package de.velvator.globalchat;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

/**
 * Serves as both the plugin and its own event listener. The collections below are the shared state
 * that the handlers read and that the load methods and /globalreload rewrite.
 */
public class GlobalChat extends Plugin implements Listener {

    /**
     * Channel ids used for registerChannel and sendData; whatever reads the bytes on a backend has
     * to listen on the same names.
     */
    private static final String CHANNEL_CONTROL = "global:control";
    private static final String CHANNEL_CHAT = "global:chat";

    /**
     * Filled by loadFilter. Each entry is masked case-insensitively in chat, and blank entries are
     * skipped when used.
     */
    private List<String> badWords = new ArrayList<>();
    private File logFolder;
    /**
     * Toggled by /globalmute. While it is true, only players with globalchat.bypass reach the
     * global broadcast.
     */
    private boolean chatMuted = false;

    private File configFile;
    private Configuration config;

    /**
     * Maps a backend server name to a display alias written with & color codes. A server without
     * an alias is shown by its own name.
     */
    private Map<String, String> serverAliases = new HashMap<>();
    /**
     * Maps a group name to a raw format string, keyed exactly as written in bungee.yml. Lookups
     * are case-sensitive, so keys must match the resolved names: lowercase for LuckPerms groups,
     * and "Owner", "Admin", "Developer", "Premium" or "Spieler" for the permission fallback.
     */
    private Map<String, String> groupFormats = new HashMap<>();
    /**
     * Maps a UUID string to a group name. It is a concurrent map because event handlers read it
     * while /globalreload clears and refills it.
     */
    private final Map<String, String> manualRanks = new ConcurrentHashMap<>();

    /**
     * Checked first by isStaff; a true entry makes the player staff without any permission check.
     */
    private final Map<UUID, Boolean> playerIsOp = new ConcurrentHashMap<>();
    /**
     * Maps a staff UUID to the player whose /support message reached that staff member last. A
     * newer /support overwrites the entry, and /reply reads it.
     */
    private final Map<UUID, UUID> lastSupportContact = new ConcurrentHashMap<>();
    /**
     * Holds players in the middle of a server switch. onServerConnect adds them, and a scheduled
     * task removes them two seconds later.
     */
    private final Set<UUID> suppressJoinQuit = ConcurrentHashMap.newKeySet();
    /**
     * Holds players who turned global chat off. onChat returns early for them without cancelling,
     * so the proxy passes their line unchanged to their current server.
     */
    private final Set<UUID> chatLockPlayers = ConcurrentHashMap.newKeySet();
    private List<String> welcomeMessages = new ArrayList<>();

    /**
     * Creates welcome.yml with five default entries when it is missing, then rereads the file into
     * welcomeMessages. A failure while creating the file is only printed, and reading is still
     * attempted.
     */
    private void loadWelcomeMessages() {
        File file = new File(getDataFolder(), "welcome.yml");
        if (!file.exists()) {
            try {
                getDataFolder().mkdirs();
                file.createNewFile();
                try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
                    out.println("welcome-messages:");
                    out.println("  - \"&aWillkommen, %player%! Viel Spaß auf unserem Server!\"");
                    out.println("  - \"&aHey %player%, schön dich hier zu sehen! Los geht's!\"");
                    out.println("  - \"&a%player%, dein Abenteuer beginnt jetzt! Viel Spaß!\"");
                    out.println("  - \"&aWillkommen an Bord, %player%! Entdecke den Server!\"");
                    out.println("  - \"&a%player%, herzlich willkommen! Lass uns loslegen!\"");
                }
            } catch (IOException e) { e.printStackTrace(); }
        }

        try {
            // The list is cleared only after the read succeeds, so an IOException keeps the
            // previously loaded messages.
            List<String> lines = Files.readAllLines(file.toPath());
            welcomeMessages.clear();
            // This is a line scan, not YAML parsing. Every trimmed line starting with "-" becomes
            // an entry with the dash and surrounding spaces removed. Double quotes around an entry
            // are removed too, so "  - \"&aHi\"" yields "&aHi"; an unquoted entry stays as written.
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("-")) welcomeMessages.add(line.substring(1).trim().replaceAll("^\"(.*)\"$", "$1"));
            }
            getLogger().info("§eGeladene Welcome-Nachrichten: " + welcomeMessages.size());
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Picks one entry uniformly at random, puts the player's name in place of %player% and turns &
     * codes into section codes. The empty check also keeps nextInt from getting a zero bound,
     * which would throw.
     */
    private void sendRandomWelcomeMessage(ProxiedPlayer player) {
        if (welcomeMessages.isEmpty()) return;
        Random rand = new Random();
        String message = welcomeMessages.get(rand.nextInt(welcomeMessages.size()));
        message = message.replace("%player%", player.getName());
        message = ChatColor.translateAlternateColorCodes('&', message);
        player.sendMessage(new TextComponent(message));
    }

    @Override
    public void onEnable() {
        // A registration failure is only logged, and enabling continues.
        try {
            getProxy().registerChannel(CHANNEL_CONTROL);
            getProxy().registerChannel(CHANNEL_CHAT);
        } catch (Throwable ignored) { getLogger().warning("Konnte Channels nicht registrieren."); }

        if (!getDataFolder().exists()) getDataFolder().mkdirs();

        configFile = new File(getDataFolder(), "bungee.yml");
        // The default is copied from the jar resource only when no file exists, so edits to the
        // data-folder copy survive restarts.
        if (!configFile.exists()) {
            getLogger().info("bungee.yml nicht gefunden. Erstelle Standard...");
            try (InputStream in = getResourceAsStream("bungee.yml")) {
                Files.copy(in, configFile.toPath());
            } catch (IOException e) { e.printStackTrace(); }
        } else {
            getLogger().info("bungee.yml gefunden. Lade Konfiguration...");
        }

        // The next three loaders each reread bungee.yml before copying their section, so a
        // manual-ranks change is picked up even after the earlier loads.
        loadConfigData();
        loadServerAliases();
        loadGroupFormats();
        loadManualRanks();
        // The listener is registered before the filter and welcome texts load, so events handled
        // in that gap see empty badWords and welcomeMessages lists.
        getProxy().getPluginManager().registerListener(this, this);
        loadFilter();
        loadWelcomeMessages();
        logFolder = new File(getDataFolder(), "logs");
        if (!logFolder.exists()) logFolder.mkdirs();
        // Old logs are pruned only here, once per enable.
        cleanupOldLogs();

        // Registers all seven commands; /support, /reply, /info and /togglechat have no permission
        // node.
        getProxy().getPluginManager().registerCommand(this, new ReloadCommand());
        getProxy().getPluginManager().registerCommand(this, new MuteCommand());
        getProxy().getPluginManager().registerCommand(this, new SupportCommand());
        getProxy().getPluginManager().registerCommand(this, new ReplyCommand());
        getProxy().getPluginManager().registerCommand(this, new InfoCommand());
        getProxy().getPluginManager().registerCommand(this, new ChatToggleCommand());
        getProxy().getPluginManager().registerCommand(this, new ClearChatCommand());

        getLogger().info("§aGlobalChat aktiviert (UUID-Overrides via bungee.yml)!");
    }

    @Override
    public void onDisable() {
        getLogger().info("§cGlobalChat deaktiviert!");
        try {
            getProxy().unregisterChannel(CHANNEL_CONTROL);
            getProxy().unregisterChannel(CHANNEL_CHAT);
        } catch (Throwable ignored) { getLogger().warning("Konnte Channels nicht deregistrieren."); }
    }

    /**
     * Parses bungee.yml into config. On an IOException the previous config object stays in place;
     * it is null only if no load has ever succeeded.
     */
    private void loadConfigData() {
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Rebuilds serverAliases from the server-aliases section, storing values raw; color codes are
     * translated only in getDisplayName. Without a config the old map is kept, and without the
     * section the map ends up empty.
     */
    private void loadServerAliases() {
        loadConfigData();
        if (config == null) return;
        serverAliases.clear();
        if (config.getSection("server-aliases") != null) {
            for (String key : config.getSection("server-aliases").getKeys()) {
                serverAliases.put(key, config.getString("server-aliases." + key));
            }
        }
        getLogger().info("§eGeladene Server-Aliase: " + serverAliases.size());
    }

    /**
     * Rebuilds groupFormats from the group-formats section under the same rules as the alias
     * loader: the old map stays if there is no config, and the map is empty if the section is
     * missing.
     */
    private void loadGroupFormats() {
        loadConfigData();
        if (config == null) return;
        groupFormats.clear();
        if (config.getSection("group-formats") != null) {
            for (String key : config.getSection("group-formats").getKeys()) {
                groupFormats.put(key, config.getString("group-formats." + key));
            }
        }
        getLogger().info("§eGeladene Chat-Formate: " + groupFormats.size());
    }

    /**
     * Rebuilds manualRanks from the manual-ranks section, keeping only keys that parse as UUIDs
     * and have a string value. For example, a key "not-a-uuid" is logged and skipped. A missing
     * section leaves the map cleared.
     */
    private void loadManualRanks() {
        loadConfigData();
        if (config == null) {
            getLogger().warning("§cConfig ist null! Kann bungee.yml nicht lesen.");
            return;
        }

        manualRanks.clear();

        if (config.getSection("manual-ranks") == null) {
            getLogger().warning("§cDer Bereich 'manual-ranks' wurde in der bungee.yml NICHT gefunden!");
            getLogger().warning("§cTipp: Bitte lösche die alte bungee.yml und starte neu.");
            return;
        }

        int loadedCount = 0;
        if (config.getSection("manual-ranks").getKeys().isEmpty()) {
            getLogger().warning("§cDer Bereich 'manual-ranks' ist leer (keine Overrides geladen).");
        } else {
            for (String uuidStr : config.getSection("manual-ranks").getKeys()) {
                String groupName = config.getString("manual-ranks." + uuidStr);

                if (groupName != null) {
                    try {
                        // The parse only validates the key; the original string is stored. Lookups
                        // use UUID.toString(), which is lowercase, so keys have to be written in
                        // that lowercase form to match.
                        UUID.fromString(uuidStr);
                        manualRanks.put(uuidStr, groupName);
                        loadedCount++;
                    } catch (IllegalArgumentException ex) {
                        getLogger().warning("§cUngültige UUID in manual-ranks: " + uuidStr);
                    }
                }
            }
        }
        getLogger().info("§eGeladene UUID-Overrides: " + loadedCount);
    }

    /**
     * Returns the alias for a server, or its raw name when there is none, with & codes translated.
     * For example, alias "&aLobby" becomes "§aLobby".
     */
    private String getDisplayName(String serverName) {
        String displayName = serverAliases.getOrDefault(serverName, serverName);
        return ChatColor.translateAlternateColorCodes('&', displayName);
    }

    /**
     * Serializes the component to JSON once and sends the UTF-8 bytes to each server that has at
     * least one player; empty servers are skipped. A send failure on one server is logged and the
     * loop goes on. Nothing here shows text to players directly, so display depends on what
     * handles global:chat on each backend.
     */
    private void broadcastGlobal(TextComponent component) {
        String jsonMessage = ComponentSerializer.toString(component);
        for (ServerInfo server : getProxy().getServers().values()) {
            if (server.getPlayers().isEmpty()) continue;
            try {
                server.sendData(CHANNEL_CHAT, jsonMessage.getBytes(StandardCharsets.UTF_8));
            } catch (Exception ex) {
                getLogger().warning("Konnte Nachricht nicht an " + server.getName() + " senden.");
            }
        }
    }

    @EventHandler
    public void onChat(ChatEvent e) {
        if (!(e.getSender() instanceof ProxiedPlayer)) return;
        if (e.isCommand()) return;

        ProxiedPlayer player = (ProxiedPlayer) e.getSender();
        // Returning without cancelling lets the line reach the player's own server as ordinary
        // chat.
        if (chatLockPlayers.contains(player.getUniqueId())) return;

        String originalMsg = e.getMessage();
        // While the player is marked in suppressJoinQuit, a line containing either literal marker
        // string is cancelled and not broadcast.
        if (suppressJoinQuit.contains(player.getUniqueId()) && 
            (originalMsg.contains("joined§ Game") || originalMsg.contains("left§ Game"))) {
            getLogger().info("Unterdrücke Join-/Quit-Nachricht für " + player.getName());
            e.setCancelled(true);
            return;
        }

        // When chat is muted, the line is cancelled and the sender gets a notice. Players with
        // globalchat.bypass fall through to the broadcast.
        if (chatMuted && !player.hasPermission("globalchat.bypass")) {
            player.sendMessage(new TextComponent("§cDer globale Chat ist derzeit deaktiviert!"));
            e.setCancelled(true);
            return;
        }

        String censoredMsg = originalMsg;
        // Each filter word is quoted as a literal and replaced case-insensitively by as many
        // asterisks as it has characters. For example, word "abc" turns "xABCy" into "x***y". Each
        // word works on the previous result.
        for (String bad : badWords) {
            if (bad == null || bad.trim().isEmpty()) continue;
            censoredMsg = censoredMsg.replaceAll("(?i)" + Pattern.quote(bad), repeat("*", bad.length()));
        }

        // Cancelled here so the original line never reaches the backend; the sender sees their
        // message only through the broadcast.
        e.setCancelled(true);

        String serverName = player.getServer().getInfo().getName();
        String serverDisplay = getDisplayName(serverName);

        // The result array holds [0] prefix, [1] suffix, [2] player color and [3] chat color.
        String[] ps = getPrefixSuffix(player);
        String prefix = ps[0];
        String playerColor = ps[2];
        String chatColor = ps[3];

        // The prefix wins, and the suffix stands in only when there is no prefix. A trailing space
        // is added when missing. With alias "Lobby" and prefix "§c[Admin]", the line starts
        // "§7[Lobby§r§7] §c[Admin] " and continues with the color, name, "§f: ", the chat color
        // and the text.
        String displayTag = "";
        if (!prefix.isEmpty()) displayTag = prefix;
        else if (!ps[1].isEmpty()) displayTag = ps[1];

        if (!displayTag.isEmpty() && !displayTag.endsWith(" ")) displayTag += " ";

        StringBuilder out = new StringBuilder();
        // The §r after the alias resets any colors the alias carried before the closing bracket is
        // drawn.
        out.append("§7[").append(serverDisplay).append("§r§7] ");
        if (!displayTag.isEmpty()) out.append(displayTag);
        out.append(playerColor).append(player.getName());
        out.append("§f: ").append(chatColor).append(censoredMsg);

        broadcastGlobal(new TextComponent(out.toString()));

        // The log uses the raw server name, the tag without color codes and the uncensored
        // message.
        String logEntry = "[" + serverName + "] " + (displayTag.isEmpty() ? "" : stripColor(displayTag) + " ") + player.getName() + ": " + originalMsg;
        logMessage(logEntry);
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent e) {
        ProxiedPlayer player = e.getPlayer();
        sendRandomWelcomeMessage(player);

        String[] ps = getPrefixSuffix(player);
        String prefix = ps[0];
        String playerColor = ps[2];

        String displayTag = "";
        if (!prefix.isEmpty()) displayTag = prefix;
        if (!displayTag.isEmpty() && !displayTag.endsWith(" ")) displayTag += " ";

        TextComponent joinMsg = new TextComponent(displayTag + playerColor + player.getName() + " §a§lhat den Server betreten.");
        broadcastGlobal(joinMsg);
        logMessage("[JOIN] " + player.getName() + " hat den Server betreten.");
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent e) {
        ProxiedPlayer player = e.getPlayer();

        String[] ps = getPrefixSuffix(player);
        String prefix = ps[0];
        String playerColor = ps[2];

        String displayTag = "";
        if (!prefix.isEmpty()) displayTag = prefix;
        if (!displayTag.isEmpty() && !displayTag.endsWith(" ")) displayTag += " ";

        TextComponent quitMsg = new TextComponent(displayTag + playerColor + player.getName() + " §c§lhat den Server verlassen.");
        broadcastGlobal(quitMsg);
        logMessage("[QUIT] " + player.getName() + " hat den Server verlassen.");
    }

    @EventHandler
    public void onServerConnect(ServerConnectEvent e) {
        if (e.isCancelled()) return;

        ProxiedPlayer player = e.getPlayer();
        ServerInfo target = e.getTarget();
        // On the first connect after login getServer() is null, so from stays null and nothing is
        // suppressed.
        ServerInfo from = player.getServer() != null ? player.getServer().getInfo() : null;

        if (from != null && !from.equals(target)) {
            suppressJoinQuit.add(player.getUniqueId());
            getLogger().info("Markiert " + player.getName() + " für Join-/Quit-Unterdrückung");
            
            // The two sends are wrapped separately, so a failure toward the old server still lets
            // the new server be told.
            try {
                sendSuppressJoinQuit(from, player.getUniqueId());
                getLogger().info("Sent suppress quit message for " + player.getName() + " to server " + from.getName());
            } catch (Throwable ex) {
                getLogger().warning("Fehler beim Senden der Quit-Unterdrückung: " + ex.getMessage());
            }
            try {
                sendSuppressJoinQuit(target, player.getUniqueId());
                getLogger().info("Sent suppress join message for " + player.getName() + " to server " + target.getName());
            } catch (Throwable ex) {
                getLogger().warning("Fehler beim Senden der Join-Unterdrückung: " + ex.getMessage());
            }

            // The window is a fixed two seconds, and a marker line after that is broadcast
            // normally. Each switch schedules its own removal, so after two quick switches the
            // first task clears the mark for the second one too.
            getProxy().getScheduler().schedule(this, () -> {
                suppressJoinQuit.remove(player.getUniqueId());
                getLogger().info("Entfernte Unterdrückung für " + player.getName());
            }, 2, TimeUnit.SECONDS);
        }
    }

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent e) {
        ProxiedPlayer player = e.getPlayer();
        ServerInfo from = e.getFrom();
        // Read from the player's current connection, which after the switch is the new server.
        ServerInfo to = player.getServer() != null ? player.getServer().getInfo() : null;

        if (to == null || from == null) return;
        if (from.getName().equalsIgnoreCase(to.getName())) return;

        String fromName = from.getName();
        String fromDisplay = getDisplayName(fromName);
        String toName = to.getName();
        String toDisplay = getDisplayName(toName);

        String[] ps = getPrefixSuffix(player);
        String prefix = ps[0];
        String playerColor = ps[2];

        String displayTag = "";
        if (!prefix.isEmpty()) displayTag = prefix;
        else if (!ps[1].isEmpty()) displayTag = ps[1];

        if (!displayTag.isEmpty() && !displayTag.endsWith(" ")) displayTag += " ";

        StringBuilder msg = new StringBuilder();
        msg.append("§7[").append(toDisplay).append("§r§7] ");
        if (!displayTag.isEmpty()) msg.append(displayTag);
        msg.append(playerColor).append(player.getName());
        msg.append(" §7hat den Server gewechselt: §e").append(fromDisplay)
                .append(" §7→ §e").append(toDisplay).append("§7.");

        broadcastGlobal(new TextComponent(msg.toString()));

        String logEntry = "[" + toName + "] " + (displayTag.isEmpty() ? "" : stripColor(displayTag) + " ")
                + player.getName() + " hat den Server gewechselt: " + fromName + " -> " + toName + ".";
        logMessage(logEntry);
    }

    /**
     * The payload is two length-prefixed modified-UTF-8 strings from writeUTF: "suppress" and then
     * the 36-character UUID text. A backend has to read them back with readUTF in the same order.
     */
    private void sendSuppressJoinQuit(ServerInfo server, UUID playerId) {
        if (server == null) return;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream out = new DataOutputStream(baos)) {
            out.writeUTF("suppress");
            out.writeUTF(playerId.toString());
            server.sendData(CHANNEL_CONTROL, baos.toByteArray());
        } catch (IOException ex) {
            getLogger().warning("Fehler beim Senden der suppress-Nachricht: " + ex.getMessage());
        }
    }

    /**
     * Joins str count times; a count of zero or less yields an empty string.
     */
    private String repeat(String str, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append(str);
        return sb.toString();
    }

    /**
     * Resolves a group: a UUID override, else a LuckPerms primary group other than "default", else
     * permission checks. If groupFormats has that exact name, the format alone sets all four
     * values. Otherwise the LuckPerms meta prefix and suffix are used, with white player and chat
     * colors.
     */
    private String[] getPrefixSuffix(ProxiedPlayer player) {
        String prefix = "";
        String suffix = "";
        String playerColor = "§f";
        String chatColor = "§f";
        
        String groupName = "spieler";

        // An override wins even when its group has no format; in that case the LuckPerms meta
        // lookup below still runs.
        if (manualRanks.containsKey(player.getUniqueId().toString())) {
            groupName = manualRanks.get(player.getUniqueId().toString());
        }
        else {
            String lpGroup = getLuckPermsGroup(player);
            // LuckPerms group names are lowercased, so "Admin" becomes "admin".
            if (lpGroup != null && !lpGroup.isEmpty() && !lpGroup.equalsIgnoreCase("default")) {
                groupName = lpGroup.toLowerCase();
            }
        }

        // Default names, including the "spieler" start value, fall back to group.* permissions
        // checked in order owner, admin, developer, premium. A player with both group.admin and
        // group.premium becomes "Admin".
        if (groupName == null || groupName.equalsIgnoreCase("default") || groupName.equalsIgnoreCase("Spieler")) {
            if (player.hasPermission("group.owner")) groupName = "Owner";
            else if (player.hasPermission("group.admin")) groupName = "Admin";
            else if (player.hasPermission("group.developer")) groupName = "Developer";
            else if (player.hasPermission("group.premium")) groupName = "Premium";
            else groupName = "Spieler";
        }

        if (groupName != null && groupFormats.containsKey(groupName)) {
            String rawFormat = groupFormats.get(groupName);
            // Three-part format "prefix || player color || chat color", split on the spaced
            // separator. For example, "&c[Admin] || &c || &f" gives "§c[Admin]", "§c" and "§f". A color
            // missing or empty at the end stays white, and any parts beyond the third are ignored.
            if (rawFormat.contains(" || ")) {
                String[] parts = rawFormat.split(" \\|\\| ");
                prefix = ChatColor.translateAlternateColorCodes('&', parts[0]);
                if (parts.length > 1) playerColor = ChatColor.translateAlternateColorCodes('&', parts[1]);
                if (parts.length > 2) chatColor = ChatColor.translateAlternateColorCodes('&', parts[2]);
                suffix = ""; 
            } else if (rawFormat.contains(": ")) {
                String[] parts = rawFormat.split(": ", 2);
                prefix = ChatColor.translateAlternateColorCodes('&', parts[0]);
                chatColor = ChatColor.translateAlternateColorCodes('&', parts[1]);
                playerColor = "§f";
                suffix = "";
            } else {
                prefix = ChatColor.translateAlternateColorCodes('&', rawFormat);
                suffix = "";
                playerColor = "§f";
                chatColor = "§f";
            }
            
            return new String[]{prefix, suffix, playerColor, chatColor};
        }

        // Reached only when no format matches. Any error, including LuckPerms not being loaded, is
        // swallowed and leaves the prefix and suffix empty.
        try {
            LuckPerms lp = LuckPermsProvider.get();
            if (lp != null) {
                User user = lp.getUserManager().getUser(player.getUniqueId());
                if (user == null) {
                    // A user missing from the LuckPerms cache is loaded, and join() blocks the
                    // calling thread until that load finishes.
                    try { user = lp.getUserManager().loadUser(player.getUniqueId()).join(); } catch (Exception ignored) {}
                }
                if (user != null) {
                    CachedMetaData meta = user.getCachedData().getMetaData();
                    if (meta != null) {
                        String p = meta.getPrefix();
                        String s = meta.getSuffix();
                        if (p != null) prefix = ChatColor.translateAlternateColorCodes('&', p);
                        if (s != null) suffix = ChatColor.translateAlternateColorCodes('&', s);
                    }
                }
            }
        } catch (Throwable ignored) {}

        if (prefix == null) prefix = "";
        if (suffix == null) suffix = "";
        return new String[]{prefix, suffix, playerColor, chatColor};
    }

    /**
     * Returns "" for null; otherwise strips section color codes, turning "§c[Admin] " into
     * "[Admin] ".
     */
    private String stripColor(String s) {
        if (s == null) return "";
        return ChatColor.stripColor(s);
    }

    /**
     * Uses the same line scan as the welcome texts but without quote removal, so a quoted entry
     * keeps its quotes and is matched with them. Creates filter.yml with three defaults when
     * missing, and clears the list only after a successful read.
     */
    private void loadFilter() {
        File file = new File(getDataFolder(), "filter.yml");
        if (!file.exists()) {
            getDataFolder().mkdirs();
            try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
                out.println("badwords:");
                out.println("  - arsch");
                out.println("  - hurensohn");
                out.println("  - scheiße");
            } catch (IOException e) { e.printStackTrace(); }
        }

        try {
            List<String> lines = Files.readAllLines(file.toPath());
            badWords.clear();
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("-")) badWords.add(line.substring(1).trim());
            }
            getLogger().info("§eGeladene Filter-Wörter: " + badWords.size());
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Deletes each entry in the log folder last modified more than seven days ago, which is
     * 604,800,000 ms. A null listing, as for a missing or unreadable folder, ends the pass.
     */
    private void cleanupOldLogs() {
        File[] files = logFolder.listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        long sevenDays = 7L * 24 * 60 * 60 * 1000;
        for (File f : files) {
            if (now - f.lastModified() > sevenDays) f.delete();
        }
    }

    /**
     * Appends one "[HH:mm:ss] message" line to a file named yyyy-MM-dd.log after the current local
     * date, so lines go into a new file each day. New SimpleDateFormat instances per call keep
     * that thread-unsafe class from being shared between event threads.
     */
    private void logMessage(String message) {
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File logFile = new File(logFolder, date + ".log");
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, StandardCharsets.UTF_8, true))) {
            String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
            bw.write("[" + time + "] " + message);
            bw.newLine();
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * A player is staff if playerIsOp holds true for them or they have any one of the listed
     * permissions, checked in order. A null player never counts as staff.
     */
    private boolean isStaff(ProxiedPlayer p) {
        if (p == null) return false;
        Boolean reportedOp = playerIsOp.get(p.getUniqueId());
        if (reportedOp != null && reportedOp) return true;
        if (p.hasPermission("team")) return true;
        if (p.hasPermission("bungeecord.admin")) return true;
        if (p.hasPermission("globalchat.op")) return true;
        if (p.hasPermission("*")) return true;
        if (p.hasPermission("bungeecord.command.alert")) return true;
        if (p.hasPermission("bungeecord.command.reload")) return true;
        if (p.hasPermission("bungeecord.command.kick")) return true;
        if (p.hasPermission("bungeecord.command.send")) return true;
        if (p.hasPermission("bungeecord.command.perms")) return true;
        return false;
    }

    /**
     * Any sender that is not a player, such as the console, counts as staff.
     */
    private boolean isStaff(CommandSender sender) {
        if (sender instanceof ProxiedPlayer) return isStaff((ProxiedPlayer) sender);
        return true;
    }

    public class ReloadCommand extends Command {
        /**
         * Requires globalchat.reload. Rereads the filter and the bungee.yml maps, but the welcome
         * texts are not reloaded.
         */
        public ReloadCommand() { super("globalreload", "globalchat.reload"); }
        @Override
        public void execute(CommandSender sender, String[] args) {
            loadFilter(); loadConfigData(); loadServerAliases(); loadGroupFormats(); loadManualRanks();
            sender.sendMessage(new TextComponent("§aFilter, Server-Aliase, Group-Formate und UUID-Overrides wurden neu geladen!"));
        }
    }

    public class MuteCommand extends Command {
        /**
         * Requires globalchat.mute. Flips the mute flag and tells every online player the new
         * state.
         */
        public MuteCommand() { super("globalmute", "globalchat.mute"); }
        @Override
        public void execute(CommandSender sender, String[] args) {
            chatMuted = !chatMuted;
            String status = chatMuted ? "§caktiviert" : "§aaufgehoben";
            for (ProxiedPlayer p : getProxy().getPlayers()) {
                p.sendMessage(new TextComponent("§7[GlobalChat] §eDer globale Chat Mute wurde " + status + "§e!"));
            }
            getLogger().info("GlobalMute wurde " + (chatMuted ? "aktiviert" : "deaktiviert") + ".");
        }
    }

    public class SupportCommand extends Command {
        /**
         * Open to all players. The message goes to each online staff member with a hover hint and
         * a click that suggests "/reply <name> ", and the sender becomes each recipient's reply
         * target. The sender gets the confirmation even when no staff is online.
         */
        public SupportCommand() { super("support"); }
        @Override
        public void execute(CommandSender sender, String[] args) {
            if (!(sender instanceof ProxiedPlayer)) { sender.sendMessage(new TextComponent("§cNur Spieler können Support-Nachrichten senden.")); return; }
            ProxiedPlayer player = (ProxiedPlayer) sender;
            if (args.length == 0) { player.sendMessage(new TextComponent("§cBitte eine Nachricht angeben: /support <Nachricht>")); return; }

            String msg = String.join(" ", args);
            String serverRaw = player.getServer().getInfo().getName();
            String serverDisplay = getDisplayName(serverRaw);

            TextComponent supportMsg = new TextComponent("§7[Support] §b" + player.getName() + " §7vom Server §e" + serverDisplay + " §7: §f" + msg);
            supportMsg.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder("Klicke, um /reply " + player.getName() + " zu schreiben").create()));
            supportMsg.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/reply " + player.getName() + " "));

            for (ProxiedPlayer p : getProxy().getPlayers()) {
                if (isStaff(p)) {
                    p.sendMessage(supportMsg);
                    lastSupportContact.put(p.getUniqueId(), player.getUniqueId());
                }
            }
            player.sendMessage(new TextComponent("§aDeine Support-Nachricht wurde gesendet."));
            logMessage("[Support][" + serverRaw + "] " + player.getName() + ": " + msg);
        }
    }

    public class ReplyCommand extends Command {
        /**
         * Answers the player recorded for this sender by /support. The arguments are all joined as
         * text, so "/reply Name hi" from the click suggestion delivers "Name hi".
         */
        public ReplyCommand() { super("reply"); }
        @Override
        public void execute(CommandSender sender, String[] args) {
            // Console senders are ignored without a message.
            if (!(sender instanceof ProxiedPlayer)) return;
            ProxiedPlayer staff = (ProxiedPlayer) sender;
            UUID targetId = lastSupportContact.get(staff.getUniqueId());
            if (targetId == null) { staff.sendMessage(new TextComponent("§cKein Spieler zum Antworten gefunden.")); return; }
            if (args.length == 0) { staff.sendMessage(new TextComponent("§cBitte eine Nachricht angeben.")); return; }

            ProxiedPlayer target = getProxy().getPlayer(targetId);
            if (target == null) { staff.sendMessage(new TextComponent("§cSpieler ist nicht online.")); return; }

            String msg = String.join(" ", args);
            target.sendMessage(new TextComponent("§7[Reply von §b" + staff.getName() + "§7]: §f" + msg));
            staff.sendMessage(new TextComponent("§aDeine Nachricht wurde an §b" + target.getName() + "§a gesendet."));
        }
    }

    public class InfoCommand extends Command {
        /**
         * Prints the plugin name and version from its description between struck-through separator
         * lines.
         */
        public InfoCommand() { super("info"); }
        @Override
        public void execute(CommandSender sender, String[] args) {
            sender.sendMessage(new TextComponent("§8§m------------------------------"));
            sender.sendMessage(new TextComponent("§6§lGlobalChat Info"));
            sender.sendMessage(new TextComponent("§ePlugin-Name: §b" + getDescription().getName()));
            sender.sendMessage(new TextComponent("§eVersion: §b" + getDescription().getVersion()));
            sender.sendMessage(new TextComponent("§eErsteller: §bExampleDev"));
            sender.sendMessage(new TextComponent("§8§m------------------------------"));
        }
    }

    public class ChatToggleCommand extends Command {
        /**
         * Toggles the player's membership in chatLockPlayers. Nothing removes entries on
         * disconnect, so the choice lasts until toggled again or the proxy restarts.
         */
        public ChatToggleCommand() { super("togglechat"); }
        @Override
        public void execute(CommandSender sender, String[] args) {
            if (!(sender instanceof ProxiedPlayer)) { sender.sendMessage(new TextComponent("§cNur Spieler können den Chat-Modus ändern.")); return; }
            ProxiedPlayer player = (ProxiedPlayer) sender;
            UUID uuid = player.getUniqueId();

            if (chatLockPlayers.contains(uuid)) {
                chatLockPlayers.remove(uuid);
                player.sendMessage(new TextComponent("§aGlobalChat aktiviert."));
                player.sendMessage(new TextComponent("§7Deine Nachrichten werden nun wieder global gesendet."));
            } else {
                chatLockPlayers.add(uuid);
                player.sendMessage(new TextComponent("§cGlobalChat deaktiviert."));
                player.sendMessage(new TextComponent("§7Deine Nachrichten gehen nur noch an den Server (z.B. für Lands oder Quests)."));
                player.sendMessage(new TextComponent("§7Nutze erneut /togglechat, um den globalen Chat zu aktivieren."));
            }
        }
    }

    public class ClearChatCommand extends Command {
        /**
         * Registered with permission globalchat.clear and alias "cc", and execute also requires
         * isStaff, so a player needs to pass both.
         */
        public ClearChatCommand() { super("clearchat", "globalchat.clear", "cc"); }

        @Override
        public void execute(CommandSender sender, String[] args) {
            if (!isStaff(sender)) {
                sender.sendMessage(new TextComponent("§cKeine Berechtigung!"));
                return;
            }

            TextComponent emptyLine = new TextComponent(" ");
            
            // Each blank line is a separate broadcast, so this sends 100 plugin messages to every
            // server with players before the notice.
            for (int i = 0; i < 100; i++) {
                broadcastGlobal(emptyLine);
            }

            TextComponent clearMsg = new TextComponent("§7[GlobalChat] §cDer Chat wurde von " + sender.getName() + " geleert.");
            broadcastGlobal(clearMsg);

            sender.sendMessage(new TextComponent("§aChat wurde geleert."));
        }
    }

    /**
     * Finds the primary group through reflection, calling get, getUserManager, loadUser and join
     * on the runtime objects. It returns null when the LuckPerms plugin is absent or any step
     * throws. join() blocks until the user is loaded.
     */
    private String getLuckPermsGroup(ProxiedPlayer player) {
        try {
            if (getProxy().getPluginManager().getPlugin("LuckPerms") == null) return null;

            Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            Method getMethod = providerClass.getMethod("get");
            Object api = getMethod.invoke(null);
            
            if (api == null) return null;

            Method getUserManagerMethod = api.getClass().getMethod("getUserManager");
            Object userManager = getUserManagerMethod.invoke(api);

            Method loadUserMethod = userManager.getClass().getMethod("loadUser", UUID.class);
            Object userFuture = loadUserMethod.invoke(userManager, player.getUniqueId());

            Method joinMethod = userFuture.getClass().getMethod("join");
            Object user = joinMethod.invoke(userFuture);

            if (user == null) return null;

            Method getPrimaryGroupMethod = user.getClass().getMethod("getPrimaryGroup");
            return (String) getPrimaryGroupMethod.invoke(user);

        } catch (Exception e) {
            return null;
        }
    }
}
