/*
 * Turns any object into its Java-serialization bytes. Any checked IOException, such as
 * NotSerializableException for an unserializable object, is rethrown unchecked.
 */
package com.evvirix.api.enabler.mail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

/**
 * 对象序列化
 */
public class BytesUtil {

    public static byte[] objectToByteArray(Object obj) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ObjectOutputStream oo = new ObjectOutputStream(bo)) {
            oo.writeObject(obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The bytes are read only after try-with-resources has closed the ObjectOutputStream,
        // which flushes its buffered block data into the array.
        return bo.toByteArray();
    }
}
