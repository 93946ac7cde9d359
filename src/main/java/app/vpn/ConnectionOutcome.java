/*
 * Immutable value holding whether a connection succeeded and an optional error text, with equality
 * and hashing over both fields.
 */
package app.vpn;

public final class ConnectionOutcome {

    public final boolean success;
    public final String error;

    public ConnectionOutcome(String error, boolean success) {
        this.success = success;
        this.error = error;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ConnectionOutcome) {
                ConnectionOutcome outcome = (ConnectionOutcome) other;
                // error may be null, and areEqual treats two nulls as equal.
                if (this.success == outcome.success && kotlin.jvm.internal.Intrinsics.areEqual(this.error, outcome.error)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(this.success);
        // A null error adds 0; for example, (true, null) hashes to 1231 * 31 = 38161.
        result = result * 31 + (this.error == null ? 0 : this.error.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "Outcome(success=" + this.success + ", error=" + this.error + ")";
    }
}
