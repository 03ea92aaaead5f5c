/*
 * Stand-in for the LuckPerms plug-in, which no registry serves (only its API is). It registers with
 * LuckPermsProvider when it loads and answers only the calls GlobalChat makes: the primary group,
 * prefix and suffix of an online player, read from players.yml in its data folder, for example
 *   Alice: {group: admin, prefix: '&c[A]'}
 * A player not in the file has the group "default" and neither prefix nor suffix.
 */
package luckperms;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class LuckPermsStandIn extends Plugin {

    private Configuration players = new Configuration();

    @Override
    public void onLoad() {
        File file = new File(getDataFolder(), "players.yml");
        try {
            if (file.exists()) players = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            // The real plug-in hands its API to the provider the same way.
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, stand(LuckPerms.class, null));
        } catch (IOException | ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private User user(UUID uuid) {
        ProxiedPlayer player = getProxy().getPlayer(uuid);
        return player == null ? null : stand(User.class, player.getName());
    }

    /** An API object for the given player (none for the API and user manager). */
    private <T> T stand(Class<T> type, String name) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getUserManager": return stand(UserManager.class, null);
                case "getUser": return user((UUID) args[0]);
                case "loadUser": return CompletableFuture.completedFuture(user((UUID) args[0]));
                case "getCachedData": return stand(CachedDataManager.class, name);
                case "getMetaData": return stand(CachedMetaData.class, name);
                case "getPrimaryGroup": return players.getString(name + ".group", "default");
                case "getPrefix": return players.getString(name + ".prefix", null);
                case "getSuffix": return players.getString(name + ".suffix", null);
                case "toString": return type.getSimpleName() + "(" + name + ")";
                default: throw new UnsupportedOperationException(method.getName());
            }
        }));
    }
}
