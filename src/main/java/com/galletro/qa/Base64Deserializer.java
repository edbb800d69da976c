package com.galletro.qa;

import java.util.Base64;

import org.apache.kafka.common.serialization.Deserializer;

/**
 * Encodes raw bytes as Base64 text so any payload prints as a string. Null data, such as a
 * tombstone's value, stays null.
 */
public class Base64Deserializer implements Deserializer<String> {
    @Override
    public String deserialize(String topic, byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }
}
