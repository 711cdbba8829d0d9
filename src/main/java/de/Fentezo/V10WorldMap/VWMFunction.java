/*
 * Builds the JavaScript text that the map page receives and serves it over HTTP. onBukkitExecute
 * rewrites the text from VWM's location maps only when plugin.changed is set, and onHTTPDExecute
 * hands out a snapshot of it. The builder and the cached string work as a pair: a request moves
 * the builder's content into cache and empties the builder, and the next rebuild drops the cache.
 */
package de.Fentezo.V10WorldMap;

import de.Fentezo.BukkitHTTPD.Function;

import java.util.HashMap;
import java.util.Map;

class VWMFunction extends Function {
	private final VWM plugin;
	private final StringBuilder locations = new StringBuilder("V10WorldMap[\"none\"] = true; ");
	private String cache = null;
	
	VWMFunction(VWM plugin){
		this.plugin = plugin;
	}

	@Override
	public void onBukkitExecute() {
		if(plugin.changed == false)
			return;
		
		// If no request took the last build, the builder still holds it and is cleared; otherwise
		// the builder is already empty and the stale snapshot is dropped.
		if(cache == null)
			locations.delete(0, locations.length());
		else
			cache = null;
		
		if(!plugin.locations.isEmpty()){
			double[] d;
			
			for(Map.Entry<String,double[]> e: plugin.locations.entrySet()){
				d = e.getValue();
				// One online player named Steve at 52.5, 13.4 becomes V10WorldMap["Steve"] = new
				// Array(52.5,13.4);
				locations.append("V10WorldMap[\"").append(e.getKey()).append("\"] = new Array(").append(d[0]).append(",").append(d[1]).append(");");
			}
		}
		
		if(plugin.config.offline && !plugin.config.offlines.isEmpty()){
			locations.append("V10WorldMap[\"offline\"] = true;");
			double[] d;
			int i = 0;
			
			for(Map.Entry<String,double[]> e: plugin.config.offlines.entrySet()){
				d = e.getValue();
				// Offline entries are numbered from 0 in the map's iteration order.
				locations.append("V10WorldMapOffline[").append(i).append("] = new Array(\"").append(e.getKey()).append("\",").append(d[0]).append(",").append(d[1]).append(");");
				i++;
			}
		}
		
		if(plugin.config.sidebar)
			locations.append("V10WorldMap[\"sidebar\"] = true;");
		
		plugin.changed = false;
	}

	@Override
	public String onHTTPDExecute(HashMap<String, String> post, HashMap<String, String> get, String[] args, String ip) {
		// Later requests return the same snapshot until a rebuild clears it.
		if(cache == null){
			cache = locations.toString();
			locations.delete(0, locations.length());
		}
		
		return cache;
	}
}
