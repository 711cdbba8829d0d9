// Replacement for the BukkitHTTPD plugin: serves HTTP on the port in its config.yml. A path
// that starts with a function's name gets its script; any other the file under www/.
package de.Fentezo.BukkitHTTPD;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitHTTPD extends JavaPlugin {
	private API api;
	private HttpServer http;
	
	public API getAPI(){
		return api;
	}
	
	public void onEnable(){
		getConfig().addDefault("port", 8080);
		getConfig().options().copyDefaults(true);
		saveConfig();
		api = new API(new File(getDataFolder(), "www"));
		try {
			http = HttpServer.create(new InetSocketAddress(getConfig().getInt("port")), 0);
		} catch(IOException e){
			throw new UncheckedIOException(e);
		}
		http.createContext("/", this::handle);
		http.start();
		getServer().runEveryTick(() -> api.functions.values().forEach(Function::onBukkitExecute));
	}
	
	public void onDisable(){
		http.stop(0);
	}
	
	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String[] segments = uri.getPath().substring(1).split("/", -1);
		Function function = api.functions.get(segments[0]);
		File file = new File(api.getWwwDir(), uri.getPath());
		file = file.isDirectory() ? new File(file, "index.html") : file;
		byte[] body = null;
		if(function != null){
			String post = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			body = function.onHTTPDExecute(fields(post), fields(uri.getRawQuery()), Arrays.copyOfRange(segments, 1, segments.length), exchange.getRemoteAddress().getAddress().getHostAddress()).getBytes(UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/javascript");
		} else if(file.isFile())
			body = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if(body != null)
			exchange.getResponseBody().write(body);
		exchange.close();
	}
	
	private static HashMap<String,String> fields(String text){
		HashMap<String,String> fields = new HashMap<>();
		if(text != null && !text.isEmpty())
			for(String pair: text.split("&")){
				String[] field = pair.split("=", 2);
				fields.put(URLDecoder.decode(field[0], UTF_8), field.length > 1 ? URLDecoder.decode(field[1], UTF_8) : "");
			}
		return fields;
	}
}
