/*
 * Describes one named, typed property of an Android view class and moves its value between a view
 * and JSON. Three collaborators share the work. The ValueType gives the value class and builds the
 * JSON. The Converter translates between the value and the view-side value. The Mapper reads and
 * writes that view-side value on views of its class. Reads go through the Mapper and then the
 * Converter. setValue checks the value's type and the view's class, then writes through the
 * Converter and then the Mapper.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewProperty<S, T, V> {
    /**
     * Simple class name, set together with MESSAGES at the end of the static initializer.
     */
    private static final String TAG;

    public static <S, T, V> ViewProperty<S, T, V> create(String name, ValueType<S> valueType, Converter<S, T> converter, Mapper<T, V> viewConverter){
        return new ViewProperty<>(name, valueType, converter, viewConverter);
    }

    /**
     * For integer-backed properties, an IntegerConverter built from the type's number type sits
     * between the Number value and the Integer view value.
     */
    public static <V> ViewProperty<Number, Integer, V> createWithConverter(String name, NumberValueType type, Mapper<Integer, V> viewConverter){
        return ViewProperty.create(name, type, new IntegerConverter(type.getNumberType()), viewConverter);
    }

    /**
     * The same string is used as the property name and as the method name given to the reflective
     * mapper with a primitive int parameter, so both must match.
     */
    public static <V> ViewProperty<Number, Integer, V> createForClass(String name, NumberValueType type, Class<V> viewClass){
        return createWithConverter(name, type, ReflectivePropertyMapper.forMethod(viewClass, int.class, name));
    }

    private String name;
    private ValueType<S> valueType;
    private Converter<S, T> converter;
    private Mapper<T, V> viewConverter;
    /**
     * Setters hooked for this property, in the order they were bound; the list grows only through
     * addMethod.
     */
    private List<Method> methods = new ArrayList<>();

    private ViewProperty(String name, ValueType<S> valueType, Converter<S, T> converter, Mapper<T, V> viewConverter) {
        this.name = name;
        this.valueType = valueType;
        this.converter = converter;
        this.viewConverter = viewConverter;
    }

    public String getName() {
        return name;
    }

    public Converter<S, T> getConverter() {
        return converter;
    }

    public Mapper<T, V> getViewConverter() {
        return viewConverter;
    }

    /**
     * A view outside the mapper's view class is rejected with a JSONException rather than a
     * ClassCastException. The message is formatted from the property name, the expected class and
     * the view. The converter's result may be null, which toJson treats as having no value.
     */
    public S getValue(View view) throws JSONException {
        if (!viewConverter.getViewClass().isInstance(view)) {
            throw new JSONException(String.format(MESSAGES[0],
                    this.name,
                    viewConverter.getViewClass(),
                    view));
        }
        return this.converter.toValue(
                this.viewConverter.read(
                        viewConverter.getViewClass().cast(view)));
    }

    /**
     * Type and class mismatches never escape this method. Both are raised as JSONException inside
     * the try and logged, and so is any PropertyAccessException. A mismatch therefore leaves the
     * view untouched and gives the caller no signal.
     */
    public void setValue(View view, Object value){
        try{
            Class<S> type = this.valueType.getValueClass();

            // A null value passes this check and is handed to the converter, so clearing a
            // property depends on how toViewValue treats null.
            if(value != null && !type.isInstance(value)){
                throw new JSONException(String.format(MESSAGES[3],
                        this.name,
                        this.valueType.getValueClass(),
                        value,
                        value.getClass()));
            }

            if(!this.viewConverter.getViewClass().isInstance(view)){
                throw new JSONException(String.format(MESSAGES[4],
                        this.name,
                        viewConverter.getViewClass(),
                        view));
            }

            // The cast cannot fail here, because the value was checked against the same type
            // above.
            this.viewConverter.apply(viewConverter.getViewClass().cast(view),
                    this.converter.toViewValue(type.cast(value)));
        } catch (JSONException e){
            Logger.error(TAG, String.format(MESSAGES[6], this.name), e);
        } catch (PropertyAccessException e){
            Logger.error(TAG, String.format(MESSAGES[5], this.name), e);
        }
    }

    /**
     * Returns null rather than an empty object when the read value is null; collectProperties in
     * PropertyRegistry skips such properties.
     */
    public JSONObject toJson(View view) throws JSONException {
        S value = this.getValue(view);
        if(value == null) {
            return null;
        }
        return this.valueType.toJsonValue(this.name, value);
    }

    /**
     * Returns a read-only view of the list, which also shows setters added later through
     * addMethod.
     */
    public List<Method> getMethods(){
        return Collections.unmodifiableList(methods);
    }

    public void addMethod(Method method){
        methods.add(method);
    }

    /**
     * Delegates to PropertyRegistry.bind, which hooks and records the method only if the registry
     * has a listener; returns this for chaining.
     */
    public ViewProperty bindMethod(PropertyRegistry registry, Method method){
        registry.bind(this, method);
        return this;
    }

    /**
     * getDeclaredMethod sees only methods declared directly on the view class, not inherited ones.
     * A missing method is logged at info level and the property is returned unchanged.
     */
    public ViewProperty bindMethodByName(PropertyRegistry registry, String name, Class<?>... parameterTypes){
        try{
            bindMethod(registry, viewConverter.getViewClass().getDeclaredMethod(name, parameterTypes));
        } catch (NoSuchMethodException e) {
            Logger.info(TAG, MESSAGES[2] + name + MESSAGES[1] + viewConverter.getViewClass());
        }
        return this;
    }

    /**
     * Seven message templates in slots 0 to 6; getValue, setValue and bindMethodByName pick them
     * by index.
     */
    private static final String[] MESSAGES;

    // Decodes the encoded string constants.
    static {
        // The outer loop decodes one constant per pass. Slot 0 is filled first under marker -1,
        // then each later marker fills the next slot, until marker 5 fills slot 6.
        String[] strings = new String[7];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // Each character is XORed with one of five keys chosen by position modulo
                        // 5, so positions 2 and 7 share a key.
                        switch (pos % 5) {
                            case 0:
                                key = 45;
                                break;
                            case 1:
                                key = 84;
                                break;
                            case 2:
                                key = 41;
                                break;
                            case 3:
                                key = 74;
                                break;
                            default:
                                key = 88;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    String decoded = new String(buffer).intern();
                    int end = limit;
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            target = strings;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = strings;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            target = strings;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = decoded;
                            target = strings;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue decode;
                        case 4:
                            target[index] = decoded;
                            target = strings;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue decode;
                        case 5:
                            target[index] = decoded;
                            // The array is published only after all seven slots are filled; TAG
                            // comes from the class name and is not decoded.
                            MESSAGES = strings;
                            TAG = ViewProperty.class.getSimpleName();
                            break decode;
                        default:
                            target[index] = decoded;
                            target = strings;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }
}
