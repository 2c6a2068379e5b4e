package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MapLoader {
    public Geometry remap; 
    public TileType[] tiles;

    public MapLoader() {}

    /**
     * Format: a big-endian short count, then per tile a short id, a flags byte, a short record
     * count and four values per record. If the resource is missing, the method returns with tiles
     * unchanged.
     */
    public final MapLoader load(String fileName, Geometry remap) throws IOException {
        this.remap = remap;

        DataInputStream file;
        InputStream is;
    
        if ((is = getClass().getResourceAsStream(fileName)) != null) {
            file = new DataInputStream(is);
        } else return this;

        int count = file.readShort();
        tiles = new TileType [count];

        for (int index = 0; index < count; index++) {
            TileType tile = new TileType();

            tile.typeId = file.readShort();
            tile.flags = file.readByte();

            int c = file.readShort();
            if (c > 0) {
                tile.hitboxes = new short[ (c << 2) ];
                for (int index2 = 0, index3 = 0; index2 < c; index2++, index3+=4) {
                    tile.hitboxes [index3] = file.readShort();
                    // Only the first value of each record is remapped.
                    if (remap != null) tile.hitboxes [index3] = (short)remap.getValue(tile.hitboxes [index3]);
                    tile.hitboxes [index3+1] = file.readShort();
                    tile.hitboxes [index3+1] += 0;
                    tile.hitboxes [index3+2] = file.readShort();
                    tile.hitboxes [index3+2] += 0;
                    // The fourth value is stored low byte first: bytes 0x34, 0x12 give 0x1234.
                    int b0 = (int)(file.readByte());
                    int b1 = (int)(file.readByte());
                    tile.hitboxes [index3+3] = (short)(((b1 << 8) & 0xff00) | ((b0 & 0xff)));
                }
            }

            tiles [index] = tile;
        }
        file.close();
        return this;
    }

    /**
     * Returns the last tile with this id, or -1; tiles must already be loaded.
     */
    public final int indexOfId (int id) {
        int index = tiles.length - 1;
        while (index >= 0) {
            if (tiles [index].typeId == id) break;
            index--;
        }
        return index;
    }
}
