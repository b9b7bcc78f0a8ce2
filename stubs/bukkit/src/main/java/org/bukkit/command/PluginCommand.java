// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.command;

/** A command declared in plugin.yml; without an executor it always fails and shows its usage. */
public class PluginCommand extends Command {
    private final String usage;
    private CommandExecutor executor;

    public PluginCommand(String name, String usage) {
        super(name);
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    /** Runs the executor; a false result sends the usage line, with &lt;command&gt; replaced by the label. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor != null && executor.onCommand(sender, this, label, args)) return true;
        if (usage != null) sender.sendMessage(usage.replace("<command>", label));
        return false;
    }
}
