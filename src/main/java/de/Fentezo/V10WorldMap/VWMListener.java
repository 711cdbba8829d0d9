/*
 * Keeps VWM's online and offline location maps in step with players joining and leaving, setting
 * plugin.changed on each edit so VWMFunction rebuilds. Joining moves a player out of the offline
 * map and into the online one. Quitting or being kicked moves them back, subject to the offline
 * limit. Players with the v10worldmap.invisible permission are not added to either map here.
 */
package de.Fentezo.V10WorldMap;

import com.maxmind.geoip.Location;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

class VWMListener implements Listener {
	private final VWM plugin;
	
	VWMListener(VWM plugin){
		this.plugin = plugin;
	}
	
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerJoin(PlayerJoinEvent event){
		Player p = event.getPlayer();
		String pn = p.getName();
		// The offline entry is removed even for invisible players, so they drop off the offline
		// list when they join.
		if(plugin.config.offlines.containsKey(pn)){
			plugin.config.offlines.remove(pn);
			plugin.changed = true;
		}
		
		if(p.hasPermission("v10worldmap.invisible"))
			return;
		
		// The position comes from a GeoIP lookup of the player's IP address and is stored as
		// {latitude, longitude}.
		Location loc = plugin.ls.getLocation(p.getAddress().getAddress());
		plugin.locations.put(pn, new double[]{loc.latitude, loc.longitude});
		plugin.changed = true;
	}
	
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerQuit(PlayerQuitEvent event){
		quit(event.getPlayer());
	}
	
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerKick(PlayerKickEvent event){
		quit(event.getPlayer());
	}
	
	/**
	 * Shared by quit and kick; if both fire for one player, the second call finds no online entry
	 * and at most rewrites the same offline key.
	 */
	public void quit(Player p){
		String pn = p.getName();
		if(plugin.locations.containsKey(pn)){
			plugin.locations.remove(pn);
			plugin.changed = true;
		}
		
		if(p.hasPermission("v10worldmap.invisible"))
			return;
		
		// The limit is a maximum: a full list takes no more entries.
		if(plugin.config.offlines.size() >= plugin.config.offlinelimit)
			return;
		
		Location loc = plugin.ls.getLocation(p.getAddress().getAddress());
		plugin.config.offlines.put(pn, new double[]{loc.latitude, loc.longitude});
		plugin.changed = true;
	}
}
