package ji.adjustment;

import java.util.EventObject;

/**
 * An adjustment event: type 0 adjustment started, 1 stopped, 2 new value (for instance the
 * AdjustmentParams now in force).
 */
public class AdjustmentEvent extends EventObject
{
	public static final int	STARTED	= 0;
	public static final int	STOPPED	= 1;
	public static final int	VALUE	= 2;

	private int		type;
	private Object	value;

	public AdjustmentEvent(Object source, int type, Object value)
	{
		super(source);
		this.type = type;
		this.value = value;
	}

	public int getType()
	{
		return type;
	}

	public Object getValue()
	{
		return value;
	}
}
