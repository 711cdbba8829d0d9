// Replacement for the BukkitHTTPD plugin's API: the web folder and the registered functions.
package de.Fentezo.BukkitHTTPD;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class API {
	private final File wwwDir;
	final Map<String,Function> functions = new ConcurrentHashMap<>();
	
	API(File wwwDir){
		this.wwwDir = wwwDir;
	}
	
	public File getWwwDir(){
		return wwwDir;
	}
	
	public void addFunction(String name, Function function){
		functions.put(name, function);
	}
	
	public void removeFunction(String name){
		functions.remove(name);
	}
}
