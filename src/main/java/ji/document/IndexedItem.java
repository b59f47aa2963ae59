package ji.document;

/**
 * A named item with an index and a slot.
 */

public class IndexedItem extends NamedItem
{
  private int index;
  /**
   * -1 means no slot. hasSlot() tests for exactly -1, so any other negative value counts as a set
   * slot.
   */
  private int slot = -1;

  /**
  * Create a new indexed item.
  *
  * @param name the name.
  * @param index an index.
  */

  public IndexedItem(String name, int index)
  {
    super(name);
    this.index = index;
  }

  /**
  * Get the item index.
  *
  * @return index.
  */

  public int getIndex()
  {
    return index;
  }

  /**
  * Get the item slot.
  *
  * @return the item slot, or -1 if none is set.
  */

  public int getSlot()
  {
    return slot;
  }

  /**
  * Determine whether this item has a slot.
  *
  * @return true if it has a slot.
  */

  public boolean hasSlot()
  {
    return slot != -1;
  }

  /**
  * Set the slot.
  *
  * @param slot the new slot.
  */

  public void setSlot(int slot)
  {
    this.slot = slot;
  }

  /**
  * Determine if this item is equal to a specified object.
  *
  * @param other the other object.
  * @return true if equal.
  */

  public boolean equals(Object other)
  {
    if( other == null )
      return false;

    if( !(other instanceof IndexedItem) )
      return false;

    // The base class compares name, visible and locked. Index and slot are added here, so two
    // items that differ only in slot are not equal.
    if( super.equals(other) == false )
      return false;

    IndexedItem info = (IndexedItem)other;
    if( this.index != info.index )
      return false;
    if( this.slot != info.slot )
      return false;

    return true;
  }

  /**
  * Create a copy of this item.
  *
  * @return the copy.
  */

  public NamedItem copy()
  {
    // The copy carries every field that equals() compares, so copy().equals(this) holds.
    IndexedItem copy = new IndexedItem( getName(), index );
    copy.setVisible(   isVisible() );
    copy.setLocked(    isLocked() );
    copy.slot = slot;

    return copy;
  }

  /**
  * Get a debugging string for this object.
  *
  * @return a debugging string.
  */

  public String toString()
  {
    return super.toString() + ": " + index + ": " + slot;
  }
}
