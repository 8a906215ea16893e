/**
 * Plain mutable record with no behaviour; timestamp starts at zero.
 */
public class Slot {
    Object data;
    long timestamp = 0L;
    byte flags;
    int count;
    int index;
}
