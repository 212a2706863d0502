package game;

/**
 * Maps an object to the slot of its class among three prototype instances, built through their
 * argument-free constructors.
 */
public final class ObjectTypeIndex {
  public int firstIndex;
  public int lastIndex;
  //---------------------------------------------------------------------------
  private Object[] types = new Object[3];
  //---------------------------------------------------------------------------
  public ObjectTypeIndex() {
    types[0] = new RoadLayout();
    types[1] = new TileCell();
    types[2] = new ChannelState();
  }
  //---------------------------------------------------------------------------
  public final int indexOf(Object object) {
    // Matches exact runtime classes, so any other class returns -1, and a null argument fails on
    // getClass.
    for(int i = 0; i < 3; i++)
      if(types[i].getClass() == object.getClass())
        return i;
    return -1;
  }
  //---------------------------------------------------------------------------
}
