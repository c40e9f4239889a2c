/*
 * Loads a level's sprite sheet and three background layer images, holds its tile grid as bytes
 * indexed [column][row], and renders the visible part of the map. The constructor stores the map's
 * pixel size and the layer heights and vertical offsets in Midlet static fields, which draw() then
 * reads together with the view rectangle and parallax offsets. draw() paints the backgrounds, then
 * the snow pixels, then each 9-pixel tile cell in view, clipping the cells at the edges and
 * passing each one to drawTile. isSolid and isLadder read tile values through fixed lookup tables,
 * and initLadders must allocate the entity arrays before addLadder fills them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {

    /**
     * A value of 0 is an empty cell, and a value v above 0 is drawn from sprite-sheet position
     * tileSrcX[v-1], tileSrcY[v-1].
     */
    public byte[][] tiles;
    public int width, height, ladderCount;

    public int[] entityX, entityY;
    public byte[] entityType;

    private Image sprites;
    private Image[] layers;
    private Image[] cachedImages;

    /**
     * An entry of 1 marks that tile value as solid for isSolid.
     */
    private byte[] blockTable = {
        0, 1, 1, 1, 0, 0, 0, 0, 0, 1,
        0, 1, 0, 1, 0, 1, 0, 1, 0, 1,
        1, 1, 0, 0, 1, 1, 0, 0, 0, 1,
        1, 1, 1, 1, 0, 0, 0
    };

    private boolean[] ladderTable = {
        false, false, false, false, false, false, false, true, true, false,
        false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, true, true, false, false, false, false,
        false, false, false, false, false, false, false
    };

    public int[] snowX, snowY;

    public int level;

    public GameMap(int mapW, int mapH, int levelIdx) {
        int i;
        width = mapW;
        height = mapH;
        level = levelIdx;
        tiles = new byte[width][height];

        // Map size in pixels
        Midlet.mapPixelWidth = width * 9;
        Midlet.mapPixelHeight = height * 9;

        snowX = new int[Midlet.snowCount];
        snowY = new int[Midlet.snowCount];

        try {
            sprites = Image.createImage("/images/sprites.png");

            layers = new Image[3];

            for (i = 0; i < 3; i++) {
                layers[i] = Image.createImage("/images/layer" + Midlet.levelLayers[levelIdx][i] + ".png");

                Midlet.layerHeights[i] = layers[i].getHeight();
                // Only layers 1 and 2 on screens narrower than 240 and shorter than 320 are moved,
                // so that their bottom edge meets the screen bottom: a 208-pixel screen with a
                // 100-pixel layer gives an offset of 108.
                if (i != 0 && Midlet.screenWidth < 240 && Midlet.screenHeight < 320) {
                    Midlet.layerOffsetY[i] = Midlet.screenHeight - layers[i].getHeight();
                }
            }
        } catch (Exception e) {
            // When loading fails, the error is printed and any images not yet created stay null.
            System.out.println("map load err");
        }
    }

    /**
     * Drops the references to every loaded image and then asks the VM to collect them.
     */
    public final void release() {
        int i;
        sprites = null;
        for (i = 0; i < layers.length; i++) {
            layers[i] = null;
        }
        if (cachedImages != null) {
            for (i = 0; i < cachedImages.length; i++) {
                cachedImages[i] = null;
            }
        }
        System.gc();
    }

    public final void draw(Graphics g, int camX, int camY) {
        int layer, row, col, tileRow, startTileX, drawH, drawW, px, py;

        g.setClip(Midlet.viewX, Midlet.viewY, Midlet.viewWidth, Midlet.viewHeight);

        // A layer with a nonzero parallax offset p is drawn in two pieces that wrap around. With
        // viewWidth 176 and p 40, source columns 0 to 135 land at view x 40 to 175, and source
        // columns 136 to 175 fill view x 0 to 39.
        for (layer = 0; layer < 3; layer++) {
            if (Midlet.parallaxOffsets[layer] == 0) {
                g.drawImage(layers[layer], Midlet.viewX, Midlet.layerOffsetY[layer] + Midlet.viewY, 0);
            } else {
                g.drawRegion(layers[layer], 0, 0, Midlet.viewWidth - Midlet.parallaxOffsets[layer], Midlet.layerHeights[layer], 0, Midlet.parallaxOffsets[layer] + Midlet.viewX, Midlet.layerOffsetY[layer] + Midlet.viewY, 0);

                g.drawRegion(layers[layer], Midlet.viewWidth - Midlet.parallaxOffsets[layer], 0, Midlet.parallaxOffsets[layer], Midlet.layerHeights[layer], 0, Midlet.viewX, Midlet.layerOffsetY[layer] + Midlet.viewY, 0);
            }

            // The snow is drawn after the last background layer, so it sits above the backgrounds
            // and below the tiles.
            if (layer == 2) {
                g.setColor(255, 255, 255);
                for (row = 0; row < Midlet.snowCount; row++) {
                    g.drawRect(snowX[row], snowY[row], 1, 1);
                }
            }
        }

        // Draw tiles
        row = camY / 9;
        // Splits the camera position into a tile index and a pixel offset inside that tile. camY
        // 20 gives row 2, offset 2, and a first row only 7 pixels high.
        tileRow = camY % 9;
        drawH = 9 - tileRow;

        // py and px count down the pixels still to fill, so viewHeight - py and viewWidth - px
        // give each cell's destination relative to the view origin.
        py = Midlet.viewHeight; // Remaining height to draw

        do {
            col = camX / 9;
            startTileX = camX % 9;

            // Horizontal tile iteration
            drawW = 9 - startTileX;
            px = Midlet.viewWidth; // Remaining width to draw

            do {
                // Draw the visible part of the current tile
                drawTile(g, col, row,
                        Midlet.viewWidth - px + Midlet.viewX, Midlet.viewHeight - py + Midlet.viewY,
                        startTileX, tileRow, drawW, drawH);

                px -= drawW;
                col++;

                // Clips the last column to the width that is left. With viewWidth 176 and camX 5,
                // the first column is 4 wide, 19 full columns take 171 pixels, and the final
                // column is 1 pixel.
                drawW = (px >= 9) ? 9 : px;
                startTileX = 0; // Next column starts at boundary
            } while (px > 0);

            py -= drawH;
            row++;

            drawH = (py >= 9) ? 9 : py;
            tileRow = 0; // Next row starts at boundary
        } while (py > 0);
    }

    private void drawTile(Graphics g, int col, int row, int x, int y, int srcX, int srcY, int w, int h) {
        try {
            // Out-of-range cells throw inside the try and are skipped without drawing.
            if (tiles[col][row] > 0) {
                g.drawRegion(sprites,
                        srcX + Midlet.tileSrcX[tiles[col][row] - 1],
                        srcY + Midlet.tileSrcY[tiles[col][row] - 1],
                        w, h, 0, x, y, 0);
            }
        } catch (Exception e) {
        }
    }

    public final boolean isSolid(int col, int row) {
        try {
            // Tile values index blockTable and ladderTable, which have 37 entries each. A negative
            // value, 37 or more, or a cell off the map reads as not blocked and not a ladder.
            if (blockTable[tiles[col][row]] == 1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean isLadder(int col, int row) {
        try {
            return ladderTable[tiles[col][row]];
        } catch (Exception e) {
            return false;
        }
    }

    public final void addLadder(int n, int type, int col, int row) {
        // Converts tile coordinates to pixels, for example column 3 becomes x 27. initLadders()
        // must have run with ladderCount covering n.
        entityX[n] = col * 9;
        entityY[n] = row * 9;
        entityType[n] = (byte) type;
    }

    public final void initLadders() {
        // ladderCount must be set first. Calling this again discards existing entities.
        entityX = new int[ladderCount];
        entityY = new int[ladderCount];
        entityType = new byte[ladderCount];
    }
}
