// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit;

import org.bukkit.util.Vector;

public class Location {
    private final World world;
    private double x, y, z;
    private final float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    @Override
    public Location clone() { return new Location(world, x, y, z, yaw, pitch); }

    public Location add(Vector v) { x += v.getX(); y += v.getY(); z += v.getZ(); return this; }

    /** Yaw 0 looks south (+z), 90 west, 180 north, 270 east; pitch 90 looks down. */
    public Vector getDirection() {
        double yawR = Math.toRadians(yaw), pitchR = Math.toRadians(pitch);
        return new Vector(-Math.sin(yawR) * Math.cos(pitchR), -Math.sin(pitchR), Math.cos(yawR) * Math.cos(pitchR));
    }

    /**
     * Gives only the coordinates to one decimal, such as (1.0, 64.5, -3.2), unlike Bukkit, whose
     * string also shows the world, yaw and pitch.
     */
    @Override
    public String toString() { return String.format(java.util.Locale.ROOT, "(%.1f, %.1f, %.1f)", x, y, z); }
}
