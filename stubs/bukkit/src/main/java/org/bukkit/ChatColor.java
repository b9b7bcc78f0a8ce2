// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit;

public enum ChatColor {
    RED('c');

    private final char code;

    ChatColor(char code) { this.code = code; }

    /** Turns "&a" into "§a" for every colour and format code. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return text.replaceAll(java.util.regex.Pattern.quote(String.valueOf(altColorChar)) + "(?=[0-9A-Fa-fK-Ok-oRr])", "\u00a7");
    }

    @Override
    public String toString() { return "\u00a7" + code; }
}
