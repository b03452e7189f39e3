// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.server.level;

/** The client's settings sent when it joins (language and view distance). */
public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2);
    }
}
