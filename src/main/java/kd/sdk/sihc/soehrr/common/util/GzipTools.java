/*
 * Turns JSON text and serializable objects into Base64 text of gzip bytes and back, wrapping any
 * stream failure in IllegalStateException. The JSON pair and the object pair share the gzip and
 * gunzip helpers, differing only in whether the bytes are UTF-8 text or Java serialization.
 */
package kd.sdk.sihc.soehrr.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * @description 压缩工具：报表JSON（*_tag字段）与缓存对象均以gzip+Base64文本保存
 */
public class GzipTools {

    /**
     * 压缩JSON文本
     */
    public static String compressJson(String json) {
        if (json == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(gzip(json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * 解压JSON文本；未压缩的文本原样返回
     */
    public static String uncompressJson(String compressJson) {
        // Text that starts with { after trimming is treated as plain JSON, so callers can pass
        // either form; anything else must be valid Base64 of gzip data.
        if (compressJson == null || compressJson.isEmpty() || compressJson.trim().startsWith("{")) {
            return compressJson;
        }
        return new String(gunzip(Base64.getDecoder().decode(compressJson)), StandardCharsets.UTF_8);
    }

    /**
     * 对象序列化后压缩
     */
    public static String toByteSerialized(Object obj) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            // obj must be Serializable; the stream is closed before toByteArray, so all buffered
            // bytes are in out.
            oos.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(gzip(out.toByteArray()));
    }

    /**
     * 解压后反序列化对象
     */
    public static Object deSerializedBytes(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(gunzip(Base64.getDecoder().decode(text))))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] gzip(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the GZIP stream writes its trailer, so out is read only after the try block.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] gunzip(byte[] bytes) {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return gz.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
