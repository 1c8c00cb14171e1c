// Stand-in for the protobuf converter library, which no package registry serves: only the
// members that the transform calls.
package com.blueapron.connect.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.DataException;

public class ProtobufConverter {

    private Message prototype;
    private Schema schema;

    public void configure(Map<String, ?> configs, boolean isKey) {
        String protoClassName = (String) configs.get("protoClassName");
        try {
            prototype = (Message) Class.forName(protoClassName).getMethod("getDefaultInstance").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new ConnectException("Proto class " + protoClassName + " could not be loaded", e);
        }
        schema = structSchema(prototype.getDescriptorForType());
    }

    public SchemaAndValue toConnectData(String topic, byte[] value) {
        try {
            return new SchemaAndValue(schema, toStruct(schema, prototype.getParserForType().parseFrom(value)));
        } catch (InvalidProtocolBufferException e) {
            throw new DataException("Record from topic " + topic + " is not a " + schema.name(), e);
        }
    }

    private static Schema structSchema(Descriptor descriptor) {
        SchemaBuilder builder = SchemaBuilder.struct().name(descriptor.getFullName()).optional();
        for (FieldDescriptor field : descriptor.getFields()) {
            Schema schema = switch (field.getJavaType()) {
                case INT -> Schema.OPTIONAL_INT32_SCHEMA;
                case LONG -> Schema.OPTIONAL_INT64_SCHEMA;
                case FLOAT -> Schema.OPTIONAL_FLOAT32_SCHEMA;
                case DOUBLE -> Schema.OPTIONAL_FLOAT64_SCHEMA;
                case BOOLEAN -> Schema.OPTIONAL_BOOLEAN_SCHEMA;
                case BYTE_STRING -> Schema.OPTIONAL_BYTES_SCHEMA;
                case MESSAGE -> structSchema(field.getMessageType());
                default -> Schema.OPTIONAL_STRING_SCHEMA; // STRING, and ENUM by its value's name
            };
            builder.field(field.getName(), field.isRepeated() ? SchemaBuilder.array(schema).optional().build() : schema);
        }
        return builder.build();
    }

    private static Struct toStruct(Schema schema, Message message) {
        Struct struct = new Struct(schema);
        for (FieldDescriptor field : message.getDescriptorForType().getFields()) {
            if (field.isRepeated() || field.getJavaType() != FieldDescriptor.JavaType.MESSAGE || message.hasField(field)) {
                struct.put(field.getName(), toConnect(schema.field(field.getName()).schema(), message.getField(field)));
            }
        }
        return struct;
    }

    private static Object toConnect(Schema schema, Object value) {
        if (value instanceof List) {
            return ((List<?>) value).stream().map(v -> toConnect(schema.valueSchema(), v)).toList();
        } else if (value instanceof Message) {
            return toStruct(schema, (Message) value);
        } else if (value instanceof ByteString) {
            return ((ByteString) value).toByteArray();
        } else if (value instanceof EnumValueDescriptor) {
            return ((EnumValueDescriptor) value).getName();
        }
        return value;
    }
}
