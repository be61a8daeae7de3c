/*
 * The contract for custom column conversions: serialize gives the value bound to the column,
 * deserialize rebuilds the field value from the cursor, and getSerializedType names the column
 * type.
 */
package com.ralveto.appshared.activeandroid;

/**
 * Converts a field type to the value stored in its column and back. Registered by the deserialized
 * type through Application.getParsers().
 */
public abstract class TypeSerializer {
    /** The SQLite column type the serialized value is stored as. */
    public enum SerializedType {
        INTEGER, REAL, TEXT, BLOB
    }

    public abstract Class<?> getDeserializedType();

    public abstract SerializedType getSerializedType();

    public abstract Object serialize(Object data);

    public abstract Object deserialize(Object data);
}
