// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_H = GLFW.GLFW_KEY_H;
    public static final int KEY_N = GLFW.GLFW_KEY_N;

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final Map<Integer, Key> map = new HashMap<>();
        private final String defaultPrefix;

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        public Key getOrCreate(int keyCode) {
            return map.computeIfAbsent(keyCode, code -> new Key(defaultPrefix + "." + keyName(this, code), this, code));
        }

        private static String keyName(Type type, int code) {
            if (code == -1) {
                return "unknown";
            }
            if (type == MOUSE) {
                return code == 0 ? "left" : code == 1 ? "right" : code == 2 ? "middle" : String.valueOf(code + 1);
            }
            if (type == KEYSYM) {
                if (code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z) {
                    return String.valueOf((char) ('a' + code - GLFW.GLFW_KEY_A));
                }
                if (code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9) {
                    return String.valueOf((char) ('0' + code - GLFW.GLFW_KEY_0));
                }
                // Keys not listed here are named by their code number, whereas the game also names
                // keys such as the function and arrow keys.
                switch (code) {
                    case GLFW.GLFW_KEY_SPACE: return "space";
                    case GLFW.GLFW_KEY_LEFT_SHIFT: return "left.shift";
                    case GLFW.GLFW_KEY_LEFT_CONTROL: return "left.control";
                    case GLFW.GLFW_KEY_ESCAPE: return "escape";
                    case GLFW.GLFW_KEY_ENTER: return "enter";
                    case GLFW.GLFW_KEY_TAB: return "tab";
                    default: return String.valueOf(code);
                }
            }
            return String.valueOf(code);
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        /** Letters and digits show as themselves; other keys by their translated name. */
        public Component getDisplayName() {
            // The text comes from the key code alone, while the game asks GLFW for the layout's
            // key name, which can differ on other layouts.
            if (type == Type.KEYSYM && name.matches("key\\.keyboard\\.[a-z0-9]")) {
                return Component.literal(name.substring(name.length() - 1).toUpperCase(java.util.Locale.ROOT));
            }
            return Component.translatable(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
