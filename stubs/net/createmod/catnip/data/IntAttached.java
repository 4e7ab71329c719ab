// Stand-in for Create's catnip IntAttached: an int paired with a value.
package net.createmod.catnip.data;

public record IntAttached<V>(Integer getFirst, V getSecond) {
    public static <V> IntAttached<V> with(int number, V value) {
        return new IntAttached<>(number, value);
    }
}
