/**
 * Stores one parsed command entry: a command word, its argument, a display text and a fixed-size
 * array of extra lines. The single-line constructor trims the input and splits it at the first
 * space; when there is no space, the untrimmed input becomes the command. The other constructor
 * without text builds the text as the argument followed by ", command". addLine fills slots in
 * order and throws once the allocated count is passed. getLineCount and hasMultipleLines report
 * the allocation, not how many lines were added.
 */
public final class ContactEntry
{
  public String text;

  private String[] lines;
  private String command;
  private String argument;
  private int lineCount;

  public ContactEntry(String command, String i_argument, String text, int linesAllocation)
  {
    this.command = command;
    this.argument = i_argument;
    this.text = text;
    this.lines = new String[linesAllocation];
  }

  public ContactEntry(String command, String i_argument, int linesAllocation)
  {
    this.command = command;
    this.argument = i_argument;
    if((i_argument != null) && (i_argument.length() > 0))
    {
      this.text = i_argument;
      if((command != null) && (command.length() > 0)) this.text += ", " + command;
    }
    this.lines = new String[linesAllocation];
  }

  public ContactEntry(String line, int linesAllocation)
  {
    int index;

    text = line.trim();
    if((index = text.indexOf(' ')) > 0)
    {
      command = text.substring(0, index).trim();
      argument = text.substring(index, text.length()).trim();
    }
    else
    {
      command = line;
      argument = "";
    }
    lines = new String[linesAllocation];
  }

  public final void addLine(String i_line)
  {
    lines[lineCount++] = i_line;
  }

  public final String getCommand()
  {
    return command != null ? command : "";
  }

  public final String getLine(int i_line)
  {
    return lines[i_line];
  }

  public final boolean hasMultipleLines()
  {
    return lines.length > 1;
  }

  public final int getLineCount()
  {
    return lines.length;
  }

  public final String getArgument()
  {
    return argument != null ? argument : "";
  }
}
