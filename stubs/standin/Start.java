// The start: runs the stand-in server in ./server with BukkitHTTPD and the plugin jar given, and
// reads the commands join <name> <ip> [invisible], quit <name>, kick <name> and stop.
package standin;

import de.Fentezo.BukkitHTTPD.BukkitHTTPD;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Scanner;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class Start {
	public static void main(String[] args) throws Exception {
		Server server = start(new File("server"), new File(args[0]));
		Scanner console = new Scanner(System.in);
		while(console.hasNextLine() && command(server, console.nextLine()));
	}
	
	public static Server start(File folder, File jar, String... commands) throws Exception {
		Server server = new Server(folder);
		server.getPluginManager().enablePlugin(server.getPluginManager().addPlugin(new BukkitHTTPD(), "BukkitHTTPD", null));
		for(String command: commands)
			command(server, command);
		server.getPluginManager().enablePlugin(server.getPluginManager().loadPlugin(jar));
		server.tick();
		return server;
	}
	
	/** False once stopped. */
	public static boolean command(Server server, String line){
		String[] words = line.trim().split("\\s+");
		if(words[0].equals("stop"))
			server.getPluginManager().disablePlugins();
		else if(words[0].equals("join"))
			server.join(new Player(words[1], new InetSocketAddress(words[2], 0), line.endsWith(" invisible") ? "v10worldmap.invisible" : ""));
		else if(words[0].matches("quit|kick"))
			server.quit(words[1], words[0].equals("kick"));
		server.tick();
		return !words[0].equals("stop");
	}
}
