// Stand-in for the Bukkit API's Player.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Set;

public class Player {
	private final String name;
	private final InetSocketAddress address;
	private final Set<String> permissions;
	
	public Player(String name, InetSocketAddress address, String... permissions){
		this.name = name;
		this.address = address;
		this.permissions = Set.of(permissions);
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * Only the names given at construction count here, with no op rights or permission defaults as
	 * in Bukkit.
	 */
	public boolean hasPermission(String permission){
		return permissions.contains(permission);
	}
	
	public InetSocketAddress getAddress(){
		return address;
	}
}
