/*
 * Sets up frames 1020..1031 in a Geometry and two animations in a MapLoader, then drives
 * SpriteList through spawn, update, draw, clear, setVelocity and moveTo. Positions are read with
 * >> 8, so they are kept with eight fractional bits. The tests check slot choice, the count of
 * used slots, step timing, finishing, mirrored drawing and the speed worked out by moveTo.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SpriteListTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets fresh frames and
     * animations from the method below.
     */
    final Geometry frames = new Geometry();
    final MapLoader anims = new MapLoader();

    /** Frames 1020..1031 (indices 0..3); animation 1 loops two steps at offset (5, 2), 2 does not. */
    @BeforeEach
    void load() throws Throwable {
        frames.load("/g.s", 1020, 1031);
        anims.load(MapLoaderTest.resource("sl.a", o -> {
            o.writeShort(2);
            // The steps name frame ids, and the loader turns them into frame indices 0 and 1
            // through the frames loaded above.
            MapLoaderTest.anim(o, 1, 1, 1020, 5, 2, 0, 1021, 5, 2, 0);
            MapLoaderTest.anim(o, 2, 0, 1030, 0, 0, 0, 1031, 0, 0, 0);
        }), frames);
    }

    @Test
    void spawnTakesTheFirstActorNotActiveAndCountFollowsTheHighestSlot() {
        SpriteList list = new SpriteList(2);
        // The request is for slot 1, and count becomes 2 even though slot 0 is still unused.
        assertEquals(1, list.spawn(anims, 1, 2, 0, 0, 0, 0, 1));
        assertEquals(2, list.count);
        // A slot of -1 takes the first free actor, here slot 0; once both are taken, the next call
        // returns -1.
        assertEquals(0, list.spawn(anims, -1, 1, 0, 0, 0, 0, 1));
        assertEquals(-1, list.spawn(anims, -1, 1, 0, 0, 0, 0, 1));
        list.update();
        list.update(); // animation 2 has finished
        // Two ticks at one tick per step end animation 2, so slot 1 can be reused; frame id 1021
        // becomes index 1.
        assertEquals(1, list.spawn(frames, -1, 1021, 0, 0, 0, 0));
        assertEquals(1, list.actors[1].frame);
        list.clear();
        assertEquals(0, list.count);
        assertEquals(0, list.spawn(frames, -1, 1021, 0, 0, 0, 0));
        assertEquals(1, list.count);
    }

    @Test
    void anAnimationStepsEveryTicksPerStepThenLoopsOrFinishesAndStops() {
        SpriteList list = new SpriteList(2);
        // The last argument is ticks per step: 2 for the looping actor and 1 for the one that runs
        // once.
        list.spawn(anims, 0, 1, 0, 0, 0, 0, 2);
        list.spawn(anims, 1, 2, 10, 0, 0, 0, 1);
        // A velocity of 256 is one pixel a tick with the eight fractional bits.
        list.setVelocity(1, 256, 0);
        Actor loop = list.actors[0], once = list.actors[1];
        int[] steps = new int[4], types = new int[4];
        for (int i = 0; i < 4; i++) {
            list.update();
            steps[i] = loop.frame;
            types[i] = once.state;
        }
        assertArrayEquals(new int[] {0, 1, 1, 0}, steps);
        // The run-once actor shows state 2 after the first tick and 1 from the second tick on, and
        // its frame stays on its last step, index 3.
        assertArrayEquals(new int[] {2, 1, 1, 1}, types);
        assertEquals(3, once.frame);
        assertEquals(12, once.xPos >> 8); // moved on the two ticks it was active
    }

    @Test
    void drawPutsTheStepAtThePointPlusOffsetMirroredAndSkipsFinished() throws Exception {
        SpriteList list = new SpriteList(3);
        list.spawn(anims, -1, 1, 20, 20, 0, 0, 1);
        // The fifth argument mirrors the sprite, so the offset (5, 2) puts it at x = 20 - 5 = 15
        // instead of 25.
        list.spawn(anims, -1, 1, 20, 20, 1, 0, 1);
        list.spawn(anims, -1, 2, 40, 40, 0, 0, 1);
        list.update();
        list.update(); // back to step 0; animation 2 has finished
        Image expected = Image.createImage(64, 64), actual = Image.createImage(64, 64);
        Graphics g = expected.getGraphics();
        frames.draw(g, 0, 25, 22, 0);
        frames.draw(g, 0, 15, 22, 1);
        list.draw(actual.getGraphics());
        // This makes sure something was drawn, so two blank images cannot pass the comparison.
        assertNotNull(GeometryTest.box(actual));
        assertArrayEquals(GeometryTest.image(expected).getRGB(0, 0, 64, 64, null, 0, 64),
                GeometryTest.image(actual).getRGB(0, 0, 64, 64, null, 0, 64));
    }

    @Test
    void moveToGivesTheLongerAxisSpeedPixelsATick() {
        SpriteList list = new SpriteList(1);
        list.spawn(frames, 0, 1020, 10, 10, 0, 0);
        // Distance (30, 10): the longer x axis gets 3 pixels, which is 768, and y gets 3 x 10 / 30
        // = 1 pixel, which is 256.
        list.moveTo(0, 40, 20, 3);
        assertArrayEquals(new int[] {768, 256}, new int[] {list.actors[0].velocityX, list.actors[0].velocityY});
        list.update();
        assertEquals(13, list.actors[0].xPos >> 8);
        assertEquals(11, list.actors[0].yPos >> 8);
        // A target equal to the current position gives zero velocity.
        list.moveTo(0, 13, 11, 3);
        assertArrayEquals(new int[] {0, 0}, new int[] {list.actors[0].velocityX, list.actors[0].velocityY});
    }
}
