// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.block;

public enum BlockFace {
    NORTH, EAST, SOUTH, WEST, UP, DOWN;

    public BlockFace getOppositeFace() { return values()[ordinal() < 4 ? (ordinal() + 2) % 4 : 9 - ordinal()]; }
}
