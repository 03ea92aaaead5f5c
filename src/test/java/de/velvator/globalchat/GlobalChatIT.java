/*
 * Integration tests that launch StandInProxy in a separate JVM over a fresh temporary run folder
 * holding the two built plug-in jars. They drive it with typed lines on its stdin and check both
 * the lines it prints and the files the plug-in writes under plugins/GlobalChat. start copies the
 * jars, launches the process and starts a reader thread that appends every output line to output.
 * send feeds further lines, and await polls output for a text. end sends "end" and waits for both
 * the process and the reader, so the list it returns is complete and log can then read today's log
 * file.
 */
package de.velvator.globalchat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test runs the built plug-in jars in the proxy stand-in, as the README's start command does. */
class GlobalChatIT {

    /**
     * JUnit gives each test method its own empty folder, so every test starts without plug-in data
     * unless it writes files before start.
     */
    @TempDir
    Path run;
    private Process proxy;
    private Thread reader;
    /**
     * The reader thread appends to this list while the test thread scans it in await, so it must
     * tolerate reading during concurrent writes.
     */
    private final List<String> output = new CopyOnWriteArrayList<>();

    private void start(String... lines) throws Exception {
        Files.createDirectories(run.resolve("plugins"));
        // Both jars must already be built into target/plugins, or Files.copy fails. A second start
        // in the same test would also fail, because the targets would then exist.
        for (String jar : new String[]{"GlobalChat.jar", "GlobalChat-luckperms.jar"}) {
            Files.copy(Path.of("target/plugins", jar), run.resolve("plugins/" + jar));
        }
        // target/test-classes comes first, so proxy.StandInProxy and the other test classes are
        // found ahead of the entries listed in target/classpath.
        String classPath = "target/test-classes" + File.pathSeparator + Files.readString(Path.of("target/classpath"));
        // The child's default charset is ISO-8859-1, but System.out is set to encode UTF-8, so the
        // §, umlauts and arrows it prints decode correctly through the UTF-8 reader below. Merging
        // stderr puts stack traces into output as well.
        proxy = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=ISO-8859-1", "-Dsun.stdout.encoding=UTF-8", "-Dstdout.encoding=UTF-8", "-cp", classPath, "proxy.StandInProxy", run.toString())
                .redirectErrorStream(true).start();
        // lines() ends when the process closes its stdout, so this thread finishes on its own once
        // the proxy exits.
        reader = new Thread(() -> new BufferedReader(new InputStreamReader(proxy.getInputStream(), StandardCharsets.UTF_8)).lines().forEach(output::add));
        reader.start();
        send(lines);
    }

    private void send(String... lines) throws Exception {
        for (String line : lines) proxy.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        // Without the flush the lines could stay buffered on this side, and the proxy would keep
        // waiting for them.
        proxy.getOutputStream().flush();
    }

    private void await(String text) throws Exception {
        // Waits at most 100 polls of 100 ms, about ten seconds, then returns without failing. A
        // missing line is reported by the assertions that follow.
        for (int i = 0; i < 100 && output.stream().noneMatch(line -> line.contains(text)); i++) Thread.sleep(100);
    }

    /** Ends the run and returns what it printed. */
    private List<String> end() throws Exception {
        // On "end" the proxy leaves its read loop and calls onDisable for each plug-in before
        // exiting.
        send("end");
        proxy.waitFor();
        // Joining the reader after waitFor ensures the last printed lines are in output before it
        // is returned.
        reader.join();
        return output;
    }

    /** A file in the run folder's plugins/, written with the given lines. */
    private Path write(String file, String... lines) throws Exception {
        Path path = run.resolve("plugins/" + file);
        Files.createDirectories(path.getParent());
        // Files.write with lines uses UTF-8 and ends every line with the line separator; an
        // existing file is replaced.
        return Files.write(path, Arrays.asList(lines));
    }

