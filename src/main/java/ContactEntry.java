/**
 * Stores one contact: a first name, a last name, a display name and a fixed-size array of phone
 * numbers. The name-only constructor trims the name and splits it at the first space; when there
 * is no space, the untrimmed name becomes the first name. The other constructor without a display
 * name builds it as the last name followed by ", first name". addNumber fills slots in order and
 * throws once the allocated count is passed. numberCount and hasMultipleNumbers report the
 * allocation, not how many numbers were added.
 */
public final class ContactEntry
{
  public String displayName;

  private String[] numbers;
  private String firstName;
  private String lastName;
  private int count;

  public ContactEntry(String firstName, String i_lastName, String displayName, int numbersAllocation)
  {
    this.firstName = firstName;
    this.lastName = i_lastName;
    this.displayName = displayName;
    this.numbers = new String[numbersAllocation];
  }

  public ContactEntry(String firstName, String i_lastName, int numbersAllocation)
  {
    this.firstName = firstName;
    this.lastName = i_lastName;
    if((i_lastName != null) && (i_lastName.length() > 0))
    {
      this.displayName = i_lastName;
      if((firstName != null) && (firstName.length() > 0)) this.displayName += ", " + firstName;
    }
    this.numbers = new String[numbersAllocation];
  }

  public ContactEntry(String name, int numbersAllocation)
  {
    int index;

    displayName = name.trim();
    if((index = displayName.indexOf(' ')) > 0)
    {
      firstName = displayName.substring(0, index).trim();
      lastName = displayName.substring(index, displayName.length()).trim();
    }
    else
    {
      firstName = name;
      lastName = "";
    }
    numbers = new String[numbersAllocation];
  }

  public final void addNumber(String i_number)
  {
    numbers[count++] = i_number;
  }

  public final String getFirstName()
  {
    return firstName != null ? firstName : "";
  }

  public final String getNumber(int i_number)
  {
    return numbers[i_number];
  }

  public final boolean hasMultipleNumbers()
  {
    return numbers.length > 1;
  }

  public final int numberCount()
  {
    return numbers.length;
  }

  public final String getLastName()
  {
    return lastName != null ? lastName : "";
  }
}
