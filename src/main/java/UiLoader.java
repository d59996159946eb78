/*
 * Builds component trees from binary screen resources. loadScreen wraps the resource in a
 * DataInputStream. parseScreen reads a comma-terminated list of image names, a header with the
 * layout mode and a stored size, and then component records until it meets an empty type name or
 * the end of the stream. Record coordinates are scaled from the stored size to a shared design
 * size, and each record is added to the most recent Form. The listener, the design size, the
 * image-name cache and currentScreen persist across loads.
 */
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;


public final class UiLoader {

    private static SelectionListener listener;
    private static int designWidth;
    private static int designHeight;
    private static UiLoader instance;
    private static UiComponent currentScreen;
    private static ImageSource resourceMapper = null;
    private static int layoutMode = 0;
    private static int nameCount = 0;
    /**
     * The image-name cache holds up to 1024 entries, with each name at the same index as its
     * image. It is filled only while no resourceMapper is set.
     */
    private String[] names = new String[1024];
    private Image[] images = new Image[1024];

    private UiLoader(SelectionListener listener) {
        UiLoader.listener = listener;
    }

    private Image findImage(String name) {
        // An empty name gives null. Without a mapper, the cached names are searched in order and a
        // miss gives null; with a mapper, the name is passed on with backslashes turned into
        // slashes.
        int index = -1;
        if (name.length() <= 0) {
            return null;
        } else if (resourceMapper == null) {
            int i = 0;
            do {
                if (i >= nameCount) {
                    break;
                }
                if (name.equals(names[i])) {
                    index = i;
                    break;
                }
                ++i;
            } while (true);
            if (index == -1) {
                return null;
            } else {
                return images[index];
            }
        } else {
            return resourceMapper.loadImage(name.replace('\\', '/'));
        }
    }

    public static void setResourceMapper(ImageSource mapper) {
        resourceMapper = mapper;
    }

