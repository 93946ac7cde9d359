/*
 * Bridges xraycore's Protector callback to a Kotlin function. The long descriptor is narrowed to
 * int before boxing, so only its low 32 bits reach the function. The kind field is stored, but
 * protect reads only the protector.
 */
package A;

import kotlin.jvm.functions.Function1;

/**
 * Passes xraycore's socket protection requests to the service's protector with the descriptor as
 * an Integer.
 */
public final class ProtectorAdapter implements xraycore.Protector {
    public final int kind;
    public final Function1 protector;

    public ProtectorAdapter(int kind, Function1 protector) {
        this.kind = kind;
        this.protector = protector;
    }

    @Override
    public boolean protect(long fd) {
        return (Boolean) protector.invoke(Integer.valueOf((int) fd));
    }
}
