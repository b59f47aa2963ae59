/*
 * Holds a name with visible and locked flags, and compares items on all three. Both flags start
 * false.
 */
package ji.document;

/**
 * Base item with a name and visible and locked flags.
 */

public class NamedItem
{
  private String  name;
  private boolean visible;
  private boolean locked;

  public NamedItem( String name )
  {
    this.name = name;
  }

  final public void setVisible( boolean visible )
  {
    this.visible = visible;
  }

  final public void setLocked( boolean locked )
  {
    this.locked = locked;
  }

  final public String getName()
  {
    return name;
  }

  final public boolean isVisible()
  {
    return visible;
  }

  final public boolean isLocked()
  {
    return locked;
  }

  /**
   * Both null and empty names count as having no name.
   */
  final public boolean hasName()
  {
    if( name == null )
      return false;

    return name.length() > 0;
  }

  public boolean equals( Object other )
  {
    if( !(other instanceof NamedItem) )
      return false;

    NamedItem info = (NamedItem)other;

    // Two null names count as equal, so items compare safely whether or not they are named.
    if( name == null ? info.name != null : name.equals(info.name) == false )
      return false;

    if( visible != info.visible )
      return false;
    if( locked != info.locked )
      return false;

    return true;
  }

  public String toString()
  {
    return "" + name + ": " + visible + ": " + locked;
  }
}
