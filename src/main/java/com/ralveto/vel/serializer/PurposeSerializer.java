/*
 * Adapts Purpose to the TypeSerializer base class by delegating every override to one
 * EnumSerializer created for Purpose.class. The serialized form and the reported types come
 * entirely from that shared helper.
 */
package com.ralveto.vel.serializer;

import com.ralveto.appshared.activeandroid.TypeSerializer;
import com.ralveto.appshared.serializer.EnumSerializer;
import com.ralveto.vel.domain.Purpose;

public class PurposeSerializer extends TypeSerializer {

    /**
     * The class token passed here is what ties the generic helper to Purpose.
     */
    private EnumSerializer<Purpose> serializer = new EnumSerializer<Purpose>(Purpose.class);

    @Override
    public Class<?> getDeserializedType() {
        return serializer.getDeserializedType();
    }

    @Override
    public TypeSerializer.SerializedType getSerializedType() {
        return serializer.getSerializedType();
    }

    @Override
    public Object serialize(Object data) {
        return serializer.serialize(data);
    }

    @Override
    public Object deserialize(Object data) {
        return serializer.deserialize(data);
    }
}
