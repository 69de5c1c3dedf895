/*
 * Base for view styles that hand JSON writing and drawable decoration to a replaceable host.
 * Subclasses create the raw drawable and name the style. dispatch uses that name to find a
 * converter in a registry and passes the style to it, cast to the converter's type.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

/**
 * Base class for styles that can be applied to a view and rendered as a drawable.
 */
public abstract class ViewStyle {
    public ViewStyle(StyleHost host) {
        this.host = host;
    }

    /**
     * Replaces the host.
     *
     * @param host The new host
     */
    protected void setHost(StyleHost host) {
        this.host = host;
    }

    protected void writeJson(JSONObject json) {
        this.host.writeJson(json);
    }

    public abstract void applyTo(StyleController controller);

    private Drawable decorate(Drawable drawable) {
        return this.host.decorate(drawable);
    }

    public abstract Drawable createDrawable(ViewStyle previous);

    /**
     * A null from createDrawable is returned as it is, so the host is only asked to decorate real
     * drawables.
     */
    public final Drawable getDrawable(ViewStyle previous) {
        Drawable drawable = createDrawable(previous);
        if (drawable == null) {
            return null;
        }
        return decorate(drawable);
    }

    public abstract String getName();

    /**
     * Throws an undeclared ConversionException when no converter is registered under the name, or
     * when the converter's type does not accept this style.
     */
    public final Object dispatch(ConverterRegistry registry) {
        StyleConverter typedConverter = registry.find(getName());
        if (typedConverter == null) {
            throw sneakyThrow(new ConversionException(messages[1] + getName()));
        }

        if (typedConverter.getType().isInstance(this)) {
            Object result = convert(typedConverter);
            // The static counter only grows while BaseTask.debugFlag is set.
            if (BaseTask.debugFlag) counter++;
            return result;
        }
        throw sneakyThrow(new ConversionException(String.format(messages[0], this, typedConverter, getName())));
    }

    /**
     * Passes this style to the converter, cast to the converter's type.
     */
    private <E extends ViewStyle> Object convert(StyleConverter<E> converter) {
        return converter.convert(converter.getType().cast(this));
    }

    /**
     * Throws the given exception without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the checked exception passes through unchanged.
        // The RuntimeException return type lets callers write throw sneakyThrow(...), so the
        // branch still ends in a throw.
        throw (T) thrown;
    }

    /**
     * Decodes a masked string literal.
     */
    private static String decode(String encoded) {
        // Same per-position XOR masking as the style subclasses, with its own keys.
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * Host
     */
    private StyleHost host;
    public static int counter = 0;
    private static final String[] messages = {
            decode(""),
            decode("")
    };

}
