/**
 * Exception whose message includes an optional parse position and the nested cause.
 */
public final class ParseException extends Exception {
    public Throwable cause = null;

    /**
     * Each part may be null and is then left out of the message; the cause is also kept in the
     * public field.
     */
    public ParseException(final String message, final ParseLocation position, final Throwable cause) {
        super((( (message==null) ? "" : message+" " ) +
                ( (position==null) ? "" : "(position:"+position.getPosition()+") " ) +
                ( (cause==null) ? "" : "caused by: "+cause ) ) );
        this.cause = cause;
    }

    public final void printStackTrace() {
        if (cause==null) {
            super.printStackTrace();
        } else {
            // Holding the System.err lock keeps the header line and the nested trace together when
            // threads print at once.
            synchronized (System.err) {
                System.err.println(super.getMessage() + "; nested exception is:");
                cause.printStackTrace();
            }
        }
    }
}
