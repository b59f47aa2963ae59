package ji.v1event;

//
//  Implemented by the class that MouseWheelBinder loads by name.
//
public interface MouseWheelBridge
{
    /**
     * Called from the MouseWheelBinder constructor; removal comes from detach.
     */
    public void addMouseWheelListener   (WheelListener listener);
    public void removeMouseWheelListener(WheelListener listener);
}
