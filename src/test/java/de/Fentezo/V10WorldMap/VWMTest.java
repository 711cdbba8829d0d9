/*
 * Tests the packed plugin jar end to end. Each test writes config files and a small city database
 * into a fresh temporary folder. It then starts the server through Start with BukkitHTTPD and the
 * jar, drives players with join, quit and kick commands, and checks the script served over HTTP
 * and the saved config.yml. Messages from loggers that pass records to the root logger collect in
 * one shared buffer, which start clears. stop runs after every test and frees the HTTP port, so
 * tests that start more than once call it themselves in between.
 */
package de.Fentezo.V10WorldMap;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.logging.*;

import org.bukkit.Server;
import org.bukkit.plugin.PluginManager;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

import standin.*;

/** Runs the packed plugin jar in the stand-in server, as the start does. */
public class VWMTest {
	/**
	 * The path is relative to the working directory, so the tests must run from the project root
	 * after the jar is packaged.
	 */
	static final File JAR = new File("target/V10WorldMap.jar");
	/**
	 * Alice's address lies in the first database network, so she maps to 52.5,13.25.
	 */
	static final String ALICE = "join alice 192.0.2.9", OFFLINE = "settings.showOfflinePlayers: true\n";
	static final StringBuilder log = new StringBuilder();
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	Server server;
	File dir;
	/**
	 * The suffix picks the database's compression; an empty suffix writes no database at all.
	 */
	String db = ".dat";
	
	static {
		// Only the message text is kept, without level or exception, and nothing is printed.
		Logger.getLogger("").addHandler(new StreamHandler(){
			public void publish(LogRecord record){ log.append(record.getMessage()); }
		});
	}
	
	@After
	public void stop(){
		// Plugins are disabled in reverse load order, and BukkitHTTPD's onDisable stops its HTTP
		// server so the next start can bind port 8971 again.
		server.getPluginManager().disablePlugins();
	}
	
	/** Starts in a new folder offering the database city<db> (none if db is empty). */
	void start(String config, String... commands) throws Exception {
		log.setLength(0);
		dir = folder.newFolder();
		File file = new File(dir, "city" + db);
		if(!db.isEmpty())
			CityDatabase.write(file, "192.0.2.0/24=52.5,13.25", "198.51.100.0/24=40.75,-74", "203.0.113.0/24=-33.75,151.25");
		write("BukkitHTTPD/config.yml", "port: 8971");
		// The URL points at the city file even when none was written, so with an empty suffix the
		// download fails.
		write("V10WorldMap/config.yml", "downloads.databaseURL: " + file.toURI() + "\n" + config);
		// Start runs the commands after BukkitHTTPD is enabled but before the plugin loads, so
		// those players are already online when it enables.
		server = Start.start(dir, JAR, commands);
	}
	
	void run(String... commands){
		// Start.command ticks the server once after each command.
		for(String command: commands)
			Start.command(server, command);
	}
	
	File file(String name){
		return new File(dir, "plugins/" + name);
	}
	
	void write(String name, String text) throws IOException {
		file(name).getParentFile().mkdirs();
		Files.writeString(file(name).toPath(), text);
	}
	
	static String script() throws IOException {
		return get("V10WorldMap");
	}
	
	static String get(String path) throws IOException {
		// A 404 makes openStream throw FileNotFoundException.
		return new String(new URL("http://localhost:8971/" + path).openStream().readAllBytes(), "UTF-8");
	}
	
	@Test
	public void jarHoldsPageAndLibrariesButNoStubs() throws Exception {
		// No plugins are added; the server exists only so that stop after the test has something
		// to disable.
		server = new Server(dir);
		try(JarFile jar = new JarFile(JAR)){
			for(String entry: "de/Fentezo/V10WorldMap/worldmap/ com/maxmind/geoip/Location.class org/tukaani/xz/XZInputStream.class".split(" "))
				assertNotNull(entry, jar.getEntry(entry));
			assertTrue(jar.stream().noneMatch(entry -> entry.getName().matches("org/bukkit.*|de/Fentezo/BukkitHTTPD.*|standin.*")));
		}
	}
	
	@Test
	public void firstEnableSavesDefaultsDownloadsPlainGzAndXzAndPlacesOnlinePlayers() throws Exception {
		for(String suffix: new String[]{".dat", ".gz", ".xz"}){
			db = suffix;
			start("", ALICE);
			// Alice joined before the plugin enabled, so her entry must come from the players
			// already online, with the first network's coordinates.
			assertTrue(log.toString().contains("Download complete!") && script().startsWith("V10WorldMap[\"alice\"] = new Array(52.5,13.25);"));
			// Without DOTALL the ".*" spans exactly one line, the database URL, so the remaining
			// defaults must be saved in this order.
			assertTrue(Files.readString(file("V10WorldMap/config.yml").toPath()).matches("downloads.autoDownload: true\n.*\nsettings.showOfflinePlayers: false\nsettings.offlinePlayerLimit: 250\nsettings.showSidebar: true\n"));
			stop();
		}
	}
	