    private static Image loadImage(String name) {
        Image image = null;
        try {
            // Names of four characters or fewer are skipped, so a.png, with five, loads. Failures
            // are printed and give null.
            if (name.length() > 4) {
                image = Image.createImage(name);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return image;
    }

    private UiComponent parseScreen(DataInputStream stream) throws IOException {
        UiComponent result;
        try {
            String nameList = stream.readUTF();
            int start = 0;
            // Only text followed by a comma is taken, so a,b, yields two names but a,b yields only
            // a. Empty items and entries beyond the cache size are skipped, and a repeated name is
            // stored again.
            for (int index = 0; index < nameList.length(); ++index) {
                if (nameList.charAt(index) == ',') {
                    String item = nameList.substring(start, index);
                    if (item.length() > 0 && nameCount < names.length && resourceMapper == null) {
                        names[nameCount] = item;
                        images[nameCount] = loadImage(item.replace('\\', '/'));
                        ++nameCount;
                    }
                    start = index + 1;
                }
            }

            layoutMode = stream.readByte();
            stream.readByte();
            short baseWidth = stream.readShort();
            // The design size is taken from the first screen unless setDesignSize ran earlier, so
            // later screens are scaled to that size.
            if (designWidth == 0) {
                designWidth = baseWidth;
            }

            short baseHeight = stream.readShort();
            if (designHeight == 0) {
                designHeight = baseHeight;
            }

            // Coordinates are scaled from the stored size to the design size in 12-bit fixed point.
            if (layoutMode == 1) {
                // The expression reduces to the design size, so the list panel fills the whole
                // design area. A stored size of 0 divides by zero, and the load then returns null.
                currentScreen = new ListPanel((baseWidth << 12) * designWidth / baseWidth >> 12, (baseHeight << 12) * designHeight / baseHeight >> 12);
            }

            MenuScreen form = null;
            UiComponent component = null;
            do {
                String type = stream.readUTF();
                // An empty type name ends the records in the same way as the end of the stream.
                if (type.equals("")) {
                    break;
                }
                // For example, with stored width 176 and design width 320, x 88 becomes (88 << 12)
                // * 320 / 176 >> 12 = 160.
                int posX = (stream.readShort() << 12) * designWidth / baseWidth >> 12;
                int posY = (stream.readShort() << 12) * designHeight / baseHeight >> 12;
                int width = (stream.readShort() << 12) * designWidth / baseWidth >> 12;
                int height = (stream.readShort() << 12) * designHeight / baseHeight >> 12;
                String name = stream.readUTF();
                String text = stream.readUTF();
                String commandName = stream.readUTF();
                int backgroundColor = stream.readInt();
                boolean transparent = stream.readBoolean();
                boolean bordered = stream.readBoolean();
                int borderColor = stream.readInt();
                int textColor = stream.readInt();
                int focusColor = stream.readInt();
                int shadowColor = stream.readInt();
                short groupIndex = stream.readShort();
                String normalIcon = stream.readUTF();
                String focusIcon = stream.readUTF();
                short iconAlignNormal = stream.readShort();
                short iconAlignFocused = stream.readShort();
                byte textAlign = stream.readByte();
                byte iconAlign = stream.readByte();
                if (type.equals("Label")) {
                    component = new TextLabel(name, posX, posY, width, height);
                } else if (type.equals("Button")) {
                    component = new LabelItem(name, posX, posY, width, height);
                    ((LabelItem) component).setListener(listener);
                } else if (type.equals("ComboBox")) {
                    YesNoMenu menu;
                    component = menu = new YesNoMenu(form, name, posX, posY, width, height);
                    menu.setListener(listener);
                } else if (type.equals("TextField")) {
                    TextFieldWidget field;
                    component = field = new TextFieldWidget(name, text, posX, posY, width, height);
                    field.listener = listener;
                } else if (type.equals("TextBox")) {
                    component = new ScrollMenu(name, text, posX, posY, width, height);
                } else if (type.equals("Grid")) {
                    component = new ItemGrid(name, posX, posY, width, height, height / 2);
                    ((ItemGrid) component).setListener(listener);
                } else if (type.equals("Progress")) {
                    component = new ValueBar(name, posX, posY, width, height);
                } else if (type.equals("Form")) {
                    // In layout 0 each Form becomes the new MenuScreen root. In layout 1 it
                    // becomes a new page of the list panel. A Form record must come before its
                    // items, otherwise form is null and the load returns null.
                    if (layoutMode == 0) {
                        currentScreen = form = new MenuScreen(name, posX, posY, width, height);
                        component = form;
                    } else {
                        ((ListPanel) currentScreen).addItem(name);
                        form = ((ListPanel) currentScreen).currentItem();
                        component = form;
                    }
                    form.setListener(listener);
                    form.posX = posX;
                    form.posY = posY;
                    form.width = width;
                    form.height = height;
                }

                component.setCommandName(commandName);
                component.setBackgroundColor(backgroundColor);
                component.setTransparent(transparent);
                component.setBordered(bordered);
                component.setBorderColor(borderColor);
                component.setTextColor(textColor);
                component.setFocusColor(focusColor);
                component.setShadowColor(shadowColor);
                // Styling is applied before the component joins its form; group, icons, alignment
                // and text are set after it has joined.
                if (!type.equals("Form")) {
                    form.addItem(component);
                }
                component.setGroup(groupIndex);
                component.setIconNormal(findImage(normalIcon));
                component.setIconFocused(findImage(focusIcon));
                component.setIconAlignNormal(iconAlignNormal);
                component.setIconAlignFocused(iconAlignFocused);
                component.setTextAlign(textAlign);
                component.setIconAlign(iconAlign);
                component.setText(text);
            } while (true);

            // In layout 1 the first page is selected and focus is spread across the pages.
            if (layoutMode == 1) {
                currentScreen.selected = 0;
                currentScreen.updateFocus();
            }

            return currentScreen;
        } catch (EOFException ex) {
            if (layoutMode == 1) {
                currentScreen.selected = 0;
                currentScreen.updateFocus();
            }
            result = currentScreen;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Only the first call's listener is kept; later calls return the same instance and ignore
     * their argument.
     */
    public static synchronized UiLoader getInstance(SelectionListener listener) {
        if (instance == null) {
            UiLoader.listener = listener;
            instance = new UiLoader(listener);
        }

        return instance;
    }

    /**
     * Calling this before any load fixes the scaling target at 320 by 240, instead of the first
     * screen's stored size.
     */
    public static void setDesignSize() {
        designWidth = 320;
        designHeight = 240;
    }

    public final UiComponent loadScreen(String name) {
        // Any failure, including a missing resource, gives null instead of an exception.
        UiComponent screen;
        try {
            InputStream stream = getClass().getResourceAsStream(name);
            DataInputStream dataStream = new DataInputStream(stream);
            screen = parseScreen(dataStream);
            dataStream.close();
        } catch (Exception ex) {
            screen = null;
        }

        return screen;
    }
}
