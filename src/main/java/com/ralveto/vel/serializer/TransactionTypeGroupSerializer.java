/*
 * Bridges TransactionTypeGroup to the TypeSerializer base class by holding an EnumSerializer for
 * TransactionTypeGroup.class and forwarding all four overrides to it. The reported types, the
 * serialized value and the value read back all come from that helper.
 */
package com.ralveto.vel.serializer;

import com.ralveto.appshared.activeandroid.TypeSerializer;
import com.ralveto.appshared.serializer.EnumSerializer;
import com.ralveto.vel.domain.TransactionTypeGroup;

public class TransactionTypeGroupSerializer extends TypeSerializer {

    /**
     * Bound to the enum class so deserialize can rebuild TransactionTypeGroup constants.
     */
    private EnumSerializer<TransactionTypeGroup> serializer = new EnumSerializer<TransactionTypeGroup>(TransactionTypeGroup.class);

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
