// Stand-in for the game client's screen built by mods from handlers. Not the real client.
package dev.xdark.clientapi.gui;

public class Screen {
    public interface DrawHandler { void draw(Screen screen, int mouseX, int mouseY, float partialTicks); }

    public interface KeyTypedHandler { void keyTyped(Screen screen, char key, int keyCode); }

    public interface MouseHandler { void handle(Screen screen, int mouseX, int mouseY, int button); }

    public DrawHandler draw;
    public KeyTypedHandler keyTyped;
    public MouseHandler mouseClick, mouseRelease;
    /** Simple name of the mod class that built this screen (the runner prints it in SCREEN lines). */
    public String owner = "mod";

    protected Screen() {}

    public static final class Builder {
        private final Screen screen = new Screen();

        public static Builder builder() { return new Builder(); }

        public Builder draw(DrawHandler handler) { screen.draw = handler; return this; }

        public Builder keyTyped(KeyTypedHandler handler) { screen.keyTyped = handler; return this; }

        public Builder mouseClick(MouseHandler handler) { screen.mouseClick = handler; return this; }

        public Builder mouseRelease(MouseHandler handler) { screen.mouseRelease = handler; return this; }

        public Screen build() {
            screen.owner = ownerName();
            return screen;
        }

        // The outermost constructor in the chain that called build(), e.g. a subclass of the mod's gui base.
        private static String ownerName() {
            return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> {
                Class<?> owner = null;
                for (StackWalker.StackFrame f : (Iterable<StackWalker.StackFrame>) frames::iterator) {
                    Class<?> c = f.getDeclaringClass();
                    if (c == Builder.class) continue;
                    if (owner == null) owner = c;
                    else if (f.getMethodName().equals("<init>") && owner.isAssignableFrom(c)) owner = c;
                    else break;
                }
                String name = owner == null ? "" : owner.getSimpleName();
                return name.isEmpty() ? "mod" : name;
            });
        }
    }
}
