package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MapLoader {
    public Geometry frameSet; 
    public TileType[] animations;

    public MapLoader() {}

    /**
     * Format: a big-endian short count, then per tile a short id, a flags byte, a short record
     * count and four values per record. If the resource is missing, the method returns with
     * animations unchanged.
     */
    public final MapLoader load(String fileName, Geometry frameSet) throws IOException {
        this.frameSet = frameSet;

        DataInputStream file;
        InputStream is;
    
        if ((is = getClass().getResourceAsStream(fileName)) != null) {
            file = new DataInputStream(is);
        } else return this;

        int count = file.readShort();
        animations = new TileType [count];

        for (int index = 0; index < count; index++) {
            TileType tile = new TileType();

            tile.id = file.readShort();
            tile.flags = file.readByte();

            int c = file.readShort();
            if (c > 0) {
                tile.steps = new short[ (c << 2) ];
                for (int index2 = 0, index3 = 0; index2 < c; index2++, index3+=4) {
                    tile.steps [index3] = file.readShort();
                    // Only the first value of each record is remapped.
                    if (frameSet != null) tile.steps [index3] = (short)frameSet.indexOf(tile.steps [index3]);
                    tile.steps [index3+1] = file.readShort();
                    tile.steps [index3+1] += 0;
                    tile.steps [index3+2] = file.readShort();
                    tile.steps [index3+2] += 0;
                    // The fourth value is stored low byte first: bytes 0x34, 0x12 give 0x1234.
                    int b0 = (int)(file.readByte());
                    int b1 = (int)(file.readByte());
                    tile.steps [index3+3] = (short)(((b1 << 8) & 0xff00) | ((b0 & 0xff)));
                }
            }

            animations [index] = tile;
        }
        file.close();
        return this;
    }

    /**
     * Returns the last animation with this id, or -1; animations must already be loaded.
     */
    public final int indexOfId (int id) {
        int index = animations.length - 1;
        while (index >= 0) {
            if (animations [index].id == id) break;
            index--;
        }
        return index;
    }
}
