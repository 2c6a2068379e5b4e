/*
 * Builds binary animation data in memory and writes it beside the test classes so MapLoader can
 * read it as a classpath resource. It then loads that data against a Geometry and checks the
 * record fields, how frame ids become Geometry indices, raw ids when no Geometry is given,
 * indexOfId, and a missing resource.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingConsumer;

class MapLoaderTest {
    /** Writes a classpath resource (into the test classes) and returns its name. */
    static String resource(String name, ThrowingConsumer<DataOutputStream> data) throws Throwable {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        data.accept(new DataOutputStream(bytes));
        // The file is written under the test classes' root, so a classpath lookup of "/" + name
        // finds it.
        Path dir = Path.of(MapLoaderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.write(dir.resolve(name), bytes.toByteArray());
        return "/" + name;
    }

    /** One animation: steps of frame id, x, y, fourth value. */
    static void anim(DataOutputStream o, int id, int flags, int... steps) throws IOException {
        o.writeShort(id);
        o.writeByte(flags);
        // The step count is a quarter of the varargs, so the number of values must be a multiple
        // of four.
        o.writeShort(steps.length / 4);
        for (int i = 0; i < steps.length; i += 4) {
            o.writeShort(steps[i]);
            o.writeShort(steps[i + 1]);
            o.writeShort(steps[i + 2]);
            // The fourth value is written low byte first, so 0x12F0 goes out as 0xF0 then 0x12,
            // and the loader must give back 0x12F0.
            o.writeByte(steps[i + 3]);
            o.writeByte(steps[i + 3] >> 8);
        }
    }

    @Test
    void loadReadsRecordsRemapsFramesAndFindsTheLastId() throws Throwable {
        String name = resource("ml.a", o -> {
            o.writeShort(3);
            anim(o, 7, 1, 1011, -3, 4, 0x12F0, 999, 0, 0, 0);
            anim(o, 9, 0);
            anim(o, 7, 0, 1030, 0, 0, 0);
        });
        Geometry g = new Geometry();
        // Among these six ids, 1011 is at index 1 and 1030 at index 4, while 999 is absent; that
        // is why the expected steps hold 1, 4 and -1.
        g.load("/g.s", 1010, 1031); // 1010, 1011, 1020, 1021, 1030, 1031
        MapLoader m = new MapLoader().load(name, g);
        assertEquals(3, m.animations.length);
        assertEquals(7, m.animations[0].id);
        assertEquals(1, m.animations[0].flags);
        assertArrayEquals(new short[] {1, -3, 4, 0x12F0, -1, 0, 0, 0}, m.animations[0].steps);
        assertNull(m.animations[1].steps);
        assertEquals(4, m.animations[2].steps[0]);
        // Id 7 appears at indices 0 and 2, and the later one is returned.
        assertEquals(2, m.indexOfId(7));
        assertEquals(1, m.indexOfId(9));
        assertEquals(-1, m.indexOfId(8));
        // With no Geometry, the frame id is kept exactly as it was read.
        assertEquals(1011, new MapLoader().load(name, null).animations[0].steps[0]);
        TileType[] tiles = m.animations;
        assertSame(m, m.load("/none.a", g));
        assertSame(tiles, m.animations);
    }
}
