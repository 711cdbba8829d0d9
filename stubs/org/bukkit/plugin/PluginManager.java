// Stand-in for the Bukkit API's PluginManager: loads, enables and disables plugins as a server
// does, and hands events to the registered @EventHandler methods.
package org.bukkit.plugin;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.*;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
	private final Server server;
	private final File folder;
	private final Map<String,JavaPlugin> plugins = new LinkedHashMap<>();
	private final Set<JavaPlugin> enabled = new HashSet<>();
	private final List<Listener> listeners = new ArrayList<>();
	
	public PluginManager(Server server, File folder){
		this.server = server;
		this.folder = folder;
	}
	
	public JavaPlugin loadPlugin(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
		Map<String,String> description;
		try(InputStream input = loader.findResource("plugin.yml").openStream()){
			description = new Yaml().load(input);
		}
		return addPlugin((JavaPlugin) loader.loadClass(description.get("main")).getConstructor().newInstance(), description.get("name"), jar);
	}
	
	public JavaPlugin addPlugin(JavaPlugin plugin, String name, File file){
		plugin.init(server, name, file, new File(folder, name));
		plugins.put(name, plugin);
		return plugin;
	}
	
	public JavaPlugin getPlugin(String name){
		return plugins.get(name);
	}
	
	public boolean isPluginEnabled(String name){
		return enabled.contains(plugins.get(name));
	}
	
	/** A plugin counts as enabled from the start of its onEnable. */
	public void enablePlugin(JavaPlugin plugin){
		if(enabled.add(plugin))
			call(plugin::onEnable, plugin.getName());
	}
	
	public void disablePlugin(JavaPlugin plugin){
		if(enabled.remove(plugin))
			call(plugin::onDisable, plugin.getName());
	}
	
	public void disablePlugins(){
		new ArrayDeque<>(plugins.values()).descendingIterator().forEachRemaining(this::disablePlugin);
	}
	
	/**
	 * The plugin argument is ignored, and listeners stay registered after disabling. Bukkit
	 * unregisters a plugin's listeners when it is disabled, so here events still reach a disabled
	 * plugin.
	 */
	public void registerEvents(Listener listener, JavaPlugin plugin){
		listeners.add(listener);
	}
	
	public void callEvent(PlayerEvent event){
		for(Listener listener: listeners)
			for(Method method: listener.getClass().getMethods())
				if(method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event))
					call(() -> {
						method.setAccessible(true);
						method.invoke(listener, event);
					}, listener.getClass().getName());
	}
	
	private interface Step {
		void run() throws Exception;
	}
	
	/** Logs what a plugin throws. */
	private void call(Step step, String name){
		try {
			step.run();
		} catch(Throwable e){
			server.getLogger().log(Level.SEVERE, "Error in " + name, e);
		}
	}
}
