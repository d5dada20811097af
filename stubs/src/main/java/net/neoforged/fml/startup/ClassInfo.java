// Stand-in for NeoForge: the loader's class scan, reading class files without loading them.
package net.neoforged.fml.startup;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the loader needs from one class file: the class name, its class-level annotations (visible
 * and invisible, with their string, enum and array values) and the descriptors of its static fields.
 */
public record ClassInfo(String name, Map<String, Map<String, Object>> annotations, List<String> staticFieldTypes) {
    private static final int ACC_STATIC = 0x0008;

    /** The annotation of the given type (descriptor "Lpkg/Name;"), or null. */
    public Map<String, Object> annotation(String descriptor) {
        return annotations.get(descriptor);
    }

    public static ClassInfo read(InputStream stream) {
        try {
            DataInputStream in = new DataInputStream(stream);
            if (in.readInt() != 0xCAFEBABE) {
                throw new IOException("not a class file");
            }
            in.readUnsignedShort();
            in.readUnsignedShort();
            Object[] pool = readPool(in);
            in.readUnsignedShort();
            String name = (String) pool[(Integer) pool[in.readUnsignedShort()]];
            in.readUnsignedShort();
            int interfaces = in.readUnsignedShort();
            in.skipNBytes(2L * interfaces);
            List<String> staticFields = new ArrayList<>();
            int fields = in.readUnsignedShort();
            for (int i = 0; i < fields; i++) {
                int access = in.readUnsignedShort();
                in.readUnsignedShort();
                String descriptor = (String) pool[in.readUnsignedShort()];
                if ((access & ACC_STATIC) != 0) {
                    staticFields.add(descriptor);
                }
                skipAttributes(in);
            }
            int methods = in.readUnsignedShort();
            // Method headers and their attributes are skipped, and field attributes too, so
            // annotations on methods and fields go unread; NeoForge's scan records those as well
            // as class annotations.
            for (int i = 0; i < methods; i++) {
                in.skipNBytes(6);
                skipAttributes(in);
            }
            Map<String, Map<String, Object>> annotations = new LinkedHashMap<>();
            int attributes = in.readUnsignedShort();
            for (int i = 0; i < attributes; i++) {
                String attribute = (String) pool[in.readUnsignedShort()];
                int length = in.readInt();
                if (attribute.equals("RuntimeVisibleAnnotations") || attribute.equals("RuntimeInvisibleAnnotations")) {
                    int count = in.readUnsignedShort();
                    for (int a = 0; a < count; a++) {
                        String type = (String) pool[in.readUnsignedShort()];
                        annotations.put(type, readElements(in, pool));
                    }
                } else {
                    in.skipNBytes(length);
                }
            }
            return new ClassInfo(name.replace('/', '.'), annotations, staticFields);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The constant pool: UTF-8 entries as strings, class entries as the index of their name, the rest null. */
    private static Object[] readPool(DataInputStream in) throws IOException {
        Object[] pool = new Object[in.readUnsignedShort()];
        for (int i = 1; i < pool.length; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1 -> pool[i] = in.readUTF();
                case 7 -> pool[i] = in.readUnsignedShort();
                case 8, 16, 19, 20 -> in.skipNBytes(2);
                case 15 -> in.skipNBytes(3);
                case 3, 4, 9, 10, 11, 12, 17, 18 -> in.skipNBytes(4);
                case 5, 6 -> {
                    in.skipNBytes(8);
                    i++;
                }
                default -> throw new IOException("bad constant pool tag " + tag);
            }
        }
        return pool;
    }

    private static void skipAttributes(DataInputStream in) throws IOException {
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            in.readUnsignedShort();
            in.skipNBytes(in.readInt() & 0xFFFFFFFFL);
        }
    }

    private static Map<String, Object> readElements(DataInputStream in, Object[] pool) throws IOException {
        Map<String, Object> values = new LinkedHashMap<>();
        int pairs = in.readUnsignedShort();
        for (int i = 0; i < pairs; i++) {
            String key = (String) pool[in.readUnsignedShort()];
            values.put(key, readValue(in, pool));
        }
        return values;
    }

    /**
     * A string for 's', the descriptor for a class ("Lpkg/Name;"), the constant name for an enum, a
     * list for an array; other kinds read as null.
     */
    private static Object readValue(DataInputStream in, Object[] pool) throws IOException {
        int tag = in.readUnsignedByte();
        switch (tag) {
            case 's', 'c':
                return pool[in.readUnsignedShort()];
            case 'e':
                in.readUnsignedShort();
                return pool[in.readUnsignedShort()];
            case '@':
                in.readUnsignedShort();
                return readElements(in, pool);
            case '[':
                List<Object> list = new ArrayList<>();
                int count = in.readUnsignedShort();
                for (int i = 0; i < count; i++) {
                    list.add(readValue(in, pool));
                }
                return list;
            // Primitive and numeric annotation constants read as null here, while NeoForge's scan
            // keeps their values.
            default:
                in.readUnsignedShort();
                return null;
        }
    }
}
