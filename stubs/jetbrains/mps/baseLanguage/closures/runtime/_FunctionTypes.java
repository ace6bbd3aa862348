// Stand-in for the host: a function of one argument, as older host code builds them.
package jetbrains.mps.baseLanguage.closures.runtime;

public class _FunctionTypes {
    public interface _return_P1_E0<R, P> {
        R invoke(P p);
    }
}