    private String log() throws Exception {
        // The name comes from LocalDate.toString in the form yyyy-MM-dd, so it must match the day
        // on which the plug-in wrote the log.
        return Files.readString(run.resolve("plugins/GlobalChat/logs/" + LocalDate.now() + ".log"));
    }

    private static void printed(List<String> output, String... lines) {
        // Each line must match a whole output line exactly, whereas notPrinted fails on any line
        // that merely contains the text.
        for (String line : lines) assertTrue(output.contains(line), () -> "missing: " + line + "\n" + String.join("\n", output));
    }

    private static void notPrinted(List<String> output, String text) {
        assertFalse(output.stream().anyMatch(line -> line.contains(text)), () -> "printed: " + text + "\n" + String.join("\n", output));
    }

    @Test
    void startRegistersChannelsWritesDefaultsAndDeletesLogsOlderThanSevenDays() throws Exception {
        // Milliseconds in a day: 24 * 60 * 60 * 1000 = 86,400,000.
        long day = 24 * 60 * 60 * 1000L;
        // At 8 days old this file is past the seven-day limit and must be deleted, while new.log
        // at 6 days must survive. setLastModified returns false when it cannot set the time, which
        // the assert catches.
        assertTrue(write("GlobalChat/logs/old.log").toFile().setLastModified(System.currentTimeMillis() - 8 * day));
        assertTrue(write("GlobalChat/logs/new.log").toFile().setLastModified(System.currentTimeMillis() - 6 * day));
        start();
        // With no files of its own the plug-in writes its defaults, whose filter list has 3 words
        // and whose welcome list has 5 messages.
        printed(end(), "[proxy] Kanal registriert: global:control", "[proxy] Kanal registriert: global:chat",
                "INFO: [GlobalChat] §eGeladene Filter-Wörter: 3", "INFO: [GlobalChat] §eGeladene Welcome-Nachrichten: 5");
        Path data = run.resolve("plugins/GlobalChat");
        // The written bungee.yml must match the one in the plug-in's resources byte for byte.
        assertArrayEquals(Files.readAllBytes(Path.of("src/main/resources/bungee.yml")), Files.readAllBytes(data.resolve("bungee.yml")));
        assertTrue(Files.exists(data.resolve("filter.yml")) && Files.exists(data.resolve("welcome.yml")));
        assertFalse(Files.exists(data.resolve("logs/old.log")));
        assertTrue(Files.exists(data.resolve("logs/new.log")));
    }

    @Test
    void chatIsMaskedInAnyCaseSentToEveryServerAndLoggedUncensored() throws Exception {
        // The bare "-" is an empty list entry between the words. Mist is listed capitalised but
        // must still mask "mist".
        write("GlobalChat/filter.yml", "badwords:", "  - arsch", "  -", "  - Mist");
        start("join Alice lobby", "join Bob survival", "chat Alice Du ARSCH, so ein mist, schöne Grüße");
        List<String> output = end();
        // Each masked word becomes one star per letter regardless of case: ARSCH gives five stars
        // and mist four. Both the lobby and the survival server get the same line, carrying
        // Alice's lobby alias.
        printed(output, "[lobby global:chat] §f§7[§aLobby§r§7] §7[Spieler] §fAlice§f: §fDu *****, so ein ****, schöne Grüße",
                "[survival global:chat] §f§7[§aLobby§r§7] §7[Spieler] §fAlice§f: §fDu *****, so ein ****, schöne Grüße");
        // No plain "[lobby chat]" line means the ChatEvent was cancelled, so the original text
        // never went to the server.
        notPrinted(output, "[lobby chat]");
        // The log keeps the text as typed, before masking.
        assertTrue(log().contains("Alice: Du ARSCH, so ein mist, schöne Grüße"));
    }

