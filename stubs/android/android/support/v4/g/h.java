// Stand-in for the support library's Pair under its shrunk name: two values, a and b.
package android.support.v4.g;

public class h<F, S> {
    public final F a;
    public final S b;

    public h(F a, S b) {
        this.a = a;
        this.b = b;
    }
}
