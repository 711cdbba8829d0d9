// Stand-in for the Bukkit API's configuration, kept in YAML under full dotted paths; options()
// stands in for ConfigurationOptions.
package org.bukkit.configuration;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.yaml.snakeyaml.*;

public class Configuration {
	private final File file;
	private final Map<String,Object> values = new LinkedHashMap<>();
	private final Map<String,Object> defaults = new LinkedHashMap<>();
	private boolean copyDefaults;
	
	public Configuration(File file){
		this.file = file;
		try {
			if(file.exists())
				values.putAll(new Yaml().<Map<String,Object>>load(Files.readString(file.toPath())));
		} catch(IOException e){
			throw new UncheckedIOException(e);
		}
	}
	
	public void save(){
		Map<String,Object> all = new LinkedHashMap<>(copyDefaults ? defaults : values);
		all.putAll(values);
		file.getParentFile().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try {
			Files.writeString(file.toPath(), new Yaml(options).dump(all));
		} catch(IOException e){
			throw new UncheckedIOException(e);
		}
	}
	
	public Configuration options(){
		return this;
	}
	
	public Configuration copyDefaults(boolean value){
		copyDefaults = value;
		return this;
	}
	
	public void addDefault(String path, Object value){
		defaults.put(path, value);
	}
	
	public void set(String path, Object value){
		values.put(path, value);
	}
	
	private Object get(String path){
		return values.getOrDefault(path, defaults.get(path));
	}
	
	public String getString(String path){
		return (String) get(path);
	}
	
	/**
	 * A path with neither value nor default throws on unboxing here, whereas Bukkit's getBoolean
	 * gives false and getInt gives 0.
	 */
	public boolean getBoolean(String path){
		return (Boolean) get(path);
	}
	
	public int getInt(String path){
		return (Integer) get(path);
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getStringList(String path){
		return get(path) instanceof List ? (List<String>) get(path) : new ArrayList<>();
	}
}
