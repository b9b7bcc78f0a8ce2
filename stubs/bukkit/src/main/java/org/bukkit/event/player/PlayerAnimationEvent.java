// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** The player swings an arm (a left click). */
public class PlayerAnimationEvent extends PlayerEvent {
    public PlayerAnimationEvent(Player player) { super(player); }
}
