/*
 * Plugin entry point that turns players' IP addresses into map coordinates for a web page served
 * through the BukkitHTTPD plugin. On enable it loads Config, opens the GeoIP lookup service,
 * copies the bundled web files into the HTTPD www folder, registers a VWMFunction under the name
 * V10WorldMap and starts a VWMListener. The listener fills the shared locations and offline maps
 * and sets changed. VWMFunction reads both maps to rebuild its script text and then clears the
 * flag. On disable the offline positions are written back to the config.
 */
package de.Fentezo.V10WorldMap;

import com.maxmind.geoip.LookupService;

import de.Fentezo.BukkitHTTPD.API;
import de.Fentezo.BukkitHTTPD.BukkitHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class VWM extends JavaPlugin{
        Logger log;
        String prefix;
        LookupService ls;
        Config config;
        /**
         * Online players by name, each mapped to {latitude, longitude}.
         */
        final HashMap<String,double[]> locations = new HashMap<String,double[]>();
        /**
         * Set whenever either location map changes; VWMFunction rebuilds its output only while it
         * is true.
         */
        boolean changed = false;
	
	public void onDisable(){
		ArrayList<String> out = new ArrayList<String>();
		double[] d;
		
		// Serialized with the same name§§lat§§lon layout that Config parses on the next start.
		for(Map.Entry<String,double[]> e: config.offlines.entrySet()){
			d = e.getValue();
			out.add(e.getKey()+"§§"+d[0]+"§§"+d[1]);
		}
		
		config.config.set("players", out);
		saveConfig();
		
		PluginManager pm = getServer().getPluginManager();
		
		if(pm.isPluginEnabled("BukkitHTTPD"))
			((BukkitHTTPD) pm.getPlugin("BukkitHTTPD")).getAPI().removeFunction("V10WorldMap");
		
		log.info(prefix+"Disabled!");
	}

	public void onEnable(){
		log = getServer().getLogger();
		prefix = "["+getName()+"] ";
		
		PluginManager pm = getServer().getPluginManager();
		
		// Config must run first, because it may download the city database that LookupService
		// opens next.
		config = new Config(this);
		if(pm.isPluginEnabled("BukkitHTTPD")){
			try {
				ls = new LookupService(config.citydb);
			} catch(Exception e){
				log.severe(prefix+"LookupService initialization failed!");
				pm.disablePlugin(this);
				return;
			}
			
			API httpdAPI = ((BukkitHTTPD) pm.getPlugin("BukkitHTTPD")).getAPI();
			
			if(!checkFiles(new File(httpdAPI.getWwwDir(), "worldmap")))
				return;
			
			httpdAPI.addFunction("V10WorldMap", new VWMFunction(this));
			
			VWMListener listener = new VWMListener(this);
			
			// Players already online when the plugin is enabled get no join event, so their joins
			// are replayed before the listener is registered.
			for(Player p: getServer().getOnlinePlayers())
				listener.onPlayerJoin(new PlayerJoinEvent(p, null));
			
			pm.registerEvents(listener, this);
			
			log.info(prefix+"Enabled!");
		} else {
			log.severe(prefix+"BukkitHTTPD not found.");
			pm.disablePlugin(this);
		}
	}
	
	/**
	 * Copies every entry under this package's worldmap folder inside the plugin jar into root,
	 * keeping the paths below that folder. On any failure it logs and returns false.
	 */
	private boolean checkFiles(File root){
		if(!root.isDirectory() && !root.mkdirs()){
			log.severe(prefix+"Can't create the folder \""+root.getAbsolutePath()+"\"");
			return false;
		}
		
		try(JarFile jar = new JarFile(getFile())){
			Enumeration<JarEntry> entries = jar.entries();
			// The folder entry's name is the prefix that selects the entries to copy and is then
			// stripped from them, so an entry named prefix plus css/a.css lands at root/css/a.css.
			String pkg = jar.getEntry(getClass().getPackage().getName().replace(".", "/")+"/worldmap/").getName();
			JarEntry entry;
			File file;
			String en;
			byte[] buffer = new byte[8192];
			int i;
			
			while(entries.hasMoreElements()){
				entry = entries.nextElement();
				en = entry.getName();
				
				if(!en.startsWith(pkg))
					continue;
				
				if(entry.isDirectory()){
					new File(root, en.substring(pkg.length())).mkdirs();
				} else {
					file = new File(root, en.substring(pkg.length()));
					
					// Existing files are left as they are, so edits made in the www folder survive
					// restarts.
					if(!file.exists()){
						try {
							file.createNewFile();
							
							try(InputStream input = jar.getInputStream(entry); FileOutputStream output = new FileOutputStream(file)){
								while((i = input.read(buffer)) > -1)
									output.write(buffer, 0, i);
							}
						} catch(IOException e){
							log.info(prefix+"Can't create file \""+file.getAbsolutePath()+"\"");
							e.printStackTrace();
							return false;
						}
					} else {
						// The one exception is index.html, which is overwritten from the jar only
						// when its MD5 digest equals the fixed value below.
						if(file.getName().equals("index.html")){
							MessageDigest digest = MessageDigest.getInstance("MD5");
							int read = 0;

							try(InputStream is = new FileInputStream(file)){
								while ((read = is.read(buffer)) > 0)
									digest.update(buffer, 0, read);
							}

							if(new BigInteger(1, digest.digest()).toString(16).equals("1c2f2a4b18ec2692815e996a586eae3b")){
								try(InputStream input = jar.getInputStream(entry); FileOutputStream output = new FileOutputStream(file)){
									while((i = input.read(buffer)) > -1)
										output.write(buffer, 0, i);
								}
							}
						}
					}
				}
			}
		} catch(Exception e){
			log.info(prefix+"Can't create default file!");
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
}
