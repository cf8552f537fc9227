// Stand-in for the Kotlin runtime's function base: it keeps the arity it is given.
package kotlin.jvm.internal;

public abstract class h_2 {
    private final int arity;

    public h_2(int arity, Object receiver, Object owner, Object name, int flags) {
        this.arity = arity;
    }

    public int getArity() {
        return arity;
    }
}
