// Stand-in for the Bukkit API's PlayerKickEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerKickEvent extends PlayerEvent {
	/**
	 * Both messages are dropped; Bukkit keeps them for getReason and getLeaveMessage.
	 */
	public PlayerKickEvent(Player player, String kickReason, String leaveMessage){
		super(player);
	}
}
