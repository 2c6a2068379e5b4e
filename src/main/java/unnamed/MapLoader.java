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

            int records = file.readShort();
            if (records > 0) {
                tile.steps = new short[ (records << 2) ];
                for (int record = 0, offset = 0; record < records; record++, offset+=4) {
                    tile.steps [offset] = file.readShort();
                    // Only the first value of each record is remapped.
                    if (frameSet != null) tile.steps [offset] = (short)frameSet.indexOf(tile.steps [offset]);
                    tile.steps [offset+1] = file.readShort();
                    tile.steps [offset+2] = file.readShort();
                    // The fourth value is stored low byte first: bytes 0x34, 0x12 give 0x1234.
                    int b0 = file.readByte();
                    int b1 = file.readByte();
                    tile.steps [offset+3] = (short)(((b1 << 8) & 0xff00) | ((b0 & 0xff)));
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
