// Replacement for the BukkitHTTPD plugin's Function: a script that the HTTP server hands out.
package de.Fentezo.BukkitHTTPD;

import java.util.HashMap;

public abstract class Function {
	public abstract void onBukkitExecute();
	
	public abstract String onHTTPDExecute(HashMap<String, String> post, HashMap<String, String> get, String[] args, String ip);
}
