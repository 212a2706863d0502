package game;

//   One map-layer cell with its kind and variant.
public final class TileCell
{
    public int kind;
    public int variant;
    public int aux;
    public int phase;
}
