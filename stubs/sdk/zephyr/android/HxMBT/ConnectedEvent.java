/*
 * Stand-in for zephyr.android.HxMBT.ConnectedEvent of the Zephyr HxM BT library (a vendor jar, served by no
 * registry): tells a ConnectListenerImpl that its BTClient is connected.
 */
package zephyr.android.HxMBT;

public class ConnectedEvent<T> {
    T source;

    public ConnectedEvent(T source) {
        this.source = source;
    }

    public T getSource() {
        return source;
    }
}
