// Stand-in for the Bukkit API's JavaPlugin.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.configuration.Configuration;

public abstract class JavaPlugin {
	private Server server;
	private String name;
	private File file, dataFolder;
	private Configuration config;
	
	public void init(Server server, String name, File file, File dataFolder){
		this.server = server;
		this.name = name;
		this.file = file;
		this.dataFolder = dataFolder;
	}
	
	/**
	 * Unlike Bukkit, no defaults come from a config.yml inside the plugin jar.
	 */
	public Configuration getConfig(){
		if(config == null)
			config = new Configuration(new File(dataFolder, "config.yml"));
		return config;
	}
	
	public void saveConfig(){
		getConfig().save();
	}
	
	public File getDataFolder(){
		return dataFolder;
	}
	
	public Server getServer(){
		return server;
	}
	
	public String getName(){
		return name;
	}
	
	protected File getFile(){
		return file;
	}
	
	public void onEnable(){
	}
	
	public void onDisable(){
	}
}
