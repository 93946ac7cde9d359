/*
 * Runnable that delivers an error code, message and details to a result handler: kind 0 reports to
 * handler itself, and any other kind reports to the handler held in handler's b field. The tunnel
 * tasks post kind 0 to the UI thread to report failures.
 */
package app.vpn;

public final class ResultReportTask implements Runnable {
    public final int kind;
    public final i0.h_2 handler;
    public final String code;
    public final String message;
    public final Object details;

    public ResultReportTask(i0.h_2 handler, String code, String message, Object details, int kind) {
        this.kind = kind;
        this.handler = handler;
        this.code = code;
        this.message = message;
        this.details = details;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.handler.a(this.code, this.message, this.details);
                return;
            default:
                i0.h_2 delegate = (i0.h_2) this.handler.b;
                delegate.a(this.code, this.message, this.details);
                return;
        }
    }
}
