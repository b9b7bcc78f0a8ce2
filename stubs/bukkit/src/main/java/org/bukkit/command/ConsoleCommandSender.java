// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {}
