/*
 * Maps an enum column to and from the ORM's TEXT storage using Enum.name(), so stored values
 * depend on the constant names and not on their order; renaming a constant orphans rows that hold
 * the old name. The ORM learns the Java type from getDeserializedType and the column type from
 * getSerializedType, and both directions pass null through.
 */
package com.ralveto.appshared.serializer;

import com.ralveto.appshared.activeandroid.TypeSerializer;
import com.ralveto.util.ObjectUtils;

/** Stores an enum column as the TEXT name of the constant. */
public class EnumSerializer<E extends Enum<E>> extends TypeSerializer {

    private final Class<E> enumType;

    public EnumSerializer(Class<E> enumType) {
        this.enumType = enumType;
    }

    @Override
    public Class<?> getDeserializedType() {
        return enumType;
    }

    @Override
    public TypeSerializer.SerializedType getSerializedType() {
        return TypeSerializer.SerializedType.TEXT;
    }

    @Override
    public Object serialize(Object data) {
        return data == null ? null : ((Enum<?>) data).name();
    }

    /** The constant of that name; null or an unknown name gives null. */
    @Override
    public Object deserialize(Object data) {
        return data == null ? null : ObjectUtils.valueOf(enumType, data.toString());
    }
}
