// Stand-in for a class of the Paper server, not part of the plug-in.
package io.papermc.paper.adventure;

/** Present on every Paper 1.21 server; CompatibilityCheck looks for it to tell Paper from Spigot. */
public final class PaperAdventure {
    private PaperAdventure() {
    }
}
