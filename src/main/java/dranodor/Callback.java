package dranodor;

/**
 * Receives notifications identified by an int code.
 */
public interface Callback {
    /**
     * Any int is accepted; what each code means is left to the implementer.
     */
    void onEvent(int event);
}
