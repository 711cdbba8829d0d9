// Stand-in for the Bukkit server: plugins, online players and tasks run once a tick.
package org.bukkit;

import java.io.File;
import java.util.*;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.player.*;
import org.bukkit.plugin.PluginManager;

public class Server {
	private final Logger log = Logger.getAnonymousLogger();
	private final PluginManager pluginManager;
	private final List<Player> players = new ArrayList<>();
	private final List<Runnable> tasks = new ArrayList<>();
	
	public Server(File folder){
		pluginManager = new PluginManager(this, new File(folder, "plugins"));
	}
	
	public Logger getLogger(){
		return log;
	}
	
	public PluginManager getPluginManager(){
		return pluginManager;
	}
	
	public Collection<Player> getOnlinePlayers(){
		return players;
	}
	
	public void runEveryTick(Runnable task){
		tasks.add(task);
	}
	
	public void tick(){
		tasks.forEach(Runnable::run);
	}
	
	public void join(Player player){
		players.add(player);
		pluginManager.callEvent(new PlayerJoinEvent(player, null));
	}
	
	/**
	 * Here a kick fires only PlayerKickEvent, while Bukkit also fires PlayerQuitEvent once a
	 * kicked player disconnects.
	 */
	public void quit(String name, boolean kicked){
		for(Player player: List.copyOf(players))
			if(player.getName().equals(name) && players.remove(player))
				pluginManager.callEvent(kicked ? new PlayerKickEvent(player, null, null) : new PlayerQuitEvent(player, null));
	}
}