    @Test
    void rankIsManualOverrideThenLuckPermsGroupThenPermissionFallback() throws Exception {
        // This is the same offline UUID the proxy derives for a joining player, so the
        // manual-ranks entry matches Carol.
        UUID carol = UUID.nameUUIDFromBytes("OfflinePlayer:Carol".getBytes(StandardCharsets.UTF_8));
        write("GlobalChat/bungee.yml", "group-formats:", "  Owner: '&4[Owner] || &4 || &c'", "  Developer: '&b[Dev] || &b'",
                "  Premium: '&6[Premium]: &e'", "  Spieler: '&7[Spieler]'", "  vip: '&d[VIP]'", "manual-ranks:", "  " + carol + ": Owner");
        write("LuckPerms/players.yml", "Carol: {group: admin, prefix: '&c[A]'}", "Alice: {group: admin, prefix: '&c[A]'}",
                "Bob: {group: VIP}", "Frank: {group: mod, suffix: '&9[M]'}");
        start("join Carol lobby", "join Alice lobby", "join Bob lobby", "join Dave lobby group.premium", "join Eve lobby", "join Frank lobby",
                "join Gina lobby group.developer", "chat Gina hi", "chat Carol hi", "chat Alice hi", "chat Bob hi", "chat Dave hi", "chat Eve hi", "chat Frank hi");
        // Carol's manual Owner rank wins over her LuckPerms prefix and also colours her name and
        // message. Alice shows her LuckPerms prefix, and Bob's group VIP uses the vip format. Dave
        // and Gina, in the default group, get Premium and Dev from their group permissions. Eve
        // falls back to Spieler, and Frank, who has only a suffix, shows it as his label.
        printed(end(), "[lobby global:chat] §f§7[lobby§r§7] §4[Owner] §4Carol§f: §chi",
                "[lobby global:chat] §f§7[lobby§r§7] §c[A] §fAlice§f: §fhi",
                "[lobby global:chat] §f§7[lobby§r§7] §d[VIP] §fBob§f: §fhi",
                "[lobby global:chat] §f§7[lobby§r§7] §6[Premium] §fDave§f: §ehi",
                "[lobby global:chat] §f§7[lobby§r§7] §7[Spieler] §fEve§f: §fhi",
                "[lobby global:chat] §f§7[lobby§r§7] §9[M] §fFrank§f: §fhi",
                "[lobby global:chat] §f§7[lobby§r§7] §b[Dev] §bGina§f: §fhi");
    }

    @Test
    void loginGreetsWithoutQuotesAndAnnouncesTheJoin() throws Exception {
        start("join Alice lobby", "join Bob survival");
        List<String> output = end();
        // Bob's own greeting must contain his name and no double quote anywhere on the line.
        assertTrue(output.stream().anyMatch(line -> line.matches("\\[Bob\\] §f§a[^\"]*Bob[^\"]*")), () -> String.join("\n", output));
        // The join announcement is checked on lobby, the server Alice is on.
        printed(output, "[lobby global:chat] §f§7[Spieler] §fBob §a§lhat den Server betreten.");
        assertTrue(log().contains("[JOIN] Bob hat den Server betreten."));
    }

    @Test
    void quitIsAnnouncedAndLogged() throws Exception {
        start("join Alice lobby", "join Bob lobby", "quit Bob");
        printed(end(), "[lobby global:chat] §f§7[Spieler] §fBob §c§lhat den Server verlassen.");
        assertTrue(log().contains("[QUIT] Bob hat den Server verlassen."));
    }

    @Test
    void switchIsAnnouncedWithBothAliasesToServersWithPlayersOnly() throws Exception {
        start("join Alice lobby", "switch Alice survival");
        List<String> output = end();
        // The broadcast joins the two aliases with an arrow, while the log below uses the raw
        // server names and "->".
        printed(output, "[survival global:chat] §f§7[§2Survival§r§7] §7[Spieler] §fAlice §7hat den Server gewechselt: §e§aLobby §7→ §e§2Survival§7.");
        // After the switch nobody is on lobby, so it receives nothing on the chat channel.
        notPrinted(output, "[lobby global:chat]");
        assertTrue(log().contains("Alice hat den Server gewechselt: lobby -> survival."));
    }

