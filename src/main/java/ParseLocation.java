/**
 * Where in an XML answer a parse stopped: a line and a column, as the tokenizer counts them. A
 * ParseException prints it as "(position:line:column)".
 */
public final class ParseLocation {
    private final int line;
    private final int column;

    public ParseLocation(final int line, final int column) {
        this.line = line;
        this.column = column;
    }

    /**
     * Returns the position as line and column joined by a colon, e.g. "3:17".
     */
    public final String getPosition() {
        return line + ":" + column;
    }
}
