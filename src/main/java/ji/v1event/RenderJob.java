package ji.v1event;

import java.util.EventObject;

/**
 * A page-view notification to the CommandListeners: the type says what happened (for example 2
 * page drawn, 3 page changed, 7 pending change, 8 replay, 10 layout), the code is the page it
 * concerns and the flags qualify it (bit 1 and bit 2 select layer handling). Delivery stops at
 * the first listener that consumes it. b() is the type, c() the code, e() the flags and a() the
 * code again.
 */
public class RenderJob extends EventObject
{
    private final int type;
    private final int code;
    private final int flags;
    private boolean consumed = false;

    public RenderJob(Object source, int type, int code, int flags)
    {
        super(source);
        this.type = type;
        this.code = code;
        this.flags = flags;
    }

    public int getType()        { return type; }
    public int b()              { return type; }
    public int getPage()        { return code; }
    public int c()              { return code; }
    public int a()              { return code; }
    public int e()              { return flags; }

    public void consume()       { consumed = true; }
    public boolean isConsumed() { return consumed; }
}
