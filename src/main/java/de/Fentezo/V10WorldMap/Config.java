/*
 * Reads the plugin's settings, writing defaults for missing keys, restores the saved
 * offline-player positions, and makes sure the GeoIP city database file exists, downloading it
 * when allowed. All of this runs once in the constructor, which VWM calls before it opens the
 * database. VWM, VWMFunction and VWMListener then read the final fields.
 */
package de.Fentezo.V10WorldMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.bukkit.configuration.Configuration;
import org.tukaani.xz.XZInputStream;

class Config {
	final Configuration config;
	final File citydb;
	final String cityURL;
	final boolean download;
	final boolean offline;
	final boolean sidebar;
	final int offlinelimit;
	final HashMap<String,double[]> offlines = new HashMap<String,double[]>();
	
	Config(VWM plugin) {
		config = plugin.getConfig();
		config.addDefault("downloads.autoDownload", true);
		config.addDefault("downloads.databaseURL", "http://www.maxmind.com/download/geoip/database/GeoLiteCity.dat.xz");
		config.addDefault("settings.showOfflinePlayers", false);
		config.addDefault("settings.offlinePlayerLimit", 250);
		config.addDefault("settings.showSidebar", true);
		
		// Copying defaults and then saving writes any missing keys back to the file, so a fresh
		// install gets a complete config.
		config.options().copyDefaults(true);
		plugin.saveConfig();
		
		cityURL = config.getString("downloads.databaseURL");
		download = config.getBoolean("downloads.autoDownload");
		offline = config.getBoolean("settings.showOfflinePlayers");
		int offlinelimit = config.getInt("settings.offlinePlayerLimit");
		sidebar = config.getBoolean("settings.showSidebar");
		
		// Values above 1000 are capped, so a setting of 5000 keeps at most 1000 offline entries;
		// no lower bound is applied.
		if(offlinelimit > 1000)
			offlinelimit = 1000;
		
		this.offlinelimit = offlinelimit;
		
		String[] split;
		// Each saved entry has the form name§§latitude§§longitude, the same form VWM.onDisable
		// writes. Loaded entries mark the data changed so the first map build includes them.
		for(String entry: config.getStringList("players")){
			split = entry.split("§§");
			offlines.put(split[0], new double[]{Double.parseDouble(split[1]), Double.parseDouble(split[2])});
			plugin.changed = true;
		}
		
		citydb = new File(plugin.getDataFolder(), "GeoLiteCity.dat");
		
		if(download && !citydb.exists()){
			plugin.log.info(plugin.prefix + "City database not found, downloading now.");
			
			try {
				URLConnection connect = new URL(cityURL).openConnection();
				connect.setConnectTimeout(10000);
				connect.connect();
				
				InputStream input = connect.getInputStream();
				
				// The stream is unpacked according to the URL's suffix; any other suffix is saved
				// as received.
				if(cityURL.endsWith(".gz"))
					input = new GZIPInputStream(input);
				else if(cityURL.endsWith(".xz"))
					input = new XZInputStream(input);
				
				byte[] buffer = new byte[2048];
				
				try(InputStream in = input; OutputStream out = new FileOutputStream(citydb)){
					for(int length = in.read(buffer); length >= 0; length = in.read(buffer))
						out.write(buffer, 0, length);
				}
			} catch(Exception e) {
				e.printStackTrace();
				plugin.log.severe(plugin.prefix + "Download failed! Disabling!");
				citydb.delete();
				// Disabling calls onDisable, which reads plugin.config.offlines, and VWM has not
				// yet stored this object, so it is set here first. The partial file is deleted so
				// the next start tries the download again.
				plugin.config = this;
				plugin.getServer().getPluginManager().disablePlugin(plugin);
				return;
			}
			plugin.log.info(plugin.prefix + "Download complete!");
		}
	}
}