	@Test
	public void unreadableDownloadMissingDatabaseOrHttpdDisables() throws Exception {
		db = "";
		start("");
		assertTrue(log.toString().contains("Download failed! Disabling!"));
		stop();
		// With autoDownload off and a new folder, no database exists to open.
		start("downloads.autoDownload: false\n");
		assertTrue(log.toString().contains("LookupService initialization failed!"));
		stop();
		// After stop, BukkitHTTPD stays disabled while only V10WorldMap is enabled again, and the
		// plugin must then turn itself off.
		PluginManager pm = server.getPluginManager();
		pm.enablePlugin(pm.getPlugin("V10WorldMap"));
		assertTrue(log.toString().contains("BukkitHTTPD not found.") && !pm.isPluginEnabled("V10WorldMap"));
	}
	
	@Test
	public void enableCopiesPageButKeepsOwnOne() throws Exception {
		start("");
		assertTrue(get("worldmap/").contains("<script src=\"/V10WorldMap\">"));
		stop();
		write("BukkitHTTPD/www/worldmap/index.html", "own");
		// Restarting without start() reuses the folder and its config and leaves the log
		// uncleared.
		server = Start.start(dir, JAR);
		assertEquals("own", get("worldmap/"));
	}
	
	@Test
	public void joinsQuitsKicksAndInvisiblePlayers() throws Exception {
		start(OFFLINE);
		// Bob holds the invisible permission and carol is kicked. No one stays online, so the
		// script opens with the offline list, which must omit bob, and the sidebar flag defaults
		// to true.
		run(ALICE, "join bob 198.51.100.9 invisible", "join carol 203.0.113.9", "quit alice", "kick carol", "quit bob");
		String script = script();
		assertTrue(script, script.startsWith("V10WorldMap[\"offline\"]") && script.contains("(\"alice\",52.5,13.25)") && script.contains("(\"carol\",-33.75,151.25)") && !script.contains("bob") && script.endsWith("V10WorldMap[\"sidebar\"] = true;"));
		// A rejoin must take alice out of the offline list.
		run(ALICE);
		assertTrue(script().startsWith("V10WorldMap[\"alice\"]") && !script().contains("(\"alice\""));
	}
	
	@Test
	public void offlineListKeepsItsLimitAndTheCap() throws Exception {
		for(int limit: new int[]{2, 5000}){
			start(OFFLINE + "settings.offlinePlayerLimit: " + limit + "\n");
			// 1001 distinct players, one more than the cap, each join and quit.
			for(int i = 0; i < 1001; i++)
				run("join p" + i + " 192.0.2.9", "quit p" + i);
			// Each offline entry contains "Offline[" once, and split yields one more piece than
			// there are matches.
			assertEquals(Math.min(limit, 1000), script().split("Offline\\[").length - 1);
			stop();
		}
	}
	
	@Test
	public void scriptChangesOnTheTickAfterAChangeOnly() throws Exception {
		start("settings.showSidebar: false\n", ALICE, "join bob 198.51.100.9");
		// Calling quit directly skips the tick that Start.command would run, so the script still
		// shows bob.
		server.quit("bob", false);
		assertTrue(script().contains("V10WorldMap[\"bob\"] = new Array(40.75,-74.0);"));
		server.tick();
		assertEquals("V10WorldMap[\"alice\"] = new Array(52.5,13.25);", script());
		// Fetching again without a tick must give the same text.
		assertEquals("V10WorldMap[\"alice\"] = new Array(52.5,13.25);", script());
	}
	
	@Test
	public void stopSavesOfflinePlayersForTheNextEnable() throws Exception {
		start(OFFLINE, ALICE);
		run("quit alice");
		// Disabling only the plugin must drop the script path, so the request gets a 404.
		server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("V10WorldMap"));
		assertThrows(FileNotFoundException.class, VWMTest::script);
		// The plugin is already disabled, so stop only disables BukkitHTTPD, and the saved entry
		// must come from the disable before.
		run("stop");
		assertTrue(Files.readString(file("V10WorldMap/config.yml").toPath()).contains("- alice§§52.5§§13.25"));
		// The next enable must load alice from the saved config.
		server = Start.start(dir, JAR);
		assertTrue(script().contains("V10WorldMapOffline[0] = new Array(\"alice\",52.5,13.25);"));
	}
}
