/*
 * Adapts ExpenseType to the persistence layer's TypeSerializer by forwarding all four methods to
 * an EnumSerializer bound to ExpenseType.class, so the stored format is whatever EnumSerializer
 * produces.
 */
package com.ralveto.vel.serializer;

import com.ralveto.appshared.activeandroid.TypeSerializer;
import com.ralveto.appshared.serializer.EnumSerializer;
import com.ralveto.vel.domain.ExpenseType;

public class ExpenseTypeSerializer extends TypeSerializer {
	/**
	 * Created with the serializer object; every override delegates to it.
	 */
	private EnumSerializer<ExpenseType> serializer = new EnumSerializer<ExpenseType>(ExpenseType.class);

	@Override
	public Class<?> getDeserializedType() {
		return serializer.getDeserializedType();
	}

	@Override
	public SerializedType getSerializedType() {
		return serializer.getSerializedType();
	}

	@Override
	public Object serialize(Object object) {
		return serializer.serialize(object);
	}

	@Override
	public Object deserialize(Object object) {
		return serializer.deserialize(object);
	}

}
