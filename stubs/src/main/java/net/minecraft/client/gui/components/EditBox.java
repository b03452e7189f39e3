// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** A one-line text field: typing inserts at the cursor, filtered and cut to the maximum length. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean isEditable = true;
    private int cursorPos;
    private Predicate<String> filter = Objects::nonNull;
    @Nullable
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, @Nullable EditBox editBox, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (editBox != null) {
            setValue(editBox.getValue());
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setMaxLength(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            cursorPos = value.length();
            onValueChange(value);
        }
    }

    public String getValue() {
        return value;
    }

    /** Inserts text at the cursor, as far as the maximum length allows. */
    public void insertText(String text) {
        // There is no selection in this stub, so inserted text never replaces highlighted text as
        // it does in Minecraft.
        String allowed = text.chars().filter(c -> c >= ' ' && c != 127 && c != '\u00a7')
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        int room = maxLength - value.length();
        if (allowed.length() > room) {
            allowed = allowed.substring(0, Math.max(0, room));
        }
        String next = value.substring(0, cursorPos) + allowed + value.substring(cursorPos);
        if (filter.test(next)) {
            value = next;
            cursorPos += allowed.length();
            onValueChange(value);
        }
    }

    private void deleteChars(int count) {
        int from = Math.min(cursorPos, cursorPos + count);
        int to = Math.max(cursorPos, cursorPos + count);
        from = Math.max(0, from);
        to = Math.min(value.length(), to);
        if (from < to) {
            String next = value.substring(0, from) + value.substring(to);
            if (filter.test(next)) {
                value = next;
                cursorPos = from;
                onValueChange(value);
            }
        }
    }

    private void onValueChange(String newText) {
        if (responder != null) {
            responder.accept(newText);
        }
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && isEditable;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') {
            return false;
        }
        if (isEditable) {
            insertText(Character.toString(codePoint));
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Only these six keys act in this stub; Minecraft's field also handles select all, copy,
        // paste and cut, and moves by word or extends a selection with Ctrl and Shift.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE:
                deleteChars(-1);
                return true;
            case GLFW.GLFW_KEY_DELETE:
                deleteChars(1);
                return true;
            case GLFW.GLFW_KEY_LEFT:
                cursorPos = Math.max(0, cursorPos - 1);
                return true;
            case GLFW.GLFW_KEY_RIGHT:
                cursorPos = Math.min(value.length(), cursorPos + 1);
                return true;
            case GLFW.GLFW_KEY_HOME:
                cursorPos = 0;
                return true;
            case GLFW.GLFW_KEY_END:
                cursorPos = value.length();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // The cursor position assumes 6-pixel characters and no horizontal scroll, unlike
        // Minecraft, which measures the displayed, scrolled text with the font.
        cursorPos = Math.min(value.length(), Math.max(0, (int) (mouseX - getX() - 4) / Font.CHAR_WIDTH));
    }

    /** Draws the value (the stand-in only keeps the text). */
    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Only the value is kept: no border, cursor, hint or suggestion is drawn, unlike
        // Minecraft.
        if (!value.isEmpty()) {
            guiGraphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, 0xE0E0E0);
        }
    }
}
