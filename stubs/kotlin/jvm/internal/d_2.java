// Stand-in for the Kotlin runtime's class reference: it holds the Java class it refers to.
package kotlin.jvm.internal;

public final class d_2 {
    public final Class<?> jClass;

    public d_2(Class<?> jClass) {
        this.jClass = jClass;
    }
}