    @Test
    void switchSuppressesJoinQuitMarkersForTwoSeconds() throws Exception {
        // The suppress message on global:control carries this UUID string.
        String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)).toString();
        // The chat sent right after the switch carries the join marker and must not appear
        // anywhere.
        start("join Alice lobby", "switch Alice survival", "chat Alice Alice joined§ Game");
        // Blocks until the plug-in logs that the two-second suppression has ended, so the next
        // chat falls outside it.
        await("Entfernte Unterdrückung für Alice");
        send("chat Alice Alice left§ Game");
        List<String> output = end();
        printed(output, "[lobby global:control] suppress " + uuid, "[survival global:control] suppress " + uuid,
                "INFO: [GlobalChat] Unterdrücke Join-/Quit-Nachricht für Alice",
                "[survival global:chat] §f§7[§2Survival§r§7] §7[Spieler] §fAlice§f: §fAlice left§ Game");
        notPrinted(output, "joined§ Game");
    }

    @Test
    void reloadReadsFilterAndConfigurationAgain() throws Exception {
        start();
        // Waits for enabling to finish, so the files written next are read by the reload and not
        // at startup.
        await("GlobalChat aktiviert");
        write("GlobalChat/filter.yml", "badwords:", "  - hallo");
        write("GlobalChat/bungee.yml", "server-aliases:", "  lobby: Halle", "group-formats:", "  Spieler: '&8[S]'");
        send("globalreload", "join Alice lobby", "chat Alice hallo");
        // The reloaded alias Halle has no colour code, the new Spieler format applies, and hallo
        // is masked to five stars.
        printed(end(), "[CONSOLE] §f§aFilter, Server-Aliase, Group-Formate und UUID-Overrides wurden neu geladen!",
                "[lobby global:chat] §f§7[Halle§r§7] §8[S] §fAlice§f: §f*****");
    }

    @Test
    void muteRefusesChatExceptWithBypassUntilLifted() throws Exception {
        // Bob holds globalchat.bypass and may chat while muted; the second globalmute lifts the
        // mute.
        start("join Alice lobby", "join Bob lobby globalchat.bypass", "globalmute", "chat Alice eins", "chat Bob zwei", "globalmute", "chat Alice drei");
        List<String> output = end();
        printed(output, "[Alice] §f§7[GlobalChat] §eDer globale Chat Mute wurde §caktiviert§e!",
                "[Bob] §f§7[GlobalChat] §eDer globale Chat Mute wurde §caktiviert§e!",
                "[Alice] §f§cDer globale Chat ist derzeit deaktiviert!",
                "[lobby global:chat] §f§7[§aLobby§r§7] §7[Spieler] §fBob§f: §fzwei",
                "[Alice] §f§7[GlobalChat] §eDer globale Chat Mute wurde §aaufgehoben§e!",
                "[lobby global:chat] §f§7[§aLobby§r§7] §7[Spieler] §fAlice§f: §fdrei");
        // Alice's refused message must reach no server.
        notPrinted(output, "eins");
    }

    @Test
    void supportReachesStaffOnlyWithAClickToReply() throws Exception {
        // Bob has the team permission and gets the support message, while Carol does not, though
        // she is on the same server as Alice.
        start("join Alice lobby", "join Bob survival team", "join Carol lobby", "chat Alice /support Hilfe bitte");
        List<String> output = end();
        printed(output, "[Bob] §f§7[Support] §bAlice §7vom Server §e§aLobby §7: §fHilfe bitte {click SUGGEST_COMMAND: /reply Alice } {hover: §fKlicke, um /reply Alice zu schreiben}",
                "[Alice] §f§aDeine Support-Nachricht wurde gesendet.");
        notPrinted(output, "[Carol] §f§7[Support]");
        assertTrue(log().contains("[Support][lobby] Alice: Hilfe bitte"));
    }

    @Test
    void replyReachesTheLastPlayerWhoAsked() throws Exception {
        start("join Alice lobby", "join Bob survival team", "chat Alice /support Hilfe", "chat Bob /reply Komme gleich");
        printed(end(), "[Alice] §f§7[Reply von §bBob§7]: §fKomme gleich", "[Bob] §f§aDeine Nachricht wurde an §bAlice§a gesendet.");
    }

    @Test
    void supportAndReplyRefusals() throws Exception {
        // From the console, support is refused with a message and reply prints nothing, which the
        // count of one CONSOLE line checks. Bob's first reply has nobody to answer yet, and his
        // last one comes after Alice has quit.
        start("support Hilfe", "reply Hallo", "join Alice lobby", "join Bob lobby team", "chat Alice /support", "chat Bob /reply Hallo",
                "chat Alice /support Hilfe", "chat Bob /reply", "quit Alice", "chat Bob /reply Hallo");
        List<String> output = end();
        printed(output, "[CONSOLE] §f§cNur Spieler können Support-Nachrichten senden.",
                "[Alice] §f§cBitte eine Nachricht angeben: /support <Nachricht>",
                "[Bob] §f§cKein Spieler zum Antworten gefunden.",
                "[Bob] §f§cBitte eine Nachricht angeben.",
                "[Bob] §f§cSpieler ist nicht online.");
        assertEquals(1, output.stream().filter(line -> line.startsWith("[CONSOLE]")).count());
    }

    @Test
    void infoShowsNameAndVersionFromTheDescriptor() throws Exception {
        start("info");
        // The name and version come from the plug-in's descriptor.
        printed(end(), "[CONSOLE] §f§ePlugin-Name: §bGlobalChat", "[CONSOLE] §f§eVersion: §b1.0");
    }

    @Test
    void toggledChatStaysOnTheOwnServerUntilToggledBack() throws Exception {
        // While toggled off, Alice's chat reaches only her own server through the proxy's plain
        // path, unmasked.
        start("join Alice lobby", "chat Alice /togglechat", "chat Alice nur hier, Arsch", "chat Alice /togglechat", "chat Alice wieder global");
        List<String> output = end();
        printed(output, "[Alice] §f§cGlobalChat deaktiviert.", "[lobby chat] Alice: nur hier, Arsch",
                "[Alice] §f§aGlobalChat aktiviert.", "[lobby global:chat] §f§7[§aLobby§r§7] §7[Spieler] §fAlice§f: §fwieder global");
        notPrinted(output, "[lobby global:chat] §f§7[§aLobby§r§7] §7[Spieler] §fAlice§f: §fnur hier");
    }

    @Test
    void clearChatSendsBlankLinesForStaffOnly() throws Exception {
        // Alice has globalchat.clear but not team and is refused; Bob has both and uses the long
        // command name.
        start("join Alice lobby globalchat.clear", "join Bob lobby globalchat.clear team", "chat Alice /cc", "chat Bob /clearchat");
        List<String> output = end();
        printed(output, "[Alice] §f§cKeine Berechtigung!", "[lobby global:chat] §f§7[GlobalChat] §cDer Chat wurde von Bob geleert.",
                "[Bob] §f§aChat wurde geleert.");
        // Clearing sends exactly 100 lines, each holding a single space, to the server.
        assertEquals(100, output.stream().filter(line -> line.equals("[lobby global:chat] §f ")).count());
    }

    @Test
    void stopUnregistersTheChannels() throws Exception {
        start();
        // onDisable, which end triggers, unregisters both channels.
        printed(end(), "[proxy] Kanal abgemeldet: global:control", "[proxy] Kanal abgemeldet: global:chat");
    }
}
