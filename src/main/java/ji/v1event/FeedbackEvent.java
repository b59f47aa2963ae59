package ji.v1event;

import java.util.EventObject;

/**
 * Feedback from a server exchange. A request reports messages: type 0 accepted, 1 failed, 2 a
 * result (the message, or data lines), 4 the slot id assigned. A long server job reports
 * progress: a status text, a percent and a state (0 when it has ended).
 */
public class FeedbackEvent extends EventObject
{
    private final int type;
    private final String message;
    private final String[] data;
    private final int percent;
    private final String status;
    private final int state;

    public FeedbackEvent(Object source, int type, String message, String[] data)
    {
        this(source, type, message, data, 0, null, 0);
    }

    public FeedbackEvent(Object source, String status, int percent, int state)
    {
        this(source, 0, null, null, percent, status, state);
    }

    private FeedbackEvent(Object source, int type, String message, String[] data,
                          int percent, String status, int state)
    {
        super(source);
        this.type = type;
        this.message = message;
        this.data = data;
        this.percent = percent;
        this.status = status;
        this.state = state;
    }

    public int getType()         { return type; }
    public String getMessage()   { return message; }
    public String[] getData()    { return data; }
    public int getPercent()      { return percent; }
    public String getStatus()    { return status; }
    public int getState()        { return state; }
}
