// Stand-in for the Minecraft server's Bukkit API, which no registry here serves: only what the plugin uses.
package org.bukkit;

public enum ChatColor {
    GREEN('a'), RED('c'), GOLD('6'), GRAY('7'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** Removes the colour codes from a line, as a console shows it. */
    public static String stripColor(String input) {
        // Lowercase codes only; Bukkit also strips uppercase and x.
        return input.replaceAll("\u00A7[0-9a-fk-or]", "");
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
