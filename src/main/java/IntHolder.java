/**
 * Mutable int box, letting TableReader keep parsed numbers in a Vector.
 */
final class IntHolder
{
    int val = 0;

    IntHolder(int val) {
        this.val = val;
    }
}
